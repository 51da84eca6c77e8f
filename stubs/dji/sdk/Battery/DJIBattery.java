// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.Battery;

import dji.sdk.FlightController.DJIFlightController;
import dji.sdk.base.DJIBaseComponent;

/**
 * The flight battery: 95% charged at connection; drains about 0.1%/s in flight (a 16-minute flight)
 * and 0.005%/s on the ground. It is healthy, so no discharge warning is ever set.
 */
public class DJIBattery extends DJIBaseComponent {

    public interface DJIBatteryStateUpdateCallback {
        void onResult(DJIBatteryState state);
    }

    public static class DJIBatteryState {
        private final int energyRemainingPercent;

        DJIBatteryState(int energyRemainingPercent) {
            this.energyRemainingPercent = energyRemainingPercent;
        }

        public int getBatteryEnergyRemainingPercent() {
            return energyRemainingPercent;
        }
    }

    public static class DJIBatteryWarningInformation {
        DJIBatteryWarningInformation() {
        }

        public boolean isDischargeDueToOverHeating() {
            return false;
        }

        public boolean isDischargeDueToLowTemperature() {
            return false;
        }

        public boolean isDischargeDueToShortCircuit() {
            return false;
        }

        public boolean isDischargeDueToCurrentOverload() {
            return false;
        }
    }

    private static final double FLYING_DRAIN_PERCENT_PER_SECOND = 0.1;
    private static final double IDLE_DRAIN_PERCENT_PER_SECOND = 0.005;

    private final DJIFlightController flightController;
    private volatile DJIBatteryStateUpdateCallback stateCallback;
    private double energyRemainingPercent = 95.0;

    /** Stand-in: made by the aircraft. */
    public DJIBattery(DJIFlightController flightController) {
        this.flightController = flightController;
    }

    public void setBatteryStateUpdateCallback(DJIBatteryStateUpdateCallback callback) {
        stateCallback = callback;
    }

    /** Stand-in (not SDK API): sets the charge left, as a flight that drained it would. */
    public synchronized void setEnergyRemainingPercent(double percent) {
        energyRemainingPercent = percent;
    }

    public void getCurrentWarningInformation(DJICompletionCallbackWith<DJIBatteryWarningInformation> callback) {
        respond(callback, new DJIBatteryWarningInformation(), null);
    }

    @Override
    protected void onTick(double seconds) {
        int percent;
        synchronized (this) {
            double drain = flightController.getCurrentState().isFlying()
                    ? FLYING_DRAIN_PERCENT_PER_SECOND : IDLE_DRAIN_PERCENT_PER_SECOND;
            energyRemainingPercent = Math.max(0, energyRemainingPercent - drain * seconds);
            percent = (int) Math.ceil(energyRemainingPercent);
        }
        DJIBatteryStateUpdateCallback callback = stateCallback;
        if (callback != null) {
            callback.onResult(new DJIBatteryState(percent));
        }
    }
}
