/*
 * Builds a video resolution and frame-rate dropdown from the combinations the camera parameters
 * report as supported, then syncs its selection with the camera. onUIUpdate queues the lookup.
 * populateDropdown turns each combination into a label, rebuilds the dropdown on the delay
 * handler, queues a read of the current setting and attaches a listener that writes the picked
 * combination. The spinner is disabled while rebuilding and re-enabled only when that read
 * completes. The options field is the array shared by the lookup, the label builder and the read.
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
import dji.sdk.Camera.DJICameraParameters;
import dji.sdk.Camera.DJICameraSettingsDef;
import dji.sdk.SDKManager.DJISDKManager;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIError;

import java.util.ArrayList;

public class DjiSettingEntryVideoRatio extends HudSettingDropdown {
    /**
     * Supported combinations from the latest lookup, null until one is stored and replaced on each
     * onUIUpdate; label i is built from element i.
     */
    private DJICameraParameters.VideoResolutionFps[] options;

    public DjiSettingEntryVideoRatio(Context context) {
        super(context);
    }

    public DjiSettingEntryVideoRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DjiSettingEntryVideoRatio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onUIUpdate() {
        super.onUIUpdate();
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                // The lookup runs synchronously inside the command, so onFinished is called right
                // away rather than from a callback; a null result leaves the old dropdown in place
                // and reports failure.
                options = DJICameraParameters.getInstance().supportedCameraVideoResolutionAndFrameRateRange();
                if (options != null) {
                    populateDropdown();
                }
                onFinished(id, options != null);
            }
        });
    }

    @Override
    protected void onSetUpUI(AttributeSet attributeSet) {
        super.onSetUpUI(attributeSet);

        setLabel(getContext().getString(R.string.dji_setting_camera_settings_label3_1));
    }

    private void populateDropdown() {
        // The old listener is removed before rebuilding; its replacement is attached only at the
        // end of the posted runnable, after the new options are set.
        setListener(null);
        // Local snapshot, so the listener below indexes the same array the labels were built from
        // even if a later lookup replaces options.
        final DJICameraParameters.VideoResolutionFps[] shownOptions = options;

        String[] resOptions = getContext().getResources().getStringArray(R.array.dji_setting_camera_settings_option3_1_1);
        String[] fpsOptions = getContext().getResources().getStringArray(R.array.dji_setting_camera_settings_option3_1_2);
        final ArrayList<String> textOptions = new ArrayList<>();

        for (DJICameraParameters.VideoResolutionFps entry : shownOptions) {
            // Enum values double as indexes into the label arrays, so their order must match the
            // resource arrays.
            int fpsVal = entry.fps.value();
            int resVal = entry.resolution.value();

            // Out-of-range values fall back to the first label rather than throwing; e.g. a
            // frame-rate value of 9 with five frame-rate labels shows label 0, so two entries can
            // end up with the same text.
            if (fpsVal < 0 || fpsVal >= fpsOptions.length) {
                fpsVal = 0;
            }

            if (resVal < 0 || resVal >= resOptions.length) {
                resVal = 0;
            }

            textOptions.add(resOptions[resVal] + " " + fpsOptions[fpsVal]);
        }

        // Posted ahead of the rebuild below, so the spinner is disabled while its options are
        // swapped; setCurrentVideoRatio re-enables it.
        enableEntry(false);

        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                DjiSettingEntryVideoRatio.this.setOptions(textOptions.toArray(new String[textOptions.size()]));

                // Queued after setOptions so that the read's selectItem targets the new option
                // list.
                setCurrentVideoRatio();

                DjiSettingEntryVideoRatio.this.setListener(new HudSettingListener() {
                    @Override
                    public void onChanged() {
                        // The index maps straight into the array these labels were built from.
                        DJICameraParameters.VideoResolutionFps fpsOption = shownOptions[getSelectedIndex()];
                        setVideoRatio(fpsOption);
                    }
                });
            }
        });
    }

    private void setCurrentVideoRatio() {
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                DJICamera camera = DJISDKManager.getInstance().getDJIProduct().getCamera();
                camera.getVideoResolutionAndFrameRate(new DJIBaseComponent.DJICompletionCallbackWithTwoParam<DJICameraSettingsDef.CameraVideoResolution, DJICameraSettingsDef.CameraVideoFrameRate>() {
                    @Override
                    public void onSuccess(DJICameraSettingsDef.CameraVideoResolution cameraVideoResolution, DJICameraSettingsDef.CameraVideoFrameRate cameraVideoFrameRate) {
                        // Takes the first combination equal in both resolution and frame rate,
                        // writes it back to the camera and selects its index. With no match,
                        // nothing is selected or written.
                        for (int i = 0; i < options.length; i++) {
                            DJICameraParameters.VideoResolutionFps entry = options[i];
                            if (entry.resolution == cameraVideoResolution && entry.fps == cameraVideoFrameRate) {
                                setVideoRatio(entry);
                                selectItem(i);
                                break;
                            }
                        }

                        // Re-enables on success whether or not a match was found, ending the
                        // disabled period that populateDropdown began.
                        enableEntry(true);
                        onFinished(id, true);
                    }

                    @Override
                    public void onFailure(DJIError djiError) {
                        // When the read fails, nothing is written or selected.
                        enableEntry(true);
                        onFinished(id, false);
                    }
                });
            }
        });
    }

    /**
     * Toggles the spinner through the delay handler rather than inside a queued command or SDK
     * callback.
     */
    private void enableEntry(final boolean enabled) {
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                DjiSettingEntryVideoRatio.this.spinnerView.setEnabled(enabled);
            }
        });
    }

    private void setVideoRatio(final DJICameraParameters.VideoResolutionFps videoResolutionFps) {
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(final String id) {
                DJICamera camera = DJISDKManager.getInstance().getDJIProduct().getCamera();
                // Resolution and frame rate are sent together as one pair; a failed write is
                // reported but the dropdown keeps its selection.
                camera.setVideoResolutionAndFrameRate(videoResolutionFps.resolution, videoResolutionFps.fps, new DJIBaseComponent.DJICompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        onFinished(id, djiError == null);
                    }
                });
            }
        });
    }

    /**
     * The index refers to the options array, which lines up with the labels set in
     * populateDropdown.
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
