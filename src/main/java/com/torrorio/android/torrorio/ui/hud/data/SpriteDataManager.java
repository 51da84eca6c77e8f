/*
 * Gathers the buildings, places and waypoints within HUD_RADIUS of a location and hands them to a
 * callback as sprites. Each request posts one tile fetch to each of three fetch handlers. The
 * three fetches share a SpriteTileDataSet, and the last to finish queues processTileData on the
 * processing handler, which builds the sprites and calls the callback from there. A new request
 * drops queued fetches from the previous one, and clearPending drops queued fetches and
 * processing, but neither stops a task that is already running.
 */
package com.torrorio.android.torrorio.ui.hud.data;

import android.os.Handler;

import com.torrorio.android.torrorio.data.building.BuildingCellTileDataProviderFactory;
import com.torrorio.android.torrorio.data.nano.Building;
import com.torrorio.android.torrorio.data.nano.BuildingCell;
import com.torrorio.android.torrorio.data.nano.Place;
import com.torrorio.android.torrorio.data.nano.PlaceCell;
import com.torrorio.android.torrorio.data.nano.Waypoint;
import com.torrorio.android.torrorio.data.nano.WaypointCell;
import com.torrorio.android.torrorio.data.place.PlaceCellTileDataProviderFactory;
import com.torrorio.android.torrorio.data.tiles.nano.Coordinate;
import com.torrorio.android.torrorio.data.waypoint.WaypointCellTileDataProviderFactory;
import com.torrorio.android.torrorio.utils.ThreadUtils;
import com.torrorio.android.torrorio.utils.TileUtils;
import com.torrorio.hive.Area;
import com.torrorio.hive.Location;
import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;
import com.torrorio.hive.TileDataProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class SpriteDataManager {
    /**
     * Radius in meters, used both for the fetched tile's size and in the place ranking.
     */
    public static final double HUD_RADIUS = 500.0;

    private final TileDataProvider<BuildingCell> buildingCellTileDataProvider = BuildingCellTileDataProviderFactory.getInstance().getTileDataProvider();
    private final TileDataProvider<PlaceCell> placeCellTileDataProvider = PlaceCellTileDataProviderFactory.getInstance().getTileDataProvider();
    private final TileDataProvider<WaypointCell> waypointCellTileDataProvider = WaypointCellTileDataProviderFactory.getInstance().getTileDataProvider();

    private final Handler buildingFetchHandler = ThreadUtils.createHandler("buildingFetchHandler");
    private final Handler placeFetchHandler = ThreadUtils.createHandler("placeFetchHandler");
    private final Handler waypointFetchHandler = ThreadUtils.createHandler("waypointFetchHandler");

    private final Handler processingHandler = ThreadUtils.createHandler("processingHandler");
    /**
     * Lets the fetch queues be cleared as a group; the processing handler is kept out so a new
     * request does not cancel it directly.
     */
    private final Handler[] fetchHandlers = new Handler[]{buildingFetchHandler, placeFetchHandler, waypointFetchHandler};

    public void clearPending() {
        for (Handler fetchHandler : fetchHandlers)
            fetchHandler.removeCallbacksAndMessages(null);
        processingHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns at once; the callback fires later on the processing handler, not on the caller's
     * thread. Only queued fetches are dropped, so a fetch from an earlier request that is already
     * running still completes into its own data set.
     */
    public void fetchSpriteData(final Location location, final FetchCallback callback) {
        for (Handler fetchHandler : fetchHandlers)
            fetchHandler.removeCallbacksAndMessages(null);

        final SpriteTileDataSet tileDataSet = new SpriteTileDataSet();
        // The Area gets a size of twice HUD_RADIUS and offsets of minus HUD_RADIUS; all three
        // providers receive this same tile.
        final Tile tile = new Tile(
                new Area(location, HUD_RADIUS * 2.0, -HUD_RADIUS, -HUD_RADIUS),
                TileUtils.getDefaultTileResolution());

        // Once all three fetches are done, the combined data is processed on the processing thread
        final Runnable onFetchComplete = new Runnable(){
            @Override
            public void run() {
                // Each fetch runs this after setting its flag, so only a call that sees all three
                // flags set goes on. Clearing the processing queue first means at most one
                // processing run stays queued, even if two fetches finish together or an older
                // request's run is still waiting.
                if (tileDataSet.isComplete()) {
                    processingHandler.removeCallbacksAndMessages(null);
                    processingHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            final SpriteData[] spriteDatas = processTileData(location, tileDataSet);
                            if (callback != null)
                                callback.onSpriteDataFetched(spriteDatas);
                        }
                    });
                }
            }};

        buildingFetchHandler.post(new Runnable() {
            @Override
            public void run() {
                // The data is stored before the volatile flag is set, so a thread that sees the
                // flag also sees the data. A null result is allowed and skipped during processing.
                tileDataSet.buildingCellTileData = buildingCellTileDataProvider.provideTileData(tile);
                tileDataSet.buildingFetchComplete = true;
                onFetchComplete.run();
            }
        });

        placeFetchHandler.post(new Runnable() {
            @Override
            public void run() {
                tileDataSet.placeCellTileData = placeCellTileDataProvider.provideTileData(tile);
                tileDataSet.placeFetchComplete = true;
                onFetchComplete.run();
            }
        });

        waypointFetchHandler.post(new Runnable() {
            @Override
            public void run() {
                tileDataSet.waypointCellTileData = waypointCellTileDataProvider.provideTileData(tile);
                tileDataSet.waypointFetchComplete = true;
                onFetchComplete.run();
            }
        });
    }

    /**
     * Buildings must be handled before places, because each place looks up its container building
     * by id in the map filled here; a missing or unknown id gives a null container. The output is
     * buildings first, then places, then waypoints. Null tile data and null cells are skipped. A
     * repeated building id adds two sprites, but the map keeps the later building.
     */
    private SpriteData[] processTileData(Location location, SpriteTileDataSet tileDataSet) {
        final Coordinate loadLocation = new Coordinate();
        loadLocation.latitude = location.getLatitude();
        loadLocation.longitude = location.getLongitude();

        final ArrayList<SpriteData> spriteDatas = new ArrayList<>();
        final HashMap<String, Building> buildings = new HashMap<>();
        if (tileDataSet.buildingCellTileData != null) {
            for (BuildingCell buildingCell : tileDataSet.buildingCellTileData) {
                if (buildingCell != null) {
                    for (Building building : buildingCell.buildings) {
                        spriteDatas.add(new BuildingSpriteData(building, loadLocation));
                        buildings.put(building.id, building);
                    }
                }
            }
        }
        if (tileDataSet.placeCellTileData != null) {
            for (PlaceCell placeCell : tileDataSet.placeCellTileData) {
                if (placeCell != null) {
                    for (Place place : placeCell.places)
                        spriteDatas.add(new PlaceSpriteData(place, loadLocation, buildings.get(place.containerBuildingId)));
                }
            }
        }
        if (tileDataSet.waypointCellTileData != null) {
            for (WaypointCell waypointCell : tileDataSet.waypointCellTileData) {
                if (waypointCell != null) {
                    for (Waypoint waypoint : waypointCell.waypoints)
                        spriteDatas.add(new WaypointSpriteData(waypoint, loadLocation));
                }
            }
        }
        return spriteDatas.toArray(new SpriteData[spriteDatas.size()]);
    }

    /**
     * One instance is shared by the three fetch runnables of a single request; the volatile flags
     * signal completion across their threads.
     */
    private static class SpriteTileDataSet {
        public volatile boolean buildingFetchComplete = false;
        public volatile boolean placeFetchComplete = false;
        public volatile boolean waypointFetchComplete = false;

        public TileData<BuildingCell> buildingCellTileData;
        public TileData<PlaceCell> placeCellTileData;
        public TileData<WaypointCell> waypointCellTileData;

        public boolean isComplete() {
            return buildingFetchComplete && placeFetchComplete && waypointFetchComplete;
        }
    }

    /**
     * Receives the sprites of one finished request, which may be an empty array.
     */
    public interface FetchCallback {
        void onSpriteDataFetched(SpriteData[] spriteDatas);
    }
}
