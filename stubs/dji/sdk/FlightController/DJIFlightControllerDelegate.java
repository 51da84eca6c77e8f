// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.FlightController;

/**
 * Callbacks of the flight controller.
 */
public class DJIFlightControllerDelegate {

    private DJIFlightControllerDelegate() {
    }

    public interface FlightControllerUpdateSystemStateCallback {
        void onResult(DJIFlightControllerDataType.DJIFlightControllerCurrentState state);
    }
}
