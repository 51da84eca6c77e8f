/*
 * Keeps one shared instance that manages flight data files in an HMDebug folder under the public
 * Downloads directory. A session file is named from the session start date, and saveFlightData
 * appends the buffered text to it. For replay, openFlightDataFile opens a reader on the file named
 * by flightDataFile. closeFlightDataFile closes that reader and clears both the reader and the
 * name, and the name is what isReplaying checks.
 */
package com.torrorio.android.torrorio.drones;

import android.os.Environment;

import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.utils.HMDebugUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

public class HMFlightSimulator {

    /** Singleton instance */
    private static HMFlightSimulator instance;

    /** Set a value to start or stop simulation */
    private static final boolean isSimulating = false;

    /** Date to record flight data session */
    private Date sessionStartDate;
    /** String buffer to hold data until save */
    private StringBuffer flightDataBuffer;
    /** File name used in simulation */
    private String flightDataFile;
    /** Flight data file to read */
    private BufferedReader flightDataFileReader;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static HMFlightSimulator getInstance() {
        if (instance == null) {
            instance = new HMFlightSimulator();
        }
        return instance;
    }

    public void startFlightSession() {
    }

    public void startFlightSimulation(String dataFileName) {
    }

    /**
     * Replay state depends only on the file name being set, so it turns false once
     * closeFlightDataFile or a failed open clears that name.
     */
    public boolean isReplaying() {
        return this.flightDataFile != null;
    }

    public File getFlightSessionFile() {
        // No session file exists until a start date is set.
        if (sessionStartDate == null) {
            return null;
        }
        // Each run of colons and spaces becomes a single underscore, so "Mon 14:03" becomes
        // "Mon_14_03", and then "mon_14_03" after the next line.
        String dateStr = sessionStartDate.toString().replaceAll("[: ]+", "_");
        dateStr = dateStr.toLowerCase();
        return getFilePath("flight_" + dateStr + ".txt");
    }

    public void recordFlightData(String data) {
    }

    public String getFlightData() {
        return null;
    }

    public void endFlightSession() {
        // Closing also clears flightDataFile, so isReplaying returns false afterwards.
        closeFlightDataFile();
    }

    private void openFlightDataFile() {
        // Does nothing when no replay file name is set.
        if (flightDataFile == null) {
            return;
        }
        File path = getFilePath(this.flightDataFile);
        if (path.exists()) {
            try {
                FileInputStream dataStream = new FileInputStream(path);
                this.flightDataFileReader = new BufferedReader(new InputStreamReader(dataStream));
                HMDebugLog.d(this, "Opened data file: " + path.getAbsolutePath());
            } catch (IOException e) {
                HMDebugLog.d(this, HMDebugUtils.getStackTrace(e));
                // The reader may still be null here, and then closeFlightDataFile returns early
                // without clearing the name, which is why the name is cleared explicitly next.
                closeFlightDataFile();
                this.flightDataFile = null;
            }
        }
        else {
            // A missing file is only logged, so the name stays set while the reader stays null.
            HMDebugLog.d(this, "Fail to open data file: " + path.getAbsolutePath());
        }
    }

    private void closeFlightDataFile() {
        // With no open reader, flightDataFile is left unchanged.
        if (flightDataFileReader == null) {
            return;
        }
        try {
            flightDataFileReader.close();
        }
        catch (IOException e) {
            HMDebugLog.d(this, HMDebugUtils.getStackTrace(e));
        }
        finally {
            // Runs even when close throws, so both fields are always reset after a close attempt.
            flightDataFileReader = null;
            flightDataFile = null;
        }
    }

    private void saveFlightData() {
        // flightDataBuffer must be non-null whenever sessionStartDate is set, or this check
        // throws.
        if (sessionStartDate == null || flightDataBuffer.length() <= 0) {
            return;
        }
        File flightSessionFile = getFlightSessionFile();
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
            // Create the file if not existed
            if (!flightSessionFile.exists()) {
                flightSessionFile.createNewFile();
            }
            // Opening in append mode makes repeated saves add to the same session file instead of
            // replacing it.
            fw = new FileWriter(flightSessionFile, true);
            bw = new BufferedWriter(fw);
            bw.write(flightDataBuffer.toString());
            bw.flush();
            // The buffer is emptied only after the flush succeeds, so text stays buffered for a
            // later save if the write throws.
            flightDataBuffer.setLength(0);
        }
        catch (IOException e) {
            HMDebugLog.d(this, ""+e);
        }
        finally {
            // Each writer is closed in its own try, so a failure closing one still lets the other
            // be closed.
            if (fw != null) {
                try {
                    fw.close();
                }
                catch (IOException e) {
                    HMDebugLog.d(this, ""+e);
                }
            }
            if (bw != null) {
                try {
                    bw.close();
                }
                catch (IOException e) {
                    HMDebugLog.d(this, ""+e);
                }
            }
        }
    }

    private File getFilePath(String fileName) {
        String dirName = Environment.DIRECTORY_DOWNLOADS + File.separator + "HMDebug";
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // mkdir creates only the last level, HMDebug, inside Downloads.
        if (!dir.exists()) {
            dir.mkdir();
        }
        // The returned file itself is not created here.
        File file = Environment.getExternalStoragePublicDirectory(dirName
                + File.separator + fileName);
        return file;
    }
}
