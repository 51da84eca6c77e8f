// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.Codec;

import android.content.Context;
import android.graphics.SurfaceTexture;

/**
 * The H.264 decoder that draws the aircraft's video on a surface. The stand-in decodes nothing: it
 * takes the stream and counts what it was given until it is destroyed.
 */
public class DJICodecManager {

    private long receivedBytes;
    private boolean destroyed;

    public DJICodecManager(Context context, SurfaceTexture surface, int width, int height) {
    }

    public synchronized void sendDataToDecoder(byte[] videoBuffer, int size) {
        if (!destroyed) {
            receivedBytes += size;
        }
    }

    public synchronized void cleanSurface() {
    }

    public synchronized void destroyCodec() {
        destroyed = true;
    }
}
