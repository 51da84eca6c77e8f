/*
 * A RelativeLayout HUD panel that inflates its own layout, caches its child views, and redraws
 * them from each DroneInfo passed to update: speed, three altitude readings, distance from home,
 * battery, satellite count and an RC signal bar. Altitude fields may carry one of two sentinel
 * values, which become a no-data or loading/offline label instead of a number. Cached last values
 * let several readings skip redundant redraws. The HUD layers button and the SpriteManager's
 * hide-everything callback share hudLayersVisible and settingsPanelOpen to decide the toggle icon
 * and sprite visibility, so setSpriteManager must be called before that button is tapped.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.drones.nano.DroneInfo;
import com.torrorio.android.torrorio.ui.hud.FlightStatus;
import com.torrorio.android.torrorio.ui.hud.SpriteManager;
import com.torrorio.android.torrorio.ui.hud.hivemaggle.HivemaggleCellSelector;
import com.torrorio.hive.Location;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.Locale;

public class DjiTelemetryPanel extends RelativeLayout {
    private static final String TAG = "DjiTelemetry Panel";
    /**
     * Sentinels that update compares the ground and obstruction altitudes against; any other
     * value, including zero or a negative number, is treated as a real reading.
     */
    public static double NO_DATA_VALUE = -999999.0;
    public static double LOADING_VALUE = -999998.0;

    /**
     * Returns false only for the two sentinel values, so 0.0 or -5.0 count as valid.
     */
    public static boolean isValidData(double d) {
        return d != NO_DATA_VALUE && d != LOADING_VALUE;
    }

    private double safeHeight = -1.0;
    /**
     * Last drawn values; they start at -1 so the first real speed, distance, positive battery
     * level or satellite count differs and gets drawn, while later identical readings skip the
     * setText call.
     */
    private double lastSpeed = -1.0;
    private double lastDist = -1.0;
    private int lastBattery = -1;
    private int lastSatellite = -1;
    private ImageView statusIndicator;
    private TextView speedText;
    private TextView altText1, altText2, altText3;
    private ImageView altIcon2, altIcon3;
    private TextView distanceText;
    private TextView batteryText;
    private ImageView batteryIcon;
    private ImageView signalStrengthIndicator;
    private ImageView hudLayersToggle;
    /**
     * The user's layer choice, flipped by the toggle button; it survives while the settings panel
     * is open and is reapplied when that panel closes.
     */
    private boolean hudLayersVisible;
    /**
     * Mirrors the SpriteManager's hide-everything state; while true, toggle taps change only
     * hudLayersVisible, not the icon or the sprites.
     */
    private boolean settingsPanelOpen;
    private SpriteManager spriteManager;
    private TextView satelliteText;
    private Context mContext;
    private Config config;
    private Location homeLocation;
    private double lastTakeOffElevation = -1.0;
    private HivemaggleCellSelector hivemaggleCellSelector;
    /**
     * The one altitude tooltip currently open, or null; its tag is 1, 2 or 3 for the button that
     * opened it, so opening one tooltip closes any other.
     */
    ToolTipView elevationTooltip;
    private Delegate delegate;

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Each constructor stores the context before calling setupUI, because setupUI inflates with
     * mContext; all child views are therefore bound once construction returns.
     */
    public DjiTelemetryPanel(Context context) {
        super(context);
        this.mContext = context;
        setupUI();
    }

    public DjiTelemetryPanel(Context context, AttributeSet paramAttributeSet) {
        super(context, paramAttributeSet);
        this.mContext = context;
        setupUI();
    }

    public DjiTelemetryPanel(Context context, AttributeSet paramAttributeSet, int paramInt) {
        super(context, paramAttributeSet, paramInt);
        this.mContext = context;
        setupUI();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropping the listener stops later hide-everything callbacks from posting work that
        // touches this detached panel; then any animation on the battery icon and the second and
        // third altitude texts is cleared.
        if (this.spriteManager != null) {
            this.spriteManager.setHideEverythingListener(null);
        }
        if (this.batteryIcon != null) {
            this.batteryIcon.clearAnimation();
            this.batteryIcon.setAnimation(null);
        }
        if (this.altText2 != null) {
            this.altText2.clearAnimation();
            this.altText2.setAnimation(null);
        }
        if (this.altText3 != null) {
            this.altText3.clearAnimation();
            this.altText3.setAnimation(null);
        }

        super.onDetachedFromWindow();
    }

    /**
     * Inflating must come first, since every findViewById below looks up views from the
     * dji_telemetry_panel layout just added to this panel.
     */
    private void setupUI() {
        this.config = Config.getInstance();
        inflate(this.mContext, R.layout.dji_telemetry_panel, this);
        this.statusIndicator = ((ImageView) findViewById(R.id.dji_telemetry_panel_flight_status_indicator));
        this.speedText = ((TextView) findViewById(R.id.dji_telemetry_panel_speed));

        this.altText1 = ((TextView) findViewById(R.id.dji_telemetry_panel_altitude1));
        this.altText2 = ((TextView) findViewById(R.id.dji_telemetry_panel_altitude2));
        this.altText3 = ((TextView) findViewById(R.id.dji_telemetry_panel_altitude3));
        this.altIcon2 = ((ImageView) findViewById(R.id.dji_telemetry_panel_altitude_icon2));
        this.altIcon3 = ((ImageView) findViewById(R.id.dji_telemetry_panel_altitude_icon3));

        this.distanceText = ((TextView) findViewById(R.id.dji_telemetry_panel_distance));
        this.batteryText = ((TextView) findViewById(R.id.dji_telemetry_panel_battery_text));
        this.batteryIcon = ((ImageView) findViewById(R.id.dji_telemetry_panel_battery_icon));
        this.satelliteText = ((TextView) findViewById(R.id.dji_telemetry_panel_satellite_text));
        this.signalStrengthIndicator = ((ImageView) findViewById(R.id.dji_telemetry_panel_rc_signal_strength));

        this.hudLayersToggle = ((ImageView) findViewById(R.id.dji_telemetry_panel_hud_layer_button));

        this.hudLayersVisible = true;
        // Each tap flips the flag, but the icon and sprites change only when the settings panel is
        // closed; otherwise the new choice waits for the hide-everything callback. This handler
        // calls spriteManager directly, so it depends on setSpriteManager having run.
        this.hudLayersToggle.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                DjiTelemetryPanel.this.hudLayersVisible = !DjiTelemetryPanel.this.hudLayersVisible;
                if (!DjiTelemetryPanel.this.settingsPanelOpen) {
                    if (DjiTelemetryPanel.this.hudLayersVisible) {
                        DjiTelemetryPanel.this.hudLayersToggle.setImageResource(R.drawable.ic_hud_layers_on);
                    } else {
                        DjiTelemetryPanel.this.hudLayersToggle.setImageResource(R.drawable.ic_hud_layers_off);
                    }
                    DjiTelemetryPanel.this.spriteManager.setSpriteVisibility(DjiTelemetryPanel.this.hudLayersVisible);
                }
            }
        });

        // Placeholders stay until update supplies values; distance keeps "--" until a usable home
        // and drone fix arrive, and battery until a positive level arrives.
        this.speedText.setText("--");
        this.altText1.setText("--");
        this.altText2.setText("--");
        this.altText3.setText("--");
        this.distanceText.setText("--");
        this.batteryText.setText("--");
        this.satelliteText.setText("--");
        // The status starts critical until a caller reports NORMAL or CAUTION through
        // updateFlightStatus.
        updateFlightStatus(FlightStatus.CRITICAL);

        setUpTooltips();
    }

    /**
     * The callback is posted to the application's delay handler rather than run inline, and the
     * view work happens in that posted Runnable. When the panel opens, the toggle shows the off
     * icon whatever the user chose; when it closes, the icon and sprite visibility are restored
     * from hudLayersVisible. Example: the user taps the toggle while the panel is open, making the
     * flag false; on close the off icon stays and the sprites are hidden.
     */
    public void setSpriteManager(final SpriteManager spriteManager) {
        this.spriteManager = spriteManager;
        spriteManager.setHideEverythingListener(new SpriteManager.HideEverythingListener() {
            public void onHideEverything(final boolean everythingHidden) {
                Application.getInstance().getDelayHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        DjiTelemetryPanel.this.settingsPanelOpen = everythingHidden;
                        if (!DjiTelemetryPanel.this.settingsPanelOpen) {
                            if (DjiTelemetryPanel.this.hudLayersVisible) {
                                DjiTelemetryPanel.this.hudLayersToggle.setImageResource(R.drawable.ic_hud_layers_on);
                            } else {
                                DjiTelemetryPanel.this.hudLayersToggle.setImageResource(R.drawable.ic_hud_layers_off);
                            }
                            spriteManager.setSpriteVisibility(DjiTelemetryPanel.this.hudLayersVisible);
                        } else {
                            DjiTelemetryPanel.this.hudLayersToggle.setImageResource(R.drawable.ic_hud_layers_off);
                        }
                    }
                });

            }
        });
    }

    /**
     * Each of the three buttons works as a toggle over the shared elevationTooltip: any open
     * tooltip is removed first, and a new one is shown only if the removed one did not carry this
     * button's tag. Example: tooltip 1 open, tap button 2, then 1 closes and 2 opens; tap button 2
     * again, then 2 closes and none stays open.
     */
    private void setUpTooltips() {
        // Set up tooltip for first altitude (from take off location)
        findViewById(R.id.dji_telemetry_panel_altitude_button1).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isSameTooltipIdentifier = false;
                if (DjiTelemetryPanel.this.elevationTooltip != null) {
                    // The unboxing cast works because every tooltip stored in elevationTooltip is
                    // tagged with an Integer right after it is shown.
                    isSameTooltipIdentifier = ((int) DjiTelemetryPanel.this.elevationTooltip.getTag()) == 1;
                    DjiTelemetryPanel.this.elevationTooltip.remove();
                    DjiTelemetryPanel.this.elevationTooltip = null;
                }
                if (!isSameTooltipIdentifier) {
                    ToolTipRelativeLayout toolTipLayout = (ToolTipRelativeLayout) findViewById(R.id.dji_telemetry_panel_altitude_tooltip);
                    ToolTip toolTip = new ToolTip()
                            .withText(R.string.dji_telemetry_panel_elevation_tooltip1)
                            .withColor(Color.WHITE)
                            .withShadow()
                            .withTextColor(Color.BLACK)
                            .withAnimationType(ToolTip.AnimationType.FROM_TOP);
                    DjiTelemetryPanel.this.elevationTooltip = toolTipLayout.showToolTipForView(toolTip,
                            findViewById(R.id.dji_telemetry_panel_altitude1));
                    DjiTelemetryPanel.this.elevationTooltip.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                        @Override
                        public void onToolTipViewClicked(ToolTipView toolTipView) {
                            // Clearing only the reference means the next button tap opens a new
                            // tooltip rather than treating the tap as a close.
                            DjiTelemetryPanel.this.elevationTooltip = null;
                        }
                    });
                    DjiTelemetryPanel.this.elevationTooltip.setTag(1);
                }

            }
        });

        // Set up tooltip for second altitude (from ground)
        findViewById(R.id.dji_telemetry_panel_altitude_button2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isSameTooltipIdentifier = false;
                if (DjiTelemetryPanel.this.elevationTooltip != null) {
                    // Same toggle logic as the first button, with tag 2 and the tooltip anchored
                    // to the second altitude text.
                    isSameTooltipIdentifier = ((int) DjiTelemetryPanel.this.elevationTooltip.getTag()) == 2;
                    DjiTelemetryPanel.this.elevationTooltip.remove();
                    DjiTelemetryPanel.this.elevationTooltip = null;
                }
                if (!isSameTooltipIdentifier) {
                    ToolTipRelativeLayout toolTipLayout = (ToolTipRelativeLayout) findViewById(R.id.dji_telemetry_panel_altitude_tooltip);
                    ToolTip toolTip = new ToolTip()
                            .withText(R.string.dji_telemetry_panel_elevation_tooltip2)
                            .withColor(Color.WHITE)
                            .withShadow()
                            .withTextColor(Color.BLACK)
                            .withAnimationType(ToolTip.AnimationType.FROM_TOP);
                    DjiTelemetryPanel.this.elevationTooltip = toolTipLayout.showToolTipForView(toolTip,
                            findViewById(R.id.dji_telemetry_panel_altitude2));
                    DjiTelemetryPanel.this.elevationTooltip.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                        @Override
                        public void onToolTipViewClicked(ToolTipView toolTipView) {
                            DjiTelemetryPanel.this.elevationTooltip = null;
                        }
                    });
                    DjiTelemetryPanel.this.elevationTooltip.setTag(2);
                }

            }
        });

        // Set up tooltip for third altitude (from obstructions)
        findViewById(R.id.dji_telemetry_panel_altitude_button3).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isSameTooltipIdentifier = false;
                if (DjiTelemetryPanel.this.elevationTooltip != null) {
                    // Same toggle logic again, with tag 3 and the tooltip anchored to the third
                    // altitude text.
                    isSameTooltipIdentifier = ((int) DjiTelemetryPanel.this.elevationTooltip.getTag()) == 3;
                    DjiTelemetryPanel.this.elevationTooltip.remove();
                    DjiTelemetryPanel.this.elevationTooltip = null;
                }
                if (!isSameTooltipIdentifier) {
                    ToolTipRelativeLayout toolTipLayout = (ToolTipRelativeLayout) findViewById(R.id.dji_telemetry_panel_altitude_tooltip);
                    ToolTip toolTip = new ToolTip()
                            .withText(R.string.dji_telemetry_panel_elevation_tooltip3)
                            .withColor(Color.WHITE)
                            .withShadow()
                            .withTextColor(Color.BLACK)
                            .withAnimationType(ToolTip.AnimationType.FROM_TOP);
                    DjiTelemetryPanel.this.elevationTooltip = toolTipLayout.showToolTipForView(toolTip,
                            findViewById(R.id.dji_telemetry_panel_altitude3));
                    DjiTelemetryPanel.this.elevationTooltip.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                        @Override
                        public void onToolTipViewClicked(ToolTipView toolTipView) {
                            DjiTelemetryPanel.this.elevationTooltip = null;
                        }
                    });
                    DjiTelemetryPanel.this.elevationTooltip.setTag(3);
                }

            }
        });
    }

    public void setStatusIndicatorOnClickListener(OnClickListener onClickListener) {
        this.statusIndicator.setOnClickListener(onClickListener);
    }

    /**
     * Asked on every update call; when it reports offline, a LOADING_VALUE altitude shows the
     * offline text instead of the loading text.
     */
    public interface Delegate {

        public boolean telemetryPanelIsElevationDataOffline();
    }

    /**
     * Any value other than NORMAL or CAUTION, null included, shows the critical drawable, because
     * == comparison on null simply fails both checks.
     */
    public void updateFlightStatus(FlightStatus indicator) {
        if (indicator == FlightStatus.NORMAL) {
            this.statusIndicator.setImageResource(R.drawable.hud_flight_status_indicator_normal);
        } else if (indicator == FlightStatus.CAUTION) {
            this.statusIndicator.setImageResource(R.drawable.hud_flight_status_indicator_caution);
        } else {
            this.statusIndicator.setImageResource(R.drawable.hud_flight_status_indicator_critical);
        }
    }

    /**
     * Each call refreshes every reading from one DroneInfo snapshot. Speed, distance, battery and
     * satellites redraw only on change, altitudes are rewritten on every call, and the signal bar
     * is resized on every call.
     */
    public void update(DroneInfo droneInfo) {

        // speed

        if (droneInfo.speed != this.lastSpeed) {
            this.lastSpeed = droneInfo.speed;
            this.speedText.setText(this.config.speedText(this.lastSpeed));
        }
        String loadingText;
        // With no delegate set, the loading text is always used.
        if (this.delegate != null && delegate.telemetryPanelIsElevationDataOffline()) {
            loadingText = getContext().getString(R.string.dji_telemetry_panel_offline);
        } else {
            loadingText = getContext().getString(R.string.dji_telemetry_panel_loading);
        }
        // altitude
        this.altText1.setText(this.config.distanceText(droneInfo.altitudeFromTakeoff));
        double altitudeFromGround = droneInfo.altitudeFromGround;
        // Sentinel mapping: NO_DATA_VALUE shows the no-data string, LOADING_VALUE shows
        // loadingText, and anything else is formatted through Config.
        if (altitudeFromGround == NO_DATA_VALUE) {
            this.altText2.setText(R.string.dji_telemetry_panel_no_data);
        } else if (altitudeFromGround == LOADING_VALUE) {
            this.altText2.setText(loadingText);
        } else {
            this.altText2.setText(this.config.distanceText(altitudeFromGround));
        }
        // The attached animation doubles as the warning flag. The warning icon and blink are set
        // only when no animation is attached, that is, when flying with a real reading of 2.0 or
        // less. Once that no longer holds, any attached animation is removed and the normal icon
        // restored.
        Animation altIcon2Anim = this.altIcon2.getAnimation();
        // Example: flying at 1.5 raises the warning, 2.0 still does because the check is
        // inclusive, and 2.1, a sentinel or not flying clears it on the next call.
        boolean groundWarning = droneInfo.isFlying
                && altitudeFromGround != LOADING_VALUE
                && altitudeFromGround != NO_DATA_VALUE
                && altitudeFromGround <= 2.0;
        if (groundWarning && altIcon2Anim == null) {
            this.altIcon2.setImageResource(R.drawable.ic_hud_elevation_ground_warning_icon);
            this.altIcon2.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink));
        } else if (!groundWarning && altIcon2Anim != null) {
            this.altIcon2.setImageResource(R.drawable.ic_hud_elevation_ground_icon);
            this.altIcon2.clearAnimation();
            this.altIcon2.setAnimation(null);
        }
        // The obstruction reading follows the same sentinel mapping, and the same
        // animation-as-flag warning scheme, as the ground reading above.
        double altitudeFromObstruction = droneInfo.altitudeFromObstruction;
        if (altitudeFromObstruction == NO_DATA_VALUE) {
            this.altText3.setText(R.string.dji_telemetry_panel_no_data);
        } else if (altitudeFromObstruction == LOADING_VALUE) {
            this.altText3.setText(loadingText);
        } else {
            this.altText3.setText(this.config.distanceText(altitudeFromObstruction));
        }
        Animation altIcon3Anim = this.altIcon3.getAnimation();
        boolean obstructionWarning = droneInfo.isFlying
                && altitudeFromObstruction != LOADING_VALUE
                && altitudeFromObstruction != NO_DATA_VALUE
                && altitudeFromObstruction <= 2.0;
        if (obstructionWarning && altIcon3Anim == null) {
            this.altIcon3.setImageResource(R.drawable.ic_hud_elevation_object_warning_icon);
            this.altIcon3.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink));
        } else if (!obstructionWarning && altIcon3Anim != null) {
            this.altIcon3.setImageResource(R.drawable.ic_hud_elevation_object_icon);
            this.altIcon3.clearAnimation();
            this.altIcon3.setAnimation(null);
        }

        // distance
        float[] distance = new float[1];
        // Home latitude and longitude must lie strictly inside their ranges, and neither the drone
        // nor home may sit at exactly 0,0, which is taken as no fix. When this fails, the distance
        // text keeps its last value, or "--" before any fix.
        if (droneInfo.homeLatitude < 90 && droneInfo.homeLatitude > -90
                && droneInfo.homeLongitude < 180 && droneInfo.homeLongitude > -180
                && (droneInfo.latitude != 0 || droneInfo.longitude != 0)
                && (droneInfo.homeLatitude != 0 || droneInfo.homeLongitude != 0)) {
            android.location.Location.distanceBetween(droneInfo.homeLatitude, droneInfo.homeLongitude, droneInfo.latitude, droneInfo.longitude, distance);
            if (this.lastDist != distance[0]) {
                this.lastDist = distance[0];
                this.distanceText.setText(this.config.distanceText(this.lastDist));
            }
        }
        // battery

        int batteryLevel = droneInfo.batteryLevel;
        // A level of zero or below is ignored, leaving the last text, icon and animation in place.
        if (batteryLevel > 0) {
            if (this.lastBattery != batteryLevel) {
                this.lastBattery = batteryLevel;
                this.batteryText.setText(this.lastBattery + "%");
                // Thresholds are exclusive lower bounds. Example: 60 picks the 75 icon, 26 the 50
                // icon, 8 the 10 icon, and 5 the 0 icon.
                if (this.lastBattery > 75) {
                    this.batteryIcon.setImageResource(R.drawable.ic_hud_battery_100);
                } else if (this.lastBattery > 50) {
                    this.batteryIcon.setImageResource(R.drawable.ic_hud_battery_75);
                } else if (this.lastBattery > 25) {
                    this.batteryIcon.setImageResource(R.drawable.ic_hud_battery_50);
                } else if (this.lastBattery > 10) {
                    this.batteryIcon.setImageResource(R.drawable.ic_hud_battery_25);
                } else if (this.lastBattery > 5) {
                    this.batteryIcon.setImageResource(R.drawable.ic_hud_battery_10);
                } else {
                    this.batteryIcon.setImageResource(R.drawable.ic_hud_battery_0);
                }
                Animation batteryIconAnim = this.batteryIcon.getAnimation();
                // Blinking starts at 25 or below and stops above 25; because this sits inside the
                // change check, it is evaluated only when the level changes.
                if (this.lastBattery <= 25 && batteryIconAnim == null) {
                    this.batteryIcon.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink));
                } else if (this.lastBattery > 25 && batteryIconAnim != null) {
                    this.batteryIcon.clearAnimation();
                    this.batteryIcon.setAnimation(null);
                }

            }

        }

        // satellite

        if (this.lastSatellite != droneInfo.gpsSatelliteCount) {
            this.lastSatellite = (int) droneInfo.gpsSatelliteCount;
            this.satelliteText.setText(String.format(Locale.getDefault(), "%d", this.lastSatellite));
        }

        // signal strength
        if (droneInfo.rcSignalQuality > 0) {
            this.signalStrengthIndicator.setVisibility(View.VISIBLE);
            RelativeLayout rcQualityIconContainer = (RelativeLayout) this.signalStrengthIndicator.getParent();
            int rcQualityIconContainerWidth = rcQualityIconContainer.getWidth();
            RelativeLayout.LayoutParams signalStrengthIndicatorLayoutParams = (LayoutParams) this.signalStrengthIndicator.getLayoutParams();
            signalStrengthIndicatorLayoutParams.width = (int) Math.round(rcQualityIconContainerWidth * (droneInfo.rcSignalQuality / 100.0));
            this.signalStrengthIndicator.setLayoutParams(signalStrengthIndicatorLayoutParams);

        } else {
            this.signalStrengthIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * The location is stored, and forwarded to the cell selector only if one is set.
     */
    public void setHomeLocation(Location homeLocation) {
        this.homeLocation = homeLocation;
        if(hivemaggleCellSelector != null){
            hivemaggleCellSelector.setHomeLocation(homeLocation);
        }
    }
}
