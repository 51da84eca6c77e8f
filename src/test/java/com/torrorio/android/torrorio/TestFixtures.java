package com.torrorio.android.torrorio;

import static com.torrorio.android.torrorio.TestSupport.waitFor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.torrorio.android.torrorio.data.Client;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A signed-in session with the replacement server, as a returning user has one: Config holds the
 * user's id and access and the Client authenticates with them on connect; real JPEG photos; and
 * the system gallery that a pick result points into.
 */
public final class TestFixtures {

    private TestFixtures() {
    }

    /** Seeds a user on the server and stores its session in Config. Returns the user id. */
    public static String signIn(String name) throws Exception {
        return SignedInUser.create("token-" + name, name).storeInConfig().id;
    }

    /** Waits until an activity's start has connected and authenticated the Client. */
    public static void waitUntilAuthenticated() {
        waitFor("client authenticated", () -> Client.getInstance().getState() == Client.State.AUTHENTICATED);
    }

    public static byte[] jpeg(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    public static File jpegFile(File dir, int width, int height) throws IOException {
        File file = File.createTempFile("photo", ".jpg", dir);
        FileOutputStream out = new FileOutputStream(file);
        out.write(jpeg(width, height, 0x3366cc));
        out.close();
        return file;
    }

    /** Puts the file into the gallery; returns the content Uri a pick of it hands back. */
    public static Uri galleryImage(File file) {
        Robolectric.setupContentProvider(Gallery.class, "media");
        Gallery.path = file.getPath();
        return Uri.parse("content://media/external/images/media/1");
    }

    /** The system gallery: one image, whose file path is in the MediaStore DATA column. */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
