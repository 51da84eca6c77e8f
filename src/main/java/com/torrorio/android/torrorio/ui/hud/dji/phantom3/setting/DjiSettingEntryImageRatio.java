/*
 * Keeps a two-entry dropdown in step with the camera's photo aspect ratio. A UI update queues a
 * read that selects entry 0 for 4:3 and entry 1 for any other ratio. A user change queues a write
 * of 4:3 for index 0 or 16:9 otherwise. Both reads and writes run as CommandQueue commands whose
 * SDK callbacks report the command's id and a success flag to onFinished.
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

public class DjiSettingEntryImageRatio extends HudSettingDropdown {

    public DjiSettingEntryImageRatio(Context context) {
        super(context);
    }

    public DjiSettingEntryImageRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DjiSettingEntryImageRatio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onUIUpdate() {
        super.onUIUpdate();
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                DJICamera camera = DJISDKManager.getInstance().getDJIProduct().getCamera();
                camera.getPhotoRatio(new DJIBaseComponent.DJICompletionCallbackWith<DJICameraSettingsDef.CameraPhotoAspectRatio>() {
                    @Override
                    public void onSuccess(DJICameraSettingsDef.CameraPhotoAspectRatio cameraPhotoAspectRatio) {
                        // Any ratio other than 4:3, whether 16:9 or another value the SDK returns,
                        // lands on index 1.
                        if (cameraPhotoAspectRatio == DJICameraSettingsDef.CameraPhotoAspectRatio.AspectRatio_4_3) {
                            selectItem(0);
                        } else {
                            selectItem(1);
                        }
                        // Completion is reported straight away; the selection itself is posted and
                        // applied later by the delay handler.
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
        setOptions(getContext().getResources().getStringArray(R.array.dji_setting_camera_settings_option2_1));
        setLabel(getContext().getString(R.string.dji_setting_camera_settings_label2_1));
        setListener(new HudSettingListener() {
            @Override
            public void onChanged() {
                // Every index other than 0 sends 16:9, so for indexes 0 and 1 a write followed by
                // a read selects the same entry again.
                DJICameraSettingsDef.CameraPhotoAspectRatio photoAspectRatio = DJICameraSettingsDef.CameraPhotoAspectRatio.AspectRatio_4_3;
                if (getSelectedIndex() == 0) {
                    photoAspectRatio = DJICameraSettingsDef.CameraPhotoAspectRatio.AspectRatio_4_3;
                } else {
                    photoAspectRatio = DJICameraSettingsDef.CameraPhotoAspectRatio.AspectRatio_16_9;
                }
                setPhotoRatio(photoAspectRatio);
            }
        });
    }

    /**
     * The ratio is captured when setPhotoRatio is called and sent when the queue runs the command,
     * using the product connected at that time.
     */
    private void setPhotoRatio(final DJICameraSettingsDef.CameraPhotoAspectRatio photoAspectRatio) {
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                DJICamera camera = DJISDKManager.getInstance().getDJIProduct().getCamera();
                camera.setPhotoRatio(photoAspectRatio, new DJIBaseComponent.DJICompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        // A null DJIError means the ratio was accepted; anything else is reported
                        // as failure.
                        onFinished(id, djiError == null ? true : false);
                    }
                });
            }
        });
    }

    /**
     * Defers setSelectedIndex to the application's delay handler, so the dropdown is not changed
     * from inside the SDK callback.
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
