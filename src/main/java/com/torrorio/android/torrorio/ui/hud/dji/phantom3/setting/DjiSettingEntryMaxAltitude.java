/*
 * Edits the aircraft's maximum flight height through a numeric text field shown in the user's
 * preferred unit. onUIUpdate queues a read of the height in meters, stores it in currentValue and
 * displays it converted and truncated to a whole number. When the input changes, the listener
 * converts the entry back to whole meters and queues a write only if it differs from currentValue.
 * A successful write updates currentValue. Input that cannot be parsed just restores the displayed
 * value from currentValue.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3.setting;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.CommandQueue;
import com.torrorio.android.torrorio.ui.views.HudSettingInput;
import com.torrorio.android.torrorio.ui.views.HudSettingListener;
import com.torrorio.android.torrorio.utils.DistanceUnit;
import com.torrorio.android.torrorio.utils.UnitSystem;

import dji.sdk.FlightController.DJIFlightController;
import dji.sdk.FlightController.DJIFlightLimitation;
import dji.sdk.Products.DJIAircraft;
import dji.sdk.SDKManager.DJISDKManager;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIError;

import java.util.Locale;

public class DjiSettingEntryMaxAltitude extends HudSettingInput {

    /**
     * Holds the last height in meters that was read from or successfully written to the flight
     * controller; it is 0 until the first read or write succeeds.
     */
    private float currentValue;

    public DjiSettingEntryMaxAltitude(Context context) {
        super(context);
    }

    public DjiSettingEntryMaxAltitude(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DjiSettingEntryMaxAltitude(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onUIUpdate() {
        super.onUIUpdate();
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                DJIFlightController flightController = ((DJIAircraft) DJISDKManager.getInstance().getDJIProduct()).getFlightController();
                DJIFlightLimitation flightLimitation = flightController.getFlightLimitation();
                flightLimitation.getMaxFlightHeight(new DJIBaseComponent.DJICompletionCallbackWith<Float>() {
                    @Override
                    public void onSuccess(Float height) {
                        currentValue = height;
                        // The (int) cast drops the fraction, so a converted 393.7 is shown as 393.
                        updateText(String.format(Locale.getDefault(), "%d", (int) Config.getInstance().meterToPreferredUnit(height)));
                        onFinished(id, true);
                    }

                    @Override
                    public void onFailure(DJIError djiError) {
                        onFinished(id, false);
                    }
                });
            }
        });
    }

    @Override
    protected void onSetUpUI(AttributeSet attributeSet) {
        super.onSetUpUI(attributeSet);
        // Number-class input accepts digits only, with no sign or decimal point.
        inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Keeps the keyboard from taking over the whole screen.
        inputView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

        // The label resource is a format string, and its placeholder is filled with the short unit
        // name for the current unit system.
        String label = getContext().getString(R.string.dji_setting_drone_settings_label1_2);
        String unit = getContext().getString(Config.getInstance().getUnitSystem() == UnitSystem.Imperial ? R.string.feet_short
                : R.string.meter_short);

        setLabel(String.format(label, unit));
        setListener(new HudSettingListener() {
            @Override
            public void onChanged() {
                float value;
                try {
                    // Empty or non-numeric text throws NumberFormatException and becomes NaN,
                    // which the check below treats as invalid.
                    value = Float.parseFloat(getText().toString());
                } catch (NumberFormatException e) {
                    value = Float.NaN;
                }
                // Invalid input restores the last known value
                if (Float.isNaN(value)) {
                    value = currentValue;
                    updateText(String.format(Locale.getDefault(), "%d", (int) Config.getInstance().meterToPreferredUnit(value)));
                    return;
                }

                // Only a value that differs from currentValue, in whole meters as sent, is sent to the drone.
                float meters = Math.round(Config.getInstance().getUnitSystem() == UnitSystem.Imperial ? DistanceUnit.convert(value, DistanceUnit.FOOT, DistanceUnit.METER) : value);
                // Example with imperial units: with currentValue at 120, an entry of 393 feet
                // converts to about 119.8 meters, which rounds to 120, so nothing is sent.
                if (meters != currentValue) {
                    // Passes the value as entered, in the preferred unit; setMaxAltitude repeats
                    // the conversion and rounding itself.
                    setMaxAltitude(value);
                }
            }
        });
    }

    /**
     * Posts the text change to the delay handler instead of setting it inside the SDK callback.
     */
    private void updateText(final String text) {
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                setText(text);
            }
        });
    }

    private void setMaxAltitude(float altitude) {
        // Rounds to whole meters the same way the listener does, so the value sent matches the one
        // compared against currentValue.
        final float settingVal = Math.round(Config.getInstance().getUnitSystem() == UnitSystem.Imperial ?
                DistanceUnit.convert(altitude, DistanceUnit.FOOT, DistanceUnit.METER) : altitude);

        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                DJIFlightController flightController = ((DJIAircraft) DJISDKManager.getInstance().getDJIProduct()).getFlightController();
                DJIFlightLimitation flightLimitation = flightController.getFlightLimitation();
                flightLimitation.setMaxFlightHeight(settingVal, new DJIBaseComponent.DJICompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        boolean success = false;
                        if (djiError == null) {
                            // currentValue changes only after the flight controller accepts the
                            // height, so a failed write leaves the previous value in place for the
                            // next comparison and restore.
                            currentValue = settingVal;
                            success = true;
                        }
                        onFinished(id, success);
                    }
                });
            }
        });
    }
}
