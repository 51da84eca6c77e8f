/*
 * Drives the small Mapbox map in the drone HUD: drone and home markers, a live flight trail, the
 * executing mission's path, a tapped-location marker and an edge indicator pointing at an
 * off-screen home. Raw telemetry enters through onReceivedDroneInfo and passes through a
 * DroneInfoSmoother, which calls onDroneInfoUpdated with a bitmask of changed fields. That method
 * updates markers and polylines and a shared camera builder, and moves the camera only while the
 * map follows the drone. Dragging the resize handle sets the map's size through SizeController,
 * and dragging past a threshold swaps the map with the video TextureView so the map fills the
 * screen and accepts gestures. A background timer grows a halo around the drone icon while
 * telemetry is silent. onCreate must run first, and everything that needs the map waits for its
 * ready callback.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import android.animation.Animator;
import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.drones.DroneInfoSmoother;
import com.torrorio.android.torrorio.drones.autoflight.AutoFlightManager;
import com.torrorio.android.torrorio.drones.autoflight.AutoFlightManagerFactory;
import com.torrorio.android.torrorio.drones.autoflight.FlightMission;
import com.torrorio.android.torrorio.drones.nano.DroneInfo;
import com.torrorio.android.torrorio.ui.hud.SpriteManager;
import com.torrorio.android.torrorio.ui.hud.data.ArbitraryLocationSpriteData;
import com.torrorio.android.torrorio.ui.hud.data.SpriteData;
import com.torrorio.android.torrorio.utils.LocationUtils;
import com.torrorio.android.torrorio.utils.MapUtils;
import com.torrorio.android.torrorio.utils.RestartableTimer;
import com.torrorio.hive.Location;
import com.torrorio.hive.Location3D;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.UiSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as four listeners at once: mission start and stop from AutoFlightManager, smoothed
 * telemetry from DroneInfoSmoother, lifecycle calls as a DjiHudActivity.Helper, and sprite touches
 * from the SpriteManager. All of them work on the shared map, marker and camera-builder fields
 * below.
 */
public class DjiHudActivitySideMapHelper implements AutoFlightManager.Listener, DroneInfoSmoother.Delegate, DjiHudActivity.Helper, SpriteManager.SpriteTouchListener {
    /**
     * Each halo level scales the halo drawable by this factor raised to the level, so levels 0 to
     * 3 give 1.0, 1.8, 3.24 and 5.832 times its intrinsic size.
     */
    private static final float HALO_EXPANSION_MULTIPLIER = 1.8f;
    /**
     * Caps the halo level. With the 5 s check interval, roughly 5, 10 and 15 s of silence give
     * levels 1, 2 and 3, and longer silence leaves the icon at its last posted level.
     */
    private static final int MAX_HALO_EXPANSIONS = 3;
    /**
     * Period of the background halo check, and also the divisor that turns silence time into a
     * halo level.
     */
    private static final long DRONE_COMMUNICATION_CHECK_INTERVAL = 5000; // 5 seconds
    /**
     * Time without map gestures after which the maximized map snaps back to following the drone.
     */
    private static final long USER_INTERACTION_INACTIVITY_INTERVAL = 6000; // 6 seconds
    /**
     * The live trail polyline is rebuilt from all of its points on every position update, so it is
     * cut into frozen segments of this many points to bound that rebuild.
     */
    private static final int MAX_FLIGHT_PATH_POINTS = 50;
    private final DjiHudActivity activity;

    /**
     * Runs checkDroneCommunication on a java.util.Timer thread, not the UI thread. It is cancelled
     * and nulled in onDestroy.
     */
    private Timer droneCommunicationCheckTimer;
    /**
     * Null until the map-ready callback runs. Telemetry handling and moveCamera check it first.
     */
    private MapboxMap sideMap;
    /**
     * True between MapView.onResume and onPause. Telemetry updates are ignored while it is false.
     */
    private boolean resumed;
    /**
     * Set first in onDestroy so halo updates already posted and late telemetry do nothing
     * afterwards.
     */
    private boolean destroyed;
    private MapView sideMapView;
    private FrameLayout sideMapContainer;
    private View sideMapLoadingView;
    private ImageView resizeHandle;
    private View resizeMaximizeOverlay;
    private IconFactory iconFactory;
    private SideMapObstructionRenderer obstructionRenderer;
    private MarkerView droneMarker;
    private MarkerView homeMarker;
    private Icon homeIcon;
    /**
     * One icon per halo level from 0 to MAX_HALO_EXPANSIONS, indexed by droneHaloExpansionLevel in
     * getDroneIcon.
     */
    private Icon[] droneIcons;
    private int droneHaloExpansionLevel = 0;
    private Marker tappedLocationMarker;
    private Icon tappedLocationMarkerIcon;
    private ArbitraryLocationSpriteData tappedLocationSpriteData;
    /**
     * Every MarkerView added through addMarkerView, kept so all of them can be re-anchored at
     * their centre after each addition.
     */
    private ArrayList<MarkerView> markerViews = new ArrayList<>();
    /**
     * Arrow-and-home bitmaps built on first use, one per pointer direction, so each direction is
     * rendered only once.
     */
    private HashMap<OffScreenPointerDirection,Bitmap> offScreenHomeBitmaps = new HashMap<>();
    private ImageView sideMapOffScreenHomeView;
    /**
     * Intrinsic width and height of the arrow drawable, read once. They are used both as the
     * indicator view's size and for clamping it to the edges.
     */
    private int[] offScreenHomeSize;
    /**
     * The last drone and home positions other than (0, 0), plus the last drone yaw. They seed the
     * flight trail, place the off-screen home indicator and rotate the marker when the camera is
     * not following the drone.
     */
    private LatLng lastDronePosition = null;
    private LatLng lastDroneHomePosition = null;
    private double lastDroneBearing = 0.0;
    private TextureView textureView;
    /**
     * The transform the TextureView had at full-screen size, restored when the map is minimized.
     * It is also compared by reference to choose the small-view scale.
     */
    private Matrix droneFpvScalingMatrix;
    /**
     * Parent of the TextureView at creation. The map and the video are swapped between this group
     * and sideMapContainer.
     */
    private ViewGroup maximizedViewGroup;
    private Date lastDroneCommunicationTime;
    /**
     * Collects target, zoom, bearing and tilt from every telemetry update, even while the user
     * pans freely, so snapToDroneCentric can jump straight to the current drone-following view.
     */
    private CameraPosition.Builder droneCentricCameraPositionBuilder;
    private RestartableTimer userInteractionInactivityTimer;
    private boolean isSidemapDroneCentric;
    private boolean isSidemapMaximized;
    private Polyline currentFlightPathLine;
    /**
     * Non-null only while the drone is flying with the flight path feature on. Points are appended
     * here and the trail polyline is re-added from it.
     */
    private PolylineOptions flightPathLineOptions;
    /**
     * Points appended to flightPathLineOptions since it was last started, not counting the seed
     * point.
     */
    private int flightPathPointCount = 0;
    /**
     * Frozen trail segments of MAX_FLIGHT_PATH_POINTS points each. All of them are removed when a
     * new flight starts.
     */
    private ArrayList<Polyline> previousFlightPathLines = new ArrayList<>();
    private Polyline currentRthPathLine;
    private PolylineOptions rthPathLineOptions;
    /**
     * Polyline of the mission the AutoFlightManager is executing. renderFlightMission replaces it
     * and unrenderFlightMission removes it.
     */
    private Polyline executingFlightPathPolyline;
    /**
     * Fixed at construction: flight path and tilt come from Config, and velocity-based zoom is set
     * to true.
     */
    private final boolean flightPathEnabled;
    private final boolean tiltEnabled;
    private final boolean zoomWithVelocityEnabled;
    private SizeController sideMapSizeController;
    private final AutoFlightManager autoFlightManager;
    /**
     * Last size applied by SizeController, replayed to a size listener that registers later. Both
     * stay 0 until onCreate sizes the map.
     */
    private int mostRecentSidemapWidth;
    private int mostRecentSidemapHeight;
    private SidemapSizeUpdateListener sidemapSizeUpdateListener;

    /**
     * Receives the side map's pixel width and height each time SizeController applies a size, and
     * once when it is registered.
     */
    public interface SidemapSizeUpdateListener {
        public void onSizeChanged(int width, int height);
    }

    /**
     * Reads only the feature flags and the shared AutoFlightManager. Views, map and timers are
     * created in onCreate, so the other methods depend on that call having run.
     */
    public DjiHudActivitySideMapHelper(DjiHudActivity activity) {
        this.activity = activity;
        flightPathEnabled = Config.getInstance().isFeatureSidemapFlightPathEnabled();
        tiltEnabled = Config.getInstance().isFeatureSidemapTiltEnabled();
        zoomWithVelocityEnabled = true;
        autoFlightManager = AutoFlightManagerFactory.getInstance().getAutoFlightManager();
    }

    /**
     * Order matters here: the drone icons need iconFactory, SizeController needs sideMapContainer,
     * and the MapView gets onCreate before it is added. Everything that needs the map itself waits
     * for getMapAsync.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.droneInfoSmoother = new DroneInfoSmoother();
        this.droneInfoSmoother.setBearingTolerance(3.0);
        this.droneInfoSmoother.setPitchTolerance(tiltEnabled ? 5.0 : Double.MAX_VALUE);
        this.droneInfoSmoother.setPositionTolerance(0.0001);
        this.droneInfoSmoother.setHomePositionTolerance(0.0001);
        this.droneInfoSmoother.setAltitudeTolerance(0.3);
        this.droneInfoSmoother.setVelocityTolerance(zoomWithVelocityEnabled ? 1.0 : Double.MAX_VALUE);
        this.droneInfoSmoother.setIsFlyingStabilizationDurations(500, 500);
        this.droneInfoSmoother.setMinimumChangeInterval(500);
        // Registered here and removed in onDestroy, so touching any HUD sprite can clear the
        // tapped-location marker.
        activity.spriteManager.addSpriteTouchListener(this);

        iconFactory = IconFactory.getInstance(activity);
        homeIcon = iconFactory.fromDrawable(getDrawable(R.drawable.sidemap_home_location));
        createAllDroneIcons();
        tappedLocationMarkerIcon = iconFactory.fromDrawable(getDrawable(R.drawable.sidemap_tapped_marker));
        // The first check runs 5 s after creation and then every 5 s. It does nothing until the
        // first telemetry has arrived and the drone marker exists.
        droneCommunicationCheckTimer = new Timer();
        droneCommunicationCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkDroneCommunication();
            }
        }, DRONE_COMMUNICATION_CHECK_INTERVAL, DRONE_COMMUNICATION_CHECK_INTERVAL);
        this.sideMapContainer = (FrameLayout) activity.findViewById(R.id.hud_sidemap_container);
        sideMapContainer.setVisibility(View.VISIBLE);
        sideMapLoadingView = activity.findViewById(R.id.hud_sidemap_loading);
        resizeHandle = (ImageView) activity.findViewById(R.id.hud_sidemap_resize_handle);
        resizeHandle.setFocusableInTouchMode(true);
        resizeHandle.setOnTouchListener(new ResizeHandleTouchListener());
        // The drag listener sits on the root view so location events keep arriving while the
        // finger moves outside the small handle.
        resizeHandle.getRootView().setOnDragListener(new ResizeHandleDragListener());
        resizeHandle.setVisibility(View.VISIBLE);
        resizeMaximizeOverlay = activity.findViewById(R.id.hud_sidemap_resize_maximize_overlay);
        this.sideMapSizeController = new SizeController();
        // The map starts at 35% of the screen width.
        this.sideMapSizeController.updateSizeWithWidth(this.sideMapSizeController.defaultWidth);
        sideMapView = new MapView(activity);
        sideMapView.setStyleUrl(Config.getInstance().getMapboxSidemapStyleUrl());
        sideMapView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sideMapView.onCreate(savedInstanceState);
        // The MapView is inserted at index 0, so children already in the container draw above it.
        this.sideMapContainer.addView(sideMapView, 0);
        textureView = (TextureView) activity.findViewById(R.id.hud_textureview);
        // Remembered so toggleMapSize can move the map into the place the video occupies.
        maximizedViewGroup = (ViewGroup) textureView.getParent();
        isSidemapDroneCentric = true;
        isSidemapMaximized = false;

        // Configure map once
        sideMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                sideMap = mapboxMap;
                // The map starts minimized, so every gesture is off. toggleMapSize turns scroll,
                // rotate and zoom back on when maximizing, and tilt as well if the feature is
                // enabled.
                sideMap.setMaxZoom(19);
                UiSettings uiSettings = sideMap.getUiSettings();
                uiSettings.setAllGesturesEnabled(false);
                uiSettings.setAttributionEnabled(false);
                uiSettings.setCompassEnabled(false);
                uiSettings.setLogoEnabled(false);

                // Seeds the builder with the map's initial camera, so fields that telemetry has
                // not set yet keep their starting values.
                droneCentricCameraPositionBuilder = new CameraPosition.Builder(sideMap.getCameraPosition());

                if (Config.getInstance().isFeatureSidemapObstructionsEnabled()) {
                    obstructionRenderer = new SideMapObstructionRenderer(activity, sideMap);
                }

                // Visible bounds go to the obstruction renderer on the callback's thread. Marker
                // rotation and off-screen home placement touch views, so they are sent to the UI
                // thread.
                sideMap.setOnCameraChangeListener(new MapboxMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(final CameraPosition position) {
                        updateVisibleBounds();
                        activity.runOnUiThread(new Runnable() { @Override public void run() {
                            updateDroneMarkerRotation(position);
                            updateOffScreenHomeIcon();
                        }});
                    }
                });

                // Scroll and fling count as user interaction. In maximized mode they detach the
                // camera from the drone (see onMapGesture).
                sideMap.setOnScrollListener(new MapboxMap.OnScrollListener() {
                    @Override
                    public void onScroll() {
                        onMapGesture();
                    }
                });
                sideMap.setOnFlingListener(new MapboxMap.OnFlingListener() {
                    @Override
                    public void onFling() {
                        onMapGesture();
                    }
                });

                // A tap replaces any earlier tapped sprite with one at the tapped coordinates,
                // redraws the marker and makes it the selected sprite.
                if (Config.getInstance().isFeatureSidemapTapAnywhereEnabled()) {
                    sideMap.setOnMapClickListener(new MapboxMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(@NonNull LatLng point) {
                            tappedLocationSpriteData = new ArbitraryLocationSpriteData(new Location3D(point.getLatitude(), point.getLongitude(), point.getAltitude()));
                            updateTappedLocationMarker();
                            activity.spriteManager.setSelectedSprite(tappedLocationSpriteData);
                        }
                    });
                }

                // The delegate is attached only here, so no smoothed update reaches
                // onDroneInfoUpdated before sideMap and droneCentricCameraPositionBuilder exist.
                droneInfoSmoother.setDelegate(DjiHudActivitySideMapHelper.this);

                // After registering for mission events, a mission that is already executing is
                // drawn at once. Its start event may have come before the map was ready.
                autoFlightManager.addListener(DjiHudActivitySideMapHelper.this);
                FlightMission mission = autoFlightManager.getExecutingFlightMission();
                if (mission != null) {
                    renderFlightMission(mission);
                }
            }
        });
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
        // The resumed flag gates telemetry handling in onDroneInfoUpdated.
        sideMapView.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        // The guard keeps MapView.onPause from running without a prior onResume, or twice in a
        // row.
        if (resumed) {
            sideMapView.onPause();
            resumed = false;
        }
    }

    @Override
    public void onDestroy() {
        // Set before teardown so halo updates already posted by the timer see it and skip.
        destroyed = true;
        sideMapView.onDestroy();
        if (droneCommunicationCheckTimer != null) {
            droneCommunicationCheckTimer.cancel();
            droneCommunicationCheckTimer = null;
        }
        if (userInteractionInactivityTimer != null) {
            userInteractionInactivityTimer.cancel();
            userInteractionInactivityTimer = null;
        }
        droneIcons = null;
        autoFlightManager.removeListener(this);
        activity.spriteManager.removeSpriteTouchListener(this);
        if (obstructionRenderer != null) {
            // When the obstruction feature is on, the renderer reports its performance once at
            // teardown.
            obstructionRenderer.logPerformance();
        }
    }

    @Override
    public void onLowMemory() {
        sideMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        sideMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onReceivedDroneInfo(DroneInfo droneInfo) {
        // Contact time is taken from the raw packet before smoothing, so any packet resets the
        // halo even when the smoother reports no change.
        didReceiveDroneCommunication();
        droneInfoSmoother.processDroneInfo(droneInfo);
    }

    /**
     * The activity reads this after toggleMapSize flips isSidemapMaximized, so the GL surface is
     * hidden exactly while the map fills the screen.
     */
    @Override
    public boolean canDisplayGLSurface() {
        return !isSidemapMaximized;
    }

    @Override
    public void onAutoFlightManagerStartedExecutingMission(FlightMission mission) {
        renderFlightMission(mission);
    }

    @Override
    public void onAutoFlightManagerStoppedExecutingMission(FlightMission mission) {
        unrenderFlightMission();
    }

    /**
     * The new matrix is always stored. It is applied at once only when maximized, because then the
     * video sits in the small container and its small-view scale must be recomputed. When
     * minimized, this is the transform toggleMapSize restores later.
     */
    public void onFPVRatioChanged(@NonNull Matrix fpvScalingMatrix) {
        droneFpvScalingMatrix = fpvScalingMatrix;
        if (isSidemapMaximized) {
            Application.getInstance().getDelayHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateMinimizedFPVScaling();
                }
            });
        }
    }

    /**
     * Rescales the video for the small container, about the centre taken from the container's
     * layout params. If the stored matrix is the activity's transformMatrix4_3 (compared by
     * reference), X is stretched by 32/27; otherwise Y is shrunk by 27/32. For example, a 672×448
     * container pivots at (336, 224), and the first branch widens X by about 1.185.
     */
    private void updateMinimizedFPVScaling() {
        ViewGroup.LayoutParams params = sideMapContainer.getLayoutParams();
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        float px = params.width / 2.0f;
        float py = params.height / 2.0f;
        if (droneFpvScalingMatrix == activity.transformMatrix4_3) {
            // 4:3
            Matrix scaledMatrix = new Matrix();
            final float heightRatio = (32.0f / 27.0f);
            scaledMatrix.setScale(scaleX * heightRatio, scaleY, px, py);
            textureView.setTransform(scaledMatrix);
        } else {
            // 16:9
            Matrix scaledMatrix = new Matrix();
            final float widthRatio = (27.0f / 32.0f);
            scaledMatrix.setScale(scaleX, scaleY * widthRatio, px, py);
            textureView.setTransform(scaledMatrix);
        }
    }

    /**
     * Swaps the map and the video between full screen and the small container. The flag is flipped
     * before updateGLSurfaceVisibility so the activity reads the new value through
     * canDisplayGLSurface.
     */
    private void toggleMapSize() {
        isSidemapMaximized = !isSidemapMaximized;
        activity.updateGLSurfaceVisibility();

        // views[0] leaves the full-screen group and joins the small container; views[1] goes the
        // other way.
        View views[] = new View[2];
        UiSettings uiSettings = sideMap.getUiSettings();
        if (isSidemapMaximized) {
            views[0] = textureView;
            // The full-screen transform is captured before the small-view scale overwrites it, so
            // minimizing can restore it.
            if (droneFpvScalingMatrix == null) {
                droneFpvScalingMatrix = textureView.getTransform(null);
            }
            updateMinimizedFPVScaling();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) views[0].getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            views[0].setLayoutParams(params);
            views[1] = sideMapView;
            uiSettings.setScrollGesturesEnabled(true);
            uiSettings.setRotateGesturesEnabled(true);
            uiSettings.setZoomGesturesEnabled(true);
            uiSettings.setTiltGesturesEnabled(tiltEnabled);
            sideMapContainer.setBackgroundResource(R.drawable.sidemap_background_ismaximized);
        } else {
            views[0] = sideMapView;
            views[1] = textureView;
            // Restores the full-screen transform recorded earlier. snapToDroneCentric then cancels
            // any inactivity timer and recentres on the drone.
            textureView.setTransform(droneFpvScalingMatrix);
            uiSettings.setAllGesturesEnabled(false);
            snapToDroneCentric();
            sideMapContainer.setBackgroundResource(R.drawable.sidemap_background);
        }

        // Swap views' visiblity
        maximizedViewGroup.removeView(views[0]);
        sideMapContainer.removeView(views[1]);
        maximizedViewGroup.addView(views[1], 0);
        sideMapContainer.addView(views[0]);

        // Deferred rather than run inline, since the swapped views get their new sizes only on a
        // later layout pass.
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override public void run() {
                updateOffScreenHomeIcon();
                updateVisibleBounds();
            }
        });
    }

    /**
     * Cancels any pending auto-snap. Only if the camera was detached does it move to the builder's
     * current drone-following view and reset the marker rotation, which is 0 in drone-centric
     * mode.
     */
    private void snapToDroneCentric() {
        if (userInteractionInactivityTimer != null) {
            userInteractionInactivityTimer.cancel();
            userInteractionInactivityTimer = null;
        }
        if (!isSidemapDroneCentric) {
            isSidemapDroneCentric = true;
            CameraPosition cameraPosition = droneCentricCameraPositionBuilder.build();
            moveCamera(cameraPosition);
            updateDroneMarkerRotation(cameraPosition);
        }
    }

    /**
     * Only the maximized map has gestures. The first gesture in drone-centric mode detaches the
     * camera, sets tilt to 0 and creates a 6 s RestartableTimer. Every gesture, the first
     * included, restarts that timer, so the map snaps back 6 s after the last gesture.
     */
    private void onMapGesture() {
        if (isSidemapMaximized) {
            if (isSidemapDroneCentric) {
                isSidemapDroneCentric = false;
                moveCamera(new CameraPosition.Builder().tilt(0).build());
                userInteractionInactivityTimer = new RestartableTimer(USER_INTERACTION_INACTIVITY_INTERVAL, new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before snapping so snapToDroneCentric does not cancel the timer
                        // that is firing right now.
                        userInteractionInactivityTimer = null;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                snapToDroneCentric();
                            }
                        });
                    }});
            }
            if (userInteractionInactivityTimer != null) {
                userInteractionInactivityTimer.start();
            }
        }
    }

    /**
     * Runs for every raw packet. It swaps the icon only when a halo is showing, which avoids
     * needless icon updates.
     */
    private void didReceiveDroneCommunication() {
        lastDroneCommunicationTime = new Date();
        if (droneMarker != null && droneHaloExpansionLevel > 0) {
            droneHaloExpansionLevel = 0;
            updateDroneMarkerIcon();
        }
    }

    /**
     * Turns silence into a level by integer division: 12 s since last contact gives 12000 / 5000 =
     * 2. Level 0 posts nothing, and levels above 3 are skipped so the icon keeps its last posted
     * level. The change is posted away from the timer thread and dropped if the helper was
     * destroyed in the meantime.
     */
    private void checkDroneCommunication() {
        // Show drone halo as its time interval variable increases
        if (lastDroneCommunicationTime != null && droneMarker != null) {
            Date now = new Date();
            final int expansionLevel = (int)((now.getTime() - lastDroneCommunicationTime.getTime()) / DRONE_COMMUNICATION_CHECK_INTERVAL);
            if (expansionLevel > 0 && expansionLevel <= MAX_HALO_EXPANSIONS) {
                Application.getInstance().getDelayHandler().post(new Runnable() { @Override public void run() {
                    if (!destroyed) {
                        droneHaloExpansionLevel = expansionLevel;
                        updateDroneMarkerIcon();
                    }
                }});
            }
        }
    }

    /**
     * Created in onCreate. Its delegate is attached only once the map is ready.
     */
    private DroneInfoSmoother droneInfoSmoother;

    /**
     * Does nothing until the map is ready, so an early move is lost. The builder still holds the
     * latest view for later.
     */
    private void moveCamera(CameraPosition cameraPosition) {
        if (sideMap != null) {
            sideMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    // SpriteTouchListener implementation
    // called in the GLSurfaceView, so run on the UI thread
    @Override
    public void onSpriteTouch(final SpriteData touchedSprite) {
        // Touching the tapped-location sprite itself keeps its marker. Touching any other sprite
        // clears the tapped location and removes its marker.
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            if (tappedLocationSpriteData != touchedSprite) {
                tappedLocationSpriteData = null;
                updateTappedLocationMarker();
            }
        }});
    }

    /**
     * Removes the old marker before adding one for the current tapped data, so one tapped marker
     * at most is added per call. With null data it only removes.
     */
    private void updateTappedLocationMarker() {
        if (tappedLocationMarker != null) {
            tappedLocationMarker.remove();
        }
        if (tappedLocationSpriteData != null) {
            tappedLocationMarker = sideMap.addMarker(new MarkerOptions()
                    .setPosition(new LatLng(tappedLocationSpriteData.latitude, tappedLocationSpriteData.longitude))
                    .setIcon(tappedLocationMarkerIcon));
        }
    }

    @Override
    public void onDroneInfoUpdated(DroneInfo droneInfo, int change) {
        // Drops updates until the map is ready, and also while the helper is paused or destroyed.
        if (sideMap == null || destroyed  || !resumed) {
            return;
        }

        // Change flags
        final boolean positionChanged = (change & 0x01) > 0;
        // Each bit of change marks one field as changed: 0x01 position, 0x02 home, 0x04 altitude,
        // 0x08 bearing, 0x10 pitch, 0x20 velocity and 0x40 flying state. Several bits can be set
        // at once; for example, 0x09 means position plus bearing.
        final boolean homePositionChanged = (change & 0x02) > 0;
        final boolean altitudeChanged = (change & 0x04) > 0;
        final boolean bearingChanged = (change & 0x08) > 0;
        final boolean pitchChanged = (change & 0x10) > 0;
        final boolean velocityChanged = (change & 0x20) > 0;
        final boolean isFlyingChanged = (change & 0x40) > 0;

        // Do we need to reposition the camera
        boolean cameraInvalidated = false;

        // Takeoff starts a fresh trail seeded with the last known position and removes the
        // previous flight's lines. Landing stops appending but leaves the lines drawn until the
        // next takeoff.
        if (flightPathEnabled && isFlyingChanged) {
            if (droneInfo.isFlying) {
                flightPathLineOptions = createFlightPathLineOptions();
                if (lastDronePosition != null) {
                    flightPathLineOptions.add(lastDronePosition);
                }
                flightPathPointCount = 0;
                if (currentFlightPathLine != null) {
                    currentFlightPathLine.remove();
                }
                for (Polyline previousFlightPathLine : previousFlightPathLines) {
                    previousFlightPathLine.remove();
                }
                previousFlightPathLines.clear();
            } else {
                flightPathLineOptions = null;
            }
            if (obstructionRenderer != null) {
                obstructionRenderer.updateDroneIsFlying(droneInfo.isFlying);
            }
        }

        // A position of exactly (0, 0) is treated as no fix and skipped, so neither the marker nor
        // the trail jumps there.
        if ((droneInfo.latitude != 0 || droneInfo.longitude != 0) && positionChanged) {
            LatLng droneLatLng = new LatLng(droneInfo.latitude, droneInfo.longitude);
            lastDronePosition = droneLatLng;
            // The builder target is updated even while the user is panning, so a later snap goes
            // to the current position.
            droneCentricCameraPositionBuilder.target(droneLatLng);
            cameraInvalidated = true;

            // The drone marker is created on the first usable position and only moved after that.
            if (droneMarker == null) {
                    droneMarker = addMarkerView(new MarkerViewOptions().icon(getDroneIcon()).position(droneLatLng));
                } else {
                    droneMarker.setPosition(droneLatLng);
                }

            // The polyline is removed and re-added with all its points each time. After 50
            // appended points the segment is kept in previousFlightPathLines and a new one starts
            // at the same point, so segments join without a gap: point 50 ends one line and is the
            // first point of the next.
            if (flightPathLineOptions != null) {
                flightPathLineOptions.add(droneLatLng);
                ++flightPathPointCount;
                if (currentFlightPathLine != null) {
                    currentFlightPathLine.remove();
                }
                currentFlightPathLine = sideMap.addPolyline(flightPathLineOptions);
                if (flightPathPointCount >= MAX_FLIGHT_PATH_POINTS) {
                    flightPathLineOptions = createFlightPathLineOptions();
                    flightPathLineOptions.add(droneLatLng);
                    flightPathPointCount = 0;
                    previousFlightPathLines.add(currentFlightPathLine);
                    currentFlightPathLine = null;
                }
            }
        }
        // The same (0, 0) rule applies to home. An existing home marker is moved and refreshed,
        // and the off-screen indicator is recomputed for the new spot.
        if ((droneInfo.homeLatitude != 0 || droneInfo.homeLongitude != 0) && homePositionChanged) {
            LatLng homeLatLng = new LatLng(droneInfo.homeLatitude, droneInfo.homeLongitude);
            lastDroneHomePosition = homeLatLng;

            if (homeMarker == null) {
                    homeMarker = addMarkerView(new MarkerViewOptions().icon(homeIcon).position(homeLatLng));
                } else {
                    homeMarker.setPosition(homeLatLng);
                    sideMap.updateMarker(homeMarker);
                }

            updateOffScreenHomeIcon();
        }

        // Zoom is derived from a ground range in metres. It starts at 50, adds 5 per metre of
        // altitude above 10 m and 4 per unit of horizontal speed, and is capped at 1000. For
        // example, altitude 30 with velocity (3, 4) gives 50 + 20 × 5 + 5 × 4 = 170.
        if ((altitudeChanged || velocityChanged) && lastDronePosition != null) {
            final double minSideZoomMeters = 50;
            double rangeInMeters = minSideZoomMeters;
            double altitudeMeters = droneInfo.altitudeFromGround;
            // Falls back to the altitude from takeoff when the ground altitude is not valid data.
            // If neither is valid, only the base range and the speed term apply.
            if (!DjiTelemetryPanel.isValidData(altitudeMeters)) {
                altitudeMeters = droneInfo.altitudeFromTakeoff;
            }
            if (DjiTelemetryPanel.isValidData(altitudeMeters)) {
                final double maxSideZoomForSpeedMeters = 10;
                final double zoomIncreasePerMeter = 5.0;
                rangeInMeters += Math.max(altitudeMeters - maxSideZoomForSpeedMeters, 0.0) * zoomIncreasePerMeter;
            }
            if (zoomWithVelocityEnabled) {
                double velocityMeters = Math.sqrt(Math.pow(droneInfo.velocityX, 2.0) + Math.pow(droneInfo.velocityY, 2.0));
                final double zoomIncreasePerMeters = 4.0;
                rangeInMeters += velocityMeters * zoomIncreasePerMeters;
            }
            final double maxSideZoomMeters = 1000;
            rangeInMeters = Math.min(rangeInMeters, maxSideZoomMeters);
            final double minVisibleSideMeters = rangeInMeters;
            // Twice the range, converted to a latitude span, is fitted into the default map width
            // in dp, so the view spans the range on each side of the drone. The default width is
            // used even when the map is resized or maximized.
            double zoomLevel = MapUtils.calculateZoomLevel(LocationUtils.deltaLatitudeFromMeters(2.0 * minVisibleSideMeters), sideMapSizeController.defaultWidthDp);
            droneCentricCameraPositionBuilder.zoom(zoomLevel);
            cameraInvalidated = true;
        }

        // Camera yaw is read every time but applied only when the bearing bit is set.
        final double bearing = droneInfo.cameraOrientation.yaw;
        if (bearingChanged) {
            lastDroneBearing = bearing;
            // In drone-centric mode the map itself turns with the drone, so the marker stays
            // unrotated. When the camera is detached, the marker is rotated to match the new yaw.
            droneCentricCameraPositionBuilder.bearing(bearing);
            cameraInvalidated = true;
            if (!isSidemapDroneCentric) {
                updateDroneMarkerRotation(sideMap.getCameraPosition());
            }
        }

        // Maps camera pitch to a tilt of 0 to 60 degrees as (90 − pitch) × 60 / 90, clamped. Pitch
        // 45 gives 30, pitch 90 gives 0, and pitch −90 gives 120, which is clamped to 60. On the
        // ground tilt is 0. The flying bit is included so takeoff and landing reapply the tilt.
        if (tiltEnabled && (pitchChanged || isFlyingChanged)) {
            double tiltDegrees = 0;
            if (droneInfo.isFlying) {
                tiltDegrees = Math.max(0.0, Math.min(60.0, (90.0 - droneInfo.cameraOrientation.pitch) * 60.0 / 90.0));
            }
            droneCentricCameraPositionBuilder.tilt(tiltDegrees);
            cameraInvalidated = true;
        }

        // Several changes in one update produce a single camera move, and there is none while the
        // user has detached the camera.
        if (isSidemapDroneCentric && cameraInvalidated) {
            moveCamera(droneCentricCameraPositionBuilder.build());
        }

        // The loading view is hidden on the first camera update and the reference is dropped, so
        // this runs once.
        if (cameraInvalidated && sideMapLoadingView != null && sideMapLoadingView != null) {
            sideMapLoadingView.setVisibility(View.GONE);
            sideMapLoadingView = null;
        }

        // The obstruction renderer gets home only when the home bit is set and a home is known,
        // and it gets the takeoff altitude on every altitude change.
        if (obstructionRenderer != null) {
            if (homePositionChanged && lastDroneHomePosition != null) {
                obstructionRenderer.updateHomeLocation(new Location(lastDroneHomePosition.getLatitude(), lastDroneHomePosition.getLongitude()));
            }
            if (altitudeChanged) {
                obstructionRenderer.updateAltitudeFromTakeoff(droneInfo.altitudeFromTakeoff);
            }
        }
    }

    /**
     * Adds a view marker, records it, refreshes the marker view manager and re-anchors every
     * recorded marker at its centre, so each icon is centred on its coordinate.
     */
    private MarkerView addMarkerView(MarkerViewOptions options) {
        MarkerView markerView = sideMap.addMarker(options);
        markerViews.add(markerView);
        sideMap.getMarkerViewManager().update();
        for (MarkerView mv : markerViews) {
            mv.setAnchor(0.5f, 0.5f);
        }
        return markerView;
    }

    /**
     * Requires a drone position, so bounds are not sent before telemetry arrives. Called from
     * camera changes, map swaps and the end of a resize.
     */
    private void updateVisibleBounds() {
        if (obstructionRenderer != null && lastDronePosition != null) {
            obstructionRenderer.updateVisibleBounds(sideMap.getProjection().getVisibleRegion().latLngBounds);
        }
    }

    /**
     * In drone-centric mode the rotation is 0, because the map already turns with the drone.
     * Otherwise it is drone yaw minus camera bearing: yaw 90 with a camera bearing of 30 gives 60
     * degrees.
     */
    private void updateDroneMarkerRotation(CameraPosition cameraPosition) {
        if (droneMarker != null) {
            double rotation = 0.0;
            if (!isSidemapDroneCentric) {
                double rotationDegrees = cameraPosition.bearing;
                rotation = lastDroneBearing - rotationDegrees;
            }
            View droneMarkerView = sideMap.getMarkerViewManager().getView(droneMarker);
            droneMarkerView.setRotation((float)rotation);
        }
    }

    /**
     * Picks the icon for the current halo level. Called after the level changes.
     */
    private void updateDroneMarkerIcon() {
        if (droneMarker != null) {
            droneMarker.setIcon(getDroneIcon());
        }
    }

    /**
     * Places an arrow-and-home icon on the small map's edge, pointing toward home, when home is
     * outside the view. It is hidden when maximized or when home is on screen. Nothing happens
     * before a home position is known, and the indicator view and its size are looked up on first
     * use.
     */
    private void updateOffScreenHomeIcon() {
        if (lastDroneHomePosition == null) {
            return;
        }
        if (sideMapOffScreenHomeView == null) {
            sideMapOffScreenHomeView = (ImageView)activity.findViewById(R.id.hud_sidemap_offscreen_home);
            Drawable drawable = getDrawable(R.drawable.sidemap_home_circle_arrow_left);
            offScreenHomeSize = new int[] { drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() };
            sideMapOffScreenHomeView.setLayoutParams(new FrameLayout.LayoutParams(offScreenHomeSize[0], offScreenHomeSize[1]));
        }

        // Hide off-screen home icon in full screen
        if (isSidemapMaximized) {
            sideMapOffScreenHomeView.setVisibility(View.GONE);
            return;
        }

        // Show off-screen home icon in proper direction, clamped to the map's edges
        PointF homeScreenPos = sideMap.getProjection().toScreenLocation(lastDroneHomePosition);
        final int parentWidth = sideMapContainer.getWidth();
        final int parentHeight = sideMapContainer.getHeight();
        final int homeWidth = offScreenHomeSize[0];
        final int homeHeight = offScreenHomeSize[1];
        final int border = 10;
        final int homeDisplayHalfWidth = homeWidth / 2;
        final int homeDisplayHalfHeight = homeHeight / 2;
        PointF topLeft = new PointF(-homeDisplayHalfWidth, -homeDisplayHalfHeight);
        PointF bottomRight = new PointF(parentWidth + homeDisplayHalfWidth, parentHeight + homeDisplayHalfHeight);
        PointF mapCenter = new PointF(parentWidth/2.0f, parentHeight/2.0f);
        // Home counts as visible while its point is within half an icon beyond any edge, so the
        // indicator does not appear while home sits just past the edge.
        boolean homeIconHiddenX = homeScreenPos.x < topLeft.x || homeScreenPos.x > bottomRight.x;
        boolean homeIconHiddenY = homeScreenPos.y < topLeft.y || homeScreenPos.y > bottomRight.y;
        if (homeIconHiddenX || homeIconHiddenY) {
            float dx = homeScreenPos.x - mapCenter.x;
            float dy = homeScreenPos.y - mapCenter.y;
            // sx and sy give the offset from the centre in half-widths and half-heights. The
            // larger of the two, in absolute value, decides which edge the line from the centre to
            // home crosses first.
            float sx = dx / mapCenter.x;
            float sy = dy / mapCenter.y;
            int x;
            int y;
            OffScreenPointerDirection indicator;
            // Example for a 300×200 container with home at (600, 160): dx is 450, dy is 60 and sx
            // is 3, so |dy / sx| = 20 < 100 picks the right edge. Then y = 100 + 20 minus half the
            // icon height, and the pointer is RIGHT.
            if (sx != 0 && Math.abs(dy / sx) < mapCenter.y) {
                // Left or right side
                if (dx > 0) {
                    x = parentWidth - homeWidth - border;
                } else {
                    x = border;
                }
                // This is where the line to home meets the side edge, shifted up by half the icon
                // so the icon is centred there, then clamped inside the border. Clamping turns the
                // pointer diagonal, since home then lies beyond a corner.
                y = (int)(mapCenter.y + dy/Math.abs(sx)) - homeDisplayHalfHeight;
                final int bottom = parentHeight - homeHeight - border;
                if (y < border) {
                    y = border;
                    indicator = dx > 0 ? OffScreenPointerDirection.UP_RIGHT : OffScreenPointerDirection.UP_LEFT;
                } else if (y > bottom) {
                    y = bottom;
                    indicator = dx > 0 ? OffScreenPointerDirection.DOWN_RIGHT : OffScreenPointerDirection.DOWN_LEFT;
                } else {
                    indicator = dx > 0 ? OffScreenPointerDirection.RIGHT : OffScreenPointerDirection.LEFT;
                }
            } else {
                // Top or bottom side
                x = (int)(mapCenter.x + dx/Math.abs(sy)) - homeDisplayHalfWidth;
                // Top or bottom edge: the same logic mirrored, with x taken from where the line
                // meets the horizontal edge. This branch is also taken when sx is 0, that is, when
                // home is straight above or below the centre.
                if (dy > 0) {
                    y = parentHeight - homeHeight - border;
                } else {
                    y = border;
                }
                final int right = parentWidth - homeWidth - border;
                if (x < border) {
                    x = border;
                    indicator = dy > 0 ? OffScreenPointerDirection.DOWN_LEFT : OffScreenPointerDirection.UP_LEFT;
                } else if (x > right) {
                    x = right;
                    indicator = dy > 0 ? OffScreenPointerDirection.DOWN_RIGHT : OffScreenPointerDirection.UP_RIGHT;
                } else {
                    indicator = dy > 0 ? OffScreenPointerDirection.DOWN : OffScreenPointerDirection.UP;
                }
            }
            // Position is set with setX and setY in container pixels.
            sideMapOffScreenHomeView.setImageBitmap(getOffscreenHomeBitmap(indicator));
            sideMapOffScreenHomeView.setX(x);
            sideMapOffScreenHomeView.setY(y);
            sideMapOffScreenHomeView.setVisibility(View.VISIBLE);
        } else {
            sideMapOffScreenHomeView.setVisibility(View.GONE);
        }
    }

    /**
     * Each new trail segment gets fresh options in the same style, width 3 against width 2 for the
     * mission line.
     */
    private PolylineOptions createFlightPathLineOptions() {
        return new PolylineOptions()
                .width(3.0f)
                .color(activity.getResources().getColor(R.color.sidemap_flightpath));
    }

    private PolylineOptions createRTHPathLineOptions() {
        return new PolylineOptions()
                .width(2.0f)
                .color(ContextCompat.getColor(activity, R.color.sidemap_rthpath));
    }

    /**
     * Builds one icon per halo level, with the drone drawn centred on top of its halo. Each canvas
     * takes the larger of the two bitmaps in each dimension, so the drone and a halo of any scale
     * both fit.
     */
    private void createAllDroneIcons() {
        droneIcons = new Icon[1 + MAX_HALO_EXPANSIONS];

        Bitmap droneFigure = createBitmapFromDrawable(R.drawable.sidemap_drone, 1.0);

        // Cache halo-ized drone icons
        for (int iter = 0; iter <= MAX_HALO_EXPANSIONS; ++iter) {
            Bitmap droneHalo = createBitmapFromDrawable(R.drawable.sidemap_drone_halo, Math.pow(HALO_EXPANSION_MULTIPLIER, iter));
            double combinedBitmapWidth = Math.max(droneFigure.getWidth(), droneHalo.getWidth());
            double combinedBitmapHeight = Math.max(droneFigure.getHeight(), droneHalo.getHeight());
            Bitmap combinedBitmap = Bitmap.createBitmap((int)combinedBitmapWidth, (int)combinedBitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(combinedBitmap);
            canvas.drawBitmap(droneHalo, (int) ((combinedBitmapWidth - droneHalo.getWidth()) / 2.0), (int) ((combinedBitmapHeight - droneHalo.getHeight()) / 2.0), null);
            canvas.drawBitmap(droneFigure, (int) ((combinedBitmapWidth - droneFigure.getWidth()) / 2.0), (int) ((combinedBitmapHeight - droneFigure.getHeight()) / 2.0), null);
            droneIcons[iter] = iconFactory.fromBitmap(combinedBitmap);
        }
    }

    private Drawable getDrawable(int resourceId) {
        return activity.getResources().getDrawable(resourceId);
    }

    /**
     * Renders a drawable at scale times its intrinsic size, truncated to whole pixels; for
     * example, a 40 px halo at 1.8 gives 72 px.
     */
    private Bitmap createBitmapFromDrawable(int resourceId, double scale) {
        Drawable drawable = getDrawable(resourceId);
        int width = (int)(drawable.getIntrinsicWidth() * scale);
        int height = (int)(drawable.getIntrinsicHeight() * scale);
        drawable.setBounds(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Depends on droneHaloExpansionLevel staying within 0 to MAX_HALO_EXPANSIONS, and on
     * droneIcons not yet being cleared by onDestroy.
     */
    private Icon getDroneIcon() {
        return droneIcons[droneHaloExpansionLevel];
    }

    /**
     * Each direction is a clockwise rotation of the left-pointing arrow drawable in 45 degree
     * steps: 90 turns it to point up and 180 to point right.
     */
    private enum OffScreenPointerDirection {
        LEFT(0), UP_LEFT(45), UP(90), UP_RIGHT(135),
        RIGHT(180), DOWN_RIGHT(225), DOWN(270), DOWN_LEFT(315);

        public final float rotationDegreesFromLeft;

        private OffScreenPointerDirection(float rotationDegreesFromLeft) {
            this.rotationDegreesFromLeft = rotationDegreesFromLeft;
        }
    }

    /**
     * The arrow is rotated about its centre and the home drawable is drawn upright on top, scaled
     * to the arrow's size. save and restore keep the rotation off the home drawable.
     */
    private Bitmap getOffscreenHomeBitmap(OffScreenPointerDirection arrowDirection) {
        Bitmap bitmap = offScreenHomeBitmaps.get(arrowDirection);
        if (bitmap == null) {
            Bitmap arrow = createBitmapFromDrawable(R.drawable.sidemap_home_circle_arrow_left, 1.0);
            Drawable homeIcon = getDrawable(R.drawable.sidemap_home);
            int width = arrow.getWidth();
            int height = arrow.getHeight();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.save();
            float px = width/2.0f;
            float py = height/2.0f;
            canvas.rotate(arrowDirection.rotationDegreesFromLeft, px, py);
            canvas.drawBitmap(arrow, 0, 0, null);
            canvas.restore();
            homeIcon.setBounds(0, 0, width, height);
            homeIcon.draw(canvas);
            offScreenHomeBitmaps.put(arrowDirection, bitmap);
        }
        return bitmap;
    }

    /**
     * A press on the handle starts a platform drag with an empty clip, a blank shadow and the
     * handle as local state. The drag listener on the root view then does the resizing. Other
     * actions are not consumed.
     */
    private class ResizeHandleTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean consumed = false;
            final int action = MotionEventCompat.getActionMasked(motionEvent);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    ClipData clipData = ClipData.newPlainText("", "");
                    View dummyView = new View(activity);
                    View.DragShadowBuilder dsb = new View.DragShadowBuilder(dummyView);
                    view.startDrag(clipData, dsb, view, 0);
                    consumed = true;
                    break;
            }
            return consumed;
        }
    }

    /**
     * Resizes during a drag relative to the width at drag start, and watches the maximize
     * threshold. Crossing it either way plays a 200 ms overlay animation between the container's
     * bounds and the full screen.
     */
    private class ResizeHandleDragListener implements View.OnDragListener, Animator.AnimatorListener {

        /**
         * True while the dragged width is past maximizingThresholdWidth. It is checked at drag end
         * to decide whether to toggle.
         */
        private boolean hasPassedMaximizingThreshold = false;
        private float startX;
        private int currentWidth;
        private int startWidth;
        @Override
        public boolean onDrag(View v, DragEvent e) {
            switch (e.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // startX is in root-view coordinates, so the later dx is the finger's travel
                    // across the screen.
                    startX = e.getX();
                    ViewGroup.LayoutParams params = sideMapContainer.getLayoutParams();
                    startWidth = params.width;
                    if (isSidemapMaximized) {
                        sideMapContainer.setBackgroundResource(R.drawable.sidemap_background_active_ismaximized);
                    } else {
                        sideMapContainer.setBackgroundResource(R.drawable.sidemap_background_active);
                    }
                    resizeHandle.setImageResource(R.drawable.sidemap_resize_handle_active);
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    final float dx = e.getX() - startX;
                    // The raw width is compared with the threshold even though SizeController
                    // clamps the layout to maxWidth. The map therefore stops growing at 45% of the
                    // screen width while the threshold still triggers at 55%.
                    currentWidth = startWidth + (int)dx;
                    sideMapSizeController.updateSizeWithWidth(currentWidth);
                    boolean isPastMaximizingThreshold = currentWidth > sideMapSizeController.maximizingThresholdWidth;
                    if (hasPassedMaximizingThreshold != isPastMaximizingThreshold) {
                        hasPassedMaximizingThreshold = isPastMaximizingThreshold;
                        resizeMaximizeOverlay.clearAnimation();
                        resizeMaximizeOverlay.setVisibility(View.VISIBLE);
                        // Index 0 fits the overlay to the container's current bounds and index 1
                        // is full screen. Moving past the threshold animates from 0 to 1, and
                        // moving back animates from 1 to 0. For example, an 864 px wide map on a
                        // 1920 px screen gives a starting scaleX of 0.45.
                        final float[] scaleX = { (float)sideMapContainer.getWidth() / sideMapSizeController.fullWidth, 1 };
                        final float[] scaleY = { (float)sideMapContainer.getHeight() / sideMapSizeController.fullHeight, 1 };
                        final float[] xPos = { sideMapContainer.getX(), 0f };
                        final float[] yPos = { sideMapContainer.getY(), 0f };
                        final int initial = isPastMaximizingThreshold ? 0 : 1;
                        final int end = isPastMaximizingThreshold ? 1 : 0;
                        resizeMaximizeOverlay.setScaleX(scaleX[initial]);
                        resizeMaximizeOverlay.setScaleY(scaleY[initial]);
                        resizeMaximizeOverlay.setTranslationX(xPos[initial]);
                        resizeMaximizeOverlay.setTranslationY(yPos[initial]);
                        resizeMaximizeOverlay.animate().scaleX(scaleX[end]).scaleY(scaleY[end])
                                .translationX(xPos[end]).translationY(yPos[end]).setDuration(200)
                                .setListener(this).start();
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // On release past the threshold, the container is first put back to its
                    // pre-drag size so the swapped-in small view has its normal size; then the map
                    // is toggled. A release below the threshold keeps the dragged, clamped size.
                    if (hasPassedMaximizingThreshold) {
                        sideMapSizeController.updateSizeWithWidth(startWidth);
                        toggleMapSize();
                        hasPassedMaximizingThreshold = false;
                    }
                    if (isSidemapMaximized) {
                        // Recomputed because the container may have a new size after the drag.
                        updateMinimizedFPVScaling();
                        sideMapContainer.setBackgroundResource(R.drawable.sidemap_background_ismaximized);
                    } else {
                        sideMapContainer.setBackgroundResource(R.drawable.sidemap_background);
                    }
                    resizeHandle.setImageResource(R.drawable.sidemap_resize_handle);
                    resizeMaximizeOverlay.clearAnimation();
                    resizeMaximizeOverlay.setVisibility(View.GONE);
                    updateVisibleBounds();
                    break;

            }
            return true;
        }

        // Animator overrides
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Once the animation ends or is cancelled, the overlay stays visible only if the drag
            // is still past the threshold, so a shrink-back animation ends with it hidden.
            updateMaximizeOverlayVisiblity();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            updateMaximizeOverlayVisiblity();
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        private void updateMaximizeOverlayVisiblity() {
            resizeMaximizeOverlay.setVisibility(hasPassedMaximizingThreshold ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sizes are fractions of the screen width read at creation. On a 1920 px wide screen this
     * gives default 672, max 864, min 384 and threshold 1056 px.
     */
    private class SizeController {
        public final int defaultWidth;
        public final int maxWidth;
        public final int minWidth;
        public final int maximizingThresholdWidth;
        public final int fullWidth;
        public final int fullHeight;
        public final float defaultWidthDp;

        public SizeController() {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            defaultWidth = 35 * dm.widthPixels / 100;
            maxWidth = 45 * dm.widthPixels / 100;
            minWidth = 20 * dm.widthPixels / 100;
            maximizingThresholdWidth = 55 * dm.widthPixels / 100;
            fullWidth = dm.widthPixels;
            fullHeight = dm.heightPixels;
            // The default width in dp feeds the telemetry zoom; for example, 672 px at density 3
            // is 224 dp.
            defaultWidthDp = defaultWidth / dm.density;
        }

        /**
         * Clamps the width to the min to max range and sets the height to two thirds of it, so 672
         * wide gives 448 high. It then stores and reports the size and, after the next layout,
         * hands the container to the GL renderer.
         */
        public void updateSizeWithWidth(int width) {
            width = Math.max(minWidth, Math.min(width, maxWidth));
            RelativeLayout.LayoutParams sideMapLayoutParams = (RelativeLayout.LayoutParams) sideMapContainer.getLayoutParams();
            sideMapLayoutParams.width = width;
            sideMapLayoutParams.height = width * 2 / 3;
            sideMapContainer.setLayoutParams(sideMapLayoutParams);

            mostRecentSidemapWidth = sideMapLayoutParams.width;
            mostRecentSidemapHeight = sideMapLayoutParams.height;
            if (sidemapSizeUpdateListener != null) {
                sidemapSizeUpdateListener.onSizeChanged(sideMapLayoutParams.width, sideMapLayoutParams.height);
            }

            // Tell GL renderer the size of the UI element
            final ViewTreeObserver sideMapContainerParentViewTreeObserver = ((ViewGroup)sideMapContainer.getParent()).getViewTreeObserver();
            sideMapContainerParentViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { @Override @SuppressWarnings("deprecation") public void onGlobalLayout() {
                // The listener removes itself on its first call, so it fires once per size change.
                // isAlive guards against using an observer that is no longer valid.
                if (sideMapContainerParentViewTreeObserver.isAlive()) {
                    sideMapContainerParentViewTreeObserver.removeOnGlobalLayoutListener(this);
                    activity.getGLRenderer().updateUIElement(2, sideMapContainer);
                }
            }});
        }
    }

    /**
     * Replays the last size at once, so a listener set after onCreate does not wait for the next
     * resize. Passing null just clears the listener.
     */
    public void setSidemapSizeUpdateListener(SidemapSizeUpdateListener sidemapSizeUpdateListener) {
        this.sidemapSizeUpdateListener = sidemapSizeUpdateListener;
        if (this.sidemapSizeUpdateListener != null) {
            this.sidemapSizeUpdateListener.onSizeChanged(mostRecentSidemapWidth, mostRecentSidemapHeight);
        }
    }

    /**
     * Draws the mission's path as one polyline after removing any previous one. Without a ready
     * map nothing is drawn here, and the map-ready callback draws the executing mission later.
     */
    private void renderFlightMission(FlightMission flightMission) {
        if (sideMap != null) {
            unrenderFlightMission();
            PolylineOptions flightPathPolylineOptions = new PolylineOptions()
                    .width(2.0f)
                    .color(ContextCompat.getColor(activity, R.color.autoflight_flight_path_not_validated));
            for (Location3D fpc : flightMission.getFlightPath().getPathCoordinates()) {
                flightPathPolylineOptions.add(new LatLng(fpc.getLatitude(), fpc.getLongitude(), fpc.getAltitude()));
            }
            executingFlightPathPolyline = sideMap.addPolyline(flightPathPolylineOptions);
        }
    }

    /**
     * Does nothing when no mission path is drawn, so stop events and re-renders can call it
     * repeatedly.
     */
    private void unrenderFlightMission() {
        if (executingFlightPathPolyline != null) {
            executingFlightPathPolyline.remove();
            executingFlightPathPolyline = null;
        }
    }
}
