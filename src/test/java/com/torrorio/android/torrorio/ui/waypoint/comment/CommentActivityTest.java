/*
 * Runs CommentActivity against a replacement server that is started before and stopped after each
 * test, with the client socket stopped first. The first test seeds one top comment carrying an
 * image and one plain comment, and expects only the plain one in the list. Posting text then adds
 * a third stored comment with top set to false and raises the waypoint's commentCount to three.
 * The second test sends a comment before the client is AUTHENTICATED and expects it listed at
 * once, then stored on the server once sign-in completes, without a second list row.
 */
package com.torrorio.android.torrorio.ui.waypoint.comment;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.TestFixtures;
import com.torrorio.android.torrorio.data.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

import server.ReplacementServer;
import server.Seed;
import server.Store;

/**
 * The comments of a waypoint load from the server, and a typed comment is posted to it; one typed
 * before the app has signed in is shown at once and sent when it has.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

    @Before
    public void startServer() {
        ReplacementServer.start();
    }

    @After
    public void stopServer() {
        // The socket is stopped while its server is still running; the server goes down only after
        // that.
        Client.getInstance().stopSocket();
        ReplacementServer.stop();
    }

    @Test
    public void commentsLoadAndAPostedCommentReachesTheServer() throws Exception {
        String pilot = Store.seedUser("token-Wren", "Wren", "token-Wren@example.com");
        String waypointId = Seed.object("waypoint", pilot, "location", Arrays.<Object>asList(37.8, -122.4, 120.0));
        // A top comment with an image; the count below shows it is not a row in the list.
        Seed.object("comment", pilot, "waypoint", waypointId, "top", true, "image", "http://127.0.0.1:8765/images/none.jpg");
        Seed.object("comment", pilot, "waypoint", waypointId, "top", false, "text", "Great view");
        String me = TestFixtures.signIn("Avery");

        CommentActivity activity = Robolectric.buildActivity(CommentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("waypointId", waypointId))
                .setup().get();
        TestFixtures.waitUntilAuthenticated();
        final ListView list = (ListView) activity.findViewById(R.id.waypoint_waypoint_comment_comment_list);
        // The count is one although two comments are seeded, because the top comment is left out
        // of the list.
        waitFor("comments shown", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Great view", text(row, R.id.waypoint_waypoint_comment_comment_list_entry_text));
        assertEquals("Wren", text(row, R.id.waypoint_waypoint_comment_comment_list_entry_user));

        View send = activity.findViewById(R.id.waypoint_waypoint_comment_comment_button_send_text);
        // Send is disabled while the entry is empty and becomes enabled once it holds text.
        assertFalse(send.isEnabled());
        ((EditText) activity.findViewById(R.id.waypoint_waypoint_comment_comment_text_entry)).setText("Me too");
        assertTrue(send.isEnabled());
        send.performClick();

        // Three is the two seeded comments plus the posted one, which is last in Store order.
        waitFor("comment on the server", () -> Store.objects("comment").size() == 3);
        Map<String, Object> posted = Store.objects("comment").get(2);
        assertEquals("Me too", posted.get("text"));
        assertEquals(waypointId, posted.get("waypoint"));
        assertEquals(false, posted.get("top"));
        assertEquals(me, posted.get("createdBy"));
        // The posted comment is appended as the second row.
        waitFor("both comments listed", () -> list.getAdapter().getCount() == 2);
        assertEquals("Me too", text(list.getAdapter().getView(1, null, list), R.id.waypoint_waypoint_comment_comment_list_entry_text));
        // commentCount counts all three comments, including the top one the list leaves out.
        assertEquals(3, ((Number) Store.objects("waypoint").get(0).get("commentCount")).intValue());
    }

    @Test
    public void commentPostedBeforeSignInCompletesIsShownAndSentOnceAuthenticated() throws Exception {
        String pilot = Store.seedUser("token-Wren", "Wren", "token-Wren@example.com");
        String waypointId = Seed.object("waypoint", pilot, "location", Arrays.<Object>asList(37.9, -122.5, 80.0));
        String me = TestFixtures.signIn("Blake");

        CommentActivity activity = Robolectric.buildActivity(CommentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("waypointId", waypointId))
                .setup().get();
        // Checked straight after setup with no wait, so the send below happens while sign-in is
        // still under way.
        assertNotEquals(Client.State.AUTHENTICATED, Client.getInstance().getState());
        ((EditText) activity.findViewById(R.id.waypoint_waypoint_comment_comment_text_entry)).setText("First!");
        activity.findViewById(R.id.waypoint_waypoint_comment_comment_button_send_text).performClick();
        final ListView list = (ListView) activity.findViewById(R.id.waypoint_waypoint_comment_comment_list);
        // The comment is listed before the server has it.
        waitFor("comment shown", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        waitFor("comment on the server", () -> Store.objects("comment").size() == 1);
        Map<String, Object> posted = Store.objects("comment").get(0);
        assertEquals("First!", posted.get("text"));
        assertEquals(waypointId, posted.get("waypoint"));
        assertEquals(me, posted.get("createdBy"));
        // Still one row after the server copy exists, so the locally shown comment is replaced
        // rather than listed twice.
        assertEquals(1, list.getAdapter().getCount());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
