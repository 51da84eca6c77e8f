package app.media;

import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Wraps the caller's client so that scanning starts once connected and the connection is dropped
 * after a scan completes.
 */
class ScannerClientProxy implements MediaScannerConnection.MediaScannerConnectionClient {

    private final MediaScannerConnection.MediaScannerConnectionClient client;
    private final String path;

    ScannerClientProxy(MediaScannerConnection.MediaScannerConnectionClient client, String pathName) {
        this.client = client;
        this.path = pathName;
    }

    @Override
    public void onMediaScannerConnected() {
        client.onMediaScannerConnected();
        MediaHelper.scanPath(MediaHelper.scanner, path);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Reports the requested path rather than the one that was scanned.
        client.onScanCompleted(this.path, uri);
        MediaHelper.scanner.disconnect();
    }

}
