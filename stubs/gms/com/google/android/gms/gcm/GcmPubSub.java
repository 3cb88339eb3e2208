// Stand-in for Google Play services' GcmPubSub (play-services-gcm is served by no registry here):
// keeps the topics that each token is subscribed to on this device.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {
    private final Context context;

    private GcmPubSub(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || topic == null || !topic.startsWith("/topics/")) {
            throw new IllegalArgumentException("Invalid topic: " + topic);
        }
        context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE).edit()
                .putBoolean(registrationToken + topic, true).commit();
    }
}
