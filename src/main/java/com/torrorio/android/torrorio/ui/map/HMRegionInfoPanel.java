/*
 * Shows one region in a panel with an embedded, non-interactive map. setRegionId restarts a loader
 * on the hosting Activity. When it returns rows, loadRegionData reads the name, center, type,
 * boundary points and airspace points from Data, fills the header views and calls renderMap.
 * renderMap is also called once the map reports it has loaded, and it draws only when mapLoaded is
 * set, so whichever of the two events comes second draws the complete picture from the stored
 * fields. Loading only starts when the context is an Activity. Detaching destroys the loader and
 * tears down the map view.
 */
package com.torrorio.android.torrorio.ui.map;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolygonOptions;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.loaders.RegionLoader;
import com.torrorio.android.torrorio.ui.views.HMLocationTagView;

import java.util.ArrayList;

public class HMRegionInfoPanel extends RelativeLayout {
  private static final String TAG = HMRegionInfoPanel.class.getSimpleName();

  public interface OnCloseListener {
    void onClose();
  }

  /**
   * Loader ids are scoped to the activity's LoaderManager, so each panel class has its own.
   */
  private int loaderId = 1002;

  private String regionId;

  private ImageView iconView;
  private HMLocationTagView locationTagView;
  private TextView subtitleView;
  private MapView mapView;
  private GoogleMap map;

  private String name;
  private double lat;
  private double lon;

  private OnCloseListener closeListener;

  /**
   * Each entry is {latitude, longitude}. Both lists are cleared and refilled on every
   * loadRegionData, in cursor order, which becomes the polygon vertex order.
   */
  ArrayList<double[]> boundaries = new ArrayList<>();
  ArrayList<double[]> airspace = new ArrayList<>();

  /**
   * Set only by the map-loaded callback, and never reset.
   */
  private boolean mapLoaded;

  public HMRegionInfoPanel(Context context) {
    super(context);
    setUpUI();
  }

  public HMRegionInfoPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    setUpUI();
  }

  public HMRegionInfoPanel(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setUpUI();
  }

  /**
   * The loader restarts even if the id is unchanged.
   */
  public void setRegionId(String regionId) {
    this.regionId = regionId;
    startLoader();
  }

  public String getRegionId() {
    return regionId;
  }

  public void setOnCloseListener(OnCloseListener listener) {
    closeListener = listener;
  }

  @Override
  protected void onDetachedFromWindow() {
    // Destroying the loader first stops a late onLoadFinished. With map set to null afterwards,
    // any later renderMap call does nothing.
    stopLoader();

    if (map != null) {
      map.clear();
      map = null;
    }

    if (mapView != null) {
      mapView.onPause();
      mapView.onDestroy();
      mapView = null;
    }

    super.onDetachedFromWindow();
  }

  private void setUpUI() {
    inflate(getContext(), R.layout.info_panel_region, this);

    locationTagView = (HMLocationTagView) findViewById(R.id.info_panel_region_location_tag);
    iconView = (ImageView) findViewById(R.id.info_panel_region_type);
    subtitleView = (TextView) findViewById(R.id.info_panel_region_subtitle);

    mapView = (MapView) findViewById(R.id.info_panel_region_google_map);
    // The view drives the MapView lifecycle itself: onCreate with no saved state and an immediate
    // onResume here, matched by onPause and onDestroy on detach.
    mapView.onCreate(null);
    mapView.onResume();
    map = mapView.getMap();

    // If getMap returns null, no settings or callbacks are installed, mapLoaded stays false and
    // renderMap never draws.
    if (map != null) {
      UiSettings settings = map.getUiSettings();
      map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
      // Gestures and controls are off, so the map is a fixed preview positioned only by renderMap.
      settings.setAllGesturesEnabled(false);
      settings.setMyLocationButtonEnabled(false);
      settings.setCompassEnabled(false);
      settings.setZoomControlsEnabled(false);

      map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
          // Returning true consumes marker clicks, so the map runs none of its default click
          // behaviour.
          return true;
        }
      });

      map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
        @Override
        public void onMapLoaded() {
          mapLoaded = true;
          renderMap();
        }
      });
    }
  }

  //region Loader
  private void stopLoader() {
    Context context = getContext();
    if (context != null && context instanceof Activity) {
      Activity activity = (Activity) context;
      activity.getLoaderManager().destroyLoader(loaderId);
    }
  }

  private void startLoader() {
    Context context = getContext();
    if (context != null && context instanceof Activity) {
      Activity activity = (Activity) context;
      activity.getLoaderManager().restartLoader(loaderId, null, new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
          return new RegionLoader(getContext(), getRegionId());
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
          // The count only gates the work. loadRegionData queries Data again instead of reading
          // this cursor.
          if (cursor.getCount() > 0)
            loadRegionData();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
      });
    }
  }
  //endregion Loader

  private void loadRegionData() {
    // With an empty id nothing is queried and the progress view stays visible.
    if (!TextUtils.isEmpty(regionId)) {
      boundaries.clear();
      airspace.clear();

      Cursor c = Data.getInstance().getRegion(regionId);
      // If the region row is missing, name, lat and lon keep their previous values and the icon
      // and subtitle are left unchanged.
      if (c.moveToFirst()) {
        name = Data.getStringIfPresent(c, "name");
        lat = Data.getDoubleIfPresent(c, "location_latitude");
        lon = Data.getDoubleIfPresent(c, "location_longitude");

        String type = Data.getStringIfPresent(c, "type");
        int iconId;
        int subtitleId;
        // Any type other than these two, including null, falls into the airport branch.
        if (TextUtils.equals(type, "nationalPark")) {
          iconId = R.drawable.ic_pin_park_selected;
          subtitleId = R.string.info_panel_region_national_park;
        } else if (TextUtils.equals(type, "military")) {
          iconId = R.drawable.ic_pin_military_selected;
          subtitleId = R.string.info_panel_region_military_base;
        } else { // airport
          iconId = R.drawable.ic_pin_airport_selected;
          subtitleId = R.string.info_panel_region_airport;
        }

        iconView.setImageResource(iconId);
        subtitleView.setText(subtitleId);
      }
      c.close();

      c = Data.getInstance().getRegionLocation(regionId, "polygon");
      while (c.moveToNext()) {
        double _lat = Data.getDoubleIfPresent(c, "location_latitude");
        double _lon = Data.getDoubleIfPresent(c, "location_longitude");

        boundaries.add(new double[] { _lat, _lon });
      }
      c.close();

      c = Data.getInstance().getRegionLocation(regionId, "airspace");
      while (c.moveToNext()) {
        double _lat = Data.getDoubleIfPresent(c, "location_latitude");
        double _lon = Data.getDoubleIfPresent(c, "location_longitude");

        airspace.add(new double[] { _lat, _lon });
      }
      c.close();

      locationTagView.setText(name);

      // If the map has not loaded yet this call does nothing, and onMapLoaded later draws from the
      // stored fields.
      renderMap();

      findViewById(R.id.info_panel_region_progress).setVisibility(GONE);
      findViewById(R.id.info_panel_region_content_panel).setVisibility(VISIBLE);
    }
  }


  private void renderMap() {
    if (map != null && mapLoaded) {
      // Clearing first keeps repeated renders from stacking polygons.
      map.clear();

      LatLng center = new LatLng(lat, lon);

      int boundariesCount = boundaries.size();
      int airspaceCount = airspace.size();

      if (boundariesCount > 0 || airspaceCount > 0) {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        if (boundariesCount > 0) {
          PolygonOptions polygonOptions = new PolygonOptions();
          polygonOptions.fillColor(Application.getInstance().getResources().getColor(R.color.map_no_fly_zone_polygon_fill));
          polygonOptions.strokeColor(Application.getInstance().getResources().getColor(R.color.map_no_fly_zone_polygon_border));
          polygonOptions.strokeWidth(5f);

          // without a known center, use the average of the boundary points
          if (lat == 0 && lon == 0) {
            // Each point adds lat/n and lon/n, so the sums end as the mean. For (10,20) and
            // (12,22), n is 2, giving 5+6=11 and 10+11=21. The result is written back to lat and
            // lon, so later renders take the else branch.
            double sum_lat = 0, sum_lon = 0;
            for (double[] location: boundaries) {
              sum_lat += (location[0] / boundariesCount);
              sum_lon += (location[1] / boundariesCount);

              LatLng latLng = new LatLng(location[0], location[1]);
              polygonOptions.add(latLng);
              bounds.include(latLng);
            }

            lat = sum_lat;
            lon = sum_lon;
            center = new LatLng(lat, lon);
          } else {
            for (double[] location: boundaries) {
              LatLng latLng = new LatLng(location[0], location[1]);
              polygonOptions.add(latLng);
              bounds.include(latLng);
            }
          }
          map.addPolygon(polygonOptions);
        }

        if (airspaceCount > 0) {
          PolygonOptions polygonOptions = new PolygonOptions();
          polygonOptions.fillColor(Application.getInstance().getResources().getColor(R.color.map_no_fly_zone_airspace_fill));
          // A zero stroke width draws the airspace as fill only, with no border.
          polygonOptions.strokeWidth(0f);

          for (double[] location : airspace) {
            LatLng latLng = new LatLng(location[0], location[1]);
            polygonOptions.add(latLng);
            bounds.include(latLng);
          }
          map.addPolygon(polygonOptions);
        }

        // When airspace exists, the camera centers on center at zoom 9.5 and ignores the collected
        // bounds. Bounds frame the view only when there are boundary points alone.
        if (airspaceCount > 0) {
          map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 9.5f));
        } else {
          LatLngBounds b = bounds.build();
          // Fits all boundary points with 15 pixels of padding.
          map.moveCamera(CameraUpdateFactory.newLatLngBounds(b, 15));
        }
      } else {
        // With no polygon points, the view is just the center point at zoom 10.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 10f));
      }

      // The overlay is hidden after the first successful render and stays hidden.
      findViewById(R.id.info_panel_region_map_overlay).setVisibility(GONE);
    }
  }
}
