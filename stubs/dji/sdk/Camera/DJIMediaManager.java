// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.Camera;

import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJICameraError;
import dji.sdk.base.DJIError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Access to the SD card's files, in the camera's media-download mode.
 */
public class DJIMediaManager {

    public interface CameraDownloadListener<T> {
        void onStart();

        void onRateUpdate(long total, long current, long persize);

        void onProgress(long total, long current);

        void onSuccess(T result);

        void onFailure(DJIError error);
    }

    private static final long FILE_ENTRY_MILLIS = 20;

    private final DJICamera camera;
    /** Counts exits from media download; a request made before an exit is aborted. */
    private final AtomicInteger requestGeneration = new AtomicInteger();

    DJIMediaManager(DJICamera camera) {
        this.camera = camera;
    }

    /** Switches the camera to media-download mode (refused while it shoots or records). */
    public void setCameraModeMediaDownload(DJIBaseComponent.DJICompletionCallback callback) {
        camera.setCameraMode(DJICameraSettingsDef.CameraMode.MediaDownload, callback);
    }

    /** Lists the SD card's files, oldest first, reading one entry per step on the SDK thread. */
    public void fetchMediaList(final CameraDownloadListener<ArrayList<DJIMedia>> listener) {
        final int request = currentRequest();
        DJIBaseComponent.post(new Runnable() {
            private List<DJIMedia> files;
            private int read;

            @Override
            public void run() {
                if (files == null) {
                    if (camera.cameraMode() != DJICameraSettingsDef.CameraMode.MediaDownload) {
                        listener.onFailure(DJICameraError.CAMERA_UNSUPPORTED_CMD_STATE);
                        return;
                    }
                    files = camera.mediaFiles();
                    listener.onStart();
                }
                if (isAborted(request)) {
                    listener.onFailure(DJICameraError.MEDIA_REQUEST_CLIENT_ABORT);
                } else if (read < files.size()) {
                    read++;
                    listener.onProgress(files.size(), read);
                    DJIBaseComponent.post(this, FILE_ENTRY_MILLIS);
                } else {
                    listener.onSuccess(new ArrayList<>(files));
                }
            }
        }, 0);
    }

    /** Aborts the running list and file requests and returns the camera to photo mode. */
    public void exitMediaDownloading() {
        abortRequests();
        if (camera.cameraMode() == DJICameraSettingsDef.CameraMode.MediaDownload) {
            camera.setCameraMode(DJICameraSettingsDef.CameraMode.ShootPhoto, null);
        }
    }

    void abortRequests() {
        requestGeneration.incrementAndGet();
    }

    int currentRequest() {
        return requestGeneration.get();
    }

    boolean isAborted(int request) {
        return requestGeneration.get() != request;
    }
}
