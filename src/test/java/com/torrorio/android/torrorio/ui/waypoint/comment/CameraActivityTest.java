/*
 * Covers the photo path of CameraActivity. The gallery button starts an activity for result with
 * request code 1, and the test answers with a JPEG file. The next button, hidden until a photo is
 * chosen, then finishes the screen. Upload and comment creation complete after the activity
 * finishes, so the test waits on the server Store and then downloads the stored image to check its
 * size.
 */
package com.torrorio.android.torrorio.ui.waypoint.comment;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.torrorio.android.torrorio.BackendTest;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.TestFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import server.Seed;
import server.Store;

/** A photo comment: the photo is delivered, uploaded, and the comment with its URL reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest extends BackendTest {
    @Test
    public void deliveredPhotoIsUploadedWithItsComment() throws Exception {
        String pilot = Store.seedUser("token-Wren", "Wren", "token-Wren@example.com");
        String waypointId = Seed.object("waypoint", pilot, "location", Arrays.<Object>asList(37.8, -122.4, 120.0));
        String me = TestFixtures.signIn("Avery");
        // A 3000 by 2000 JPEG in the app's cache directory, larger than the upload size, so it
        // must be scaled down.
        File photo = TestFixtures.jpegFile(RuntimeEnvironment.getApplication().getCacheDir(), 3000, 2000);

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("waypointId", waypointId))
                .setup().get();
        // Sign-in is awaited before the photo is picked, so the comment is sent on an
        // authenticated client.
        TestFixtures.waitUntilAuthenticated();
        View next = camera.findViewById(R.id.waypoint_waypoint_comment_camera_next);
        assertEquals(View.GONE, next.getVisibility());
        camera.findViewById(R.id.waypoint_waypoint_comment_camera_gallery).performClick();
        ShadowActivity shadow = shadowOf(camera);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        // Answers the pick request with the file's Uri as the result data.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.waypoint_waypoint_comment_camera_preview).getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        // The screen closes at once; the comment reaches the server afterwards.
        assertTrue(camera.isFinishing());

        waitFor("photo comment on the server", () -> Store.objects("comment").size() == 1);
        Map<String, Object> comment = Store.objects("comment").get(0);
        assertEquals(waypointId, comment.get("waypoint"));
        assertEquals(me, comment.get("createdBy"));
        String url = (String) comment.get("image");
        // Passing url as the message makes a failure print the actual value.
        assertTrue(url, url.startsWith("http://127.0.0.1:8765/images/"));
        BufferedImage uploaded = ImageIO.read(new URL(url));
        // The longer side becomes 1024 and the 3:2 ratio is kept: 2000 × 1024 / 3000 = 682.67, so
        // the expected 683 shows the height is rounded, not truncated.
        assertEquals(1024, uploaded.getWidth());
        assertEquals(683, uploaded.getHeight());
    }
}
