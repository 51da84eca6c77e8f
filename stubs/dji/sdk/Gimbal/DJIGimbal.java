// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.Gimbal;

import dji.sdk.FlightController.DJIFlightController;
import dji.sdk.base.DJIBaseComponent;

/**
 * The camera gimbal. It keeps the camera level in roll, at its pitch (0 = level, -90 = straight
 * down), and turns with the aircraft's heading.
 */
public class DJIGimbal extends DJIBaseComponent {

    public interface GimbalStateUpdateCallback {
        void onGimbalStateUpdate(DJIGimbal gimbal, DJIGimbalState state);
    }

    /** Attitude in degrees. */
    public static class DJIGimbalAttitude {
        public final float pitch;
        public final float roll;
        public final float yaw;

        DJIGimbalAttitude(float pitch, float roll, float yaw) {
            this.pitch = pitch;
            this.roll = roll;
            this.yaw = yaw;
        }
    }

    public static class DJIGimbalState {
        private final DJIGimbalAttitude attitudeInDegrees;

        DJIGimbalState(DJIGimbalAttitude attitudeInDegrees) {
            this.attitudeInDegrees = attitudeInDegrees;
        }

        public DJIGimbalAttitude getAttitudeInDegrees() {
            return attitudeInDegrees;
        }
    }

    private final DJIFlightController flightController;
    private volatile GimbalStateUpdateCallback stateCallback;
    private volatile float pitch;

    /** Stand-in: made by the aircraft. */
    public DJIGimbal(DJIFlightController flightController) {
        this.flightController = flightController;
    }

    public void setGimbalStateUpdateCallback(GimbalStateUpdateCallback callback) {
        stateCallback = callback;
    }

    /** Stand-in (not SDK API): turns the camera to a pitch, -90..30 degrees. */
    public void rotateToPitch(float degrees) {
        pitch = Math.max(-90f, Math.min(30f, degrees));
    }

    /** Stand-in (not SDK API): the current attitude. */
    public DJIGimbalState getCurrentState() {
        float yaw = (float) flightController.getCurrentState().getAttitude().yaw;
        return new DJIGimbalState(new DJIGimbalAttitude(pitch, 0f, yaw));
    }

    @Override
    protected void onTick(double seconds) {
        GimbalStateUpdateCallback callback = stateCallback;
        if (callback != null) {
            callback.onGimbalStateUpdate(this, getCurrentState());
        }
    }
}
