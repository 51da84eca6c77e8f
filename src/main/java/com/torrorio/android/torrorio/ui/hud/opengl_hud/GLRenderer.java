package com.torrorio.android.torrorio.ui.hud.opengl_hud;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.torrorio.android.torrorio.ui.hud.AugmentationEngineFactory;
import com.torrorio.android.torrorio.ui.hud.SpriteManager;
import com.torrorio.android.torrorio.ui.hud.gameplay.GameplayManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws through the augmentation engine. The engine is created with the first surface and released
 * when the view detaches.
 */
public class GLRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "GLRenderer";
    private static final boolean LOG_CONFIG = true;

    Context mContext;
    long mLastTime;

    float mScreenWidth = 1920;
    float mScreenHeight = 1080;

    float ssu = 1;
    float ssx = 1;
    float ssy = 1;
    float swp = 360;            //Phone screen in pixels in the smaller dimension
    float shp = 640;            //Phone screen in pixels in the larger dimension

    // Create program name constants
    private static final int SPRITE_RENDERER = 0;
    private static final int AUGMENTATION_RENDERER = 1;
    private int currentProgram = SPRITE_RENDERER;       //Default to sprite program
    private int drawCounter = 0;        //Used to determine how often to do a draw call

    // Reference to the local AE renderer class instance
    private com.torrorio.android.torrorio.ui.hud.AugmentationEngine localAugEngInstance;

    //Sprite Manager contains the sprits/odjects that get touched and pressed, and also tells the renderer what to draw
    private SpriteManager spriteManager;

    private UIElementSections uiElementSections;

    //*************************************Constructor*************************************
    public GLRenderer(Context context, SpriteManager spriteManager) {
        // save the context
        mContext = context;

        // initialize the time so that the first render will go right
        mLastTime = System.nanoTime() / 100000;
        this. spriteManager = spriteManager;
        // Reads the display height once, and later updateUIElement calls reuse it.
        uiElementSections = new UIElementSections(context);
    }

    /**
     * Only flips currentProgram. onDrawFrame does not read it; onPause and onResume do.
     */
    public void toggleRenderer(){
        if (currentProgram == SPRITE_RENDERER) {
            if (LOG_CONFIG) Log.v(TAG, "Sid: GameplayManager currentProgram = SpriteRenderer, switching to AugmentationRederer");
            currentProgram = AUGMENTATION_RENDERER;
        } else {
            if (LOG_CONFIG) Log.v(TAG, "Sid: GameplayManager currentProgram = AugmentationRenderer, switching to SpriteRenderer");
            currentProgram = SPRITE_RENDERER;
        }
    }

    //Called when the activity is paused
    public void onPause() {
        // TODO handle pausing of the AR or Rigid Shape rendering

        // paused so stop tracking performance
        if (localAugEngInstance != null) {
            localAugEngInstance.logPerformance();
        }

        if (currentProgram == SPRITE_RENDERER) {

        } else if (currentProgram == AUGMENTATION_RENDERER) {

        }
    }

    //Called when the activity is resumed
    public void onResume() {
        if (currentProgram == SPRITE_RENDERER){
            // Same units as in the constructor: nanoTime / 100000 counts 100-microsecond steps.
            mLastTime = System.nanoTime() / 100000;
        }
    }

    //*************************************Scaling methods*************************************
    public void SetupScaling() {
        // ssu is the smaller of the two scale factors. Example: a width of 1080 gives ssx = 1080 /
        // 640 = 1.6875. With shp still at its 640 default, ssy = 640 / 360 ≈ 1.78, so ssu =
        // 1.6875.
        swp = mContext.getResources().getDisplayMetrics().widthPixels;
        ssx = swp / 640f;
        ssy = shp / 360f;
        if (ssx > ssy) {
            ssu = ssy;          //Scaling unit
        } else {
            ssu = ssx;
        }
    }

    //*************************************Override Methods*************************************
    //Overriding onDrawFrame, based on the mAugEng instance
    @Override
    public void onDrawFrame(GL10 unused) {
        //OpenGL draw call, run augmentation engine
        // TODO allow the toggling of augmentation

        // Only draw on every fifth frame
        if (drawCounter % 5 == 0) {
            // The engine is null until onSurfaceCreated and again after onDetachedFromWindow, so
            // those frames draw nothing.
            if (localAugEngInstance != null) {
                localAugEngInstance.onDraw();           //Call native Draw
            }
            drawCounter = 1;
        } else {
            drawCounter++;
        }
    }

    //onSurfaceChanged
    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        // Kept for processTouchEvent, which normalizes touches against this size.
        mScreenWidth = w;
        mScreenHeight = h;
        if (localAugEngInstance != null) {
            localAugEngInstance.onChanged(w, h);
            // Resends the last stored UI element positions after every size change.
            localAugEngInstance.updateUIElements(uiElementSections);
        }

        // Only set here, so until the first surface change shp keeps its 640 default.
        shp = mContext.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Logs the program info log either way. Returns true only when GL_VALIDATE_STATUS is nonzero.
     */
    public static boolean validateProgram(int programObjectId) {
        GLES20.glValidateProgram(programObjectId);
        int[] validateStatus = new int[1];
        GLES20.glGetProgramiv(programObjectId,
                GLES20.GL_VALIDATE_STATUS, validateStatus, 0);
        Log.v(TAG, "OpenGL Results of validating program: " + validateStatus[0]
                + "\nLog: " + GLES20.glGetProgramInfoLog(programObjectId));

        return validateStatus[0] != 0;
    }

    private void createAugmentationEngineInstance() {
        // The same instance goes to GameplayManager and the sprite manager, so all three drive one
        // native engine.
        localAugEngInstance = AugmentationEngineFactory.createAugmentationEngine(mContext);
        GameplayManager.getInstance().setAugEngInstance(localAugEngInstance);
        spriteManager.setAugEngInstance(localAugEngInstance);
    }

    //onSurfaceCreated
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // attempt to create a new augmentation engine
        if(localAugEngInstance == null) {
            // Runs only when no engine exists, so a recreated surface does not make a second
            // engine while one is kept.
            createAugmentationEngineInstance();
        }

        // Clear the screen to fully transparent black.
        GLES20.glClearColor(0, 0, 0, 0);

        //Load vertex and fragment shaders
        int vertexShader = riGraphicTools.loadShader(GLES20.GL_VERTEX_SHADER,
                "uniform mat4 uMVPMatrix;attribute vec4 vPosition;attribute vec2 a_texCoord;varying vec2 v_texCoord;void main() {   gl_Position = uMVPMatrix * vPosition;   v_texCoord = a_texCoord;}");
        int fragmentShader = riGraphicTools.loadShader(GLES20.GL_FRAGMENT_SHADER,
                "precision mediump float;varying vec2 v_texCoord;uniform sampler2D s_texture;void main() {   gl_FragColor = texture2D( s_texture, v_texCoord );}");

        // The program id is stored in the shared riGraphicTools.sp_Image field rather than
        // locally.
        riGraphicTools.sp_Image = GLES20.glCreateProgram();
        if (riGraphicTools.sp_Image == 0 )
        {
            Log.w(TAG, "OpenGL Could not create new sp_Image program");
        }
        // attach shaders
        GLES20.glAttachShader(riGraphicTools.sp_Image, vertexShader);
        GLES20.glAttachShader(riGraphicTools.sp_Image, fragmentShader);

        //link shaders, to form the program
        GLES20.glLinkProgram(riGraphicTools.sp_Image);

        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(riGraphicTools.sp_Image, GLES20.GL_LINK_STATUS, linkStatus, 0);

        Log.v(TAG, "OpenGL Results of linking sp_Image program:\n"
                    + GLES20.glGetProgramInfoLog(riGraphicTools.sp_Image));

        // If the link failed, delete the program.
        if (linkStatus[0] == 0)
        {
            GLES20.glDeleteProgram(riGraphicTools.sp_Image);
            Log.w(TAG, "OpenGL Linking of sp_Image program failed.");
        } else {
            // make sure program works.
            validateProgram(riGraphicTools.sp_Image);

            //Enables transparency
            GLES20.glEnable ( GLES20.GL_BLEND );
            // GL_ONE with GL_ONE_MINUS_SRC_ALPHA blends colors already multiplied by their alpha.
            // Together with the transparent clear color, the views beneath show through.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    //processTouchEvent
    public void processTouchEvent(MotionEvent event) {
        //Used to move objects and press buttons in 3D
        // only handling touch down for now
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // Stays null when no engine exists, and is still passed to touchSprite.
            String objectId = null;

            float x_touch = event.getX();
            // Flips y so the origin is at the bottom left, as in OpenGL.
            float y_touch = mScreenHeight - event.getY();

            float halfScreenWidth = mScreenWidth / 2.0f;
            float halfScreenHeight = mScreenHeight / 2.0f;

            // Maps the touch to -1..1 with 0 at the screen center. Example: on 1920x1080, a touch
            // at (1440, 270) gives y_touch 810. Then x = (1440 - 960) / 960 = 0.5 and y = (810 -
            // 540) / 540 = 0.5.
            float x_touch_normalized = (x_touch - halfScreenWidth) / halfScreenWidth;
            float y_touch_normalized = (y_touch - halfScreenHeight) / halfScreenHeight;

            // let the AugmentationEngine handle the touch since that is the only thing
            // that currently knows what the sprites being touched are
            if (localAugEngInstance != null) {
                objectId = localAugEngInstance.onTouch(x_touch_normalized, y_touch_normalized);
            }

            // after receiving the id from the augmentation engine notify the game that
            // this item has been touched
            spriteManager.touchSprite(objectId);
        }
    }

    public void updateUIElement(int elementID, View view) {
        // The position is stored even without an engine, so onSurfaceChanged can send it later.
        uiElementSections.updateUIElement(elementID, view);
        if(localAugEngInstance != null){
            localAugEngInstance.updateUIElements(uiElementSections);
        }
    }

    public void onDetachedFromWindow() {
        if (localAugEngInstance != null) {
            localAugEngInstance.cleanUp();
        }
        // Cleared so the next onSurfaceCreated builds a fresh engine.
        localAugEngInstance = null;
    }
}
