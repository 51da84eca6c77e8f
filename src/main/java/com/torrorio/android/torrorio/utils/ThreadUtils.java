/*
 * Starts a new background-priority HandlerThread and returns a Handler that posts work onto it;
 * the thread is never quit here.
 */
package com.torrorio.android.torrorio.utils;

import android.os.Handler;
import android.os.HandlerThread;

public class ThreadUtils {
    public static Handler createHandler(String name) {
        HandlerThread thread = new HandlerThread(name, android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        return new Handler(thread.getLooper());
    }
}
