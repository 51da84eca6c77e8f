// Stand-in for the Google Play services maps BitmapDescriptor: a marker image, as a bitmap or a drawable resource id.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /**
     * The bitmap, or null for a resource image.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The drawable resource id, or 0 for a bitmap image.
     */
    public int getResourceId() {
        return resourceId;
    }
}
