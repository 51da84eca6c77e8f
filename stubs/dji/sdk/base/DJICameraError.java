// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.base;

/**
 * Camera and media errors.
 */
public class DJICameraError extends DJIError {

    /** The camera is busy or in a mode that does not allow the command. */
    public static final DJICameraError CAMERA_UNSUPPORTED_CMD_STATE = new DJICameraError("Camera is busy or the command is not supported in the current state");
    public static final DJICameraError CAMERA_SDCARD_ERROR = new DJICameraError("SD card error");
    public static final DJICameraError CAMERA_NO_SDCARD = new DJICameraError("No SD card");
    public static final DJICameraError CAMERASDCARDFULL = new DJICameraError("SD card full");
    /** A media request was aborted by the client (exitMediaDownloading). */
    public static final DJICameraError MEDIA_REQUEST_CLIENT_ABORT = new DJICameraError("Media request aborted by the client");
    public static final DJICameraError COMMON_CAMERA_UNKNOWN = new DJICameraError("Unknown camera error");

    private DJICameraError(String description) {
        super(description);
    }
}
