/*
 * Shows the camera's exposure mode, exposure compensation, ISO and shutter speed in four text
 * views, and highlights the setting the right wheel adjusts. Values arrive two ways: reads queued
 * on the shared CommandQueue through CameraCommand, which looks up the current camera first, and
 * exposure parameters pushed to the DjiConnectionManager listener. Per-setting loading flags stop
 * a second read of the same setting from being queued while one is pending, and cached last values
 * stop unchanged text from being posted again. Text and colour changes are posted to the
 * application's delay handler rather than applied directly. The changeStatus flags record what
 * changed since the last recolour, and updateColor consumes and clears them.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3.setting;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.CommandQueue;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiConnectionManager;

import dji.sdk.Camera.DJICamera;
import dji.sdk.Camera.DJICameraParameters;
import dji.sdk.Camera.DJICameraSettingsDef;
import dji.sdk.Camera.DJIMedia;
import dji.sdk.RemoteController.DJIRemoteController;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIError;

public class DjiSettingOnScreenPanel extends LinearLayout {

    /**
     * Slots in changeStatus, one per displayed setting; the array holds exactly four entries in
     * this order.
     */
    private static final int CAMERA_EXPOSURE_MODE_INDEX = 0;
    private static final int CAMERA_EXPOSURE_COMPENSATION_INDEX = 1;
    private static final int CAMERA_ISO_INDEX = 2;
    private static final int CAMERA_SHUTTER_SPEED_INDEX = 3;
    /**
     * Shared singleton taken in setupUI; used for the camera lookup in CameraCommand and for
     * listener registration.
     */
    private DjiConnectionManager djiConnectionManager;
    private TextView emView;
    private TextView evView;
    private TextView isoView;
    private TextView shutterView;
    /**
     * Built in setupUI, added in onAttachedToWindow and removed in onDetachedFromWindow. Only the
     * exposure-parameter and remote-controller callbacks do any work.
     */
    private DjiConnectionManager.Listener djiListener;
    /**
     * Set when a read for that setting is queued, and cleared on success, failure and the
     * no-camera path. While a flag is true, further update calls for that setting do nothing.
     */
    private boolean loadingEm = false;
    private boolean loadingEv = false;
    private boolean loadingISO = false;
    private boolean loadingShutter = false;
    /**
     * Last values shown, compared with != (enum identity) so an unchanged value neither reposts
     * text nor sets a change flag. They start null, so the first non-null value always updates.
     * currentExposureMode also decides the colour scheme and whether the wheel toggle applies.
     */
    private DJICameraSettingsDef.CameraExposureMode currentExposureMode = null;
    private DJICameraSettingsDef.CameraExposureCompensation currentExposureCompensation = null;
    private DJICameraSettingsDef.CameraISO currentISO = null;
    private DJICameraSettingsDef.CameraShutterSpeed currentShutterSpeed = null;
    /**
     * Set when a displayed value changes or the wheel toggles the highlight. updateColor runs only
     * if some slot is set, reads only the ISO and shutter slots to choose the highlight, and
     * clears every slot when its posted runnable runs.
     */
    private boolean[] changeStatus = {false, false, false, false};
    /**
     * Right wheel button state from the previous hardware update, so a held button toggles once.
     */
    private boolean rightWheelButtonWasDown = false;

    /**
     * Every constructor goes through setupUI, so inflation and the first camera reads happen
     * whether the panel is built in code or from a layout.
     */
    public DjiSettingOnScreenPanel(Context context) {
        super(context);
        setupUI();
    }

    public DjiSettingOnScreenPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI();
    }

    public DjiSettingOnScreenPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupUI();
    }

    /**
     * Queues reads for all four settings. Only the exposure-mode read calls updateColor when it
     * ends, so the colours are refreshed when that read completes.
     */
    private void updateAll() {
        updateExposureCompensation();
        updateISO();
        updateShutterSpeed();
        updateExposureMode();
    }

    /**
     * Public, and also called from the exposure-parameter callback, because the exposure mode is
     * not taken from the pushed parameters. The option1_1 text fills an empty view until a real
     * value arrives.
     */
    public void updateExposureMode() {
        if (!loadingEm) {
            if (TextUtils.isEmpty(emView.getText())) {
                emView.setText(getContext()
                        .getString(R.string.dji_setting_on_screen_settings_option1_1));
            }
            loadingEm = true;
            CommandQueue.getInstance().add(new CameraCommand() {
                @Override
                protected void onNoCamera() {
                    // CameraCommand.onExecute already calls onFinished(id, false) after this hook,
                    // so only the flag is cleared and the colours refreshed here.
                    loadingEm = false;
                    updateColor();
                }

                @Override
                public void onExecuteWithCamera(final String id, final DJICamera djiCamera) {
                    djiCamera.getExposureMode(new DJIBaseComponent.DJICompletionCallbackWith<DJICameraSettingsDef.CameraExposureMode>() {

                        @Override
                        public void onSuccess(final DJICameraSettingsDef.CameraExposureMode o) {
                            // Order matters: the text update may set the mode change flag, and
                            // updateColor afterwards turns that flag into the new highlight. The
                            // loading flag is cleared before updateColor, so a later update call
                            // can queue a new read.
                            updateExposureModeText(o);
                            loadingEm = false;
                            updateColor();
                            onFinished(id, true);
                        }

                        @Override
                        public void onFailure(final DJIError djiError) {
                            // Still recolours on failure, so change flags set by the other
                            // settings are applied even when the mode read fails.
                            loadingEm = false;
                            updateColor();
                            onFinished(id, false);
                        }
                    });
                }
            });
        }
    }

    /**
     * Same pattern as updateExposureMode without updateColor. A changed compensation value only
     * sets its flag, which takes effect at the next updateColor call.
     */
    private void updateExposureCompensation() {
        if (!loadingEv) {
            if (TextUtils.isEmpty(evView.getText())) {
                evView.setText(getContext()
                        .getString(R.string.dji_setting_on_screen_settings_option2_1));
            }
            loadingEv = true;
            CommandQueue.getInstance().add(new CameraCommand() {
                // Only the flag is cleared; CameraCommand reports the failed command itself after
                // this hook.
                @Override
                protected void onNoCamera() {
                    loadingEv = false;
                }

                @Override
                public void onExecuteWithCamera(final String id, final DJICamera djiCamera) {
                    djiCamera.getExposureCompensation(new DJIBaseComponent.DJICompletionCallbackWith<DJICameraSettingsDef.CameraExposureCompensation>() {
                        @Override
                        public void onSuccess(final DJICameraSettingsDef.CameraExposureCompensation cameraExposureCompensation) {
                            updateExposureCompensationText(cameraExposureCompensation);
                            loadingEv = false;
                            onFinished(id, true);
                        }

                        @Override
                        public void onFailure(final DJIError djiError) {
                            loadingEv = false;
                            onFinished(id, false);
                        }
                    });
                }
            });
        }
    }

    /**
     * Same queued-read pattern for ISO. Its change flag is applied by a later updateColor.
     */
    private void updateISO() {
        if (!loadingISO) {
            if (TextUtils.isEmpty(isoView.getText())) {
                isoView.setText(
                        getContext().getString(R.string.dji_setting_on_screen_settings_option3_1));
            }
            loadingISO = true;
            CommandQueue.getInstance().add(new CameraCommand() {
                @Override
                protected void onNoCamera() {
                    loadingISO = false;
                }

                @Override
                public void onExecuteWithCamera(final String id, final DJICamera djiCamera) {
                    djiCamera.getISO(new DJIBaseComponent.DJICompletionCallbackWith<DJICameraSettingsDef.CameraISO>() {
                        @Override
                        public void onSuccess(final DJICameraSettingsDef.CameraISO cameraISO) {
                            updateISOText(cameraISO);
                            loadingISO = false;
                            onFinished(id, true);
                        }

                        @Override
                        public void onFailure(final DJIError djiError) {
                            loadingISO = false;
                            onFinished(id, false);
                        }
                    });
                }
            });
        }
    }

    /**
     * Same queued-read pattern for shutter speed. No recolour here either.
     */
    private void updateShutterSpeed() {
        if (!loadingShutter) {
            if (TextUtils.isEmpty(shutterView.getText())) {
                shutterView.setText(getContext()
                        .getString(R.string.dji_setting_on_screen_settings_option4_1));
            }
            loadingShutter = true;
            CommandQueue.getInstance().add(new CameraCommand() {
                @Override
                protected void onNoCamera() {
                    loadingShutter = false;
                }

                @Override
                public void onExecuteWithCamera(final String id, final DJICamera djiCamera) {
                    djiCamera.getShutterSpeed(new DJIBaseComponent.DJICompletionCallbackWith<DJICameraSettingsDef.CameraShutterSpeed>() {
                        @Override
                        public void onSuccess(final DJICameraSettingsDef.CameraShutterSpeed shutterSpeed) {
                            updateShutterSpeedText(shutterSpeed);
                            loadingShutter = false;
                            onFinished(id, true);
                        }

                        @Override
                        public void onFailure(final DJIError djiError) {
                            loadingShutter = false;
                            onFinished(id, false);
                        }
                    });
                }
            });
        }
    }

    /**
     * Caches the mode before posting, so a repeated identical value stops at the comparison.
     * Manual, AperturePriority and ShutterPriority have their own strings; every other mode,
     * Program included, shows the option1_1 placeholder. A null mode that differs from the cache
     * reaches the switch, and switching on null throws, so callers must pass non-null here.
     */
    private void updateExposureModeText(final DJICameraSettingsDef.CameraExposureMode djiExposureMode) {
        if (currentExposureMode != djiExposureMode) {
            currentExposureMode = djiExposureMode;
            String mode;
            switch (djiExposureMode) {
                case Manual:
                    mode = getContext()
                            .getString(R.string.dji_setting_on_screen_settings_option1_2);
                    break;
                case AperturePriority:
                    mode = getContext()
                            .getString(R.string.dji_setting_on_screen_settings_option1_3);
                    break;
                case ShutterPriority:
                    mode = getContext()
                            .getString(R.string.dji_setting_on_screen_settings_option1_4);
                    break;
                default:
                    mode = getContext()
                            .getString(R.string.dji_setting_on_screen_settings_option1_1);
                    break;
            }
            // Copied into a final local so the anonymous Runnable can capture it.
            final String modeText = mode;
            // The view text is set inside the posted runnable, so it changes when the delay
            // handler runs it, not during this call.
            Application.getInstance().getDelayHandler().post(new Runnable() {
                @Override
                public void run() {
                    emView.setText(modeText);
                }
            });
            // Marks the mode slot. This makes settingStatusChanged true, but updateColor chooses
            // its branch from the mode value and the ISO and shutter slots, not from this slot.
            changeStatus[CAMERA_EXPOSURE_MODE_INDEX] = true;
        }
    }

    /**
     * A null or unmapped value converts to NaN and shows the option2_1 placeholder. Otherwise the
     * double fills the option2_2 format; N_0_7, for example, passes -0.7. Values come both from
     * queued reads and from pushed exposure parameters.
     */
    private void updateExposureCompensationText(final DJICameraSettingsDef.CameraExposureCompensation exposureCompensation) {
        if (currentExposureCompensation != exposureCompensation) {
            currentExposureCompensation = exposureCompensation;
            final double exposure = exposureCompensationToDouble(exposureCompensation);
            final String settingText;
            if (Double.isNaN(exposure)) {
                settingText = getContext()
                        .getString(R.string.dji_setting_on_screen_settings_option2_1);
            } else {
                String format = getContext()
                        .getString(R.string.dji_setting_on_screen_settings_option2_2);
                settingText = String.format(format, exposure);
            }
            Application.getInstance().getDelayHandler().post(new Runnable() {
                @Override
                public void run() {
                    evView.setText(settingText);
                }
            });
            changeStatus[CAMERA_EXPOSURE_COMPENSATION_INDEX] = true;
        }
    }

    /**
     * ISO Auto converts to 0, not NaN, so it goes through the option3_2 format as the number 0
     * instead of the placeholder. ISO_400, for example, passes 400.0 to the format. Only null or
     * unmapped values show option3_1.
     */
    private void updateISOText(final DJICameraSettingsDef.CameraISO cameraISO) {
        if (currentISO != cameraISO) {
            currentISO = cameraISO;
            final double iso = isoToDouble(cameraISO);
            final String setting;
            if (Double.isNaN(iso)) {
                setting = getContext().getString(R.string.dji_setting_on_screen_settings_option3_1);
            } else {
                String format = getContext()
                        .getString(R.string.dji_setting_on_screen_settings_option3_2);
                setting = String.format(format, iso);
            }
            Application.getInstance().getDelayHandler().post(new Runnable() {
                @Override
                public void run() {
                    isoView.setText(setting);
                }
            });
            changeStatus[CAMERA_ISO_INDEX] = true;
        }
    }

    /**
     * A null string from shutterSpeedToString shows the option4_1 placeholder. Otherwise the text
     * fills the option4_2 format; ShutterSpeed1_60, for example, passes "1/60". Because the
     * comparison is by identity, a null value arriving while the cache is already null changes
     * nothing.
     */
    private void updateShutterSpeedText(final DJICameraSettingsDef.CameraShutterSpeed cameraShutterSpeed) {
        if (currentShutterSpeed != cameraShutterSpeed) {
            currentShutterSpeed = cameraShutterSpeed;
            final String ss = shutterSpeedToString(cameraShutterSpeed);
            final String setting;
            if (ss == null) {
                setting = getContext()
                        .getString(R.string.dji_setting_on_screen_settings_option4_1);
            } else {
                String format = getContext()
                        .getString(R.string.dji_setting_on_screen_settings_option4_2);
                setting = String.format(format, ss);
            }
            Application.getInstance().getDelayHandler().post(new Runnable() {
                @Override
                public void run() {
                    shutterView.setText(setting);
                }
            });
            changeStatus[CAMERA_SHUTTER_SPEED_INDEX] = true;
        }
    }

    private void setupUI() {
        // Inflates the layout into this panel, so the four views exist before findViewById. The
        // views must be found before updateAll, because every update method reads its view's text.
        inflate(getContext(), R.layout.dji_settings_on_screen, this);
        djiConnectionManager = DjiConnectionManager.getInstance();
        emView = (TextView) findViewById(R.id.exposure_mode);
        evView = (TextView) findViewById(R.id.exposure_compensation);
        isoView = (TextView) findViewById(R.id.iso);
        shutterView = (TextView) findViewById(R.id.shutter);
        updateAll();

        // Created here but only registered while the panel is attached to a window.
        djiListener = new DjiConnectionManager.Listener() {
            @Override
            public void onDjiCameraChanged() {

            }

            @Override
            public void onDjiCameraModeChanged(final DJICameraSettingsDef.CameraMode cameraMode) {

            }

            @Override
            public void onDjiCameraIsShootingSinglePhoto() {

            }

            @Override
            public void onDjiCameraStartedStoringPhoto() {

            }

            @Override
            public void onDjiCameraFinishedStoringPhoto() {

            }

            @Override
            public void onDjiCameraStartRecording() {

            }

            @Override
            public void onDjiCameraIsRecording(final int timeInSeconds) {

            }

            @Override
            public void onDjiCameraEndRecording() {

            }

            @Override
            public void onDjiCameraSupportedResolutionAndFpsChanged(final DJICameraParameters.VideoResolutionFps[] resolutions) {

            }

            @Override
            public void onDjiCameraExposureParametersChanged(final DJICamera.DJICameraExposureParameters djiCameraExposureParameters) {
                // Pushed values go straight to the three text updaters, which skip unchanged
                // values. The mode is then read through the queue, and that read's completion
                // calls updateColor, which applies any flags the updaters just set.
                DJICameraSettingsDef.CameraExposureCompensation exposureCompensation = djiCameraExposureParameters.getExposureCompensation();
                DJICameraSettingsDef.CameraISO cameraISO = djiCameraExposureParameters.getISO();
                DJICameraSettingsDef.CameraShutterSpeed cameraShutterSpeed = djiCameraExposureParameters.getShutterSpeed();
                updateExposureCompensationText(exposureCompensation);
                updateISOText(cameraISO);
                updateShutterSpeedText(cameraShutterSpeed);
                updateExposureMode();
            }

            @Override
            public void onDjiRemoteControllerHardwareStateChanged(final DJIRemoteController.DJIRCHardwareState djircHardwareState) {
                // In manual mode the right wheel button toggles the highlight between ISO and shutter speed
                final boolean pressed = djircHardwareState.rightWheel.wheelButtonDown
                        && !rightWheelButtonWasDown;
                // Keeps the raw state for the next callback, so a held button counts as one press.
                // For button states down, down, up, down, pressed is true only on the first and
                // fourth callbacks.
                rightWheelButtonWasDown = djircHardwareState.rightWheel.wheelButtonDown;
                // The toggle only applies in Manual mode; in other modes a press only updates the
                // stored button state.
                if (pressed
                        && currentExposureMode == DJICameraSettingsDef.CameraExposureMode.Manual) {
                    // Clears all flags, then sets exactly one, so updateColor's branch follows the
                    // toggle. If shutter currently shows the active colour, only the ISO flag is
                    // set and ISO becomes active; otherwise only the shutter flag is set and the
                    // else branch makes shutter active. The check reads the view's current colour,
                    // which a posted updateColor runnable that has not yet run would still change.
                    resetChangeStatus();
                    if (shutterView.getCurrentTextColor() == ContextCompat
                            .getColor(getContext(), R.color.hud_settings_on_screen_active)) {
                        changeStatus[CAMERA_ISO_INDEX] = true;
                    } else {
                        changeStatus[CAMERA_SHUTTER_SPEED_INDEX] = true;
                    }
                    updateColor();
                }
            }

            @Override
            public void onDjiCameraSDCardStateChanged(final DJICamera.CameraSDCardState cameraSDCardState) {

            }

            @Override
            public void onDjiGeneratedNewMediaFileCallback(final DJIMedia djiMedia) {

            }
        };
    }

    /**
     * Fixed table from enum constants to display text. A p in a constant name stands for the
     * decimal point: ShutterSpeed1_1p25 gives "1/1.25" and ShutterSpeed2p5 gives "2.5". Constants
     * not listed, and null, return null, which the caller shows as the placeholder.
     */
    private String shutterSpeedToString(final DJICameraSettingsDef.CameraShutterSpeed shutterSpeed) {
        if (shutterSpeed == null) {
            return null;
        }
        switch (shutterSpeed) {
            case ShutterSpeed1_2000:
                return "1/2000";
            case ShutterSpeed1_30:
                return "1/30";
            case ShutterSpeed1_200:
                return "1/200";
            case ShutterSpeed8p0:
                return "8.0";
            case ShutterSpeed1_100:
                return "1/100";
            case ShutterSpeed1_8000:
                return "1/8000";
            case ShutterSpeed1_120:
                return "1/120";
            case ShutterSpeed1_15:
                return "1/15";
            case ShutterSpeed1_60:
                return "1/60";
            case ShutterSpeed1_1250:
                return "1/1250";
            case ShutterSpeed1_160:
                return "1/160";
            case ShutterSpeed1_1000:
                return "1/1000";
            case ShutterSpeed1_25:
                return "1/25";
            case ShutterSpeed1_8:
                return "1/8";
            case ShutterSpeed5p0:
                return "5.0";
            case ShutterSpeed2p0:
                return "2.0";
            case ShutterSpeed1_400:
                return "1/400";
            case ShutterSpeed1_640:
                return "1/640";
            case ShutterSpeed1_1600:
                return "1/1600";
            case ShutterSpeed1_240:
                return "1/240";
            case ShutterSpeed1_20:
                return "1/20";
            case ShutterSpeed1_500:
                return "1/500";
            case ShutterSpeed1_1p25:
                return "1/1.25";
            case ShutterSpeed1_2:
                return "1/2";
            case ShutterSpeed1_4000:
                return "1/4000";
            case ShutterSpeed1_50:
                return "1/50";
            case ShutterSpeed1_10:
                return "1/10";
            case ShutterSpeed7p0:
                return "7.0";
            case ShutterSpeed1_6p25:
                return "1/6.25";
            case ShutterSpeed1_3200:
                return "1/3200";
            case ShutterSpeed1_5:
                return "1/5";
            case ShutterSpeed1_6400:
                return "1/6400";
            case ShutterSpeed6p0:
                return "6.0";
            case ShutterSpeed1_320:
                return "1/320";
            case ShutterSpeed1_1p67:
                return "1/1.67";
            case ShutterSpeed4p0:
                return "4.0";
            case ShutterSpeed3p2:
                return "3.2";
            case ShutterSpeed1_3:
                return "1/3";
            case ShutterSpeed1_40:
                return "1/40";
            case ShutterSpeed1_12p5:
                return "1/12.5";
            case ShutterSpeed1_800:
                return "1/800";
            case ShutterSpeed1_2500:
                return "1/2500";
            case ShutterSpeed1_2p5:
                return "1/2.5";
            case ShutterSpeed3p0:
                return "3.0";
            case ShutterSpeed1_4:
                return "1/4";
            case ShutterSpeed1_5000:
                return "1/5000";
            case ShutterSpeed1p6:
                return "1.6";
            case ShutterSpeed1p0:
                return "1.0";
            case ShutterSpeed1p3:
                return "1.3";
            case ShutterSpeed1_80:
                return "1/80";
            case ShutterSpeed2p5:
                return "2.5";
            default:
                return null;
        }
    }

    /**
     * N_ constants map to negative values and P_ constants to positive ones, with the two digits
     * giving the whole and tenths parts: N_2_3 gives -2.3 and P_0_7 gives 0.7. N_0_0 gives 0. NaN
     * is returned for null or unlisted constants, and the caller tests for it with Double.isNaN.
     */
    private double exposureCompensationToDouble(final DJICameraSettingsDef.CameraExposureCompensation djiExposureCompensation) {
        if (djiExposureCompensation == null) {
            return Double.NaN;
        }
        switch (djiExposureCompensation) {
            case N_0_3:
                return -0.3;
            case N_0_7:
                return -0.7;
            case N_1_0:
                return -1.0;
            case N_1_7:
                return -1.7;
            case N_1_3:
                return -1.3;
            case N_2_0:
                return -2.0;
            case N_2_7:
                return -2.7;
            case N_2_3:
                return -2.3;
            case N_3_0:
                return -3.0;
            case N_3_7:
                return -3.7;
            case N_3_3:
                return -3.3;
            case N_4_0:
                return -4.0;
            case N_4_7:
                return -4.7;
            case N_4_3:
                return -4.3;
            case N_5_0:
                return -5.0;
            case N_0_0:
                return 0;
            case P_1_0:
                return 1.0;
            case P_1_7:
                return 1.7;
            case P_1_3:
                return 1.3;
            case P_0_7:
                return 0.7;
            case P_2_0:
                return 2.0;
            case P_0_3:
                return 0.3;
            case P_2_7:
                return 2.7;
            case P_2_3:
                return 2.3;
            case P_3_0:
                return 3.0;
            case P_3_3:
                return 3.3;
            case P_4_0:
                return 4.0;
            case P_3_7:
                return 3.7;
            case P_4_7:
                return 4.7;
            case P_4_3:
                return 4.3;
            case P_5_0:
                return 5.0;
            default:
                return Double.NaN;
        }
    }

    /**
     * Auto returns 0 so it can still be formatted. NaN is returned only for null or unlisted
     * constants, and it selects the placeholder text.
     */
    private double isoToDouble(final DJICameraSettingsDef.CameraISO djiISO) {
        if (djiISO == null) {
            return Double.NaN;
        }
        switch (djiISO) {
            case ISO_1600:
                return 1600;
            case ISO_3200:
                return 3200;
            case ISO_200:
                return 200;
            case ISO_100:
                return 100;
            case ISO_12800:
                return 12800;
            case ISO_400:
                return 400;
            case ISO_800:
                return 800;
            case ISO_6400:
                return 6400;
            case ISO_25600:
                return 25600;
            case Auto:
                return 0;
            default:
                return Double.NaN;
        }
    }

    /**
     * Does nothing unless some change flag is set. The colours are resolved on the calling thread
     * and applied in a posted runnable that first greys all four views. In Program mode, exposure
     * mode is shown as enabled and compensation as active, while ISO and shutter stay disabled.
     * Otherwise ISO is active only when its flag is set and shutter's is not; every other case,
     * such as a mode change alone, makes shutter active. Mode and compensation stay disabled
     * outside Program.
     */
    private void updateColor() {
        if (settingStatusChanged()) {
            final int activeColor = ContextCompat
                    .getColor(getContext(), R.color.hud_settings_on_screen_active);
            final int disabledColor = ContextCompat
                    .getColor(getContext(), R.color.hud_settings_on_screen_disabled);
            final int enabledColor = ContextCompat
                    .getColor(getContext(), R.color.hud_settings_on_screen_enabled);
            Application.getInstance().getDelayHandler().post(new Runnable() {
                @Override
                public void run() {
                    emView.setTextColor(disabledColor);
                    evView.setTextColor(disabledColor);
                    isoView.setTextColor(disabledColor);
                    shutterView.setTextColor(disabledColor);
                    if (currentExposureMode == DJICameraSettingsDef.CameraExposureMode.Program) {
                        emView.setTextColor(enabledColor);
                        evView.setTextColor(activeColor);
                    } else if (changeStatus[CAMERA_ISO_INDEX]
                            && !changeStatus[CAMERA_SHUTTER_SPEED_INDEX]) {
                        isoView.setTextColor(activeColor);
                        shutterView.setTextColor(enabledColor);
                    } else {
                        isoView.setTextColor(enabledColor);
                        shutterView.setTextColor(activeColor);
                    }
                    // The flags are cleared inside the runnable, so any flag set between the post
                    // and the run is consumed by this recolour without being checked again.
                    resetChangeStatus();
                }
            });
        }
    }

    /**
     * True if any of the four slots is set, which gates updateColor.
     */
    private boolean settingStatusChanged() {
        for (boolean s : changeStatus) {
            if (s) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used both by the posted recolour and by the wheel toggle before it sets its single flag.
     */
    private void resetChangeStatus() {
        for (int i = 0; i < changeStatus.length; i++) {
            changeStatus[i] = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // The listener is added before the super call and removed on detach, so pushed camera and
        // controller events only update the panel while it is attached to a window.
        djiConnectionManager.addListener(djiListener);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        djiConnectionManager.removeListener(djiListener);
        super.onDetachedFromWindow();
    }

    /**
     * CameraCommand is a base for the queued reads. onExecute is final so every read looks up the
     * current camera first. With no camera it runs the onNoCamera hook and then finishes the
     * command as failed itself. With a camera, the subclass must call onFinished from its own
     * callbacks on both success and failure.
     */
    private abstract class CameraCommand extends CommandQueue.Command {
        @Override
        public final void onExecute(final String id) {
            DJICamera djiCamera = djiConnectionManager.getCurrentCamera();
            if (djiCamera == null) {
                onNoCamera();
                onFinished(id, false);
            } else {
                onExecuteWithCamera(id, djiCamera);
            }
        }

        protected abstract void onExecuteWithCamera(final String id, final DJICamera djiCamera);

        /**
         * The default does nothing; the reads in this panel override it to clear their loading
         * flag, so a later update can queue again.
         */
        protected void onNoCamera() {
        }
    }
}
