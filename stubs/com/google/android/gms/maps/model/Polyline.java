// Stand-in for the Google Play services maps Polyline: what its options set, kept in the list of the map that added it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {
    private final List<? super Polyline> owner;
    private final List<LatLng> points;
    private final int color;
    private final float width;

    /**
     * Made by the map, which keeps its polylines in owner; remove() takes the polyline out of it.
     */
    public Polyline(PolylineOptions options, List<? super Polyline> owner) {
        this.owner = owner;
        this.points = new ArrayList<>(options.getPoints());
        this.color = options.getColor();
        this.width = options.getWidth();
    }

    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public void remove() {
        owner.remove(this);
    }
}
