// Stand-in for the Google Play services maps Circle: the code only tests for it and removes it; no map here adds circles.
package com.google.android.gms.maps.model;

public final class Circle {
    private Circle() {
    }

    public void remove() {
    }
}
