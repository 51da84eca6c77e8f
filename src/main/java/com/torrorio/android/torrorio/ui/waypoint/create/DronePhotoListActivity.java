/*
 * Shows a drone's photos in a sticky-header list beside a Mapbox map, and lets the user tag places
 * on photos and upload the selected ones. The list adapter builds the headers and media entries,
 * and setUpData mirrors them as markers once the map is ready. The public list callbacks then keep
 * those markers and the next button in step with header and selection changes, and a marker tap
 * scrolls the list to its row. A photo's place button opens a search screen whose result becomes a
 * new header. The next button runs an authenticated upload whose delegate callbacks drive a
 * progress panel, then navigate on success or reset on failure.
 */
package com.torrorio.android.torrorio.ui.waypoint.create;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.ImageUploader;
import com.torrorio.android.torrorio.drones.nano.DroneInfo;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.HMActivity;
import com.torrorio.android.torrorio.ui.HMNavigation;
import com.torrorio.android.torrorio.ui.views.HMOverlayProgressPanel;
import com.torrorio.android.torrorio.ui.views.HMWaypointLabel;
import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;
import com.torrorio.android.torrorio.ui.waypoint.create.place.SearchActivity;
import com.torrorio.android.torrorio.utils.HMAuthUtils;
import com.torrorio.android.torrorio.utils.HMNetworkUtils;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.UiSettings;

import java.util.ArrayList;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Acts as the uploader's delegate; all three delegate methods post their UI work to the
 * application's delay handler.
 */
public class DronePhotoListActivity
extends HMActivity
implements DronePhotoListUploader.Delegate {
    // Statics.

    private static final String TAG = "DronePhotoListActivity";

    // Members.

    private DronePhotoListEntry.PhotoThumbnailGenerator photoThumbnailGenerator;

    /**
     * Turns the off-screen rendered waypoint labels into marker icons.
     */
    private IconFactory iconFactory;
    /**
     * Stays null until getMapAsync delivers the map, so setUpData only builds markers after that
     * point.
     */
    private MapboxMap map;
    /**
     * Built in code rather than inflated, so its lifecycle methods are forwarded by hand from the
     * activity callbacks below.
     */
    private MapView mapView;

    /**
     * Its label switches between upload and back-to-map, depending on whether any entry is
     * selected.
     */
    private Button nextButton;
    /**
     * The list and map panels share one row, and updateForOrientation sets their weights.
     */
    private View listPanel;
    private StickyListHeadersListView listView;
    private DronePhotoListAdapter listAdapter;
    private RelativeLayout mapPanel;
    /**
     * Hidden until the first progress callback arrives, and hidden again by resetUI.
     */
    private HMOverlayProgressPanel uploadProgressPanel;

    /**
     * Holds one pair for each tagged header only, and lookups scan it linearly with equals on the
     * header.
     */
    private ArrayList<HeaderMarker> headerMarkers = new ArrayList<>();
    /**
     * Holds one pair for each media entry that has been given a marker, and is looked up by equals
     * on the entry.
     */
    private ArrayList<MediaEntryMarker> mediaEntryMarkers = new ArrayList<>();

    // Activity.

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.waypoint_create_drone_photo_list);

        // One generator and its cache serve every thumbnail the adapter asks for.
        this.photoThumbnailGenerator = new DronePhotoListEntry.PhotoThumbnailGenerator(new DronePhotoListEntry.PhotoThumbnailCache());
        this.iconFactory = IconFactory.getInstance(this);

        // Must run before updateForOrientation, because the panels it resizes are looked up in
        // setUpUI.
        setUpUI(savedInstanceState);

        updateForOrientation(getResources().getConfiguration().orientation);

        // Tracking.

        JSONObject props = new JSONObject();
        try {
            props.put("Photo Count", listAdapter.getCount());
        } catch (Exception ignored) {}

        Mixpanel.getInstance().recordEvent("View: Drone Camera Photo List");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map view resumes after the activity and pauses before it, matching the order of the
        // activity lifecycle.
        this.mapView.onResume();
    }

    @Override
    protected void onPause() {
        this.mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The map view must be destroyed before the activity goes, since nothing else releases it.
        this.mapView.onDestroy();
        super.onDestroy();
    }

    // Configuration

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // Reapplies the panel weights in place, so the existing map, markers and list survive a
        // rotation.
        updateForOrientation(configuration.orientation);
    }

    // List callbacks.

    public void onHeaderAdded(DronePhotoListHeader header) {
        // A header gets a marker only if it is tagged, and the camera is then refitted so the new
        // marker is in view.
        createHeaderMarker(header);
        adjustMapZoom();
    }

    /**
     * Finds the first pair whose header is equal to the given one. The pair is removed after the
     * loop so the list is not changed while it is being iterated. An untagged header never had a
     * marker, so nothing happens for it.
     */
    public void onHeaderRemoved(DronePhotoListHeader header) {
        Marker marker = null;
        HeaderMarker removedMarker = null;
        for (HeaderMarker hdrMarker : this.headerMarkers) {
            if (hdrMarker.header.equals(header)) {
                marker = hdrMarker.marker;
                removedMarker = hdrMarker;
                break;
            }
        }

        if (marker != null) {
            marker.remove();
            this.headerMarkers.remove(removedMarker);
        }
    }

    /**
     * Only media entries have markers, so other entry kinds just refresh the button text.
     */
    public void onEntrySelectedChanged(DronePhotoListEntry entry) {
        // Update its marker.

        if (entry instanceof DronePhotoListMediaEntry) {
            updateMediaEntryMarkerIcon((DronePhotoListMediaEntry) entry);
        }

        // Update UI.

        updateNextButton();
    }

    /**
     * Since 90 - (90 - pitch) equals pitch, the radius is altitude / tan(pitch) / 2. For example,
     * 300 m at 30° gives 300 / 0.577 / 2 ≈ 260 m, while 100 m at 45° gives 50 m, which is raised
     * to the floor of 100. A negative result is also raised to 100.
     */
    public void onEntryPlaceButtonClicked(DronePhotoListMediaEntry entry) {
        // Photo info.

        DroneInfo droneInfo = entry.mediaInfo.droneInfo;

        // Search radius estimated from altitude and camera pitch, at least 100.

        double distance = droneInfo.altitudeFromTakeoff/
            Math.tan(Math.toRadians(90 - (90 - droneInfo.orientation.pitch)))/
            2;

        distance = (distance < 100) ? 100 : distance;

        float radius = (float)distance;

        // Load search activity.

        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("location", new LatLng(droneInfo.latitude, droneInfo.longitude));
        intent.putExtra("radius", radius);

        // The entry's index is used as the request code, so onActivityResult can find the same
        // entry again through getMediaEntryAt.
        startActivityForResult(intent, entry.index);
    }

    // Activity.

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sucessful result.

        if (resultCode == RESULT_OK) {
            // Extract media entry (index is derived from request code).

            DronePhotoListMediaEntry mediaEntry = listAdapter.getMediaEntryAt(requestCode);

            // A null entry means the request code matches no media entry, and the result is then
            // ignored.
            if (mediaEntry != null) {
                // The result is a JSON object with name, lat, lon and place_id. A missing or
                // mistyped key throws, the exception is logged, and the entry is left unchanged.
                String result = data.getStringExtra("result");
                if (result != null) {
                    try {
                        JSONObject obj = new JSONObject(result);

                        DronePhotoListHeader header = new DronePhotoListHeader(
                            null,
                            obj.getString("name"),
                            obj.getDouble("lat"),
                            obj.getDouble("lon"),
                            obj.getString("place_id")
                        );

                        // The adapter attaches the chosen place to this entry as its header.
                        listAdapter.setHeaderForEntry(header, mediaEntry);

                    } catch (Exception e) {
                        Log.d(TAG, e + "");
                    }
                }
            }
        }

        // Pass through.

        super.onActivityResult(requestCode, resultCode, data);
    }

    // UI.

    // --- Setup.

    private void setUpUI(Bundle savedInstanceState) {
        // Header.

        this.findViewById(R.id.waypoint_create_drone_photo_list_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DronePhotoListActivity.this.onBackPressed();
            }
        });

        // Its click handler runs next(), which decides between an upload and a Wi-Fi warning.
        this.nextButton = (Button)this.findViewById(R.id.waypoint_create_drone_photo_list_next);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                next();
            }
        });

        // List view.

        this.listPanel = this.findViewById(R.id.waypoint_create_drone_photo_list_list_panel);

        this.listView = (StickyListHeadersListView)this.findViewById(R.id.waypoint_create_drone_photo_list_list);
        // The adapter receives this activity and the shared thumbnail generator.
        this.listAdapter = new DronePhotoListAdapter(this, this.photoThumbnailGenerator);
        this.listView.setAdapter(this.listAdapter);

        // Map view.

        this.mapPanel = (RelativeLayout)this.findViewById(R.id.waypoint_create_drone_photo_list_map_panel);

        // The map view is inserted at index 0 so it draws beneath the other children of the map
        // panel.
        MapView mapView = this.mapView = new MapView(this);
        mapView.setStyleUrl(Config.getInstance().getMapboxUploadMapStyleUrl());
        mapView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Receives the saved state before any other map call, as the map view's lifecycle
        // requires.
        mapView.onCreate(savedInstanceState);

        this.mapPanel.addView(mapView, 0);

        // When the map is ready it is stored, its chrome is disabled, marker taps are wired to the
        // list, and the markers are built from the adapter's data.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                DronePhotoListActivity.this.map = mapboxMap;

                UiSettings uiSettings = DronePhotoListActivity.this.map.getUiSettings();

                uiSettings.setCompassEnabled(false);
                uiSettings.setZoomControlsEnabled(false);
                uiSettings.setAttributionEnabled(false);
                uiSettings.setLogoEnabled(false);

                // Header markers are checked before media markers. Returning false lets the map
                // also run its default tap handling, while returning true for an unknown marker
                // consumes the tap.
                DronePhotoListActivity.this.map.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        for (HeaderMarker hdrMarker : DronePhotoListActivity.this.headerMarkers) {
                            if (hdrMarker.marker.equals(marker)) {
                                DronePhotoListActivity.this.listView.smoothScrollToPosition(
                                    DronePhotoListActivity.this.listAdapter.getPositionOfHeader(hdrMarker.header)
                                );
                                return false;
                            }
                        }

                        for (MediaEntryMarker mdMarker : DronePhotoListActivity.this.mediaEntryMarkers) {
                            if (mdMarker.marker.equals(marker)) {
                                DronePhotoListActivity.this.listView.smoothScrollToPosition(
                                    DronePhotoListActivity.this.listAdapter.getPositionOfEntry(mdMarker.mediaEntry)
                                );
                                return false;
                            }
                        }

                        return true;
                    }
                });

                // Repeats the data setup now that the map exists, so the markers get created this
                // time.
                DronePhotoListActivity.this.setUpData();
            }
        });

        // Progress panel.

        this.uploadProgressPanel = (HMOverlayProgressPanel)this.findViewById(R.id.waypoint_create_drone_photo_list_upload_progress);
        // Stays hidden until the uploader reports progress.
        this.uploadProgressPanel.setVisibility(View.GONE);

        // Set up data.
        //
        // In the event that the map view hasn't yet loaded, data will be set up
        // again in the MapReadyCallback.

        setUpData();
    }

    // --- UI Reset.

    private void resetUI() {
        // Used after a cancel or a failed upload: hides the panel and rebuilds both the list data
        // and the markers.
        this.uploadProgressPanel.setVisibility(View.GONE);
        setUpData();
    }

    // --- Data.

    private void setUpData() {
        // Regenerates the adapter's data on every call, even when the map is not ready yet.
        this.listAdapter.generateData();
        updateNextButton();

        if (this.map != null) {
            // The map and both pair lists are cleared together, so no pair can point at a marker
            // that was removed.
            map.clear();
            this.headerMarkers.clear();
            this.mediaEntryMarkers.clear();

            // Headers.

            for (DronePhotoListHeader header : this.listAdapter.getHeaders()) {
                createHeaderMarker(header);
            }

            // Media entries.

            for (int mediaEntryIndex = 0; mediaEntryIndex < this.listAdapter.getMediaEntryCount(); ++mediaEntryIndex) {
                createMediaEntryMarker(this.listAdapter.getMediaEntryAt(mediaEntryIndex));
            }

            // Zoom.

            adjustMapZoom();
        }
    }

    /**
     * Fits the camera to every header and media marker. With no markers the camera is left alone,
     * and a single marker is centred at zoom 16.
     */
    private void adjustMapZoom() {
        ArrayList<LatLng> positions = new ArrayList<>();
        for (HeaderMarker marker : this.headerMarkers) {
            positions.add(marker.marker.getPosition());
        }
        for (MediaEntryMarker marker : this.mediaEntryMarkers) {
            positions.add(marker.marker.getPosition());
        }

        if (positions.size() != 0) {
            if (positions.size() == 1) {
                this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(positions.get(0), 16f));
            } else {
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                for (LatLng position : positions) {
                    boundsBuilder.include(position);
                }

                // With several markers the camera fits their bounds with 50 pixels of padding. It
                // is then capped at zoom 16, so photos a few metres apart are not shown too close.
                this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50));

                if (this.map.getCameraPosition().zoom > 16) {
                    this.map.moveCamera(CameraUpdateFactory.zoomTo(16f));
                }
            }
        }
    }

    // --- Layout.

    private void updateForOrientation(int orientation) {
        // In landscape the list takes 45% of the width and the map 55%. In portrait the list takes
        // the full width and the map gets zero weight and is hidden. Any other orientation leaves
        // the layout as it was.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.listPanel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.45f));
            this.mapPanel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.55f));
            this.mapPanel.setVisibility(View.VISIBLE);

        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.listPanel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            this.mapPanel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0f));
            this.mapPanel.setVisibility(View.INVISIBLE);
        }
    }

    // --- Markers.

    private void createHeaderMarker(DronePhotoListHeader header) {
        // Untagged headers have no place to show, so they get no marker and the pair list can be
        // shorter than the header list.
        if (header.isTagged) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(header.lat, header.lon));
            markerOptions.title(header.placeName);
            Marker marker = this.map.addMarker(markerOptions);

            this.headerMarkers.add(new HeaderMarker(marker, header));
        }
    }

    /**
     * The marker is placed at the drone's recorded GPS position for the photo.
     */
    private void createMediaEntryMarker(DronePhotoListMediaEntry mediaEntry) {
        DroneInfo droneInfo = mediaEntry.mediaInfo.droneInfo;

        double latitude = droneInfo.latitude;
        double longitude = droneInfo.longitude;

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(latitude, longitude));
        Marker marker = this.map.addMarker(markerOptions);

        // The pair must be stored before updateMediaEntryMarkerIcon runs, because that method
        // finds the marker through this list.
        this.mediaEntryMarkers.add(new MediaEntryMarker(marker, mediaEntry));

        updateMediaEntryMarkerIcon(mediaEntry);
    }

    /**
     * Draws a numbered label into a bitmap and uses it as the marker icon. Index 0 shows "1", and
     * the label's selected state follows the entry. The method does nothing if the entry has no
     * marker.
     */
    private void updateMediaEntryMarkerIcon(DronePhotoListMediaEntry mediaEntry) {
        Marker marker = null;
        for (MediaEntryMarker mkrMarker : this.mediaEntryMarkers) {
            if (mkrMarker.mediaEntry.equals(mediaEntry)) {
                marker = mkrMarker.marker;
                break;
            }
        }

        if (marker != null) {
            HMWaypointLabel label = new HMWaypointLabel(this);
            label.setText(Integer.toString(mediaEntry.index + 1));
            label.setSelected(mediaEntry.getSelected());
            label.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            // Unspecified measure specs let the label take its natural size, and that measured
            // size then sets the bitmap's size.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            label.measure(widthSpec, heightSpec);
            // Layout has to run before draw, or the label would have no bounds to paint into.
            label.layout(0, 0, label.getMeasuredWidth(), label.getMeasuredHeight());

            Bitmap bitmap = Bitmap.createBitmap(
                label.getMeasuredWidth(), label.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            label.draw(canvas);

            marker.setIcon(this.iconFactory.fromBitmap(bitmap));
        }
    }

    // --- Next.

    private void next() {
        // Check connection.

        if (this.listAdapter.hasAnyEntriesSelected() && !HMNetworkUtils.isNetworkConnectedViaWifi()) {
            // Asks for confirmation only when something is selected and the device is not on
            // Wi-Fi. Yes starts the upload and no does nothing. In every other case, including
            // when nothing is selected, the upload starts right away.
            Application.getInstance().alert(
                R.string.waypoint_create_drone_photo_list_upload,
                R.string.waypoint_create_drone_photo_list_connect_to_wifi,
                R.string.yes,
                R.string.no,
                this,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DronePhotoListActivity.this.performUpload();
                    }
                },
                null
            );
        } else {
            // Perform upload.

            performUpload();
        }
    }

    /**
     * Shows upload when any entry is selected, and back to map otherwise.
     */
    public void updateNextButton() {
        this.nextButton.setText(this.listAdapter.hasAnyEntriesSelected() ?
            R.string.waypoint_create_drone_photo_list_upload : R.string.waypoint_create_drone_photo_list_back_to_map);
    }

    // --- Upload.

    private int getUploadingStringResource(DronePhotoListUploader uploader) {
        // Both kinds of entries give the photos-and-tiles text, and media entries alone give the
        // photos text. Every other case, including neither kind, gives the tiles text.
        return (uploader.hasMediaEntries() && uploader.hasSurveyEntries()) ?
            R.string.waypoint_create_drone_photo_list_uploading_photos_and_tiles :
            (uploader.hasMediaEntries() ?
                R.string.waypoint_create_drone_photo_list_uploading_photos :
                R.string.waypoint_create_drone_photo_list_uploading_tiles
            );
    }

    /**
     * A wait indicator is started, and each of the two runnables ends it. The first runs the
     * upload. The second shows the login screen when the internet is reachable, or an alert when
     * it is not.
     */
    private void performUpload() {
        Application.getInstance().startWait(this);

        HMAuthUtils.authenticatedTask(new Runnable() {
            public void run() {
                // The uploader gets the adapter's current headers, and this activity as its
                // delegate.
                final DronePhotoListUploader uploader = new DronePhotoListUploader(
                    DronePhotoListActivity.this.listAdapter.getHeaders(),
                    DronePhotoListActivity.this);
                DronePhotoListActivity.this.uploadProgressPanel.setTitle(getString(getUploadingStringResource(uploader)));
                // Cancelling stops the uploader and rebuilds the screen from the adapter's data.
                DronePhotoListActivity.this.uploadProgressPanel.setCancelOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        uploader.cancel();
                        DronePhotoListActivity.this.resetUI();
                    }
                });
                uploader.upload();

                // The wait indicator ends once upload() returns, and from then on the delegate
                // callbacks report progress through the panel.
                Application.getInstance().endWait();
            }
        }, new Runnable() {
            public void run() {
                HMNetworkUtils.isConnectedToInternet(new HMNetworkUtils.InternetConnectionListener() {
                    @Override
                    public void onResult(boolean isInternetConnected) {
                        if (isInternetConnected) {
                            HMNavigation.showLogin(DronePhotoListActivity.this);
                        } else {
                            // Only the alert is posted to the UI thread, while the login screen is
                            // opened directly from the listener.
                            DronePhotoListActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    Application.getInstance()
                                        .alert(R.string.app_name, R.string.common_error_internet_unavailable,
                                            DronePhotoListActivity.this);
                                }
                            });
                        }
                    }
                });

                Application.getInstance().endWait();
            }
        }, 5);
    }

    // DronePhotoListUploader.Delegate.

    public void onUploaderProgress(DronePhotoListUploader uploader, final int totalCount, final int totalSoFar, final int currentTotal, final int currentSoFar) {
        // Shows the panel on the first report. totalSoFar and totalCount fill the list-level text,
        // for example 3 and 10, and currentTotal with currentSoFar drive the progress bar for the
        // current item.
        Application.getInstance().getDelayHandler().post(new Runnable() {
            public void run() {
                DronePhotoListActivity.this.uploadProgressPanel.setVisibility(View.VISIBLE);
                DronePhotoListActivity.this.uploadProgressPanel.setDescription(String.format(
                    getString(R.string.waypoint_create_drone_photo_list_upload_list_progress),
                    totalSoFar, totalCount
                ));
                DronePhotoListActivity.this.uploadProgressPanel.setProgress(
                    currentTotal, currentSoFar);
            }
        });
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP returns to an existing WaypointActivity in the task and closes the
     * activities above it, this one included.
     */
    public void onUploaderSucceeded(DronePhotoListUploader uploader) {
        Application.getInstance().getDelayHandler().post(new Runnable() {
            public void run() {
                Intent intent = new Intent(DronePhotoListActivity.this, WaypointActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * Connection and file-not-found failures have their own messages, and every other code maps to
     * the server message. The alert title repeats the uploading text, and dismissing the alert
     * resets the screen.
     */
    public void onUploaderFailed(final DronePhotoListUploader uploader, final ImageUploader.FailureCode imageUploaderFailureCode) {
        Application.getInstance().getDelayHandler().post(new Runnable() {
            public void run() {
                int textResource;

                switch (imageUploaderFailureCode) {
                    case CONNECTION:
                        textResource = R.string.waypoint_create_drone_photo_list_upload_failed_connection;
                        break;

                    case FILE_NOT_FOUND:
                        textResource = R.string.waypoint_create_drone_photo_list_upload_failed_file_not_found;
                        break;

                    default:
                        textResource = R.string.waypoint_create_drone_photo_list_upload_failed_server;
                        break;
                }

                Application.getInstance().alert(getUploadingStringResource(uploader),
                    textResource, DronePhotoListActivity.this,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DronePhotoListActivity.this.resetUI();
                        }
                    }
                );
            }
        });
    }

    // Inner classes.

    private static class HeaderMarker {
        /**
         * Pairs a map marker with its tagged header, so a tap or a header removal can find one
         * from the other.
         */
        public final Marker marker;
        public final DronePhotoListHeader header;

        public HeaderMarker(Marker marker, DronePhotoListHeader header) {
            this.marker = marker;
            this.header = header;
        }
    }

    /**
     * Pairs a map marker with its media entry, so icon updates and marker taps can find one from
     * the other.
     */
    private static class MediaEntryMarker {
        public final Marker marker;
        public final DronePhotoListMediaEntry mediaEntry;

        public MediaEntryMarker(Marker marker, DronePhotoListMediaEntry mediaEntry) {
            this.marker = marker;
            this.mediaEntry = mediaEntry;
        }
    }
}
