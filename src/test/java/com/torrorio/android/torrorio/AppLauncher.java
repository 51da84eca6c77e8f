/*
 * Starts the replacement backend and the mail server first, so both are listening before the app
 * is brought up, then runs the nested Screen class as a JUnit test. Screen builds the launcher
 * activity, walks its window's view tree printing what is visible, and draws the same tree into a
 * PNG file. The process exit status reports whether that test passed.
 */
package com.torrorio.android.torrorio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the replacement backend (stubs/server) and the local SMTP server that feedback mail goes to, then the app as Android would, with Robolectric as its host (the
 * Application from the manifest, then the launcher activity), and shows its first screen: the
 * visible text, and target/start/screen.png.
 */
public class AppLauncher {

    public static void main(String[] args) throws Exception {
        server.ReplacementServer.start();
        System.out.println("== replacement backend listening on 127.0.0.1 (stubs/server)");
        LocalMailServer.start();
        System.out.println("== feedback mail server (SMTP) listening on 127.0.0.1:" + LocalMailServer.PORT);
        // JUnitCore honours Screen's @RunWith, so Robolectric sets up the Android environment for
        // the test; main itself runs on the plain JVM.
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exits with 1 on any failure and ends the process even while the started servers are
        // still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {

        @Test
        public void show() throws Exception {
            // setup() drives the activity through create, start, resume and visible, so its views
            // are attached and laid out with real sizes before they are read or drawn.
            WaypointActivity activity = Robolectric.buildActivity(WaypointActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getSimpleName() + " is showing; its visible text:");
            printText(root);
            try {
                // Any failure from here on, including a view of zero width or height that
                // createBitmap rejects, only skips the screenshot, and the test still passes.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File file = new File("target/start/screen.png");
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                System.out.println("== screenshot: " + file.getPath());
            } catch (Throwable t) {
                System.out.println("== no screenshot (native graphics unavailable): " + t);
            }
        }

        private static void printText(View view) {
            // isShown is false if this view or any ancestor is not visible, so a hidden subtree is
            // skipped as a whole.
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                CharSequence hint = ((TextView) view).getHint();
                // A non-empty text is printed as it is; the hint is printed in brackets only when
                // the text is empty.
                if (text != null && text.length() > 0) {
                    System.out.println("  " + text);
                } else if (hint != null && hint.length() > 0) {
                    System.out.println("  [" + hint + "]");
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printText(group.getChildAt(i));
                }
            }
        }
    }
}
