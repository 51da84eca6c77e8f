/*
 * Displays one issue reported on the map: its description, a type icon, the reporter's avatar and
 * name, and when it was created. setIssueId stores the id and restarts this panel's loader in the
 * hosting Activity. A finished load with at least one row triggers loadIssueData, which queries
 * Data again for the issue and its creator, then hides the progress indicator and shows the
 * content panel. Tapping the avatar or the name opens UserActivity for the reporter, and detaching
 * the view destroys the loader.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.loaders.IssueLoader;
import com.torrorio.android.torrorio.ui.user.UserActivity;
import com.torrorio.android.torrorio.ui.views.HMAvatarImageView;
import com.torrorio.android.torrorio.ui.views.HMDateTimeTextView;

public class HMIssueInfoPanel extends RelativeLayout {

    private static final String TAG = "HMIssueInfoPanel";

    public interface OnCloseListener {
        void onClose();
    }

    /**
     * Differs from the drone (1005) and launch point (1004) ids because all the panels share the
     * activity's LoaderManager.
     */
    private int loaderId = 1003;
    private String issueId;
    private ImageView iconView;
    private TextView descriptionView;
    private OnCloseListener closeListener;

    public HMIssueInfoPanel(Context context) {
        super(context);
        setUpUI();
    }

    public HMIssueInfoPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpUI();
    }

    public HMIssueInfoPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUpUI();
    }

    /**
     * Set before the loader starts, since onCreateLoader reads the id through getIssueId.
     */
    public void setIssueId(String issueId) {
        this.issueId = issueId;
        startLoader();
    }

    public String getIssueId() {
        return issueId;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops loader callbacks before the view leaves the window.
        stopLoader();
        super.onDetachedFromWindow();
    }

    private void setUpUI() {
        inflate(getContext(), R.layout.info_panel_issue, this);
        iconView = (ImageView) findViewById(R.id.info_panel_issue_type);
        descriptionView = (TextView) findViewById(R.id.info_panel_issue_description);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Don't allow clicks to go through to background map
            }
        });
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
            // Restarting under the same id replaces any earlier query, so a new issue id discards
            // the previous load.
            activity.getLoaderManager().restartLoader(loaderId, null, new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    return new IssueLoader(getContext(), getIssueId());
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    // An empty result leaves the progress indicator showing, because only
                    // loadIssueData reveals the content panel.
                    if (data.getCount() > 0) {
                        loadIssueData();
                    }
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {

                }
            });
        }
    }

    /**
     * The loader's cursor is not used here; the issue is read again from Data by id.
     */
    private void loadIssueData() {
        if (!TextUtils.isEmpty(issueId)) {
            Cursor issueCursor = Data.getInstance().getIssue(issueId);
            if (issueCursor.moveToFirst()) {
                String description = Data.getStringIfPresent(issueCursor, "description");
                descriptionView.setText(description);

                String type = Data.getStringIfPresent(issueCursor, "type");
                // Six known types map to six selected pin icons; any other value, including null,
                // leaves the icon that was set before in place.
                if (TextUtils.equals(type, "airport")) {
                    iconView.setImageResource(R.drawable.ic_pin_issue_1_selected);
                } else if (TextUtils.equals(type, "authority")) {
                    iconView.setImageResource(R.drawable.ic_pin_issue_2_selected);
                } else if (TextUtils.equals(type, "homelandSecurity")) {
                    iconView.setImageResource(R.drawable.ic_pin_issue_3_selected);
                } else if (TextUtils.equals(type, "harassment")) {
                    iconView.setImageResource(R.drawable.ic_pin_issue_4_selected);
                } else if (TextUtils.equals(type, "military")) {
                    iconView.setImageResource(R.drawable.ic_pin_issue_5_selected);
                } else if (TextUtils.equals(type, "other")) {
                    iconView.setImageResource(R.drawable.ic_pin_issue_6_selected);
                }

                // These views are looked up on every load rather than kept in fields.
                final HMAvatarImageView avatarView = (HMAvatarImageView) findViewById(R.id.info_panel_issue_avatar);
                HMDateTimeTextView timeView = (HMDateTimeTextView) findViewById(R.id.info_panel_issue_byline);
                TextView nameView = (TextView) findViewById(R.id.info_panel_issue_name);

                String userId = Data.getStringIfPresent(issueCursor, "created_by");
                String timeStamp = Data.getStringIfPresent(issueCursor, "created_at");
                String name = "";
                // The user cursor is checked for null here; when no row is found, the name stays
                // the empty string.
                Cursor userCursor = Data.getInstance().getUser(userId);
                if (userCursor != null) {
                    if (userCursor.moveToFirst()) {
                        name = Data.getStringIfPresent(userCursor, "name");
                    }
                    userCursor.close();
                }
                // The user id is stored as the view tag, so the click handlers open whichever
                // reporter was bound last; a null tag makes a tap do nothing.
                avatarView.setTag(userId);
                avatarView.setUserId(userId, 50.0, 50.0);
                avatarView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag != null) {
                            goToUser(tag.toString());
                        }
                    }
                });

                timeView.setAllCaps(true);
                timeView.setShowAgo(false);
                timeView.setTime(timeStamp);

                nameView.setTag(userId);
                nameView.setText(name);
                nameView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag != null) {
                            goToUser(tag.toString());
                        }
                    }
                });
            }
            issueCursor.close();

            // These two lines run whenever issueId is non-empty, whether or not an issue row was
            // found.
            findViewById(R.id.info_panel_issue_progress).setVisibility(GONE);
            findViewById(R.id.info_panel_issue_content_panel).setVisibility(VISIBLE);

        }
    }

    /**
     * Opens the profile screen, passing the id under the "userId" extra.
     */
    private void goToUser(String userId) {
        Intent userActivity = new Intent(getContext(), UserActivity.class);
        userActivity.putExtra("userId", userId);
        getContext().startActivity(userActivity);
    }


}
