/*
 * Chooses the HUD engine from a Config feature flag: the OpenGL engine when the flag is enabled,
 * otherwise the no-op one. It calls onCreated before returning, so callers get an already created
 * engine.
 */
package com.torrorio.android.torrorio.ui.hud;

import android.content.Context;

import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.ui.hud.opengl_hud.OpenGLAugmentationEngine;

public class AugmentationEngineFactory {
    private AugmentationEngineFactory() {}

    public static AugmentationEngine createAugmentationEngine(Context context) {

        AugmentationEngine ae;
        if (Config.getInstance().isFeatureAugmentationEngineEnabled()) {
            ae = new OpenGLAugmentationEngine(context);
        } else {
            ae = new NoopAugmentationEngine();
        }

        ae.onCreated();
        return ae;

    }

}
