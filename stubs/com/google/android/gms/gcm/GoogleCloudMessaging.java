// Stand-in for Google Play services' GoogleCloudMessaging (the push service can't be had): register
// hands out a token made for this install and keeps it, so later registrations get the same one.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final SharedPreferences registrations;

    private GoogleCloudMessaging(Context context) {
        registrations = context.getSharedPreferences("gcm-stand-in", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** Blocks as the push service does, so it refuses the main thread. */
    public String register(String... senderIds) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("MAIN_THREAD");
        }
        String senders = TextUtils.join(",", senderIds);
        if (TextUtils.isEmpty(senders)) {
            throw new IOException("INVALID_SENDER");
        }
        String token = registrations.getString(senders, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            registrations.edit().putString(senders, token).commit();
        }
        return token;
    }
}
