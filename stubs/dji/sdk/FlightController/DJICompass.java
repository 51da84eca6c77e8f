// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.FlightController;

/**
 * The aircraft's compass; the stand-in's is calibrated and undisturbed.
 */
public class DJICompass {

    DJICompass() {
    }

    public boolean hasError() {
        return false;
    }
}
