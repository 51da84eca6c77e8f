// Stand-in for the DJI Mobile SDK 3.x (dji.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.midware.media;

/**
 * The SDK's receiver of the aircraft's video stream. While it is off, the camera sends no video to
 * its received-video callback; giving the camera a video callback turns it back on.
 */
public class DJIVideoDataRecver {

    private static final DJIVideoDataRecver INSTANCE = new DJIVideoDataRecver();

    private volatile boolean enabled = true;

    public static DJIVideoDataRecver getInstance() {
        return INSTANCE;
    }

    private DJIVideoDataRecver() {
    }

    /** Turns the video stream on or off; the stand-in keeps no listener of its own. */
    public void setVideoDataListener(boolean enabled, Object listener) {
        this.enabled = enabled;
    }

    /** Stand-in (not SDK API): whether the video stream is on. */
    public boolean isVideoDataEnabled() {
        return enabled;
    }
}
