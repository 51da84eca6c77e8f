/*
 * Builds image and video thumbnails, grabs a video frame, looks up MIME types from file extensions
 * and asks the system media scanner to index files. Thumbnails are made in two steps: a rough
 * downscale or native video thumbnail, then ThumbnailUtils scales and crops to the exact size. For
 * scanning, scanMedia wraps the caller's client in a ScannerClientProxy, attaches the
 * MediaScannerConnection to it and connects. On connection the proxy calls scanPath and adds the
 * returned count to its pending total. It can then disconnect once every started scan has reported
 * completion.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class MediaHelper {
    private static final String SCAN_DIR_ACTION =
            "android.intent.action.MEDIA_SCANNER_SCAN_DIR";

    public static Bitmap getImageThumbnail(String pathName, int thumbnailWidth, int thumbnailHeight) {

        Bitmap thumbnail = null;

        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
        // The first decode reads only the image header into outWidth and outHeight; the same
        // options object is reused, so the flag is cleared again before the real decode.
        bitmapFactoryOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(pathName, bitmapFactoryOptions);
        bitmapFactoryOptions.inJustDecodeBounds = false;
        int imageHeight = bitmapFactoryOptions.outHeight;
        int imageWidth = bitmapFactoryOptions.outWidth;

        int heightScale = imageHeight / thumbnailHeight;
        int widthScale = imageWidth / thumbnailWidth;
        // The smaller integer ratio is used so the decoded bitmap stays at least as large as the
        // target on both sides, e.g. 1200x800 into 300x300 gives ratios 4 and 2, so scale 2 and a
        // 600x400 decode.
        int scale = (heightScale < widthScale) ? heightScale : widthScale;

        // An image smaller than the thumbnail gives a ratio of 0, which is raised to 1 so the
        // image decodes at full size.
        bitmapFactoryOptions.inSampleSize = scale > 0 ? scale : 1;

        thumbnail = BitmapFactory.decodeFile(pathName, bitmapFactoryOptions);

        // Scales and center-crops to the exact size; OPTIONS_RECYCLE_INPUT recycles the
        // intermediate bitmap, so only the returned one may be used.
        thumbnail = ThumbnailUtils.extractThumbnail(thumbnail,
                thumbnailWidth,
                thumbnailHeight,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        return thumbnail;

    }

    public static Bitmap getVideoThumbnail(String pathName, int thumbnailWidth, int thumbnailHeight, int kind) {

        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(pathName, kind);

        thumbnail = ThumbnailUtils.extractThumbnail(thumbnail,
                thumbnailWidth,
                thumbnailHeight,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        return thumbnail;

    }

    public static Bitmap saveVideoThumbnail(String videoPath, String thumbnailPath) {

        // Fixed 4:3 output size for saved video thumbnails.
        int width = 512;
        int height = 384;
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        thumbnail = ThumbnailUtils.extractThumbnail(thumbnail,
                width,
                height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        String mimeType = MimeTypes.getMimeType(videoPath);
        FileUtils2.saveBitmap(thumbnail, thumbnailPath, mimeType);

        return thumbnail;

    }

    public static String getMimeType(String pathName) {
        // Returns null when the extension is absent or unknown to MimeTypeMap.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(pathName));
    }

    public static void sendScanDirBroadcast(Context context, String pathName) {
        Intent intent = new Intent(MediaHelper.SCAN_DIR_ACTION);
        intent.setData(Uri.fromFile(new File(pathName)));
        context.sendBroadcast(intent);
    }

    public static void scanMedia(Context context, String pathName, MediaScannerConnection.MediaScannerConnectionClient client) {
        //client.onMediaScannerConnected() will be called when MediaScanner is connected
        ScannerClientProxy proxy = new ScannerClientProxy(client, pathName);
        proxy.scanner = new MediaScannerConnection(context, proxy);
        //But we must connect() to MediaScanner.
        proxy.scanner.connect();
    }

    /**
     * Returns the number of scans started, each of which reports one onScanCompleted.
     */
    static int scanPath(MediaScannerConnection scanner, String pathName) {
        // Stays 1 for a single file or when listing the directory fails, since exactly one
        // scanFile call is made on those paths.
        int scans = 1;
        //If pathName is a directory
        File file = new File(pathName);
        if (file.isDirectory()) {
            //Scan all files in this directory
            try {
                List<File> files = FileUtils2.listFiles(file);
                for (File f : files) {
                    scanner.scanFile(f.getAbsolutePath(), MediaHelper.getMimeType(f.getAbsolutePath()));
                }
                // An empty directory yields 0, which lets the proxy disconnect immediately because
                // no completion callback will arrive.
                scans = files.size();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                scanner.scanFile(pathName, null);
            }
        } else {
            scanner.scanFile(pathName, MediaHelper.getMimeType(pathName));
        }
        return scans;
    }

    public static Bitmap getVideoFrame(String uri, int width, int height) throws IOException
    {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try
        {
            // From API 14 the overload taking a header map is used, here with an empty map.
            if (Build.VERSION.SDK_INT >= 14)
                mmr.setDataSource(uri, new HashMap<String, String>());
            else
                mmr.setDataSource(uri);
            bitmap = mmr.getFrameAtTime();

        }
        catch (IllegalArgumentException ex)
        {
            // Ignored; whatever was retrieved so far is returned
        }
        catch (Exception ex)
        {

        }
        finally
        {
            try
            {
                mmr.release();
            }
            catch (RuntimeException ex)
            {
                // Ignore failures while cleaning up
            }
        }
        // Null whenever setting the source or reading the frame threw, because every exception
        // above is swallowed and the retriever is still released.
        return bitmap;
    }

    public static void sendScanFileBroadcast(Context context, String pathName) {
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        intent.setData(Uri.fromFile(new File(pathName)));
        context.sendBroadcast(intent);
    }
}
