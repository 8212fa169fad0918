package com.obvorio.client;

import android.content.Intent;

import com.calvodor.clientlibrary.MemoryCache;

public class GcmIntentService extends com.calvodor.clientlibrary.background.GcmIntentService {

    /**
     * Makes sure the global config is set before the library service handles the intent.
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        if (MemoryCache.getGlobalConfig()==null){
            MemoryCache.setGlobalConfig(new BaseGlobalConfig());
        }
        super.onHandleIntent(intent);
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    @Override
    protected Class<?> getMainClientActivityClass() {
        return MyActivity.class;
    }
}
