// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.base;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Base of the product's components (camera, gimbal, battery, flight controller, ...).
 *
 * <p>Like the SDK, the stand-in calls the app back on its own thread: one daemon thread runs every
 * callback and the product's ~10 Hz tick, so callbacks arrive in order and never on the UI thread.
 */
public abstract class DJIBaseComponent {

    public interface DJICompletionCallback {
        void onResult(DJIError djiError);
    }

    public interface DJICompletionCallbackWith<T> {
        void onSuccess(T t);

        void onFailure(DJIError djiError);
    }

    public interface DJICompletionCallbackWithTwoParam<X, Y> {
        void onSuccess(X x, Y y);

        void onFailure(DJIError djiError);
    }

    public interface DJIComponentListener {
        void onComponentConnectivityChanged(boolean isConnected);
    }

    private static final ScheduledExecutorService SDK_THREAD =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "DJI SDK stand-in");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private volatile DJIComponentListener componentListener;

    /** A stand-in component stays connected for the life of its product. */
    public boolean isConnected() {
        return true;
    }

    /** Kept for the product's life; a stand-in component never changes its connectivity. */
    public void setDJIComponentListener(DJIComponentListener listener) {
        componentListener = listener;
    }

    /** Called by the product on the SDK thread about every 100 ms; pushes periodic state. */
    protected void onTick(double seconds) {
    }

    // Stand-in plumbing (not SDK API), shared by the stand-in's classes in the other packages.

    /** Runs a task on the SDK thread after delayMillis (0: as soon as the thread is free). */
    public static void post(Runnable task, long delayMillis) {
        SDK_THREAD.schedule(guard(task), delayMillis, TimeUnit.MILLISECONDS);
    }

    /** Runs a task on the SDK thread every periodMillis until the returned handle is cancelled. */
    public static java.util.concurrent.Future<?> postRepeating(Runnable task, long periodMillis) {
        return SDK_THREAD.scheduleAtFixedRate(guard(task), periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    /** Answers a completion callback (null allowed) on the SDK thread; a null error is success. */
    public static void respond(final DJICompletionCallback callback, final DJIError error) {
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(error);
                }
            }, 0);
        }
    }

    /** Answers a callback with a value on the SDK thread: onSuccess(value) or onFailure(error). */
    public static <T> void respond(final DJICompletionCallbackWith<T> callback, final T value, final DJIError error) {
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (error == null) {
                        callback.onSuccess(value);
                    } else {
                        callback.onFailure(error);
                    }
                }
            }, 0);
        }
    }

    /**
     * An exception thrown by app code in a callback goes to the default uncaught-exception handler
     * (as it would crash the app on the SDK's thread) instead of silently stopping the SDK thread's
     * periodic tasks.
     */
    private static Runnable guard(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                    if (handler != null) {
                        handler.uncaughtException(Thread.currentThread(), t);
                    } else {
                        t.printStackTrace();
                    }
                }
            }
        };
    }
}
