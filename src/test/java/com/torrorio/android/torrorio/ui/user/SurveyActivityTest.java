/*
 * Seeds a place survey for a signed-in user, opens my profile from the home screen, taps the
 * survey cell and builds SurveyActivity from the intent that tap started. The first test seeds two
 * images, 40 by 30 and 30 by 40, so the width of the shown bitmap tells which one is on screen. It
 * then advances the main looper clock in 100 ms steps to watch the images alternate. The second
 * test seeds an image entry with no url and only checks that the profile list still comes up with
 * its one row.
 */
package com.torrorio.android.torrorio.ui.user;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.torrorio.android.torrorio.BackendTest;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.TestFixtures;
import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import server.Seed;

/**
 * A place survey from my profile plays its images one after another, in a loop. The clock is
 * advanced while waiting: the image loader delivers its results in 100 ms batches.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest extends BackendTest {
    @Test
    public void surveyImagesPlayInSequence() throws Exception {
        String me = TestFixtures.signIn("Avery");
        String wide = Seed.image(TestFixtures.jpeg(40, 30, 0xcc3333));
        String tall = Seed.image(TestFixtures.jpeg(30, 40, 0x33cc33));
        Seed.object("survey", me, "targetType", "place", "targetId", "place_9", "images",
                Arrays.<Object>asList(Collections.singletonMap("url", wide), Collections.singletonMap("url", tall)));

        WaypointActivity home = Robolectric.buildActivity(WaypointActivity.class).setup().get();
        TestFixtures.waitUntilAuthenticated();
        home.findViewById(R.id.side_menu_my_profile).performClick();
        UserActivity profile = Robolectric.buildActivity(UserActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        final ListView grid = (ListView) profile.findViewById(R.id.content_list);
        // The adapter is set only once the uploads have loaded.
        waitFor("survey shown", () -> grid.getAdapter() != null);
        // getView builds a fresh row for position 0; clicking its image1 cell starts the survey
        // activity.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.image1).performClick();

        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, shadowOf(profile).getNextStartedActivity())
                .setup().get();
        final ImageView image = (ImageView) survey.findViewById(R.id.image);
        waitFor("first image shown", () -> {
            // Each poll moves the clock 10 ms so the loader's delayed results get to run on the
            // main looper; without this the image would never be set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return width(image) == 40;
        });
        // The progress view is gone once the first image is shown.
        assertEquals(View.GONE, survey.findViewById(R.id.progress).getVisibility());
        // One 100 ms step moves to the next image, the 30-wide one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(30, width(image));
        // Another 100 ms step wraps back to the 40-wide first image, which shows the sequence
        // loops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(40, width(image));
    }

    @Test
    public void aSurveyImageWithoutUrlLeavesTheProfileWorking() throws Exception {
        String me = TestFixtures.signIn("Blake");
        String wide = Seed.image(TestFixtures.jpeg(40, 30, 0xcc3333));
        Seed.object("survey", me, "targetType", "place", "targetId", "place_9", "images",
                Arrays.<Object>asList(Collections.singletonMap("url", wide), Collections.emptyMap()));

        WaypointActivity home = Robolectric.buildActivity(WaypointActivity.class).setup().get();
        TestFixtures.waitUntilAuthenticated();
        home.findViewById(R.id.side_menu_my_profile).performClick();
        UserActivity profile = Robolectric.buildActivity(UserActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        final ListView grid = (ListView) profile.findViewById(R.id.content_list);
        // The survey still makes exactly one row despite its url-less image.
        waitFor("survey shown", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
    }

    /**
     * Returns 0 while the drawable is not a BitmapDrawable, so a wait on a width keeps polling.
     */
    private static int width(ImageView image) {
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }
}
