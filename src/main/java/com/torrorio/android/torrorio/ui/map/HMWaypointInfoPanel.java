/*
 * Shows a single waypoint in a panel. setWaypointId restarts a loader under loaderId. When that
 * loader returns rows, loadWaypointData reads the waypoint and fills in the photo, the first
 * related-place tag, the creator's avatar and name, the creation time and the altitude, then swaps
 * the progress view for the content. The layout is inflated into the panel or into a given parent,
 * and contentRoot records which one, so every view lookup goes through it. Tapping the panel or
 * the photo opens the waypoint details, and tapping the avatar or the name opens the creator's
 * user screen.
 */
package com.torrorio.android.torrorio.ui.map;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.loaders.WaypointLoader;
import com.torrorio.android.torrorio.ui.user.UserActivity;
import com.torrorio.android.torrorio.ui.views.HMAvatarImageView;
import com.torrorio.android.torrorio.ui.views.HMDateTimeTextView;
import com.torrorio.android.torrorio.ui.views.HMLocationTagView;
import com.torrorio.android.torrorio.ui.views.HMMessageImageView;
import com.torrorio.android.torrorio.ui.waypoint.WaypointDetailActivity;

import org.apmem.tools.layouts.FlowLayout;

public class HMWaypointInfoPanel extends LinearLayout {
  private static final String TAG = HMWaypointInfoPanel.class.getSimpleName();

  public interface OnCloseListener {
    void onClose();
  }

  /**
   * Differs from the other panel classes' ids. Set a distinct id before setWaypointId when
   * several waypoint panels share one activity, because startLoader reads it.
   */
  private int loaderId = 1001;

  /**
   * Read by the loader, the data queries and goToWaypoint.
   */
  private String waypointId;

  private OnCloseListener closeListener;

  private ViewGroup contentRoot;

  public HMWaypointInfoPanel(Context context) {
    super(context);
    setUpUI(null);
    setSelected(true);
  }

  public HMWaypointInfoPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    setUpUI(null);
    setSelected(true);
  }

  public HMWaypointInfoPanel(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setUpUI(null);
    setSelected(true);
  }

  /**
   * The layout goes into parent rather than into the panel. The panel's own click listener is
   * still attached to the panel itself.
   */
  public HMWaypointInfoPanel(Context context, ViewGroup parent) {
    super(context);
    setUpUI(parent);
    setSelected(true);
  }

  /**
   * Set this before setWaypointId and leave it unchanged until detach, because stopLoader destroys
   * whichever id is current at that time.
   */
  public void setLoaderId(int loaderId) {
    this.loaderId = loaderId;
  }

  public int getLoaderId() {
    return loaderId;
  }

  public void setWaypointId(String waypointId) {
    this.waypointId = waypointId;
    startLoader();
  }

  public String getWaypointId() {
    return waypointId;
  }

  public void setOnCloseListener(OnCloseListener listener) {
    closeListener = listener;
  }

  @Override
  protected void onDetachedFromWindow() {
    // Destroying the loader keeps results from reaching a detached view.
    stopLoader();

    super.onDetachedFromWindow();
  }

  private void setUpUI(ViewGroup parent) {
    // Every later findViewById goes through contentRoot, because the views may live in parent
    // instead of this panel.
    contentRoot = parent != null ? parent : this;
    if (parent != null)
      inflate(getContext(), R.layout.info_panel_waypoint, parent);
    else
      inflate(getContext(), R.layout.info_panel_waypoint, this);

    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        goToWaypoint();
      }
    });
  }

  //region Loader
  private void stopLoader() {
    Context context = getContext();
    if (context != null && context instanceof Activity) {
      Activity activity = (Activity) context;
      activity.getLoaderManager().destroyLoader(loaderId);
    }
  }

  private void startLoader() {
    Context context = getContext();
    if (context != null && context instanceof Activity) {
      Activity activity = (Activity) context;
      activity.getLoaderManager().restartLoader(loaderId, null, new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
          return new WaypointLoader(getContext(), getWaypointId());
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
          // The count only gates the work. loadWaypointData queries Data again for the row.
          if (cursor.getCount() > 0)
            loadWaypointData();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
      });
    }
  }
  //endregion Loader

  private void loadWaypointData() {
    // Even with an empty id or a missing row, the progress view is hidden and the content panel
    // shown, which leaves it unfilled.
    if (!TextUtils.isEmpty(waypointId)) {
      Cursor c = Data.getInstance().getWaypoint(waypointId);
      if (c.moveToFirst()) {
        createWaypointEntry(c);
      }
      c.close();
    }
    contentRoot.findViewById(R.id.info_panel_waypoint_progress).setVisibility(GONE);
    contentRoot.findViewById(R.id.info_panel_waypoint_content_panel).setVisibility(VISIBLE);
  }

  private void createWaypointEntry(Cursor c) {
    HMMessageImageView photoView = (HMMessageImageView) contentRoot.findViewById(R.id.info_panel_waypoint_photo);

    // The first top comment's _id is used as the photo, at 150×150. With no comment row the photo
    // view is left unset, but it still gets its click listener.
    Cursor ci = Data.getInstance().getTopWaypointComments(waypointId);
    if (ci != null) {
      if (ci.moveToFirst()) {
        String photo_id = Data.getStringIfPresent(ci, "_id");
        photoView.setMessageId(photo_id, 150d, 150d);
      }
      ci.close();
    }
    photoView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        goToWaypoint();
      }
    });

    populateTag();

    HMAvatarImageView avatarView = (HMAvatarImageView) contentRoot.findViewById(R.id.info_panel_waypoint_avatar);
    HMDateTimeTextView bylineView = (HMDateTimeTextView) contentRoot.findViewById(R.id.info_panel_waypoint_byline);
    TextView nameText = (TextView) contentRoot.findViewById(R.id.info_panel_waypoint_name);
    TextView altitudeText = (TextView) contentRoot.findViewById(R.id.info_panel_waypoint_altitude);

    // created_by is used as the user id for the name lookup, the avatar and the navigation tags.
    String created_by_id = Data.getStringIfPresent(c, "created_by");
    String created_at = Data.getStringIfPresent(c, "created_at");

    // If the user cursor is null or empty, the name stays an empty string.
    String name = "";
    ci = Data.getInstance().getUser(created_by_id);
    if (ci != null) {
      if (ci.moveToFirst()) {
        name = Data.getStringIfPresent(ci, "name");
      }
      ci.close();
    }

    double altitude = Data.getDoubleIfPresent(c, "location_altitude");

    // The creator id is stored as the view tag and read back on click. A null tag makes the click
    // do nothing.
    avatarView.setTag(created_by_id);
    avatarView.setUserId(created_by_id, 50d, 50d);
    avatarView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Object o = v.getTag();
        if (o != null) {
          goToUser(o.toString());
        }
      }
    });

    bylineView.setAllCaps(true);
    bylineView.setShowAgo(false);
    bylineView.setTime(created_at);

    nameText.setTag(created_by_id);
    nameText.setText(name);
    nameText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Object o = v.getTag();
        if (o != null) {
          goToUser(o.toString());
        }
      }
    });

    // The altitude is formatted by Config.distanceText and then substituted into the byline string
    // resource.
    altitudeText.setText(String.format(getContext().getString(R.string.info_panel_waypoint_byline), Config.getInstance().distanceText(altitude)));
  }

  private void goToWaypoint() {
    // Does nothing with an empty id. The detail screen receives the id under the "waypointId"
    // extra.
    if (!TextUtils.isEmpty(waypointId)) {
      Intent intent = new Intent(getContext(), WaypointDetailActivity.class);
      intent.putExtra("waypointId", waypointId);
      getContext().startActivity(intent);
    }
  }

  /**
   * No check is made on the id here. Both callers pass only a non-null tag.
   */
  private void goToUser(String userId) {
    Intent intent = new Intent(getContext(), UserActivity.class);
    intent.putExtra("userId", userId);
    getContext().startActivity(intent);
  }

  private void populateTag() {
    FlowLayout layout = (FlowLayout) contentRoot.findViewById(R.id.info_panel_waypoint_tag_container);
    // Clearing first keeps a reload from appending duplicate tags.
    layout.removeAllViews();

    HMLocationTagView tag;
    Cursor c = Data.getInstance().getRelatedPlaces(waypointId, 0);
    if (c != null) {
      int count = 0;
      // only the first related place is shown
      while (c.moveToNext()) {
        tag = new HMLocationTagView(getContext());
        tag.setSelectable(false);
        tag.setCancelable(false);

        String name = Data.getStringIfPresent(c, "name");
        // A null name still adds the tag, just without setting its text.
        if (name != null)
          tag.setText(name);

        layout.addView(tag);

        count ++;
        if (count >= 1)
          break;
      }
      c.close();
    }
  }
}
