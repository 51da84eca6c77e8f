// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.Camera;

import dji.sdk.Camera.DJICameraSettingsDef.CameraAperture;
import dji.sdk.Camera.DJICameraSettingsDef.CameraExposureCompensation;
import dji.sdk.Camera.DJICameraSettingsDef.CameraExposureMode;
import dji.sdk.Camera.DJICameraSettingsDef.CameraISO;
import dji.sdk.Camera.DJICameraSettingsDef.CameraMode;
import dji.sdk.Camera.DJICameraSettingsDef.CameraShutterSpeed;
import dji.sdk.Camera.DJICameraSettingsDef.CameraVideoFrameRate;
import dji.sdk.Camera.DJICameraSettingsDef.CameraVideoResolution;
import dji.sdk.SDKManager.DJISDKManager;
import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJIBaseProduct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The setting ranges of the connected camera (a fixed f/2.8 lens, ISO 100-3200, +-3 EV, shutter
 * 1/8000-8 s, video up to 4096x2160). A new listener is told every range on the SDK thread; the
 * ranges never change afterwards.
 */
public class DJICameraParameters {

    public interface DJICameraParametersListener {
        void onCameraISORangeChange(CameraISO[] range);

        void onCameraExposureCompensationRangeChange(CameraExposureCompensation[] range);

        void onCameraExposureModeRangeChange(CameraExposureMode[] range);

        void onCameraShutterSpeedRangeChange(CameraShutterSpeed[] range);

        void onCameraModeRangeChange(CameraMode[] range);

        void onCameraVideoResolutionAndFrameRateRangeChange(VideoResolutionFps[] range);

        void onCameraApertureRangeChange(CameraAperture[] range);
    }

    /** One supported pair of video resolution and frame rate. */
    public static class VideoResolutionFps {
        public CameraVideoResolution resolution;
        public CameraVideoFrameRate fps;

        VideoResolutionFps(CameraVideoResolution resolution, CameraVideoFrameRate fps) {
            this.resolution = resolution;
            this.fps = fps;
        }
    }

    private static final DJICameraParameters INSTANCE = new DJICameraParameters();

    public static DJICameraParameters getInstance() {
        return INSTANCE;
    }

    private DJICameraParameters() {
    }

    public void addDJICameraParametersListener(final DJICameraParametersListener listener) {
        DJIBaseComponent.post(new Runnable() {
            @Override
            public void run() {
                listener.onCameraISORangeChange(Arrays.copyOfRange(CameraISO.values(), CameraISO.ISO_100.ordinal(), CameraISO.ISO_3200.ordinal() + 1));
                listener.onCameraExposureCompensationRangeChange(exposureCompensationRange());
                listener.onCameraExposureModeRangeChange(new CameraExposureMode[] {
                        CameraExposureMode.Program, CameraExposureMode.ShutterPriority, CameraExposureMode.Manual});
                listener.onCameraShutterSpeedRangeChange(CameraShutterSpeed.values());
                listener.onCameraModeRangeChange(new CameraMode[] {CameraMode.ShootPhoto, CameraMode.RecordVideo});
                listener.onCameraVideoResolutionAndFrameRateRangeChange(videoRange());
                listener.onCameraApertureRangeChange(new CameraAperture[] {CameraAperture.F_2p8});
            }
        }, 0);
    }

    /** The connected camera's video modes, or null when no camera is connected. */
    public VideoResolutionFps[] supportedCameraVideoResolutionAndFrameRateRange() {
        DJIBaseProduct product = DJISDKManager.getInstance().getDJIProduct();
        if (product == null || product.getCamera() == null) {
            return null;
        }
        return videoRange();
    }

    static boolean isSupported(CameraExposureMode mode) {
        return mode != null && mode != CameraExposureMode.AperturePriority;
    }

    static boolean isSupported(CameraVideoResolution resolution, CameraVideoFrameRate fps) {
        for (VideoResolutionFps entry : videoRange()) {
            if (entry.resolution == resolution && entry.fps == fps) {
                return true;
            }
        }
        return false;
    }

    private static CameraExposureCompensation[] exposureCompensationRange() {
        List<CameraExposureCompensation> range = new ArrayList<>();
        for (CameraExposureCompensation value : CameraExposureCompensation.values()) {
            // Names are N_/P_ then whole and tenth stops, e.g. P_2_7 is +2.7 EV.
            String[] parts = value.name().split("_");
            if (Double.parseDouble(parts[1] + "." + parts[2]) <= 3.0) {
                range.add(value);
            }
        }
        return range.toArray(new CameraExposureCompensation[range.size()]);
    }

    /** 4K modes up to 25 or 30 fps, 2.7K up to 30, HD and 720p up to 60. */
    private static VideoResolutionFps[] videoRange() {
        List<VideoResolutionFps> range = new ArrayList<>();
        for (CameraVideoResolution resolution : CameraVideoResolution.values()) {
            CameraVideoFrameRate top = resolution == CameraVideoResolution.Resolution_4096x2160 ? CameraVideoFrameRate.FrameRate_25fps
                    : resolution.ordinal() >= CameraVideoResolution.Resolution_2704x1520.ordinal() ? CameraVideoFrameRate.FrameRate_30fps
                    : CameraVideoFrameRate.FrameRate_60fps;
            for (CameraVideoFrameRate fps : CameraVideoFrameRate.values()) {
                if (fps.ordinal() <= top.ordinal()) {
                    range.add(new VideoResolutionFps(resolution, fps));
                }
            }
        }
        return range.toArray(new VideoResolutionFps[range.size()]);
    }
}
