/*
 * Integer codes for relative 3D directions: 0 for none, then left, right, forward, backward, up
 * and down as 1 to 6.
 */
package com.torrorio.android.torrorio.drones.nano;

public interface Drones {
    int RelativeDirection3D_BACKWARD = 4;
    int RelativeDirection3D_DOWN = 6;
    int RelativeDirection3D_FORWARD = 3;
    int RelativeDirection3D_LEFT = 1;
    int RelativeDirection3D_NONE = 0;
    int RelativeDirection3D_RIGHT = 2;
    int RelativeDirection3D_UP = 5;
}
