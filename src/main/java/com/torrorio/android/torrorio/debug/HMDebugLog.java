/*
 * Sends debug and error messages to Android's Log, accepting a tag as a string, a class or any
 * other object. Every d and e overload funnels into the (String, String, Throwable, boolean) form,
 * which calls Log.d or Log.e. Messages given without a tag go out under TAG_HM, and tags that are
 * not strings pass through getTag first.
 */
package com.torrorio.android.torrorio.debug;

import android.util.Log;

/**
 * <p>Wrapper for the system logger.</p>
 */
public class HMDebugLog {

    public final static String TAG_HM = "HM";
    public final static String TAG_DJI = "HM-DJI";

    private final static boolean showDebugToast = false;

    public static void d(String msg) {
        d(msg, false);
    }

    public static void d(String msg, boolean useGlobalTag) {
        d(TAG_HM, msg, useGlobalTag);
    }

    public static void d(Object tag, String msg) {
        d(tag, msg, false);
    }

    public static void d(Object tag, String msg, boolean useGlobalTag) {
        d(tag, msg, null, useGlobalTag);
    }

    /**
     * getTag returns a String, so this call binds to the String overload below rather than calling
     * back into this one.
     */
    public static void d(Object tag, String msg, Throwable throwable, boolean useGlobalTag) {
        d(getTag(tag), msg, throwable, useGlobalTag);
    }

    public static void d(String tag, String msg, Throwable throwable, boolean useGlobalTag) {
        Log.d(tag, msg, throwable);
    }

    public static void e(String msg) {
        e(msg, false);
    }

    public static void e(String msg, boolean useGlobalTag) {
        e(TAG_HM, msg, useGlobalTag);
    }

    public static void e(Object tag, String msg) {
        e(tag, msg, false);
    }

    public static void e(Object tag, String msg, boolean useGlobalTag) {
        e(tag, msg, null, useGlobalTag);
    }

    public static void e(Object tag, String msg, Throwable throwable, boolean useGlobalTag) {
        e(getTag(tag), msg, throwable, useGlobalTag);
    }

    public static void e(String tag, String msg, Throwable throwable, boolean useGlobalTag) {
        Log.e(tag, msg, throwable);
    }

    /**
     * Strings are used as they are, a Class gives its simple name, and any other object gives the
     * simple name of its class, so a HashMap instance yields "HashMap". A null tag is neither a
     * String nor a Class, so tag.getClass() throws NullPointerException.
     */
    public static String getTag(Object tag) {
        String outTag;
        if (tag instanceof String) {
            outTag = (String) tag;
        } else {
            Class cls;
            if (tag instanceof Class) {
                // Tag provided is a class
                cls = (Class) tag;
            } else {
                // Tag provided is an object
                cls = tag.getClass();
            }
            outTag = cls.getSimpleName();
        }
        return outTag;
    }

}
