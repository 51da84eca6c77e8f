// Stand-in for the Mapbox Android SDK 4.x MarkerView: a marker shown as an Android view over the map.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerView extends Marker {
    private float anchorU;
    private float anchorV;

    MarkerView(LatLng position, Icon icon, float anchorU, float anchorV) {
        super(position, icon, null);
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    /**
     * Fractions of the view's width and height that sit on the position.
     */
    public void setAnchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        updateView();
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    @Override
    public void setPosition(LatLng position) {
        super.setPosition(position);
        updateView();
    }

    @Override
    public void setIcon(Icon icon) {
        super.setIcon(icon);
        updateView();
    }

    private void updateView() {
        if (getMapboxMap() != null) {
            getMapboxMap().getMarkerViewManager().update();
        }
    }
}
