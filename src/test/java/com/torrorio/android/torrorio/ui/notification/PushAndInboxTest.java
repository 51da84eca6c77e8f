/*
 * Runs the push path end to end. It starts the push registration service the app queued, signs in
 * through the home side menu, and waits until the server's device record carries the user and the
 * push token. It then seeds a notification and sends the push broadcast. Finally it follows the
 * posted notification into the inbox, which must list it and set its count to 0 on the server. The
 * second test checks how several broadcasts combine into a single notification.
 */
package com.torrorio.android.torrorio.ui.notification;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.torrorio.android.torrorio.BackendTest;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.ui.login.AuthenticationActivity;
import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import server.Seed;
import server.Store;

/**
 * The app registers for pushes when it starts and a signed-in user's device carries its token; a
 * push for this device posts a notification; tapping it opens the inbox, which lists the device's
 * notifications from the server and marks them read there.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndInboxTest extends BackendTest {
    @Test
    public void registeredDeviceGetsPushesAndTheInboxMarksThemReadOnTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The seeded id token is the one the sign-in result below returns, so the server links the
        // device to this user.
        String userId = Store.seedUser("ivy-id-token", "Ivy Inbox", "ivy@example.com");
        // The app started its push registration; Android runs the service.
        Robolectric.buildService(PushRegistrationService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Home stays alive as a controller because the notification's Intent is later delivered to
        // it through newIntent.
        ActivityController<WaypointActivity> home = Robolectric.buildActivity(WaypointActivity.class).setup();

        home.get().findViewById(R.id.waypoint_map_search_menu_button).performClick();
        // Advances the main looper by 300 ms so the work posted by the menu button runs before the
        // profile item is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        home.get().findViewById(R.id.side_menu_my_profile).performClick();
        ActivityController<AuthenticationActivity> login = Robolectric.buildActivity(AuthenticationActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup();
        waitFor("socket connected", () -> Client.getInstance().getState() == Client.State.CONNECTED);
        login.get().findViewById(R.id.google_sign_up_button).performClick();
        // Only the id token is supplied, since that alone identifies the seeded user.
        shadowOf(login.get()).receiveResult(shadowOf(login.get()).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "ivy-id-token"));
        waitFor("login screen closed", () -> login.get().isFinishing());
        // Login is destroyed while home is only stopped, so home still exists to take the
        // notification's Intent later.
        login.pause().stop().destroy();
        home.pause().stop();
        // device() returns an empty map until the record exists, so this check stays false rather
        // than throwing.
        waitFor("the user's device on the server", () -> userId.equals(device().get("user")));
        assertEquals(Config.getInstance().getGCMToken(), device().get("pushToken"));
        // The notification is seeded for this device with a count of 1; the inbox is expected to
        // bring that count down to 0.
        String notificationId = Seed.object("notification", null, "device", Config.getInstance().getDeviceId(),
                "kind", "newNearbyUser", "targetType", "user", "targetId", userId, "count", 1,
                "notifiedAt", Data.millisecondsToHMDate(System.currentTimeMillis()));

        // The push carries the seeded id, so the inbox can match it to the server record.
        push(context, "notification", "Ivy Inbox is flying nearby", notificationId);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app posts under notification id 1; the second test shows that later pushes reuse
        // that id.
        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals("Ivy Inbox is flying nearby", posted.extras.getString(Notification.EXTRA_TEXT));
        assertArrayEquals(new String[] {"Ivy Inbox is flying nearby"}, Config.getInstance().getNotificationMessages());

        // The content Intent saved in the PendingIntent is handed to home, which is expected to
        // start the inbox.
        home.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
        final InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup().get();
        waitFor("the notification listed and read on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are polled together: the list fills from the server and the read
                // mark reaches the server on their own schedules.
                return ((ListView) inbox.findViewById(R.id.notification_inbox_list)).getCount() == 1
                        && Integer.valueOf(0).equals(Store.objects("notification").get(0).get("count"));
            }
        });
        // Opening the inbox clears the stored messages and cancels the posted notification.
        assertEquals(0, Config.getInstance().getNotificationMessages().length);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void pushesAddUpInOneNotificationAndOtherBroadcastsAreIgnored() {
        Context context = RuntimeEnvironment.getApplication();
        push(context, "notification", "First", "notification_1");
        push(context, "comment", "Not for the inbox", "notification_2");
        push(context, "notification", "Second", "notification_3");

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals("Second", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("[First, Second]", Arrays.toString(posted.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        assertArrayEquals(new String[] {"First", "Second"}, Config.getInstance().getNotificationMessages());
    }

    /** The device the app registered, as the server holds it. */
    private static Map<String, Object> device() {
        // Scans every device record for the id the app holds in Config, returning the first match.
        for (Map<String, Object> device : Store.objects("device")) {
            if (device.get("id").equals(Config.getInstance().getDeviceId())) {
                return device;
            }
        }
        // An empty map makes get return null, so callers' equals checks are simply false before
        // registration.
        return Collections.emptyMap();
    }

    /** A push as the push service delivers it: its broadcast to the app's package. */
    private static void push(Context context, String type, String message, String notificationId) {
        // The push service holds the permission that guards the receiver; the test sends as it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
        // The action and the package category are what the app's push receiver is expected to
        // match on.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(context.getPackageName())
                .putExtra("message", message)
                .putExtra("type", type)
                .putExtra("kind", "newNearbyUser")
                .putExtra("notificationId", notificationId));
        // Idling the main looper runs the receiver before push returns, so callers can assert
        // right away.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
