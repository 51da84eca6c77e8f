/*
 * A singleton that checks every 30 seconds, on the Application's delay handler, whether the app is
 * logged in to Torrorio, and shows a toast while it is not. startMonitoring creates the repeating
 * Runnable and schedules its first run; each run counts consecutive failures and schedules the
 * next run. stopMonitoring removes pending runs and clears the Runnable, which also ends the
 * chain.
 */
package com.torrorio.android.torrorio.ui.views;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.utils.HMNetworkUtils;

/**
 * Process-wide singleton that periodically checks the Torrorio connection and toasts while it is
 * unavailable.
 */
public class HMNetworkWarning {
    private static final int NETWORK_CHECK_DELAY = 30 * 1000;
    /**
     * With a tolerance of 1, the first failed check already toasts, and every later failed check
     * toasts again until a check succeeds.
     */
    private static final int NETWORK_FAIL_TOLERANCE = 1;

    private static HMNetworkWarning instance;

    public static HMNetworkWarning getInstance() {
        if (instance == null) {
            instance = new HMNetworkWarning();
        }

        return instance;
    }

    private Runnable networkCheckRunnable;
    /**
     * Consecutive failed checks, reset to 0 by a successful check; stopMonitoring does not reset
     * it.
     */
    private int networkUnavailableCounter = 0;

    public void startMonitoring() {
        HMDebugLog.d(HMNetworkWarning.class, "start monitoring");
        if (networkCheckRunnable == null) {
            networkCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    if(!HMNetworkUtils.isLoggedInToTorrorio()) {
                        HMDebugLog.d(HMNetworkWarning.class, "Not connected");
                        networkUnavailableCounter++;

                        if (networkUnavailableCounter >= NETWORK_FAIL_TOLERANCE) {
                            Application.getInstance().toast(R.string.common_error_internet_unavailable, 1);
                        }
                    } else {
                        HMDebugLog.d(HMNetworkWarning.class, "Connected");
                        networkUnavailableCounter = 0;
                    }

                    // After stopMonitoring has cleared the field, this check stops the chain
                    // instead of scheduling another run.
                    if (networkCheckRunnable != null) {
                        Application.getInstance().getDelayHandler().postDelayed(networkCheckRunnable, NETWORK_CHECK_DELAY);
                    }
                }
            };
        }

        // The first check runs 30 seconds after start, not at once.
        Application.getInstance().getDelayHandler().postDelayed(networkCheckRunnable, NETWORK_CHECK_DELAY);
    }

    public void stopMonitoring() {
        HMDebugLog.d(HMNetworkWarning.class, "stop monitoring");

        if (networkCheckRunnable != null) {
            Application.getInstance().getDelayHandler().removeCallbacks(networkCheckRunnable);
        }

        networkCheckRunnable = null;
    }
}
