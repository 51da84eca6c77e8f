package com.torrorio.android.torrorio.ui.waypoint;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.torrorio.android.torrorio.BackendTest;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.SignedInUser;
import com.torrorio.android.torrorio.data.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Store;

/**
 * A waypoint's detail screen, opened with the "waypointId" extra (inbox, profile grid) or by its
 * deep link (also signed out, before the socket exists): the waypoint comes from the server
 * through its loader and its map shows a pin there.
 */
@RunWith(RobolectricTestRunner.class)
public class WaypointDetailTest extends BackendTest {
    @Test
    public void waypointFromServerShowsItsMakerAndAPinOnItsMap() throws Exception {
        // The signed-in user is not the waypoint's maker, so the name shown later must come from
        // the creator rather than the current user.
        SignedInUser.create("ann-token", "Ann Viewer").storeInConfig();
        String maker = Store.seedUser("bob-token", "Bob Maker", "bob@example.com");
        String waypointId = Store.seedWaypoint(maker, 46.5586, 7.8353, 120.0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WaypointDetailActivity.class)
                .putExtra("waypointId", waypointId);

        WaypointDetailActivity activity = Robolectric.buildActivity(WaypointDetailActivity.class, intent).setup().get();

        GoogleMap map = mapOf(activity);
        // The marker count is the signal that the loader delivered the waypoint; before that, the
        // map has no markers.
        waitFor("waypoint pin", () -> map.getMarkers().size() == 1);
        assertEquals(46.5586, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(7.8353, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        // The camera is centred on the waypoint as well as pinned.
        assertEquals(46.5586, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals("Bob Maker", ((TextView) activity.findViewById(R.id.waypoint_waypoint_entry_name)).getText().toString());
    }

    @Test
    public void deepLinkOpensTheWaypointItNamesSignedOutAndNoIdClosesTheScreen() {
        // No user is signed in during this test.
        String waypointId = Store.seedWaypoint(Store.seedUser("bob-token", "Bob Maker", "bob@example.com"), -41.2865, 174.7762, 30.0);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("torrorio://waypoint/" + waypointId));
        // Resolving the link through the package manager checks that the manifest's intent filter
        // routes this scheme and host to the detail activity.
        assertEquals(WaypointDetailActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        WaypointDetailActivity activity = Robolectric.buildActivity(WaypointDetailActivity.class, link).setup().get();
        GoogleMap map = mapOf(activity);
        waitFor("waypoint pin", () -> map.getMarkers().size() == 1);
        assertEquals(-41.2865, map.getMarkers().get(0).getPosition().latitude, 1e-9);

        Intent bare = new Intent(RuntimeEnvironment.getApplication(), WaypointDetailActivity.class);
        // With neither an extra nor link data, the activity is already finishing after onCreate,
        // so only create is run.
        assertTrue(Robolectric.buildActivity(WaypointDetailActivity.class, bare).create().get().isFinishing());
    }

    @Test
    public void waypointMadeOnTheDeviceShowsOnceTheServerHasItAfterAPause() throws Exception {
        SignedInUser.create("cy-token", "Cy Maker").storeInConfig();
        ContentValues values = new ContentValues();
        values.put("location_latitude", 47.3769);
        values.put("location_longitude", 8.5417);
        values.put("location_altitude", 80.0);
        // The screen is opened with the id Data returns for the locally created waypoint, before
        // the server has it.
        String localId = Data.getInstance().createWaypoint(values).getId();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WaypointDetailActivity.class)
                .putExtra("waypointId", localId);

        // The activity is paused and resumed after setup; the pin is expected only after this
        // cycle, once the server holds the waypoint.
        WaypointDetailActivity activity = Robolectric.buildActivity(WaypointDetailActivity.class, intent)
                .setup().pause().resume().get();

        GoogleMap map = mapOf(activity);
        waitFor("waypoint pin", () -> map.getMarkers().size() == 1);
        assertEquals(47.3769, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        // The shown name is the signed-in user's, since that user created the waypoint on the
        // device.
        assertEquals("Cy Maker", ((TextView) activity.findViewById(R.id.waypoint_waypoint_entry_name)).getText().toString());
    }

    private static GoogleMap mapOf(WaypointDetailActivity activity) {
        // Looks up the map fragment by its layout id in the activity's platform FragmentManager
        // and returns its map.
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.waypoint_waypoint_detail_google_map)).getMap();
    }
}
