// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.AirLink;

import dji.sdk.FlightController.DJIFlightControllerDataType;
import dji.sdk.FlightController.DJIFlightController;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIError;

import java.util.ArrayList;

/**
 * The LightBridge link. The remote controller stands at the home point; the signal of its two
 * antennas weakens with the aircraft's distance from there (gone at about 5 km).
 */
public class DJILBAirLink {

    public enum LBAirLinkDataRate {
        Bandwidth4Mbps
    }

    public interface DJILBAirLinkUpdatedRemoteControllerSignalInformationCallback {
        void onResult(ArrayList<DJISignalInformation> result);
    }

    private static final int ANTENNA_COUNT = 2;
    private static final double RANGE_METERS = 5000.0;

    private final DJIFlightController flightController;
    private volatile DJILBAirLinkUpdatedRemoteControllerSignalInformationCallback signalCallback;
    private volatile LBAirLinkDataRate dataRate = LBAirLinkDataRate.Bandwidth4Mbps;

    DJILBAirLink(DJIFlightController flightController) {
        this.flightController = flightController;
    }

    public void setDataRate(LBAirLinkDataRate rate, DJIBaseComponent.DJICompletionCallback callback) {
        if (rate == null) {
            DJIBaseComponent.respond(callback, DJIError.COMMON_PARAM_INVALID);
            return;
        }
        dataRate = rate;
        DJIBaseComponent.respond(callback, null);
    }

    public void setLBAirLinkUpdatedRemoteControllerSignalInformationCallback(
            DJILBAirLinkUpdatedRemoteControllerSignalInformationCallback callback) {
        signalCallback = callback;
    }

    void onTick() {
        DJILBAirLinkUpdatedRemoteControllerSignalInformationCallback callback = signalCallback;
        if (callback == null) {
            return;
        }
        DJIFlightControllerDataType.DJIFlightControllerCurrentState state = flightController.getCurrentState();
        float[] distance = new float[1];
        android.location.Location.distanceBetween(
                state.getHomeLocation().getLatitude(), state.getHomeLocation().getLongitude(),
                state.getAircraftLocation().getLatitude(), state.getAircraftLocation().getLongitude(), distance);
        double range = Math.hypot(distance[0], state.getAircraftLocation().getAltitude());
        int percent = (int) Math.round(Math.max(0, 100.0 * (1.0 - range / RANGE_METERS)));
        ArrayList<DJISignalInformation> result = new ArrayList<>();
        for (int i = 0; i < ANTENNA_COUNT; i++) {
            // Free-space loss: about -40 dBm at 10 m, 6 dB weaker per doubling of the distance.
            int power = (int) Math.round(-40 - 20 * Math.log10(Math.max(range, 10.0) / 10.0)) - i;
            result.add(new DJISignalInformation(percent, power));
        }
        callback.onResult(result);
    }
}
