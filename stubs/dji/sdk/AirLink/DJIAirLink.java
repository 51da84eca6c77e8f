// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.AirLink;

import dji.sdk.FlightController.DJIFlightController;
import dji.sdk.base.DJIBaseComponent;

/**
 * The radio link between aircraft and remote controller; the stand-in's is a LightBridge link.
 */
public class DJIAirLink extends DJIBaseComponent {

    private final DJILBAirLink lbAirLink;

    /** Stand-in: made by the aircraft. */
    public DJIAirLink(DJIFlightController flightController) {
        lbAirLink = new DJILBAirLink(flightController);
    }

    public boolean isLBAirLinkSupported() {
        return true;
    }

    public DJILBAirLink getLBAirLink() {
        return lbAirLink;
    }

    @Override
    protected void onTick(double seconds) {
        lbAirLink.onTick();
    }
}
