/*
 * Keeps screen rectangles for four HUD panels in a flat int array for the native engine, four ints
 * per panel: x, y measured up from the bottom of the display, width and height. The constructor
 * reads the full display height, using real metrics on API 17+ and a reflective getRawHeight call
 * otherwise. updateUIElement needs that height to flip view y. elementVisiblePositions mirrors the
 * stored rectangle for visible panels and holds zeros for hidden ones.
 */
package com.torrorio.android.torrorio.ui.hud.opengl_hud;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.debug.HMDebugLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UIElementSections {
    /**
     * Ints per element; element n occupies indices n*4 to n*4+3.
     */
    private static final int NUM_POSITIONS = 4;
    private static final int NUM_ELEMENTS = 4;

    /**
     * Element ids 0 to 3 select a four-int slot in the arrays.
     */
    public static final int TOP_PANEL = 0;
    public static final int SETTINGS_PANEL = 1;
    public static final int SIDEMAP = 2;
    public static final int INFO_PANEL = 3;

    private final int[] elementPositions;
    public final int[] elementVisiblePositions;

    /**
     * Stays 0 if reading the height fails, and the flipped y then becomes -y - height.
     */
    private int displayHeight;


    UIElementSections(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        elementPositions = new int[NUM_ELEMENTS * NUM_POSITIONS];
        elementVisiblePositions = new int[NUM_ELEMENTS * NUM_POSITIONS];
        // first get the screen height in pixels
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealMetrics(displayMetrics);
                displayHeight = displayMetrics.heightPixels;
            } else {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                try {
                    displayHeight = (Integer) mGetRawH.invoke(display);
                } catch (IllegalArgumentException e) {
                    Application.rollbarError("NativeAE", Log.getStackTraceString(e));
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    Application.rollbarError("NativeAE", Log.getStackTraceString(e));
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    Application.rollbarError("NativeAE", Log.getStackTraceString(e));
                    e.printStackTrace();
                }
            }
        } catch (NoSuchMethodException e) {
            Application.rollbarError("NativeAE", Log.getStackTraceString(e));
            e.printStackTrace();
        }
    }

    public void updateUIElement(int elementID, View view) {
        int visibility = View.VISIBLE;
        // Only View.VISIBLE counts as visible; INVISIBLE and GONE both give 0.
        if (view.getVisibility() != visibility) {
            visibility = 0;
        } else {
            visibility = 1;
        }
        // View x and y are float offsets within the parent, truncated to ints here.
        setElement(elementID, visibility != 0, (int)view.getX(), (int)(view.getY() ), view.getWidth(), view.getHeight());
    }

    private void setElement(int elementID, boolean visible, int x, int y, int width, int height) {
        // Ids of four or more are logged and ignored.
        if (elementID < NUM_ELEMENTS) {
            elementPositions[elementID * NUM_POSITIONS] = x;
            // Flips to a bottom-up origin. On a 1920-pixel-high display, a 200-high panel at y =
            // 100 gives 1920 - 100 - 200 = 1620.
            elementPositions[elementID * NUM_POSITIONS + 1] = displayHeight -  y - height;
            elementPositions[elementID * NUM_POSITIONS + 2] = width;
            elementPositions[elementID * NUM_POSITIONS + 3] = height;

            for (int i = 0; i < NUM_POSITIONS; i++) {
                // A hidden element's four slots are zeroed, while elementPositions keeps its last
                // rectangle.
                elementVisiblePositions[elementID * NUM_POSITIONS + i] = visible ? elementPositions[elementID * NUM_POSITIONS + i] : 0;
            }
        } else {
            HMDebugLog.e(this, "Invalid elementID: " + elementID);
        }
    }
}
