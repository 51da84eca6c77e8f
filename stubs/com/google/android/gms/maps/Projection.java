// Stand-in for the Google Play services maps Projection: plain Web Mercator from the camera target, zoom and bearing and the map view's size (tilt is ignored).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The world is 256 density-independent pixels wide at zoom 0 and doubles with each zoom level.
 * Screen points are in pixels of the map view, with the camera target at its centre.
 */
public final class Projection {
    static final double TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng location) {
        CameraPosition camera = map.getCameraPosition();
        double scale = worldSize(camera.zoom, map.getDensity());
        double dx = (mercatorX(location.longitude) - mercatorX(camera.target.longitude)) * scale;
        double dy = (mercatorY(location.latitude) - mercatorY(camera.target.latitude)) * scale;
        // The map turns counter-clockwise by the bearing, so the bearing's direction points up.
        double angle = Math.toRadians(-camera.bearing);
        double x = dx * Math.cos(angle) - dy * Math.sin(angle);
        double y = dx * Math.sin(angle) + dy * Math.cos(angle);
        return new Point((int) Math.round(map.getWidth() / 2.0 + x), (int) Math.round(map.getHeight() / 2.0 + y));
    }

    public LatLng fromScreenLocation(Point point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = worldSize(camera.zoom, map.getDensity());
        double x = point.x - map.getWidth() / 2.0;
        double y = point.y - map.getHeight() / 2.0;
        double angle = Math.toRadians(camera.bearing);
        double dx = x * Math.cos(angle) - y * Math.sin(angle);
        double dy = x * Math.sin(angle) + y * Math.cos(angle);
        return new LatLng(
                latitude(mercatorY(camera.target.latitude) + dy / scale),
                longitude(mercatorX(camera.target.longitude) + dx / scale));
    }

    public VisibleRegion getVisibleRegion() {
        int width = map.getWidth();
        int height = map.getHeight();
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(farLeft)
                .include(farRight)
                .include(nearLeft)
                .include(nearRight)
                .build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    /**
     * Pixels across the whole world at this zoom.
     */
    static double worldSize(double zoom, float density) {
        return TILE_SIZE * density * Math.pow(2, zoom);
    }

    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }

    static double longitude(double mercatorX) {
        return mercatorX * 360 - 180;
    }

    static double latitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }
}
