// Stand-in for the Google Play services GoogleApiAvailability: only the client library version the code logs.
package com.google.android.gms.common;

public class GoogleApiAvailability {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 8487000;

    private GoogleApiAvailability() {
    }
}
