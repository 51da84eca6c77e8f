/*
 * Signs in from a stored session, then signs out through the home screen's side menu. It checks
 * that the credentials in Config are cleared at once, and that the client comes back as connected
 * but not authenticated. While signed out, the server answers a create event with an
 * unauthenticated error, and the client stays connected. Reopening the menu shows the logout row
 * hidden and the profile row offering login.
 */
package com.torrorio.android.torrorio.ui.views;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torrorio.android.torrorio.BackendTest;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.SignedInUser;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;


/**
 * Sign-out from the home screen's side menu: the stored session is cleared and the client
 * reconnects without credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest extends BackendTest {
    @Test
    public void logoutRowSignsOut() throws Exception {
        // Storing the session in Config before the activity starts lets the client authenticate
        // during startup.
        SignedInUser.create("leaving-id-token", "Dee Leaving").storeInConfig();
        WaypointActivity activity = Robolectric.buildActivity(WaypointActivity.class).setup().get();
        waitFor("signed in", () -> Client.getInstance().getState() == Client.State.AUTHENTICATED);

        activity.findViewById(R.id.waypoint_map_search_menu_button).performClick();
        View logout = activity.findViewById(R.id.side_menu_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        logout.performClick();

        // Both values are cleared synchronously by the click, before any reconnect.
        assertNull(Config.getInstance().getUserId());
        assertNull(Config.getInstance().getUserAccess());
        // One second of main-looper time lets the reconnect scheduled on sign-out run; the wait
        // then polls the client state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("reconnected", () -> Client.getInstance().getState() == Client.State.CONNECTED);
        // A one-element array lets the callback lambda store the server's answer.
        JSONObject[] answer = new JSONObject[1];
        Client.getInstance().emitEvent("create", new JSONObject("{\"type\":\"comment\",\"object\":{\"text\":\"hi\"}}"),
                (success, result) -> answer[0] = result);
        waitFor("the server's answer", () -> answer[0] != null);
        assertEquals("unauthenticated", answer[0].optString("errorCode"));
        // The rejection does not drop the connection.
        assertEquals(Client.State.CONNECTED, Client.getInstance().getState());

        activity.findViewById(R.id.waypoint_map_search_menu_button).performClick();
        assertEquals(View.GONE, logout.getVisibility());
        assertEquals(activity.getString(R.string.side_menu_login),
                ((TextView) activity.findViewById(R.id.side_menu_my_profile_text)).getText().toString());
    }
}
