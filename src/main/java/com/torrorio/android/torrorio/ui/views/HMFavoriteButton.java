/*
 * A like toggle with a count for one target, kept in the local Data store. setTargetId reads
 * whether the current user already favorites the target (only when the Client is authenticated)
 * and reads favorite_count from the waypoint table; updateUI then redraws the number and icon. A
 * tap goes through HMAuthUtils.authenticatedTask. Its success runnable flips the flag, creates or
 * deletes a favorite row, records an analytics event and rereads the count; its other runnable
 * checks connectivity to choose between the login screen and an offline alert. updateServer writes
 * nothing unless a target type has been set.
 */
package com.torrorio.android.torrorio.ui.views;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.HMNavigation;
import com.torrorio.android.torrorio.utils.HMAuthUtils;
import com.torrorio.android.torrorio.utils.HMNetworkUtils;

import org.json.JSONObject;

public class HMFavoriteButton extends LinearLayout {

    private static final String TAG = "FavoriteButton";

    private String targetId;
    private String targetType;
    private boolean forHUD = false;
    /**
     * Whether the current user favorites the target; it is flipped before the store changes, so
     * the icon updates at once.
     */
    private boolean checked;
    /**
     * Total shown as text; it keeps its previous value when no waypoint row matches targetId.
     */
    private int count;
    private ImageView imageView;
    private TextView textView;

    public HMFavoriteButton(Context context) {
        super(context);
        count = 0;
        checked = false;
        setUpUI();
    }

    public HMFavoriteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        count = 0;
        checked = false;
        setUpUI();
    }

    public HMFavoriteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        count = 0;
        checked = false;
        setUpUI();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        updateUI();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setText(CharSequence text) {
        if(textView != null) {
            textView.setText(text);
        }
    }

    public CharSequence getText() {
        return (textView != null) ? textView.getText() : "";
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
        // Reloads status and count at once; setTargetType triggers no reload.
        updateStatus();
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public String getTargetType() {
        return targetType;
    }

    private void setUpUI() {
        inflate(getContext(), R.layout.favorite_button, this);

        imageView = (ImageView)findViewById(R.id.favorite_button_image);
        textView = (TextView)findViewById(R.id.favorite_button_text);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateButton();
            }
        });
    }

    private void updateButton() {
        // A tap before a target id is set is ignored.
        if (TextUtils.isEmpty(getTargetId())) {
            return;
        }

        Application.getInstance().startWait((Activity) getContext());
        HMAuthUtils.authenticatedTask(new Runnable() {
            @Override
            public void run() {
                // The flag is flipped first because updateServer chooses between creating and
                // deleting by reading isChecked().
                setChecked(!isChecked());
                updateServer();
                // The count is reread from the waypoint row rather than adjusted by one here.
                updateCount();
                Application.getInstance().endWait();
            }
        }, new Runnable() {
            @Override
            public void run() {
                HMNetworkUtils.isConnectedToInternet(new HMNetworkUtils.InternetConnectionListener() {
                    @Override
                    public void onResult(boolean isConnected) {
                        if (isConnected) {
                            HMNavigation.showLogin((Activity) getContext());
                        } else {
                            Application.getInstance().alert(R.string.app_name, R.string.common_error_internet_unavailable,
                                getContext());
                        }
                    }
                });
                // As in the comment button, the wait ends as soon as the connectivity check
                // starts, not when it reports.
                Application.getInstance().endWait();
            }
        }, 5);

        }

    public void setForHUD() {
        forHUD = true;
        // The flag persists, so every later updateUI call keeps using the HUD icons.
        textView.setTextColor( ContextCompat.getColor(getContext(), R.color.hud_text));
        updateUI();
    }

    private void updateServer() {
        if (TextUtils.isEmpty(getTargetId()) || TextUtils.isEmpty(getTargetType())) {
            Log.d(TAG, "Not enough information to update");
            return;
        }

        JSONObject properties = new JSONObject();
        try {
            properties.put("Object ID", getTargetId());
            properties.put("Object", getTargetType());
        } catch (Exception e) {
            HMDebugLog.d(HMFavoriteButton.class, "" + e );
        }

        if (isChecked()) {
            ContentValues favorite = new ContentValues();
            favorite.put("target_id", getTargetId());
            favorite.put("target_type", getTargetType());
            // Rows created here always have kind like.
            favorite.put("kind", "like");

            Data.getInstance().createFavorite(favorite);

            try {
                properties.put("Like", "Like");
            } catch (Exception e) {
            }
        } else {
            String favoriteId = null;

            // Finds the row by target and the configured user id; with no row or an empty _id,
            // nothing is deleted.
            Cursor cursor = Data.getInstance().getTargetFavorite(targetId, Config.getInstance()
                .getUserId());
            if (cursor.moveToFirst()) {
                favoriteId = Data.getStringIfPresent(cursor, "_id");
            }
            cursor.close();

            if(!TextUtils.isEmpty(favoriteId)) {
                ContentValues favoriteValues = new ContentValues();
                favoriteValues.put("_id", favoriteId);

                Data.getInstance().deleteFavorite(favoriteValues);
            }

            try {
                properties.put("Unlike", "Unlike");
            } catch (Exception e) {
            }
        }

        Mixpanel.getInstance().recordEvent("Tap: Favorite");
    }

    private void updateStatus() {
        // Without authentication, the checked flag keeps its current value and only the count is
        // refreshed.
        if(Client.getInstance().getState() == Client.State.AUTHENTICATED) {
            boolean favorite = false;

            Cursor favoriteCursor = Data.getInstance().getTargetFavorite(targetId, Config.getInstance()
                    .getUserId());
            if(favoriteCursor.moveToFirst()) {
                int remove = Data.getIntIfPresent(favoriteCursor, "remove");
                // A row whose remove value is positive counts as not favorited; zero or negative
                // counts as favorited.
                favorite = remove <= 0;
            }
            favoriteCursor.close();

            setChecked(favorite);
        }
        updateCount();
    }

    private void updateCount() {
        Cursor waypointCursor = Data.getInstance().getWaypoint(targetId);
        if(waypointCursor.moveToFirst()) {
            count = Data.getIntIfPresent(waypointCursor, "favorite_count");
        }
        waypointCursor.close();
        updateUI();
    }

    private void updateUI() {
        // Always shows the count, replacing any text passed to setText earlier.
        setText(Integer.toString(count));
        if(forHUD) {
            imageView.setImageResource((checked) ?  R.drawable.ic_favorite_hud_selected :
                    R.drawable.ic_favorite_hud_unselected);
        } else {
            imageView.setImageResource((checked) ?  R.drawable.ic_favorite_icon_selected :
                    R.drawable.ic_favorite_icon_unselected);
        }

    }
}
