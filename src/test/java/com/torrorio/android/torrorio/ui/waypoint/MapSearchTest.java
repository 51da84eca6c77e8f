/*
 * Exercises the home map's search field under Robolectric. Places are seeded in the server Store,
 * and results are read from the suggestion list, from the MapboxMap's camera and markers, and from
 * the history string in Config. Two helpers carry the shared flow. search types text, runs the
 * main looper past the field's delay and waits for exactly one suggestion row. tapAndWaitForCamera
 * clicks the first row and polls until the camera latitude matches. History is compared as a whole
 * string: one place per line, with id, name, latitude and longitude separated by tabs.
 */
package com.torrorio.android.torrorio.ui.waypoint;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static com.torrorio.android.torrorio.ui.waypoint.HomeMapTest.assertCamera;
import static com.torrorio.android.torrorio.ui.waypoint.HomeMapTest.mapOf;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.torrorio.android.torrorio.BackendTest;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import server.Store;

/**
 * The search bar over the home map: suggestions come through the server's place proxy, a tapped
 * suggestion's details move the camera there at zoom 17 with a search marker, and the place joins
 * the search history kept in Config (newest first, at most five).
 */
@RunWith(RobolectricTestRunner.class)
public class MapSearchTest extends BackendTest {
    @Test
    public void tappedSuggestionMovesCameraMarksPlaceAndIsRemembered() {
        // The seeded name holds the place and its city after a comma. The row assertions below
        // expect it split into a title and a description, while the history keeps the full name.
        Store.seedPlace("Pike Place Market, Seattle", "gp-pike", 47.6097, -122.3422);
        WaypointActivity activity = Robolectric.buildActivity(WaypointActivity.class).setup().get();
        MapboxMap map = mapOf(activity);

        ListView results = search(activity, "pike");
        // getView with a null convertView inflates a fresh row, so its text views can be read
        // without laying out the list.
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("Pike Place Market", ((TextView) row.findViewById(R.id.waypoint_map_search_entry_text)).getText().toString());
        assertEquals("Seattle", ((TextView) row.findViewById(R.id.waypoint_map_search_entry_description)).getText().toString());
        // Waiting on the latitude instead of asserting at once lets the asynchronous details
        // lookup arrive; longitude and zoom are checked after that.
        tapAndWaitForCamera(results, map, 47.6097);

        assertCamera(47.6097, -122.3422, 17, map.getCameraPosition());
        assertEquals(1, map.getMarkers().size());
        assertEquals(47.6097, map.getMarkers().get(0).getPosition().getLatitude(), 1e-9);
        assertEquals(-122.3422, map.getMarkers().get(0).getPosition().getLongitude(), 1e-9);
        // The coordinates come back exactly as seeded, so the whole-string comparison also checks
        // how they are formatted.
        assertEquals("gp-pike\tPike Place Market, Seattle\t47.6097\t-122.3422", Config.getInstance().getMapSearchHistory());
    }

    @Test
    public void historyKeepsFiveNewestFirstAndIgnoresAPlaceAlreadyInIt() {
        // Five entries fill the history, so adding one more must push out the last line, p5.
        Config.getInstance().setMapSearchHistory("p1\tOne\t1.0\t1.0\np2\tTwo\t2.0\t2.0\np3\tThree\t3.0\t3.0\n"
                + "p4\tFour\t4.0\t4.0\np5\tFive\t5.0\t5.0");
        Store.seedPlace("Space Needle", "gp-needle", 47.6205, -122.3493);
        // Same id, name and coordinates as the third history entry, so the second search below
        // picks a place already stored.
        Store.seedPlace("Three", "p3", 3.0, 3.0);
        WaypointActivity activity = Robolectric.buildActivity(WaypointActivity.class).setup().get();
        MapboxMap map = mapOf(activity);

        tapAndWaitForCamera(search(activity, "needle"), map, 47.6205);
        // The new place comes first, then p1 to p4; p5 is dropped to keep five.
        String expected = "gp-needle\tSpace Needle\t47.6205\t-122.3493\np1\tOne\t1.0\t1.0\np2\tTwo\t2.0\t2.0\n"
                + "p3\tThree\t3.0\t3.0\np4\tFour\t4.0\t4.0";
        assertEquals(expected, Config.getInstance().getMapSearchHistory());

        // Picking a place already in history leaves the string identical: the entry is neither
        // duplicated nor moved to the front.
        tapAndWaitForCamera(search(activity, "three"), map, 3.0);
        assertEquals(expected, Config.getInstance().getMapSearchHistory());
        // One marker after two picks, so the earlier search marker is replaced rather than added
        // to.
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    public void emptySearchListsHistoryAndATappedEntryGoesThereDirectly() {
        Config.getInstance().setMapSearchHistory("p1\tOld Town, Bern\t46.948\t7.4474\np2\tHarbour\t-33.8568\t151.2153");
        WaypointActivity activity = Robolectric.buildActivity(WaypointActivity.class).setup().get();
        MapboxMap map = mapOf(activity);

        EditText field = activity.findViewById(R.id.waypoint_map_search_search_text);
        // An ACTION_UP touch on the still-empty field opens the list; with no text, the rows come
        // from the stored history.
        field.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        ListView results = activity.findViewById(R.id.waypoint_map_search_result_list);
        // One row per stored history entry, two here.
        assertEquals(2, results.getAdapter().getCount());
        shadowOf(results).performItemClick(1);
        // Idling the main looper runs the work posted by the click; the camera is checked with no
        // wait, since the entry goes there directly.
        shadowOf(Looper.getMainLooper()).idle();

        assertCamera(-33.8568, 151.2153, 17, map.getCameraPosition());
        assertEquals(1, map.getMarkers().size());
        // The field takes the picked entry's name.
        assertEquals("Harbour", field.getText().toString());
    }

    /**
     * Returns the list only when it holds exactly one row, so a search that matches several seeded
     * places would never satisfy the wait.
     */
    private static ListView search(WaypointActivity activity, String text) {
        EditText field = activity.findViewById(R.id.waypoint_map_search_search_text);
        field.setText(text);
        // Advances the main looper's clock by 700 ms, running callbacks that the text change
        // posted with delays up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        ListView results = activity.findViewById(R.id.waypoint_map_search_result_list);
        waitFor("suggestions for " + text, () -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        return results;
    }

    private static void tapAndWaitForCamera(ListView results, MapboxMap map, double latitude) {
        shadowOf(results).performItemClick(0);
        // The latitude is compared within 1e-9 because the target is a double; latitude alone
        // suffices because each pick in these tests has a distinct latitude.
        waitFor("camera on the place", () -> Math.abs(map.getCameraPosition().target.getLatitude() - latitude) < 1e-9);
    }
}
