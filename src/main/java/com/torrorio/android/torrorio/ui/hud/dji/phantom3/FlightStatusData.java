/*
 * Plain holder pairing a DroneInfo snapshot with timestamps of the last data load and reload.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import com.torrorio.android.torrorio.drones.nano.DroneInfo;

import java.util.Date;

public class FlightStatusData {
    public Date lastDataLoadTime;
    public Date dataReloadStartTime;
    public Date dataReloadEndTime;
    public DroneInfo droneInfo;
}
