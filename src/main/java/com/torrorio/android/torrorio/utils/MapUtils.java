package com.torrorio.android.torrorio.utils;

import com.torrorio.hive.Location;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapUtils {

    /**
     * Mapbox GL draws the world 512 dp wide at zoom 0, doubling with each zoom level.
     */
    private static final double WORLD_WIDTH_DP_AT_ZOOM_0 = 512;

    private MapUtils() {
        // Restrict access to this class utils methods only
    }

    public static LatLng toLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public static Location toLocation(LatLng latLng) {
        return new Location(latLng.getLatitude(), latLng.getLongitude());
    }

    /**
     * The map zoom at which spanDegrees of longitude fill widthDp. For example, 0.01 degrees in
     * 300 dp gives log2(300 * 360 / (0.01 * 512)), about 14.4.
     */
    public static double calculateZoomLevel(double spanDegrees, float widthDp) {
        return Math.log(widthDp * 360.0 / (spanDegrees * WORLD_WIDTH_DP_AT_ZOOM_0)) / Math.log(2);
    }
}
