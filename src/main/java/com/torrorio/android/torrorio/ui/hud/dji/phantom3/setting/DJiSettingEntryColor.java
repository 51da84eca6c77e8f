/*
 * Shows the DJI camera's digital filter in a HUD dropdown and lets the user change it. Dropdown
 * index i stands for the i-th constant of CameraDigitalFilter.values(), so the option strings must
 * follow the enum's order. On each UI update, a queued command reads the filter from the camera
 * and selects the matching item. A change in the dropdown queues a command that writes the chosen
 * filter. Each command calls onFinished with its id and whether the SDK call succeeded.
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

public class DJiSettingEntryColor extends HudSettingDropdown {
    public DJiSettingEntryColor(Context context) {
        super(context);
    }

    public DJiSettingEntryColor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DJiSettingEntryColor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onUIUpdate() {
        super.onUIUpdate();

        // The read runs as a queued command, and its result arrives later through the SDK
        // callback.
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                DJICamera camera = DJISDKManager.getInstance().getDJIProduct().getCamera();

                camera.getDigitalFilter(new DJIBaseComponent.DJICompletionCallbackWith<DJICameraSettingsDef.CameraDigitalFilter>() {
                    @Override
                    public void onSuccess(DJICameraSettingsDef.CameraDigitalFilter cameraDigitalFilter) {
                        // Matches by linear search. For example, if the camera reports the third
                        // constant, the loop stops at i = 2 and selects item 2.
                        DJICameraSettingsDef.CameraDigitalFilter[] filters = DJICameraSettingsDef.CameraDigitalFilter.values();
                        for (int i=0; i<filters.length; ++i) {
                            if (filters[i] == cameraDigitalFilter) {
                                selectItem(i);
                                break;
                            }
                        }

                        // Reports success even when no constant matched, in which case the
                        // selection is left as it was.
                        onFinished(id, true);
                    }

                    @Override
                    public void onFailure(DJIError djiError) {
                        // On a failed read the dropdown keeps whatever it showed before.
                        onFinished(id, false);
                    }
                });

            }
        });
    }

    @Override
    protected void onSetUpUI(AttributeSet attributeSet) {
        super.onSetUpUI(attributeSet);

        // The order of this string array must match the CameraDigitalFilter enum order.
        setOptions(getContext().getResources().getStringArray(R.array.dji_setting_camera_settings_option4_2));
        setLabel(getContext().getString(R.string.dji_setting_camera_settings_label4_2));
        setListener(new HudSettingListener() {
            @Override
            public void onChanged() {
                DJICameraSettingsDef.CameraDigitalFilter[] filters = DJICameraSettingsDef.CameraDigitalFilter.values();
                int selected = getSelectedIndex();
                // If there are more option strings than enum constants, choosing one of the extra
                // items sends no command.
                if (selected < filters.length) setDigitalFilter(filters[selected]);
            }
        });
    }

    private void setDigitalFilter(final DJICameraSettingsDef.CameraDigitalFilter digitalFilter) {
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                // The camera is looked up when the command executes, not when it is queued.
                DJICamera camera = DJISDKManager.getInstance().getDJIProduct().getCamera();
                camera.setDigitalFilter(digitalFilter, new DJIBaseComponent.DJICompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        // A null error counts as success.
                        onFinished(id, djiError == null);
                    }
                });
            }
        });
    }

    private void selectItem(final int index) {
        // Applies the selection through the application's delay handler rather than calling
        // setSelectedIndex directly from the SDK callback.
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                setSelectedIndex(index);
            }
        });
    }
}
