// Stand-in for the Mapbox Android SDK 4.x PropertyFactory: the fill properties the code sets.
package com.mapbox.mapboxsdk.style.layers;

import android.graphics.Color;

import java.util.Locale;

public class PropertyFactory {
    private PropertyFactory() {
    }

    /**
     * The colour as an "rgba(r, g, b, a)" string, alpha from 0 to 1.
     */
    public static Property<String> fillColor(int value) {
        String rgba = String.format(Locale.US, "rgba(%d, %d, %d, %s)",
                Color.red(value), Color.green(value), Color.blue(value), Float.toString(Color.alpha(value) / 255f));
        return new Property<>("fill-color", rgba);
    }

    public static Property<Float> fillOpacity(Float value) {
        return new Property<>("fill-opacity", value);
    }
}
