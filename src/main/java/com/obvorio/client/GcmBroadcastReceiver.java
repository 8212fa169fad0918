package com.obvorio.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the push messages (com.google.android.c2dm.intent.RECEIVE) and hands them on to
 * GcmIntentService, keeping the device awake until the service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // An explicit component sends the message only to this app's GcmIntentService.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        // Reports the ordered broadcast as handled.
        setResultCode(Activity.RESULT_OK);
    }
}
