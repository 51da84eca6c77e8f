/*
 * Drives the Client singleton against the replacement server. Each test stores a user in Config,
 * queues local creates through Data, opens the socket with addUser and polls with waitFor until
 * the server's Store or the Client's state shows the result. The tests cover three cases: a
 * refused authentication leaves queued creates off the server, a flushed queue points server
 * records at server ids, and a connect listener of a socket replaced by restart fires late. Server
 * records are found by scanning Store.objects of a type for a field equal to a value.
 */
package com.torrorio.android.torrorio.data;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.torrorio.android.torrorio.BackendTest;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.SignedInUser;
import com.torrorio.android.torrorio.data.loaders.HMIdReference;
import com.torrorio.android.torrorio.data.loaders.HMLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import server.Store;

/**
 * The Client's sign-in on the socket and its create queue, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientTest extends BackendTest {
    @Test
    public void wrongAccessIsRefusedAndHoldsTheQueue() throws Exception {
        // Config gets the user's real id but an access that does not match it, so the socket is
        // expected to stay CONNECTED rather than reach AUTHENTICATED.
        SignedInUser user = SignedInUser.create("stale-id-token", "Sam Stale");
        Config.getInstance().setUserId(user.id);
        Config.getInstance().setUserAccess("stale-access");
        ContentValues comment = new ContentValues();
        comment.put("waypoint", "waypoint_9");
        comment.put("text", "held back");
        Data.getInstance().createComment(comment);
        Client client = Client.getInstance();
        client.addUser();
        // Authentication is only attempted once the socket reports CONNECTED.
        waitFor("socket connected", () -> client.getState() == Client.State.CONNECTED);

        // A one-element array lets the anonymous callback record its outcome, since a captured
        // local must be effectively final.
        String[] outcome = new String[1];
        client.authenticate(user.id, "stale-access", new Client.AuthenticateCallback() {
            @Override
            public void onSuccess() {
                outcome[0] = "success";
            }

            @Override
            public void onFailure() {
                outcome[0] = "failure";
            }
        });
        waitFor("authentication answered", () -> outcome[0] != null);
        // A refused sign-in keeps the socket open in CONNECTED and leaves the queued comment
        // unsent.
        assertEquals("failure", outcome[0]);
        assertEquals(Client.State.CONNECTED, client.getState());
        assertNull(serverObject("comment", "text", "held back"));

        // The correct access with a null callback; the held comment reaching the server only now
        // shows the queue waits for authentication.
        client.authenticate(user.id, user.access, null);
        waitFor("the held comment sent", () -> serverObject("comment", "text", "held back") != null);
        assertEquals(Client.State.AUTHENTICATED, client.getState());
    }

    @Test
    public void createQueueRewritesLocalIdsToServerIds() throws Exception {
        // storeInConfig puts a valid id and access in Config, so addUser signs in without an
        // explicit authenticate call.
        SignedInUser.create("pilot-id-token", "Pia Pilot").storeInConfig();
        ContentValues waypoint = new ContentValues();
        waypoint.put("location_latitude", 37.81);
        waypoint.put("location_longitude", -122.47);
        waypoint.put("location_altitude", 30.0);
        HMIdReference waypointId = Data.getInstance().createWaypoint(waypoint);
        String localWaypointId = waypointId.getId();
        ContentValues comment = new ContentValues();
        // The comment refers to the waypoint by its local id, so the queue must send the waypoint
        // first and rewrite this reference.
        comment.put("waypoint", localWaypointId);
        comment.put("text", "first light");
        Data.getInstance().createComment(comment);

        Client.getInstance().addUser();
        waitFor("the comment on the server", () -> serverObject("comment", "text", "first light") != null);
        String serverWaypointId = (String) serverObject("comment", "text", "first light").get("waypoint");
        // The server's comment points at a non-local id, the one the server gave the waypoint.
        assertFalse(HMLoader.isLocalId(serverWaypointId));
        assertEquals(37.81, ((List<?>) serverObject("waypoint", "id", serverWaypointId).get("location")).get(0));
        // The HMIdReference returned at creation now reports the server id as well.
        assertEquals(serverWaypointId, waypointId.getId());

        // The local comment row is replaced by one with a server _id, listed under the server
        // waypoint id.
        waitFor("the local comment replaced", () -> {
            Cursor local = Data.getInstance().getLatestWaypointComments(serverWaypointId, 5);
            boolean synced = local.moveToFirst() && !HMLoader.isLocalId(Data.getStringIfPresent(local, "_id"));
            local.close();
            return synced;
        });
        Cursor local = Data.getInstance().getWaypoint(serverWaypointId);
        assertTrue(local.moveToFirst());
        // The waypoint row stored under the server id keeps its former local id in local_id.
        assertEquals(localWaypointId, Data.getStringIfPresent(local, "local_id"));
        local.close();
        // Nothing remains listed under the old local waypoint id.
        Cursor stale = Data.getInstance().getLatestWaypointComments(localWaypointId, 5);
        assertFalse(stale.moveToFirst());
        stale.close();
    }

    @Test
    public void aConnectArrivingAfterARestartLeavesTheNewConnectionToFinish() throws Exception {
        SignedInUser.create("late-id-token", "Lee Late").storeInConfig();
        Client client = Client.getInstance();
        client.addUser();
        waitFor("socket made", () -> client.getSocket() != null);
        // The Client's own listener, added after the library's.
        List<Emitter.Listener> listeners = client.getSocket().listeners(Socket.EVENT_CONNECT);
        // The last connect listener is taken as the Client's own, because the library registered
        // its listener first.
        Emitter.Listener oldSocketConnect = listeners.get(listeners.size() - 1);

        // The login screen restarts the client and resumes; the old socket's connect comes late.
        client.restart();
        client.addUser();
        // Calling the old socket's listener by hand stands in for a connect event from the socket
        // that restart replaced.
        oldSocketConnect.call();

        waitFor("signed in on the new connection", () -> client.getState() == Client.State.AUTHENTICATED);
    }

    /**
     * Returns the first stored object of the type whose field equals value, or null; value must be
     * non-null because equals is called on it.
     */
    private static Map<String, Object> serverObject(String type, String field, Object value) {
        for (Map<String, Object> object : Store.objects(type)) {
            if (value.equals(object.get(field))) {
                return object;
            }
        }
        return null;
    }
}
