/*
 * A slider panel for an orbit mission. It builds its path and mission at construction with a
 * default of 60 seconds per orbit. Altitude, radius and time sliders write into them while being
 * dragged, and the direction toggle sets clockwise or counter-clockwise. Releasing a slider calls
 * missionChanged, which refreshes the informational view and notifies the delegate. setParameters
 * loads the centre, radius and altitude in meters and then runs updateUI to move the sliders to
 * match. Changing the radius also raises or lowers the time slider's minimum through the manager,
 * so the seconds per orbit depend on the radius.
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
import com.torrorio.android.torrorio.drones.autoflight.AutoFlightManager;
import com.torrorio.android.torrorio.drones.autoflight.AutoFlightManagerFactory;
import com.torrorio.android.torrorio.drones.autoflight.FlightMission;
import com.torrorio.android.torrorio.drones.autoflight.FlightPathValidator;
import com.torrorio.android.torrorio.drones.autoflight.OrbitalFlightMission;
import com.torrorio.android.torrorio.drones.autoflight.OrbitalFlightPath;
import com.torrorio.android.torrorio.ui.views.HMSeekBar;
import com.torrorio.android.torrorio.ui.views.HMToggle;
import com.torrorio.android.torrorio.utils.DistanceUnit;
import com.torrorio.hive.Location;

public class AutoFlightOrbitalConfigurationView extends LinearLayout implements AutoFlightConfigurationView {
    // Models
    private AutoFlightManager autoFlightManager;
    /**
     * Both are created in setUpUI, so outside edit mode they are never null; setParameters changes
     * this same path rather than replacing it.
     */
    private OrbitalFlightPath orbitalFlightPath;
    private OrbitalFlightMission orbitalFlightMission;

    // Views
    private TextView altitudeValueTextView;
    private TextView altitudeSafeValueTextView;
    private HMSeekBar altitudeSeek;
    private TextView radiusValueTextView;
    private HMSeekBar radiusSeek;
    private TextView timeValueTextView;
    private HMSeekBar timeSeek;
    private AutoFlightOrbitalInformationalView informationalView;
    private HMToggle directionIsClockwiseToggle;

    // Delegate callback
    private Delegate delegate;

    private static final int MAX_TIME_TO_ORBIT_SECONDS = 300;
    /**
     * 60 seconds is applied to the new mission at construction; 300 seconds is the top of the time
     * slider.
     */
    private static final int DEFAULT_TIME_TO_ORBIT_SECONDS = 60;

    public AutoFlightOrbitalConfigurationView(Context context) {
        super(context);
        if (!isInEditMode()) {
            setUpUI();
        }
    }

    public AutoFlightOrbitalConfigurationView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        if (!isInEditMode()) {
            setUpUI();
        }
    }

    public AutoFlightOrbitalConfigurationView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        if (!isInEditMode()) {
            setUpUI();
        }
    }

    private void setUpUI() {
        inflate(getContext(), R.layout.auto_flight_orbital_configuration_view, this);

        // Built before any slider listener is attached, so the listeners and missionChanged can
        // use these objects without null checks.
        orbitalFlightPath = new OrbitalFlightPath();
        orbitalFlightMission = new OrbitalFlightMission(orbitalFlightPath);
        orbitalFlightMission.setSecondsPerOrbit(DEFAULT_TIME_TO_ORBIT_SECONDS);

        // Supplies the radius limits and the per-radius minimum orbit time that the radius slider
        // uses.
        autoFlightManager = AutoFlightManagerFactory.getInstance().getAutoFlightManager();

        informationalView = new AutoFlightOrbitalInformationalView(getContext());

        altitudeSeek = findViewById(R.id.auto_flight_orbital_altitude_seek);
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
                final int altitudeFromGroundFeet = (int) Math.round(progress);
                altitudeValueTextView.setText(String.format(getContext().getString(R.string.auto_flight_oribital_altitude_value_format),
                        progress));
                // The label uses the raw progress, but the path gets the whole-foot value in
                // meters; for example, 200.3 stores 200 ft, which is 60.96 m.
                orbitalFlightPath.setAltitude(DistanceUnit.convert(altitudeFromGroundFeet,
                        DistanceUnit.FOOT,
                        DistanceUnit.METER));
            }

            @Override
            public void onStopTrackingTouch() {
                missionChanged();
            }
        });
        altitudeValueTextView = findViewById(R.id.auto_flight_orbital_altitude_value);
        altitudeSafeValueTextView = findViewById(R.id.auto_flight_orbital_altitude_safe_value);

        timeSeek = findViewById(R.id.auto_flight_orbital_time_seek);
        // The range runs from 0 to 300 seconds; the third argument works out to 300 / 30 + 1 = 11.
        timeSeek.setupTickMarks(0,
                MAX_TIME_TO_ORBIT_SECONDS,
                MAX_TIME_TO_ORBIT_SECONDS / 30 + 1,
                10,
                "s",
                HMSeekBar.Measurement.LINEAR);
        timeSeek.setOnSeekBarChangeListener(new HMSeekBar.OnSeekBarChangeListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(double progress, boolean fromUser) {
                // Truncates rather than rounds, unlike the other sliders, so 59.9 becomes 59.
                final double timeInSeconds = (int) progress;
                timeValueTextView.setText(String.format(getContext().getString(R.string.auto_flight_oribital_time_value_format),
                        timeInSeconds));
                orbitalFlightMission.setSecondsPerOrbit(timeInSeconds);
            }

            @Override
            public void onStopTrackingTouch() {
                missionChanged();
            }
        });
        timeValueTextView = findViewById(R.id.auto_flight_orbital_time_value);

        radiusSeek = findViewById(R.id.auto_flight_orbital_radius_seek);
        // Both limits are floored after converting to feet, so the slider's lower end can fall
        // just below the manager's minimum; the clamp in the radius listener corrects that.
        double minRadiusFeet = Math.floor(DistanceUnit.convert(autoFlightManager.getOrbitalMinimumRadius(),
                DistanceUnit.METER,
                DistanceUnit.FOOT));
        double maxRadiusFeet = Math.floor(DistanceUnit.convert(autoFlightManager.getOrbitalMaximumRadius(),
                DistanceUnit.METER,
                DistanceUnit.FOOT));
        radiusSeek.setupTickMarks(minRadiusFeet,
                maxRadiusFeet,
                11,
                10,
                "'",
                HMSeekBar.Measurement.LOGARITHMIC);
        radiusSeek.setOnSeekBarChangeListener(new HMSeekBar.OnSeekBarChangeListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(double progress, boolean fromUser) {
                final double radius = (int)Math.round(progress);
                double meterRadius = DistanceUnit.convert(radius, DistanceUnit.FOOT, DistanceUnit.METER);
                // Clamps in meters to the manager's limits; for example, a 5 m minimum floors to
                // 16 ft, 16 ft is 4.877 m, and this raises it back to 5 m, shown as about 16.4 ft.
                meterRadius = Math.max(autoFlightManager.getOrbitalMinimumRadius(), Math.min(autoFlightManager.getOrbitalMaximumRadius(), meterRadius));
                radiusValueTextView.setText(String.format(getContext().getString(R.string.auto_flight_oribital_radius_value_format),
                        DistanceUnit.convert(meterRadius, DistanceUnit.METER, DistanceUnit.FOOT)));
                // The path's radius is set before the minimum time is asked for, because the
                // manager computes that minimum from this path.
                orbitalFlightPath.setRadius(meterRadius);
                // since the minimum time to orbit is a function of radius, let the time seek bar
                // know the new minimum values as the radius changes.
                timeSeek.updateMinimumValue(autoFlightManager.getMinimumTimeToOrbit(orbitalFlightPath));
            }

            @Override
            public void onStopTrackingTouch() {
                missionChanged();
            }
        });
        radiusValueTextView = findViewById(R.id.auto_flight_orbital_radius_value);

        directionIsClockwiseToggle = findViewById(R.id.auto_flight_orbital_direction_toggle);
        directionIsClockwiseToggle.setOnCheckedChangeListener(new HMToggle.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(HMToggle toggle, boolean isChecked) {
                // Only the mission's direction changes here; neither the informational view nor
                // the delegate is notified until a slider is next released.
                orbitalFlightMission.setIsClockwiseDirection(isChecked);
            }
        });
    }

    // Called by each slider seek bar change listener when the view "drag ends"
    private void missionChanged() {
        informationalView.updateUI(orbitalFlightMission);
        if (delegate != null) {
            delegate.onAutoFlightConfigurationViewFlightMissionChanged(this);
        }
    }

    /**
     * Update the slider values based on the current state of the orbitalFlightPath
     * and orbitalFlightMission.
     */
    private void updateUI() {
        // Path values are held in meters and are rounded to whole feet for the sliders; for
        // example, 60.96 m sets 200.
        altitudeSeek.setSeekBarValue(Math.round(DistanceUnit.convert(orbitalFlightPath.getAltitude(),
                DistanceUnit.METER,
                DistanceUnit.FOOT)));
        radiusSeek.setSeekBarValue(Math.round(DistanceUnit.convert(orbitalFlightPath.getRadius(),
                DistanceUnit.METER,
                DistanceUnit.FOOT)));
        timeSeek.setSeekBarValue(orbitalFlightMission.getSecondsPerOrbit());
        // Copies the mission's direction to the toggle, then refreshes the speed shown in the
        // informational view.
        directionIsClockwiseToggle.setChecked(orbitalFlightMission.getIsClockwiseDirection());
        informationalView.updateUI(orbitalFlightMission);
    }

    /**
     * radius and altitude are treated as meters, since updateUI converts them from meters to feet;
     * the path is updated first because updateUI reads from it.
     */
    public void setParameters(Location center, double radius, double altitude) {
        orbitalFlightPath.setCenter(center);
        orbitalFlightPath.setRadius(radius);
        orbitalFlightPath.setAltitude(altitude);
        updateUI();
    }

    /// AutoFlightConfigurationView Interface
    ///

    @Override
    public FlightMission getFlightMission() {
        // Always the single mission created in setUpUI, so the delegate sees the slider edits in
        // the same object.
        return orbitalFlightMission;
    }

    @Override
    public @StringRes int getTitleResourceId() {
        return R.string.auto_flight_oribital_title;
    }

    @Override
    public View getInformationalView() {
        return informationalView;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void setFlightPathValidationResult(FlightPathValidator.ValidationResult flightPathValidationResult) {
        if (flightPathValidationResult == null) {
            altitudeSafeValueTextView.setText("");
        } else {
            // Rounding up after converting to feet keeps the shown safe altitude at or above the
            // computed value; 30 m is 98.43 ft and is shown as 99.
            double safeValueFeet = Math.ceil(DistanceUnit.convert(flightPathValidationResult.overallSafeAltitude, DistanceUnit.METER, DistanceUnit.FOOT));
            altitudeSafeValueTextView.setText(String.format(getContext().getString(R.string.auto_flight_oribital_altitude_safe_value_format),
                    safeValueFeet));
        }
    }

    @Override
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }
}
