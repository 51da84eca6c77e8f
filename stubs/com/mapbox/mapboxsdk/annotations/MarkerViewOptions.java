// Stand-in for the Mapbox Android SDK 4.x MarkerViewOptions: what a MarkerView is built from.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class MarkerViewOptions {
    private LatLng position;
    private Icon icon;

    public MarkerViewOptions() {
    }

    public MarkerViewOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerViewOptions icon(Icon icon) {
        this.icon = icon;
        return this;
    }

    /**
     * The view is anchored at its bottom centre until setAnchor changes it.
     */
    public MarkerView getMarker() {
        if (position == null) {
            throw new IllegalStateException("Marker view options have no position");
        }
        return new MarkerView(position, icon, 0.5f, 1.0f);
    }
}
