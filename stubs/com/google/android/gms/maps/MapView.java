// Stand-in for the Google Play services maps MapView: a plain FrameLayout holding a stand-in GoogleMap; draws no map, turns taps and drags into map events.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final GestureDetector gestureDetector;

    public MapView(Context context) {
        this(context, null, new GoogleMap(context));
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, new GoogleMap(context));
    }

    MapView(Context context, AttributeSet attrs, GoogleMap googleMap) {
        super(context, attrs);
        map = googleMap;
        map.setView(this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.onTap(new Point(Math.round(e.getX()), Math.round(e.getY())));
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!map.getUiSettings().isScrollGesturesEnabled()) {
                    return false;
                }
                map.onScroll(distanceX, distanceY);
                return true;
            }
        });
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * These lifecycle calls do nothing, since the map exists from construction. The library
     * MapView needs them forwarded, starting with onCreate, to create and run its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.release();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
