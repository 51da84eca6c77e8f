// Stand-in for the Mapbox Android SDK 4.x MapboxAccountManager: keeps the access token; no network, no telemetry.
package com.mapbox.mapboxsdk;

import android.content.Context;

public class MapboxAccountManager {
    private static MapboxAccountManager instance;

    private final Context applicationContext;
    private final String accessToken;

    private MapboxAccountManager(Context applicationContext, String accessToken) {
        this.applicationContext = applicationContext;
        this.accessToken = accessToken;
    }

    public static synchronized MapboxAccountManager start(Context context, String accessToken) {
        instance = new MapboxAccountManager(context.getApplicationContext(), accessToken);
        return instance;
    }

    public static synchronized MapboxAccountManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MapboxAccountManager.start() has not been called");
        }
        return instance;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
