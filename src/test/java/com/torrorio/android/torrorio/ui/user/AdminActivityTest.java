/*
 * Runs its own servers instead of extending BackendTest: the replacement server, plus a second
 * Socket.IO server on OTHER_PORT that records the "collection" of each "read" event it gets. The
 * first test opens the admin screen through home and the profile, saves the second server's
 * address, and waits until that server sees a read containing the user id. The second test opens
 * the admin screen directly as a user without the role. The socket is stopped after each test so
 * no connection carries over to the next one.
 */
package com.torrorio.android.torrorio.ui.user;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.TestFixtures;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import server.ReplacementServer;
import server.Store;

/**
 * An admin opens the admin screen from the own profile and points the app at another socket
 * server; a user without the role is turned away.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest {
    /**
     * The port must differ from the replacement server's so both servers can listen at once.
     */
    private static final int OTHER_PORT = 8770;
    /**
     * A copy-on-write list, because the listener adds from server threads while the test thread
     * reads.
     */
    private static final CopyOnWriteArrayList<Object> otherServerReads = new CopyOnWriteArrayList<>();
    private static SocketIOServer otherServer;

    @BeforeClass
    public static void startServers() {
        ReplacementServer.start();
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(OTHER_PORT);
        // Address reuse lets the port be bound again soon after an earlier run closed it.
        config.getSocketConfig().setReuseAddress(true);
        otherServer = new SocketIOServer(config);
        // Only the "collection" value of each read is kept; the first test looks for the user id
        // in it.
        otherServer.addEventListener("read", Map.class, (client, data, ack) -> otherServerReads.add(data.get("collection")));
        otherServer.start();
    }

    @AfterClass
    public static void stopServers() {
        otherServer.stop();
        ReplacementServer.stop();
    }

    @After
    public void closeSocket() {
        Client.getInstance().stopSocket();
    }

    @Test
    public void adminPointsTheAppAtAnotherSocketServer() throws Exception {
        String userId = TestFixtures.signIn("Ada");
        // Gives the "admin" role to a record with token "token-Ada" and name "Ada"; the test
        // relies on this being the user that signIn("Ada") signed in.
        Store.seedUser("token-Ada", "Ada", "token-Ada@example.com", "admin");
        final AdminActivity admin = openAdminScreen();
        waitFor("admin options shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return admin.findViewById(R.id.user_admin_options).getVisibility() == View.VISIBLE;
            }
        });

        ((EditText) admin.findViewById(R.id.user_admin_server_address)).setText("http://127.0.0.1");
        ((EditText) admin.findViewById(R.id.user_admin_server_port)).setText(String.valueOf(OTHER_PORT));
        admin.findViewById(R.id.user_admin_save).performClick();

        // Saving finishes the admin screen straight away, before any reconnection.
        assertTrue(admin.isFinishing());
        assertEquals("http://127.0.0.1", Config.getInstance().getCustomSocketUrl());
        assertEquals(OTHER_PORT, Config.getInstance().getCustomSocketPort());
        // Advances the main looper by one second so delayed tasks posted by the save can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the app authenticating on the other server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !otherServerReads.isEmpty();
            }
        });
        // The first read the other server gets must contain the signed-in user's id.
        assertTrue(otherServerReads.get(0).toString().contains(userId));
    }

    @Test
    public void userWithoutAdminRoleIsTurnedAway() throws Exception {
        TestFixtures.signIn("Pat");
        startHome();
        // Built without the profile's Intent, as a user without the role would reach it; the
        // screen must close on its own.
        final AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        waitFor("admin screen closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return admin.isFinishing();
            }
        });
        // The admin options are never made visible for this user.
        assertNotEquals(View.VISIBLE, admin.findViewById(R.id.user_admin_options).getVisibility());
    }

    /**
     * Builds home and waits for authentication, so later screens start signed in.
     */
    private static WaypointActivity startHome() {
        WaypointActivity home = Robolectric.buildActivity(WaypointActivity.class).setup().get();
        TestFixtures.waitUntilAuthenticated();
        return home;
    }

    /**
     * Follows the user's path from home through the profile screen, waiting until the admin button
     * is visible before clicking it, and then builds the admin screen from the Intent the profile
     * started.
     */
    private static AdminActivity openAdminScreen() {
        WaypointActivity home = startHome();
        home.findViewById(R.id.side_menu_my_profile).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        final UserActivity user = Robolectric.buildActivity(UserActivity.class, profile).setup().get();
        waitFor("admin button shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return user.findViewById(R.id.user_user_admin).getVisibility() == View.VISIBLE;
            }
        });
        user.findViewById(R.id.user_user_admin).performClick();
        return Robolectric.buildActivity(AdminActivity.class, shadowOf(user).getNextStartedActivity()).setup().get();
    }
}
