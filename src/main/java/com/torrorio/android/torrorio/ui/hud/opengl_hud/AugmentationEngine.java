/*
 * Java side of the native augmentation engine: the constructor loads the augmentationEngine native
 * library, and each native method below is carried out by that library. If loading fails the error
 * is only logged, so the object still exists and a later native call throws UnsatisfiedLinkError.
 */
package com.torrorio.android.torrorio.ui.hud.opengl_hud;

import com.torrorio.android.torrorio.debug.HMDebugLog;

public class AugmentationEngine {

    public AugmentationEngine(){
        try {
            System.loadLibrary("augmentationEngine");
        } catch (UnsatisfiedLinkError e){
            HMDebugLog.e(this, "Unsatisfied Link Error", e, false);
        }
    }



    //************************************* Native method calls *************************************
    /*The native method calls must map exactly to the ones made in the jni file*/
    public native void onCreated();
    public native void onChanged(int w, int h);
    public native void onDraw();
    public native void setCamera(float x, float y, float z, float head, float pitch, long posTimeNano);
    public native void createTiles(float startHeading, float interval, int count);
    public native void selectedTile(int selectedSlice);
    public native void updateTiles(float[] data);
    public native void clearTiles();
    public native void loadSprites(AE_Sprite[] spritelist, boolean isStop);
    public native void setCameraSprites(float x1, float y1, float z1, float head1, float pitch1, float x2, float y2, float z2, float head2, float pitch2);
    public native void setSelectedSprite(String hazardId);
    /**
     * Takes touch coordinates normalized to -1..1 around the screen centre, with y pointing up,
     * and returns a string id that callers treat as the touched object's id.
     */
    public native String onTouch(float x, float y);
    /**
     * Receives four ints per UI element (x, bottom-up y, width, height), all zero for a hidden
     * element, as built by UIElementSections.
     */
    public native void setUIElements(int[] positions);
    public native void cleanUp();       // release all native resources
    public native void setFPVRatioMode(int mode);


}
