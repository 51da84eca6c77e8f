// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.Products;

import dji.sdk.AirLink.DJIAirLink;
import dji.sdk.Battery.DJIBattery;
import dji.sdk.Camera.DJICamera;
import dji.sdk.FlightController.DJIFlightController;
import dji.sdk.Gimbal.DJIGimbal;
import dji.sdk.RemoteController.DJIRemoteController;
import dji.sdk.base.DJIBaseProduct;

/**
 * The stand-in aircraft: landed at its home point with a GPS fix, a charged battery and an empty SD
 * card. It flies only under a mission (see DJIMissionManager); its flight controller ticks first, so
 * every other component reports the state of the same tick.
 */
public class DJIAircraft extends DJIBaseProduct {

    private final DJIFlightController flightController;
    private final DJIRemoteController remoteController;

    /** Stand-in: made by DJISDKManager when the product connection starts. */
    public DJIAircraft() {
        this(new DJIFlightController());
    }

    private DJIAircraft(DJIFlightController flightController) {
        this(flightController, new DJIGimbal(flightController), new DJIRemoteController());
    }

    private DJIAircraft(DJIFlightController flightController, DJIGimbal gimbal, DJIRemoteController remoteController) {
        super(Model.Phantom_4, new DJICamera(flightController, gimbal), gimbal, new DJIBattery(flightController),
                new DJIAirLink(flightController), flightController, remoteController);
        this.flightController = flightController;
        this.remoteController = remoteController;
    }

    public DJIFlightController getFlightController() {
        return flightController;
    }

    public DJIRemoteController getRemoteController() {
        return remoteController;
    }
}
