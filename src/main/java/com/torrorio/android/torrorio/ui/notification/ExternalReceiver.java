/*
 * Handles broadcasts that carry a "message" extra and ignores any whose "type" is not
 * "notification". It appends the message under its "kind" to the shared Config store, then reads
 * back every stored message. It posts one system notification that shows the new message as its
 * text and lists all stored messages as inbox lines. Tapping the notification opens
 * WaypointActivity with the multiple-id marker as its id extra.
 */
package com.torrorio.android.torrorio.ui.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;

public class ExternalReceiver extends BroadcastReceiver {
  private final static String TAG = "ExternalReceiver";
  /**
   * Extra name used twice: to read an id from the incoming broadcast, where the id is only logged,
   * and to label the launch intent.
   */
  public final static String NOTIFICATION_ID_KEY = "notificationId";
  public final static String NOTIFICATION_ID_MULTIPLE = "*";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Nested checks mean a null intent, a missing message or any other type posts nothing and
    // stores nothing.
    if (intent != null) {
      String message = intent.getStringExtra("message");
      if (message != null) {
        String type = intent.getStringExtra("type");
        if (TextUtils.equals(type, "notification")) {
          String kind = intent.getStringExtra("kind");
          String notificationId = intent.getStringExtra(NOTIFICATION_ID_KEY);
          Log.d(TAG, "notification '" + message + "'; type " + type + "; kind " + kind + "; id " + notificationId);

          Config config = Config.getInstance();
          // Storing before reading the list at the next step puts the new message among the inbox
          // lines.
          config.addNotificationMessages(kind, message);

          NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

          Intent actionIntent = new Intent(context, WaypointActivity.class);
          actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/2131099667");

          String[] msgList = config.getNotificationMessages();

          actionIntent.putExtra(NOTIFICATION_ID_KEY, NOTIFICATION_ID_MULTIPLE);
          // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
          // extras on each post.
          PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

          Notification.Builder builder = new Notification.Builder(context)
              .setSmallIcon(R.drawable.ic_notification_icon)
              .setContentTitle(context.getString(R.string.app_name))
              .setContentText(message)
              .setSound(alarmSound)
              .setContentIntent(pendingIntent)
              .setAutoCancel(true);

          Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
          for (String m : msgList) {
            inboxStyle.addLine(m);
          }
          builder.setStyle(inboxStyle);
          Notification notification = builder.build();

          // The fixed id 1 makes every post replace the previous notification instead of adding
          // another, so the accumulated inbox lines are the only record of earlier messages.
          notificationManager.notify(1, notification);
        }
      }
    }
  }
}
