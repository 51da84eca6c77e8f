/*
 * Mirrors the camera's white balance preset in a dropdown and writes the user's choice back.
 * onSetUpUI loads the option labels into the options field and installs a listener that maps each
 * index to a preset. onUIUpdate queues a read on the shared CommandQueue and uses the preset's
 * enum value as the index to select. Reading uses the enum's numeric value directly while writing
 * uses an explicit switch, so both depend on the label array being in enum order.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3.setting;

import android.content.Context;
import android.util.AttributeSet;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.CommandQueue;
import com.torrorio.android.torrorio.ui.views.HudSettingDropdown;
import com.torrorio.android.torrorio.ui.views.HudSettingListener;

import dji.sdk.Camera.DJICamera;
import dji.sdk.Camera.DJICameraSettingsDef;
import dji.sdk.SDKManager.DJISDKManager;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIError;

public class DjiSettingEntryWhiteBalance extends HudSettingDropdown {
    /**
     * Label array loaded in onSetUpUI; its length bounds the index accepted from the camera.
     */
    private String[] options;

    public DjiSettingEntryWhiteBalance(Context context) {
        super(context);
    }

    public DjiSettingEntryWhiteBalance(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DjiSettingEntryWhiteBalance(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onUIUpdate() {
        super.onUIUpdate();
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                DJICamera camera = DJISDKManager.getInstance().getDJIProduct().getCamera();
                // The color-temperature integer in the reply is not used; only the preset chooses
                // the selection.
                camera.getWhiteBalanceAndColorTemperature(new DJIBaseComponent.DJICompletionCallbackWithTwoParam<DJICameraSettingsDef.CameraWhiteBalance, Integer>() {
                    @Override
                    public void onSuccess(DJICameraSettingsDef.CameraWhiteBalance cameraWhiteBalance, Integer integer) {
                        // An out-of-range preset leaves the selection unchanged but still reports
                        // success; e.g. with seven labels, a value of 7 or more is ignored.
                        if (cameraWhiteBalance.value() < options.length) {
                            selectItem(cameraWhiteBalance.value());
                        }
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
        options = getContext().getResources().getStringArray(R.array.dji_setting_camera_settings_option4_1);
        setOptions(options);
        setLabel(getContext().getString(R.string.dji_setting_camera_settings_label4_1));
        setListener(new HudSettingListener() {
            @Override
            public void onChanged() {
                // Starts as Auto, so any index outside 0 to 6 writes Auto.
                DJICameraSettingsDef.CameraWhiteBalance whiteBalance = DJICameraSettingsDef.CameraWhiteBalance.Auto;
                switch (getSelectedIndex()) {
                    case 0:
                        whiteBalance = DJICameraSettingsDef.CameraWhiteBalance.Auto;
                        break;
                    case 1:
                        whiteBalance = DJICameraSettingsDef.CameraWhiteBalance.Sunny;
                        break;
                    case 2:
                        whiteBalance = DJICameraSettingsDef.CameraWhiteBalance.Cloudy;
                        break;
                    case 3:
                        whiteBalance = DJICameraSettingsDef.CameraWhiteBalance.WaterSuface;
                        break;
                    case 4:
                        whiteBalance = DJICameraSettingsDef.CameraWhiteBalance.IndoorIncandescent;
                        break;
                    case 5:
                        whiteBalance = DJICameraSettingsDef.CameraWhiteBalance.IndoorFluorescent;
                        break;
                    case 6:
                        whiteBalance = DJICameraSettingsDef.CameraWhiteBalance.CustomColorTemperature;
                        break;
                }

                // Custom color temperature sends nothing, since no temperature is entered here;
                // every other preset is sent with a temperature of 0.
                if (whiteBalance != DJICameraSettingsDef.CameraWhiteBalance.CustomColorTemperature) {
                    setWhiteBlanace(whiteBalance, 0);
                }
            }
        });
    }

    private void setWhiteBlanace(final DJICameraSettingsDef.CameraWhiteBalance cameraWhiteBalance, final int customColor) {
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                DJICamera camera = DJISDKManager.getInstance().getDJIProduct().getCamera();
                camera.setWhiteBalanceAndColorTemperature(cameraWhiteBalance, customColor, new DJIBaseComponent.DJICompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        // A null error counts as success; on failure the dropdown keeps the user's
                        // selection.
                        onFinished(id, djiError == null);
                    }
                });
            }
        });
    }

    /**
     * Posts the selection to the application's delay handler, so the SDK callback does not change
     * the dropdown itself.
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
