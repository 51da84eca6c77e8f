package com.torrorio.android.torrorio.ui.hud.opengl_hud;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Shared GL helpers for the HUD renderer. Call only on the GL thread with a current context.
 */
public class riGraphicTools {

    private static final String TAG = "riGraphicTools";

    /**
     * Program handle of the textured-image shader pair. GLRenderer creates and links it in
     * onSurfaceCreated; 0 means no program.
     */
    public static int sp_Image;

    /**
     * Compiles shaderCode as a shader of the given type (GLES20.GL_VERTEX_SHADER or
     * GLES20.GL_FRAGMENT_SHADER). Returns the shader handle, or 0 if it could not be created or did
     * not compile; the compiler's log is written in that case.
     */
    public static int loadShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            Log.w(TAG, "OpenGL Could not create shader of type " + type);
            return 0;
        }

        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == 0) {
            Log.w(TAG, "OpenGL Compiling shader of type " + type + " failed:\n"
                    + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }

        return shader;
    }
}
