/*
 * Checks where the home map's camera points, using Robolectric's location manager to feed fixes.
 * Each fix gets a later time than the one before, so the activity should always take the newest.
 * The first test expects the camera at the current fix with zoom 15 when the map becomes ready,
 * after a pause and resume, and after the locate-me button. The second turns the GPS provider off
 * and expects locate-me to leave the camera where it was and only show a toast asking for location
 * services. mapOf and assertCamera are package-visible helpers.
 */
package com.torrorio.android.torrorio.ui.waypoint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.torrorio.android.torrorio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The home map: once its map is ready, on every resume and on the locate-me button it centres on
 * the newest location fix at zoom 15.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMapTest {

    private ShadowLocationManager locations;
    /**
     * Fix times start here; the first fix gets 2000, the next 3000, and so on.
     */
    private long time = 1000;

    @Before
    public void grantLocation() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before each test so the activity may read fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void centresOnLastFixWhenReadyOnResumeAndOnLocateMe() {
        fix(47.6062, -122.3321);
        ActivityController<WaypointActivity> controller = Robolectric.buildActivity(WaypointActivity.class).setup();
        MapboxMap map = mapOf(controller.get());
        // setup ran create, start and resume, and mapOf idles the looper until the map is ready,
        // so the first fix is already applied.
        assertCamera(47.6062, -122.3321, 15, map.getCameraPosition());

        fix(48.1374, 11.5755);
        // The resume posts the camera move, so the looper is idled before checking.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertCamera(48.1374, 11.5755, 15, map.getCameraPosition());

        fix(-33.8688, 151.2093);
        controller.get().findViewById(R.id.waypoint_map_search_locate_me_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertCamera(-33.8688, 151.2093, 15, map.getCameraPosition());
    }

    @Test
    public void locateMeWithGpsOffOnlyAsksForLocationServices() {
        fix(47.6062, -122.3321);
        WaypointActivity activity = Robolectric.buildActivity(WaypointActivity.class).setup().get();
        MapboxMap map = mapOf(activity);
        // With GPS off, the newer fix below must not be used by locate-me.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        fix(-33.8688, 151.2093);

        activity.findViewById(R.id.waypoint_map_search_locate_me_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertCamera(47.6062, -122.3321, 15, map.getCameraPosition());
        assertEquals(activity.getString(R.string.please_enable_location_services), ShadowToast.getTextOfLatestToast());
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Pre-increment: the fix gets the advanced time, so each one is newer than the last.
        location.setTime(time += 1000);
        locations.simulateLocation(location);
    }

    static MapboxMap mapOf(WaypointActivity activity) {
        // The MapView is taken as the first child of the map container.
        MapView mapView = (MapView) ((ViewGroup) activity.findViewById(R.id.waypoint_map_container)).getChildAt(0);
        final MapboxMap[] map = new MapboxMap[1];
        // The callback fires while the main looper is idled below; the one-slot array carries the
        // map out of it.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                map[0] = mapboxMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Still null if the map did not become ready during that idle.
        return map[0];
    }

    static void assertCamera(double latitude, double longitude, double zoom, CameraPosition camera) {
        // The tolerance of 1e-9 allows for floating-point rounding of the camera values.
        assertEquals(latitude, camera.target.getLatitude(), 1e-9);
        assertEquals(longitude, camera.target.getLongitude(), 1e-9);
        assertEquals(zoom, camera.zoom, 1e-9);
    }
}
