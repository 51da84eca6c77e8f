/*
 * A one-shot delayed runner whose delay can be restarted: each start cancels the pending Timer and
 * schedules a fresh one for the full interval. Once the task fires or cancel is called, the object
 * is terminated for good, and later start calls do nothing.
 */
package com.torrorio.android.torrorio.utils;

import java.util.Timer;
import java.util.TimerTask;

public class RestartableTimer {
    
    private Timer timer;
    private long interval;
    private Runnable runnable;
    private boolean terminated = false;

    public RestartableTimer(long interval, Runnable runnable) {
        this.interval = interval;
        this.runnable = runnable;
    }

    public void start() {
        synchronized (this) {
            if (terminated) {
                return;
            }
        if (timer != null) {
            timer.cancel();
        }
        // Each start creates a new Timer, and with it a new timer thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized(RestartableTimer.this) {
                    if (terminated) {
                        return;
                    }
                    //we are done after this no matter what
                    terminated = true;
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
                // Runs on the Timer's thread outside the lock, so the runnable can call back into
                // this object without blocking on it.
                runnable.run();
            }
        }, interval);
        }
    }

    public void cancel() {
        synchronized (this) {
            if (terminated) {
                return;
            }
            terminated = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        }
        terminated = true;
    }
}
