// Stand-in for the DJI Mobile SDK 3.x (dji.sdk.*): not served by any registry, and the aircraft is a
// device. Holds only what the app calls; DJISDKManager says how the stand-in aircraft connects.
package dji.sdk.Camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import dji.sdk.base.DJIBaseComponent;
import dji.sdk.base.DJICameraError;
import dji.sdk.base.DJIError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A file on the camera's SD card.
 *
 * <p>Photos are small real JPEGs: sky over ground, the horizon placed by the gimbal pitch, with the
 * aircraft's position, altitude and the time in their EXIF data. DNG, TIFF and video files hold only
 * their format's header.
 */
public class DJIMedia {

    public enum MediaType {
        JPG, DNG, TIFF, MOV, MP4
    }

    private static final int CHUNK_BYTES = 4096;
    private static final long CHUNK_MILLIS = 20;
    /** Half the camera's vertical field of view, in degrees. */
    private static final float HALF_FIELD_OF_VIEW = 35f;
    private static final byte[] TIFF_HEADER = {'I', 'I', 42, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] MOV_HEADER = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'q', 't', ' ', ' ', 0, 0, 0, 0, 'q', 't', ' ', ' '};
    private static final byte[] MP4_HEADER = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};

    private final DJICamera camera;
    private final String fileName;
    private final MediaType mediaType;
    private final byte[] data;

    private DJIMedia(DJICamera camera, String fileName, MediaType mediaType, byte[] data) {
        this.camera = camera;
        this.fileName = fileName;
        this.mediaType = mediaType;
        this.data = data;
    }

    public String getFileName() {
        return fileName;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * Downloads the file to directory/fileNameWithoutExtension plus this file's extension, in 4 KB
     * steps on the SDK thread, then reports the written path. Needs the camera in media-download
     * mode; exitMediaDownloading aborts it.
     */
    public void fetchMediaData(final File directory, final String fileNameWithoutExtension,
                               final DJIMediaManager.CameraDownloadListener<String> listener) {
        final DJIMediaManager mediaManager = camera.getMediaManager();
        final int request = mediaManager.currentRequest();
        DJIBaseComponent.post(new Runnable() {
            private int sent;

            @Override
            public void run() {
                if (camera.cameraMode() != DJICameraSettingsDef.CameraMode.MediaDownload) {
                    listener.onFailure(DJICameraError.CAMERA_UNSUPPORTED_CMD_STATE);
                    return;
                }
                if (mediaManager.isAborted(request)) {
                    listener.onFailure(DJICameraError.MEDIA_REQUEST_CLIENT_ABORT);
                    return;
                }
                if (sent == 0) {
                    listener.onStart();
                }
                int chunk = Math.min(CHUNK_BYTES, data.length - sent);
                sent += chunk;
                listener.onRateUpdate(data.length, sent, chunk);
                listener.onProgress(data.length, sent);
                if (sent < data.length) {
                    // Each 4 KB chunk takes a fixed 20 ms, about 200 KB/s, so a 20 KB file needs
                    // five steps and about 100 ms, where a real link's rate varies.
                    DJIBaseComponent.post(this, CHUNK_MILLIS);
                    return;
                }
                File file = new File(directory, fileNameWithoutExtension + fileName.substring(fileName.lastIndexOf('.')));
                DJIError error = write(file, data) ? null : DJICameraError.COMMON_CAMERA_UNKNOWN;
                if (error == null) {
                    listener.onSuccess(file.getAbsolutePath());
                } else {
                    listener.onFailure(error);
                }
            }
        }, CHUNK_MILLIS);
    }

    static DJIMedia jpegPhoto(DJICamera camera, String fileName, boolean wide, float gimbalPitch,
                              double latitude, double longitude, double altitude, long time) {
        int width = 320;
        int height = wide ? 180 : 240;
        // Photos are 320 by 240, or 320 by 180 when wide, far smaller than a real camera's and
        // drawn rather than captured.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Pitch -35 or lower gives row 0, so the whole frame is ground; 0 gives row 120 of 240;
        // +35 or higher gives the bottom row, so the whole frame is sky.
        float horizon = Math.max(0, Math.min(height, height / 2f * (1 + gimbalPitch / HALF_FIELD_OF_VIEW)));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(135, 180, 230));
        canvas.drawRect(0, 0, width, horizon, paint);
        paint.setColor(Color.rgb(95, 120, 70));
        canvas.drawRect(0, horizon, width, height, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return new DJIMedia(camera, fileName, MediaType.JPG, withExif(out.toByteArray(), latitude, longitude, altitude, time));
    }

    static DJIMedia rawPhoto(DJICamera camera, String fileName, boolean tiff) {
        return new DJIMedia(camera, fileName, tiff ? MediaType.TIFF : MediaType.DNG, TIFF_HEADER.clone());
    }

    static DJIMedia video(DJICamera camera, String fileName, boolean mp4) {
        return new DJIMedia(camera, fileName, mp4 ? MediaType.MP4 : MediaType.MOV, (mp4 ? MP4_HEADER : MOV_HEADER).clone());
    }

    /** ExifInterface edits files only, so the JPEG goes through a temporary file. */
    private static byte[] withExif(byte[] jpeg, double latitude, double longitude, double altitude, long time) {
        File file = null;
        try {
            file = File.createTempFile("dji-media", ".jpg");
            if (!write(file, jpeg)) {
                return jpeg;
            }
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_MAKE, "DJI");
            // Make and model are fixed strings, whatever aircraft is connected.
            exif.setAttribute(ExifInterface.TAG_MODEL, "Phantom 4");
            String date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(time));
            exif.setAttribute(ExifInterface.TAG_DATETIME, date);
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toDegreesMinutesSeconds(latitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toDegreesMinutesSeconds(longitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");
            exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Math.round(Math.abs(altitude) * 100) + "/100");
            exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, altitude >= 0 ? "0" : "1");
            exif.saveAttributes();
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return jpeg;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    /** EXIF rational form, e.g. 37.592127 gives "37/1,35/1,316572/10000". */
    private static String toDegreesMinutesSeconds(double value) {
        double degrees = Math.abs(value);
        int whole = (int) degrees;
        double minutes = (degrees - whole) * 60;
        int wholeMinutes = (int) minutes;
        long seconds = Math.round((minutes - wholeMinutes) * 60 * 10000);
        return whole + "/1," + wholeMinutes + "/1," + seconds + "/10000";
    }

    private static boolean write(File file, byte[] bytes) {
        File directory = file.getParentFile();
        if (directory != null) {
            directory.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
