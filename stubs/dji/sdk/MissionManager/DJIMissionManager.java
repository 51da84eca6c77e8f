// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.MissionManager;

import dji.sdk.FlightController.DJIFlightControllerDataType;
import dji.sdk.Products.DJIAircraft;
import dji.sdk.SDKManager.DJISDKManager;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIBaseProduct;
import dji.sdk.base.DJIError;

import java.util.concurrent.Future;

/**
 * Uploads (prepares) one mission at a time to the connected aircraft and flies it, reporting its
 * progress status every tick (100 ms) until it finishes or is stopped; stopping leaves the aircraft
 * hovering where it is.
 */
public class DJIMissionManager {

    public interface MissionProgressStatusCallback {
        void missionProgressStatus(DJIMission.DJIMissionProgressStatus status);
    }

    private static final DJIMissionManager INSTANCE = new DJIMissionManager();
    private static final long TICK_MILLIS = 100;
    private static final long UPLOAD_PART_MILLIS = 50;

    private volatile MissionProgressStatusCallback progressStatusCallback;
    // Guarded by this.
    private DJIMission preparedMission;
    private DJIMission executingMission;
    private Future<?> executionTicker;

    public static DJIMissionManager getInstance() {
        return INSTANCE;
    }

    private DJIMissionManager() {
    }

    public void setMissionProgressStatusCallback(MissionProgressStatusCallback callback) {
        progressStatusCallback = callback;
    }

    /** Whether an aircraft is connected to fly missions. */
    public boolean isConnected() {
        DJIBaseProduct product = DJISDKManager.getInstance().getDJIProduct();
        return product instanceof DJIAircraft && product.isConnected();
    }

    /** Checks the mission, then uploads it part by part, reporting the upload progress 0..1. */
    public void prepareMission(final DJIMission mission, final DJIMission.DJIMissionProgressHandler progressHandler,
                               final DJIBaseComponent.DJICompletionCallback callback) {
        DJIError error;
        if (!isConnected()) {
            error = DJIError.COMMON_DISCONNECTED;
        } else if (mission == null) {
            error = DJIError.COMMON_PARAM_INVALID;
        } else {
            synchronized (this) {
                error = executingMission != null ? DJIError.COMMON_EXECUTION_FAILED : mission.check();
                if (error == null) {
                    preparedMission = null;
                }
            }
        }
        if (error != null) {
            DJIBaseComponent.respond(callback, error);
            return;
        }
        DJIBaseComponent.post(new Runnable() {
            private int uploaded;

            @Override
            public void run() {
                uploaded++;
                if (progressHandler != null) {
                    progressHandler.onProgress(DJIMission.DJIProgressType.Upload, uploaded / (float) mission.uploadParts());
                }
                if (uploaded < mission.uploadParts()) {
                    DJIBaseComponent.post(this, UPLOAD_PART_MILLIS);
                    return;
                }
                synchronized (DJIMissionManager.this) {
                    preparedMission = mission;
                }
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        }, UPLOAD_PART_MILLIS);
    }

    /** Flies the prepared mission; fails when none is prepared or one is flying. */
    public void startMissionExecution(DJIBaseComponent.DJICompletionCallback callback) {
        DJIError error = null;
        if (!isConnected()) {
            error = DJIError.COMMON_DISCONNECTED;
        } else {
            synchronized (this) {
                if (preparedMission == null || executingMission != null) {
                    error = DJIError.COMMON_EXECUTION_FAILED;
                } else {
                    final DJIMission mission = preparedMission;
                    preparedMission = null;
                    executingMission = mission;
                    mission.reset();
                    executionTicker = DJIBaseComponent.postRepeating(new Runnable() {
                        @Override
                        public void run() {
                            tick(mission);
                        }
                    }, TICK_MILLIS);
                }
            }
        }
        DJIBaseComponent.respond(callback, error);
    }

    /** Ends the flying mission; the aircraft hovers. Fails when no mission flies. */
    public void stopMissionExecution(DJIBaseComponent.DJICompletionCallback callback) {
        DJIError error = null;
        synchronized (this) {
            if (executingMission == null) {
                error = DJIError.COMMON_EXECUTION_FAILED;
            } else {
                endExecution();
                DJIBaseProduct product = DJISDKManager.getInstance().getDJIProduct();
                if (product instanceof DJIAircraft) {
                    DJIFlightControllerDataType.DJIFlightControllerCurrentState state =
                            ((DJIAircraft) product).getFlightController().getCurrentState();
                    ((DJIAircraft) product).getFlightController().goTo(state.getAircraftLocation().getLatitude(),
                            state.getAircraftLocation().getLongitude(), state.getAircraftLocation().getAltitude(),
                            0, state.getAttitude().yaw);
                }
            }
        }
        DJIBaseComponent.respond(callback, error);
    }

    private void tick(DJIMission mission) {
        DJIBaseProduct product = DJISDKManager.getInstance().getDJIProduct();
        DJIMission.DJIMissionProgressStatus status;
        synchronized (this) {
            if (executingMission != mission || !(product instanceof DJIAircraft)) {
                return;
            }
            status = mission.fly((DJIAircraft) product, TICK_MILLIS / 1000.0);
            if (status.isFinished()) {
                endExecution();
            }
        }
        MissionProgressStatusCallback callback = progressStatusCallback;
        if (callback != null) {
            callback.missionProgressStatus(status);
        }
    }

    /** Called holding the lock. */
    private void endExecution() {
        executingMission = null;
        if (executionTicker != null) {
            executionTicker.cancel(false);
            executionTicker = null;
        }
    }
}
