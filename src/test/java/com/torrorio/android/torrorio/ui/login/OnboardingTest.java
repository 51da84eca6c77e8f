/*
 * Drives the avatar and profile onboarding screens in order, each built from the Intent the
 * previous one started, and then checks the user record on the local server and the uploaded
 * image. The gallery is simulated by answering the pick request with a prepared image Uri. The
 * profile step is checked twice: once with a name that is too short, then with a good one.
 */
package com.torrorio.android.torrorio.ui.login;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.torrorio.android.torrorio.BackendTest;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.TestFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

import server.Store;

/**
 * Onboarding: a photo picked from the gallery becomes the avatar, the profile step refuses a name
 * under three characters, and the name, bio and uploaded avatar reach the server.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends BackendTest {
    @Test
    public void pickedAvatarNameAndBioReachTheServer() throws Exception {
        TestFixtures.signIn("Avery");
        // The prepared JPEG is 2000 by 1500 pixels, a 4:3 image that the end of the test compares
        // with the uploaded size.
        Uri picked = TestFixtures.galleryImage(TestFixtures.jpegFile(RuntimeEnvironment.getApplication().getCacheDir(), 2000, 1500));

        EnterAvatarActivity avatar = Robolectric.buildActivity(EnterAvatarActivity.class).setup().get();
        // Authentication is awaited after setup and before the first click, so the flow runs as a
        // signed-in user.
        TestFixtures.waitUntilAuthenticated();
        avatar.findViewById(R.id.login_enter_avatar_update_photo).performClick();
        // Item 0 of the photo dialog is the choice that launches ACTION_PICK, as the next
        // assertion checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity avatarShadow = shadowOf(avatar);
        Intent pick = avatarShadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Hands the picked Uri back as the gallery's OK result, which is what the activity gets in
        // onActivityResult.
        avatarShadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        avatar.findViewById(R.id.login_enter_avatar_next).performClick();

        Intent next = avatarShadow.getNextStartedActivity();
        // Clears the queue so that a later read of this shadow does not return the profile Intent
        // again.
        avatarShadow.clearNextStartedActivities();
        assertEquals(EnterProfileActivity.class.getName(), next.getComponent().getClassName());
        // The profile screen is built from the started Intent so that any extras it carries reach
        // the screen.
        EnterProfileActivity profile = Robolectric.buildActivity(EnterProfileActivity.class, next).setup().get();
        EditText name = (EditText) profile.findViewById(R.id.login_enter_profile_name);
        assertEquals("Avery", name.getText().toString());
        // " Al " has four characters but only two once trimmed; the error dialog shows that the
        // length rule is applied to the trimmed name.
        name.setText(" Al ");
        profile.findViewById(R.id.login_enter_profile_next).performClick();
        assertEquals(profile.getString(R.string.login_enter_profile_name_length_error_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No started activity means the refusal keeps the user on the profile step.
        assertNull(shadowOf(profile).getNextStartedActivity());

        name.setText("Avery Stone");
        ((EditText) profile.findViewById(R.id.login_enter_profile_bio)).setText("Flies at dawn");
        profile.findViewById(R.id.login_enter_profile_next).performClick();
        assertEquals(AuthenticationActivity.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // The wait ends only once the avatar field is no longer "", so the name and bio are read
        // after the upload has been written.
        waitFor("profile on the server", () -> !"".equals(Store.objects("user").get(0).get("avatar")));
        Map<String, Object> user = Store.objects("user").get(0);
        assertEquals("Avery Stone", user.get("name"));
        assertEquals("Flies at dawn", user.get("bio"));
        String url = (String) user.get("avatar");
        assertTrue(url, url.startsWith("http://127.0.0.1:8765/images/"));
        // ImageIO fetches the stored image back from the server URL.
        BufferedImage uploaded = ImageIO.read(new URL(url));
        // 1024 by 768 is 2000 by 1500 scaled by 0.512, so the upload is shrunk and keeps its 4:3
        // ratio.
        assertEquals(1024, uploaded.getWidth());
        assertEquals(768, uploaded.getHeight());
    }
}
