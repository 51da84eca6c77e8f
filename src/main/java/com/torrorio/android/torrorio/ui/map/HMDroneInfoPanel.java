/*
 * Shows the altitude, heading, speed and owner of one drone in a map info panel. setDroneId stores
 * the id and restarts a loader in the hosting Activity's LoaderManager. When the loader finishes,
 * loadDroneData reads the drone and its creator again from Data and fills the views. Detaching the
 * view destroys that loader, so the panel refreshes only while it is attached to a window and
 * hosted by an Activity.
 */
package com.torrorio.android.torrorio.ui.map;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.loaders.DroneLoader;
import com.torrorio.android.torrorio.ui.views.HMAvatarImageView;

public class HMDroneInfoPanel extends LinearLayout {

    private static final String TAG = "HMDroneInfoWindow";

    public interface OnCloseListener {
        void onClose();
    }

    /**
     * Loader ids share the activity's LoaderManager; the issue and launch point panels use 1003
     * and 1004, so each panel type keeps its own loader.
     */
    private int loaderId = 1005;
    private String droneId;
    private TextView nameView;
    private HMAvatarImageView avatarView;
    private TextView altitudeView;
    private TextView headingView;
    private TextView speedView;
    private OnCloseListener closeListener;

    public HMDroneInfoPanel(Context context) {
        super(context);
        setUpUI();
    }

    public HMDroneInfoPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpUI();
    }

    public HMDroneInfoPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUpUI();
    }

    /**
     * The id must be assigned before startLoader, because onCreateLoader reads it through
     * getDroneId when the loader is built.
     */
    public void setDroneId(String droneId) {
        this.droneId = droneId;
        startLoader();
    }

    public String getDroneId() {
        return droneId;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Destroying the loader first stops further callbacks into a view that is leaving the
        // screen.
        stopLoader();
        super.onDetachedFromWindow();
    }

    private void setUpUI() {
        inflate(getContext(), R.layout.info_panel_drone, this);
        nameView = (TextView) findViewById(R.id.info_panel_drone_name);
        avatarView = (HMAvatarImageView) findViewById(R.id.info_panel_drone_avatar);
        altitudeView = (TextView) findViewById(R.id.info_panel_drone_altitude);
        headingView = (TextView) findViewById(R.id.info_panel_drone_heading);
        speedView = (TextView) findViewById(R.id.info_panel_drone_speed);
    }

    private void stopLoader() {
        Context context = getContext();
        // Outside an Activity context no loader is managed; the instanceof test already rules out
        // null.
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity)context;
            activity.getLoaderManager().destroyLoader(loaderId);
        }
    }

    private void startLoader() {
        Context context = getContext();
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity) context;
            // restartLoader discards any loader running under the same id, so switching drones
            // replaces the earlier query.
            activity.getLoaderManager().restartLoader(loaderId, null, new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    return new DroneLoader(getContext(), getDroneId());
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    // The delivered cursor is not read; it only signals that a load finished, and
                    // the values come from a fresh Data query.
                    loadDroneData();
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {

                }
            });
        }
    }

    private void loadDroneData() {
        if (!TextUtils.isEmpty(droneId)) {
            String userId = null;
            Cursor droneCursor = Data.getInstance().getDrone(droneId);
            // Without a row the three readouts keep their previous text and userId stays null, so
            // the name is cleared below and no user lookup runs.
            if (droneCursor.moveToFirst()) {
                userId = Data.getStringIfPresent(droneCursor, "created_by");
                double altitude = Data.getDoubleIfPresent(droneCursor, "location_altitude");
                double heading = Data.getDoubleIfPresent(droneCursor, "heading");
                double xSpeed = Data.getDoubleIfPresent(droneCursor, "x_velocity");
                double ySpeed = Data.getDoubleIfPresent(droneCursor, "y_velocity");
                double zSpeed = Data.getDoubleIfPresent(droneCursor, "z_velocity");
                // Magnitude of the three velocity components.
                double speed = Math.sqrt(xSpeed * xSpeed + ySpeed * ySpeed + zSpeed * zSpeed);

                // Config turns each number into display text; for example, velocity components 3,
                // 4 and 0 give a speed of 5.
                altitudeView.setText(Config.getInstance().distanceText(altitude));
                headingView.setText(Config.getInstance().directionText(heading));
                speedView.setText(Config.getInstance().speedText(speed));
            }
            droneCursor.close();

            // The name is cleared before the lookup so that a drone without a known creator does
            // not show the previous drone's owner.
            nameView.setText(null);
            if (!TextUtils.isEmpty(userId)) {
                avatarView.setUserId(userId, 50.0, 50.0);

                Cursor userCursor = Data.getInstance().getUser(userId);
                if (userCursor.moveToFirst()) {
                    String name = Data.getStringIfPresent(userCursor, "name");

                    nameView.setText(name);
                }
                userCursor.close();
            }
        }
    }
}
