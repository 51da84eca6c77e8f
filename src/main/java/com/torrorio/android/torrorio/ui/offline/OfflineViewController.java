/*
 * Drives the offline-map panels on the waypoint screen as three states: nothing shown, the region
 * list, or the create panel. setState is the entry point; it slides the list and create panels in
 * or out and fades the other screen controls. getState reads the state back from panel visibility
 * plus the hiding flags, so no separate state field is kept. Map camera changes re-check whether
 * the visible area is small enough to save, and offline manager callbacks, posted to the UI
 * thread, refresh the list. The activity must forward onCreate, onSaveInstanceState, onBackPressed
 * and onDestroy.
 */
package com.torrorio.android.torrorio.ui.offline;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.offline.OfflineManager;
import com.torrorio.android.torrorio.data.offline.Region;
import com.torrorio.android.torrorio.ui.waypoint.HMMapboxMapController;
import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;
import com.torrorio.hive.Location;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class OfflineViewController implements HMMapboxMapController.Listener, OfflineManager.Listener {

    /**
     * Bundle key under which the current state is saved across recreation.
     */
    private final static String STATE_KEY = "OfflineViewControllerState";

    /**
     * State codes are persisted as ints in the bundle, so their values must stay stable.
     */
    private final static int NOTHING_STATE = 0;
    private final static int LIST_STATE = 1;
    private final static int CREATE_STATE = 2;

    private final WaypointActivity activity;
    private final HMMapboxMapController mapController;
    private final OfflineManager offlineManager;

    /**
     * Controls that fade out whenever either panel is open; the offline button itself is among
     * them.
     */
    private final View[] viewsToHide;
    private final View offlineButton;
    private final OfflineRegionsView offlineRegionsView;
    private final OfflineRegionListAdapter offlineRegionListAdapter;
    private final OfflineRegionCreateView offlineRegionCreateView;

    private final static long ANIMATION_DURATION = 500;

    // True while the create panel slides out; it stays visible until the end action.
    private boolean createViewHiding;
    /**
     * Plays the same role as createViewHiding, but for the list panel.
     */
    private boolean listViewHiding;

    // Largest extent of the visible map that may be saved as an offline region.
    private final static double MAXIMUM_MAP_SIZE_METERS = 3500;

    public OfflineViewController(final WaypointActivity activity, final HMMapboxMapController mapController) {
        this.activity = activity;
        this.mapController = mapController;
        // Both listener registrations are undone only in onDestroy, so the activity must call it.
        this.mapController.addListener(this);

        offlineManager = OfflineManager.getInstance();
        offlineManager.addListener(this);

        offlineButton = activity.findViewById(R.id.waypoint_waypoint_offline_button);
        offlineRegionsView = (OfflineRegionsView) activity.findViewById(R.id.waypoint_waypoint_offline_regions_view);
        offlineRegionListAdapter = new OfflineRegionListAdapter(activity);
        offlineRegionCreateView = (OfflineRegionCreateView) activity.findViewById(R.id.waypoint_waypoint_offline_region_create_view);

        viewsToHide = new View[]{
                activity.findViewById(R.id.waypoint_waypoint_connect_drone_text),
                activity.findViewById(R.id.waypoint_waypoint_fly_button),
                activity.findViewById(R.id.waypoint_waypoint_search_panel),
                activity.findViewById(R.id.waypoint_waypoint_offline_button)
        };

        offlineButton.setVisibility(View.VISIBLE);
        offlineButton.setSelected(true);
        offlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setState(LIST_STATE, true);
            }
        });

        offlineRegionsView.listView.setAdapter(offlineRegionListAdapter);
        offlineRegionsView.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(NOTHING_STATE, true);
            }
        });
        offlineRegionsView.createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(CREATE_STATE, true);
            }
        });

        offlineRegionCreateView.createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                createRegion();
            }
        });

        // The initial fill makes the list and the create error match current data before any
        // callback or camera move arrives.
        updateList();
        updateCreateErrorState();
    }

    public void onCreate(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            int state = savedInstanceState.getInt(STATE_KEY, NOTHING_STATE);
            // The state is restored without animation, so panels appear already in place.
            setState(state, false);
        }
    }

    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // A panel still sliding out counts as closed, so saving during that animation records the
        // target state.
        savedInstanceState.putInt(STATE_KEY, getState());
    }

    public boolean isVisible() {
        return getState() != NOTHING_STATE ;
    }

    private int getState() {
        // The create panel is checked before the list, so the create state wins if both count as
        // shown.
        if (offlineRegionCreateView.getVisibility() == View.VISIBLE && !createViewHiding) {
            return CREATE_STATE;
        } else if (offlineRegionsView.getVisibility() == View.VISIBLE && !listViewHiding) {
            return LIST_STATE;
        } else {
            return NOTHING_STATE;
        }
    }

    private void setState(final int state, final boolean animated) {
        // Every call explicitly shows or hides each panel, so any state can follow any other. For
        // example, CREATE hides the list and fades out the other controls.
        if (state == CREATE_STATE) {
            showCreateView(animated);
        } else {
            hideCreateView(animated);
        }

        if (state == LIST_STATE) {
            showView(animated);
        } else {
            hideView(animated);
        }

        // The other controls are visible only in the nothing state.
        setViewsToHideVisibility(state == NOTHING_STATE ? View.VISIBLE : View.INVISIBLE, animated);
    }

    public boolean onBackPressed() {
        int state = getState();
        // Back steps from create to list and from list to nothing. It returns false when no panel
        // is open, so the activity handles back itself.
        if (state == CREATE_STATE) {
            setState(LIST_STATE, true);
            return true;
        } else if (state == LIST_STATE) {
            setState(NOTHING_STATE, true);
            return true;
        } else {
            return false;
        }
    }

    public void onDestroy() {
        mapController.removeListener(this);
        offlineManager.removeListener(this);
    }

    private void setViewsToHideVisibility(final int visibility, final boolean animated) {
        final boolean goingVisible = visibility == View.VISIBLE;
        float startAlpha = goingVisible ? 0 : 1;
        float endAlpha = goingVisible ? 1 : 0;

        // When animated, alpha jumps to the start value. Views that are becoming visible are shown
        // before the fade so it can be seen, while hiding views turn invisible only in the end
        // action so they fade out first.
        for (final View view : viewsToHide) {
            if (animated) {
                view.clearAnimation();
                view.setAlpha(startAlpha);
                if (goingVisible) view.setVisibility(visibility);
                view.animate()
                        .alpha(endAlpha)
                        .setDuration(ANIMATION_DURATION)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                view.setVisibility(visibility);
                            }
                        });
            } else {
                view.setVisibility(visibility);
            }
        }
    }

    private void showView(final boolean animated) {
        // Rows are refreshed before the slide so the list appears with current data.
        updateList();

        offlineRegionsView.clearAnimation();
        // Reset before the slide, so getState reports the list as shown from this point on.
        listViewHiding = false;
        if (animated) {
            // The panel starts one height above its resting place and slides down to 0; with a
            // height of 600 px it moves from -600 to 0 over 500 ms. Before layout the height is 0,
            // so the panel simply appears.
            offlineRegionsView.setTranslationY(-offlineRegionsView.getHeight());
            offlineRegionsView.animate()
                    .translationY(0).setDuration(ANIMATION_DURATION)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        } else {
            offlineRegionsView.setTranslationY(0);
        }
        offlineRegionsView.setVisibility(View.VISIBLE);
    }

    private void hideView(final boolean animated) {
        offlineRegionsView.clearAnimation();
        if (animated) {
            // The flag is set only on the animated path; the unanimated path hides at once and
            // needs no flag.
            listViewHiding = true;
            offlineRegionsView.animate()
                    .translationY(-offlineRegionsView.getHeight()).setDuration(ANIMATION_DURATION)
                    .setInterpolator(new AccelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            offlineRegionsView.setVisibility(View.INVISIBLE);
                        }
                    }).start();
        } else {
            offlineRegionsView.setVisibility(View.INVISIBLE);
        }
    }

    private void updateList() {
        // Exactly one of the list and the empty-state view is shown, chosen by whether the manager
        // has any regions.
        boolean hasRegions = offlineManager.getRegions().size() > 0;

        offlineRegionsView.listView.setVisibility(hasRegions ? View.VISIBLE : View.GONE);
        offlineRegionsView.noneView.setVisibility(hasRegions ? View.GONE : View.VISIBLE);

        offlineRegionListAdapter.updateRegions(offlineManager.getRegions());
    }

    private void showCreateView(boolean animated) {
        offlineRegionCreateView.clearAnimation();
        createViewHiding = false;
        if (animated) {
            // The create panel slides up from below by its own height, mirroring the list, which
            // drops from above.
            offlineRegionCreateView.setTranslationY(offlineRegionCreateView.getHeight());
            offlineRegionCreateView.animate()
                    .translationY(0).setDuration(ANIMATION_DURATION)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
        offlineRegionCreateView.setVisibility(View.VISIBLE);
    }

    private void hideCreateView(boolean animated) {
        offlineRegionCreateView.clearAnimation();
        if (animated) {
            createViewHiding = true;
            offlineRegionCreateView.animate()
                    .translationY(offlineRegionCreateView.getHeight()).setDuration(ANIMATION_DURATION)
                    .setInterpolator(new AccelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            offlineRegionCreateView.setVisibility(View.INVISIBLE);
                        }
                    }).start();
        } else {
            offlineRegionCreateView.setVisibility(View.INVISIBLE);
        }
    }

    private void updateCreateErrorState() {
        // On null bounds the current error state is left as it is.
        LatLngBounds bounds = mapController.getBounds();
        if (bounds != null) {
            Location southWest = new Location(bounds.getLatSouth(), bounds.getLonWest());
            Location northEast = new Location(bounds.getLatNorth(), bounds.getLonEast());

            double maxDistance = 0;

            // The largest of the corner-to-corner deltas is taken, with the horizontal one
            // measured from each corner. A view 4000 m wide and 2000 m tall gives 4000, which is
            // above the 3500 m limit, so create is disabled and the error is shown.
            maxDistance = Math.max(maxDistance, southWest.getHorizontalDeltaInMeters(northEast));
            maxDistance = Math.max(maxDistance, southWest.getVerticalDeltaInMeters(northEast));
            maxDistance = Math.max(maxDistance, northEast.getHorizontalDeltaInMeters(southWest));

            if (maxDistance > MAXIMUM_MAP_SIZE_METERS) {
                offlineRegionCreateView.errorView.setVisibility(View.VISIBLE);
                offlineRegionCreateView.createButton.setEnabled(false);
            } else {
                // INVISIBLE rather than GONE keeps the panel's layout size fixed as the error
                // toggles.
                offlineRegionCreateView.errorView.setVisibility(View.INVISIBLE);
                offlineRegionCreateView.createButton.setEnabled(true);
            }
        }
    }

    private void createRegion() {
        LatLngBounds bounds = mapController.getBounds();
        if (bounds != null) {
            offlineManager.createRegion(bounds);
            // Switching to the list also re-reads the manager's regions through showView.
            setState(LIST_STATE, true);
        }
    }

    @Override
    public void onMapCameraChanged() {
        // Keeps the create button's enabled state matched to the current map extent, even while
        // the create panel is hidden.
        updateCreateErrorState();
    }

    @Override
    public void offlineRegionAdded(final Region region) {
        // Manager callbacks may arrive off the UI thread, so the view work is posted to it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateList();
            }
        });
    }

    @Override
    public void offlineRegionRemoved(final Region region) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateList();
            }
        });
    }

    @Override
    public void offlineRegionChanged(final Region region) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the changed row is rebound, avoiding a full list refresh for each change.
                offlineRegionListAdapter.updateRegion(region, offlineRegionsView.listView);
            }
        });
    }
}
