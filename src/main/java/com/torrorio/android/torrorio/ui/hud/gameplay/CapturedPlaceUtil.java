/*
 * Counts the visible tiles of a CapturedPlace that are marked captured, where any non-zero float
 * counts, and tests whether every visible tile is.
 */
package com.torrorio.android.torrorio.ui.hud.gameplay;

import com.torrorio.android.torrorio.ui.hud.gameplay.nano.CapturedPlace;

public class CapturedPlaceUtil {
    private CapturedPlaceUtil() {
    }

    public static int getVisibleCapturedTileCount(CapturedPlace place) {
        int count = 0;
        if (place.visibleTileCaptured != null) {
            for (float flVisibleTile : place.visibleTileCaptured) {
                if (flVisibleTile != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    public static boolean areAllVisibleTilesCaptured(CapturedPlace place) {
        // Null or empty arrays are never complete; [0.5, 1, 0] gives 2 of 3, so false.
        return place.visibleTileCaptured != null && place.visibleTileCaptured.length > 0 && place.visibleTileCaptured.length == getVisibleCapturedTileCount(place);
    }
}
