/*
 * Collects device and session diagnostics and sends them as text entries to HMRollbarLog's
 * HMLOGGER report. makeInstance must run after the Config and Data singletons are ready, because
 * the constructor reads the current user's row from Data. The constructor then gathers the date,
 * build details, the Play Services version and thermal-zone readings, and posts them all as one
 * multi-line entry. All state lives in static fields, so the static timer methods depend on the
 * constructor having created timingMap first. Timers pair startTimer and endTimer by event name
 * through that shared map.
 */
package com.torrorio.android.torrorio;

import android.content.Context;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.GoogleApiAvailability;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.utils.HMRollbarLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HMLogger {
    private static final String TAG = "HMLogger";

    private static String username;
    private static String dateTime;
    private static String phoneManufacturer;
    private static String phoneModel;
    private static String androidRelease;
    private static int googlePlayServicesVersion;
    private static long startSession;
    private static long endSession;

    private static Map<String, Long> timingMap;

    private static SensorManager mSensorManager;

    private static HMLogger instance;
    public static void makeInstance(Context context) {
        instance = new HMLogger(context);
    }
    public static HMLogger getInstance() {
        return instance;
    }

    private HMLogger(Context context){
        // The wrapper makes single puts and gets thread-safe; startTimer and endTimer also lock
        // this same map object.
        timingMap = Collections.synchronizedMap(new HashMap<String, Long>());
        String userId = Config.getInstance().getUserId();
        Cursor c = Data.getInstance().getUser(userId);
        // If no user row matches the configured id, "Unknown" is used; the cursor is closed on
        // both paths.
        if (c.moveToFirst()) {
            username = Data.getStringIfPresent(c, "name");
        } else {
            username = "Unknown";
        }
        c.close();

        Calendar current_time = Calendar.getInstance(Locale.US);
        dateTime = current_time.getTime().toString();
        // Spaces are stripped from Date.toString() so that the stamp contains no blanks.
        dateTime = dateTime.replace(" ", "");

        phoneManufacturer = Build.MANUFACTURER;
        phoneModel = Build.MODEL;
        androidRelease = Build.VERSION.RELEASE;

        Log.v(TAG, "HMLogger: phone: " + phoneManufacturer + " " + phoneModel + " Android Ver: " + androidRelease);

        googlePlayServicesVersion = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        Log.v(TAG, "HMLogger: Google Play Services = " + googlePlayServicesVersion);

        // Zone 0 is taken as the battery; the remaining zones are averaged as CPU temperature
        float cpu_temperature = 0.0f;
        float battery_temperature = 0.0f;
        int n_thermometers = 0;
        // Probes zones 0 to 10 inclusive; a zone whose read throws IOException is logged and
        // skipped, and a zone that yields no line is ignored.
        for (int t = 0; t <= 10; t++) {
            try {
                Process process = Runtime.getRuntime().exec("/system/bin/cat /sys/class/thermal/thermal_zone" + t + "/temp");
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                try {
                    line = reader.readLine();
                } finally {
                    reader.close();
                    process.destroy();
                }
                if (line != null) {
                    float temp = Float.parseFloat(line);
                    // Readings above 1000 are treated as millidegrees: 42000 becomes 42.0, while a
                    // reading of 42 stays as it is.
                    if (temp > 1000.0f) {
                        temp = temp / 1000.0f;
                    }
                    if(t == 0) {
                        battery_temperature = temp;
                    } else {
                        n_thermometers += 1;
                        if (t == 1) {
                            cpu_temperature = temp;
                        } else {
                            // Incremental mean over zones 1 and up: with zone 1 at 40 and zone 2
                            // at 50, n is 2 and the mean becomes 40 + (50 - 40) / 2 = 45.
                            cpu_temperature += (temp - cpu_temperature)/n_thermometers;
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Exception", e);
            }
        }

        Log.v(TAG, "HMLogger: Temperature = " + cpu_temperature);

        // The gathered values are posted as a single report entry, one field per line.
        String basicData = "Username: " + username + "\n" +
                "Date: " + dateTime + "\n" +
                "Phone: " + phoneManufacturer + " " + phoneModel + "\n" +
                "Battery Temp: " + battery_temperature + "\n" +
                "CPU Temp: " + cpu_temperature + "\n" +
                "Android Ver: " + androidRelease + "\n" +
                "Google Play Services: " + googlePlayServicesVersion;
        HMRollbarLog.addReportEntry(HMRollbarLog.Reports.HMLOGGER, basicData);
    }

    public static void setDrone(String droneType) {
        String userDrone = "Drone: " + droneType;
        HMRollbarLog.addReportEntry(HMRollbarLog.Reports.HMLOGGER, userDrone);
    }

    public static void startSession() {
        Log.v(TAG, "HMLogger: Start Session");
        // System.nanoTime is monotonic, so the stamp works for elapsed-time arithmetic but not as
        // a wall-clock time.
        startSession = System.nanoTime();
    }

    public static void takeScreenshot(View mainView) {
        return;
    }

    public static void  setLoadLocation(Location location) {
        return;
    }

    /**
     * The TAG parameter shadows the class constant, so the caller's tag prefixes the entry.
     */
    public static void writeStringToLog(String TAG, String string) {
        HMRollbarLog.addReportEntry(HMRollbarLog.Reports.HMLOGGER, TAG + ": " + string);
    }

    public static void startTimer(String timedEvent) {
        Log.v(TAG, "HMLogger: Start Timer " + timedEvent);
        long startTime = System.nanoTime();
        synchronized (timingMap) {
            // Starting the same event name again overwrites its earlier start time.
            timingMap.put(timedEvent, startTime);
        }
    }

    public static void endTimer(String TAG, String timedEvent) {
        // TAG here is the caller's parameter, so this log line carries the caller's tag, not
        // "HMLogger".
        Log.v(TAG, "HMLogger: End Timer " + timedEvent);
        long endTime = System.nanoTime();
        synchronized (timingMap) {
            Long startTime = timingMap.get(timedEvent);
            // Example: a start of 1,000,000,000 ns and an end of 3,500,000,000 ns give 2.5e9 ns,
            // which divided by 1e9 is reported as "2.5 s". The map entry is kept, so another
            // endTimer on the same name measures from the same start again.
            double elapsedTime_ns = endTime - startTime;
            double elapsedTime_s = elapsedTime_ns / 1000000000;
            HMRollbarLog.addReportEntry(HMRollbarLog.Reports.HMLOGGER, TAG + ": " + timedEvent + " " + elapsedTime_s + " s");
        }
    }
}
