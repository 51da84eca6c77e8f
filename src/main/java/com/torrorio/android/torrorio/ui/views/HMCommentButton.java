/*
 * Shows a waypoint's comment count with an icon and opens the comment screen on tap. setWaypointId
 * stores the id and reads comment_count from the local Data store. A tap goes through
 * HMAuthUtils.authenticatedTask, which either starts CommentActivity or, in the second runnable,
 * checks connectivity to choose between the login screen and an offline alert. The click path
 * casts the view's context to Activity, so the button must be hosted directly by an activity.
 */
package com.torrorio.android.torrorio.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.ui.HMNavigation;
import com.torrorio.android.torrorio.ui.waypoint.comment.CommentActivity;
import com.torrorio.android.torrorio.utils.HMAuthUtils;
import com.torrorio.android.torrorio.utils.HMNetworkUtils;

public class HMCommentButton extends LinearLayout {

    private static final String TAG = "CommentButton";

    private String waypointId;
    /**
     * Last count read from the store; it changes only when setWaypointId reloads it.
     */
    private int count;
    private ImageView imageView;
    private TextView textView;

    public HMCommentButton(Context context) {
        super(context);
        setUpUI();
    }

    public HMCommentButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpUI();
    }

    public HMCommentButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpUI();
    }

    public int getCommentCount() {
        return count;
    }

    public void setWaypointId(String waypointId) {
        this.waypointId = waypointId;
        // Each call rereads the store, so calling it again with the same id refreshes the count
        // and icon.
        loadCommentData();
    }

    public String getWaypointId() {
        return waypointId;
    }

    private void setUpUI() {
        inflate(getContext(), R.layout.comment_button, this);

        imageView = (ImageView)findViewById(R.id.comment_button_image);
        textView = (TextView)findViewById(R.id.comment_button_text);
        textView.setText("");

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoComment();
            }
        });
    }

    private void gotoComment() {
        // With no waypoint id, a tap does nothing and no wait indicator is started.
        if (TextUtils.isEmpty(waypointId)) {
            return;
        }

        // Whichever of the two runnables runs ends the wait started here.
        Application.getInstance().startWait((Activity)getContext());
        HMAuthUtils.authenticatedTask(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getContext(), CommentActivity.class);
                intent.putExtra("waypointId", getWaypointId());
                getContext().startActivity(intent);
                Application.getInstance().endWait();
            }
        }, new Runnable() {
            @Override
            public void run() {
                HMNetworkUtils.isConnectedToInternet(new HMNetworkUtils.InternetConnectionListener() {
                    @Override
                    public void onResult(boolean isConnected) {
                        if (isConnected) {
                            HMNavigation.showLogin((Activity)getContext());
                        } else {
                            Application.getInstance().alert(R.string.app_name, R.string.common_error_internet_unavailable,
                                getContext());
                        }
                    }
                });
                // The wait ends right after the connectivity check starts, not after its result
                // arrives.
                Application.getInstance().endWait();
            }
        }, 5);
    }

    private void loadCommentData() {
        // Reset first, so a waypoint missing from the store shows 0 and the gray icon.
        count = 0;

        Cursor cursor = Data.getInstance().getWaypoint(waypointId);
        if (cursor.moveToFirst()) {
            count += Data.getIntIfPresent(cursor, "comment_count");
            Log.d(TAG, "WaypointDeta: " + count);
        }
        cursor.close();

        textView.setText(String.format("%d", count));
        // The blue icon appears for any positive count, the gray one for zero.
        imageView.setImageResource((count > 0) ? R.drawable.ic_chat_icon_blue :
            R.drawable.ic_chat_icon_gray);
    }
}
