package app.media;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wraps the caller's client so that scanning starts once connected and the connection is dropped
 * after the last of its scans completes.
 */
class ScannerClientProxy implements MediaScannerConnection.MediaScannerConnectionClient {

    private final MediaScannerConnection.MediaScannerConnectionClient client;
    private final String path;
    MediaScannerConnection scanner;
    // Scans started less scans completed; a completion can arrive before scanPath returns.
    private final AtomicInteger pendingScans = new AtomicInteger();

    ScannerClientProxy(MediaScannerConnection.MediaScannerConnectionClient client, String pathName) {
        this.client = client;
        this.path = pathName;
    }

    @Override
    public void onMediaScannerConnected() {
        client.onMediaScannerConnected();
        if (pendingScans.addAndGet(MediaHelper.scanPath(scanner, path)) == 0) {
            scanner.disconnect();
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Reports the requested path rather than the one that was scanned.
        client.onScanCompleted(this.path, uri);
        if (pendingScans.decrementAndGet() == 0) {
            scanner.disconnect();
        }
    }

}
