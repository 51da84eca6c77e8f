/*
 * Plain data holder for one sprite passed to native code: a position, one of the five type codes
 * below, a string id and an optional array of nested sprites.
 */
package com.torrorio.android.torrorio.ui.hud.opengl_hud;

public class AE_Sprite {

    public static final int HOME = 0;
    public static final int UNOWNED_PLACE = 1;
    public static final int OWNED_PLACE = 2;
    public static final int WAYPOINT = 3;
    public static final int BUILDING = 4;

    public float x;
    public float y;
    public float z;
    public int type;
    public String id;
    public AE_Sprite[] childSprites;
}
