package com.torrorio.android.torrorio.ui.notification;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.debug.HMDebugLog;

import java.io.IOException;

/**
 * Started with the app: asks the push service for this install's token on the service's own
 * thread, stores it in Config and tells the Client on the main thread, which sends it with the
 * device. Pushes then reach ExternalReceiver.
 */
public class PushRegistrationService extends IntentService {
    private final static String TAG = "PushRegistrationService";

    public PushRegistrationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = GoogleCloudMessaging.getInstance(this).register(Config.getInstance().getGcmSenderId());
            Config.getInstance().setGCMToken(token);
            Application.getInstance().getDelayHandler().post(new Runnable() {
                @Override
                public void run() {
                    Client.getInstance().gcmTokenAvailable();
                }
            });
        } catch (IOException e) {
            HMDebugLog.e(TAG, "push registration failed: " + e);
        }
    }
}
