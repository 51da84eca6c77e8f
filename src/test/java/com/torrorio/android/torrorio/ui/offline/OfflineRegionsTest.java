/*
 * Drives the home map's offline panel through a whole region lifecycle. The region is created from
 * the visible map bounds, its download is awaited, and its row is checked. Buildings are then read
 * with the server stopped, and finally the region is deleted. mapOf gets the MapboxMap by a
 * depth-first search for the MapView, and every test needs it before moving the camera. Other
 * tests check that a zoomed-out map can't be saved, and that deleting one region keeps the tiles
 * it shares with another.
 */
package com.torrorio.android.torrorio.ui.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.torrorio.android.torrorio.BackendTest;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.TestSupport;
import com.torrorio.android.torrorio.data.TileNormalizerFactory;
import com.torrorio.android.torrorio.data.building.BuildingCellTileDataProviderFactory;
import com.torrorio.android.torrorio.data.nano.Building;
import com.torrorio.android.torrorio.data.nano.BuildingCell;
import com.torrorio.android.torrorio.data.offline.OfflineManager;
import com.torrorio.android.torrorio.data.offline.OfflineTileDataProvider;
import com.torrorio.android.torrorio.data.offline.Region;
import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;
import com.torrorio.android.torrorio.utils.TileUtils;
import com.torrorio.hive.Area;
import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import server.ReplacementServer;
import server.Store;

/**
 * The offline button of the home map: save the visible map as a region, which downloads, is listed
 * and serves the HUD's tiles without the server, then delete it; a map wider than the limit can't
 * be saved.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineRegionsTest extends BackendTest {
    @Test
    public void regionOfTheVisibleMapIsDownloadedListedAndDeleted() {
        // The building's four corners span latitudes 37.5600 to 37.5601 and longitudes -122.2500
        // to -122.2498, around the camera target used below.
        String buildingId = Store.seedBuilding("Pier Shed", 8, new double[] {37.5600, -122.2500},
                new double[] {37.5601, -122.2500}, new double[] {37.5601, -122.2498}, new double[] {37.5600, -122.2498});
        WaypointActivity activity = Robolectric.buildActivity(WaypointActivity.class).setup().get();
        MapboxMap map = mapOf(activity);
        // At zoom 16 the visible area is small enough to be saved; the second test uses zoom 12 to
        // go over the limit.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.5600, -122.2500), 16));
        OfflineRegionsView regionsView = (OfflineRegionsView) activity.findViewById(R.id.waypoint_waypoint_offline_regions_view);
        OfflineRegionCreateView createView = (OfflineRegionCreateView) activity.findViewById(R.id.waypoint_waypoint_offline_region_create_view);

        activity.findViewById(R.id.waypoint_waypoint_offline_button).performClick();
        // With no saved regions, the panel shows its empty view.
        assertEquals(View.VISIBLE, regionsView.noneView.getVisibility());
        regionsView.createButton.performClick();
        assertEquals(View.VISIBLE, createView.getVisibility());
        // The error view stays hidden when the visible map is within the limit.
        assertEquals(View.INVISIBLE, createView.errorView.getVisibility());
        createView.createButton.performClick();

        assertEquals(View.VISIBLE, regionsView.listView.getVisibility());
        assertEquals(1, regionsView.listView.getAdapter().getCount());
        final Region region = (Region) regionsView.listView.getAdapter().getItem(0);
        // Bounds are compared by their toString form; the region must cover exactly what the
        // camera shows.
        assertEquals(map.getProjection().getVisibleRegion().latLngBounds.toString(), region.getBounds().toString());
        // A non-null last update time marks the end of the download.
        TestSupport.waitFor("the region's download", () -> region.getDownloadStatus().getLastUpdated() != null);
        assertFalse(region.getDownloadStatus().hasError());
        View row = regionsView.listView.getAdapter().getView(0, null, regionsView.listView);
        assertEquals(region.getName(), ((TextView) row.findViewById(R.id.offline_region_list_entry_view_name)).getText().toString());
        assertNotEquals("", ((TextView) row.findViewById(R.id.offline_region_list_entry_view_about)).getText().toString());

        // With the server stopped, any building data can only come from the region just
        // downloaded.
        ReplacementServer.stop();
        try {
            // The point 37.56005, -122.2499 lies inside the seeded footprint, so its building
            // should be found offline.
            assertTrue(buildingIds(new com.torrorio.hive.Location(37.56005, -122.2499)).contains(buildingId));
        } finally {
            // Restarting in finally leaves the server up for the rest of the test even if the
            // assertion fails.
            ReplacementServer.start();
        }

        row.findViewById(R.id.offline_region_list_entry_view_delete).performClick();
        // Deleting asks for confirmation; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the deletion's posted work before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, regionsView.listView.getAdapter().getCount());
        assertEquals(View.VISIBLE, regionsView.noneView.getVisibility());
    }

    @Test
    public void mapWiderThanTheLimitCantBeSaved() {
        WaypointActivity activity = Robolectric.buildActivity(WaypointActivity.class).setup().get();
        // Zoom 12 is four levels out from 16, so the visible span is 16 times as wide and goes
        // over the limit.
        mapOf(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.5600, -122.2500), 12));
        OfflineRegionCreateView createView = (OfflineRegionCreateView) activity.findViewById(R.id.waypoint_waypoint_offline_region_create_view);

        activity.findViewById(R.id.waypoint_waypoint_offline_button).performClick();
        ((OfflineRegionsView) activity.findViewById(R.id.waypoint_waypoint_offline_regions_view)).createButton.performClick();

        assertEquals(View.VISIBLE, createView.errorView.getVisibility());
        // The create button is disabled, so nothing can be saved.
        assertFalse(createView.createButton.isEnabled());
    }

    @Test
    public void deletingARegionKeepsTheTilesAnotherRegionCovers() {
        // The west box spans -122.2460 to -122.2430 and the east box -122.2440 to -122.2410, so
        // the two overlap between -122.2440 and -122.2430.
        LatLngBounds westBounds = new LatLngBounds.Builder().include(new LatLng(37.5800, -122.2460)).include(new LatLng(37.5815, -122.2430)).build();
        LatLngBounds eastBounds = new LatLngBounds.Builder().include(new LatLng(37.5800, -122.2440)).include(new LatLng(37.5815, -122.2410)).build();
        OfflineManager.getInstance().createRegion(westBounds);
        OfflineManager.getInstance().createRegion(eastBounds);
        // The test takes index 0 as west and index 1 as east, which is the order they were created
        // in.
        final List<Region> regions = OfflineManager.getInstance().getRegions();
        TestSupport.waitFor("both downloads", () -> regions.get(0).getDownloadStatus().getLastUpdated() != null
                && regions.get(1).getDownloadStatus().getLastUpdated() != null);
        final OfflineTileDataProvider<BuildingCell> store = BuildingCellTileDataProviderFactory.getInstance().getOfflineTileDataProvider();
        Collection<Tile> eastTiles = TileUtils.getNormalizedCoverageTiles(eastBounds, TileNormalizerFactory.getInstance().getTileNormalizer());
        final List<Tile> westOnlyTiles = new ArrayList<>(TileUtils.getNormalizedCoverageTiles(westBounds, TileNormalizerFactory.getInstance().getTileNormalizer()));
        // Removing the east tiles leaves only the tiles that no other region covers.
        westOnlyTiles.removeAll(eastTiles);
        // A non-empty list ensures the removal check below tests something.
        assertFalse(westOnlyTiles.isEmpty());

        regions.get(0).delete();
        // The wait polls the first west-only tile, and the loop below then checks all of them.
        TestSupport.waitFor("the west tiles' removal", () -> store.getTileDataAge(westOnlyTiles.get(0)) == OfflineTileDataProvider.TILE_DATA_DOES_NOT_EXIST);

        for (Tile tile : westOnlyTiles) {
            assertEquals(OfflineTileDataProvider.TILE_DATA_DOES_NOT_EXIST, store.getTileDataAge(tile));
        }
        // East tiles, including those shared with the west box, must still be stored.
        for (Tile tile : eastTiles) {
            assertNotEquals(OfflineTileDataProvider.TILE_DATA_DOES_NOT_EXIST, store.getTileDataAge(tile));
        }
        // Deletes the east region so its tiles do not remain for later tests.
        regions.get(1).delete();
    }

    /**
     * Asks the building tile provider for a tile made from Area.areaWithCenter(location, 10) at
     * the default resolution, and gathers the id of every building in every cell.
     */
    private static Set<String> buildingIds(com.torrorio.hive.Location location) {
        Set<String> ids = new HashSet<>();
        TileData<BuildingCell> data = BuildingCellTileDataProviderFactory.getInstance().getTileDataProvider()
                .provideTileData(new Tile(Area.areaWithCenter(location, 10), TileUtils.getDefaultTileResolution()));
        for (BuildingCell cell : data.getAllData()) {
            for (Building building : cell.buildings) {
                ids.add(building.id);
            }
        }
        return ids;
    }

    /**
     * getMapAsync only delivers its callback through the main looper, so the looper is idled
     * before the map is read; the result is null if no callback ran.
     */
    private static MapboxMap mapOf(WaypointActivity activity) {
        final AtomicReference<MapboxMap> map = new AtomicReference<>();
        findMapView(activity.getWindow().getDecorView()).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                map.set(mapboxMap);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map.get();
    }

    /**
     * Depth-first search from the given view that returns the first MapView found, or null when
     * the tree has none.
     */
    private static MapView findMapView(View view) {
        if (view instanceof MapView) {
            return (MapView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MapView mapView = findMapView(((ViewGroup) view).getChildAt(i));
                if (mapView != null) {
                    return mapView;
                }
            }
        }
        return null;
    }
}
