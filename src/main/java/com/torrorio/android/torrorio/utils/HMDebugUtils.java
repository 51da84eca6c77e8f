package com.torrorio.android.torrorio.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class HMDebugUtils {

    private HMDebugUtils() {
        // Restrict access to this class utils methods only
    }

    /**
     * The throwable's full printed stack trace, causes included, for logging.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }
}
