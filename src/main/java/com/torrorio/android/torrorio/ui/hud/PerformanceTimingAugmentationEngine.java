/*
 * Wraps another AugmentationEngine so that each interface call except logPerformance runs between
 * start and end on a PerformanceTimer kept for that one method, and is then forwarded unchanged to
 * the wrapped engine. Callers hold this wrapper where they would otherwise hold the engine itself.
 * The timers live as long as the wrapper and are shared across calls, so each one sees every
 * invocation of its method. logPerformance walks a fixed array of the timers and writes each
 * description to the debug log, without touching the wrapped engine.
 */
package com.torrorio.android.torrorio.ui.hud;

import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.ui.hud.opengl_hud.AE_Sprite;
import com.torrorio.android.torrorio.ui.hud.opengl_hud.UIElementSections;
import com.torrorio.android.torrorio.utils.PerformanceTimer;

/**
 * Wrapper implementation of the AugmentationEngine, it wraps any
 * implementer of this interface and provides a mechanism to measure the performance of
 * each of its calls.
 */
public class PerformanceTimingAugmentationEngine implements AugmentationEngine {

    /**
     * Every forwarded call goes here. The constructor stores the reference it is given without
     * checking it, so a null engine only fails when the first forwarded call runs.
     */
    private final AugmentationEngine augmentationEngine;

    /**
     * Each timer is bound to exactly one method below and is started and ended only in that
     * method, so readings from different methods never mix.
     */
    private final PerformanceTimer onCreatedTimer = new PerformanceTimer("onCreated");
    private final PerformanceTimer onDrawTimer = new PerformanceTimer("onDraw");
    private final PerformanceTimer onChangedTimer = new PerformanceTimer("onChanged");
    private final PerformanceTimer setCameraTimer = new PerformanceTimer("setCamera");
    private final PerformanceTimer createTilesTimer = new PerformanceTimer("createTiles");
    private final PerformanceTimer clearTilesTimer = new PerformanceTimer("clearTiles");
    private final PerformanceTimer updateTilesTimer = new PerformanceTimer("updateTiles");
    private final PerformanceTimer selectedTileTimer = new PerformanceTimer("selectedTile");
    private final PerformanceTimer setSelectedSpriteTimer = new PerformanceTimer("setSelectedSprite");
    private final PerformanceTimer onTouchTimer = new PerformanceTimer("onTouch");
    private final PerformanceTimer onLoadSpritesTimer = new PerformanceTimer("onLoadSprites");
    private final PerformanceTimer setSpriteCameraTimer = new PerformanceTimer("setSpriteCamera");
    private final PerformanceTimer setSpriteVisibilityTimer = new PerformanceTimer("setSpriteVisibility");
    private final PerformanceTimer updateUIElementTimer = new PerformanceTimer("updateUIElement");
    private final PerformanceTimer setFPVRatioTimer = new PerformanceTimer("setFPVRatio");

    private final PerformanceTimer cleanUpTimer = new PerformanceTimer("cleanUp");

    /**
     * Sets the order in which logPerformance prints the 16 timers. A timer declared above is
     * logged only if it is also listed here.
     */
    private final PerformanceTimer[] performanceTimers = {
            onCreatedTimer, onDrawTimer, onChangedTimer, setCameraTimer,
            createTilesTimer, clearTilesTimer, updateTilesTimer, selectedTileTimer,
            setSelectedSpriteTimer, onTouchTimer, onLoadSpritesTimer,
            setSpriteCameraTimer, setSpriteVisibilityTimer,
            updateUIElementTimer, setFPVRatioTimer, cleanUpTimer
    };

    public PerformanceTimingAugmentationEngine(AugmentationEngine augmentationEngine) {
        this.augmentationEngine = augmentationEngine;
    }

    @Override
    public void onCreated() {
        // start comes before the delegated call and end after it, so the measured span covers only
        // the wrapped engine's work. There is no try/finally, so if the wrapped call throws, end
        // is skipped and the exception reaches the caller.
        onCreatedTimer.start();
        augmentationEngine.onCreated();
        onCreatedTimer.end();
    }

    @Override
    public void onDraw() {
        onDrawTimer.start();
        augmentationEngine.onDraw();
        onDrawTimer.end();
    }

    @Override
    public void onChanged(int width, int height) {
        // width and height are forwarded as received, with no range check, so zero or negative
        // sizes reach the wrapped engine unchanged.
        onChangedTimer.start();
        augmentationEngine.onChanged(width, height);
        onChangedTimer.end();
    }

    @Override
    public void setCamera(float cameraX, float cameraY, float cameraZ, float cameraHeading, float cameraTilt, long posTime) {
        setCameraTimer.start();
        augmentationEngine.setCamera(cameraX, cameraY, cameraZ, cameraHeading, cameraTilt, posTime);
        setCameraTimer.end();
    }

    @Override
    public void createTiles(float size, float groundClearance, int tilesCount) {
        createTilesTimer.start();
        augmentationEngine.createTiles(size, groundClearance, tilesCount);
        createTilesTimer.end();
    }

    @Override
    public void clearTiles() {
        clearTilesTimer.start();
        augmentationEngine.clearTiles();
        clearTilesTimer.end();
    }

    @Override
    public void updateTiles(float[] tilePointsArray) {
        updateTilesTimer.start();
        // The array reference is handed straight through and is not copied, so its length and
        // layout are whatever the wrapped engine expects.
        augmentationEngine.updateTiles(tilePointsArray);
        updateTilesTimer.end();
    }

    @Override
    public void selectedTile(int index) {
        selectedTileTimer.start();
        augmentationEngine.selectedTile(index);
        selectedTileTimer.end();
    }

    @Override
    public void setSelectedSprite(String id) {
        setSelectedSpriteTimer.start();
        augmentationEngine.setSelectedSprite(id);
        setSelectedSpriteTimer.end();
    }

    @Override
    public String onTouch(float touchX, float touchY) {
        onTouchTimer.start();
        // The result is held in a local so that end runs before the method returns. The string
        // from the wrapped engine is returned as is, null included.
        String s = augmentationEngine.onTouch(touchX, touchY);
        onTouchTimer.end();
        return s;
    }

    @Override
    public void onLoadSprites(AE_Sprite[] sprites, boolean refreshAll) {
        onLoadSpritesTimer.start();
        augmentationEngine.onLoadSprites(sprites, refreshAll);
        onLoadSpritesTimer.end();
    }

    @Override
    public void setSpriteCamera(float posX, float posY, float posZ, float yaw, float roll, float recaptureLat, float recaptureLng, float distance, float mapDistance, float recaptureHeading) {
        setSpriteCameraTimer.start();
        augmentationEngine.setSpriteCamera(posX, posY, posZ, yaw, roll, recaptureLat, recaptureLng, distance, mapDistance, recaptureHeading);
        setSpriteCameraTimer.end();
    }

    @Override
    public void setSpriteVisibility(boolean toShow) {
        setSpriteVisibilityTimer.start();
        augmentationEngine.setSpriteVisibility(toShow);
        setSpriteVisibilityTimer.end();
    }

    @Override
    public void updateUIElements(UIElementSections elements) {
        updateUIElementTimer.start();
        augmentationEngine.updateUIElements(elements);
        updateUIElementTimer.end();
    }

    @Override
    public void setFPVRatioMode(int ratioMode) {
        setFPVRatioTimer.start();
        augmentationEngine.setFPVRatioMode(ratioMode);
        setFPVRatioTimer.end();
    }

    @Override
    public void logPerformance() {
        // The banner lines frame the timer descriptions so they read as one block in the log.
        HMDebugLog.d(this, "******************************************************");
        // This method is not timed itself and does not call logPerformance on the wrapped engine,
        // so only the wrapper's own timers are reported.
        for (PerformanceTimer performanceTimer : performanceTimers) {
            HMDebugLog.d(this, performanceTimer.getDescription());
        }
        HMDebugLog.d(this, "******************************************************");
    }

    @Override
    public void cleanUp() {
        // Cleanup is timed like every other call. Nothing here resets the timers, so a later
        // logPerformance still prints their descriptions.
        cleanUpTimer.start();
        augmentationEngine.cleanUp();
        cleanUpTimer.end();
    }

}
