/*
 * Runs the HUD panel that switches a connected drone camera between photo and video mode, fires
 * the shutter or starts and stops recording, and shows the recording timer. The on-screen toggle
 * and shutter button send camera commands, and connection-manager callbacks then set the mode
 * flags, the button image, its enabled state and the timer text. Each callback hands its view work
 * to the application's delay handler. While recording, each timer tick also appends a CSV row of
 * position and camera attitude to a buffer on a separate log handler, and that buffer is flushed
 * to a file in the public Downloads directory.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3.setting;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.io.Files;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.drones.nano.DroneInfo;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.CommandQueue;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiConnectionManager;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiErrorTranslator;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiMediaManager;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiModuleVerificationUtil;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiTelemetryPanel;
import com.torrorio.android.torrorio.ui.views.HMToggle;
import com.torrorio.android.torrorio.utils.ThreadUtils;

import dji.sdk.Camera.DJICamera;
import dji.sdk.Camera.DJICameraParameters;
import dji.sdk.Camera.DJICameraSettingsDef;
import dji.sdk.Camera.DJIMedia;
import dji.sdk.RemoteController.DJIRemoteController;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIError;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a connection-manager listener when built and unregisters when detached from
 * its window. The three flags below decide what a shutter tap does and whether the button may be
 * enabled.
 */
public class DjiCaptureAndSettingsPanel extends LinearLayout implements DjiConnectionManager.Listener {
    private static final String TAG = DjiCaptureAndSettingsPanel.class.getSimpleName();
    private LinearLayout captureAndSettingsPanel;
    private ImageView droneSettings;
    private ImageView cameraSettings;
    public ImageView shutterButton;
    private Context mContext;
    private HMToggle toggle;
    private TextView videoTimer;
    /**
     * Starts as an empty DroneInfo so the shutter and remote-controller checks can read fields
     * before setDroneInfo is first called.
     */
    private DroneInfo mostRecentDroneInfo = new DroneInfo();
    private MediaCaptureListener mediaCaptureListener;
    private DecimalFormat decimalFormat = new DecimalFormat("00");
    /**
     * Pending CSV rows, touched only from tasks posted to videoLogHandler, so rows are appended
     * and flushed in posting order.
     */
    private StringBuilder videoLogBuffer = new StringBuilder();
    private Handler videoLogHandler = ThreadUtils.createHandler("video-log");
    /**
     * Set by the first recording tick and cleared after the final flush when recording ends; it
     * names the log file for that recording.
     */
    private Date videoStartDate;

    /**
     * True means the shutter records video and false means it takes a photo; it starts true to
     * match the initial video shutter image.
     */
    private boolean currentStateVideo = true;
    private boolean isRecording = false;
    /**
     * The pending flags keep the shutter disabled across the periodic exposure callback until the
     * capture or store finishes.
     */
    private boolean isPhotoCapturePending = false;
    private boolean isStoringPhoto = false;

    public DjiCaptureAndSettingsPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    public DjiCaptureAndSettingsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public DjiCaptureAndSettingsPanel(Context context) {
        super(context);
        setupUI(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pairs with the addListener call in setupUI so a detached panel stops receiving camera
        // callbacks.
        DjiConnectionManager.getInstance().removeListener(this);
        super.onDetachedFromWindow();
    }

    private void setupUI(Context context) {
        mContext = context;
        inflate(context, R.layout.dji_capture_and_settings, this);

        captureAndSettingsPanel = (LinearLayout) findViewById(R.id.dji_capture_and_settings_panel);
        // An empty click listener makes the panel clickable, so taps on its background are
        // consumed and do not reach views behind it.
        captureAndSettingsPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        cameraSettings = (ImageView) findViewById(R.id.dji_capture_and_settings_camera_settings_button);

        toggle = (HMToggle) findViewById(R.id.dji_capture_and_settings_toggle);
        toggle.setOffText(getResources().getString(R.string.dji_capture_and_settings_panel_toggle_text_1));
        toggle.setOnText(getResources().getString(R.string.dji_capture_and_settings_panel_toggle_text_2));
        toggle.setTextSize(11);
        // Checked means photo mode and unchecked means video mode; the camera is read when the
        // toggle changes, and the command runs later through the shared command queue.
        toggle.setOnCheckedChangeListener(new HMToggle.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(HMToggle toggle, final boolean isChecked) {
                final DJICamera camera = DjiConnectionManager.getInstance().getCurrentCamera();
                CommandQueue.getInstance().add(new CommandQueue.Command() {
                    @Override
                    public void onExecute(final String id) {
                        if (camera == null) {
                            onFinished(id, false);
                            return;
                        }
                        // Any running recording is stopped first, and the mode change goes ahead
                        // whatever the stop result, since only the mode change decides success.
                        camera.stopRecordVideo(new DJIBaseComponent.DJICompletionCallback() {
                            @Override
                            public void onResult(DJIError djiError) {
                                camera.setCameraMode(isChecked ? DJICameraSettingsDef.CameraMode.ShootPhoto : DJICameraSettingsDef.CameraMode.RecordVideo, new DJIBaseComponent.DJICompletionCallback() {
                                    @Override
                                    public void onResult(DJIError djiError) {
                                        // On failure the panel is pushed back to the previous
                                        // mode, which also sets the toggle back, so the UI matches
                                        // the camera. For example, failing to enter ShootPhoto
                                        // reports RecordVideo.
                                        if (djiError != null) {
                                            DjiCaptureAndSettingsPanel.this.onDjiCameraModeChanged(isChecked ? DJICameraSettingsDef.CameraMode.RecordVideo : DJICameraSettingsDef.CameraMode.ShootPhoto);
                                        }
                                        onFinished(id, djiError == null);
                                    }
                                });
                            }
                        });
                    }
                });
                // Records the chosen mode as a tracking event; the JSON error is ignored, so the
                // event is still sent, possibly without the property.
                JSONObject props = new JSONObject();
                try {
                    props.put("Camera Mode", isChecked ? "Photo" : "Video");
                } catch (JSONException e) {
                }
                Mixpanel.getInstance().recordEvent("Tap: Photo/Video Toggle", props);
            }
        });


        shutterButton = (ImageView) findViewById(R.id.dji_capture_and_settings_capture_button);
        shutterButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.hud_camera_shutter_video_active));
        shutterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In photo mode the tap needs at least six GPS satellites and a connected product
                // module. With five satellites, for instance, only a toast is shown and nothing is
                // captured.
                if (!currentStateVideo) {
                    if (mostRecentDroneInfo.gpsSatelliteCount < 6) {
                        Application.getInstance().toast(R.string.dji_hud_geolocation_error_text);
                    } else if (!DjiModuleVerificationUtil.isProductModuleConnected()) {
                        Application.getInstance().toast(R.string.dji_hud_drone_disconnected_error_text);
                    } else {
                        // The button stays disabled and the pending flag stays set until the
                        // capture-initiated callback runs, so a second tap cannot start another
                        // capture.
                        shutterButton.setEnabled(false);
                        isPhotoCapturePending = true;
                        DjiMediaManager.getInstance().initiatePhotoCapture(new DjiMediaManager.InitiatePhotoCaptureListener() {
                            @Override
                            public void onPhotoCaptureInitiated(final DJIError djiError, final boolean success) {
                                // An error object gets a translated message, while a plain
                                // unsuccessful result gets the default failure toast; either way
                                // the button comes back only if a camera is still connected.
                                Application.getInstance().getDelayHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (djiError != null) {
                                            showDroneError(djiError, R.string.dji_hud_photo_capture_fail_message);
                                        } else if (!success) {
                                            Application.getInstance().toast(R.string.dji_hud_photo_capture_fail_message);
                                        }
                                        isPhotoCapturePending = false;
                                        shutterButton.setEnabled(DjiConnectionManager.getInstance().isCameraConnected());
                                    }
                                });
                            }
                        });
                    }
                } else {
                    DJICamera camera = DjiConnectionManager.getInstance().getCurrentCamera();
                    // Disabled before the camera call so the start or stop command is not sent
                    // twice; each result callback enables it again. With no camera it stays
                    // disabled until a later callback sets it.
                    shutterButton.setEnabled(false);
                    if (camera != null) {
                        // isRecording is updated only by the recording callbacks, so it picks stop
                        // or start according to the last state the camera reported.
                        if (isRecording) {
                            camera.stopRecordVideo(new DJIBaseComponent.DJICompletionCallback() {
                                @Override
                                public void onResult(final DJIError djiError) {
                                    Application.getInstance().getDelayHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // showDroneError is called even on success, so whether
                                            // a toast appears depends on what the translator
                                            // returns for that error value.
                                            showDroneError(djiError, R.string.dji_hud_video_stop_capture_fail_message);
                                            shutterButton.setEnabled(DjiConnectionManager.getInstance().isCameraConnected());
                                        }
                                    });
                                }
                            });
                        } else {
                            camera.startRecordVideo(new DJIBaseComponent.DJICompletionCallback() {
                                @Override
                                public void onResult(final DJIError djiError) {
                                    Application.getInstance().getDelayHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showDroneError(djiError, R.string.dji_hud_video_start_capture_fail_message);
                                            shutterButton.setEnabled(DjiConnectionManager.getInstance().isCameraConnected());
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }
        });

        droneSettings = (ImageView) findViewById(R.id.dji_capture_and_settings_drone_settings_button);
        videoTimer = (TextView) findViewById(R.id.dji_capture_and_settings_video_timer);
        videoTimer.setVisibility(INVISIBLE);

        // In the layout editor preview the connection manager is not touched.
        if (!isInEditMode()) {
            DjiConnectionManager.getInstance().addListener(this);
        }
    }

    public void setCameraSettingOnClickListener(OnClickListener onClickListener) {
        cameraSettings.setOnClickListener(onClickListener);
    }

    public void setDroneSettingOnClickListener(OnClickListener onClickListener) {
        droneSettings.setOnClickListener(onClickListener);
    }

    /**
     * Shows the translated message, built from the error and a default string resource, and stays
     * silent when the translator returns null.
     */
    private void showDroneError(DJIError error, int defaultMsg) {
        String errorMsg = DjiErrorTranslator.translate(error, defaultMsg);
        if (errorMsg != null) {
            Application.getInstance().toast(errorMsg);
        }
    }

    /**
     * Gives the GPS check, the SD-card check and the video log the latest telemetry. A null value
     * leaves no row written, because recordVideoLog checks for null.
     */
    public void setDroneInfo(DroneInfo droneInfo) {
        mostRecentDroneInfo = droneInfo;
    }

    @Override
    public void onDjiCameraChanged() {
        // Runs whenever the current camera changes; the button state follows the new connection
        // state.
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                // A lost camera never reports the end of a pending capture or store.
                if (!DjiConnectionManager.getInstance().isCameraConnected()) {
                    isPhotoCapturePending = false;
                    isStoringPhoto = false;
                }
                shutterButton.setEnabled(DjiConnectionManager.getInstance().isCameraConnected());
            }
        });
    }

    @Override
    public void onDjiCameraModeChanged(final DJICameraSettingsDef.CameraMode cameraMode) {
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {

                // Both modes stop recording in the UI and update the shutter image. Other mode
                // values change no flags, and only the enabled state is refreshed.
                if (cameraMode == DJICameraSettingsDef.CameraMode.RecordVideo) {
                    currentStateVideo = true;
                    isRecording = false;
                    videoTimer.setText("00:00");
                    videoTimer.setVisibility(INVISIBLE);
                    shutterButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.hud_camera_shutter_video_active));
                    // The toggle is set only when it differs, which avoids needless toggle
                    // updates.
                    if (toggle.getChecked()) {
                        toggle.setChecked(false);
                    }
                } else if (cameraMode == DJICameraSettingsDef.CameraMode.ShootPhoto) {
                    currentStateVideo = false;
                    isRecording = false;
                    shutterButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.hud_camera_shutter_photo));
                    if (!toggle.getChecked()) {
                        toggle.setChecked(true);
                    }
                }
                shutterButton.setEnabled(DjiConnectionManager.getInstance().isCameraConnected());
            }
        });
    }

    @Override
    public void onDjiCameraIsShootingSinglePhoto() {
        // Called straight on the callback's thread, unlike the other callbacks, which post their
        // work.
        if (mediaCaptureListener != null) {
            mediaCaptureListener.onPhotoCaptureStart();
        }
    }

    @Override
    public void onDjiCameraStartedStoringPhoto() {
        // Storing a photo means the camera is in photo mode, so the UI switches to photo and the
        // shutter stays disabled until storing finishes.
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                currentStateVideo = false;
                videoTimer.setVisibility(INVISIBLE);
                shutterButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.hud_camera_shutter_photo));
                isStoringPhoto = true;
                shutterButton.setEnabled(false);
            }
        });
    }

    @Override
    public void onDjiCameraFinishedStoringPhoto() {
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                isStoringPhoto = false;
                shutterButton.setEnabled(DjiConnectionManager.getInstance().isCameraConnected());
            }
        });
    }

    @Override
    public void onDjiCameraStartRecording() {
        // Resets the timer to 00:00 and shows it, then tells the capture listener that video has
        // started.
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                currentStateVideo = true;
                isRecording = true;

                videoTimer.setText("00:00");
                videoTimer.setVisibility(VISIBLE);
                shutterButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.hud_camera_shutter_video_is_recording));
                shutterButton.setEnabled(DjiConnectionManager.getInstance().isCameraConnected());
                if (mediaCaptureListener != null) {
                    mediaCaptureListener.onVideoCaptureStart();
                }
            }
        });
    }

    @Override
    public void onDjiCameraIsRecording(final int timeInSeconds) {
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                // Catches the UI up if the start-recording callback was missed, for example when
                // the panel appears mid-recording.
                if (!isRecording) {
                    isRecording = true;
                    currentStateVideo = true;
                    videoTimer.setText("00:00");
                    videoTimer.setVisibility(VISIBLE);
                    shutterButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.hud_camera_shutter_video_is_recording));
                    shutterButton.setEnabled(DjiConnectionManager.getInstance().isCameraConnected());
                }
                // For example 125 seconds gives mins 2 and secs 5, which the two-digit format
                // shows as "02:05"; 6000 seconds shows "100:00".
                int mins = timeInSeconds / 60;
                int secs = timeInSeconds % 60;
                String timer = decimalFormat.format(mins) + ":" + decimalFormat.format(secs);
                videoTimer.setText(timer);
            }
        });
        // Logging runs on the log handler so file writes stay off the thread that updates views.
        videoLogHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoStartDate == null) {
                    videoStartDate = new Date();
                }
                recordVideoLog(timeInSeconds);
            }
        });
    }

    @Override
    public void onDjiCameraEndRecording() {
        // Hides the timer, restores the idle video shutter image and tells the capture listener
        // that video stopped.
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                isRecording = false;
                videoTimer.setVisibility(INVISIBLE);
                shutterButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.hud_camera_shutter_video_active));
                shutterButton.setEnabled(DjiConnectionManager.getInstance().isCameraConnected());
                if (mediaCaptureListener != null) {
                    mediaCaptureListener.onVideoCaptureStop();
                }
            }
        });
        // Posted to the same handler as the tick rows, so any queued rows are written before
        // videoStartDate is cleared and the next recording starts a new file.
        videoLogHandler.post(new Runnable() {
            @Override
            public void run() {
                writeVideoLog();
                videoStartDate = null;
            }
        });
    }

    @Override
    public void onDjiCameraSupportedResolutionAndFpsChanged(DJICameraParameters.VideoResolutionFps[] videoResolutionFpses) {
    }

    @Override
    public void onDjiCameraExposureParametersChanged(DJICamera.DJICameraExposureParameters djiCameraExposureParameters) {
        // The exposure callback works as a regular refresh of the shutter's enabled state.
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                // Enabled only while a camera is connected and no photo capture or storing is pending.
                shutterButton.setEnabled(!isPhotoCapturePending && !isStoringPhoto && DjiConnectionManager.getInstance().isCameraConnected());
            }
        });
    }

    @Override
    public void onDjiRemoteControllerHardwareStateChanged(DJIRemoteController.DJIRCHardwareState remoteControllerHardwareState) {
        // Reacts to the physical record button in video mode or the physical shutter button in
        // photo mode.
        if (remoteControllerHardwareState != null &&
                ((currentStateVideo && remoteControllerHardwareState.recordButton.buttonDown) ||
                        (!currentStateVideo && remoteControllerHardwareState.shutterButton.buttonDown))) {
            // Warns only when SD-card info is known and reports no card; with null info nothing is
            // shown.
            if (mostRecentDroneInfo.sdCardInfo != null && !mostRecentDroneInfo.sdCardInfo.hasSDCard) {
                Application.getInstance().getDelayHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Application.getInstance().toast(R.string.drone_camera_sd_card_not_inserted_error_text);
                    }
                });
            }
        }
    }

    @Override
    public void onDjiCameraSDCardStateChanged(final DJICamera.CameraSDCardState sdCardState) {
        // The checks run in order and at most one toast appears per callback; a full card is
        // reported only when it is inserted, and a missing card takes priority over read-only or
        // error states.
        if (sdCardState.isInserted() && sdCardState.isFull()) {
            Application.getInstance().getDelayHandler().post(new Runnable() {
                @Override
                public void run() {
                    Application.getInstance().toast(R.string.drone_camera_sd_card_full_error_text);
                }
            });
        } else if (!sdCardState.isInserted()) {
            Application.getInstance().getDelayHandler().post(new Runnable() {
                @Override
                public void run() {
                    Application.getInstance().toast(R.string.drone_camera_sd_card_not_inserted_error_text);
                }
            });
        } else if (sdCardState.isReadOnly()) {
            Application.getInstance().getDelayHandler().post(new Runnable() {
                @Override
                public void run() {
                    Application.getInstance().toast(R.string.drone_camera_sd_card_read_only_error_text);
                }
            });
        } else if (sdCardState.hasError()) {
            Application.getInstance().getDelayHandler().post(new Runnable() {
                @Override
                public void run() {
                    Application.getInstance().toast(R.string.drone_camera_sd_card_fail_error_text);
                }
            });
        }
    }

    @Override
    public void onDjiGeneratedNewMediaFileCallback(DJIMedia djiMedia) {

    }

    /**
     * Lets the hosting screen react to capture starts and video stops; the panel holds one
     * listener and calls it only when it is not null.
     */
    public interface MediaCaptureListener {
        public void onPhotoCaptureStart();

        public void onVideoCaptureStart();

        public void onVideoCaptureStop();
    }

    public void setMediaCaptureListener(MediaCaptureListener listener) {
        this.mediaCaptureListener = listener;
    }

    /**
     * Adds one CSV row: wall-clock milliseconds, recording seconds, latitude, longitude, altitude,
     * heading as camera yaw, pitch and roll. Rows are skipped when no camera orientation is known.
     */
    private void recordVideoLog(int videoTime) {
        if (mostRecentDroneInfo != null && mostRecentDroneInfo.cameraOrientation != null) {
            double latitude = mostRecentDroneInfo.latitude;
            double longitude = mostRecentDroneInfo.longitude;
            double heading = mostRecentDroneInfo.cameraOrientation.yaw;
            // Altitude stays 0 unless the takeoff altitude is valid; otherwise it is height above
            // takeoff plus takeoff altitude, for example 30 + 120 = 150.
            double altitude = 0;
            if (DjiTelemetryPanel.isValidData(mostRecentDroneInfo.takeoffAltitude)) {
                altitude = mostRecentDroneInfo.altitudeFromTakeoff + mostRecentDroneInfo.takeoffAltitude;
            }
            double pitch = mostRecentDroneInfo.cameraOrientation.pitch;
            double roll = mostRecentDroneInfo.cameraOrientation.roll;
            videoLogBuffer.append(new Date().getTime());
            videoLogBuffer.append(",");
            videoLogBuffer.append(videoTime);
            videoLogBuffer.append(",");
            videoLogBuffer.append(latitude);
            videoLogBuffer.append(",");
            videoLogBuffer.append(longitude);
            videoLogBuffer.append(",");
            videoLogBuffer.append(altitude);
            videoLogBuffer.append(",");
            videoLogBuffer.append(heading);
            videoLogBuffer.append(",");
            videoLogBuffer.append(pitch);
            videoLogBuffer.append(",");
            videoLogBuffer.append(roll);
            videoLogBuffer.append("\n");
            // Flushes once the buffer passes 2000 characters, so long recordings write in chunks
            // and do not hold every row in memory.
            if (videoLogBuffer.length() > 2000) {
                writeVideoLog();
            }
        }
    }

    /**
     * Reads videoStartDate, which the first recording tick sets, so every flush for one recording
     * goes to the same file.
     */
    public File getVideoLogFilePath() {
        File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Each run of colons and spaces in the date text becomes one underscore, and the result is
        // lowercased for a file-name-friendly name.
        String fileFriendlyDateTime = videoStartDate.toString().replaceAll("[: ]+", "_").toLowerCase();
        return new File(downloadDirectory, "video_log_" + fileFriendlyDateTime + ".csv");
    }

    /**
     * An empty buffer writes nothing and creates no file.
     */
    private void writeVideoLog() {
        if (videoLogBuffer.length() > 0) {
            File file = getVideoLogFilePath();
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                // Appends rather than overwrites, so chunked flushes build up one file per
                // recording.
                Files.append(videoLogBuffer.toString(), file, StandardCharsets.UTF_8);
                // Cleared only after a successful append; on an IOException the rows stay buffered
                // and the next flush tries again with them.
                videoLogBuffer.setLength(0);
            } catch (IOException e) {
                HMDebugLog.e(this, "", e, false);
            }
        }
    }
}
