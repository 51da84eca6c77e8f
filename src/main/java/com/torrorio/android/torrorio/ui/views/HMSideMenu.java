/*
 * Runs a slide-in side menu overlay by moving the panel's left margin between a negative offset of
 * three quarters of the screen width (hidden) and zero (shown), either at once or over a 250 ms
 * animation. showMenu refreshes the user header through loadUserInfo before it shows the panel,
 * and hideMenu sets the whole view to GONE once the panel is off-screen. The shared animating flag
 * turns both calls into no-ops while a transition runs. A runnable posted to the application's
 * delay handler clears the flag 300 ms later. Tapping the background closes the menu, and the
 * profile, logout and settings rows navigate or clear login state before closing it.
 */
package com.torrorio.android.torrorio.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.HMNavigation;
import com.torrorio.android.torrorio.ui.notification.InboxActivity;
import com.torrorio.android.torrorio.ui.user.SettingActivity;
import com.torrorio.android.torrorio.ui.user.UserActivity;

public class HMSideMenu extends LinearLayout {
    /**
     * Set from the start of a show or hide until the transition settles; while it is true,
     * showMenu and hideMenu return without doing anything.
     */
    private boolean animating = false;

    public HMSideMenu(Context context) {
        super(context);

        setUpUI();
    }

    public HMSideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        setUpUI();
    }

    public HMSideMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setUpUI();
    }

    public void showMenu(boolean animate) {
        if (!animating) {
            animating = true;
            // Runs on every open, so the header reflects the current login state, for example
            // right after logging out from this menu.
            loadUserInfo();

            final View panel = findViewById(R.id.side_menu_menu_panel);

            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            // A negative left margin pushes the panel off the left edge. Screen width in px is
            // scaled by 0.75: 1080 px gives -810.
            final int margin = (int) (-size.x * 0.75);

            // The view becomes visible before the slide starts so the movement can be seen;
            // hideMenu hides it only after its slide ends.
            setVisibility(View.VISIBLE);

            if (animate) {
                // The Animation is used only as a per-frame clock: interpolatedTime runs from 0 to
                // 1, and margin*(1-t) moves the margin from -810 to 0 on a 1080 px wide screen
                // through layout params, leaving the Transformation untouched.
                Animation slideIn = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        setMenuMargin((int)(margin*(1-interpolatedTime)));
                    }
                };
                slideIn.setDuration(250);
                panel.clearAnimation();
                panel.startAnimation(slideIn);

                // The flag is cleared 300 ms later, a little after the 250 ms slide, so taps
                // during the slide cannot start a second transition.
                Application.getInstance().getDelayHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animating = false;
                    }
                }, 300);
            } else {
                // Without animation the final margin is applied directly and the flag is freed at
                // once.
                setMenuMargin(0);
                animating = false;
            }
        }
    }

    public void hideMenu(boolean animate) {
        if (!animating) {
            animating = true;

            final View panel = findViewById(R.id.side_menu_menu_panel);

            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            // Uses the same offset as showMenu, so the hidden position matches the point showMenu
            // slides in from.
            final int margin = (int) (-size.x * 0.75);

            if (animate) {
                Animation slideIn = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // margin*t moves the margin from 0 to -810 on a 1080 px screen, sliding
                        // the panel out to the left.
                        setMenuMargin((int)(margin*interpolatedTime));
                    }
                };
                slideIn.setDuration(250);
                panel.clearAnimation();
                panel.startAnimation(slideIn);

                Application.getInstance().getDelayHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animating = false;
                        // GONE is set only after the slide, so the panel stays drawn while it
                        // moves out; afterwards the background no longer takes taps.
                        setVisibility(View.GONE);
                    }
                }, 300);
            } else {
                setMenuMargin(margin);
                animating = false;
                setVisibility(View.GONE);
            }
        }

    }

    /**
     * The panel's layout params are cast to LinearLayout.LayoutParams, so the panel must sit
     * directly inside a LinearLayout in the layout. Setting the params again makes the new margin
     * take effect.
     */
    private void setMenuMargin(int margin) {
        RelativeLayout menuPanel = (RelativeLayout) findViewById(R.id.side_menu_menu_panel);
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) menuPanel.getLayoutParams();
        param.leftMargin = margin;
        menuPanel.setLayoutParams(param);
    }

    private void setUpUI() {
        inflate(getContext(), R.layout.side_menu, this);
        // Starts hidden with no animation. animating is still false at this point, so the call
        // runs in full and leaves the view GONE with the panel off-screen.
        hideMenu(false);

        findViewById(R.id.side_menu_background).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu(true);
            }
        });

        findViewById(R.id.side_menu_my_profile).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String userId = Config.getInstance().getUserId();
                String userAccess = Config.getInstance().getUserAccess();

                // A user counts as logged in only when both the stored user id and the access
                // value are non-empty; otherwise the login screen opens instead of the profile.
                if (TextUtils.isEmpty(userAccess) || TextUtils.isEmpty(userId)) {
                    HMNavigation.showLogin((Activity) getContext());
                } else {
                    goToUserProfile();
                }

                // Closes without animation because another screen is being opened.
                hideMenu(false);
            }
        });

        findViewById(R.id.side_menu_logout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout clears both stored credentials, restarts the client and resets the
                // tracking instance; the next showMenu then draws the logged-out header.
                Config.getInstance().setUserId(null);
                Config.getInstance().setUserAccess(null);
                Client.getInstance().restart();
                Mixpanel.resetInstance();

                hideMenu(true);
            }
        });

        findViewById(R.id.side_menu_settings).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSettings();
                hideMenu(false);
            }
        });
    }

    private void goToSettings() {
        Intent intent = new Intent(this.getContext(), SettingActivity.class);
        this.getContext().startActivity(intent);
    }

    /**
     * Passes the stored user id to the profile screen under the "userId" extra.
     */
    private void goToUserProfile() {
        String id = Config.getInstance().getUserId();
        Intent intent = new Intent(this.getContext(), UserActivity.class);
        intent.putExtra("userId", id);
        this.getContext().startActivity(intent);
    }

    private void goToInbox() {
        Intent intent = new Intent(this.getContext(), InboxActivity.class);
        this.getContext().startActivity(intent);
    }

    /**
     * Switches the header between two states. Logged out: the name and logout rows are hidden, the
     * default avatar is shown, and the profile row reads as login. Logged in: those rows are
     * shown, the name is filled from the local user record and the avatar is set for the user.
     */
    private void loadUserInfo() {
        String userId = Config.getInstance().getUserId();
        String userAccess = Config.getInstance().getUserAccess();

        if (TextUtils.isEmpty(userAccess) || TextUtils.isEmpty(userId)) {
            findViewById(R.id.side_menu_name).setVisibility(View.GONE);
            findViewById(R.id.side_menu_logout).setVisibility(View.GONE);
            ((HMAvatarImageView) this.findViewById(R.id.side_menu_avatar)).setDefaultAvatar();
            ((TextView) findViewById(R.id.side_menu_my_profile_text)).setText(R.string.side_menu_login);
        } else {
            String id = Config.getInstance().getUserId();
            if (!TextUtils.isEmpty(id)) {
                findViewById(R.id.side_menu_name).setVisibility(View.VISIBLE);
                findViewById(R.id.side_menu_logout).setVisibility(View.VISIBLE);
                ((TextView) this.findViewById(R.id.side_menu_my_profile_text)).setText(R.string.side_menu_my_media);

                // The name is set only if the user query returns a row, so a missing record leaves
                // the previous text; the cursor is closed in both cases.
                Cursor cursor = Data.getInstance().getUser(id);
                if (cursor.moveToFirst()) {
                    ((TextView) this.findViewById(R.id.side_menu_name)).setText(Data.getStringIfPresent(cursor, "name"));
                }
                cursor.close();

                ((HMAvatarImageView) this.findViewById(R.id.side_menu_avatar)).setUserId(id, 50.0, 50.0);
            }
        }
    }
}
