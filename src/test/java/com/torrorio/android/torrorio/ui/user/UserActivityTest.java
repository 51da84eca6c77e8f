/*
 * Checks my profile and its edit screen against the test backend: data is seeded with Seed, and
 * the server's records are read back through Store.objects, with user() finding a user's record by
 * id. The first test walks home, profile, a cell tap, then the edit screen, and waits for the new
 * name and bio to reach the server before checking that the profile shows them after a resume. The
 * avatar test writes a rotate-90 EXIF tag into a 400 by 300 JPEG and expects the uploaded image to
 * be 300 by 400. A small test checks that a comment whose data type is the lower-case word is
 * read.
 */
package com.torrorio.android.torrorio.ui.user;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorio.android.torrorio.BackendTest;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.TestFixtures;
import com.torrorio.android.torrorio.data.models.HMComment;
import com.torrorio.android.torrorio.data.models.HMDataObject;
import com.torrorio.android.torrorio.data.models.HMSurvey;
import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;
import com.torrorio.android.torrorio.ui.waypoint.WaypointDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

import server.Seed;
import server.Store;

/**
 * Opened from the home screen's side menu, my profile shows my uploads (the photo of my waypoint
 * and my place survey, newest first), and its edit screen sends a new name and bio to the server;
 * an avatar picked there is uploaded turned upright as its EXIF says, and the gallery's original
 * is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest extends BackendTest {
    @Test
    public void profileShowsMyUploadsAndEditingSendsNameAndBio() throws Exception {
        final String me = TestFixtures.signIn("Avery");
        String waypointId = Seed.object("waypoint", me, "location", Arrays.<Object>asList(37.8, -122.4, 120.0));
        Seed.object("comment", me, "waypoint", waypointId, "top", true, "image", "http://127.0.0.1:8765/images/w.jpg");
        String surveyId = Seed.object("survey", me, "targetType", "place", "targetId", "place_9",
                "images", Arrays.<Object>asList(Collections.singletonMap("url", "http://127.0.0.1:8765/images/s.jpg")));

        WaypointActivity home = Robolectric.buildActivity(WaypointActivity.class).setup().get();
        TestFixtures.waitUntilAuthenticated();
        // The side menu is opened before its profile row is tapped.
        home.findViewById(R.id.waypoint_map_search_menu_button).performClick();
        home.findViewById(R.id.side_menu_my_profile).performClick();
        ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        UserActivity profile = controller.get();
        final ListView grid = (ListView) profile.findViewById(R.id.content_list);
        waitFor("uploads shown", () -> grid.getAdapter() != null);
        assertEquals("Avery", ((TextView) profile.findViewById(R.id.user_user_name)).getText().toString());
        // A row holds up to three uploads as an HMDataObject array. Here the survey, seeded last,
        // comes first, the waypoint's comment second, and the unused third slot is null.
        assertEquals(1, grid.getAdapter().getCount());
        HMDataObject[] row = (HMDataObject[]) grid.getAdapter().getItem(0);
        assertEquals(surveyId, ((HMSurvey) row[0]).getId());
        assertEquals(waypointId, ((HMComment) row[1]).getWaypoint());
        assertNull(row[2]);
        View cells = grid.getAdapter().getView(0, null, grid);
        // The second cell is the comment. It opens the waypoint detail screen with the comment's
        // waypoint id, not the comment's own id.
        cells.findViewById(R.id.image2).performClick();
        Intent detail = shadowOf(profile).getNextStartedActivity();
        assertEquals(WaypointDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(waypointId, detail.getStringExtra("waypointId"));

        profile.findViewById(R.id.user_user_edit).performClick();
        UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        EditText name = (EditText) edit.findViewById(R.id.user_user_edit_name);
        assertEquals("Avery", name.getText().toString());
        // The padded spaces must be trimmed, since the server is expected to store the name
        // without them.
        name.setText(" Avery Stone ");
        ((EditText) edit.findViewById(R.id.user_user_edit_bio)).setText("Flies at dawn");
        // The title bar's left button saves and finishes the edit screen at once; the upload
        // itself happens later, hence the wait below.
        edit.findViewById(R.id.title_bar_left_button).performClick();
        assertTrue(edit.isFinishing());

        waitFor("profile on the server", () -> "Avery Stone".equals(user(me).get("name")));
        Map<String, Object> user = user(me);
        assertEquals("Flies at dawn", user.get("bio"));
        // Pausing and resuming makes the profile read the user again, so the header picks up the
        // new name.
        controller.pause().resume();
        assertEquals("Avery Stone", ((TextView) profile.findViewById(R.id.user_user_name)).getText().toString());
    }

    @Test
    public void anUploadNamingItsTypeInLowerCaseIsRead() throws Exception {
        HMComment comment = new HMComment(new JSONObject()
                .put(HMDataObject.PROPERTY_DATA_TYPE, "comment").put(HMDataObject.PROPERTY_ID, "c1"));
        assertEquals("c1", comment.getId());
    }

    @Test
    public void avatarPickedFromTheGalleryIsUploadedUpright() throws Exception {
        final String me = TestFixtures.signIn("Casey");
        // A 400 wide by 300 high JPEG, tagged below as rotated 90 degrees, so an upright upload is
        // 300 wide by 400 high.
        File photo = TestFixtures.jpegFile(RuntimeEnvironment.getApplication().getCacheDir(), 400, 300);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Uri picked = TestFixtures.galleryImage(photo);

        UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class).setup().get();
        TestFixtures.waitUntilAuthenticated();
        edit.findViewById(R.id.user_user_edit_avatar_panel).performClick();
        // Item 0 of the avatar dialog starts the pick activity; its result is then fed back with
        // the gallery uri.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        edit.findViewById(R.id.title_bar_left_button).performClick();

        waitFor("avatar on the server", () -> String.valueOf(user(me).get("avatar")).startsWith("http://127.0.0.1:8765/images/"));
        BufferedImage uploaded = ImageIO.read(new URL((String) user(me).get("avatar")));
        assertEquals(300, uploaded.getWidth());
        assertEquals(400, uploaded.getHeight());
        // The gallery file is still there after the upload.
        assertTrue(photo.exists());
    }

    /**
     * Scans the server's stored users for the given id and returns null if none matches.
     */
    private static Map<String, Object> user(String id) {
        for (Map<String, Object> user : Store.objects("user")) {
            if (id.equals(user.get("id"))) {
                return user;
            }
        }
        return null;
    }
}
