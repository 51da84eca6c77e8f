/*
 * Implements AugmentationEngine with every method doing nothing and onTouch returning null.
 * AugmentationEngineFactory selects it when the augmentation feature flag is off, so HUD code can
 * call the engine without checking the flag.
 */
package com.torrorio.android.torrorio.ui.hud;

import com.torrorio.android.torrorio.ui.hud.opengl_hud.AE_Sprite;
import com.torrorio.android.torrorio.ui.hud.opengl_hud.UIElementSections;

public class NoopAugmentationEngine implements AugmentationEngine {
    @Override
    public void onCreated() { }

    @Override
    public void onDraw() {  }

    @Override
    public void onChanged(int width, int height) { }

    @Override
    public void setCamera(float x, float y, float z, float theta, float phi, long timeStamp) { }

    // Tiles methods.
    @Override
    public void createTiles(final float size, final float groundClearance, final int tilesCount) { }

    public void clearTiles() { }

    public void updateTiles(final float[] tiles) { }

    public void selectedTile(final int sliceIndex) { }


    // Touch event methods.
    public void setSelectedSprite(final String spriteId) {}

    /**
     * Always returns null, so no touch ever selects anything.
     */
    public String onTouch(final float x, final float y) { return null; }


    /**
     * Sprites are dropped and not stored, so a later touch cannot find them.
     */
    public void onLoadSprites(final AE_Sprite[] sprites, final boolean refreshAll) { }

    /**
     * Pose values are ignored because nothing is rendered.
     */
    public void setSpriteCamera(final float imuLat,
                                final float imuLon,
                                final float imuAlt,
                                final float droneLat,
                                final float droneLon,
                                final float droneAlt,
                                final float dronePitch,
                                final float droneRoll,
                                final float droneYaw,
                                final float time) {

    }

    @Override
    public void setSpriteVisibility(final boolean visible) {

    }

    @Override
    public void updateUIElements(UIElementSections ui) {

    }


    /**
     * The ratio mode is not kept anywhere.
     */
    public void setFPVRatioMode(final int fpvRatioMode) {

    }



    @Override
    public void logPerformance() { }

    /**
     * Holds no fields, so there is nothing to release.
     */
    @Override
    public void cleanUp() { }



}
