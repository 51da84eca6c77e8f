/*
 * Holds one health report for HealthMonitor.HealthListener: either a battery warning snapshot or a
 * list of diagnostics entries. Each one-argument constructor sets just one of the two fields and
 * leaves the other null, so a receiver tells the kind of report by which getter returns non-null.
 */
package com.torrorio.android.torrorio.drones.dji;

import dji.sdk.Battery.DJIBattery;
import dji.sdk.base.DJIDiagnostics;

import java.util.List;

public class HealthInfo {

    private List<DJIDiagnostics> diagnosticInfos;
    private DJIBattery.DJIBatteryWarningInformation batteryWarningInfo;

    /**
     * Both fields start null here; fill them later with the setters.
     */
    public HealthInfo() {
        super();
    }

    public HealthInfo(DJIBattery.DJIBatteryWarningInformation warningInfo) {
        batteryWarningInfo = warningInfo;
    }

    public HealthInfo(List<DJIDiagnostics> diagnosticInfos) {
        this.diagnosticInfos = diagnosticInfos;
    }

    public void setBatteryWarningInfo(DJIBattery.DJIBatteryWarningInformation batteryWarningInfo) {
        this.batteryWarningInfo = batteryWarningInfo;
    }

    public DJIBattery.DJIBatteryWarningInformation getBatteryWarningInfo() {
        return batteryWarningInfo;
    }

    public void setDiagnosticInfos(List<DJIDiagnostics> diagnosticInfos) {
        this.diagnosticInfos = diagnosticInfos;
    }

    public List<DJIDiagnostics> getDiagnosticInfo() {
        return diagnosticInfos;
    }
}
