/*
 * Shows the orbit's linear speed in mph. The layout is inflated once at construction, outside edit
 * mode. The orbital configuration view calls updateUI, which reads the mission's speed, converts
 * it and formats it into the single text view.
 */
package com.torrorio.android.torrorio.ui.hud.autoflight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.drones.autoflight.OrbitalFlightMission;
import com.torrorio.android.torrorio.utils.DistanceUnit;

public class AutoFlightOrbitalInformationalView extends LinearLayout {
    private TextView speedTextView;

    public AutoFlightOrbitalInformationalView(Context context) {
        super(context);
        if (!isInEditMode()) {
            setUpUI();
        }
    }

    public AutoFlightOrbitalInformationalView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        if (!isInEditMode()) {
            setUpUI();
        }
    }

    public AutoFlightOrbitalInformationalView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        if (!isInEditMode()) {
            setUpUI();
        }
    }

    private void setUpUI() {
        inflate(getContext(), R.layout.auto_flight_orbital_informational_view, this);
        speedTextView = findViewById(R.id.auto_flight_orbital_informational_view_speed);
    }

    public void updateUI(OrbitalFlightMission orbitalFlightMission) {
        double speedInMetersPerSecond = orbitalFlightMission.getLinearSpeed();
        // Converts the meters to miles and multiplies by 3600 to turn a per-second rate into mph;
        // for example, 5 m/s is about 0.00311 mi × 3600 ≈ 11.2 mph.
        double speedInMilesPerHour = 3600.0 * DistanceUnit.convert(speedInMetersPerSecond, DistanceUnit.METER, DistanceUnit.MILE);
        String speedFormat = getContext().getString(R.string.auto_flight_oribital_speed_format);
        speedTextView.setText(String.format(speedFormat, speedInMilesPerHour));
    }
}
