/*
 * Presents the camera's video file container as a two-item dropdown and keeps it in step with the
 * camera. onUIUpdate queues a read on the shared CommandQueue and selects the matching index. The
 * change listener maps the chosen index back to a format and queues a write. Both directions rely
 * on the option array listing MP4 at index 0 and MOV at index 1.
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

public class DjiSettingEntryVideoFormat extends HudSettingDropdown {

    public DjiSettingEntryVideoFormat(Context context) {
        super(context);
    }

    public DjiSettingEntryVideoFormat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DjiSettingEntryVideoFormat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onUIUpdate() {
        super.onUIUpdate();
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                DJICamera camera = DJISDKManager.getInstance().getDJIProduct().getCamera();
                camera.getVideoFileFormat(new DJIBaseComponent.DJICompletionCallbackWith<DJICameraSettingsDef.CameraVideoFileFormat>() {
                    @Override
                    public void onSuccess(DJICameraSettingsDef.CameraVideoFileFormat cameraVideoFileFormat) {
                        int index = 0;
                        // MOV maps to index 1; MP4 and any other format the camera reports fall
                        // through to index 0, so an unlisted format shows as the first option.
                        switch (cameraVideoFileFormat) {
                            case MOV:
                                index = 1;
                                break;
                            case MP4:
                            default:
                                break;
                        }
                        // Selection goes through selectItem, which posts to the delay handler
                        // instead of changing the dropdown inside the SDK callback.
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
        // The option order here must match both switches in this class: index 0 for MP4, index 1
        // for MOV.
        setOptions(getContext().getResources().getStringArray(R.array.dji_setting_camera_settings_option3_2));
        setLabel(getContext().getString(R.string.dji_setting_camera_settings_label3_2));
        setListener(new HudSettingListener() {
            @Override
            public void onChanged() {
                // Defaults to MP4, so any index other than 1 writes MP4, including an out-of-range
                // one.
                DJICameraSettingsDef.CameraVideoFileFormat videoFormat = DJICameraSettingsDef.CameraVideoFileFormat.MP4;
                switch (getSelectedIndex()) {
                    case 0:
                        videoFormat = DJICameraSettingsDef.CameraVideoFileFormat.MP4;
                        break;
                    case 1:
                        videoFormat = DJICameraSettingsDef.CameraVideoFileFormat.MOV;
                        break;
                }
                // Every selection change queues a write, even when the chosen format equals the
                // one the camera already has.
                setVideoFormat(videoFormat);
            }
        });
    }

    private void setVideoFormat(final DJICameraSettingsDef.CameraVideoFileFormat videoFileFormat) {
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                DJICamera camera = DJISDKManager.getInstance().getDJIProduct().getCamera();
                camera.setVideoFileFormat(videoFileFormat, new DJIBaseComponent.DJICompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        // A null error counts as success; the dropdown is not reverted if the
                        // write fails.
                        onFinished(id, djiError == null);
                    }
                });
            }
        });
    }

    /**
     * Posts the index change to the application's delay handler, so this returns before the
     * selection is applied.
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
