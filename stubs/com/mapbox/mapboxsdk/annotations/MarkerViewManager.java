// Stand-in for the Mapbox Android SDK 4.x MarkerViewManager: one ImageView per MarkerView, placed over the map view.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class MarkerViewManager {
    private final MapboxMap mapboxMap;
    private final ViewGroup container;
    private final Map<MarkerView, ImageView> views = new IdentityHashMap<>();

    public MarkerViewManager(MapboxMap mapboxMap, ViewGroup container) {
        this.mapboxMap = mapboxMap;
        this.container = container;
    }

    /**
     * The view of a marker view that is on the map, else null.
     */
    public View getView(MarkerView markerView) {
        if (!mapboxMap.getMarkers().contains(markerView)) {
            return null;
        }
        ImageView view = views.get(markerView);
        if (view == null) {
            view = new ImageView(container.getContext());
            views.put(markerView, view);
            container.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            place(markerView, view);
        }
        return view;
    }

    /**
     * Adds views for new marker views, drops those of removed ones and moves each to its
     * marker's screen position. Called off the main thread, it runs on the main looper later.
     */
    public void update() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
            return;
        }
        List<Marker> markers = mapboxMap.getMarkers();
        for (MarkerView markerView : new ArrayList<>(views.keySet())) {
            if (!markers.contains(markerView)) {
                container.removeView(views.remove(markerView));
            }
        }
        for (Marker marker : markers) {
            if (marker instanceof MarkerView) {
                MarkerView markerView = (MarkerView) marker;
                ImageView view = views.get(markerView);
                if (view == null) {
                    getView(markerView);
                } else {
                    place(markerView, view);
                }
            }
        }
    }

    private void place(MarkerView markerView, ImageView view) {
        Icon icon = markerView.getIcon();
        view.setImageBitmap(icon != null ? icon.getBitmap() : null);
        int width = icon != null && icon.getBitmap() != null ? icon.getBitmap().getWidth() : 0;
        int height = icon != null && icon.getBitmap() != null ? icon.getBitmap().getHeight() : 0;
        PointF point = mapboxMap.getProjection().toScreenLocation(markerView.getPosition());
        view.setX(point.x - markerView.getAnchorU() * width);
        view.setY(point.y - markerView.getAnchorV() * height);
    }
}
