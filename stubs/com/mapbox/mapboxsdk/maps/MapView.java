// Stand-in for the Mapbox Android SDK 4.x MapView: its renderer is native and can't load on a JVM; a plain FrameLayout that draws no map, keeps what the code sets and turns taps, drags and flings into map events.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapView extends FrameLayout {
    private static final String STATE_PREFIX = "mapbox_stand_in_camera_";

    private final MapboxMap mapboxMap;
    private final GestureDetector gestureDetector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String styleUrl;
    private boolean destroyed;

    public MapView(@NonNull Context context) {
        super(context);
        mapboxMap = new MapboxMap(this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mapboxMap.onTap(new PointF(e.getX(), e.getY()));
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mapboxMap.getUiSettings().isScrollGesturesEnabled()) {
                    return false;
                }
                mapboxMap.onScroll(distanceX, distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!mapboxMap.getUiSettings().isScrollGesturesEnabled()) {
                    return false;
                }
                mapboxMap.onFling();
                return true;
            }
        });
    }

    /**
     * The map is handed over on the main looper, after the current message; not after onDestroy.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(mapboxMap);
                }
            }
        });
    }

    /**
     * Only stores the URL; the library's MapView also loads the style, which this stub never does.
     */
    public void setStyleUrl(@NonNull String url) {
        styleUrl = url;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    /**
     * Restores the camera saved by onSaveInstanceState.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PREFIX + "latitude")) {
            mapboxMap.restoreCamera(new CameraPosition(
                    new LatLng(savedInstanceState.getDouble(STATE_PREFIX + "latitude"),
                            savedInstanceState.getDouble(STATE_PREFIX + "longitude")),
                    savedInstanceState.getDouble(STATE_PREFIX + "zoom"),
                    savedInstanceState.getDouble(STATE_PREFIX + "tilt"),
                    savedInstanceState.getDouble(STATE_PREFIX + "bearing")));
        }
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        outState.putDouble(STATE_PREFIX + "latitude", camera.target.getLatitude());
        outState.putDouble(STATE_PREFIX + "longitude", camera.target.getLongitude());
        outState.putDouble(STATE_PREFIX + "zoom", camera.zoom);
        outState.putDouble(STATE_PREFIX + "tilt", camera.tilt);
        outState.putDouble(STATE_PREFIX + "bearing", camera.bearing);
    }

    /**
     * Empty here, as are onPause and onLowMemory, while the library's MapView acts on each of
     * these lifecycle calls.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    /**
     * Only sets the flag that drops a pending getMapAsync callback; the library also tears down
     * its native map here.
     */
    public void onDestroy() {
        destroyed = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mapboxMap.getMarkerViewManager().update();
    }
}
