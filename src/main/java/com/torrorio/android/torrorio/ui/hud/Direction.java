/*
 * Relative directions, each tied to the integer code stored in obstruction results.
 * fromDronesRelativeDirection3D maps a code back and returns NONE for any unknown value, such as
 * 7.
 */
package com.torrorio.android.torrorio.ui.hud;

public enum Direction {
    LEFT(1),
    RIGHT(2),
    FORWARD(3),
    BACKWARD(4),
    UP(5),
    DOWN(6),
    NONE(0);

    public final int dronesRelativeDirection3D;

    Direction(int dronesRelativeDirection3D) {
        this.dronesRelativeDirection3D = dronesRelativeDirection3D;
    }

    public static Direction fromDronesRelativeDirection3D(int dronesRelativeDirection3D) {
        for(Direction direction : values()) {
            if (direction.dronesRelativeDirection3D == dronesRelativeDirection3D) {
                return direction;
            }
        }
        return NONE;
    }
}
