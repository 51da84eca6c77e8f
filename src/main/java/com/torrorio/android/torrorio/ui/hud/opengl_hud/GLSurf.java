package com.torrorio.android.torrorio.ui.hud.opengl_hud;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

public class GLSurf extends GLSurfaceView {

    //View stuff
    private GLRenderer mRenderer;

    private static final String TAG = "GLSurf";

    private SurfaceHolder mSurfaceHolder;

    //*************************************Constructors*************************************
    public GLSurf(Context context) {
        // This constructor leaves the GLSurfaceView defaults. Only the AttributeSet constructor
        // sets up ES 2.0 and transparency.
        super(context);
    }

    public GLSurf(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skips all GL setup in the layout editor preview.
        if(!isInEditMode()) {

            // Use only OpenGL ES 2.0
            this.setEGLContextClientVersion(2);

            // Attempt to preserve the context on pause and resume
            this.setPreserveEGLContextOnPause(true);

            // Produce a special surface which supports alpha blending
            this.setZOrderOnTop(true);
            // 8 bits each for red, green, blue and alpha, 16 for depth and 8 for stencil. The
            // alpha channel is what lets the overlay be see-through.
            this.setEGLConfigChooser(8, 8, 8, 8, 16, 8);

            // make the view transparent
            mSurfaceHolder = getHolder();
            if (mSurfaceHolder != null) {
                mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
            } else {
                Log.e(TAG, "TextureView surfaceHolder is null");
            }
        }
    }

    //*************************************Methods*************************************
    public void setGLRenderer(GLRenderer glRenderer) {
        mRenderer = glRenderer;
        // setRenderer may be called only once per view, and it starts the GL thread.
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    @Override
    public void onPause() {
        if(mRenderer != null) {
            mRenderer.onPause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        if(mRenderer != null) {
            mRenderer.onResume();
        }
        super.onResume();
    }

    //Override onTouchEvent to pass touches --> transform --> to our Sprite mRenderer
    @Override
    public boolean onTouchEvent(MotionEvent e) {

        if(mRenderer != null) {
            // pass the event to the mRenderer to let it process the touch event
            mRenderer.processTouchEvent(e);
        }
        // Consumes every event so the rest of the gesture keeps arriving, though only ACTION_DOWN
        // is acted on.
        return true;
    }

    // Override onDetachedFromWindow
    @Override
    protected void onDetachedFromWindow () {
        // release the surface
        if (mSurfaceHolder != null) {
            Surface mSurface = mSurfaceHolder.getSurface();
            if (mSurface != null) {
                mSurface.release();
            }
        }

        // stop the mRenderer
        if (mRenderer != null) {
            // Native resources are released before super, which stops the GL thread.
            mRenderer.onDetachedFromWindow();
        }
        super.onDetachedFromWindow();
    }
}
