/*
 * Shows and changes what the aircraft's flight controller does when it loses signal, using a
 * three-entry dropdown. onUIUpdate queues a read of the failsafe operation and selects index 0 for
 * GoHome, 1 for Hover and 2 for Landing. The listener set up in onSetUpUI maps the chosen index
 * back the same way and queues a write. Each command fetches the flight controller at execution
 * time and reports its result through onFinished with the command's id.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3.setting;

import android.content.Context;
import android.util.AttributeSet;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.CommandQueue;
import com.torrorio.android.torrorio.ui.views.HudSettingDropdown;
import com.torrorio.android.torrorio.ui.views.HudSettingListener;

import dji.sdk.FlightController.DJIFlightController;
import dji.sdk.FlightController.DJIFlightControllerDataType;
import dji.sdk.Products.DJIAircraft;
import dji.sdk.SDKManager.DJISDKManager;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIError;

public class DjiSettingEntryLostSignal extends HudSettingDropdown {

    public DjiSettingEntryLostSignal(Context context) {
        super(context);
    }

    public DjiSettingEntryLostSignal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DjiSettingEntryLostSignal(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onUIUpdate() {
        super.onUIUpdate();
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                // The cast requires the connected product to be a DJIAircraft; any other product
                // type throws ClassCastException here.
                DJIFlightController flightController = ((DJIAircraft) DJISDKManager.getInstance().getDJIProduct()).getFlightController();
                flightController.getFlightFailsafeOperation(new DJIBaseComponent.DJICompletionCallbackWith<DJIFlightControllerDataType.DJIFlightFailsafeOperation>() {
                    @Override
                    public void onSuccess(DJIFlightControllerDataType.DJIFlightFailsafeOperation djiFlightFailsafeOperation) {
                        // The index stays 0 for any operation outside the three handled cases, so
                        // such an operation displays as GoHome.
                        int index = 0;
                        switch (djiFlightFailsafeOperation) {
                            case GoHome:
                                index = 0;
                                break;
                            case Hover:
                                index = 1;
                                break;
                            case Landing:
                                index = 2;
                                break;
                        }
                        // The index is posted to the delay handler, then completion is reported at
                        // once as a success.
                        selectItem(index);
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
        // The entries of the options array must follow the order GoHome, Hover, Landing to match
        // the index mapping used in both directions.
        setOptions(getContext().getResources().getStringArray(R.array.dji_setting_drone_settings_option1_3));
        setLabel(getContext().getString(R.string.dji_setting_drone_settings_label1_3));
        setListener(new HudSettingListener() {
            @Override
            public void onChanged() {
                // GoHome is preset, so an index outside 0 to 2, such as -1, also sends GoHome;
                // index 1, for example, sends Hover.
                DJIFlightControllerDataType.DJIFlightFailsafeOperation failsafeOperation = DJIFlightControllerDataType.DJIFlightFailsafeOperation.GoHome;
                switch (getSelectedIndex()) {
                    case 0:
                        failsafeOperation = DJIFlightControllerDataType.DJIFlightFailsafeOperation.GoHome;
                        break;
                    case 1:
                        failsafeOperation = DJIFlightControllerDataType.DJIFlightFailsafeOperation.Hover;
                        break;
                    case 2:
                        failsafeOperation = DJIFlightControllerDataType.DJIFlightFailsafeOperation.Landing;
                        break;
                }
                setFailSafe(failsafeOperation);
            }
        });
    }

    /**
     * The operation is captured as final and sent later, when the queued command runs.
     */
    private void setFailSafe(final DJIFlightControllerDataType.DJIFlightFailsafeOperation failsafeOperation) {
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                DJIFlightController flightController = ((DJIAircraft) DJISDKManager.getInstance().getDJIProduct()).getFlightController();
                flightController.setFlightFailsafeOperation(failsafeOperation, new DJIBaseComponent.DJICompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        // Reports true only when the flight controller returns no error, and false
                        // otherwise.
                        onFinished(id, djiError == null ? true : false);
                    }
                });
            }
        });
    }

    /**
     * Applies the index on the delay handler's thread, which keeps the view change out of the
     * flight controller callback.
     */
    private void selectItem(final int index) {
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                setSelectedIndex(index);
            }
        });
    }
}
