/*
 * Drives the drone photo flow across several activities. WaypointActivity's fly button opens the
 * HUD, whose shutter takes photos once the camera is connected and at least six satellites show.
 * The home screen's transfer-now button first downloads the photos and then opens
 * DronePhotoListActivity. Intents passed between screens are read from shadows and replayed into
 * new controllers, including the place SearchActivity's result. Each test starts by clearing the
 * media manager instance and gameplay captures, then checks waypoints, image comments, place
 * comments, places and launch points in the server Store.
 */
package com.torrorio.android.torrorio.ui.waypoint.create;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.TestFixtures;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.drones.MediaInfoUtil;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiConnectionManager;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiHudActivity;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiMediaManager;
import com.torrorio.android.torrorio.ui.hud.gameplay.GameplayManager;
import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;
import com.torrorio.android.torrorio.ui.waypoint.create.place.SearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import dji.sdk.SDKManager.DJISDKManager;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import server.ReplacementServer;
import server.Store;

/**
 * Photos taken in the HUD and downloaded from the drone become waypoints: the upload list groups
 * them, one is tagged with a place found through the place search, and the upload creates the
 * waypoints, their photo comments, the place and its tag on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class DronePhotoUploadTest {

    @Before
    public void startServerWithNoMediaLeftOnThePhone() throws Exception {
        ReplacementServer.start();
        // The media and gameplay managers outlive a test in the Robolectric sandbox: this phone
        // starts as a new one would, with no photo records or captures of earlier tests.
        Field mediaManager = DjiMediaManager.class.getDeclaredField("instance");
        // The field is private, and null is a valid target because it is static.
        mediaManager.setAccessible(true);
        mediaManager.set(null, null);
        GameplayManager.getInstance().clearCaptures();
    }

    @After
    public void stopServer() {
        Client.getInstance().stopSocket();
        ReplacementServer.stop();
    }

    @Test
    public void dronePhotosBecomeWaypointsOneTaggedWithAPlace() throws Exception {
        TestFixtures.signIn("Pia");
        Store.seedPlace("Burlingame Lagoon", "lagoon-place-id", 37.5925, -122.3665);
        DronePhotoListActivity list = openUploadListWithTwoDronePhotos();
        // One list row for each downloaded photo.
        assertEquals(2, ((StickyListHeadersListView) list.findViewById(R.id.waypoint_create_drone_photo_list_list)).getCount());

        // The first photo's place button starts the search for result; tagWithPlaceFoundBySearch
        // picks up that intent.
        views(list, R.id.waypoint_create_drone_photo_list_entry_place_button).get(0).performClick();
        tagWithPlaceFoundBySearch(list, "Lagoon");
        // Lets the list regroup after the result before its headers are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> headers = new ArrayList<>();
        for (View header : views(list, R.id.waypoint_create_drone_photo_list_header_text)) {
            headers.add(((TextView) header).getText().toString());
        }
        // Headers in order: the tagged group, named after the place, then the untagged group with
        // its count of one.
        assertEquals(Arrays.asList(list.getString(R.string.waypoint_create_drone_photo_list_place_tagged, "Burlingame Lagoon"),
                list.getString(R.string.waypoint_create_drone_photo_list_place_untagged, 1)), headers);
        list.findViewById(R.id.waypoint_create_drone_photo_list_next).performClick();
        // The positive button of the confirmation dialog starts the upload.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("waypoints, photo comments and the place tag on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two photo comments and one place tag; waypoints are counted once these exist.
                return Store.objects("comment").size() == 2 && Store.objects("placeComment").size() == 1;
            }
        });
        List<Map<String, Object>> waypoints = Store.objects("waypoint");
        assertEquals(2, waypoints.size());
        for (Map<String, Object> comment : Store.objects("comment")) {
            assertTrue(String.valueOf(comment.get("image")).startsWith("http://127.0.0.1:8765/images/"));
        }
        Map<String, Object> tag = Store.objects("placeComment").get(0);
        // The upload's place is read at index 1, after the Store's first place entry.
        Map<String, Object> place = Store.objects("place").get(1);
        assertEquals("Burlingame Lagoon", place.get("name"));
        assertEquals(place.get("id"), tag.get("place"));
        // One launch point is expected for the two waypoints.
        assertEquals(1, Store.objects("launchPoint").size());
        // Nothing stays pending once the upload has finished.
        assertTrue(DjiMediaManager.getInstance().getPendingUploadMediaInfos().isEmpty());
    }

    @Test
    public void unselectedPhotoIsDiscardedAndTheOtherUploadsUntagged() throws Exception {
        TestFixtures.signIn("Sam");
        DronePhotoListActivity list = openUploadListWithTwoDronePhotos();
        // The second pending photo's file is taken before its row is unselected, so the test can
        // check afterwards that it was deleted.
        File unselected = MediaInfoUtil.getMediaFile(DjiMediaManager.getInstance().getPendingUploadMediaInfos().get(1));

        // Clicking the second row's selector unselects that photo.
        views(list, R.id.waypoint_create_drone_photo_list_entry_selector).get(1).performClick();
        list.findViewById(R.id.waypoint_create_drone_photo_list_next).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the selected photo's waypoint on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Store.objects("comment").size() == 1;
            }
        });
        assertEquals(1, Store.objects("waypoint").size());
        // With no place tagged, no placeComment is created.
        assertTrue(Store.objects("placeComment").isEmpty());
        // The discarded photo's file is removed from the phone.
        assertFalse(unselected.exists());
        assertTrue(DjiMediaManager.getInstance().getPendingUploadMediaInfos().isEmpty());
    }

    /** From the map: two photos taken in the HUD, downloaded from the drone, then "upload now". */
    private static DronePhotoListActivity openUploadListWithTwoDronePhotos() {
        ActivityController<WaypointActivity> home = Robolectric.buildActivity(WaypointActivity.class).setup();
        // Returns with home restarted and resumed, and with the photos waiting to be downloaded
        // from the drone.
        takePhotosInTheHud(home, 2);
        // The first tap starts the download from the drone.
        tapTransferNow(home.get());
        final WaypointActivity map = home.get();
        // The transfer view's title changes to the upload title once the downloads finish.
        waitFor("photos downloaded and offered for upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.getString(R.string.media_transfer_upload_maximized_title).equals(
                        ((TextView) map.findViewById(R.id.media_transfer_view_maximized_title)).getText().toString());
            }
        });
        // The second tap, while the upload title shows, starts the list activity, whose intent is
        // replayed to build it.
        tapTransferNow(home.get());
        return Robolectric.buildActivity(DronePhotoListActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
    }

    private static void takePhotosInTheHud(ActivityController<WaypointActivity> home, final int count) {
        // The shutter can only work with a connected camera, so the connection is started and
        // awaited first.
        DJISDKManager.getInstance().startConnectionToProduct();
        waitFor("drone camera connected", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DjiConnectionManager.getInstance().isCameraConnected();
            }
        });
        home.get().findViewById(R.id.waypoint_waypoint_fly_button).performClick();
        // Idling 500 ms runs posted work, so the HUD intent has been started before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent fly = shadowOf(home.get()).getNextStartedActivity();
        // Home is paused and stopped while the HUD covers it, and restarted at the end.
        home.pause().stop();
        ActivityController<DjiHudActivity> hud = Robolectric.buildActivity(DjiHudActivity.class, fly).setup();
        final TextView satellites = (TextView) hud.get().findViewById(R.id.dji_telemetry_panel_satellite_text);
        waitFor("a GPS fix shown in the HUD", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The text may not be numeric before a fix, so it is matched against digits first,
                // which keeps parseInt from throwing.
                return satellites.getText().toString().matches("\\d+") && Integer.parseInt(satellites.getText().toString()) >= 6;
            }
        });
        final View shutter = hud.get().findViewById(R.id.dji_capture_and_settings_capture_button);
        for (int i = 1; i <= count; i++) {
            // photos is a final copy of i for the callbacks. After click i, the pending count must
            // equal i: for count 2, first 1 and then 2.
            final int photos = i;
            // Each click waits until the shutter is enabled again after the previous capture.
            waitFor("shutter ready", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shutter.isEnabled();
                }
            });
            shutter.performClick();
            waitFor("photo logged", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return DjiMediaManager.getInstance().getAllCameraPendingDownloadCount() == photos;
                }
            });
        }
        // The HUD is fully destroyed before home comes back.
        hud.pause().stop().destroy();
        home.restart().resume();
    }

    private static void tapTransferNow(WaypointActivity home) {
        home.findViewById(R.id.media_transfer_view_transfer_now).performClick();
    }

    private static void tagWithPlaceFoundBySearch(DronePhotoListActivity list, String text) {
        // The place button started this search for result; its intent is replayed into a
        // SearchActivity.
        Intent searchIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        ((EditText) search.findViewById(R.id.waypoint_create_place_search_input)).setText(text);
        // One second of looper time lets any delayed query posted by the text change run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final ListView results = (ListView) search.findViewById(R.id.waypoint_create_place_search_result);
        waitFor("place found", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.getAdapter() != null && results.getAdapter().getCount() > 0;
            }
        });
        shadowOf(results).performItemClick(0);
        waitFor("place picked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Finishing means the picked place has been set as the result.
                return search.isFinishing();
            }
        });
        // Hands the search's result intent back to the list as the answer to its request.
        shadowOf(list).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
    }

    /**
     * Walks the whole window tree, so rows and headers inside the lists are found. Matches come
     * back in depth-first order, and index 0 is the first one met.
     */
    private static List<View> views(Activity activity, int id) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, found);
        return found;
    }

    private static void collect(View view, int id, List<View> found) {
        // A view is added before its children, and a matching group is still searched below, so
        // nested matches are kept too.
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }
}
