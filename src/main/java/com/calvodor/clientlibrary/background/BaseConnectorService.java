package com.calvodor.clientlibrary.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BaseConnectorService extends Service {
	
	/**
	 * Only started, never bound; binding always throws.
	 */
	@Override
	public IBinder onBind(Intent intent) {
	// TODO: Return the communication channel to the service.
    throw new UnsupportedOperationException("Not yet implemented");
	}

}
