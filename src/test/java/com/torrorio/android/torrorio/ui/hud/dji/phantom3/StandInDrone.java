package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import static com.torrorio.android.torrorio.TestSupport.waitFor;

import dji.sdk.Products.DJIAircraft;
import dji.sdk.SDKManager.DJISDKManager;

import java.util.concurrent.Callable;

/**
 * The DJI stand-in aircraft, which outlives a test in the Robolectric sandbox: connects it as a
 * registration success would, or swaps it for a new one landed at home.
 */
final class StandInDrone {

    private StandInDrone() {
    }

    static DJIAircraft aircraft() {
        return (DJIAircraft) DJISDKManager.getInstance().getDJIProduct();
    }

    /** Connects the aircraft and waits until the app knows it and its camera. */
    static void connect() {
        DJISDKManager.getInstance().startConnectionToProduct();
        waitFor("the app to know the aircraft and its camera", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DjiConnectionManager.getInstance().getCurrentProduct() == DJISDKManager.getInstance().getDJIProduct()
                        && DjiConnectionManager.getInstance().isCameraConnected();
            }
        });
    }

    /** Switches the aircraft off and connects a new one, landed at home. */
    static void replace() {
        DJISDKManager.getInstance().disconnectProduct();
        connect();
    }
}
