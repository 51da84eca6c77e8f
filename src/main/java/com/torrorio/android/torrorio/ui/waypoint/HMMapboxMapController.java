/*
 * Wraps a Mapbox MapView behind the HMMapController interface and forwards the host activity's
 * lifecycle calls to it. The MapboxMap arrives asynchronously, so `map` stays null until the ready
 * callback runs. Until then the map-dependent methods return early, or return null in the case of
 * getBounds. Once ready, the callback configures the map UI, centres on the user's location,
 * records clicks and fans camera changes out to registered listeners. One search marker is created
 * lazily and then moved in place.
 */
package com.torrorio.android.torrorio.ui.waypoint;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.UiSettings;

import java.util.ArrayList;

public class HMMapboxMapController implements HMMapController {
  public interface Listener {
    void onMapCameraChanged();
  }

  private final MapView mapView;
  /**
   * Set only inside the getMapAsync callback, so any call made before the map is ready finds it
   * null.
   */
  private MapboxMap map;
  /**
   * Every camera change notifies each entry in insertion order; adding the same listener twice
   * notifies it twice.
   */
  private ArrayList<Listener> listeners = new ArrayList<>();
  private IconFactory iconFactory;
  private Icon searchMarkerIcon;
  /**
   * Null whenever no search marker is shown; showSearchMarker reuses it instead of adding a second
   * marker.
   */
  private Marker searchMarker;

  public HMMapboxMapController(WaypointActivity waypointActivity) {
    iconFactory = IconFactory.getInstance(waypointActivity);
    Drawable icon = waypointActivity.getResources().getDrawable(R.drawable.ic_issue_location_icon);
    searchMarkerIcon = iconFactory.fromDrawable(icon);

    mapView = new MapView(waypointActivity);
    setupMapStyle();

    // The callback runs later, so the constructor returns before any of the setup below has
    // happened.
    mapView.getMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(MapboxMap mapboxMap) {
        map = mapboxMap;

        map.setMyLocationEnabled(true);
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setAttributionEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setLogoEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);

        // Moves the camera only if a location fix already exists at this moment; otherwise the
        // camera keeps its default position.
        centerOnMyLocation();
        setupMapEvents();
        map.setOnCameraChangeListener(new MapboxMap.OnCameraChangeListener() {
          @Override
          public void onCameraChange(CameraPosition position) {
            // This loops over the live list, so a listener must not add or remove listeners from
            // inside onMapCameraChanged.
            for (Listener listener : listeners) {
              listener.onMapCameraChanged();
            }
          }
        });
      }
    });
  }

  public View getView() {
    return mapView;
  }

  /**
   * Callers must handle null, which is returned until the map is ready.
   */
  public LatLngBounds getBounds() {
    if (map == null) {
      return null;
    }

    return map.getProjection().getVisibleRegion().latLngBounds;
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  @Override
  public void centerOnMyLocation() {
    if (map == null) {
      return;
    }

    Location location = map.getMyLocation();
    if (location != null) {
      // For example, a fix at 48.1, 11.5 eases the camera there at zoom level 15.
      moveCamera(location.getLatitude(), location.getLongitude(), 15);
    }
  }

  @Override
  public void moveCamera(double lat, double lon, double zoom) {
    if (map == null) {
      return;
    }

    // The zoom is narrowed to float because that is the type the Mapbox camera update takes;
    // easeCamera animates the move rather than jumping.
    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), (float)zoom);
    map.easeCamera(update);
  }

  @Override
  public void zoomToBubble(double lat, double lon) {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public void deselect() {
    if (map == null) {
      return;
    }

    map.deselectMarkers();
  }

  @Override
  public void showSearchMarker(double lat, double lon) {
    if (map == null) {
      return;
    }

    LatLng coords = new LatLng(lat, lon);

    // The first call adds the marker, and later calls move it and call updateMarker so the map
    // redraws it at the new position.
    if (searchMarker == null) {
      searchMarker = map.addMarker(new MarkerOptions()
        .icon(searchMarkerIcon)
        .position(coords));
    } else {
      searchMarker.setPosition(coords);
      map.updateMarker(searchMarker);
    }
  }

  @Override
  public void hideSearchMarker() {
    // There is no map check here because searchMarker can only be non-null after the map existed.
    // Clearing it makes the next showSearchMarker add a fresh marker.
    if (searchMarker != null) {
      searchMarker.remove();
      searchMarker = null;
    }
  }

  @Override
  public void onActivityCreate(Bundle savedInstanceState) {
    // Mapbox expects MapView.onCreate before the other lifecycle calls forwarded below.
    mapView.onCreate(savedInstanceState);
  }

  @Override
  public void onActivityResume() {
    // This re-reads the style URL from Config on every resume, not only at construction.
    setupMapStyle();
    mapView.onResume();
  }

  @Override
  public void onActivityPause() {
    mapView.onPause();
  }

  @Override
  public void onActivityDestroy() {
    mapView.onDestroy();
  }

  @Override
  public void onActivitySaveInstanceState(Bundle outState) {
    mapView.onSaveInstanceState(outState);
  }

  private void setupMapStyle() {
    mapView.setStyleUrl(Config.getInstance().getMapboxMainmapStyleUrl());
  }

  private void setupMapEvents() {
    if (map == null) {
      return;
    }
    map.setOnMapClickListener(new MapboxMap.OnMapClickListener() {
      @Override
      public void onMapClick(@NonNull LatLng point) {
        Mixpanel.getInstance().recordEvent("Map: Click");
      }
    });
  }
}
