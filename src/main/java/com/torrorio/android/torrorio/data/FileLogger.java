/*
 * Buffers text in an append-mode file named log_ plus the logger name, in the app cache directory.
 * A one-permit semaphore serializes use of the writer and the file. addToLog appends and opens the
 * writer lazily. getAndLock and resetAndUnlock form a pair that reads the whole log and then
 * deletes it, keeping the permit across both calls so no entry is written in between. hasData lets
 * callers test for content, and close releases the writer.
 */
package com.torrorio.android.torrorio.data;

import android.util.Log;

import com.torrorio.android.torrorio.Application;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;
import java.util.concurrent.Semaphore;

public class FileLogger {
    private static final String TAG = "FileLogger";
    private static final String LOG_FILE_PREFIX = "log_";

    private String name;
    private FileWriter output;
    /**
     * A single permit, held during addToLog and close, and from a successful getAndLock until
     * resetAndUnlock.
     */
    private Semaphore lock;

    public FileLogger(String name) {
        this.name = name;
        this.output = null;
        this.lock = new Semaphore(1);
    }

    public void addToLog(String addOn, boolean allowBlocking) {
        // With allowBlocking false, the entry is dropped if another caller holds the permit,
        // instead of waiting. An interrupt while waiting also drops it.
        if (allowBlocking) {
            try {
                lock.acquire();
            } catch (InterruptedException e) {
                Log.e(TAG, "acquire interrupted", e);
                return;
            }
        } else {
            if (!lock.tryAcquire()) {
                return;
            }
        }
        try {
            if (output == null) {
                File dir = Application.getInstance().getCacheDir();
                if (dir != null) {
                    File outputFile = new File(dir, LOG_FILE_PREFIX + name);
                    // Append mode keeps earlier content across instances. Writes may stay buffered
                    // until the writer is closed, which getAndLock does before it reads. With no
                    // cache directory, nothing is written.
                    output = new FileWriter(outputFile, true);
                }
            }
            if (output != null) {
                output.write(addOn);
            }
        } catch (IOException e) {
            Log.e(TAG, "can't write to log file", e);
        }
        // Both paths hold a permit at this point, so it is released here.
        lock.release();
    }

    public boolean hasData() {
        boolean hasData = true;
        // Runs without the permit. An open writer is taken to mean data exists; otherwise the file
        // length decides. A missing file or cache directory reports false.
        if (output == null) {
            File dir = Application.getInstance().getCacheDir();
            if (dir != null) {
                File logFile = new File(dir, LOG_FILE_PREFIX + name);
                hasData = logFile.length() > 0;
            } else {
                hasData = false;
            }
        }
        return hasData;
    }

    // On success the lock stays held until resetAndUnlock() is called
    public String getAndLock() {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            Log.e(TAG, "acquire interrupted", e);
            return null;
        }
        if (output != null) {
            // Closing flushes buffered writes so the read sees them; the next addToLog then
            // reopens the file.
            simplyClose();
        }

        File dir = Application.getInstance().getCacheDir();
        if (dir != null) {
            File logFile = new File(dir, LOG_FILE_PREFIX + name);
            Scanner scanner = null;
            try {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // file as one token; an empty file has no token.
                scanner = new Scanner(logFile).useDelimiter("\\A");
                if (scanner.hasNext()) {
                    return scanner.next();
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "couldn't find log file", e);
            } finally {
                if (scanner != null) {
                    scanner.close();
                }
            }
        }
        // The permit is given back here only when nothing was returned.
        lock.release();
        return null;
    }

    /**
     * Expects a preceding getAndLock that returned non-null. Deleting the file empties the log, so
     * the next addToLog starts a new file.
     */
    public void resetAndUnlock() {
        simplyClose();
        File dir = Application.getInstance().getCacheDir();
        if (dir != null) {
            File logFile = new File(dir, LOG_FILE_PREFIX + name);
            logFile.delete();
        }
        lock.release();
    }

    public void close() {
        // Does nothing when no writer is open; otherwise it waits for the permit.
        if (output != null) {
            try {
                lock.acquire();
            } catch (InterruptedException e) {
                Log.e(TAG, "acquire interrupted", e);
                return;
            }
            simplyClose();
            lock.release();
        }
    }

    private void simplyClose() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Log.e(TAG, "can't close log file", e);
            }
            // Setting output to null makes addToLog reopen the file and makes hasData check the
            // file instead of assuming data.
            output = null;
        }
    }

}
