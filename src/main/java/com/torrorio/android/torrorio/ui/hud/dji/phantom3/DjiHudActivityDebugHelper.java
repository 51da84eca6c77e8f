/*
 * Debug support for the HUD activity. It starts the flight simulator either in recording mode or
 * replaying a log file, passes drone info through unchanged, and offers a chosen flight-log file
 * through the system share chooser.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.drones.HMFlightSimulator;
import com.torrorio.android.torrorio.drones.nano.DroneInfo;

import java.io.File;

public class DjiHudActivityDebugHelper {

    private DjiHudActivity activity;

    public DjiHudActivityDebugHelper(DjiHudActivity activity) {
        this.activity = activity;
    }

    /**
     * A null or empty path starts recording a new session; any other path is replayed as simulated
     * drone data.
     */
    public void startFlightSession(String filePath) {
        // starting flight session in record mode
        if (TextUtils.isEmpty(filePath))
            HMFlightSimulator.getInstance().startFlightSession();
        // simulating drone info with a flightLogTestFile
        else HMFlightSimulator.getInstance().startFlightSimulation(filePath);
    }

    public void endFlightSession(){
    }

    /**
     * Returns the same object unchanged, so callers see the original telemetry.
     */
    public DroneInfo processDroneInfo(DroneInfo droneInfo) {
        return droneInfo;
    }

    /**
     * Builds a send intent with the log file attached and shows a chooser. If no app can handle
     * it, the failure is only logged.
     */
    public void sendDebugLog(File logFile) {
        final String[] TO = {"flightlogs@mail.example"};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Flight Log");
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
        try {
            activity.startActivity(Intent.createChooser(emailIntent, "Send flight log using..."));
            HMDebugLog.d(this, "Finished sending email...");
        } catch (ActivityNotFoundException ex) {
            HMDebugLog.d(this, "No email client installed");
        }
    }

}
