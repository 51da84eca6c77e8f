/*
 * Runs one of two callbacks depending on whether the client is authenticated. While stored
 * credentials exist and retries remain, it checks again once a second.
 */
package com.torrorio.android.torrorio.utils;

import android.text.TextUtils;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.debug.HMDebugLog;

public class HMAuthUtils {
    public static void authenticatedTask(final Runnable authenticated, final Runnable unauthenticated, final int waitTime) {
        // An offline client is restarted on every attempt so that login can progress during the
        // retries.
        if (Client.getInstance().getState() == Client.State.OFFLINE) {
            Client.getInstance().restart();
        }

        HMDebugLog.d(HMAuthUtils.class, "Trying to execute task");
        if (HMNetworkUtils.isLoggedInToTorrorio()) {
            HMDebugLog.d(HMAuthUtils.class, "Trying to execute task: authenticated");
            authenticated.run();
        } else {
            // waitTime counts the retries that remain. With 3, checks happen at about 0, 1, 2 and
            // 3 s, and the call made with 0 falls through to unauthenticated. Later attempts run
            // on the delay handler's thread, not the caller's.
            final int nextWaitTime = waitTime - 1;
            if (nextWaitTime >= 0 &&
                    (!TextUtils.isEmpty(Config.getInstance().getUserAccess()) &&
                            !TextUtils.isEmpty(Config.getInstance().getUserId()))) {
                HMDebugLog.d(HMAuthUtils.class, "Trying to execute task: retrying");

                Application.getInstance().getDelayHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        authenticatedTask(authenticated, unauthenticated, nextWaitTime);
                    }
                },1000);
            } else {
                HMDebugLog.d(HMAuthUtils.class, "Trying to execute task: unauthenticated");
                unauthenticated.run();
            }
        }
    }
}
