/*
 * Acts as a process-wide uncaught-exception hook. It turns the throwable's stack trace into text,
 * sends that text to logcat, the app's file logger and Rollbar, and then passes the exception on
 * to the handler it replaced.
 */
package com.torrorio.android.torrorio.utils;

import android.util.Log;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.HMLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static final String LOG_TAG = "ExceptionHandler";

    /**
     * The handler installed before this one; when it is null the chain ends here.
     */
    private Thread.UncaughtExceptionHandler existingExceptionHandler;

    public ExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        existingExceptionHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The stack trace is rendered into a string once so the same text goes to every sink.
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        String trace = result.toString();
        Log.e(LOG_TAG, trace);
        HMLogger.writeStringToLog(LOG_TAG, trace);

        Application.rollbarError(LOG_TAG, trace, ex);
        if (existingExceptionHandler != null) {
            existingExceptionHandler.uncaughtException(thread, ex);
        }
    }
}
