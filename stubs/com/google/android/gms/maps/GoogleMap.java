// Stand-in for the Google Play services GoogleMap: keeps the markers, polylines, polygons and camera the code sets, hands them back and runs the listeners; draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera moves are applied at once and reported to the camera change listener. The loaded
 * callback runs on the main looper once set. With my-location on and a listener set, the
 * device's location providers feed the listener on the main looper. Taps and drags on the map
 * view reach the marker click listener and move the camera.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    /** Size of a marker whose icon is a resource, in density-independent pixels. */
    private static final float DEFAULT_MARKER_SIZE_DP = 48;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private View view;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private LocationListener locationListener;

    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    void setView(View view) {
        this.view = view;
    }

    //region - Settings

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    /**
     * Only the type is stored and nothing changes on screen. The library map switches its tiles to
     * match.
     */
    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateLocationUpdates();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    //endregion

    //region - Camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(this));
    }

    /**
     * If the view has no size yet, the display size is used, so no exception arises. The library's
     * bounds update throws IllegalStateException until the map has been laid out.
     */
    CameraPosition cameraForBounds(LatLngBounds bounds, int padding) {
        double west = Projection.mercatorX(bounds.southwest.longitude);
        double east = Projection.mercatorX(bounds.northeast.longitude);
        double north = Projection.mercatorY(bounds.northeast.latitude);
        double south = Projection.mercatorY(bounds.southwest.latitude);
        double width = Math.max(1, getWidth() - 2 * padding);
        double height = Math.max(1, getHeight() - 2 * padding);
        double worldAtZoom0 = Projection.worldSize(0, getDensity());
        double zoom = MAX_ZOOM;
        if (east > west || south > north) {
            double zoomX = east > west ? Math.log(width / ((east - west) * worldAtZoom0)) / Math.log(2) : MAX_ZOOM;
            double zoomY = south > north ? Math.log(height / ((south - north) * worldAtZoom0)) / Math.log(2) : MAX_ZOOM;
            zoom = Math.min(zoomX, zoomY);
        }
        LatLng target = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        return new CameraPosition(target, (float) zoom, 0, 0);
    }

    private void setCamera(CameraPosition position) {
        // A null target keeps the old one. The library's CameraPosition throws on a null target
        // before it gets here.
        LatLng target = position.target != null ? position.target : cameraPosition.target;
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        cameraPosition = new CameraPosition(target, zoom, position.tilt, position.bearing);
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    //endregion

    //region - Shapes

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
    }

    /**
     * The library map has none of these three getters. Here each returns a copy of its list, so
     * callers can inspect what was added.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    //endregion

    //region - Listeners

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
        updateLocationUpdates();
    }

    private void updateLocationUpdates() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        boolean wanted = myLocationEnabled && onMyLocationChangeListener != null;
        try {
            if (wanted && locationListener == null) {
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (onMyLocationChangeListener != null) {
                            onMyLocationChangeListener.onMyLocationChange(location);
                        }
                    }
                };
                Location newest = null;
                for (String provider : locationManager.getAllProviders()) {
                    if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                        continue;
                    }
                    locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                        newest = last;
                    }
                }
                if (newest != null) {
                    final Location lastKnown = newest;
                    final LocationListener listener = locationListener;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (locationListener == listener) {
                                listener.onLocationChanged(lastKnown);
                            }
                        }
                    });
                }
            } else if (!wanted && locationListener != null) {
                locationManager.removeUpdates(locationListener);
                locationListener = null;
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // No location permission or provider: no my-location updates.
        }
    }

    //endregion

    //region - From the map view

    int getWidth() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : displayMetrics().widthPixels;
    }

    int getHeight() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : displayMetrics().heightPixels;
    }

    float getDensity() {
        return displayMetrics().density;
    }

    private DisplayMetrics displayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Stops the my-location updates.
     */
    void release() {
        myLocationEnabled = false;
        updateLocationUpdates();
    }

    /**
     * A tap on a marker goes to the marker click listener; unless it consumes the click, the
     * marker's info window opens and the camera centres on it.
     */
    void onTap(Point point) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (isUnder(marker, point)) {
                boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
                if (!consumed) {
                    marker.showInfoWindow();
                    setCamera(new CameraPosition(marker.getPosition(), cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing));
                }
                return;
            }
        }
    }

    void onScroll(float distanceX, float distanceY) {
        LatLng target = projection.fromScreenLocation(new Point(
                Math.round(getWidth() / 2f + distanceX), Math.round(getHeight() / 2f + distanceY)));
        setCamera(new CameraPosition(target, cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing));
    }

    private boolean isUnder(Marker marker, Point point) {
        Point position = projection.toScreenLocation(marker.getPosition());
        Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
        // Resource and default icons are hit-tested as a 48dp square, not at their real image size
        // as the library map does.
        float defaultSize = DEFAULT_MARKER_SIZE_DP * getDensity();
        float width = bitmap != null ? bitmap.getWidth() : defaultSize;
        float height = bitmap != null ? bitmap.getHeight() : defaultSize;
        float left = position.x - marker.getAnchorU() * width;
        float top = position.y - marker.getAnchorV() * height;
        return point.x >= left && point.x <= left + width && point.y >= top && point.y <= top + height;
    }

    //endregion
}
