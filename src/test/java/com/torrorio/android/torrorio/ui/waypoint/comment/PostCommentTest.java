/*
 * Uses two signed-in identities: the author drives CommentActivity in this process, and
 * OtherClient acts as a watcher with its own connection. The watcher creates the waypoint and
 * subscribes to its comments before the author posts. The test then checks three stages in order.
 * First, a row with a local id exists right after the click. Next, the comment is stored on the
 * server and pushed to the watcher. Last, the local row is replaced by one keyed by the server id.
 */
package com.torrorio.android.torrorio.ui.waypoint.comment;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.torrorio.android.torrorio.BackendTest;
import com.torrorio.android.torrorio.OtherClient;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.SignedInUser;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.loaders.HMLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import server.Store;

/**
 * A comment typed on the comment screen is kept locally at once, then the create queue sends it
 * once the client is signed in, and another user watching the waypoint gets it pushed.
 */
@RunWith(RobolectricTestRunner.class)
public class PostCommentTest extends BackendTest {
    @Test
    public void commentReachesServerAndWatcher() throws Exception {
        SignedInUser author = SignedInUser.create("author-id-token", "Ada Author").storeInConfig();
        OtherClient watcher = new OtherClient(SignedInUser.create("watcher-id-token", "Wes Watcher"));
        try {
            String waypointId = watcher.createWaypoint();
            // The subscription starts at Data.millisecondsToHMDate(0), so it covers every comment
            // created later on this waypoint.
            watcher.ack("deltaSubscribeTree", "{collection:{type:'comment',filter:{waypoint:'" + waypointId + "'}},"
                    + "atOrAfterUpdate:'" + Data.millisecondsToHMDate(0) + "',subscriptionId:'watcher-0'}");

            Intent intent = new Intent().putExtra("waypointId", waypointId);
            CommentActivity activity = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
            ((EditText) activity.findViewById(R.id.waypoint_waypoint_comment_comment_text_entry)).setText("Great view");
            activity.findViewById(R.id.waypoint_waypoint_comment_comment_button_send_text).performClick();
            // Read right after the click, with no wait: the comment is already in local Data.
            Cursor local = Data.getInstance().getLatestWaypointComments(waypointId, 1);
            assertTrue(local.moveToFirst());
            // The id stays local until the create queue sends the comment.
            assertTrue(HMLoader.isLocalId(Data.getStringIfPresent(local, "_id")));
            local.close();

            waitFor("the comment on the server", () -> !Store.objects("comment").isEmpty());
            Map<String, Object> comment = Store.objects("comment").get(0);
            assertEquals("Great view", comment.get("text"));
            assertEquals(waypointId, comment.get("waypoint"));
            assertEquals(author.id, comment.get("createdBy"));

            JSONObject push;
            // Pushes of other types can come first, so the loop skips them until a comment
            // arrives. Each poll waits up to ten seconds, and a null result fails the test.
            do {
                push = watcher.creates.poll(10, TimeUnit.SECONDS);
                assertNotNull("no comment pushed to the watcher", push);
            } while (!"comment".equals(push.getString("type")));
            assertEquals(comment.get("id"), push.getJSONObject("object").getString("id"));
            assertEquals("Great view", push.getJSONObject("object").getString("text"));

            // Finding a row under the server's id means the local row has been replaced by the
            // synced one.
            waitFor("the local row replaced by the server's", () -> {
                Cursor synced = Data.getInstance().getComment((String) comment.get("id"));
                boolean found = synced.moveToFirst();
                synced.close();
                return found;
            });
            // Exactly one stored comment shows the create queue sent it only once.
            assertEquals(1, Store.objects("comment").size());
        } finally {
            // In finally, so the watcher's connection is closed even when an assertion fails.
            watcher.close();
        }
    }
}
