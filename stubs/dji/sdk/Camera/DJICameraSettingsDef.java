// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.Camera;

/**
 * Camera settings. Where the app uses value() as an index into its option labels, value() counts
 * from 0 in declaration order.
 */
public class DJICameraSettingsDef {

    private DJICameraSettingsDef() {
    }

    public enum CameraMode {
        ShootPhoto, RecordVideo, MediaDownload, Unknown
    }

    public enum CameraShootPhotoMode {
        /**
         * Only Single here; the SDK's own enum also offers other shooting modes, such as burst and
         * interval.
         */
        Single
    }

    public enum CameraExposureMode {
        Program, ShutterPriority, AperturePriority, Manual
    }

    /** Exposure compensation: N_ below zero, P_ above, in thirds of a stop (N_0_7 is -0.7 EV). */
    public enum CameraExposureCompensation {
        N_0_0, N_0_3, N_0_7, N_1_0, N_1_3, N_1_7, N_2_0, N_2_3, N_2_7, N_3_0, N_3_3, N_3_7, N_4_0,
        N_4_3, N_4_7, N_5_0, P_0_3, P_0_7, P_1_0, P_1_3, P_1_7, P_2_0, P_2_3, P_2_7, P_3_0, P_3_3,
        P_3_7, P_4_0, P_4_3, P_4_7, P_5_0
    }

    public enum CameraISO {
        ISO_100, ISO_200, ISO_400, ISO_800, ISO_1600, ISO_3200, ISO_6400, ISO_12800, ISO_25600,
        Auto
    }

    /** Shutter speeds; value() is the exposure time in seconds. */
    public enum CameraShutterSpeed {
        ShutterSpeed1_8000(1f / 8000f), ShutterSpeed1_6400(1f / 6400f),
        ShutterSpeed1_5000(1f / 5000f), ShutterSpeed1_4000(1f / 4000f),
        ShutterSpeed1_3200(1f / 3200f), ShutterSpeed1_2500(1f / 2500f),
        ShutterSpeed1_2000(1f / 2000f), ShutterSpeed1_1600(1f / 1600f),
        ShutterSpeed1_1250(1f / 1250f), ShutterSpeed1_1000(1f / 1000f),
        ShutterSpeed1_800(1f / 800f), ShutterSpeed1_640(1f / 640f), ShutterSpeed1_500(1f / 500f),
        ShutterSpeed1_400(1f / 400f), ShutterSpeed1_320(1f / 320f), ShutterSpeed1_240(1f / 240f),
        ShutterSpeed1_200(1f / 200f), ShutterSpeed1_160(1f / 160f), ShutterSpeed1_120(1f / 120f),
        ShutterSpeed1_100(1f / 100f), ShutterSpeed1_80(1f / 80f), ShutterSpeed1_60(1f / 60f),
        ShutterSpeed1_50(1f / 50f), ShutterSpeed1_40(1f / 40f), ShutterSpeed1_30(1f / 30f),
        ShutterSpeed1_25(1f / 25f), ShutterSpeed1_20(1f / 20f), ShutterSpeed1_15(1f / 15f),
        ShutterSpeed1_12p5(1f / 12.5f), ShutterSpeed1_10(1f / 10f), ShutterSpeed1_8(1f / 8f),
        ShutterSpeed1_6p25(1f / 6.25f), ShutterSpeed1_5(1f / 5f), ShutterSpeed1_4(1f / 4f),
        ShutterSpeed1_3(1f / 3f), ShutterSpeed1_2p5(1f / 2.5f), ShutterSpeed1_2(1f / 2f),
        ShutterSpeed1_1p67(1f / 1.67f), ShutterSpeed1_1p25(1f / 1.25f), ShutterSpeed1p0(1.0f),
        ShutterSpeed1p3(1.3f), ShutterSpeed1p6(1.6f), ShutterSpeed2p0(2.0f), ShutterSpeed2p5(2.5f),
        ShutterSpeed3p0(3.0f), ShutterSpeed3p2(3.2f), ShutterSpeed4p0(4.0f), ShutterSpeed5p0(5.0f),
        ShutterSpeed6p0(6.0f), ShutterSpeed7p0(7.0f), ShutterSpeed8p0(8.0f);

        private final float seconds;

        CameraShutterSpeed(float seconds) {
            this.seconds = seconds;
        }

        public float value() {
            return seconds;
        }
    }

    public enum CameraAperture {
        F_1p7, F_1p8, F_2p0, F_2p2, F_2p5, F_2p8, F_3p2, F_3p5, F_4p0, F_4p5, F_5p0, F_5p6, F_6p3,
        F_7p1, F_8p0, F_9p0, F_10p0, F_11p0, F_13p0, F_14p0, F_16p0, F_18p0, F_20p0, F_22p0
    }

    public enum CameraPhotoFileFormat {
        RAW, JPEG, RAWAndJPEG, TIFF14Bit
    }

    public enum CameraPhotoAspectRatio {
        AspectRatio_4_3, AspectRatio_16_9
    }

    public enum CameraVideoFileFormat {
        MOV, MP4
    }

    public enum CameraVideoResolution {
        Resolution_1280x720(2), Resolution_1920x1080(3), Resolution_2704x1520(4), Resolution_3840x2160(7), Resolution_4096x2160(8);

        private final int value;

        CameraVideoResolution(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public enum CameraVideoFrameRate {
        FrameRate_24fps(1), FrameRate_25fps(2), FrameRate_30fps(4), FrameRate_48fps(6), FrameRate_50fps(7), FrameRate_60fps(9);

        private final int value;

        CameraVideoFrameRate(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public enum CameraWhiteBalance {
        Auto, Sunny, Cloudy, WaterSuface, IndoorIncandescent, IndoorFluorescent, CustomColorTemperature;

        public int value() {
            return ordinal();
        }
    }

    public enum CameraDigitalFilter {
        None, Art, BlackAndWhite, Bright, DCinelike, Portrait
    }
}
