// Stand-in for the Mapbox Android SDK 4.x offline API (its offline database is native and can't load on a JVM): a download error; the stand-in never reports one.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionError {

    private final String reason;
    private final String message;

    OfflineRegionError(String reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }
}
