package app.media;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers for MediaHelper.
 */
class FileUtils2 {

    private static final String TAG = "FileUtils2";

    /**
     * Writes bitmap to path, as PNG or WebP when mimeType names one, otherwise as JPEG at quality
     * 90. Missing folders are made. Returns false if the bitmap is null or could not be written.
     */
    static boolean saveBitmap(Bitmap bitmap, String path, String mimeType) {
        if (bitmap == null || path == null) {
            return false;
        }

        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        if ("image/png".equalsIgnoreCase(mimeType)) {
            format = Bitmap.CompressFormat.PNG;
        } else if ("image/webp".equalsIgnoreCase(mimeType)) {
            format = Bitmap.CompressFormat.WEBP;
        }

        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            Log.w(TAG, "Could not save bitmap to " + path, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w(TAG, "Could not close " + path, e);
                }
            }
        }
    }

    /**
     * Every file (not folder) in dir and the folders below it. Throws FileNotFoundException if dir
     * is not a readable folder.
     */
    static List<File> listFiles(File dir) throws FileNotFoundException {
        File[] entries = dir.listFiles();
        if (entries == null) {
            throw new FileNotFoundException(dir.getAbsolutePath() + " is not a readable folder");
        }
        List<File> files = new ArrayList<File>();
        for (File entry : entries) {
            if (entry.isDirectory()) {
                try {
                    files.addAll(listFiles(entry));
                } catch (FileNotFoundException e) {
                    Log.w(TAG, "Skipping " + entry, e);
                }
            } else {
                files.add(entry);
            }
        }
        return files;
    }
}
