/*
 * A full-screen dialog that draws the cells from HivemaggleCellManager on a Mapbox map, where each
 * cell is split by two midlines into four quadrants. A tap on the map finds the quadrant under the
 * point, highlights it, shows its identifier and reveals a button. That button opens an
 * AutoFlightSetupPanel, which receives the home location and then the selected quadrant once it
 * reports ready; when that panel is dismissed, this dialog closes as well. The fragment is
 * retained across configuration changes, so the dialog and its MapView are rebuilt each time while
 * fields such as the delegate and home location survive. Lifecycle callbacks are forwarded to the
 * MapView, which Mapbox requires.
 */
package com.torrorio.android.torrorio.ui.hud.hivemaggle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.hivemaggle.HivemaggleCell;
import com.torrorio.android.torrorio.data.hivemaggle.HivemaggleCellManager;
import com.torrorio.android.torrorio.data.hivemaggle.HivemaggleCellQuadrant;
import com.torrorio.android.torrorio.ui.hud.autoflight.AutoFlightSetupPanel;
import com.torrorio.android.torrorio.utils.MapUtils;
import com.torrorio.hive.Location;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.UiSettings;

public class HivemaggleCellSelector extends DialogFragment {

  /**
   * Cells are fetched from this shared manager on every draw and every tap, not cached here.
   */
  private final HivemaggleCellManager cellManager = HivemaggleCellManager.getInstance();
  private FrameLayout mapContainer;
  private MapView mapView;
  private TextView cellQuadrantIdentifierTextView;

  /**
   * Stays null when the last tap hit no quadrant. The setup panel reads it when that panel becomes
   * ready, not when the button is clicked.
   */
  private HivemaggleCellQuadrant selectedCellQuadrant;
  /**
   * Holds the one highlight polygon. It is removed before each new selection so that at most one
   * is on the map.
   */
  private Polygon selectedCellQuadrantPolygon;

  /**
   * Can be set before or after the dialog is built; the button's enabled state follows whether it
   * is non-null.
   */
  private Location homeLocation;
  private MapboxMap mapboxMap;
  private Button openSetupPanel;

  private Delegate delegate;

  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }

  //region - Lifecycle

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Retaining the instance keeps the selection, home location and delegate through rotation, but
    // onCreateDialog still runs again for the new dialog.
    setRetainInstance(true);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View rootView = getActivity().getLayoutInflater().inflate(R.layout.hivemaggle_cell_selector, null);
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
    alertDialogBuilder.setView(rootView);

    openSetupPanel = (Button) rootView.findViewById(R.id.hivemaggle_begin_autoflight);
    // Visibility and enabled state are separate gates: the button is shown only once a quadrant is
    // selected and is usable only once a home location exists.
    openSetupPanel.setVisibility(View.INVISIBLE);
    openSetupPanel.setEnabled(homeLocation != null);
    openSetupPanel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AutoFlightSetupPanel autoFlightSetupPanel = new AutoFlightSetupPanel();
        autoFlightSetupPanel.setHomeLocation(homeLocation);
        autoFlightSetupPanel.setDelegate(new AutoFlightSetupPanel.Delegate() {
          @Override
          public void onAutoFlightSetupPanelReady(AutoFlightSetupPanel autoFlightSetupPanel) {
            // Runs when the panel is ready, so it uses whatever quadrant is selected at that
            // moment.
            autoFlightSetupPanel.setUpHivemaggleFlight(selectedCellQuadrant);
          }

          @Override
          public void onAutoFlightSetupPanelDismissed(AutoFlightSetupPanel autoFlightSetupPanel) {
            HivemaggleCellSelector.this.dismiss();
          }
        });
        autoFlightSetupPanel.show(getActivity().getFragmentManager(), "autofly");
      }
    });

    mapContainer = (FrameLayout) rootView.findViewById(R.id.hivemaggle_cell_selector_map_container);
    // With a retained instance, a MapView from an earlier dialog may still be alive, so it is
    // destroyed before being replaced.
    if (mapView != null) mapView.onDestroy();
    mapView = new MapView(getActivity());
    mapView.setStyleUrl(Config.getInstance().getMapboxSidemapStyleUrl());
    mapView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT)
    );
    // The saved state is passed on so the map can restore itself after recreation.
    mapView.onCreate(savedInstanceState);
    // Index 0 places the map beneath the container's other children.
    mapContainer.addView(mapView, 0);

    // mapboxMap stays null until this callback runs. The click listener and cell drawing are
    // installed only here, so no selection can happen before the map exists.
    mapView.getMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(MapboxMap map) {
        mapboxMap = map;

        mapboxMap.setMaxZoom(19);

        UiSettings uiSettings = mapboxMap.getUiSettings();
        uiSettings.setAttributionEnabled(false);
        uiSettings.setLogoEnabled(false);
        uiSettings.setCompassEnabled(false);
        // Disabling all gestures and then re-enabling zoom leaves the map zoomable but not
        // pannable, rotatable or tiltable.
        uiSettings.setAllGesturesEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);

        mapboxMap.setOnMapClickListener(new MapboxMap.OnMapClickListener() {
          @Override
          public void onMapClick(@NonNull com.mapbox.mapboxsdk.geometry.LatLng point) {
            selectCellQuadrant(MapUtils.toLocation(point));
          }
        });

        setUpCellsOnMap();
      }
    });

    cellQuadrantIdentifierTextView = (TextView) rootView.findViewById(R.id.hivemaggle_cell_selector_identifier);

    if (delegate != null) {
      // The delegate is told the panel is ready while the map may still be loading. With the
      // retained instance, this can happen again after each recreation.
      delegate.onHivemaggleCellSelectorPanelReady(HivemaggleCellSelector.this);
    }

    return alertDialogBuilder.create();
  }

  @Override
  public void onStart() {
    super.onStart();

    Dialog dialog = getDialog();
    if (dialog != null) {
      // The full-screen size is applied in onStart, once the dialog window exists, and replaces
      // the builder's default width.
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

      ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
      ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // The null checks are needed because the MapView exists only after onCreateDialog.
    if (mapView != null) mapView.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();

    if (mapView != null) mapView.onPause();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();

    if (mapView != null) mapView.onLowMemory();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (mapView != null) mapView.onSaveInstanceState(outState);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // A configuration change tears down and rebuilds the retained dialog, so the delegate is
    // notified only of a real dismissal, not of a rotation.
    if (delegate != null && !(getActivity() != null && getActivity().isChangingConfigurations())) {
      delegate.onHivemaggleCellSelectorPanelDismissed(HivemaggleCellSelector.this);
    }

    super.onDismiss(dialog);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (mapView != null) mapView.onDestroy();
  }

  //endregion

  public void setHomeLocation(Location location) {
    // If the dialog is not built yet, the button's enabled state is applied later when the dialog
    // is created.
    this.homeLocation = location;

    if (openSetupPanel != null) {
      openSetupPanel.setEnabled(this.homeLocation != null);
    }
  }

  //region - Private

  private void setUpCellsOnMap() {
    // Each cell adds its southwest and northeast corners, so the final bounds enclose every cell.
    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

    HivemaggleCell[] cells = getCurrentSetOfCells();
    for (HivemaggleCell cell : cells) {
      boundsBuilder.include(MapUtils.toLatLng(cell.getSouthwestCorner()));
      boundsBuilder.include(MapUtils.toLatLng(cell.getNortheastCorner()));

      // A thin light line at the cell's center longitude, running from the north edge latitude to
      // the south edge latitude. Together with the next line, it divides the cell into the four
      // quadrants.
      mapboxMap.addPolyline(new PolylineOptions()
              .color(0xFFCCCCCC)
              .width(1)
              .add(new com.mapbox.mapboxsdk.geometry.LatLng(cell.getNortheastCorner().getLatitude(), cell.getCenter().getLongitude()))
              .add(new com.mapbox.mapboxsdk.geometry.LatLng(cell.getSoutheastCorner().getLatitude(), cell.getCenter().getLongitude()))
      );

      // A thin light line at the cell's center latitude, running from the west edge to the east
      // edge.
      mapboxMap.addPolyline(new PolylineOptions()
              .color(0xFFCCCCCC)
              .width(1)
              .add(new com.mapbox.mapboxsdk.geometry.LatLng(cell.getCenter().getLatitude(), cell.getSouthwestCorner().getLongitude()))
              .add(new com.mapbox.mapboxsdk.geometry.LatLng(cell.getCenter().getLatitude(), cell.getSoutheastCorner().getLongitude()))
      );

      // A darker, thicker outline that ends on the southwest corner again so the ring is closed.
      mapboxMap.addPolyline(new PolylineOptions()
              .color(0xFF888888)
              .width(2)
              .add(MapUtils.toLatLng(cell.getSouthwestCorner()))
              .add(MapUtils.toLatLng(cell.getSoutheastCorner()))
              .add(MapUtils.toLatLng(cell.getNortheastCorner()))
              .add(MapUtils.toLatLng(cell.getNorthwestCorner()))
              .add(MapUtils.toLatLng(cell.getSouthwestCorner()))
      );
    }

    // The camera moves only when at least one cell contributed points, with 50 pixels of padding
    // around the bounds; an empty set leaves the camera unchanged.
    if (cells.length > 0) {
      mapboxMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50));
    }
  }

  private void selectCellQuadrant(Location location) {
    // The old selection and highlight are cleared first, so a tap outside every cell leaves
    // nothing selected and hides the button.
    selectedCellQuadrant = null;
    if (selectedCellQuadrantPolygon != null) {
      selectedCellQuadrantPolygon.remove();
      selectedCellQuadrantPolygon = null;
    }

    // The first cell whose getCellQuadrant returns non-null wins. If no cell matches, the loop
    // leaves selectedCellQuadrant null.
    for (HivemaggleCell cell : getCurrentSetOfCells()) {
      selectedCellQuadrant = cell.getCellQuadrant(location);

      if (selectedCellQuadrant != null) {
        break;
      }
    }

    if (selectedCellQuadrant != null) {
      cellQuadrantIdentifierTextView.setText(selectedCellQuadrant.getIdentifier());

      // The fill color 0x5FFF0000 is semi-transparent red. Repeating the southwest corner closes
      // the ring.
      selectedCellQuadrantPolygon = mapboxMap.addPolygon(new PolygonOptions()
              .fillColor(0x5FFF0000)
              .add(MapUtils.toLatLng(selectedCellQuadrant.getSouthwestCorner()))
              .add(MapUtils.toLatLng(selectedCellQuadrant.getSoutheastCorner()))
              .add(MapUtils.toLatLng(selectedCellQuadrant.getNortheastCorner()))
              .add(MapUtils.toLatLng(selectedCellQuadrant.getNorthwestCorner()))
              .add(MapUtils.toLatLng(selectedCellQuadrant.getSouthwestCorner()))
      );

      openSetupPanel.setVisibility(View.VISIBLE);
    } else {
      cellQuadrantIdentifierTextView.setText("");

      openSetupPanel.setVisibility(View.INVISIBLE);
    }
  }

  private HivemaggleCell[] getCurrentSetOfCells() {
    // Drawing and hit-testing both call the manager, so each uses the cell set current at that
    // moment.
    return cellManager.getCells();
  }

  //endregion

  //region - Delegate

  public static interface Delegate {
    /**
     * Called at the end of every onCreateDialog, before the map is ready.
     */
    void onHivemaggleCellSelectorPanelReady(HivemaggleCellSelector hivemaggleCellSelector);
    /**
     * Not called when the dismissal comes from a configuration change.
     */
    void onHivemaggleCellSelectorPanelDismissed(HivemaggleCellSelector hivemaggleCellSelector);
  }

  //endregion
}
