/*
 * Mirrors the camera's photo file format in a four-entry dropdown. onUIUpdate queues a read of the
 * format and maps it to an index, and the listener installed in onSetUpUI maps the chosen index
 * back to a format and queues a write. Indexes 0 to 3 stand for JPEG, RAW, RAWAndJPEG and
 * TIFF14Bit in both directions, so the options array is read in that order. Each queued command
 * reports its outcome through onFinished with its id. Index changes from callbacks go through the
 * application's delay handler.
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

public class DjiSettingEntryImageFormat extends HudSettingDropdown {

    public DjiSettingEntryImageFormat(Context context) {
        super(context);
    }

    public DjiSettingEntryImageFormat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DjiSettingEntryImageFormat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onUIUpdate() {
        super.onUIUpdate();
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                DJICamera camera = DJISDKManager.getInstance().getDJIProduct().getCamera();
                camera.getPhotoFileFormat(new DJIBaseComponent.DJICompletionCallbackWith<DJICameraSettingsDef.CameraPhotoFileFormat>() {
                    @Override
                    public void onSuccess(DJICameraSettingsDef.CameraPhotoFileFormat cameraPhotoFileFormat) {
                        // Starts at 0, so a format outside the four handled cases is displayed as
                        // the JPEG entry.
                        int index = 0;
                        switch (cameraPhotoFileFormat) {
                            case JPEG:
                                index = 0;
                                break;
                            case RAW:
                                index = 1;
                                break;
                            case RAWAndJPEG:
                                index = 2;
                                break;
                            case TIFF14Bit:
                                index = 3;
                                break;
                        }
                        // The index is applied when the delay handler runs the posted task, which
                        // is after onFinished below has already been called.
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
        // The base setup runs first; then options, label and the listener that writes the chosen
        // format are set.
        super.onSetUpUI(attributeSet);
        setOptions(getContext().getResources().getStringArray(R.array.dji_setting_camera_settings_option2_2));
        setLabel(getContext().getString(R.string.dji_setting_camera_settings_label2_2));
        setListener(new HudSettingListener() {
            @Override
            public void onChanged() {
                // JPEG is preset, so index 0 and any index outside 1 to 3 both send JPEG; for
                // example, index 2 sends RAWAndJPEG.
                DJICameraSettingsDef.CameraPhotoFileFormat photoFileFormat = DJICameraSettingsDef.CameraPhotoFileFormat.JPEG;
                switch (getSelectedIndex()) {
                    case 1:
                        photoFileFormat = DJICameraSettingsDef.CameraPhotoFileFormat.RAW;
                        break;
                    case 2:
                        photoFileFormat = DJICameraSettingsDef.CameraPhotoFileFormat.RAWAndJPEG;
                        break;
                    case 3:
                        photoFileFormat = DJICameraSettingsDef.CameraPhotoFileFormat.TIFF14Bit;
                        break;
                }
                setImageFormat(photoFileFormat);
            }
        });
    }

    /**
     * The format is captured as final, so the queued command sends the value chosen at selection
     * time even if the dropdown changes before the command runs.
     */
    private void setImageFormat(final DJICameraSettingsDef.CameraPhotoFileFormat photoFileFormat) {
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                DJICamera camera = DJISDKManager.getInstance().getDJIProduct().getCamera();
                camera.setPhotoFileFormat(photoFileFormat, new DJIBaseComponent.DJICompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        // Success is reported only when the SDK returns no error.
                        onFinished(id, djiError == null ? true : false);
                    }
                });
            }
        });
    }

    /**
     * Sets the dropdown index on the delay handler's thread instead of inside the SDK callback.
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
