package com.torrorio.android.torrorio.ui.notification;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.torrorio.android.torrorio.BackendTest;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.TestFixtures;
import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.Callable;

import server.Seed;
import server.Store;

/**
 * A push for this device posts a notification; tapping it opens the inbox, which lists the
 * device's notifications from the server and marks them read there.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndInboxTest extends BackendTest {
    @Test
    public void pushIsShownAndTheInboxMarksItReadOnTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String userId = TestFixtures.signIn("Ivy");
        // What push registration leaves: the device's push token.
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("gcmToken", "local-push-token").commit();
        ActivityController<WaypointActivity> home = Robolectric.buildActivity(WaypointActivity.class).setup();
        waitFor("device registered with the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Config.getInstance().getDeviceId() != null;
            }
        });
        String notificationId = Seed.object("notification", null, "device", Config.getInstance().getDeviceId(),
                "kind", "newNearbyUser", "targetType", "user", "targetId", userId, "count", 1,
                "notifiedAt", Data.millisecondsToHMDate(System.currentTimeMillis()));

        push(context, "notification", "Ivy Inbox is flying nearby", notificationId);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals("Ivy Inbox is flying nearby", posted.extras.getString(Notification.EXTRA_TEXT));
        assertArrayEquals(new String[] {"Ivy Inbox is flying nearby"}, Config.getInstance().getNotificationMessages());

        home.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
        final InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup().get();
        waitFor("the notification listed and read on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) inbox.findViewById(R.id.notification_inbox_list)).getCount() == 1
                        && Integer.valueOf(0).equals(Store.objects("notification").get(0).get("count"));
            }
        });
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

    private static void push(Context context, String type, String message, String notificationId) {
        context.sendBroadcast(new Intent(context, ExternalReceiver.class)
                .putExtra("message", message)
                .putExtra("type", type)
                .putExtra("kind", "newNearbyUser")
                .putExtra("notificationId", notificationId));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
