/*
 * Maps a capture tile to its visible tile by integer division by three: indices 0 to 2 give 0, and
 * index 7 gives 2.
 */
package com.torrorio.android.torrorio.ui.hud.gameplay;

import com.torrorio.android.torrorio.ui.hud.gameplay.nano.CapturedTile;

public class CapturedTileUtil {
    public static final int NUMBER_OF_CAPTURE_TILES_PER_VISIBLE_TILE = 3;

    private CapturedTileUtil() {
    }

    public static int getVisibleTileIndex(CapturedTile tile) {
        return tile.index / NUMBER_OF_CAPTURE_TILES_PER_VISIBLE_TILE;
    }
}
