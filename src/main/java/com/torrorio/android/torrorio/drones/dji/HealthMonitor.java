/*
 * Polls the connected drone's battery on a background Timer and tells a HealthListener when the
 * battery reports a discharge warning. startMonitoring and stopMonitoring drive the one Timer held
 * in monitorTimer, and the monitoring flag keeps repeated start calls from scheduling twice. Each
 * tick looks the product up afresh, asks its battery for current warnings asynchronously and wraps
 * a matching result in a HealthInfo. A second path registers a diagnostics-list callback on the
 * product and reports non-empty lists the same way.
 */
package com.torrorio.android.torrorio.drones.dji;

import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiModuleVerificationUtil;

import dji.sdk.Battery.DJIBattery;
import dji.sdk.SDKManager.DJISDKManager;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIBaseProduct;
import dji.sdk.base.DJIDiagnostics;
import dji.sdk.base.DJIError;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HealthMonitor {

    private boolean monitoring;
    private Timer monitorTimer;
    private HealthListener listener;
    private int interval; // In seconds

    public HealthMonitor(HealthListener listener) {
        interval = 2;
        monitorTimer = null;
        monitoring = false;
        this.listener = listener;
    }

    public void startMonitoring() {
        // If no product is connected at this point, no timer is made but monitoring still becomes
        // true, so later calls do nothing until stopMonitoring clears the flag.
        if (!monitoring) {
            monitoring = true;
            startListeningForBatteryWarnings();
        }
    }

    public void stopMonitoring() {
        stopListeningForBatteryWarnings();
        monitoring = false;
    }

    private void startListeningForBatteryWarnings() {
        if (monitorTimer == null && DjiModuleVerificationUtil.isProductModuleConnected()) {
            monitorTimer = new Timer();
            // With interval 2 this is 2000 ms; the first check runs at once (delay 0) and then
            // every 2000 ms on the Timer's own thread.
            int waitTime = interval * 1000;
            monitorTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    HMDebugLog.d(HealthMonitor.class,
                        "startListeningForBatteryWarnings running");
                    // The product is read on each tick, so a null product or battery just skips
                    // that tick and polling goes on.
                    DJIBaseProduct product = DJISDKManager.getInstance().getDJIProduct();
                    DJIBattery battery = product == null ? null : product.getBattery();
                    if (battery == null) {
                        return;
                    }
                    battery
                        .getCurrentWarningInformation(
                            new DJIBaseComponent.DJICompletionCallbackWith<DJIBattery.DJIBatteryWarningInformation>() {
                                @Override
                                public void onSuccess(DJIBattery.DJIBatteryWarningInformation djiBatteryWarningInformation) {
                                    // Only these four discharge causes reach the listener; any
                                    // other warning state is dropped.
                                    if (djiBatteryWarningInformation.isDischargeDueToOverHeating()
                                        || djiBatteryWarningInformation.isDischargeDueToLowTemperature()
                                        || djiBatteryWarningInformation.isDischargeDueToShortCircuit()
                                        || djiBatteryWarningInformation.isDischargeDueToCurrentOverload()) {
                                        if (listener != null) {
                                            listener.onIssue(new HealthInfo(djiBatteryWarningInformation));
                                        }
                                    }
                                }

                                // A failed query is ignored; the next tick asks again.
                                @Override
                                public void onFailure(DJIError djiError) {
                                }
                            });
                }
            }, 0, waitTime);
        }
    }

    private void stopListeningForBatteryWarnings() {
        if (monitorTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared to let
            // startListeningForBatteryWarnings create a new one.
            monitorTimer.cancel();
            monitorTimer = null;
        }
    }

    private void startListeningForDiagnostics() {
        if (DjiModuleVerificationUtil.isProductModuleConnected()) {
            // Replaces whatever diagnostics callback the product had; only non-empty lists are
            // passed on to the listener.
            DJISDKManager.getInstance().getDJIProduct().setUpdateDiagnosticsListCallback(
                new DJIDiagnostics.UpdateDiagnosticsListCallback() {
                    @Override
                    public void onDiagnosticsListUpdate(List<DJIDiagnostics> list) {
                        if (list.size() > 0) {
                            if (listener != null) {
                                listener.onIssue(new HealthInfo(list));
                            }
                        }
                    }
                });
        }
    }

    private void stopListeningForDiagnostics() {
        if (DjiModuleVerificationUtil.isProductModuleConnected()) {
            // Passing null removes the callback set by startListeningForDiagnostics.
            DJISDKManager.getInstance().getDJIProduct().setUpdateDiagnosticsListCallback(null);
        }
    }

    public interface HealthListener {
        void onIssue(HealthInfo info);
    }
}
