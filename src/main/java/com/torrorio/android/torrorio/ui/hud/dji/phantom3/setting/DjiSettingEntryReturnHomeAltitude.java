/*
 * Shows and edits the aircraft's return-to-home altitude as a numeric text field, with the label
 * and the displayed number in the user's preferred unit and writes sent in whole meters.
 * onUIUpdate queues a read on the shared CommandQueue and caches the result in currentValue. The
 * change listener converts and rounds the typed number and queues a write only when it differs
 * from that cache. A successful write updates the cache, so currentValue is the one reference both
 * paths share. Text changes are posted through updateText rather than applied from SDK callbacks.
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
import dji.sdk.Products.DJIAircraft;
import dji.sdk.SDKManager.DJISDKManager;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIError;

import java.util.Locale;

public class DjiSettingEntryReturnHomeAltitude extends HudSettingInput {
    /**
     * Last altitude in meters known to match the aircraft, set by a successful read or write. It
     * is used to restore bad input and to skip writes that would change nothing, and it stays 0
     * until one of those succeeds.
     */
    private float currentValue;

    public DjiSettingEntryReturnHomeAltitude(Context context) {
        super(context);
    }

    public DjiSettingEntryReturnHomeAltitude(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DjiSettingEntryReturnHomeAltitude(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onUIUpdate() {
        super.onUIUpdate();
        final DjiSettingEntryReturnHomeAltitude self = this;
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                // The product is looked up when the queued command runs, not when it is queued.
                DJIAircraft aircraft = (DJIAircraft)DJISDKManager.getInstance().getDJIProduct();
                DJIFlightController flightController = aircraft.getFlightController();
                flightController.getGoHomeAltitude(new DJIBaseComponent.DJICompletionCallbackWith<Float>() {
                    @Override
                    public void onSuccess(final Float altitude) {
                        // The raw meter value is cached, while the text shows it converted and
                        // truncated by the int cast; e.g. a converted 196.85 displays as 196.
                        self.currentValue = altitude;
                        updateText(String.format(Locale.getDefault(), "%d", (int)(Config.getInstance().meterToPreferredUnit(altitude))));

                        // Reports the outcome for this command id; each of the two callbacks calls
                        // onFinished once.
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

        // Number-only input, with the fullscreen extract editor suppressed so the field itself
        // stays in view while typing.
        inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        String label = getContext().getString(R.string.dji_setting_drone_settings_label1_1);
        // The label resource takes one format argument, filled with the short name for feet or
        // meters according to the unit system read at setup.
        String unit = getContext().getString(Config.getInstance().getUnitSystem() == UnitSystem.Imperial ? R.string.feet_short : R.string.meter_short);
        setLabel(String.format(label, unit));
        setListener(new HudSettingListener() {
            @Override
            public void onChanged() {
                float value;
                try {
                    // An empty field also throws here, so clearing the box restores the last known
                    // value instead of sending anything.
                    value = Float.parseFloat(getText().toString());
                } catch (NumberFormatException e) {
                    value = Float.NaN;
                }
                // Unparseable input falls back to the last known altitude
                if (Float.isNaN(value)) {
                    value = currentValue;
                    updateText(String.format(Locale.getDefault(), "%d", (int) (Config.getInstance().meterToPreferredUnit(value))));
                    return;
                }

                // A restored fallback sends nothing; entries are compared in whole meters as sent.
                float meters = Math.round(Config.getInstance().getUnitSystem() == UnitSystem.Imperial ? DistanceUnit.convert(value, DistanceUnit.FOOT, DistanceUnit.METER) : value);
                // Exact float comparison relies on meters being rounded and currentValue holding a
                // rounded write or the aircraft's read value; e.g. an imperial entry converting to
                // 60.96 rounds to 61 and is skipped when currentValue is 61.
                if (meters != currentValue) {
                    // Passes the typed value, not meters; setReturnHomeAltitude repeats the same
                    // conversion and rounding itself.
                    setReturnHomeAltitude(value);
                }
            }
        });
    }

    /**
     * Defers setText to the application's delay handler, so SDK callbacks never set the view's
     * text directly.
     */
    private void updateText(final String text) {
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                setText(text);
            }
        });
    }

    private void setReturnHomeAltitude(float altitude) {
        // Conversion and rounding happen once, when the write is queued, using the unit system in
        // effect at that moment.
        final float settingVal = Math.round(Config.getInstance().getUnitSystem() == UnitSystem.Imperial ? DistanceUnit.convert(altitude, DistanceUnit.FOOT, DistanceUnit.METER) : altitude);
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                DJIAircraft aircraft = (DJIAircraft)DJISDKManager.getInstance().getDJIProduct();
                DJIFlightController flightController = aircraft.getFlightController();

                flightController.setGoHomeAltitude(settingVal, new DJIBaseComponent.DJICompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        boolean success = false;
                        if (djiError == null) {
                            // The cache moves only on success, so a rejected write leaves
                            // currentValue at the old altitude; the text field is not reset here.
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
