/*
 * Shows who created a launch point and when, as a panel over the map. setLaunchPointId stores the
 * id and restarts the loader kept by the hosting Activity. When that load returns rows,
 * loadLaunchPointData reads the launch point and its creator from Data, resets and refills the
 * name, avatar and time views, and reveals the content panel. The name and avatar carry the
 * creator's id as their tag, and their click listeners, set once in setUpUI, use it to open
 * UserActivity.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.loaders.LaunchPointLoader;
import com.torrorio.android.torrorio.ui.user.UserActivity;
import com.torrorio.android.torrorio.ui.views.HMAvatarImageView;
import com.torrorio.android.torrorio.ui.views.HMDateTimeTextView;

public class HMLaunchPointInfoPanel extends LinearLayout {

    private static final String TAG = "HMLaunchPointInfoPanel";

    public interface OnCloseListener {
        void onClose();
    }

    /**
     * Id 1004 in the activity's LoaderManager; it has to differ from the ids of the other panels
     * hosted by the same activity.
     */
    private int loaderId = 1004;
    private String launchPointId;
    private TextView nameView;
    private HMAvatarImageView avatarView;
    private HMDateTimeTextView timeView;
    private OnCloseListener closeListener;

    public HMLaunchPointInfoPanel(Context context) {
        super(context);
        setUpUI();
    }

    public HMLaunchPointInfoPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpUI();
    }

    public HMLaunchPointInfoPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUpUI();
    }

    /**
     * Assigned before startLoader because onCreateLoader reads the id when the loader is created.
     */
    public void setLaunchPointId(String launchPointId) {
        this.launchPointId = launchPointId;
        startLoader();
    }

    public String getLaunchPointId() {
        return launchPointId;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The loader is destroyed before the view detaches, so no callbacks reach it afterwards.
        stopLoader();
        super.onDetachedFromWindow();
    }

    private void setUpUI() {
        inflate(getContext(), R.layout.info_panel_launch_point, this);
        nameView = (TextView) findViewById(R.id.info_panel_launch_point_name);
        avatarView = (HMAvatarImageView) findViewById(R.id.info_panel_launch_point_avatar);
        timeView = (HMDateTimeTextView) findViewById(R.id.info_panel_launch_point_time);

        // Listeners are attached only once; the user they open is read from the tag when tapped,
        // so loading a new launch point only has to change the tags.
        nameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag != null) {
                    goToUser(tag.toString());
                }
            }
        });
        avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag != null) {
                    goToUser(tag.toString());
                }
            }
        });

        // Time formatting is fixed here once instead of on every load.
        timeView.setAllCaps(true);
        timeView.setShowAgo(false);
    }

    private void stopLoader() {
        Context context = getContext();
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity)context;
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
                    return new LaunchPointLoader(getContext(), getLaunchPointId());
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    // A load with no rows leaves the progress indicator visible.
                    if (data.getCount() > 0) {
                        loadLaunchPointData();
                    }
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {

                }
            });
        }
    }

    private void loadLaunchPointData() {
        if (!TextUtils.isEmpty(launchPointId)) {
            String userId = null;
            Cursor launchPointCursor = Data.getInstance().getLaunchPoint(launchPointId);
            // The timestamp is updated only when a row exists; otherwise the previous time stays.
            if (launchPointCursor.moveToFirst()) {
                userId = Data.getStringIfPresent(launchPointCursor, "created_by");
                String timeStamp = Data.getStringIfPresent(launchPointCursor, "created_at");
                timeView.setTime(timeStamp);
            }
            launchPointCursor.close();

            // Name, tags and avatar are reset first, so a launch point without a creator keeps
            // nothing from the one shown before it.
            nameView.setText(null);
            nameView.setTag(null);
            avatarView.setTag(null);
            avatarView.setUserId(null, 50.0, 50.0);
            if (!TextUtils.isEmpty(userId)) {
                avatarView.setUserId(userId, 50.0, 50.0);
                avatarView.setTag(userId);

                Cursor userCursor = Data.getInstance().getUser(userId);
                // The name and its tag are set only when the user row exists, whereas the avatar
                // above is bound and tappable for any non-empty creator id.
                if (userCursor.moveToFirst()) {
                    String name = Data.getStringIfPresent(userCursor, "name");
                    nameView.setText(name);
                    nameView.setTag(userId);
                }
                userCursor.close();
            }

            // Reached for any non-empty id, even when the launch point row was missing.
            findViewById(R.id.info_panel_launch_point_progress).setVisibility(GONE);
            findViewById(R.id.info_panel_launch_point_content_panel).setVisibility(VISIBLE);

        }
    }

    /**
     * Starts UserActivity with the creator's id under the "userId" extra.
     */
    private void goToUser(String userId) {
        Intent userActivity = new Intent(getContext(), UserActivity.class);
        userActivity.putExtra("userId", userId);
        getContext().startActivity(userActivity);
    }
}
