/*
 * Fills inbox rows from a notification cursor. bindView first resets the row's views, then chooses
 * a binder by the row's "kind" column. Each binder looks up the referenced comment, waypoint,
 * favorite or user through Data and sets the caption, avatar, photo or text. It also attaches a
 * click handler that opens the waypoint detail, comment or user screen and records the same "Tap:
 * Notification" event. Comment, waypoint and favorite rows whose count is above zero get a bold
 * caption.
 */
package com.torrorio.android.torrorio.ui.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.user.UserActivity;
import com.torrorio.android.torrorio.ui.views.HMAvatarImageView;
import com.torrorio.android.torrorio.ui.views.HMDateTimeTextView;
import com.torrorio.android.torrorio.ui.views.HMMessageImageView;
import com.torrorio.android.torrorio.ui.waypoint.WaypointDetailActivity;
import com.torrorio.android.torrorio.ui.waypoint.comment.CommentActivity;

public class InboxAdapter extends CursorAdapter {
  private static final String TAG = "InboxAdapter";
  private Activity activity;

  public InboxAdapter(Activity activity) {
    // The adapter starts without a cursor and with auto-requery off, because InboxActivity
    // supplies data through swapCursor.
    super(activity, null, false);
    this.activity = activity;
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    final View view = LayoutInflater.from(context).inflate(R.layout.notification_inbox_entry, parent, false);
    bindView(view, context, cursor);
    return view;
  }

  @Override
  public void bindView(final View view, final Context context, final Cursor cursor) {
    final String kind = Data.getStringIfPresent(cursor, "kind");
   View photo = view.findViewById(R.id.notification_inbox_entry_image);
    View text = view.findViewById(R.id.notification_inbox_entry_text);
    View avatar = view.findViewById(R.id.notification_inbox_entry_photo);
    View typeIcon = view.findViewById(R.id.notification_inbox_entry_type);
    // Rows are recycled, so this reset stops a row from keeping the text, photo, click handler or
    // caption of a different kind bound before.
    text.setVisibility(View.GONE);
    photo.setVisibility(View.GONE);
    avatar.setVisibility(View.GONE);
    typeIcon.setVisibility(View.GONE);
    view.setOnClickListener(null);
    ((TextView) view.findViewById(R.id.notification_inbox_entry_name)).setText(null);

     // A kind not matched here leaves only the date and an empty caption. The newNearbyUser branch
     // keeps the type icon hidden.
     if (TextUtils.equals(kind, "newCommentOnCommentedWaypoint") ||
        TextUtils.equals(kind, "newCommentOnCreatedWaypoint")) {

      bindCommentView(view, cursor);
      typeIcon.setVisibility(View.VISIBLE);
    }
    else if (TextUtils.equals(kind, "newNearbyWaypoint")) {
      bindNewWaypointView(view, cursor);
      typeIcon.setVisibility(View.VISIBLE);
    }
    else if (TextUtils.equals(kind, "newNearbyUser")) {
      bindNewUserView(view, cursor);
    }
    else if (TextUtils.equals(kind, "newFavorite")) {
      bindNewFavoriteView(view, cursor);
      typeIcon.setVisibility(View.VISIBLE);
    }

    HMDateTimeTextView d = (HMDateTimeTextView) view.findViewById(R.id.notification_inbox_entry_date);
    d.setTime(Data.getStringIfPresent(cursor, "notified_at"));
    d.setShowAgo(false);
  }

  /**
   * Here target_id names a comment. The comment's "waypoint" column gives the waypoint, and the
   * photo and row click appear only when that waypoint exists in Data. The comment's creator
   * supplies the name and avatar. Comment rows open the comment screen, while the photo opens the
   * waypoint detail.
   */
  private void bindCommentView(View view, Cursor cursor) {
    final String kind = Data.getStringIfPresent(cursor, "kind");
    String targetId = Data.getStringIfPresent(cursor, "target_id");
    int count = Data.getIntIfPresent(cursor, "count");

    ImageView icon = (ImageView) view.findViewById(R.id.notification_inbox_entry_type);
    icon.setImageResource(R.drawable.ic_comment_notification_icon);

    Cursor commentCursor = null;
    Cursor utc = null;
    // Any failure in the lookups is logged, and the row stays partly bound instead of breaking the
    // whole list.
    try {
      commentCursor = Data.getInstance().getComment(targetId);
      if (commentCursor.moveToFirst()) {
        final String waypointId = Data.getStringIfPresent(commentCursor, "waypoint");

        utc = Data.getInstance().getWaypoint(waypointId);
        if (utc.moveToFirst()) {
          showWaypointPhoto(view, waypointId);
          view.setOnClickListener(
              new OnClickListener() {
                @Override
                public void onClick(View view) {
                  gotoComment(waypointId);
                }
              });
        }
        utc.close();

        String userId = Data.getStringIfPresent(commentCursor, "created_by");
        String name = getUserName(userId);

        showAvatarPhoto(view, userId);

        TextView nameView = (TextView) view.findViewById(R.id.notification_inbox_entry_name);
        if (TextUtils.equals(kind, "newCommentOnCommentedWaypoint")) {
          String fmt = activity.getString(R.string.notification_inbox_entry_new_comment_other_waypoint_caption);
          String s = String.format(fmt, name);
          nameView.setText(s);
        }
        else if (TextUtils.equals(kind, "newCommentOnCreatedWaypoint")) {
          String fmt = activity.getString(R.string.notification_inbox_entry_new_comment_own_waypoint_caption);
          String s = String.format(fmt, name);
          nameView.setText(s);
        }
        // For example, a count of 2 gives a bold caption and a count of 0 gives a normal one.
        nameView.setTypeface(null, count > 0 ? Typeface.BOLD : Typeface.NORMAL);

        String image = Data.getStringIfPresent(commentCursor, "image");

        // A comment without an image shows its text. A comment with an image shows that image,
        // loaded by the comment id.
        if (TextUtils.isEmpty(image)) {
          TextView description = (TextView) view.findViewById(R.id.notification_inbox_entry_text);

          String s = Data.getStringIfPresent(commentCursor, "text");
          if (s != null) {
            // Text over 400 characters is cut. For example, a 450-character comment becomes its
            // first 400 characters plus "...", 403 in all.
            if (s.length() > 400) s = s.substring(0, 400) + "...";
          }
          description.setText(s);
          description.setVisibility(View.VISIBLE);
        }
        else {
          HMMessageImageView imageView = (HMMessageImageView) view.findViewById(R.id.notification_inbox_entry_photo);
          imageView.setActivity(activity);
          imageView.setMessageId(targetId, 50.0, 50.0);
          imageView.setVisibility(View.VISIBLE);
        }
      }
    }
    catch (Exception e) {
      Log.e(TAG, "Exception", e);
    }
    finally {
      if (commentCursor != null) commentCursor.close();
      if (utc != null) utc.close();
    }
  }

  /**
   * Here target_id names a waypoint. If Data has no such waypoint, the caption is formatted with
   * an empty name and the row gets no avatar, photo or click handler.
   */
  private void bindNewWaypointView(View view, Cursor cursor) {
    final String utcId = Data.getStringIfPresent(cursor, "target_id");
    ImageView icon = (ImageView) view.findViewById(R.id.notification_inbox_entry_type);
    icon.setImageResource(R.drawable.ic_pin_waypoint_selected);

    TextView nameView = (TextView) view.findViewById(R.id.notification_inbox_entry_name);
    String waypointId;
    String name = "";
    int count = Data.getIntIfPresent(cursor, "count");

    Cursor utc = Data.getInstance().getWaypoint(utcId);
    if (utc.moveToFirst()) {
      waypointId = Data.getStringIfPresent(utc, "_id");
      String userId = Data.getStringIfPresent(utc, "created_by");
      showAvatarPhoto(view, userId);
      name = getUserName(userId);
      final String pid = waypointId;
      view.setOnClickListener(
          new OnClickListener() {
             @Override
             public void onClick(View view) {
               gotoWaypoint(pid);
             }
          });

      showWaypointPhoto(view, waypointId);
    }
    utc.close();

    String fmt = activity.getResources().getString(R.string.notification_inbox_entry_new_waypoint_caption);
    String s = String.format(fmt, name);
    nameView.setText(s);
    if (count > 0) {
      nameView.setTypeface(null, Typeface.BOLD);
    } else {
      nameView.setTypeface(null, Typeface.NORMAL);
    }
  }

  /**
   * Here target_id names a favorite, and the favorite's own target_id is the waypoint. The click
   * handler and photo are set only when that waypoint id is non-empty, but the avatar and name
   * still come from the favorite's creator.
   */
  private void bindNewFavoriteView(View view, Cursor cursor) {
    final String favoriteId = Data.getStringIfPresent(cursor, "target_id");
    ImageView icon = (ImageView) view.findViewById(R.id.notification_inbox_entry_type);
    icon.setImageResource(R.drawable.ic_favorite_notification_icon);

    TextView nameView = (TextView) view.findViewById(R.id.notification_inbox_entry_name);
    String name = "";
    int count = Data.getIntIfPresent(cursor, "count");

    Cursor utc = Data.getInstance().getFavorite(favoriteId);
    if (utc.moveToFirst()) {
      final String userId = Data.getStringIfPresent(utc, "created_by");
      final String waypointId = Data.getStringIfPresent(utc, "target_id");
      name = getUserName(userId);

      showAvatarPhoto(view, userId);

      if (!TextUtils.isEmpty(waypointId)) {
        view.setOnClickListener(
            new OnClickListener() {
              @Override
              public void onClick(View view) {
                gotoWaypoint(waypointId);
              }
            });

        showWaypointPhoto(view, waypointId);
      }
    }
    utc.close();

    String fmt = activity.getResources().getString(R.string.notification_inbox_entry_new_favorite_own_waypoint_caption);
    String s = String.format(fmt, name);
    nameView.setText(s);
    if (count > 0) {
      nameView.setTypeface(null, Typeface.BOLD);
    } else {
      nameView.setTypeface(null, Typeface.NORMAL);
    }
  }

  /**
   * Here target_id names a user. An empty id leaves the caption cleared by bindView and no click
   * handler. These rows never set the bold typeface.
   */
  private void bindNewUserView(View view, Cursor cursor) {
    final String userId = Data.getStringIfPresent(cursor, "target_id");
    if (!TextUtils.isEmpty(userId)) {
      view.setOnClickListener(
          new OnClickListener() {
            @Override
            public void onClick(View view) {
              gotoUser(userId);
            }
          });

      String name = getUserName(userId);
      TextView nameView = (TextView) view.findViewById(R.id.notification_inbox_entry_name);
      String fmt = activity.getResources().getString(R.string.notification_inbox_entry_new_user_caption);
      String s = String.format(fmt, name);
      nameView.setText(s);

      showAvatarPhoto(view, userId);
    }
  }

  private void gotoWaypoint(String id) {
    Intent intent = new Intent(activity, WaypointDetailActivity.class);
    intent.putExtra("waypointId", id);
    activity.startActivity(intent);
    Mixpanel.getInstance().recordEvent("Tap: Notification");
  }

  /**
   * Opens the comment screen for the whole waypoint, not for the single comment.
   */
  private void gotoComment(String waypointId) {
    Intent intent = new Intent(activity, CommentActivity.class);
    intent.putExtra("waypointId", waypointId);
    activity.startActivity(intent);
    Mixpanel.getInstance().recordEvent("Tap: Notification");
 }

  private void gotoUser(String userId) {
    Intent intent = new Intent(activity, UserActivity.class);
    intent.putExtra("userId", userId);
    activity.startActivity(intent);
    Mixpanel.getInstance().recordEvent("Tap: Notification");
  }

  private void showAvatarPhoto(View view, String userId) {
    HMAvatarImageView photo = (HMAvatarImageView) view.findViewById(R.id.notification_inbox_entry_avatar);
    photo.setUserId(userId, 50.0, 50.0);
  }

  /**
   * Only the first row of the waypoint's top comments is tried. If there is no such row, or
   * setMessageId reports failure, the photo stays hidden.
   */
  private void showWaypointPhoto(View view, final String waypointId) {
    HMMessageImageView photo = (HMMessageImageView) view.findViewById(R.id.notification_inbox_entry_image);
    photo.setActivity(activity);

    Cursor comments = null;
    try {
      // The waypoint's top comment supplies the photo
      comments = Data.getInstance().getTopWaypointComments(waypointId);
      // A fresh cursor sits before its first row, so moveToNext here acts like moveToFirst.
      if (comments.moveToNext()) {
        boolean success = photo.setMessageId(Data.getStringIfPresent(comments, "_id"), 50.0, 50.0);
        if (success) {
          photo.setVisibility(View.VISIBLE);
          photo.setOnClickListener(
              new OnClickListener() {
                @Override
                public void onClick(View v) {
                  gotoWaypoint(waypointId);
                }
              }
          );
        }
        else {
          photo.setVisibility(View.GONE);
        }
      }
      else {
        photo.setVisibility(View.GONE);
      }
    }
    finally {
      if (comments != null) comments.close();
    }
  }

  // Whether the given user is the creator of the given waypoint.
  private boolean isCreator(String userId, String waypointId) {
    // Starting from false means a waypoint that is missing from Data never counts as created by
    // anyone.
    boolean isCreator = false;
    Cursor utc = Data.getInstance().getWaypoint(waypointId);
    if (utc.moveToFirst()) {
      String creator = Data.getStringIfPresent(utc, "created_by");
      if (TextUtils.equals(creator, userId)) isCreator = true;
    }
    utc.close();
    return isCreator;
  }

  /**
   * Returns an empty string, never null, when the id is empty or the user is not found. Captions
   * then format with a blank name instead of the word "null".
   */
  private String getUserName(String userId) {
    String name = "";
    if (!TextUtils.isEmpty(userId)) {
      Cursor utc = Data.getInstance().getUser(userId);
      if (utc.moveToFirst()) name = Data.getStringIfPresent(utc, "name");
      utc.close();
    }
    return name;
  }
}
