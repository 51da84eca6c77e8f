/*
 * Contract for the HUD rendering engine. It covers lifecycle callbacks (created, surface size
 * changed, draw, clean-up), a camera pose, a set of ground tiles with one selectable slice,
 * sprites that can be loaded, touched and selected, and UI element sections.
 * AugmentationEngineFactory calls onCreated on each engine before handing it out, and
 * NoopAugmentationEngine implements every method as doing nothing.
 */
package com.torrorio.android.torrorio.ui.hud;

import com.torrorio.android.torrorio.ui.hud.opengl_hud.AE_Sprite;
import com.torrorio.android.torrorio.ui.hud.opengl_hud.UIElementSections;

/**
 * Silences warnings about return values that callers ignore.
 */
@SuppressWarnings("UnusedReturnValue")
public interface AugmentationEngine {
    void onCreated();

    void onDraw();

    void onChanged(int width, int height);

    void setCamera(final float x, final float y, final float z, final float theta, final float phi, final long timeStamp);

    // Tiles methods.
    void createTiles(final float size, final float groundClearance, final int tilesCount);

    void clearTiles();

    void updateTiles(final float[] tiles);

    void selectedTile(final int sliceIndex);


    // Touch event methods.
    void setSelectedSprite(final String spriteId);

    /**
     * The no-op engine returns null here, so callers that use the result must handle null.
     */
    String onTouch(final float x, final float y);

    void onLoadSprites(final AE_Sprite[] sprites, final boolean refreshAll);

    void setSpriteCamera(final float imuLat,
                         final float imuLon,
                         final float imuAlt,
                         final float droneLat,
                         final float droneLon,
                         final float droneAlt,
                         final float dronePitch,
                         final float droneRoll,
                         final float droneYaw,
                         final float time);

    void setSpriteVisibility(final boolean visible);

    void updateUIElements(UIElementSections ui);


    void setFPVRatioMode(final int fpvRatioMode);

    void logPerformance();

    void cleanUp();


}
