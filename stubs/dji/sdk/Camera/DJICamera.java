// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.Camera;

import dji.midware.media.DJIVideoDataRecver;
import dji.sdk.Camera.DJICameraSettingsDef.CameraAperture;
import dji.sdk.Camera.DJICameraSettingsDef.CameraDigitalFilter;
import dji.sdk.Camera.DJICameraSettingsDef.CameraExposureCompensation;
import dji.sdk.Camera.DJICameraSettingsDef.CameraExposureMode;
import dji.sdk.Camera.DJICameraSettingsDef.CameraISO;
import dji.sdk.Camera.DJICameraSettingsDef.CameraMode;
import dji.sdk.Camera.DJICameraSettingsDef.CameraPhotoAspectRatio;
import dji.sdk.Camera.DJICameraSettingsDef.CameraPhotoFileFormat;
import dji.sdk.Camera.DJICameraSettingsDef.CameraShootPhotoMode;
import dji.sdk.Camera.DJICameraSettingsDef.CameraShutterSpeed;
import dji.sdk.Camera.DJICameraSettingsDef.CameraVideoFileFormat;
import dji.sdk.Camera.DJICameraSettingsDef.CameraVideoFrameRate;
import dji.sdk.Camera.DJICameraSettingsDef.CameraVideoResolution;
import dji.sdk.Camera.DJICameraSettingsDef.CameraWhiteBalance;
import dji.sdk.FlightController.DJIFlightController;
import dji.sdk.FlightController.DJIFlightControllerDataType;
import dji.sdk.Gimbal.DJIGimbal;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJICameraError;
import dji.sdk.base.DJIError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The aircraft's camera, with an empty 16 GB SD card, in photo mode.
 *
 * <p>A single shot takes about a second (0.3 s shooting, then storing); once stored, the new files
 * (a JPEG with the GPS position in its EXIF data, a DNG or a TIFF, by photo format) are on the SD
 * card, in the media list, and go to the new-media-file callback. Recording fills the card at
 * 60 Mbit/s and adds a MOV or MP4 when it stops. Settings read back what was set. System state,
 * exposure values and video go to their callbacks on every tick; the SD card state whenever its free
 * space changes and once to a newly set callback.
 */
public class DJICamera extends DJIBaseComponent {

    public interface CameraUpdatedSystemStateCallback {
        void onResult(CameraSystemState state);
    }

    public interface CameraUpdatedCurrentExposureValuesCallback {
        void onResult(DJICameraExposureParameters parameters);
    }

    public interface CameraUpdatedSDCardStateCallback {
        void onResult(CameraSDCardState state);
    }

    public interface CameraGeneratedNewMediaFileCallback {
        void onResult(DJIMedia media);
    }

    public interface CameraReceivedVideoDataCallback {
        void onResult(byte[] videoBuffer, int size);
    }

    public static class CameraSystemState {
        private final boolean shootingSinglePhoto;
        private final boolean storingPhoto;
        private final boolean recording;
        private final int recordingSeconds;
        private final CameraMode cameraMode;

        CameraSystemState(boolean shootingSinglePhoto, boolean storingPhoto, boolean recording, int recordingSeconds,
                          CameraMode cameraMode) {
            this.shootingSinglePhoto = shootingSinglePhoto;
            this.storingPhoto = storingPhoto;
            this.recording = recording;
            this.recordingSeconds = recordingSeconds;
            this.cameraMode = cameraMode;
        }

        public boolean isShootingSinglePhoto() {
            return shootingSinglePhoto;
        }

        public boolean isStoringPhoto() {
            return storingPhoto;
        }

        public boolean isRecording() {
            return recording;
        }

        public int getCurrentVideoRecordingTimeInSeconds() {
            return recordingSeconds;
        }

        public CameraMode getCameraMode() {
            return cameraMode;
        }

        /**
         * Always false in this stub, so no camera fault is ever reported; the DJI SDK takes this
         * flag from the state the camera itself sends.
         */
        public boolean isCameraError() {
            return false;
        }
    }

    public static class CameraSDCardState {
        private final int remainingSpaceInMegaBytes;

        CameraSDCardState(int remainingSpaceInMegaBytes) {
            this.remainingSpaceInMegaBytes = remainingSpaceInMegaBytes;
        }

        /**
         * In this stub the card is always inserted, never read-only and never in error, since
         * these three methods return constants; the DJI SDK reports these flags as the camera's SD
         * card state gives them.
         */
        public boolean isInserted() {
            return true;
        }

        public boolean isFull() {
            return remainingSpaceInMegaBytes < PHOTO_MEGABYTES;
        }

        public boolean isReadOnly() {
            return false;
        }

        public boolean hasError() {
            return false;
        }

        public int getRemainingSpaceInMegaBytes() {
            return remainingSpaceInMegaBytes;
        }

        public int getTotalSpaceInMegaBytes() {
            return SD_CARD_MEGABYTES;
        }
    }

    public static class DJICameraExposureParameters {
        private final CameraAperture aperture;
        private final CameraExposureCompensation exposureCompensation;
        private final CameraISO iso;
        private final CameraShutterSpeed shutterSpeed;

        DJICameraExposureParameters(CameraAperture aperture, CameraExposureCompensation exposureCompensation,
                                    CameraISO iso, CameraShutterSpeed shutterSpeed) {
            this.aperture = aperture;
            this.exposureCompensation = exposureCompensation;
            this.iso = iso;
            this.shutterSpeed = shutterSpeed;
        }

        public CameraAperture getAperture() {
            return aperture;
        }

        public CameraExposureCompensation getExposureCompensation() {
            return exposureCompensation;
        }

        public CameraISO getISO() {
            return iso;
        }

        public CameraShutterSpeed getShutterSpeed() {
            return shutterSpeed;
        }
    }

    /**
     * A fixed serial number that getSerialNumber returns on every call; the DJI SDK reads the
     * serial number from the connected camera instead.
     */
    private static final String SERIAL_NUMBER = "STANDIN-P4-CAM-0001";
    private static final int SD_CARD_MEGABYTES = 15193;
    private static final int PHOTO_MEGABYTES = 5;
    private static final int RAW_MEGABYTES = 24;
    private static final double VIDEO_MEGABYTES_PER_SECOND = 7.5;
    private static final long SHOOTING_MILLIS = 300;
    private static final long STORING_MILLIS = 700;
    /** An H.264 access unit delimiter: the smallest unit of the video stream. */
    private static final byte[] VIDEO_FRAME = {0, 0, 0, 1, 0x09, 0x10};

    private final DJIFlightController flightController;
    private final DJIGimbal gimbal;
    private final DJIMediaManager mediaManager = new DJIMediaManager(this);

    private volatile CameraUpdatedSystemStateCallback systemStateCallback;
    private volatile CameraUpdatedCurrentExposureValuesCallback exposureValuesCallback;
    private volatile CameraUpdatedSDCardStateCallback sdCardStateCallback;
    private volatile CameraGeneratedNewMediaFileCallback newMediaFileCallback;
    private volatile CameraReceivedVideoDataCallback videoDataCallback;

    // Camera state, guarded by this.
    private CameraMode mode = CameraMode.ShootPhoto;
    private boolean shooting;
    private boolean storing;
    private boolean recording;
    private long recordingStartNanos;
    private double usedMegaBytes;
    private int lastReportedRemaining = -1;
    private int nextFileNumber = 1;
    private final List<DJIMedia> mediaFiles = new ArrayList<>();
    private CameraExposureMode exposureMode = CameraExposureMode.Program;
    private CameraPhotoFileFormat photoFileFormat = CameraPhotoFileFormat.JPEG;
    private CameraPhotoAspectRatio photoRatio = CameraPhotoAspectRatio.AspectRatio_4_3;
    private CameraVideoFileFormat videoFileFormat = CameraVideoFileFormat.MOV;
    private CameraVideoResolution videoResolution = CameraVideoResolution.Resolution_3840x2160;
    private CameraVideoFrameRate videoFrameRate = CameraVideoFrameRate.FrameRate_30fps;
    private CameraWhiteBalance whiteBalance = CameraWhiteBalance.Auto;
    private int colorTemperature;
    private CameraDigitalFilter digitalFilter = CameraDigitalFilter.None;

    /** Stand-in: made by the aircraft. */
    public DJICamera(DJIFlightController flightController, DJIGimbal gimbal) {
        this.flightController = flightController;
        this.gimbal = gimbal;
    }

    // region callbacks

    public void setDJICameraUpdatedSystemStateCallback(CameraUpdatedSystemStateCallback callback) {
        systemStateCallback = callback;
    }

    public void setCameraUpdatedCurrentExposureValuesCallback(CameraUpdatedCurrentExposureValuesCallback callback) {
        exposureValuesCallback = callback;
    }

    public void setDJIUpdateCameraSDCardStateCallBack(CameraUpdatedSDCardStateCallback callback) {
        synchronized (this) {
            lastReportedRemaining = -1;
        }
        sdCardStateCallback = callback;
    }

    public void setDJICameraGeneratedNewMediaFileCallback(CameraGeneratedNewMediaFileCallback callback) {
        newMediaFileCallback = callback;
    }

    /** A callback turns the video stream on (see DJIVideoDataRecver). */
    public void setDJICameraReceivedVideoDataCallback(CameraReceivedVideoDataCallback callback) {
        videoDataCallback = callback;
        if (callback != null) {
            DJIVideoDataRecver.getInstance().setVideoDataListener(true, null);
        }
    }

    // endregion

    public void getSerialNumber(DJICompletionCallbackWith<String> callback) {
        respond(callback, SERIAL_NUMBER, null);
    }

    public DJIMediaManager getMediaManager() {
        return mediaManager;
    }

    // region capture

    public void getCameraMode(DJICompletionCallbackWith<CameraMode> callback) {
        respond(callback, cameraMode(), null);
    }

    /** Refused while shooting, storing or recording. */
    public void setCameraMode(CameraMode newMode, DJICompletionCallback callback) {
        DJIError error = null;
        boolean leftMediaDownload = false;
        synchronized (this) {
            if (newMode == null || newMode == CameraMode.Unknown) {
                error = DJIError.COMMON_PARAM_INVALID;
            } else if (shooting || storing || recording) {
                error = DJICameraError.CAMERA_UNSUPPORTED_CMD_STATE;
            } else {
                leftMediaDownload = mode == CameraMode.MediaDownload && newMode != CameraMode.MediaDownload;
                mode = newMode;
            }
        }
        if (leftMediaDownload) {
            mediaManager.abortRequests();
        }
        respond(callback, error);
    }

    public void startShootPhoto(CameraShootPhotoMode shootMode, DJICompletionCallback callback) {
        DJIError error = null;
        final CameraPhotoFileFormat format;
        final boolean wide;
        synchronized (this) {
            format = photoFileFormat;
            wide = photoRatio == CameraPhotoAspectRatio.AspectRatio_16_9;
            if (shootMode == null) {
                error = DJIError.COMMON_PARAM_INVALID;
            } else if (mode != CameraMode.ShootPhoto || shooting || storing) {
                error = DJICameraError.CAMERA_UNSUPPORTED_CMD_STATE;
            } else if (remainingMegaBytes() < PHOTO_MEGABYTES) {
                error = DJICameraError.CAMERASDCARDFULL;
            } else {
                shooting = true;
            }
        }
        respond(callback, error);
        if (error != null) {
            return;
        }
        // The picture is taken now; storing it takes a while.
        final DJIFlightControllerDataType.DJIFlightControllerCurrentState position = flightController.getCurrentState();
        final float gimbalPitch = gimbal.getCurrentState().getAttitudeInDegrees().pitch;
        final long time = System.currentTimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (DJICamera.this) {
                    shooting = false;
                    storing = true;
                }
            }
        }, SHOOTING_MILLIS);
        post(new Runnable() {
            @Override
            public void run() {
                storePhoto(format, wide, position, gimbalPitch, time);
            }
        }, SHOOTING_MILLIS + STORING_MILLIS);
    }

    public void startRecordVideo(DJICompletionCallback callback) {
        DJIError error = null;
        synchronized (this) {
            if (mode != CameraMode.RecordVideo || recording) {
                error = DJICameraError.CAMERA_UNSUPPORTED_CMD_STATE;
            } else if (remainingMegaBytes() < PHOTO_MEGABYTES) {
                error = DJICameraError.CAMERASDCARDFULL;
            } else {
                recording = true;
                recordingStartNanos = System.nanoTime();
            }
        }
        respond(callback, error);
    }

    /** Fails when not recording. */
    public void stopRecordVideo(DJICompletionCallback callback) {
        DJIMedia video = null;
        synchronized (this) {
            if (recording) {
                video = finishRecording();
            }
        }
        respond(callback, video == null ? DJICameraError.CAMERA_UNSUPPORTED_CMD_STATE : null);
        if (video != null) {
            announce(video);
        }
    }

    // endregion

    // region settings

    public void getExposureMode(DJICompletionCallbackWith<CameraExposureMode> callback) {
        synchronized (this) {
            respond(callback, exposureMode, null);
        }
    }

    /** The fixed-aperture lens has no aperture priority. */
    public void setExposureMode(CameraExposureMode value, DJICompletionCallback callback) {
        boolean supported = DJICameraParameters.isSupported(value);
        synchronized (this) {
            exposureMode = supported ? value : exposureMode;
        }
        respond(callback, supported ? null : DJIError.COMMON_PARAM_INVALID);
    }

    public void getExposureCompensation(DJICompletionCallbackWith<CameraExposureCompensation> callback) {
        respond(callback, currentExposure().getExposureCompensation(), null);
    }

    public void getISO(DJICompletionCallbackWith<CameraISO> callback) {
        respond(callback, currentExposure().getISO(), null);
    }

    public void getShutterSpeed(DJICompletionCallbackWith<CameraShutterSpeed> callback) {
        respond(callback, currentExposure().getShutterSpeed(), null);
    }

    public void getPhotoFileFormat(DJICompletionCallbackWith<CameraPhotoFileFormat> callback) {
        synchronized (this) {
            respond(callback, photoFileFormat, null);
        }
    }

    public void setPhotoFileFormat(CameraPhotoFileFormat value, DJICompletionCallback callback) {
        synchronized (this) {
            photoFileFormat = value != null ? value : photoFileFormat;
        }
        respond(callback, value != null ? null : DJIError.COMMON_PARAM_INVALID);
    }

    public void getPhotoRatio(DJICompletionCallbackWith<CameraPhotoAspectRatio> callback) {
        synchronized (this) {
            respond(callback, photoRatio, null);
        }
    }

    public void setPhotoRatio(CameraPhotoAspectRatio value, DJICompletionCallback callback) {
        synchronized (this) {
            photoRatio = value != null ? value : photoRatio;
        }
        respond(callback, value != null ? null : DJIError.COMMON_PARAM_INVALID);
    }

    public void getVideoFileFormat(DJICompletionCallbackWith<CameraVideoFileFormat> callback) {
        synchronized (this) {
            respond(callback, videoFileFormat, null);
        }
    }

    /** Refused while recording. */
    public void setVideoFileFormat(CameraVideoFileFormat value, DJICompletionCallback callback) {
        DJIError error = null;
        synchronized (this) {
            if (value == null) {
                error = DJIError.COMMON_PARAM_INVALID;
            } else if (recording) {
                error = DJICameraError.CAMERA_UNSUPPORTED_CMD_STATE;
            } else {
                videoFileFormat = value;
            }
        }
        respond(callback, error);
    }

    public void getVideoResolutionAndFrameRate(final DJICompletionCallbackWithTwoParam<CameraVideoResolution, CameraVideoFrameRate> callback) {
        final CameraVideoResolution resolution;
        final CameraVideoFrameRate frameRate;
        synchronized (this) {
            resolution = videoResolution;
            frameRate = videoFrameRate;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(resolution, frameRate);
            }
        }, 0);
    }

    /** Only the pairs of DJICameraParameters' range; refused while recording. */
    public void setVideoResolutionAndFrameRate(CameraVideoResolution resolution, CameraVideoFrameRate frameRate,
                                               DJICompletionCallback callback) {
        DJIError error = null;
        synchronized (this) {
            if (!DJICameraParameters.isSupported(resolution, frameRate)) {
                error = DJIError.COMMON_PARAM_INVALID;
            } else if (recording) {
                error = DJICameraError.CAMERA_UNSUPPORTED_CMD_STATE;
            } else {
                videoResolution = resolution;
                videoFrameRate = frameRate;
            }
        }
        respond(callback, error);
    }

    public void getWhiteBalanceAndColorTemperature(final DJICompletionCallbackWithTwoParam<CameraWhiteBalance, Integer> callback) {
        final CameraWhiteBalance balance;
        final int temperature;
        synchronized (this) {
            balance = whiteBalance;
            temperature = colorTemperature;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(balance, temperature);
            }
        }, 0);
    }

    /**
     * The temperature (in hundreds of kelvin, 20..100) counts only for CustomColorTemperature and
     * reads back as 0 for the presets.
     */
    public void setWhiteBalanceAndColorTemperature(CameraWhiteBalance balance, int temperature, DJICompletionCallback callback) {
        boolean custom = balance == CameraWhiteBalance.CustomColorTemperature;
        if (balance == null || (custom && (temperature < 20 || temperature > 100))) {
            respond(callback, DJIError.COMMON_PARAM_INVALID);
            return;
        }
        synchronized (this) {
            whiteBalance = balance;
            colorTemperature = custom ? temperature : 0;
        }
        respond(callback, null);
    }

    public void getDigitalFilter(DJICompletionCallbackWith<CameraDigitalFilter> callback) {
        synchronized (this) {
            respond(callback, digitalFilter, null);
        }
    }

    public void setDigitalFilter(CameraDigitalFilter value, DJICompletionCallback callback) {
        synchronized (this) {
            digitalFilter = value != null ? value : digitalFilter;
        }
        respond(callback, value != null ? null : DJIError.COMMON_PARAM_INVALID);
    }

    // endregion

    @Override
    protected void onTick(double seconds) {
        CameraSystemState systemState;
        CameraSDCardState sdCardState = null;
        DJIMedia video = null;
        synchronized (this) {
            if (recording && remainingMegaBytes() < 1) {
                video = finishRecording();
            }
            int remaining = remainingMegaBytes();
            if (remaining != lastReportedRemaining) {
                lastReportedRemaining = remaining;
                sdCardState = new CameraSDCardState(remaining);
            }
            systemState = new CameraSystemState(shooting, storing, recording, recordingSeconds(), mode);
        }
        if (video != null) {
            announce(video);
        }

        CameraUpdatedSystemStateCallback stateCallback = systemStateCallback;
        if (stateCallback != null) {
            stateCallback.onResult(systemState);
        }
        CameraUpdatedCurrentExposureValuesCallback exposureCallback = exposureValuesCallback;
        if (exposureCallback != null) {
            exposureCallback.onResult(currentExposure());
        }
        CameraUpdatedSDCardStateCallback sdCardCallback = sdCardStateCallback;
        if (sdCardCallback != null && sdCardState != null) {
            sdCardCallback.onResult(sdCardState);
        }
        CameraReceivedVideoDataCallback videoCallback = videoDataCallback;
        if (videoCallback != null && DJIVideoDataRecver.getInstance().isVideoDataEnabled()) {
            // Each tick delivers one copy of the same six-byte unit, not the encoded camera images
            // the DJI SDK passes on; handing out a clone keeps a callback that writes into the
            // buffer from altering the constant.
            videoCallback.onResult(VIDEO_FRAME.clone(), VIDEO_FRAME.length);
        }
    }

    // region for the media classes

    synchronized CameraMode cameraMode() {
        return mode;
    }

    /** Snapshot of the SD card's files, oldest first. */
    synchronized List<DJIMedia> mediaFiles() {
        return new ArrayList<>(mediaFiles);
    }

    // endregion

    /**
     * Exposure as metered: the f/2.8 lens, the compensation applied (none), and ISO 100 at 1/500 s,
     * right for a bright day.
     */
    private DJICameraExposureParameters currentExposure() {
        // This stub builds the same values on every call, whatever exposure mode is set and
        // whatever the scene; the DJI SDK reports the exposure the camera actually meters, which
        // changes with the light.
        return new DJICameraExposureParameters(CameraAperture.F_2p8, CameraExposureCompensation.N_0_0,
                CameraISO.ISO_100, CameraShutterSpeed.ShutterSpeed1_500);
    }

    private void storePhoto(CameraPhotoFileFormat format, boolean wide,
                            DJIFlightControllerDataType.DJIFlightControllerCurrentState position, float gimbalPitch, long time) {
        boolean tiff = format == CameraPhotoFileFormat.TIFF14Bit;
        String rawName = null;
        String jpegName = null;
        synchronized (this) {
            storing = false;
            if (format != CameraPhotoFileFormat.JPEG) {
                rawName = nextFileName(tiff ? "TIF" : "DNG");
                usedMegaBytes += RAW_MEGABYTES;
            }
            if (format == CameraPhotoFileFormat.JPEG || format == CameraPhotoFileFormat.RAWAndJPEG) {
                jpegName = nextFileName("JPG");
                usedMegaBytes += PHOTO_MEGABYTES;
            }
        }
        List<DJIMedia> stored = new ArrayList<>();
        if (rawName != null) {
            stored.add(DJIMedia.rawPhoto(this, rawName, tiff));
        }
        if (jpegName != null) {
            stored.add(DJIMedia.jpegPhoto(this, jpegName, wide, gimbalPitch, position.getAircraftLocation().getLatitude(),
                    position.getAircraftLocation().getLongitude(), position.getAircraftLocation().getAltitude(), time));
        }
        synchronized (this) {
            mediaFiles.addAll(stored);
        }
        for (DJIMedia media : stored) {
            announce(media);
        }
    }

    /** Called holding the lock. */
    private DJIMedia finishRecording() {
        double seconds = (System.nanoTime() - recordingStartNanos) / 1e9;
        recording = false;
        usedMegaBytes += seconds * VIDEO_MEGABYTES_PER_SECOND;
        boolean mp4 = videoFileFormat == CameraVideoFileFormat.MP4;
        DJIMedia video = DJIMedia.video(this, nextFileName(mp4 ? "MP4" : "MOV"), mp4);
        mediaFiles.add(video);
        return video;
    }

    /** Tells the new-media-file callback on the SDK thread. */
    private void announce(final DJIMedia media) {
        post(new Runnable() {
            @Override
            public void run() {
                CameraGeneratedNewMediaFileCallback callback = newMediaFileCallback;
                if (callback != null) {
                    callback.onResult(media);
                }
            }
        }, 0);
    }

    /** Called holding the lock. */
    private String nextFileName(String extension) {
        return String.format(Locale.US, "DJI_%04d.%s", nextFileNumber++, extension);
    }

    /** Called holding the lock; counts the video being recorded. */
    private int remainingMegaBytes() {
        double recordingMegaBytes = recording ? recordingSeconds() * VIDEO_MEGABYTES_PER_SECOND : 0;
        return (int) Math.max(0, Math.floor(SD_CARD_MEGABYTES - usedMegaBytes - recordingMegaBytes));
    }

    /** Called holding the lock. */
    private int recordingSeconds() {
        return recording ? (int) ((System.nanoTime() - recordingStartNanos) / 1000000000L) : 0;
    }
}
