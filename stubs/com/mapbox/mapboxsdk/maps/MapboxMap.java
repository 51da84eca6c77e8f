// Stand-in for the Mapbox Android SDK 4.x MapboxMap: keeps the annotations, sources, layers and camera the code sets, hands them back and runs the listeners; draws nothing.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewManager;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Camera moves and eases are applied at once (no animation) and then reported to the camera
 * change listener. Taps, drags and flings on the MapView reach the marker click, map click,
 * scroll and fling listeners.
 */
public class MapboxMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnFlingListener {
        void onFling();
    }

    public interface OnMapClickListener {
        void onMapClick(@NonNull LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(@NonNull Marker marker);
    }

    public interface OnScrollListener {
        void onScroll();
    }

    private static final double MIN_ZOOM = 0;
    private static final double MAX_ZOOM = 20;
    /** Touch slop around a marker without an icon, in density-independent pixels. */
    private static final float DEFAULT_MARKER_SIZE_DP = 32;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final MarkerViewManager markerViewManager;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Marker> selectedMarkers = new ArrayList<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private double maxZoom = MAX_ZOOM;
    private boolean myLocationEnabled;

    private OnCameraChangeListener onCameraChangeListener;
    private OnFlingListener onFlingListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnScrollListener onScrollListener;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.markerViewManager = new MarkerViewManager(this, mapView);
    }

    //region - Settings

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public void setMaxZoom(double maxZoom) {
        this.maxZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoom));
        if (cameraPosition.zoom > this.maxZoom) {
            setCamera(cameraPosition);
        }
    }

    public double getMaxZoom() {
        return maxZoom;
    }

    /**
     * Only the flag is stored here, while the SDK also starts location updates and draws the
     * device's position on the map when this is turned on.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * While my-location is enabled: the newest last known location of the device's location
     * providers, or null.
     */
    @Nullable
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager locationManager = (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location newest = null;
        try {
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest;
    }

    //endregion

    //region - Camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.getCameraPosition(this));
    }

    public void easeCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The duration is ignored here, whereas the SDK animates the camera over that many
     * milliseconds.
     */
    public void easeCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    /**
     * The camera that fits the bounds in the map view with the padding (left, top, right,
     * bottom, in pixels), north up and untilted.
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double west = Projection.mercatorX(bounds.getLonWest());
        double east = Projection.mercatorX(bounds.getLonEast());
        double north = Projection.mercatorY(bounds.getLatNorth());
        double south = Projection.mercatorY(bounds.getLatSouth());
        double width = Math.max(1, getWidth() - padding[0] - padding[2]);
        double height = Math.max(1, getHeight() - padding[1] - padding[3]);
        double worldAtZoom0 = Projection.worldSize(0, getDensity());
        double zoom = maxZoom;
        if (east > west || south > north) {
            double zoomX = east > west ? log2(width / ((east - west) * worldAtZoom0)) : maxZoom;
            double zoomY = south > north ? log2(height / ((south - north) * worldAtZoom0)) : maxZoom;
            zoom = Math.min(zoomX, zoomY);
        }
        // The box's centre, moved so that the padded area (not the whole view) is centred on it.
        double scale = Projection.worldSize(clampZoom(zoom), getDensity());
        double centerX = (west + east) / 2 - (padding[0] - padding[2]) / 2.0 / scale;
        double centerY = (north + south) / 2 - (padding[1] - padding[3]) / 2.0 / scale;
        LatLng target = new LatLng(Projection.latitude(centerY), Projection.longitude(centerX));
        return new CameraPosition(target, clampZoom(zoom), 0, 0);
    }

    private void setCamera(CameraPosition position) {
        cameraPosition = new CameraPosition(position.target, clampZoom(position.zoom), position.tilt, position.bearing);
        markerViewManager.update();
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    private double clampZoom(double zoom) {
        return Math.max(MIN_ZOOM, Math.min(maxZoom, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    //endregion

    //region - Annotations

    public Marker addMarker(@NonNull MarkerOptions markerOptions) {
        Marker marker = markerOptions.getMarker();
        marker.setMapboxMap(this);
        markers.add(marker);
        return marker;
    }

    public MarkerView addMarker(@NonNull MarkerViewOptions markerOptions) {
        MarkerView markerView = markerOptions.getMarker();
        markerView.setMapboxMap(this);
        markers.add(markerView);
        return markerView;
    }

    /**
     * Marker changes are kept by the marker itself; marker views are moved to match.
     */
    public void updateMarker(@NonNull Marker updatedMarker) {
        if (updatedMarker instanceof MarkerView) {
            markerViewManager.update();
        }
    }

    public Polyline addPolyline(@NonNull PolylineOptions polylineOptions) {
        Polyline polyline = polylineOptions.getPolyline();
        polyline.setMapboxMap(this);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(@NonNull PolygonOptions polygonOptions) {
        Polygon polygon = polygonOptions.getPolygon();
        polygon.setMapboxMap(this);
        polygons.add(polygon);
        return polygon;
    }

    public void removeAnnotation(@NonNull Annotation annotation) {
        markers.remove(annotation);
        selectedMarkers.remove(annotation);
        polylines.remove(annotation);
        polygons.remove(annotation);
        annotation.setMapboxMap(null);
        if (annotation instanceof MarkerView) {
            markerViewManager.update();
        }
    }

    /**
     * Removes every marker, marker view, polyline and polygon; sources and layers stay.
     */
    public void clear() {
        List<Annotation> all = new ArrayList<>();
        all.addAll(markers);
        all.addAll(polylines);
        all.addAll(polygons);
        for (Annotation annotation : all) {
            annotation.setMapboxMap(null);
        }
        markers.clear();
        selectedMarkers.clear();
        polylines.clear();
        polygons.clear();
        markerViewManager.update();
    }

    /**
     * Markers and marker views, in the order they were added.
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

    public MarkerViewManager getMarkerViewManager() {
        return markerViewManager;
    }

    /**
     * Here selected markers pile up side by side and no info window opens, while the SDK, unless
     * several open info windows are allowed, deselects the other markers first and shows the
     * marker's info window.
     */
    public void selectMarker(@NonNull Marker marker) {
        if (markers.contains(marker) && !selectedMarkers.contains(marker)) {
            selectedMarkers.add(marker);
        }
    }

    public void deselectMarkers() {
        selectedMarkers.clear();
    }

    public List<Marker> getSelectedMarkers() {
        return new ArrayList<>(selectedMarkers);
    }

    //endregion

    //region - Style

    public void addSource(@NonNull Source source) {
        if (sources.containsKey(source.getId())) {
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    @Nullable
    public Source getSource(@NonNull String sourceId) {
        return sources.get(sourceId);
    }

    public void addLayer(@NonNull Layer layer) {
        if (layers.containsKey(layer.getId())) {
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        }
        layers.put(layer.getId(), layer);
    }

    @Nullable
    public Layer getLayer(@NonNull String layerId) {
        return layers.get(layerId);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends Layer> T getLayerAs(@NonNull String layerId) {
        return (T) layers.get(layerId);
    }

    //endregion

    //region - Listeners

    public void setOnCameraChangeListener(@Nullable OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnFlingListener(@Nullable OnFlingListener listener) {
        onFlingListener = listener;
    }

    public void setOnMapClickListener(@Nullable OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(@Nullable OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnScrollListener(@Nullable OnScrollListener listener) {
        onScrollListener = listener;
    }

    //endregion

    //region - From the MapView

    int getWidth() {
        return mapView.getWidth() > 0 ? mapView.getWidth() : displayMetrics().widthPixels;
    }

    int getHeight() {
        return mapView.getHeight() > 0 ? mapView.getHeight() : displayMetrics().heightPixels;
    }

    float getDensity() {
        return displayMetrics().density;
    }

    private DisplayMetrics displayMetrics() {
        return mapView.getResources().getDisplayMetrics();
    }

    void restoreCamera(CameraPosition position) {
        cameraPosition = new CameraPosition(position.target, clampZoom(position.zoom), position.tilt, position.bearing);
    }

    /**
     * A tap goes to the top-most marker under it (selected unless its listener consumes the
     * click), else to the map click listener.
     */
    void onTap(PointF point) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (isUnder(marker, point)) {
                boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
                if (!consumed) {
                    selectMarker(marker);
                }
                return;
            }
        }
        deselectMarkers();
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(point));
        }
    }

    void onScroll(float distanceX, float distanceY) {
        PointF center = new PointF(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY);
        LatLng target = projection.fromScreenLocation(center);
        setCamera(new CameraPosition(target, cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing));
        if (onScrollListener != null) {
            onScrollListener.onScroll();
        }
    }

    void onFling() {
        if (onFlingListener != null) {
            onFlingListener.onFling();
        }
    }

    private boolean isUnder(Marker marker, PointF point) {
        PointF position = projection.toScreenLocation(marker.getPosition());
        Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
        float defaultSize = DEFAULT_MARKER_SIZE_DP * getDensity();
        float width = bitmap != null ? bitmap.getWidth() : defaultSize;
        float height = bitmap != null ? bitmap.getHeight() : defaultSize;
        // Markers stand on their position (bottom centre); marker views use their anchor.
        float anchorU = 0.5f;
        float anchorV = 1.0f;
        if (marker instanceof MarkerView) {
            anchorU = ((MarkerView) marker).getAnchorU();
            anchorV = ((MarkerView) marker).getAnchorV();
        }
        float left = position.x - anchorU * width;
        float top = position.y - anchorV * height;
        return point.x >= left && point.x <= left + width && point.y >= top && point.y <= top + height;
    }

    //endregion
}
