package com.torrorio.android.torrorio.ui.views;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.torrorio.android.torrorio.OtherClient;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.SignedInUser;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.loaders.HMLoader;
import com.torrorio.android.torrorio.ui.waypoint.WaypointDetailActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import server.ReplacementServer;
import server.Store;

/**
 * Liking a waypoint on its detail screen creates a favorite on the server; liking it again takes
 * the favorite away there too (the queue's delete of a row flagged remove).
 */
@RunWith(RobolectricTestRunner.class)
public class HMFavoriteButtonTest {

    @BeforeClass
    public static void startServer() {
        ReplacementServer.start();
    }

    @AfterClass
    public static void stopServer() {
        ReplacementServer.stop();
    }

    @After
    public void closeSocket() {
        Client.getInstance().stopSocket();
    }

    @Test
    public void likeThenUnlikeReachesServer() throws Exception {
        String userId = SignedInUser.create("fan-id-token", "Fay Fan").storeInConfig().id;
        OtherClient owner = new OtherClient(SignedInUser.create("owner-id-token", "Otto Owner"));
        String waypointId = owner.createWaypoint();
        owner.close();
        Intent intent = new Intent().putExtra("waypointId", waypointId);
        WaypointDetailActivity activity = Robolectric.buildActivity(WaypointDetailActivity.class, intent).setup().get();
        waitFor("signed in", () -> Client.getInstance().getState() == Client.State.AUTHENTICATED);
        View button = activity.findViewById(R.id.waypoint_waypoint_entry_favorite_button);

        button.performClick();
        waitFor("the favorite on the server", () -> !Store.objects("favorite").isEmpty());
        Map<String, Object> favorite = Store.objects("favorite").get(0);
        assertEquals(waypointId, favorite.get("targetId"));
        assertEquals("waypoint", favorite.get("targetType"));
        assertEquals(userId, favorite.get("createdBy"));
        waitFor("the local favorite synced", () -> {
            Cursor local = Data.getInstance().getTargetFavorite(waypointId, userId);
            boolean synced = local.moveToFirst() && !HMLoader.isLocalId(Data.getStringIfPresent(local, "_id"));
            local.close();
            return synced;
        });

        button.performClick();
        waitFor("the favorite gone from the server", () -> Store.objects("favorite").isEmpty());
        waitFor("the local favorite gone", () -> {
            Cursor local = Data.getInstance().getTargetFavorite(waypointId, userId);
            boolean gone = !local.moveToFirst();
            local.close();
            return gone;
        });
    }
}
