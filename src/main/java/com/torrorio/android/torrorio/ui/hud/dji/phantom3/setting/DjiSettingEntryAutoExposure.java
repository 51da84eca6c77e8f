/*
 * Shows and edits the camera's exposure mode as a two-entry dropdown. On a UI update it queues a
 * read of the mode and selects entry 0 for Program or entry 1 for anything else. When the user
 * changes the selection, the listener queues a write of Program or Manual. Both camera calls run
 * as CommandQueue commands, and each SDK callback ends by passing the command's id and a success
 * flag to onFinished. Selection changes coming from SDK callbacks are posted to the application's
 * delay handler instead of being applied inside the callback.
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

public class DjiSettingEntryAutoExposure extends HudSettingDropdown {

    /**
     * Each constructor ends with setupUI, so options, label and listener are in place whichever
     * way the view is created.
     */
    public DjiSettingEntryAutoExposure(Context context) {
        super(context);
        setupUI();
    }

    public DjiSettingEntryAutoExposure(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI();
    }

    public DjiSettingEntryAutoExposure(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupUI();
    }

    @Override
    public void onUIUpdate() {
        super.onUIUpdate();
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                // The product and camera are looked up when the command runs, not when it is
                // queued, so the call uses whatever product is connected at that moment.
                DJICamera camera = DJISDKManager.getInstance().getDJIProduct().getCamera();
                camera.getExposureMode(new DJIBaseComponent.DJICompletionCallbackWith<DJICameraSettingsDef.CameraExposureMode>() {
                    @Override
                    public void onSuccess(DJICameraSettingsDef.CameraExposureMode cameraExposureMode) {
                        // Only Program maps to index 0; every other mode, not just Manual, shows
                        // as index 1.
                        if (cameraExposureMode == DJICameraSettingsDef.CameraExposureMode.Program) {
                            selectItem(0);
                        } else {
                            selectItem(1);
                        }
                        // Reports success for this command's id; the failure branch below reports
                        // false for the same id, so both outcomes report back.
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

    private void setupUI() {
        setOptions(getContext().getResources().getStringArray(R.array.dji_setting_camera_settings_option1_1));
        setLabel(getContext().getString(R.string.dji_setting_camera_settings_label1_1));
        setListener(new HudSettingListener() {
            @Override
            public void onChanged() {
                // Index 0 sends Program and any other index sends Manual, which mirrors the read
                // mapping in onUIUpdate.
                DJICameraSettingsDef.CameraExposureMode exposureMode = DJICameraSettingsDef.CameraExposureMode.Program;
                if (getSelectedIndex() == 0) {
                    exposureMode = DJICameraSettingsDef.CameraExposureMode.Program;
                } else {
                    exposureMode = DJICameraSettingsDef.CameraExposureMode.Manual;
                }
                setExposure(exposureMode);
            }
        });
    }

    /**
     * Posts the index change to the delay handler, so the view is updated on that handler's thread
     * rather than inside the SDK callback.
     */
    private void selectItem(final int index) {
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                setSelectedIndex(index);
            }
        });
    }

    private void setExposure(final DJICameraSettingsDef.CameraExposureMode exposureMode) {
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                DJICamera camera = DJISDKManager.getInstance().getDJIProduct().getCamera();
                camera.setExposureMode(exposureMode, new DJIBaseComponent.DJICompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        // A null error counts as success, and any DJIError reports failure.
                        onFinished(id, djiError == null ? true : false);
                    }
                });
            }
        });
    }
}
