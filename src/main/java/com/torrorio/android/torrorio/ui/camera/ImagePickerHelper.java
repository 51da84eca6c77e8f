package com.torrorio.android.torrorio.ui.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Turns a picked or captured photo into the JPEG the app keeps and uploads: upright, no larger than
 * asked, re-encoded at the asked quality into a new file of the app's own. The photo's GPS
 * position, if its EXIF has one, is handed back to the caller, because the new file has no EXIF.
 */
public class ImagePickerHelper {

    private static final String TAG = "ImagePickerHelper";

    /**
     * The request code of the pick started by startPickPhotoIntent; the activities' onActivityResult
     * expects 1.
     */
    private static final int PICK_PHOTO_REQUEST = 1;

    /**
     * Re-encodes the image at src (a file: or content: Uri). See the byte[] overload; nothing is
     * cropped or turned beyond what the image's EXIF asks.
     */
    public static Uri recodeImage(Uri src, int maxWidth, int maxHeight, int quality,
                                  double[] gpsCoordinates, Context context) throws IOException {
        byte[] data = readAll(src, context);
        return recode(data, 0, 0, maxWidth, maxHeight, quality, 0, gpsCoordinates, context);
    }

    /**
     * Re-encodes a JPEG as taken by the camera. The image is turned upright as its EXIF
     * orientation says, then turned rotation degrees further clockwise, then cut at the centre to
     * the shape of the previewWidth x previewHeight preview (either way round, following the
     * image; a size of 0 cuts nothing), then scaled down to fit maxWidth x maxHeight (0 for no
     * limit) and written as a JPEG of the given quality (0-100) to a new temporary file.
     *
     * If the EXIF holds a GPS position, gpsCoordinates gets latitude, longitude and altitude in
     * metres (as far as the array is long); otherwise it is left as it is.
     *
     * Returns the file: Uri of the new file. Throws IOException if the data is not an image or the
     * file cannot be written; a very large image can throw OutOfMemoryError.
     */
    public static Uri recodeImage(byte[] data, int previewWidth, int previewHeight,
                                  int maxWidth, int maxHeight, int quality, int rotation,
                                  double[] gpsCoordinates, Context context) throws IOException {
        return recode(data, previewWidth, previewHeight, maxWidth, maxHeight, quality, rotation,
                gpsCoordinates, context);
    }

    /**
     * The angle in 0..359 that is equal to degrees, also for negative angles: -90 gives 270, 450
     * gives 90.
     */
    public static int modulo360(int degrees) {
        int result = degrees % 360;
        if (result < 0) {
            result += 360;
        }
        return result;
    }

    /**
     * Starts the gallery to pick one image. The result comes to activity's onActivityResult with
     * request code 1 and the picked image's Uri as the data. If no app can pick from the gallery,
     * any app that offers an image is asked instead.
     */
    public static void startPickPhotoIntent(Activity activity, Context context) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }

        try {
            activity.startActivityForResult(intent, PICK_PHOTO_REQUEST);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app to pick a photo", e);
        }
    }

    /**
     * Deletes the file at path if there is one. A null path does nothing.
     */
    public static void deleteFile(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "Could not delete " + path);
        }
    }

    /**
     * The full path of fileName in the app's photo folder: its pictures folder on external storage
     * when that is mounted (so a camera app can write there too), otherwise its internal files
     * folder. The folder is made if missing.
     */
    public static String getPath(Context context, String fileName) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "Could not make " + dir);
        }
        return new File(dir, fileName).getAbsolutePath();
    }

    /**
     * A new JPEG file name, different on every call.
     */
    public static String getTempFileName() {
        return "IMG_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString() + ".jpg";
    }

    private static Uri recode(byte[] data, int cropWidth, int cropHeight, int maxWidth, int maxHeight,
                              int quality, int rotation, double[] gpsCoordinates, Context context)
            throws IOException {
        if (data == null || data.length == 0) {
            throw new IOException("No image data");
        }

        int exifDegrees = readExif(data, gpsCoordinates);
        int degrees = modulo360(exifDegrees + rotation);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not a decodable image");
        }

        // The size the image has once upright and cut, to find how far it will be scaled.
        boolean quarterTurn = (degrees == 90 || degrees == 270);
        int uprightWidth = quarterTurn ? options.outHeight : options.outWidth;
        int uprightHeight = quarterTurn ? options.outWidth : options.outHeight;
        int[] cut = cutSize(uprightWidth, uprightHeight, cropWidth, cropHeight);
        double scale = fitScale(cut[0], cut[1], maxWidth, maxHeight);

        // Decodes at the largest power-of-two subsampling that still leaves at least the final
        // size, so a large photo is never held at full size.
        int sampleSize = 1;
        while (scale * sampleSize * 2 <= 1.0) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            throw new IOException("Not a decodable image");
        }

        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = replace(bitmap, Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
        }

        cut = cutSize(bitmap.getWidth(), bitmap.getHeight(), cropWidth, cropHeight);
        if (cut[0] != bitmap.getWidth() || cut[1] != bitmap.getHeight()) {
            int x = (bitmap.getWidth() - cut[0]) / 2;
            int y = (bitmap.getHeight() - cut[1]) / 2;
            bitmap = replace(bitmap, Bitmap.createBitmap(bitmap, x, y, cut[0], cut[1]));
        }

        scale = fitScale(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight);
        if (scale < 1.0) {
            int width = Math.max(1, (int) Math.round(bitmap.getWidth() * scale));
            int height = Math.max(1, (int) Math.round(bitmap.getHeight() * scale));
            bitmap = replace(bitmap, Bitmap.createScaledBitmap(bitmap, width, height, true));
        }

        File file = new File(getPath(context, getTempFileName()));
        OutputStream out = new FileOutputStream(file);
        boolean written;
        try {
            written = bitmap.compress(Bitmap.CompressFormat.JPEG, Math.max(0, Math.min(100, quality)), out);
        } finally {
            out.close();
            bitmap.recycle();
        }
        if (!written) {
            deleteFile(file.getAbsolutePath());
            throw new IOException("Could not encode the image");
        }

        return Uri.fromFile(file);
    }

    /**
     * Reads the EXIF orientation (as clockwise degrees) and, if present, the GPS position into
     * gpsCoordinates. An image without readable EXIF gives 0 and leaves the array alone.
     */
    private static int readExif(byte[] data, double[] gpsCoordinates) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "No readable EXIF: " + e);
            return 0;
        }

        Double latitude = parseCoordinate(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE),
                exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF), "S");
        Double longitude = parseCoordinate(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE),
                exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF), "W");
        if (gpsCoordinates != null && latitude != null && longitude != null) {
            if (gpsCoordinates.length > 0) {
                gpsCoordinates[0] = latitude;
            }
            if (gpsCoordinates.length > 1) {
                gpsCoordinates[1] = longitude;
            }
            if (gpsCoordinates.length > 2) {
                gpsCoordinates[2] = exif.getAltitude(0);
            }
        }

        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Parses an EXIF "degrees/1,minutes/1,seconds/100" value into decimal degrees, negative when
     * ref is negativeRef. Returns null when missing or malformed.
     */
    private static Double parseCoordinate(String value, String ref, String negativeRef) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        if (parts.length != 3) {
            return null;
        }
        double result = 0;
        double unit = 1;
        for (String part : parts) {
            String[] fraction = part.trim().split("/");
            double number;
            try {
                number = Double.parseDouble(fraction[0]);
                if (fraction.length > 1) {
                    double denominator = Double.parseDouble(fraction[1]);
                    if (denominator == 0) {
                        return null;
                    }
                    number /= denominator;
                }
            } catch (NumberFormatException e) {
                return null;
            }
            result += number / unit;
            unit *= 60;
        }
        if (negativeRef.equalsIgnoreCase(ref == null ? "" : ref.trim())) {
            result = -result;
        }
        return result;
    }

    /**
     * The centre cut of a width x height image to the shape of a cropWidth x cropHeight frame,
     * turned to match the image (wider frame for a wide image). No cut without a frame size.
     */
    private static int[] cutSize(int width, int height, int cropWidth, int cropHeight) {
        if (cropWidth <= 0 || cropHeight <= 0) {
            return new int[] {width, height};
        }
        int longSide = Math.max(cropWidth, cropHeight);
        int shortSide = Math.min(cropWidth, cropHeight);
        double aspect = (width >= height)
                ? ((double) longSide) / shortSide
                : ((double) shortSide) / longSide;

        if (((double) width) / height > aspect) {
            return new int[] {Math.max(1, (int) Math.round(height * aspect)), height};
        } else {
            return new int[] {width, Math.max(1, (int) Math.round(width / aspect))};
        }
    }

    /**
     * The factor (at most 1) that fits width x height into maxWidth x maxHeight; a limit of 0 or
     * less is no limit.
     */
    private static double fitScale(int width, int height, int maxWidth, int maxHeight) {
        double scale = 1.0;
        if (maxWidth > 0 && width > maxWidth) {
            scale = Math.min(scale, ((double) maxWidth) / width);
        }
        if (maxHeight > 0 && height > maxHeight) {
            scale = Math.min(scale, ((double) maxHeight) / height);
        }
        return scale;
    }

    /**
     * Frees old once its replacement exists; createBitmap may hand back old itself.
     */
    private static Bitmap replace(Bitmap old, Bitmap replacement) {
        if (replacement != old) {
            old.recycle();
        }
        return replacement;
    }

    private static byte[] readAll(Uri uri, Context context) throws IOException {
        InputStream in;
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            in = new FileInputStream(uri.getPath());
        } else {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
