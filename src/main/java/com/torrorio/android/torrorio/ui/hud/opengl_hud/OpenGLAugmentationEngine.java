/*
 * Adapts the native engine to the HUD's engine interface: most methods pass straight through to
 * one native instance, and this class adds the Java-side pieces. On creation it uploads the sprite
 * texture from resources before native setup runs. On each draw it either lets native code draw or
 * just clears the colour buffer, depending on two flags. The height flag is recomputed on every
 * sprite-camera update and the visibility flag is set from outside. Both must be true for native
 * drawing, and the height flag starts false, so nothing native is drawn until a camera update
 * reports enough height.
 */
package com.torrorio.android.torrorio.ui.hud.opengl_hud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.debug.HMDebugLog;

public class OpenGLAugmentationEngine implements com.torrorio.android.torrorio.ui.hud.AugmentationEngine {

    /**
     * Set only through setSpriteVisibility; false makes onDraw clear instead of draw.
     */
    private boolean mVisibility = true;
    /**
     * Starts false, so onDraw only clears until setSpriteCamera reports a height of at least 10.
     */
    private boolean mHeightMinVisibility = false;
    /**
     * Chooses which camera setSpriteCamera tests for height: true means the first (x1, y1, ...)
     * set, false the second.
     */
    private boolean mToggle = true;
    /**
     * Serialises onLoadSprites, so sprite lists from different threads are handed to native code
     * one at a time.
     */
    private final Object loadDataLock = new Object();
    /**
     * Mode values passed through setFPVRatioMode to native code.
     */
    public static final int FPV_RATIO_16_9 = 1;
    public static final int FPV_RATIO_4_3 = 2;

    /**
     * Logs the text under the NativeAE tag and also sends it to the application's remote error
     * reporting.
     */
    public static void nativeErrorLog(String errorString) {

        Log.e("NativeAE", errorString);
        Application.rollbarError("Native Code Crash:", errorString);
    }

    /**
     * Reports a RuntimeException created here, so the reported Java stack trace shows where this
     * was reached.
     */
    public static void onNativeCrashed() {
        Application.rollbarError("NativeAE", "Native Code Crash:",
                new RuntimeException("Crashed Here (Native trace should follow after the Java trace)"));
    }

    private final AugmentationEngine nativeAugmentationEngine;
    private final Context mContext;

    private int screenWidth;
    private int screenHeight;

    public OpenGLAugmentationEngine(Context context) {
        mContext = context;
        nativeAugmentationEngine = new AugmentationEngine();
    }

    @Override
    public void logPerformance() {
    }

    @Override
    public void cleanUp() {
        nativeAugmentationEngine.cleanUp();
    }

    @Override
    public void onCreated() {
        //Native code has to recreate the shaders
        //Load texture
        SetupImage();
        // Runs after SetupImage, so the sprite texture is already loaded and left bound on texture
        // unit 0 when native setup starts.
        nativeAugmentationEngine.onCreated();
    }

    @Override
    public void onDraw() {
        // Native drawing needs both flags; otherwise the colour buffer is cleared every frame, so
        // the overlay stays empty.
        if (mHeightMinVisibility && mVisibility) {
            nativeAugmentationEngine.onDraw();
        } else {
            //A trick to clear the previous frame before being set invisible
            //if we don't clear the last frame will stay on the screen
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
    }

    @Override
    public void onChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        nativeAugmentationEngine.onChanged(w, h);
    }

    @Override
    public void setCamera(float x, float y, float z, float head, float pitch, long posTime) {
        nativeAugmentationEngine.setCamera(x, y, z, head, pitch, posTime);
    }

    @Override
    public void createTiles(float startHeading, float interval, int count) {
        nativeAugmentationEngine.createTiles(startHeading, interval, count);
    }

    @Override
    public void clearTiles() {
        nativeAugmentationEngine.clearTiles();
    }

    @Override
    public void updateTiles(float[] data) {
        nativeAugmentationEngine.updateTiles(data);
    }

    @Override
    public void selectedTile(int selectedSlice) {
        nativeAugmentationEngine.selectedTile(selectedSlice);
    }

    @Override
    public void setSelectedSprite(String hazardId) {
        nativeAugmentationEngine.setSelectedSprite(hazardId);
    }

    @Override
    public String onTouch(float x, float y) {
        return nativeAugmentationEngine.onTouch(x, y);
    }

    /**
     * Creates one GL texture from the ic_hud_sprite drawable with linear filtering and edge
     * clamping. It must run on the thread that owns the GL context. The texture name is not
     * stored; the texture simply stays bound to unit 0.
     */
    public void SetupImage() {
        int[] texturenames = new int[1];
        GLES20.glGenTextures(1, texturenames, 0);
        int id = mContext.getResources().getIdentifier("drawable/ic_hud_sprite", null, mContext.getPackageName());

        if (id == 0) {
            HMDebugLog.e(this,"OpenGL Resource Not Found!");
        }

        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), id);

        // Bind texture to texturename
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturenames[0]);

        // Set filtering
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);

        // Set wrapping mode
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);

        // Load the bitmap into the bound texture.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        // texImage2D has copied the pixels into GL, so the bitmap's memory can be freed right
        // away.
        bmp.recycle();

    }

    //Sets up the sprite images for distant objects
    @Override
    public void onLoadSprites(AE_Sprite[] spritelist, boolean isStop) {
        synchronized ( loadDataLock) {
            nativeAugmentationEngine.loadSprites(spritelist, isStop);
        }
    }

    //Updates the current locations of the phone, and previous
    @Override
    public void setSpriteCamera(float x1, float y1, float z1, float head1, float pitch1, float x2, float y2, float z2, float head2, float pitch2) {
        // The camera is passed to native code first; the height check below only affects this
        // class's draw gate.
        nativeAugmentationEngine.setCameraSprites(x1,y1,z1,head1,pitch1,x2,y2,z2,head2,pitch2);

        //Handles when the spheres come into close range based on height
        if(mToggle) {
            // A height below 10 stops native drawing. For example, y1 = 9.5 sets the flag false
            // and onDraw only clears, while y1 = 10 sets it true.
            if (y1 < 10) {
                mHeightMinVisibility = false;
            } else {
                mHeightMinVisibility = true;
            }
        } else {
            if (y2 < 10) {
                mHeightMinVisibility = false;
            } else {
                mHeightMinVisibility = true;
            }
        }
    }

    //Changes the visibility of the OpenGLES 2D View
    @Override
    public void setSpriteVisibility (boolean visiblity) {
        mVisibility = visiblity;
    }

    @Override
    public void updateUIElements(UIElementSections uiElementSections) {
        // Sends the whole 16-int array, with hidden elements already zeroed by UIElementSections.
        nativeAugmentationEngine.setUIElements(uiElementSections.elementVisiblePositions);
    }

    @Override
    public void setFPVRatioMode(int mode){
        Log.v("OpenGLAugmentationEngine", "NativeAE: SetFPVRatioMode = "+ mode);
        nativeAugmentationEngine.setFPVRatioMode(mode);
    }

}
