// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.RemoteController;

import dji.sdk.base.DJIBaseComponent;

/**
 * The remote controller. Nobody holds the stand-in's controller, so its buttons are up.
 */
public class DJIRemoteController extends DJIBaseComponent {

    public interface RCHardwareStateUpdateCallback {
        void onHardwareStateUpdate(DJIRemoteController rc, DJIRCHardwareState state);
    }

    public static class DJIRCHardwareState {
        public final DJIRCHardwareButton recordButton = new DJIRCHardwareButton();
        public final DJIRCHardwareButton shutterButton = new DJIRCHardwareButton();
        public final DJIRCHardwareRightWheel rightWheel = new DJIRCHardwareRightWheel();

        DJIRCHardwareState() {
        }
    }

    public static class DJIRCHardwareButton {
        public boolean buttonDown;

        DJIRCHardwareButton() {
        }
    }

    public static class DJIRCHardwareRightWheel {
        public boolean wheelButtonDown;

        DJIRCHardwareRightWheel() {
        }
    }

    private volatile RCHardwareStateUpdateCallback hardwareStateCallback;

    /** Stand-in: made by the aircraft. */
    public DJIRemoteController() {
    }

    public void setHardwareStateUpdateCallback(RCHardwareStateUpdateCallback callback) {
        hardwareStateCallback = callback;
    }

    @Override
    protected void onTick(double seconds) {
        RCHardwareStateUpdateCallback callback = hardwareStateCallback;
        if (callback != null) {
            callback.onHardwareStateUpdate(this, new DJIRCHardwareState());
        }
    }
}
