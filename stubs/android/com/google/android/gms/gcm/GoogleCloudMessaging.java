/*
 * Stand-in for Google Cloud Messaging's client. register() makes the token from the package name
 * and the sender ids, so it is the same on every install and a server's data file can name it.
 * Messages arrive as the com.google.android.c2dm.intent.RECEIVE broadcast that the host sends.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    /**
     * A new instance per call, unlike the library's shared singleton.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        return "gcm:" + context.getPackageName() + ":" + TextUtils.join(",", senderIds);
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }
}
