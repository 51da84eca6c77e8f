// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.FlightController;

import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIError;

/**
 * Flight limits: the maximum height above the take-off point (20..500 m, 120 m at first).
 */
public class DJIFlightLimitation {

    static final float MIN_MAX_HEIGHT = 20f;
    static final float MAX_MAX_HEIGHT = 500f;

    private float maxFlightHeight = 120f;

    DJIFlightLimitation() {
    }

    public void getMaxFlightHeight(DJIBaseComponent.DJICompletionCallbackWith<Float> callback) {
        DJIBaseComponent.respond(callback, maxFlightHeight(), null);
    }

    public void setMaxFlightHeight(float height, DJIBaseComponent.DJICompletionCallback callback) {
        DJIError error = null;
        synchronized (this) {
            if (height >= MIN_MAX_HEIGHT && height <= MAX_MAX_HEIGHT) {
                maxFlightHeight = height;
            } else {
                error = DJIError.COMMON_PARAM_INVALID;
            }
        }
        DJIBaseComponent.respond(callback, error);
    }

    synchronized float maxFlightHeight() {
        return maxFlightHeight;
    }
}
