package com.torrorio.android.torrorio.ui.hud.autoflight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.hivemaggle.HivemaggleCellQuadrant;
import com.torrorio.android.torrorio.drones.autoflight.AutoFlightManager;
import com.torrorio.android.torrorio.drones.autoflight.AutoFlightManagerFactory;
import com.torrorio.android.torrorio.drones.autoflight.FlightMission;
import com.torrorio.android.torrorio.drones.autoflight.FlightPath;
import com.torrorio.android.torrorio.drones.autoflight.FlightPathValidator;
import com.torrorio.android.torrorio.utils.DistanceUnit;
import com.torrorio.hive.Location;
import com.torrorio.hive.Location3D;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.UiSettings;

import dji.sdk.SDKManager.DJISDKManager;
import dji.sdk.base.DJIBaseProduct;

import java.util.ArrayList;

public class AutoFlightSetupPanel extends DialogFragment {

    private static final String TAG = "AutoFlightSetupPanel";

    // Buffer distances that help meet minimum height/hagl requirements when a parameter is set
    // near its min/max value
    private static final int CONFIGURATION_BUFFER_FEET  = 20;
    private static final int VALIDATION_BUFFER_FEET     = 15;

    // Min and max heights a user can choose
    public static final int MAX_HEIGHT_FEET = (int)Math.floor(DistanceUnit.convert(120, DistanceUnit.METER, DistanceUnit.FOOT));
    public static final int MIN_HEIGHT_FEET = (int)Math.ceil(DistanceUnit.convert(5, DistanceUnit.METER, DistanceUnit.FOOT));

    private static final int FLIGHT_PATH_POLYLINE_WIDTH = 2;

    AutoFlightConfigurationView.Delegate autoFlightConfigurationViewDelegate = new AutoFlightConfigurationView.Delegate() {
        @Override
        public void onAutoFlightConfigurationViewFlightMissionChanged(AutoFlightConfigurationView configurationView) {
            // The UI is updated (i.e. flight path & associated views) when a parameter is changed
            // on the active configuration view
            updateUI();
        }
    };

    /**
     * onAutoFlightSetupPanelReady fires from onCreateDialog after the views exist.
     * onAutoFlightSetupPanelDismissed fires from every dismissal, including the close button and a
     * successful mission start.
     */
    public interface Delegate {
        public void onAutoFlightSetupPanelReady(AutoFlightSetupPanel autoFlightSetupPanel);
        public void onAutoFlightSetupPanelDismissed(AutoFlightSetupPanel autoFlightSetupPanel);
    }

    private Delegate delegate;

    private AutoFlightManager autoFlightManager = AutoFlightManagerFactory.getInstance().getAutoFlightManager();
    private FlightPathValidator flightPathValidator = new FlightPathValidator();

    private AutoFlightOrbitalConfigurationView orbitalConfigurationView;
    private AutoFlightHivemaggleConfigurationView hivemaggleConfigurationView;
    private AutoFlightConfigurationView[] configurationViews;
    private AutoFlightConfigurationView activeConfigurationView;

    private FlightPathAltitudeUpdateTask flightPathAltitudeUpdateTask;
    private FlightPathValidationTask flightPathValidationTask;
    private FlightPathValidator.ValidationResult flightPathValidationResult;

    private HivemaggleCellQuadrant hivemaggleCellQuadrant;
    private Location homeLocation;

    private FrameLayout mapContainer;
    private LinearLayout informationalContainer;

    private View flightPathInvalidText;

    private TextView titleTextView;

    private MapView mapView;
    private MapboxMap mapboxMap;
    private Polyline[] flightPathPolylines;

    private ImageView closeButton;
    private Button startFlightButton;


    /* -----------------------------------------------------------------------------------------
                                        PUBLIC METHODS
    ----------------------------------------------------------------------------------------- */

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Running tasks keep the home location they were built with. updateUI restarts them so the new
     * one is used.
     */
    public void setHomeLocation(Location homeLocation) {
        this.homeLocation = homeLocation;
        updateUI();
    }

    public void setUpOrbitalFlight(Location poiLocation,
                                   double radius,
                                   double agl) {
        // Configuration view parameters
        double bufferMeters = DistanceUnit.convert(CONFIGURATION_BUFFER_FEET, DistanceUnit.FOOT, DistanceUnit.METER);
        // 20 feet is 6.096 m. A requested radius of 30 m therefore becomes 36.096 m, and an agl of
        // 40 m becomes 46.096 m.
        radius += bufferMeters;
        agl += bufferMeters;

        // Set up configuration view and make it active
        orbitalConfigurationView.setParameters(poiLocation, radius, agl);
        setActiveConfigurationView(orbitalConfigurationView);
    }

    public void setUpHivemaggleFlight(HivemaggleCellQuadrant hivemaggleCellQuadrant) {
       hivemaggleConfigurationView.setHivemaggleCellQuadrant(hivemaggleCellQuadrant);
       setActiveConfigurationView(hivemaggleConfigurationView);
    }


    /* -----------------------------------------------------------------------------------------
                                        DIALOG FRAGMENT METHODS
    ----------------------------------------------------------------------------------------- */


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so delegate, homeLocation and running tasks
        // are kept while onCreateDialog rebuilds the views. The tasks reach views through this
        // instance's fields, so they use the rebuilt ones.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate layout and create dialog
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.auto_flight_setup_panel, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);

        // Set up configuration views
        orbitalConfigurationView = (AutoFlightOrbitalConfigurationView)rootView.findViewById(R.id.auto_flight_setup_panel_orbital_configuration_view);
        hivemaggleConfigurationView = (AutoFlightHivemaggleConfigurationView)rootView.findViewById(R.id.auto_flight_setup_panel_hivemaggle_configuration_view);
        configurationViews = new AutoFlightConfigurationView[] {
                orbitalConfigurationView,
                hivemaggleConfigurationView
        };
        for (AutoFlightConfigurationView configurationView : configurationViews) {
            // Every configuration view reports parameter changes through the same delegate. Any
            // change therefore restarts correction or validation for the active view.
            configurationView.setDelegate(autoFlightConfigurationViewDelegate);
        }

        // Set up map container (used to show the flight path on the map)
        mapContainer = (FrameLayout)rootView.findViewById(R.id.auto_flight_setup_panel_map_container);
        if (mapView != null) {
            mapView.onDestroy();
            mapboxMap = null;
            flightPathPolylines = null;
        }
        mapView = new MapView(getActivity());
        mapView.setStyleUrl(Config.getInstance().getMapboxSidemapStyleUrl());
        mapView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // MapView needs the fragment lifecycle forwarded to it. This call pairs with
        // onSaveInstanceState, and with onResume, onPause, onLowMemory and onDestroy below. Index
        // 0 places the map beneath the container's other children.
        mapView.onCreate(savedInstanceState);
        mapContainer.addView(mapView, 0);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap map) {
                mapboxMap = map;
                // This caps how far newLatLngBounds zooms in when the path covers a small area.
                mapboxMap.setMaxZoom(19);

                // Disable map interaction
                UiSettings uiSettings = mapboxMap.getUiSettings();
                uiSettings.setAllGesturesEnabled(false);
                uiSettings.setAttributionEnabled(false);
                uiSettings.setLogoEnabled(false);
                uiSettings.setCompassEnabled(false);

                // The UI won't have updated properly if this is the first time the fragment
                // is opened
                updateUI();
            }
        });

        // Get title view so we can update it when we switch out configuration views
        titleTextView = (TextView)rootView.findViewById(R.id.auto_flight_setup_panel_title);

        // Get informational container that will host the informational views of the various
        // configuration views
        informationalContainer = (LinearLayout)rootView.findViewById(R.id.auto_flight_setup_panel_informational_container);

        // Invalid flight path text
        flightPathInvalidText = rootView.findViewById(R.id.auto_flight_setup_panel_path_invalid_text);

        // Start flight button to kick off the flight
        startFlightButton = (Button)rootView.findViewById(R.id.auto_flight_setup_panel_start_flight);
        startFlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartButtonPressed();
            }
        });

        // Handle close button
        closeButton = (ImageView)rootView.findViewById(R.id.auto_flight_setup_panel_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        // Notify delegate that the setup panel is ready
        if(delegate != null) {
            delegate.onAutoFlightSetupPanelReady(this);
        }

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Make the dialog full screen
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);

            // Must disable the default positive and negative buttons AFTER the dialog is created
            ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The delegate is told before the base class handles the dismissal.
        if(delegate != null && !(getActivity() != null && getActivity().isChangingConfigurations())) {
            delegate.onAutoFlightSetupPanelDismissed(this);
        }
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        // Cancelled tasks skip onPostExecute, so they won't update views of a destroyed fragment.
        if(flightPathAltitudeUpdateTask != null) {
            flightPathAltitudeUpdateTask.cancel(true);
        }
        if(flightPathValidationTask != null) {
            flightPathValidationTask.cancel(true);
        }
    }



    /* --------------------------------------------------------------------------------------------
                                        PRIVATE METHODS
    -------------------------------------------------------------------------------------------- */

    // Set the active configuration view which is responsible for creating the flight path that we
    // fly
    private void setActiveConfigurationView(AutoFlightConfigurationView configurationView) {
        // This must be assigned before updateUI, which validates whichever view is active.
        activeConfigurationView = configurationView;

        // Active configuration view will be visible. All others will be hidden
        for (AutoFlightConfigurationView itConfigurationView : configurationViews) {
            ((View)itConfigurationView).setVisibility(itConfigurationView == configurationView ? View.VISIBLE : View.GONE);
        }

        // Update title
        titleTextView.setText(getString(configurationView.getTitleResourceId()));

        // Update informational container with new configuration view's informational view
        informationalContainer.removeAllViews();
        // The previous configuration's informational view is removed first, so only the active one
        // is shown.
        informationalContainer.addView(configurationView.getInformationalView());

        // Needed so that the UI elements, particular anything that uses flightPathValidationResult
        // becomes active
        updateUI();
    }

    // Active configuration view will get the latest validation results
    private void updateActiveConfigurationView() {
        if(activeConfigurationView != null) {
            activeConfigurationView.setFlightPathValidationResult(flightPathValidationResult);
        }
    }

    // Async task to correct the elevation of the planned flight path so it keeps its altitude
    // above ground, then validate it
    private class FlightPathAltitudeUpdateTask extends AsyncTask<Void, Void, Location3D[]>
            implements FlightPathValidator.AltitudeUpdate.Delegate {

        private FlightPathValidator.AltitudeUpdate flightPathAltitudeUpdateSession;
        private FlightMission flightMission;

        public FlightPathAltitudeUpdateTask(FlightPathValidator flightPathValidator,
                                            FlightMission flightMission) {
            // 15 feet is 4.572 m. homeLocation is read when the task is constructed, so a later
            // setHomeLocation only affects tasks created after it.
            double bufferMeters = DistanceUnit.convert(VALIDATION_BUFFER_FEET, DistanceUnit.FOOT, DistanceUnit.METER);
            flightPathAltitudeUpdateSession = flightPathValidator.updateFlightPathToMaintainAboveGroundAltitude(
                    flightMission.getFlightPath(),
                    bufferMeters,
                    homeLocation
            );
            this.flightMission = flightMission;
        }

        @Override
        protected Location3D[] doInBackground(Void... voids) {
            // The delegate is attached only while execute() runs on the background thread.
            // Clearing it afterwards leaves the session with no reference to this task.
            flightPathAltitudeUpdateSession.setDelegate(this);
            Location3D[] updatedPath = flightPathAltitudeUpdateSession.execute();
            flightPathAltitudeUpdateSession.setDelegate(null);
            return updatedPath;
        }

        @Override
        public boolean isValidationSessionCancelled() {
            // The altitude update session polls this to stop early. It turns true after
            // cancel(true) from updateUI or onDestroy.
            return isCancelled();
        }

        @Override
        protected void onPreExecute() {
            // Disable start button and modify text to have correct title
            startFlightButton.setText(getString(R.string.auto_flight_elevation_correction));
            startFlightButton.setEnabled(false);
        }

        @Override
        protected void onPostExecute(Location3D[] updatedPath) {

            // Set updated elevations to flight mission, needed to generate path coordinates to fly
            flightMission.setElevationCorrectedCoordinates(updatedPath);

            // Kick off the validation task
            flightPathValidationTask = new FlightPathValidationTask(
                    flightPathValidator,
                    flightMission.getFlightPath(),
                    updatedPath
            );
            // The validation task for a corrected path is created only here. A cancelled AsyncTask
            // never reaches onPostExecute, so cancelling the altitude task also keeps a validation
            // of outdated parameters from being started.
            flightPathValidationTask.execute();
        }
    }

    // Async task to validate flight path
    private class FlightPathValidationTask extends AsyncTask<Void, Void, FlightPathValidator.ValidationResult>
            implements FlightPathValidator.ValidationSession.Delegate {

        private FlightPathValidator.ValidationSession flightPathValidationSession;

        public FlightPathValidationTask(FlightPathValidator flightPathValidator,
                                        FlightPath flightPath,
                                        Location3D[] pathCoordinates) {
            // The same 4.572 m buffer is passed for both buffer arguments. As with the altitude
            // task, homeLocation is captured at construction.
            double bufferMeters = DistanceUnit.convert(VALIDATION_BUFFER_FEET, DistanceUnit.FOOT, DistanceUnit.METER);
            flightPathValidationSession = flightPathValidator.createValidationSession(
                    flightPath,
                    pathCoordinates,
                    bufferMeters,
                    bufferMeters,
                    homeLocation
            );
        }

        @Override
        protected FlightPathValidator.ValidationResult doInBackground(Void... voids) {
            flightPathValidationSession.setDelegate(this);
            FlightPathValidator.ValidationResult validationResult = flightPathValidationSession.execute();
            flightPathValidationSession.setDelegate(null);
            flightPathValidationSession = null;
            return validationResult;
        }

        @Override
        public boolean isValidationSessionCancelled() {
            // The validation session polls this to stop early. It turns true after cancel(true)
            // from cancelAndClearFlightPathValidation or onDestroy.
            return isCancelled();
        }

        @Override
        protected void onPreExecute() {
            // Disable start button and update its text to match the status of the flight path
            startFlightButton.setText(getString(R.string.auto_flight_validating));
            startFlightButton.setEnabled(false);
            // The invalid notice is hidden during validation and shown again only if the new
            // result is invalid.
            flightPathInvalidText.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(FlightPathValidator.ValidationResult validationResult) {
            // Set validation result so it can be used to determine if we can start the flight path
            // and to show valid and invalid flight path segments on the map
            flightPathValidationResult = validationResult;

            // Configure start button to reflect the validation result
            startFlightButton.setEnabled(true);
            if(validationResult.isValid) {
                startFlightButton.setText(getString(R.string.auto_flight_start));
                startFlightButton.setBackgroundResource(R.drawable.new_action_button_background);
            } else {
                startFlightButton.setText(getString(R.string.auto_flight_start_anyway));
                startFlightButton.setBackgroundResource(R.drawable.new_action_button_caution_background);
                flightPathInvalidText.setVisibility(View.VISIBLE);
            }

            // Update view after validation is complete
            updateActiveConfigurationView();
            updateMap();
        }
    }

    // Used to invalidate the current validation and validate the active configuration view's
    // flight mission again
    private void updateUI() {
        // Hivemaggle flights get their elevation corrected before validation
        if(activeConfigurationView instanceof AutoFlightHivemaggleConfigurationView) {
            // Elevation correction may already be in progress, cancel it before proceeding
            if(flightPathAltitudeUpdateTask != null) {
                // Without this cancel, an older correction could finish later and start a
                // validation of the previous parameters.
                flightPathAltitudeUpdateTask.cancel(true);
            }
            // Clearing the result redraws the path in the not-validated colour. It also makes
            // onStartButtonPressed ignore presses until the new validation finishes.
            cancelAndClearFlightPathValidation();

            // Kick off elevation correction again
            if(activeConfigurationView != null) {
                flightPathAltitudeUpdateTask = new FlightPathAltitudeUpdateTask(flightPathValidator, activeConfigurationView.getFlightMission());
                flightPathAltitudeUpdateTask.execute();
            }
        } else {
            if(flightPathAltitudeUpdateTask != null) {
                flightPathAltitudeUpdateTask.cancel(true);
            }
            cancelAndClearFlightPathValidation();
            if(activeConfigurationView != null) {
                flightPathValidationTask = new FlightPathValidationTask(
                        flightPathValidator,
                        activeConfigurationView.getFlightMission().getFlightPath(),
                        activeConfigurationView.getFlightMission().getFlightPath().getPathCoordinates()
                );
                flightPathValidationTask.execute();
            }
        }
    }

    // Validation might be in progress while the user changes a parameter so we have to update it
    private void cancelAndClearFlightPathValidation() {
        if(flightPathValidationTask != null) {
            flightPathValidationTask.cancel(true);
            flightPathValidationTask = null;
        }
        flightPathValidationResult = null;

        // These two need to happen so that validation state can be updated on the active
        // configuration view and reflected on the map
        updateActiveConfigurationView();
        updateMap();
    }

    // Draws the flight path on the map, split into valid and invalid segments once validated
    private void updateMap() {
        if(mapboxMap != null &&
                activeConfigurationView != null) {
            // Acquire path coordinates to draw. If we have validation results, we use the validation
            // result's coordinates, which are indexed together with the validity of each coordinate.
            // Otherwise we just use the flight path's coordinates
            Location3D[] flightPathCoordinates = null;
            if(flightPathValidationResult != null) {
                // pathCoordinateValidities is read below with the same index as these coordinates,
                // so the two arrays must be the same length. For that reason the validation
                // result's own coordinates are drawn, not the flight path's.
                flightPathCoordinates = flightPathValidationResult.pathCoordinates;
            } else {
                flightPathCoordinates = activeConfigurationView.getFlightMission().getFlightPath().getPathCoordinates();
            }

            // Validated or not, every array indexed below has this many entries.
            int flightPathnumPathCoordinates = flightPathCoordinates.length;

            // Create latlng representation of flightPath for mapbox drawing
            LatLng[] flightPathLatLngs = new LatLng[flightPathnumPathCoordinates];
            LatLngBounds.Builder flightPathBoundsBuilder = new LatLngBounds.Builder();
            for(int flightPathCoordinateIndex = 0; flightPathCoordinateIndex < flightPathnumPathCoordinates; ++flightPathCoordinateIndex) {
                Location3D flightPathCoordinate = flightPathCoordinates[flightPathCoordinateIndex];
                flightPathLatLngs[flightPathCoordinateIndex] = new LatLng(
                        flightPathCoordinate.getLatitude(),
                        flightPathCoordinate.getLongitude(),
                        flightPathCoordinate.getAltitude()
                );
                flightPathBoundsBuilder.include(flightPathLatLngs[flightPathCoordinateIndex]);
            }

            // Center on the flight path
            int mapPadding = 50;
            // The camera re-fits to the path on every redraw, easing over 1000 ms with 50 padding
            // on each side.
            mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(flightPathBoundsBuilder.build(), mapPadding), 1000);

            // Polyline options for each polyline to add to the map
            ArrayList<PolylineOptions> flightPathPolylineOptionsList = new ArrayList<PolylineOptions>();

            // If there's no validation result, we just draw a not validated path
            if(flightPathValidationResult == null) {
                // A path that has not been validated is drawn as one polyline in a single colour.
                PolylineOptions invalidPathPolylineOptions = new PolylineOptions()
                        .width(FLIGHT_PATH_POLYLINE_WIDTH)
                        .color(ContextCompat.getColor(getActivity(), R.color.autoflight_flight_path_not_validated));
                for(LatLng flightPathLatLng : flightPathLatLngs) {
                    invalidPathPolylineOptions.add(flightPathLatLng);
                }
                flightPathPolylineOptionsList.add(invalidPathPolylineOptions);
            }

            // If the path's validated, we break it up into valid and invalid segments
            else {
                // Update valid and invalid path
                PolylineOptions flightPathPolylineOptions = null;
                for(int flightPathCoordinateIndex = 0; flightPathCoordinateIndex < flightPathnumPathCoordinates; ++flightPathCoordinateIndex) {
                    LatLng flightPathCoordinate = flightPathLatLngs[flightPathCoordinateIndex];

                    // Previous validity helps us determine when we need to start a new polyline
                    int previousFlightPathCoordinateIndex = (flightPathCoordinateIndex + flightPathnumPathCoordinates - 1) % flightPathnumPathCoordinates;
                    boolean previousFlightPathCoordinateValidity = flightPathValidationResult.pathCoordinateValidities[previousFlightPathCoordinateIndex];
                    boolean flightPathCoordinateValidity = flightPathValidationResult.pathCoordinateValidities[flightPathCoordinateIndex];

                    // If this path coordinate's validity doesn't match the previous validity, we have to
                    // end the current polyline at the mid point between that path coordinate and the
                    // previous coordinate
                    LatLng midPointFlightPathCoordinate = null;
                    if(previousFlightPathCoordinateValidity != flightPathCoordinateValidity) {
                        // Need to draw line segment from middle of previous value to middle of this
                        // value
                        if(flightPathPolylineOptions != null) {
                            LatLng previousFlightPathCoordinate = flightPathLatLngs[previousFlightPathCoordinateIndex];
                            // Averaging the two neighbours gives the boundary point. For example,
                            // latitudes 10.0 and 10.2 give 10.1. The same point ends the old
                            // polyline and, through midPointFlightPathCoordinate, opens the next
                            // one, so differently coloured segments meet without a gap.
                            midPointFlightPathCoordinate = new LatLng(
                                    (previousFlightPathCoordinate.getLatitude() + flightPathCoordinate.getLatitude()) / 2,
                                    (previousFlightPathCoordinate.getLongitude() + flightPathCoordinate.getLongitude()) / 2,
                                    (previousFlightPathCoordinate.getAltitude() + flightPathCoordinate.getAltitude()) / 2
                            );
                            flightPathPolylineOptions.add(midPointFlightPathCoordinate);
                        }

                        // Create new poly line
                        flightPathPolylineOptions = null;
                    }

                    // If the polyline is null, we need to create it and add it to our list
                    if(flightPathPolylineOptions == null) {
                        // A polyline is created only for the first coordinate or right after a
                        // validity change. Its colour is fixed by the coordinate that opens it, so
                        // each polyline holds coordinates of a single validity.
                        flightPathPolylineOptions = new PolylineOptions()
                                .width(FLIGHT_PATH_POLYLINE_WIDTH)
                                .color(ContextCompat.getColor(getActivity(), (flightPathCoordinateValidity) ? R.color.autoflight_flight_path_valid : R.color.autoflight_flight_path_invalid));
                        flightPathPolylineOptionsList.add(flightPathPolylineOptions);

                        // Start the new polyline from the mid point
                        if(midPointFlightPathCoordinate != null) {
                            flightPathPolylineOptions.add(midPointFlightPathCoordinate);
                        }
                    }

                    // Add coordinate to currently active PolylineOptions
                    flightPathPolylineOptions.add(flightPathCoordinate);
                }
            }

            // Remove any polylines that are already on the map
            if(flightPathPolylines != null) {
                for(Polyline flightPathPolyline : flightPathPolylines) {
                    flightPathPolyline.remove();
                }
            }

            // Now that we have our PolylineOptions made, we add our polylines
            flightPathPolylines = new Polyline[flightPathPolylineOptionsList.size()];
            for(int flightPathPolylineIndex = 0; flightPathPolylineIndex < flightPathPolylines.length; ++flightPathPolylineIndex) {
                flightPathPolylines[flightPathPolylineIndex] = mapboxMap.addPolyline(flightPathPolylineOptionsList.get(flightPathPolylineIndex));
            }
        }
    }

    private void onStartButtonPressed() {

        // A press before correction and validation finish does nothing, because the result is
        // still null then.
        if(flightPathValidationResult != null) {
            // Prompt the user for the start mission action
            boolean isPhantom4 = DJISDKManager.getInstance().getDJIProduct().getModel() == DJIBaseProduct.Model.Phantom_4;
            // The mode letter in the confirmation text is "P" for a Phantom 4 and "F" for every
            // other model.
            String droneModeSetting = String.format(getString(R.string.auto_flight_drone_flight_mode), (isPhantom4) ? "P" : "F");

            // Show an alert depending on if the mission is valid or not
            if(flightPathValidationResult.isValid) {
                Application.getInstance().alert(
                        activeConfigurationView.getTitleResourceId(),
                        String.format(getString(R.string.auto_flight_path_start_valid_confirmation), droneModeSetting),
                        R.string.auto_flight_start,
                        R.string.cancel,
                        getActivity(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startMission();
                            }
                        },
                        null
                );
            } else {
                Application.getInstance().alert(
                        activeConfigurationView.getTitleResourceId(),
                        R.string.auto_flight_path_start_invalid_confirmation,
                        R.string.yes,
                        R.string.no,
                        getActivity(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startMission();
                            }
                        },
                        null
                );
            }
        }
    }

    private void startMission() {

        // Disable start button, we'll turn it back on if something goes wrong
        startFlightButton.setEnabled(false);

        // Get flight mission
        FlightMission flightMission = activeConfigurationView.getFlightMission();

        // Start the mission
        autoFlightManager.startMission(flightMission, new AutoFlightManager.StartMissionListener() {
            @Override
            public void onAutoFlightManagerMissionStarted() {
                // If the fragment is detached, getActivity() is null and the outcome is dropped.
                // Otherwise the work is posted to the UI thread because it touches the dialog and
                // views.
                Activity currentActivity = getActivity();
                if(currentActivity != null) {
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Application.getInstance().toast("Mission started");
                            getDialog().dismiss();
                        }
                    });
                }
            }

            @Override
            public void onAutoFlightManagerStartMissionError(final String errorString) {
                // As above, nothing happens when detached. The re-enabled button lets the user
                // retry the same mission.
                Activity currentActivity = getActivity();
                if(currentActivity != null) {
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Enable start button so the user has another chance to start the mission
                            startFlightButton.setEnabled(true);
                            Application.getInstance().toast(errorString);
                        }
                    });
                }
            }

            // The panel does not show upload progress or preparation completion.
            @Override
            public void onAutoFlightManagerStartMissionPreparationProgress(long numUploadedKml, long numKml) {

            }

            @Override
            public void onAutoFlightManagerStartMissionPreparationComplete() {

            }
        });
    }
}
