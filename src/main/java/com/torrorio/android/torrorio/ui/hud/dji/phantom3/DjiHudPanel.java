/*
 * Shows a bottom HUD overlay that slides up from below the screen. It shows details of the
 * selected map sprite or, while an auto-flight mission runs, a panel with a button to stop that
 * mission. Callers feed it state through setSelectedSprite, setHomeLocation and updateWidth. The
 * selection is kept in a field so that it can be shown again after a mission stops. The sprite
 * panel's button opens an AutoFlightSetupPanel dialog set up for an orbit around the sprite, and
 * the HUD stays hidden until that dialog is dismissed. Content changes wait for the exit animation
 * to finish (195 ms plus a 50 ms pad) before the panel enters again, and the context must be an
 * Activity because it is cast to one.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.nano.Building;
import com.torrorio.android.torrorio.drones.autoflight.AutoFlightManager;
import com.torrorio.android.torrorio.drones.autoflight.AutoFlightManagerFactory;
import com.torrorio.android.torrorio.ui.hud.autoflight.AutoFlightSetupPanel;
import com.torrorio.android.torrorio.ui.hud.data.BuildingSpriteData;
import com.torrorio.android.torrorio.ui.hud.data.SpriteData;
import com.torrorio.android.torrorio.utils.DistanceUnit;
import com.torrorio.hive.Location;

public class DjiHudPanel extends FrameLayout {

    /**
     * Enter and exit animation lengths in milliseconds. The exit length plus 50 is also the delay
     * before new content is shown, so the panel is fully hidden and GONE by then.
     */
    private static final int ANIMATION_LENGTH_ENTER = 225;
    private static final int ANIMATION_LENGTH_EXIT = 195;

    /**
     * Real display width in pixels, read only outside the layout editor. updateWidth subtracts
     * from it.
     */
    private int screenWidthPx;
    private int panelMarginPx;
    /**
     * Resting Y of hudPanel, captured once during setup. Both transitions place the panel relative
     * to it.
     */
    private float hudPanelStartingYPosition;

    private Context mContext;
    private Location homeLocation;
    /**
     * Last value passed to setSelectedSprite, stored even while a mission runs, so the stop
     * callback can show it again. Null means nothing is selected.
     */
    private SpriteData currentSelectedSprite;
    /**
     * Non-null only while a setup dialog opened from this panel is showing, so setHomeLocation can
     * forward updates to it.
     */
    private AutoFlightSetupPanel autoFlightSetupPanel;
    private AutoFlightManager autoFlightManager;

    // Views
    private FrameLayout hudPanel;
    private RelativeLayout hudSpritePanel;
    private ImageView     hudSpritePanelIcon;
    private TextView      hudSpritePanelTitle;
    private TextView      hudSpritePanelHeight;
    private TextView      hudSpritePanelType;
    private Button        hudSpritePanelAutoflyButton;
    private RelativeLayout hudAutoflyPanel;
    private TextView       hudAutoflyPanelTitle;
    private TextView       hudAutoflyPanelSubtitle;
    private Button         hudAutoflyPanelButton;

    /**
     * All three constructors store the context and run the same setup with the AutoFlightManager
     * from the factory singleton.
     */
    public DjiHudPanel(Context context) {
        super(context);
        mContext = context;
        setupUI(AutoFlightManagerFactory.getInstance().getAutoFlightManager());
    }

    public DjiHudPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setupUI(AutoFlightManagerFactory.getInstance().getAutoFlightManager());
    }

    public DjiHudPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setupUI(AutoFlightManagerFactory.getInstance().getAutoFlightManager());
    }

    // UI Setup
    private void setupUI(final AutoFlightManager autoFlightManager) {

        this.autoFlightManager = autoFlightManager;

        // In the layout editor the Activity cast and the display query are skipped, leaving
        // screenWidthPx at 0.
        if ( ! isInEditMode() ) {
            Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            screenWidthPx = size.x;
        }

        // Inflating with this view as the root makes the findViewById calls below resolve inside
        // the inflated hud_panel layout.
        inflate(mContext, R.layout.hud_panel, this);

        // View References
        hudPanel                    = findViewById(R.id.hud_panel);
        hudSpritePanel              = findViewById(R.id.hud_panel_sprite_panel);
        hudSpritePanelIcon          = findViewById(R.id.hud_panel_sprite_panel_image);
        hudSpritePanelTitle         = findViewById(R.id.hud_panel_sprite_panel_title);
        hudSpritePanelHeight        = findViewById(R.id.hud_panel_sprite_panel_height);
        hudSpritePanelType          = findViewById(R.id.hud_panel_sprite_panel_type);
        hudSpritePanelAutoflyButton = findViewById(R.id.hud_panel_sprite_panel_autofly_button);
        hudAutoflyPanel             = findViewById(R.id.hud_panel_autofly_panel);
        hudAutoflyPanelTitle        = findViewById(R.id.hud_panel_autofly_panel_title);
        hudAutoflyPanelSubtitle     = findViewById(R.id.hud_panel_autofly_panel_subtitle);
        hudAutoflyPanelButton       = findViewById(R.id.hud_panel_autofly_panel_button);

        // Margins
        panelMarginPx = (int)mContext.getResources().getDimension(R.dimen.dji_sidemap_margin);
        // Both subpanels get identical margins: one margin on the left and bottom, two on the
        // right. They therefore sit in the same place when the active one is swapped.
        FrameLayout.MarginLayoutParams hudSpritePanelMarginParams = (MarginLayoutParams) hudSpritePanel.getLayoutParams();
        hudSpritePanelMarginParams.leftMargin = panelMarginPx;
        hudSpritePanelMarginParams.rightMargin = panelMarginPx * 2;
        hudSpritePanelMarginParams.bottomMargin = panelMarginPx;
        FrameLayout.MarginLayoutParams hudInflightPanelMarginParams = (MarginLayoutParams) hudAutoflyPanel.getLayoutParams();
        hudInflightPanelMarginParams.rightMargin = panelMarginPx * 2;
        hudInflightPanelMarginParams.leftMargin = panelMarginPx;
        hudInflightPanelMarginParams.bottomMargin = panelMarginPx;


        // Save starting y position of hud panel
        hudPanelStartingYPosition = hudPanel.getY();

        // Hide panel off-screen
        hudPanel.setY(hudPanelStartingYPosition + hudPanel.getHeight() * 2);
        hudPanel.setAlpha(0f);

        // Sprite info panel
        hudSpritePanel.setVisibility(GONE);
        // The label is fixed to orbit because the click handler always sets up an orbital flight.
        hudSpritePanelAutoflyButton.setText(R.string.auto_flight_panel_button_orbit);
        setupSpritePanelButton();

        // Autofly panel
        hudAutoflyPanel.setVisibility(GONE);
        hudAutoflyPanelTitle.setText(R.string.auto_flight_panel_orbit_title);
        hudAutoflyPanelSubtitle.setText(R.string.auto_flight_panel_subtitle);
        hudAutoflyPanelButton.setText(R.string.auto_flight_panel_button_stop);
        setupAutoflyPanelButton(autoFlightManager);
    }

    // Setup press action for autofly sprite button
    private void setupSpritePanelButton() {
        // With auto flight disabled, the button is made INVISIBLE rather than GONE, so it keeps
        // its layout space.
        if (Config.getInstance().isFeatureAutoFlightEnabled()) {
            hudSpritePanelAutoflyButton.setVisibility(VISIBLE);
            hudSpritePanelAutoflyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Location   orbitLocation;
                    double     radius;
                    double     altitude;
                    // The selection is read at click time. A sprite with a building orbits the
                    // building's location at a radius reaching its furthest vertex, at its maximum
                    // height. Any other sprite gets a fixed radius of 25 and altitude of 40 around
                    // its own coordinates.
                    Building   building = currentSelectedSprite.getBuilding();

                    if (building != null) {
                        orbitLocation = new Location(building.location.latitude, building.location.longitude);
                        radius = BuildingSpriteData.getDistanceFromCenterToFurthestVertex(building);
                        altitude = building.heightMax;

                    } else {
                        orbitLocation = new Location(currentSelectedSprite.latitude, currentSelectedSprite.longitude);
                        radius = 25.0d;
                        altitude = 40d;
                    }

                    // A new dialog is made on each click. The orbit is applied only once the
                    // dialog reports that it is ready.
                    autoFlightSetupPanel = new AutoFlightSetupPanel();
                    autoFlightSetupPanel.setHomeLocation(homeLocation);
                    autoFlightSetupPanel.setDelegate(new AutoFlightSetupPanel.Delegate() {
                        @Override
                        public void onAutoFlightSetupPanelReady(AutoFlightSetupPanel panel) {
                            panel.setUpOrbitalFlight(orbitLocation, radius, altitude);
                        }

                        @Override
                        public void onAutoFlightSetupPanelDismissed(AutoFlightSetupPanel panel) {
                            // Clearing the reference stops setHomeLocation from forwarding to a
                            // closed dialog. The HUD then slides back in.
                            autoFlightSetupPanel = null;
                            hudPanelEnterTransition();
                        }
                    });
                    autoFlightSetupPanel.show(((Activity)mContext).getFragmentManager(),"autofly");

                    // The HUD slides out while the dialog is open and returns only through the
                    // dismissed callback.
                    hudPanelExitTransition();
                }
            });
        } else {
            hudSpritePanelAutoflyButton.setVisibility(INVISIBLE);
        }
    }

    // Setup press action for "stop autoflight" button
    private void setupAutoflyPanelButton(final AutoFlightManager autoFlightManager) {

        hudAutoflyPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both stop callbacks post their UI work with runOnUiThread, so they work
                // whichever thread calls them.
                autoFlightManager.stopMission(new AutoFlightManager.StopMissionListener() {
                    @Override
                    public void onAutoFlightManagerStopMissionError(final String errorString) {
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Application.getInstance().toast(errorString);
                            }
                        });
                    }

                    @Override
                    public void onAutoFlightManagerMissionStopped() {

                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hudPanelExitTransition();
                            }
                        });

                        // After 245 ms (195 for the exit plus 50), the exit has ended and set the
                        // panel GONE. Once no mission is executing, re-applying the stored
                        // selection then takes the direct set-up-and-enter path. With no
                        // selection, the exit call returns at once.
                        Application.getInstance().getDelayHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setSelectedSprite(currentSelectedSprite);
                            }
                        }, ANIMATION_LENGTH_EXIT + 50);

                    }
                });
            }
        });
    }

    // Set width of hud panel so it doesn't overlap the side map
    public void updateWidth(int sidemapWidth) {
        // Example: a screen of 1920, a side map of 480 and a margin of 16 give 1920 - 480 - 32 =
        // 1408 px.
        int hudPanelWidth = screenWidthPx - sidemapWidth - panelMarginPx * 2;
        ViewGroup.LayoutParams hudPanelLayoutParams = hudPanel.getLayoutParams();
        hudPanelLayoutParams.width = hudPanelWidth;
        hudPanel.setLayoutParams(hudPanelLayoutParams);
    }

    // Called when a map sprite is selected (null if deselect)
    public void setSelectedSprite(final SpriteData spriteData) {
        // The selection is stored before the mission check, so a sprite chosen during a mission is
        // the one shown after the mission stops.
        currentSelectedSprite = spriteData;

        if (autoFlightManager.getExecutingFlightMission() != null) {
            // Animation handled by autofly listener
            return;
        }

        // Null hides the panel. A GONE panel is filled and enters at once. A VISIBLE panel exits
        // first, and the new content enters 245 ms later, after the exit has finished. Any other
        // visibility leaves the panel unchanged.
        if (spriteData == null) {
            hudPanelExitTransition();

        } else if (hudPanel.getVisibility() == GONE) {
            hudSpritePanelSetupAndEnter(spriteData);

        } else if (hudPanel.getVisibility() == VISIBLE) {
            hudPanelExitTransition();
            // The runnable uses the spriteData captured here, not the field.
            Application.getInstance().getDelayHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hudSpritePanelSetupAndEnter(spriteData);
                }
            }, ANIMATION_LENGTH_EXIT + 50);
        }
    }

    // Store home location and pass it on to an open setup panel
    public void setHomeLocation(Location location) {
        // Kept so that later setup dialogs can be given it.
        homeLocation = location;

        if (autoFlightSetupPanel != null) {
            autoFlightSetupPanel.setHomeLocation(location);
        }
    }

    // Set up sprite panel UI and animate it in
    private void hudSpritePanelSetupAndEnter(SpriteData spriteData) {
        // Icon
        if (spriteData.getIconResourceId() > 0) {
            // A resource id of 0 or less means no icon, so the image is cleared and the previous
            // sprite's icon does not linger.
            hudSpritePanelIcon.setImageResource(spriteData.getIconResourceId());
        } else {
            hudSpritePanelIcon.setImageBitmap(null);
        }

        // Type
        if (spriteData.getTypeStringId() > 0) {
            // The same rule applies to the type label: an id of 0 or less clears the text.
            hudSpritePanelType.setText(spriteData.getTypeStringId());
        } else {
            hudSpritePanelType.setText(null);
        }

        // Height
        Building buildingObj = spriteData.getBuilding();
        if (buildingObj == null) {
            // A building that just has base defaults filled in
            buildingObj = new Building();
        }

        // Converted to feet from the exact meter value, then rounded. For example, 12.6 m is
        // about 41.34 ft, shown as 41.
        double height = buildingObj.heightMax;
        // A height of 0 or less, including the default Building, hides the label with INVISIBLE so
        // the layout keeps its shape.
        if (buildingObj.heightMax > 0) {
            hudSpritePanelHeight.setVisibility(VISIBLE);
            hudSpritePanelHeight.setText(String.format(mContext.getString(R.string.dji_hud_panel_height), Math.round(DistanceUnit.convert(height, DistanceUnit.METER, DistanceUnit.FOOT))));
        } else {
            hudSpritePanelHeight.setVisibility(INVISIBLE);
        }

        // Title
        if (TextUtils.equals(spriteData.name, "null") || TextUtils.isEmpty(spriteData.name)) {
            hudSpritePanelTitle.setVisibility(INVISIBLE);
        } else {
            hudSpritePanelTitle.setVisibility(VISIBLE);
            hudSpritePanelTitle.setText(spriteData.name);
        }

        // Animate panel in
        hudPanelEnterTransition();
    }

    // Animate hud panel in
    private void hudPanelEnterTransition() {
        // Height and resting Y are read when the transition is called and captured by the
        // listener.
        final int hudPanelUIHeight = hudPanel.getHeight();
        final float hudPanelYPosition = hudPanelStartingYPosition;


        // Moves the panel up by twice its height while it fades in. The start listener first puts
        // it twice its height below rest at alpha 0. Example: with a height of 200 and a rest Y of
        // 800, it starts at 1200 and ends at 800.
        hudPanel.animate()
                .translationYBy(hudPanelUIHeight * -2)
                .alpha(1f)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(ANIMATION_LENGTH_ENTER)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // Show only the active panel
                        final boolean isExecutingMission = autoFlightManager.getExecutingFlightMission() != null;
                        // Exactly one subpanel is shown, chosen by mission state when the
                        // animation starts: the autofly panel during a mission, the sprite panel
                        // otherwise.
                        hudAutoflyPanel.setVisibility(isExecutingMission ? VISIBLE : GONE);
                        hudSpritePanel.setVisibility(!isExecutingMission ? VISIBLE : GONE);
                        hudPanel.setVisibility(VISIBLE);
                        hudPanel.setAlpha(0f);
                        hudPanel.setY(hudPanelYPosition + hudPanelUIHeight * 2);
                    }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Snap panel to its resting position when the animation completes
                        hudPanel.setY(hudPanelYPosition);
                    }
                    @Override
                    public void onAnimationCancel(Animator animator) { }
                    @Override
                    public void onAnimationRepeat(Animator animator) { }}
                )
                .start();
    }

    // Animate hud panel out
    private void hudPanelExitTransition() {

        // The early return makes repeated hide calls harmless, such as a deselect while the panel
        // is already hidden.
        if (hudPanel.getVisibility() == GONE) {
            return; // Is already hidden
        }

        final int hudPanelUIHeight = hudPanel.getHeight();
        final float hudPanelYPosition = hudPanelStartingYPosition;

        // Mirrors the enter transition: it moves down by twice the height, fades to 0 and speeds
        // up, over a shorter time.
        hudPanel.animate()
                .translationYBy(hudPanelUIHeight * 2)
                .alpha(0f)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(ANIMATION_LENGTH_EXIT)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // Starting point for reverse enter animation
                        hudPanel.setAlpha(1f);
                        hudPanel.setY(hudPanelYPosition);
                    }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Hide panel off-screen
                        hudPanel.setY(hudPanelYPosition + hudPanelUIHeight * 2);
                        // GONE is the state setSelectedSprite checks to decide whether it can
                        // enter directly.
                        hudPanel.setVisibility(GONE);
                    }
                    @Override
                    public void onAnimationCancel(Animator animator) { }
                    @Override
                    public void onAnimationRepeat(Animator animator) { }}
                )
                .start();
    }
}
