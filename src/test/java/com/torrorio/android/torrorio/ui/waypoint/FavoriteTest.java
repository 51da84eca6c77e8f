package com.torrorio.android.torrorio.ui.waypoint;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.torrorio.android.torrorio.BackendTest;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.TestFixtures;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.ui.views.HMFavoriteButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

import server.Seed;
import server.Store;

/**
 * Like and unlike another user's waypoint on its detail screen; a waypoint opened from a link
 * shows a like made earlier once the app has signed in, so a tap takes it back.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest extends BackendTest {
    @Test
    public void likeCreatesTheFavoriteAndUnlikeDeletesIt() throws Exception {
        String pilot = Store.seedUser("token-Wren", "Wren", "token-Wren@example.com");
        final String waypointId = Seed.object("waypoint", pilot, "location", Arrays.<Object>asList(37.8, -122.4, 120.0));
        String me = TestFixtures.signIn("Avery");

        WaypointDetailActivity detail = Robolectric.buildActivity(WaypointDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WaypointDetailActivity.class).putExtra("waypointId", waypointId))
                .setup().get();
        TestFixtures.waitUntilAuthenticated();
        // The button is used only after the waypoint is in local Data.
        waitFor("waypoint loaded", () -> Data.getInstance().getWaypoint(waypointId).getCount() == 1);
        HMFavoriteButton favorite = (HMFavoriteButton) detail.findViewById(R.id.waypoint_waypoint_entry_favorite_button);
        TextView count = (TextView) favorite.findViewById(R.id.favorite_button_text);

        // Checked state and count change on the click itself, before the server has stored
        // anything.
        favorite.performClick();
        assertTrue(favorite.isChecked());
        assertEquals("1", count.getText().toString());
        waitFor("favorite on the server", () -> favorites(waypointId) == 1);
        // The newest stored favorite is taken as the one just created.
        Map<String, Object> created = Store.objects("favorite").get(Store.objects("favorite").size() - 1);
        assertEquals(waypointId, created.get("targetId"));
        assertEquals("waypoint", created.get("targetType"));
        assertEquals("like", created.get("kind"));
        assertEquals(me, created.get("createdBy"));
        // The local favorite must be found under the server's id before the unlike that follows.
        waitFor("server id stored", () -> Data.getInstance().getFavorite((String) created.get("id")).getCount() == 1);

        favorite.performClick();
        assertFalse(favorite.isChecked());
        assertEquals("0", count.getText().toString());
        waitFor("favorite deleted on the server", () -> favorites(waypointId) == 0);
    }

    @Test
    public void waypointOpenedFromALinkShowsMyEarlierLikeAndUnlikesIt() throws Exception {
        String pilot = Store.seedUser("token-Wren", "Wren", "token-Wren@example.com");
        final String waypointId = Seed.object("waypoint", pilot, "location", Arrays.<Object>asList(37.7, -122.3, 90.0));
        String me = TestFixtures.signIn("Blake");
        Seed.object("favorite", me, "kind", "like", "targetId", waypointId, "targetType", "waypoint");

        WaypointDetailActivity detail = Robolectric.buildActivity(WaypointDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("torrorio://waypoint/" + waypointId))).setup().get();
        final HMFavoriteButton favorite = (HMFavoriteButton) detail.findViewById(R.id.waypoint_waypoint_entry_favorite_button);
        // The earlier like shows up only once the app has signed in and loaded it, so this is
        // polled.
        waitFor("earlier like shown", () -> favorite.isChecked());
        assertEquals("1", ((TextView) favorite.findViewById(R.id.favorite_button_text)).getText().toString());

        favorite.performClick();
        waitFor("like deleted on the server", () -> favorites(waypointId) == 0);
    }

    /**
     * Counts stored favorites whose target is this waypoint, whatever their kind or creator.
     */
    private static int favorites(String waypointId) {
        int count = 0;
        for (Map<String, Object> favorite : Store.objects("favorite")) {
            if (waypointId.equals(favorite.get("targetId"))) {
                count++;
            }
        }
        return count;
    }
}
