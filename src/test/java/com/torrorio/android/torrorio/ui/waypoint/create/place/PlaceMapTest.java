/*
 * Drives the whole flow under Robolectric, which starts no activity on its own. The search
 * activity is built from an intent holding a Mapbox location and radius. The intent it fires for a
 * result is then used to build the map activity by hand. The map's result code and intent are
 * handed back to the search through receiveResult. The drag helper moves the map by feeding its
 * fragment's view a synthetic gesture.
 */
package com.torrorio.android.torrorio.ui.waypoint.create.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.torrorio.android.torrorio.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Tagging drone photos with a new place: from the place search, "+" opens the map at the first
 * location fix; the spot the user pans to is handed back through the search to its caller as
 * {name, lat, lon, place_id:""}.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceMapTest {

    @Test
    public void pannedMapCentreGoesBackThroughTheSearchToItsCaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The map's first centre is checked against this fix, so the permission is granted and the
        // fix simulated before any activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7484);
        fix.setLongitude(-73.9857);
        fix.setTime(1000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Intent searchIntent = new Intent(app, SearchActivity.class)
                .putExtra("location", new com.mapbox.mapboxsdk.geometry.LatLng(40.7484, -73.9857))
                .putExtra("radius", 100f);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();

        ((EditText) search.findViewById(R.id.waypoint_create_place_search_input)).setText("Rooftop pad");
        search.findViewById(R.id.waypoint_create_place_search_add).performClick();
        // The intent the search started for a result is read from its shadow and used to build the
        // map activity, since Robolectric launches nothing.
        ShadowActivity.IntentForResult forResult = shadowOf(search).getNextStartedActivityForResult();
        MapActivity mapActivity = Robolectric.buildActivity(MapActivity.class, forResult.intent).setup().get();
        // Runs any work posted to the main looper before the camera is read.
        shadowOf(Looper.getMainLooper()).idle();
        MapFragment fragment = (MapFragment) mapActivity.getFragmentManager().findFragmentById(R.id.waypoint_create_place_map_location_map);
        GoogleMap map = fragment.getMap();
        assertEquals(40.7484, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(13, map.getCameraPosition().zoom, 1e-6);
        // Drags 80 px left and 60 px down, from (200, 200) to (120, 260); the test only checks
        // that the latitude moved off the fix.
        drag(fragment.getView(), 200, 200, 120, 260);
        LatLng spot = map.getCameraPosition().target;
        assertNotEquals(40.7484, spot.latitude, 1e-6);
        mapActivity.findViewById(R.id.title_bar_right_button).performClick();

        assertTrue(mapActivity.isFinishing());
        // Gives the map's result to the search as onActivityResult would, keyed by the same intent
        // the search started.
        shadowOf(search).receiveResult(forResult.intent, shadowOf(mapActivity).getResultCode(), shadowOf(mapActivity).getResultIntent());
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        JSONObject tag = new JSONObject(shadowOf(search).getResultIntent().getStringExtra("result"));
        assertEquals("Rooftop pad", tag.getString("name"));
        assertEquals(spot.latitude, tag.getDouble("lat"), 1e-9);
        assertEquals(spot.longitude, tag.getDouble("lon"), 1e-9);
        // A place chosen on the map carries no place id, so place_id holds an empty string.
        assertEquals("", tag.getString("place_id"));
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // All four events share this down time and are 50 ms apart. The middle move goes through
        // the midpoint, for example (160, 230) for the drag above.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
