// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.base;

import dji.sdk.AirLink.DJIAirLink;
import dji.sdk.Battery.DJIBattery;
import dji.sdk.Camera.DJICamera;
import dji.sdk.Gimbal.DJIGimbal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

/**
 * A connected product and its components. The product ticks its components on the SDK thread about
 * ten times a second, first to last as given, and reports its components shortly after it connects.
 */
public abstract class DJIBaseProduct {

    public enum DJIComponentKey {
        Camera
    }

    public enum Model {
        Phantom_4("Phantom 4");

        private final String displayName;

        Model(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public interface DJIBaseProductListener {
        void onComponentChange(DJIComponentKey key, DJIBaseComponent oldComponent, DJIBaseComponent newComponent);

        void onProductConnectivityChanged(boolean isConnected);
    }

    private static final long TICK_MILLIS = 100;
    /** Time the components take to report in after the link comes up. */
    private static final long COMPONENTS_REPORT_MILLIS = 200;

    private final Model model;
    private final DJICamera camera;
    private final DJIGimbal gimbal;
    private final DJIBattery battery;
    private final DJIAirLink airLink;
    private final List<DJIBaseComponent> components;
    private final Future<?> ticker;
    private volatile DJIBaseProductListener productListener;

    protected DJIBaseProduct(Model model, DJICamera camera, DJIGimbal gimbal, DJIBattery battery,
                             DJIAirLink airLink, DJIBaseComponent... otherComponents) {
        this.model = model;
        this.camera = camera;
        this.gimbal = gimbal;
        this.battery = battery;
        this.airLink = airLink;
        components = new ArrayList<>(Arrays.asList(otherComponents));
        components.addAll(Arrays.asList(camera, gimbal, battery, airLink));

        ticker = DJIBaseComponent.postRepeating(new Runnable() {
            @Override
            public void run() {
                for (DJIBaseComponent component : components) {
                    component.onTick(TICK_MILLIS / 1000.0);
                }
            }
        }, TICK_MILLIS);
        DJIBaseComponent.post(new Runnable() {
            @Override
            public void run() {
                DJIBaseProductListener listener = productListener;
                if (listener != null) {
                    listener.onComponentChange(DJIComponentKey.Camera, null, DJIBaseProduct.this.camera);
                    listener.onProductConnectivityChanged(true);
                }
            }
        }, COMPONENTS_REPORT_MILLIS);
    }

    public DJICamera getCamera() {
        return camera;
    }

    public DJIGimbal getGimbal() {
        return gimbal;
    }

    public DJIBattery getBattery() {
        return battery;
    }

    public DJIAirLink getAirLink() {
        return airLink;
    }

    public Model getModel() {
        return model;
    }

    /** The stand-in product stays connected once its connection has started, until disconnect(). */
    public boolean isConnected() {
        return !ticker.isCancelled();
    }

    /** Stand-in (not SDK API): the link goes down for good, as when the aircraft is switched off. */
    public void disconnect() {
        ticker.cancel(false);
    }

    public void setDJIBaseProductListener(DJIBaseProductListener listener) {
        productListener = listener;
    }

    /** The stand-in aircraft is healthy: a set callback gets one empty diagnostics list. */
    public void setUpdateDiagnosticsListCallback(final DJIDiagnostics.UpdateDiagnosticsListCallback callback) {
        if (callback != null) {
            DJIBaseComponent.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDiagnosticsListUpdate(new ArrayList<DJIDiagnostics>());
                }
            }, 0);
        }
    }
}
