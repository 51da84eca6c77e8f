package com.torrorio.android.torrorio.utils;

import static org.junit.Assert.assertEquals;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.torrorio.hive.Location;

import org.junit.Test;

/**
 * The side map's zoom for a span across its width (Mapbox draws the world 512 dp wide at zoom 0),
 * and the hive cell corners going to map points and map taps coming back as locations.
 */
public class MapUtilsTest {

    @Test
    public void zoomLevelShowsTheSpanAcrossTheWidth() {
        assertEquals(0, MapUtils.calculateZoomLevel(360, 512f), 1e-9);
        assertEquals(10, MapUtils.calculateZoomLevel(360.0 / 1024, 512f), 1e-9);
        assertEquals(11, MapUtils.calculateZoomLevel(360.0 / 1024, 1024f), 1e-9);

        double span = LocationUtils.deltaLatitudeFromMeters(2.0 * 170);
        double zoom = MapUtils.calculateZoomLevel(span, 300f);
        assertEquals(span, 300 * 360.0 / (512 * Math.pow(2, zoom)), 1e-12);
    }

    @Test
    public void locationAndLatLngKeepLatitudeAndLongitudeApart() {
        LatLng point = MapUtils.toLatLng(new Location(47.3769, 8.5417));
        assertEquals(47.3769, point.getLatitude(), 0);
        assertEquals(8.5417, point.getLongitude(), 0);

        Location back = MapUtils.toLocation(new LatLng(-33.8688, 151.2093));
        assertEquals(-33.8688, back.getLatitude(), 0);
        assertEquals(151.2093, back.getLongitude(), 0);
        assertEquals(back, MapUtils.toLocation(MapUtils.toLatLng(back)));
    }
}
