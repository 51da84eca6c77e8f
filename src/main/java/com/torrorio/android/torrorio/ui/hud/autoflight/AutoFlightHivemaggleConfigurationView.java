/*
 * A slider panel for a flight mission over one cell quadrant. The path and mission do not exist
 * until setHivemaggleCellQuadrant creates them. That call then runs updateUI, which pushes the
 * path altitude, mission speed and gimbal pitch into the three seek bars. Dragging a slider writes
 * its value into the path or mission as soon as the progress changes. Releasing it calls
 * missionChanged, which refreshes the informational view and notifies the delegate. Sliders work
 * in feet, mph and positive degrees, while the models hold meters and negated pitch, so each
 * listener and updateUI converts in both directions.
 */
package com.torrorio.android.torrorio.ui.hud.autoflight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.hivemaggle.HivemaggleCellQuadrant;
import com.torrorio.android.torrorio.drones.autoflight.AutoFlightManager;
import com.torrorio.android.torrorio.drones.autoflight.AutoFlightManagerFactory;
import com.torrorio.android.torrorio.drones.autoflight.FlightMission;
import com.torrorio.android.torrorio.drones.autoflight.FlightPathValidator;
import com.torrorio.android.torrorio.drones.autoflight.HivemaggleFlightMission;
import com.torrorio.android.torrorio.drones.autoflight.HivemaggleFlightPath;
import com.torrorio.android.torrorio.ui.views.HMSeekBar;
import com.torrorio.android.torrorio.utils.DistanceUnit;

public class AutoFlightHivemaggleConfigurationView extends LinearLayout implements AutoFlightConfigurationView {
    // Models
    private AutoFlightManager autoFlightManager;
    /**
     * Both stay null until setHivemaggleCellQuadrant runs, which is why every slider listener and
     * missionChanged check for null before using them.
     */
    private HivemaggleFlightPath hivemaggleFlightPath;
    private HivemaggleFlightMission hivemaggleFlightMission;

    // Views
    private TextView altitudeValue;
    private TextView altitudeSafeValue;
    private HMSeekBar altitudeSeek;
    private TextView speedValue;
    private HMSeekBar speedSeek;
    private TextView pitchValue;
    private HMSeekBar pitchSeek;
    /**
     * Created in setupUI but not added to this layout; callers get it through
     * getInformationalView, and it is refreshed by updateUI and missionChanged.
     */
    private AutoFlightHivemaggleInformationalView informationalView;

    // Delegate callback
    private Delegate delegate;

    private static final int DEFAULT_ABOVE_GROUND_HEIGHT_FT = 263;

    public AutoFlightHivemaggleConfigurationView(Context context) {
        super(context);
        if (!isInEditMode()) {
            setupUI();
        }
    }

    public AutoFlightHivemaggleConfigurationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setupUI();
        }
    }

    public AutoFlightHivemaggleConfigurationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            setupUI();
        }
    }

    /**
     * Creates a HivemaggleFlightPath that represents the quadrant, a mission for it,
     * and refreshes the sliders from them.
     *
     * @param hivemaggleCellQuadrant The quadrant to fly.
     */
    public void setHivemaggleCellQuadrant(HivemaggleCellQuadrant hivemaggleCellQuadrant) {
        // Each call replaces both objects, so edits made to the previous path or mission are
        // dropped and the sliders are reset from the new ones.
        hivemaggleFlightPath = new HivemaggleFlightPath(hivemaggleCellQuadrant);
        hivemaggleFlightMission = new HivemaggleFlightMission(hivemaggleFlightPath);
        updateUI();
    }

    private void setupUI() {
        inflate(getContext(), R.layout.auto_flight_hivemaggle_configuration_view, this);

        // Must be fetched before the speed and pitch seek bars are set up, because their ranges
        // come from this manager's limits.
        autoFlightManager = AutoFlightManagerFactory.getInstance().getAutoFlightManager();

        informationalView = new AutoFlightHivemaggleInformationalView(getContext());

        altitudeValue = findViewById(R.id.auto_flight_hivemaggle_altitude_value);
        altitudeSafeValue = findViewById(R.id.auto_flight_hivemaggle_altitude_safe_value);
        altitudeSeek = findViewById(R.id.auto_flight_hivemaggle_altitude_seek);
        altitudeSeek.setupTickMarks(AutoFlightSetupPanel.MIN_HEIGHT_FEET,
                AutoFlightSetupPanel.MAX_HEIGHT_FEET,
                11,
                10,
                "'",
                HMSeekBar.Measurement.LINEAR);
        altitudeSeek.setOnSeekBarChangeListener(new HMSeekBar.OnSeekBarChangeListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(double progress, boolean fromUser) {
                // The user has dragged the slider.  Update the altitude value and
                // the hivemaggleFlightPath's altitude (if it's been set)
                int altitudeFromGroundFeet = (int) Math.round(progress);
                // The label shows the raw progress, but the path receives the rounded whole-foot
                // value in meters; for example, a progress of 100.4 stores 100 ft, which is 30.48
                // m.
                altitudeValue.setText(String.format(getContext().getString(R.string.auto_flight_hivemaggle_altitude_value_format),
                        progress));
                if (hivemaggleFlightPath != null) {
                    hivemaggleFlightPath.setAltitude(DistanceUnit.convert(altitudeFromGroundFeet,
                            DistanceUnit.FOOT,
                            DistanceUnit.METER));
                }
            }

            @Override
            public void onStopTrackingTouch() {
                missionChanged();
            }
        });

        speedValue = findViewById(R.id.auto_flight_hivemaggle_speed_value);
        speedSeek = findViewById(R.id.auto_flight_hivemaggle_speed_seek);
        // The manager's maximum is converted from meters to miles and multiplied by 3600, giving
        // mph from a per-second rate; for example, 10 becomes about 0.00621 mi × 3600 ≈ 22.4 mph.
        double maxSpeedMph = 3600.0 * DistanceUnit.convert(autoFlightManager.getMaxAutoFlightSpeed(), DistanceUnit.METER, DistanceUnit.MILE);
        speedSeek.setupTickMarks(0, maxSpeedMph, 12, 3, "mph", HMSeekBar.Measurement.LINEAR);
        speedSeek.setOnSeekBarChangeListener(new HMSeekBar.OnSeekBarChangeListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(double progress, boolean fromUser) {
                // The user has dragged the slider.  Update the speed value and
                // the hivemaggleFlightMission speed.
                double mphSpeed = (int)Math.round(progress);
                // Speed is rounded to a whole mph before it is shown or stored, so a progress of
                // 17.6 shows and sets 18.0.
                speedValue.setText(String.format(getContext().getString(R.string.auto_flight_hivemaggle_speed_value_format),
                        mphSpeed));
                if (hivemaggleFlightMission != null) {
                    hivemaggleFlightMission.setSpeedMph(mphSpeed);
                }
            }

            @Override
            public void onStopTrackingTouch() {
                missionChanged();
            }
        });

        pitchValue = findViewById(R.id.auto_flight_hivemaggle_pitch_value);
        pitchSeek = findViewById(R.id.auto_flight_hivemaggle_pitch_seek);
        // The range runs from the skyward maximum down to the negated groundward maximum, and
        // slider values are the negation of the mission's gimbal pitch; for example, a slider
        // value of 30 is stored as -30, and updateUI turns -30 back into 30.
        pitchSeek.setupTickMarks(autoFlightManager.getSkywardGimbalPitchMax(),
                -1 * autoFlightManager.getGroundwardGimbalPitchMax(),
                10,
                5,
                "deg",
                HMSeekBar.Measurement.LINEAR);
        pitchSeek.setOnSeekBarChangeListener(new HMSeekBar.OnSeekBarChangeListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(double progress, boolean fromUser) {
                // The user has dragged the slider.  Update the pitch value and
                // the hivemaggleFlightMission gimbal pitch. (-1 since the GPP value is
                // negated)
                int pitch = (int)Math.round(progress);
                pitchValue.setText(String.format(getContext().getString(R.string.auto_flight_hivemaggle_pitch_value_format),
                                                 pitch));
                if (hivemaggleFlightMission != null) {
                    hivemaggleFlightMission.setGimbalPitch(-1.0 * pitch);
                }
            }

            @Override
            public void onStopTrackingTouch() {
                missionChanged();
            }
        });
    }

    // Updates the UI based on the current state of the hivemaggleFlightPath and hivemaggleFlightMission.
    // Called after the mission or path is changed.
    //
    private void updateUI() {
        // Relies on both the path and the mission being non-null, which holds because the only
        // caller assigns them just before. The altitude is converted from meters to feet and
        // rounded, so 30.48 m sets the slider to 100.
        altitudeSeek.setSeekBarValue(Math.round(DistanceUnit.convert(hivemaggleFlightPath.getAltitude(),
                DistanceUnit.METER,
                DistanceUnit.FOOT)));
        speedSeek.setSeekBarValue(hivemaggleFlightMission.getSpeedMph()); // mile/hr
        pitchSeek.setSeekBarValue(-1 * hivemaggleFlightMission.getGimbalPitch()); // want them positive in display, but neg in GPP
        if (informationalView != null) {
            informationalView.updateUI(hivemaggleFlightMission);
        }
    }

    // Called by each slider seek bar change listener when the view "drag ends"
    private void missionChanged() {
        // Before any quadrant is set, releasing a slider does nothing at all: the informational
        // view is not refreshed and the delegate is not called.
        if (hivemaggleFlightMission == null) {
            return;
        }
        informationalView.updateUI(hivemaggleFlightMission);
        if (delegate != null) {
            // Passes this view so the delegate can read the edited mission through
            // getFlightMission.
            delegate.onAutoFlightConfigurationViewFlightMissionChanged(this);
        }
    }

    // AutoFlightConfigurationView Interface
    //

    @Override
    public FlightMission getFlightMission() {
        // Returns null until setHivemaggleCellQuadrant has been called.
        return hivemaggleFlightMission;
    }

    @Override
    public @StringRes int getTitleResourceId() {
        return R.string.auto_flight_hivemaggle_title;
    }

    @Override
    public View getInformationalView() {
        return informationalView;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void setFlightPathValidationResult(FlightPathValidator.ValidationResult flightPathValidationResult) {
        // A null result clears the safe-altitude label instead of showing a stale value.
        if (flightPathValidationResult == null) {
            altitudeSafeValue.setText("");
        } else {
            // Rounds up after the meters-to-feet conversion, so the shown safe altitude is never
            // below the computed one; 30 m is 98.43 ft and is shown as 99.
            double safeValueFeet = Math.ceil(DistanceUnit.convert(flightPathValidationResult.overallSafeAltitude,
                    DistanceUnit.METER, DistanceUnit.FOOT));
            altitudeSafeValue.setText(String.format(getContext().getString(R.string.auto_flight_hivemaggle_altitude_safe_value_format),
                    safeValueFeet));
        }
    }

    @Override
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }
}
