/*
 * Shows, as translucent red fill layers on a Mapbox side map, the terrain cover that reaches the
 * drone's current height. Bounds updates find coverage tiles not yet requested and, on a
 * background handler, load each tile's elevation data and turn it into a GeoJSON
 * FeatureCollection. That collection holds a floor rectangle plus one polygon feature per run of
 * one-unit altitude bands whose covered cells are identical, each tagged with start-range-index
 * and end-range-index. Back on the UI thread every tile gets its own source and fill layer.
 * Flying-state, altitude and home-location updates recompute one range index from the drone's
 * absolute height and push a filter selecting the matching band onto every tile layer.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;

import com.torrorio.android.torrorio.data.TileNormalizerFactory;
import com.torrorio.android.torrorio.data.elevation.ElevationTileDataProviderFactory;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.utils.LocationUtils;
import com.torrorio.android.torrorio.utils.PerformanceTimer;
import com.torrorio.android.torrorio.utils.ThreadUtils;
import com.torrorio.android.torrorio.utils.TileUtils;
import com.torrorio.hive.Area;
import com.torrorio.hive.Location;
import com.torrorio.hive.Tile;
import com.torrorio.hive.TileData;
import com.torrorio.hive.TileDataProvider;
import com.torrorio.hive.TileNormalizer;
import com.torrorio.hive.api.nano.Elevation;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Filter;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Draws the altitude obstruction layers on the side map.
 */
public class SideMapObstructionRenderer {
    /**
     * Width of one altitude band: range index r stands for cover heights from r up to r+1, so a
     * cover of 37.2 first drops out of the image at band 38.
     */
    private static final double ALTITUDE_RANGE_LENGTH = 1d;
    /**
     * Subtracted from the drone's absolute height before flooring to a band. A height of 100.3
     * gives floor(99.8) = 99, so cover at 99 or above is drawn; cover within 0.5 below the drone
     * or higher is always drawn, and cover up to 1.5 below may be.
     */
    private static final double BUFFER_HEIGHT = 0.5d;

    /**
     * Marching-squares codes: each corner flag below marks a filled pixel at that corner of a 2x2
     * square, and 15 means all four are set.
     */
    private static final int ALL_FULL = 15;
    /**
     * Shared by squares with no filled corner and by fully filled squares, since neither lies on
     * an outline; in the trace grid a 0 also marks a square already consumed.
     */
    private static final int NOT_AN_EDGE = 0;
    private static final int SOUTHWEST_CORNER = 1;
    private static final int SOUTHEAST_CORNER = 2;
    private static final int NORTHEAST_CORNER = 4;
    private static final int NORTHWEST_CORNER = 8;

    /**
     * Range index used when the drone is not flying or a height is unknown. A feature matches only
     * when its end-range-index exceeds the index, so band features then need cover near this
     * value. Its negation is the start index of each tile's floor feature, so the floor matches
     * every non-negative index below its end.
     */
    private static final int MAX_RANGE_INDEX = 100000;

    /**
     * Heading of one traced outline segment; a vertex is written only when the heading changes, so
     * a straight run of squares collapses to its two ends. UNKNOWN opens each trace and marks the
     * terminating square.
     */
    private enum Direction {
        UNKNOWN, NORTH, NORTHEAST, EAST, SOUTHEAST, SOUTH, SOUTHWEST, WEST, NORTHWEST
    }

    /**
     * Ground elevation at the home point, filled in asynchronously by updateHomeLocation and added
     * to the altitude from takeoff to get the drone's absolute height.
     */
    private double homeElevationGround = DjiTelemetryPanel.NO_DATA_VALUE;
    /**
     * Latest altitude relative to the takeoff point, stored as received.
     */
    private double lastDroneAltitude = DjiTelemetryPanel.NO_DATA_VALUE;
    private boolean droneIsFlying;

    /**
     * Last bounds narrow enough to load tiles for; wider bounds leave it unchanged.
     */
    private LatLngBounds visibleBounds;

    private final Activity activity;
    private final MapboxMap sideMap;

    private final TileDataProvider<Elevation> elevationTileDataProvider;
    private final TileNormalizer tileNormalizer;

    /**
     * Handler that runs every elevation lookup, both tile loads and the home lookup, off the UI
     * thread.
     */
    private Handler tileDataHandler;
    /**
     * Tiles already requested. A tile enters before its data loads and is never removed, so each
     * tile is loaded at most once; updateObstructions walks this set to refresh layers.
     */
    private HashSet<Tile> tiles = new HashSet<>();

    /**
     * Band index of the current filter. Starting at Integer.MAX_VALUE, which no computed index
     * equals, makes the first updateObstructions call always build a filter.
     */
    private int lastRangeIndex;
    /**
     * Current band filter, applied to each new layer as it is added and to all existing layers
     * when the band changes; null until updateObstructions first runs.
     */
    private Filter.Statement obstructionFilter;

    private final PerformanceTimer tileDataLoadTimer = new PerformanceTimer("tileDataLoadTimer");
    private final PerformanceTimer imageConstructionTimer = new PerformanceTimer("imageConstructionTimer");
    private final PerformanceTimer sourceConstructionTimer = new PerformanceTimer("sourceConstructionTimer");
    /**
     * Timers reported together by logPerformance.
     */
    private final PerformanceTimer[] performanceTimers = {tileDataLoadTimer, imageConstructionTimer, sourceConstructionTimer};

    public SideMapObstructionRenderer(final Activity activity, final MapboxMap sideMap) {
        this.activity = activity;
        this.sideMap = sideMap;

        this.elevationTileDataProvider = ElevationTileDataProviderFactory.getInstance().getTileDataProvider();
        this.tileNormalizer = TileNormalizerFactory.getInstance().getTileNormalizer();

        // Runnables posted here run in posting order, so a home lookup queued behind tile loads
        // waits for them.
        this.tileDataHandler = ThreadUtils.createHandler("tileData");
        this.lastRangeIndex = Integer.MAX_VALUE;
    }

    public void updateVisibleBounds(final LatLngBounds simpleVisibleBounds) {

        if (simpleVisibleBounds.getLatitudeSpan() > .1 ||
                simpleVisibleBounds.getLongitudeSpan() > .1) {
            // at zoomed out view, don't bother loading tiles on side map
            return;
        }

        // Stored only once the span check passes, since updateTileData reads this field to find
        // coverage tiles.
        this.visibleBounds = simpleVisibleBounds;

        updateTileData();
    }

    /**
     * Clearing the flag sends updateObstructions to MAX_RANGE_INDEX; setting it only takes effect
     * once both heights are valid.
     */
    public void updateDroneIsFlying(final boolean droneIsFlying) {
        this.droneIsFlying = droneIsFlying;

        updateObstructions();
    }

    public void updateHomeLocation(final Location homeLocation) {
        // The elevation lookup runs on the tileData handler thread, and the result is applied and
        // updateObstructions called on the UI thread. homeElevationGround becomes NO_DATA_VALUE when either the tile
        // or the cell has no data.
        tileDataHandler.post(new Runnable() {
            @Override
            public void run() {
                // A tile of default resolution centred on home is enough to read the single cell
                // containing the home point.
                double resolution = TileUtils.getDefaultTileResolution();
                Tile tileWithHome = new Tile(Area.areaWithCenter(homeLocation, resolution), resolution);

                Elevation elevation = null;
                TileData<Elevation> tileData = elevationTileDataProvider.provideTileData(tileWithHome);
                if (tileData != null) {
                    elevation = tileData.getData(homeLocation);
                }
                // Uses the ground field, while obstruction images compare the cover field.
                final double ground = elevation == null ? DjiTelemetryPanel.NO_DATA_VALUE : elevation.ground;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        homeElevationGround = ground;
                        updateObstructions();
                    }
                });
            }
        });
    }

    /**
     * updateObstructions adds homeElevationGround to this value to get the absolute height.
     */
    public void updateAltitudeFromTakeoff(final double altitudeFromTakeoff) {
        this.lastDroneAltitude = altitudeFromTakeoff;

        updateObstructions();
    }

    //------------------ Helpers ------------------------------------------------------------------

    private void updateTileData() {

        // Normalized tiles covering the visible bounds that have not been requested yet.
        final ArrayList<Tile> missingTiles = new ArrayList<>();
        for (Tile tile : TileUtils.getNormalizedCoverageTiles(visibleBounds, tileNormalizer)) {
            if (!tiles.contains(tile)) {
                missingTiles.add(tile);
            }
        }
        if (!missingTiles.isEmpty()) {
            // Marked before the background load starts, so repeated bounds updates during loading
            // never queue the same tile twice.
            tiles.addAll(missingTiles);

            tileDataHandler.post(new Runnable() {
                @Override
                public void run() {

                    tileDataLoadTimer.start();
                    final int tileCount = missingTiles.size();
                    // construct deeper data
                    final ArrayList<GeoJsonSource> geoJsonSources = new ArrayList<>(tileCount);
                    for (Tile tile : missingTiles) {
                        // A null tile data result yields an empty FeatureCollection, so every
                        // requested tile still gets a source and a layer.
                        geoJsonSources.add(constructObstructionPolygonGeojsonForTile(tile, elevationTileDataProvider.provideTileData(tile)));
                    }

                    tileDataLoadTimer.end();

                    // now update the UI with the new data
                    if (!activity.isDestroyed()) {
                        // Skipped once the activity is destroyed; those tiles stay in tiles and
                        // are not requested again.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // geoJsonSources was filled in missingTiles order, so index i
                                // pairs each source with its tile.
                                for (int i = 0; i < tileCount; i++) {
                                    Tile tile = missingTiles.get(i);
                                    sideMap.addSource(geoJsonSources.get(i));
                                    // Layer and source ids both derive from the tile descriptor,
                                    // which ties the layer to the source added just above.
                                    FillLayer layer = new FillLayer(layerIdForTile(tile), sourceIdForTile(tile)).withProperties(
                                            PropertyFactory.fillColor(Color.RED), PropertyFactory.fillOpacity(0.3f)
                                    );

                                    // The filter is set before adding, so a new layer shows the
                                    // current band straight away.
                                    updateLayer(layer);
                                    sideMap.addLayer(layer);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void updateObstructions() {
        final int rangeIndex;
        if (!droneIsFlying || !DjiTelemetryPanel.isValidData(lastDroneAltitude) || !DjiTelemetryPanel.isValidData(homeElevationGround)) {
            rangeIndex = MAX_RANGE_INDEX;
        } else {
            // Example: 30 above takeoff with home ground 120.2 gives 150.2 - 0.5 = 149.7, index
            // 149. Math.max keeps the index at 0 or above when the sum is below the buffer.
            rangeIndex = (int) Math.floor(Math.max((lastDroneAltitude + homeElevationGround) - BUFFER_HEIGHT, 0));
        }

        if (rangeIndex != lastRangeIndex) { // filters only need refreshing when the altitude range changes
            lastRangeIndex = rangeIndex;

            // Within one tile the floor feature and the band features cover consecutive,
            // non-overlapping index intervals, so at most one of them matches start-range-index <=
            // index < end-range-index.
            obstructionFilter = Filter.all(Filter.lte("start-range-index", rangeIndex),
                    Filter.gt("end-range-index", rangeIndex));


            // Tiles still loading have no layer on the map yet; updateLayer skips the null layer
            // in that case.
            for (Tile tile : tiles) {
                String layerId = layerIdForTile(tile);
                updateLayer((FillLayer) sideMap.getLayerAs(layerId));
            }
        }
    }

    /**
     * Accepts null so callers can hand over a layer lookup result directly.
     */
    private void updateLayer(final FillLayer layer) {
        if (layer != null) {
            layer.setFilter(obstructionFilter);
        }
    }

    /**
     * Builds the FeatureCollection for one tile. Null tile data, all-missing cover or all-negative
     * cover each give an empty collection.
     */
    private GeoJsonSource constructObstructionPolygonGeojsonForTile(final Tile tile, final TileData<Elevation> tileData) {
        // start building source geojson
        StringBuilder sourceGeoJsonBuilder = new StringBuilder();
        // add boilerplate opening tags for FeatureCollection
        sourceGeoJsonBuilder.append("{\"type\":\"FeatureCollection\",\"features\":[");

        if (tileData != null) {
            final int tileLength = tile.getAreaLengthInCells();

            // build location array
            final Location[][] locationArray = new Location[tileLength][tileLength];
            final Iterator<Location> cellCenterLocationsIterator = tile.getCellCenterLocationsIterator();

            // Filling j from tileLength-1 downward puts the iterator's first row at the southern
            // edge, the row the dense elevation data starts with in
            // constructObstructionImageForTileAltitudeRange.
            for (int j = tileLength - 1; j >= 0; j--) {
                for (int i = 0; i < tileLength; i++) {
                    locationArray[i][j] = cellCenterLocationsIterator.next();
                }
            }

            // get elevation cover data
            final Elevation[] elevationGrid = tileData.getDenseData(Elevation.class);

            // get max and min elevation
            double minElevation = Double.MAX_VALUE;
            // With no non-null cell, both extremes stay untouched, maxElevation stays negative and
            // the check below builds no features.
            double maxElevation = -Double.MAX_VALUE;

            // elevationGrid is read row by row with tileLength*tileLength entries, as the image
            // builder indexes it; null entries are cells without data and are skipped.
            for (Elevation elevation : elevationGrid) {
                if (elevation != null) {
                    minElevation = Math.min(minElevation, elevation.cover);
                    maxElevation = Math.max(maxElevation, elevation.cover);
                }
            }

            if (maxElevation >= 0) { // ignore areas where all elevations are negative


                // Example: cover from 12.4 to 37.2 gives indices 12 through 39; images are built
                // for 12 to 38, and the pass at 39 only writes out the pending run.
                int startRangeIndex = (int) Math.floor(minElevation / ALTITUDE_RANGE_LENGTH);
                int endRangeIndex = (int) Math.ceil(maxElevation / ALTITUDE_RANGE_LENGTH) + 1;

                // Rectangle over the whole tile for indices below the lowest band, i.e. when the
                // drone is below all cover in the tile; it also paints cells without data.
                constructObstructionFloorPolygonGeojsonForTile(sourceGeoJsonBuilder, startRangeIndex, tile.getArea().getSouthwestCorner(), tile.getArea().getNortheastCorner());

                // loop through altitude ranges, creating a feature for each
                boolean[][] lastRangeIndexImage = null;

                // The run being accumulated is lastRangeIndexImage from this first band onward;
                // the band becomes the start-range-index when the run is written.
                int startRangeIndexForCurrentImage = startRangeIndex;
                // Consecutive bands with identical images merge into one feature. A run is written
                // when the next band's image differs or the loop reaches endRangeIndex, where no
                // image is built and the flag stays false.
                for (int rangeIndex = startRangeIndex; rangeIndex <= endRangeIndex; rangeIndex++) {
                    boolean doesSharesImageWithLastRangeIndex = false;

                    boolean[][] rangeIndexImage = null;
                    if (rangeIndex < endRangeIndex) {
                        rangeIndexImage = constructObstructionImageForTileAltitudeRange(elevationGrid, tileLength, rangeIndex);

                        doesSharesImageWithLastRangeIndex = true;


                        if (lastRangeIndexImage == null) {
                            lastRangeIndexImage = rangeIndexImage;
                        } else {
                            // Row-by-row comparison that stops at the first row that differs.
                            for (int i = 0; doesSharesImageWithLastRangeIndex && i < rangeIndexImage.length; i++) {
                                doesSharesImageWithLastRangeIndex = Arrays.equals(lastRangeIndexImage[i], rangeIndexImage[i]);
                            }
                        }
                    }

                    if (!doesSharesImageWithLastRangeIndex) {
                        // The leading comma is always valid because the floor feature is written
                        // first.
                        sourceGeoJsonBuilder.append(",");
                        // Writes the finished run as [startRangeIndexForCurrentImage, rangeIndex),
                        // then starts a new run from the current image; at endRangeIndex that
                        // image is null and the loop ends.
                        constructObstructionPolygonGeojsonForTileAltitudeRange(sourceGeoJsonBuilder, locationArray, lastRangeIndexImage, tileLength, tile.getResolutionInMeters(), startRangeIndexForCurrentImage, rangeIndex);
                        lastRangeIndexImage = rangeIndexImage;
                        startRangeIndexForCurrentImage = rangeIndex;
                    }
                }
            }
        }

        sourceGeoJsonBuilder.append("]}");
        return new GeoJsonSource(sourceIdForTile(tile), sourceGeoJsonBuilder.toString());
    }

    /**
     * Rectangle of the tile area tagged from -MAX_RANGE_INDEX to rangeFloor. The vertices run SW,
     * NW, NE, SE and back to SW, which closes the ring.
     */
    private void constructObstructionFloorPolygonGeojsonForTile(final StringBuilder geojsonBuilder, final int rangeFloor, Location sw, Location ne) {
        geojsonBuilder.append("{");
        geojsonBuilder
                .append("\"type\":\"Feature\",")
                .append("\"properties\":{")
                .append("\"start-range-index\":")
                .append(-MAX_RANGE_INDEX)
                .append(",")
                .append("\"end-range-index\":")
                .append(rangeFloor)
                .append("},");

        geojsonBuilder
                .append("\"geometry\":{")
                .append("\"type\":\"Polygon\",")
                .append("\"coordinates\":[[");

        geojsonBuilder
                .append(toGeoJsonCoordinate(sw.getLatitude(), sw.getLongitude()));
        geojsonBuilder.append(",");
        geojsonBuilder
                .append(toGeoJsonCoordinate(ne.getLatitude(), sw.getLongitude()));
        geojsonBuilder.append(",");
        geojsonBuilder
                .append(toGeoJsonCoordinate(ne.getLatitude(), ne.getLongitude()));
        geojsonBuilder.append(",");
        geojsonBuilder
                .append(toGeoJsonCoordinate(sw.getLatitude(), ne.getLongitude()));
        geojsonBuilder.append(",");
        geojsonBuilder
                .append(toGeoJsonCoordinate(sw.getLatitude(), sw.getLongitude()));

        geojsonBuilder.append("]]}");
        geojsonBuilder.append("}");
    }

    /**
     * Padded image for one band: cell (i,j) lands at [i+1][j+1] and is full when its cover is at
     * least rangeIndex * ALTITUDE_RANGE_LENGTH, while missing cells stay empty. The empty border
     * means every outline closes inside the grid.
     */
    private boolean[][] constructObstructionImageForTileAltitudeRange(final Elevation[] elevations, final int tileLength, final int rangeIndex) {
        imageConstructionTimer.start();
        double minElevation = rangeIndex * ALTITUDE_RANGE_LENGTH;

        // construct image, adding a one-cell empty shell around original frame
        boolean[][] image = new boolean[tileLength + 2][tileLength + 2];
        for (int i = -1; i <= tileLength; i++) {
            for (int j = -1; j <= tileLength; j++) {
                boolean isImageCellFull = false;

                if (i == -1 || i == tileLength || j == -1 || j == tileLength) {
                    // outer shell stays empty; just preps for actual image
                    isImageCellFull = false;
                } else {
                    // Dense rows count from the south, so j, counted from the north, maps to row
                    // tileLength - j - 1; with tileLength 4, cell i=1, j=0 reads index 13.
                    int elevationIndex = (tileLength - j - 1) * tileLength + i;

                    Elevation elevation = elevations[elevationIndex];
                    if (elevation != null && elevation.cover >= minElevation) {
                        // if cover is here, mark full. otherwise, leave empty
                        isImageCellFull = true;
                    }
                }

                // populating image with padded shell
                image[i + 1][j + 1] = isImageCellFull;
            }
        }
        imageConstructionTimer.end();

        return image;
    }

    /**
     * Writes one Polygon feature for the band interval from the outlines traced in the image;
     * every ring found goes into this single feature's coordinate array.
     */
    private void constructObstructionPolygonGeojsonForTileAltitudeRange(final StringBuilder geojsonBuilder, final Location[][] locationArray, final boolean[][] image, final int tileLength, final double resolution, final int startRangeIndex, final int endRangeIndex) {
        sourceConstructionTimer.start();
        // polygon outlines are traced with marching squares over the padded image

        final int squareLength = tileLength + 1;
        // Square (x,y) spans padded pixels x..x+1 and y..y+1, so its corner cells in locationArray
        // are (x-1,y-1) NW, (x,y-1) NE, (x-1,y) SW and (x,y) SE. iteratingGrid holds each square's
        // code and is cleared as traces consume squares; polygonGrid keeps the ring index that
        // visited a square, or -1.
        final int[][] iteratingGrid = new int[squareLength][squareLength];
        int[][] polygonGrid = new int[iteratingGrid.length][iteratingGrid.length];

        int c;
        for (int i = 0; i <= tileLength; i++) {
            for (int j = 0; j <= tileLength; j++) {
                c = 0;

                if (image[i][j]) {
                    c |= NORTHWEST_CORNER;
                }
                if (image[i + 1][j]) {
                    c |= NORTHEAST_CORNER;
                }
                if (image[i][j + 1]) {
                    c |= SOUTHWEST_CORNER;
                }
                if (image[i + 1][j + 1]) {
                    c |= SOUTHEAST_CORNER;
                }

                if (c == ALL_FULL) {
                    // fully covered squares are not edges
                    c = NOT_AN_EDGE;
                }

                iteratingGrid[i][j] = c;
                polygonGrid[i][j] = -1;
            }
        }

        // Outline vertices sit half a cell from a cell centre, on the edge it shares with a
        // neighbour. The latitude shift is constant, while the longitude shift depends on latitude
        // and is computed per point.
        final double cellHalfResolution = resolution / 2;
        final double latitudeShift = LocationUtils.deltaLatitudeFromMeters(cellHalfResolution);

        geojsonBuilder
                .append("{")
                .append("\"type\":\"Feature\",")
                .append("\"properties\":{")
                .append("\"start-range-index\":")
                .append(startRangeIndex)
                .append(",")
                .append("\"end-range-index\":")
                .append(endRangeIndex)
                .append("},");

        geojsonBuilder
                .append("\"geometry\":{")
                .append("\"type\":\"Polygon\",")
                .append("\"coordinates\":[");

        // Ring counter; it starts at -1 so the first ring is index 0 and gets no leading comma.
        int polygonCount = -1;

        // Scans column by column, north to south; any square still non-zero lies on an outline not
        // yet traced and starts a new ring.
        for (int i = 0; i <= tileLength; i++) {
            for (int j = 0; j <= tileLength; j++) {

                int value = iteratingGrid[i][j];

                if (value != NOT_AN_EDGE) {
                    // if we're here, we're on a point that starts a new polygon

                    // look for a polygon surrounding this point in the same column
                    int ignoredColumnIndex = -1;
                    int[] polygonsFromColumnToLeft = polygonGrid[i];
                    for (int a = j - 1; a >= 0; a--) {
                        int polygonOfPointToLeft = polygonsFromColumnToLeft[a];
                        if (polygonOfPointToLeft > -1) {
                            for (int b = j + 1; b < tileLength; b++) {
                                if (polygonsFromColumnToLeft[b] == polygonOfPointToLeft) {
                                    ignoredColumnIndex = polygonOfPointToLeft;
                                    break;
                                }
                            }
                            if (ignoredColumnIndex != -1) {
                                break;
                            }
                        }
                    }
                    // Hole traces resolve the two saddle cases below as if a third corner were
                    // full, instead of keeping a single corner.
                    boolean startingPolygonIsHole = false;

                    // a polygon starting on edge type 13 (SOUTHWEST_CORNER | NORTHEAST_CORNER | NORTHWEST_CORNER) is a hole
                    if (value == (SOUTHWEST_CORNER | NORTHEAST_CORNER | NORTHWEST_CORNER)) {
                        startingPolygonIsHole = true;
                    }

                    polygonCount++;

                    if (polygonCount > 0) {
                        geojsonBuilder.append(",");
                    }

                    // Trace state: the previous square for saddle decisions, the heading of the
                    // current run, the ring's opening point and the exit point still waiting to be
                    // written.
                    int x = i;
                    int y = j;
                    int previousX = -1;
                    int previousY = -1;
                    Direction previousDirectionOfEdge = Direction.UNKNOWN;
                    String polygonStartPoint = null;
                    String lastPolygonEndPoint = null;
                    boolean hasEdge = true;

                    // Each step consumes the current square and moves to the neighbour its code
                    // points to; the trace stops on a square already cleared, normally the one it
                    // started from.
                    while (hasEdge) {
                        int val = iteratingGrid[x][y];
                        // Cleared before the saddle switch, which may put the other half of a
                        // saddle back so a later pass can use this square again.
                        iteratingGrid[x][y] = NOT_AN_EDGE;
                        polygonGrid[x][y] = polygonCount;

                        int nextX = x;
                        int nextY = y;
                        String startPoint = null;
                        String endPoint = null;
                        Direction directionOfCurrentPoint = Direction.UNKNOWN;

                        // saddle points: follow one side now and leave the other side in the grid
                        switch (val) {
                            case SOUTHWEST_CORNER | NORTHEAST_CORNER:
                                // previousX starts at -1, so a trace that starts on a saddle
                                // counts as entering from the west; previousY below likewise
                                // counts as entering from the north.
                                if (previousX < x) {
                                    if (startingPolygonIsHole) {
                                        // The square is treated as SW|NE|SE and heads north,
                                        // leaving the north-west corner in the grid.
                                        val |= SOUTHEAST_CORNER;
                                        iteratingGrid[x][y] |= NORTHWEST_CORNER;
                                        break;
                                    }
                                    // Entering from the west keeps the south-west corner now and
                                    // leaves the north-east corner for the other pass.
                                    val = SOUTHWEST_CORNER;
                                    iteratingGrid[x][y] = NORTHEAST_CORNER;
                                    break;
                                }
                                if (startingPolygonIsHole) {
                                    val |= NORTHWEST_CORNER;
                                    iteratingGrid[x][y] = SOUTHEAST_CORNER;
                                    break;
                                }
                                val = NORTHEAST_CORNER;
                                iteratingGrid[x][y] = SOUTHWEST_CORNER;
                                break;
                            case SOUTHEAST_CORNER | NORTHWEST_CORNER:
                                // Entering from the north, since y grows southward.
                                if (previousY < y) {
                                    if (startingPolygonIsHole) {
                                        val |= SOUTHWEST_CORNER;
                                        iteratingGrid[x][y] |= NORTHEAST_CORNER;
                                        break;
                                    }
                                    // Keeps the north-west corner now and leaves the south-east
                                    // corner for the other pass.
                                    val = NORTHWEST_CORNER;
                                    iteratingGrid[x][y] = SOUTHEAST_CORNER;
                                    break;
                                }
                                if (startingPolygonIsHole) {
                                    val |= NORTHEAST_CORNER;
                                    iteratingGrid[x][y] |= SOUTHWEST_CORNER;
                                    break;
                                }
                                val = SOUTHEAST_CORNER;
                                iteratingGrid[x][y] = NORTHWEST_CORNER;
                                break;
                            default:
                                break;
                        }

                        Location coord;
                        double longitudeShift;
                        // Each case computes where the outline leaves the square and, on a ring's
                        // first square only, where it enters, then steps to the next square. Full
                        // cells always stay to the right of the direction of travel.
                        switch (val) {
                            case NOT_AN_EDGE:
                                // Landed on a consumed square, so the ring is complete.
                                hasEdge = false;
                                break;
                            case SOUTHWEST_CORNER:
                                // From the SW cell centre the entry is half a cell north and the
                                // exit half a cell east, a diagonal heading south-east.
                                coord = locationArray[x - 1][y];
                                longitudeShift = LocationUtils.deltaLongitudeFromMetersAndLatitude(cellHalfResolution, coord.getLatitude());

                                if (polygonStartPoint == null) {
                                    startPoint = toGeoJsonCoordinate(coord.getLatitude() + latitudeShift, coord.getLongitude());
                                }

                                endPoint = toGeoJsonCoordinate(coord.getLatitude(), coord.getLongitude() + longitudeShift);

                                directionOfCurrentPoint = Direction.SOUTHEAST;
                                nextY++;
                                break;
                            case SOUTHEAST_CORNER:
                                coord = locationArray[x][y];
                                longitudeShift = LocationUtils.deltaLongitudeFromMetersAndLatitude(cellHalfResolution, coord.getLatitude());

                                if (polygonStartPoint == null) {
                                    startPoint = toGeoJsonCoordinate(coord.getLatitude(), coord.getLongitude() - longitudeShift);
                                }

                                endPoint = toGeoJsonCoordinate(coord.getLatitude() + latitudeShift, coord.getLongitude());

                                directionOfCurrentPoint = Direction.NORTHEAST;
                                nextX++;
                                break;
                            // Both southern corners full: a straight step east along the north
                            // edges of the two southern cells.
                            case SOUTHWEST_CORNER | SOUTHEAST_CORNER:
                                if (polygonStartPoint == null) {
                                    coord = locationArray[x - 1][y];
                                    startPoint = toGeoJsonCoordinate(coord.getLatitude() + latitudeShift, coord.getLongitude());
                                }

                                coord = locationArray[x][y];
                                endPoint = toGeoJsonCoordinate(coord.getLatitude() + latitudeShift, coord.getLongitude());

                                directionOfCurrentPoint = Direction.EAST;
                                nextX++;
                                break;
                            case NORTHEAST_CORNER:
                                coord = locationArray[x][y - 1];
                                longitudeShift = LocationUtils.deltaLongitudeFromMetersAndLatitude(cellHalfResolution, coord.getLatitude());

                                if (polygonStartPoint == null) {
                                    startPoint = toGeoJsonCoordinate(coord.getLatitude() - latitudeShift, coord.getLongitude());
                                }

                                endPoint = toGeoJsonCoordinate(coord.getLatitude(), coord.getLongitude() - longitudeShift);

                                directionOfCurrentPoint = Direction.NORTHWEST;
                                nextY--;
                                break;
                            case SOUTHEAST_CORNER | NORTHEAST_CORNER:
                                if (polygonStartPoint == null) {
                                    coord = locationArray[x][y];
                                    startPoint = toGeoJsonCoordinate(coord.getLatitude(), coord.getLongitude() - LocationUtils.deltaLongitudeFromMetersAndLatitude(cellHalfResolution, coord.getLatitude()));
                                }

                                coord = locationArray[x][y - 1];
                                endPoint = toGeoJsonCoordinate(coord.getLatitude(), coord.getLongitude() - LocationUtils.deltaLongitudeFromMetersAndLatitude(cellHalfResolution, coord.getLatitude()));

                                directionOfCurrentPoint = Direction.NORTH;
                                nextY--;
                                break;
                            case SOUTHWEST_CORNER | SOUTHEAST_CORNER | NORTHEAST_CORNER:
                                coord = locationArray[x - 1][y - 1];
                                longitudeShift = LocationUtils.deltaLongitudeFromMetersAndLatitude(cellHalfResolution, coord.getLatitude());

                                if (polygonStartPoint == null) {
                                    startPoint = toGeoJsonCoordinate(coord.getLatitude() - latitudeShift, coord.getLongitude());
                                }

                                endPoint = toGeoJsonCoordinate(coord.getLatitude(), coord.getLongitude() + longitudeShift);

                                directionOfCurrentPoint = Direction.NORTHEAST;
                                nextY--;
                                break;
                            case NORTHWEST_CORNER:
                                coord = locationArray[x - 1][y - 1];
                                longitudeShift = LocationUtils.deltaLongitudeFromMetersAndLatitude(cellHalfResolution, coord.getLatitude());

                                if (polygonStartPoint == null) {
                                    startPoint = toGeoJsonCoordinate(coord.getLatitude(), coord.getLongitude() + longitudeShift);
                                }

                                endPoint = toGeoJsonCoordinate(coord.getLatitude() - latitudeShift, coord.getLongitude());

                                directionOfCurrentPoint = Direction.SOUTHWEST;
                                nextX--;
                                break;
                            case SOUTHWEST_CORNER | NORTHWEST_CORNER:
                                if (polygonStartPoint == null) {
                                    coord = locationArray[x - 1][y - 1];
                                    startPoint = toGeoJsonCoordinate(coord.getLatitude(), coord.getLongitude() + LocationUtils.deltaLongitudeFromMetersAndLatitude(cellHalfResolution, coord.getLatitude()));
                                }

                                coord = locationArray[x - 1][y];
                                endPoint = toGeoJsonCoordinate(coord.getLatitude(), coord.getLongitude() + LocationUtils.deltaLongitudeFromMetersAndLatitude(cellHalfResolution, coord.getLatitude()));

                                directionOfCurrentPoint = Direction.SOUTH;
                                nextY++;
                                break;
                            case SOUTHWEST_CORNER | SOUTHEAST_CORNER | NORTHWEST_CORNER:
                                coord = locationArray[x][y - 1];
                                longitudeShift = LocationUtils.deltaLongitudeFromMetersAndLatitude(cellHalfResolution, coord.getLatitude());

                                if (polygonStartPoint == null) {
                                    startPoint = toGeoJsonCoordinate(coord.getLatitude(), coord.getLongitude() - longitudeShift);
                                }

                                endPoint = toGeoJsonCoordinate(coord.getLatitude() - latitudeShift, coord.getLongitude());

                                directionOfCurrentPoint = Direction.SOUTHEAST;
                                nextX++;
                                break;
                            case NORTHEAST_CORNER | NORTHWEST_CORNER:
                                if (polygonStartPoint == null) {
                                    coord = locationArray[x][y - 1];
                                    startPoint = toGeoJsonCoordinate(coord.getLatitude() - latitudeShift, coord.getLongitude());
                                }

                                coord = locationArray[x - 1][y - 1];
                                endPoint = toGeoJsonCoordinate(coord.getLatitude() - latitudeShift, coord.getLongitude());

                                directionOfCurrentPoint = Direction.WEST;
                                nextX--;
                                break;
                            case SOUTHWEST_CORNER | NORTHEAST_CORNER | NORTHWEST_CORNER:
                                coord = locationArray[x][y];
                                longitudeShift = LocationUtils.deltaLongitudeFromMetersAndLatitude(cellHalfResolution, coord.getLatitude());

                                if (polygonStartPoint == null) {
                                    startPoint = toGeoJsonCoordinate(coord.getLatitude() + latitudeShift, coord.getLongitude());
                                }

                                endPoint = toGeoJsonCoordinate(coord.getLatitude(), coord.getLongitude() - longitudeShift);

                                directionOfCurrentPoint = Direction.SOUTHWEST;
                                nextY++;
                                break;
                            case SOUTHEAST_CORNER | NORTHEAST_CORNER | NORTHWEST_CORNER:
                                coord = locationArray[x - 1][y];
                                longitudeShift = LocationUtils.deltaLongitudeFromMetersAndLatitude(cellHalfResolution, coord.getLatitude());

                                if (polygonStartPoint == null) {
                                    startPoint = toGeoJsonCoordinate(coord.getLatitude(), coord.getLongitude() + longitudeShift);
                                }

                                endPoint = toGeoJsonCoordinate(coord.getLatitude() + latitudeShift, coord.getLongitude());

                                directionOfCurrentPoint = Direction.NORTHWEST;
                                nextX--;
                                break;
                            default:
                                break;
                        }

                        if (polygonStartPoint == null) {
                            // first corner of the polygon opens its ring
                            polygonStartPoint = startPoint;
                            geojsonBuilder.append("[");
                            geojsonBuilder.append(polygonStartPoint);
                        }

                        // only write a point where the edge changes direction
                        if (previousDirectionOfEdge != directionOfCurrentPoint) {
                            // The pending point is the previous square's exit, which is where this
                            // segment begins, so a vertex appears only where the heading turns; a
                            // run of EAST steps writes nothing until a square with another heading
                            // arrives.
                            previousDirectionOfEdge = directionOfCurrentPoint;
                            // Null on the first square, so the first heading is only recorded. The
                            // terminating square has heading UNKNOWN, which differs from every
                            // real heading, so the last pending point is written there.
                            if (lastPolygonEndPoint != null) {
                                geojsonBuilder.append(",");
                                geojsonBuilder.append(lastPolygonEndPoint);
                            }
                        }

                        // set up for next points on grid
                        lastPolygonEndPoint = endPoint;
                        // The square just left decides how a saddle is split at the next step.
                        previousX = x;
                        previousY = y;
                        x = nextX;
                        y = nextY;
                    }

                    // close the ring on its first point
                    geojsonBuilder.append(",");
                    geojsonBuilder.append(polygonStartPoint);
                    geojsonBuilder.append("]");
                }
            }
        }

        // Closes the coordinates array, the geometry and the feature opened above.
        geojsonBuilder
                .append("]")
                .append("}")
                .append("}");
        sourceConstructionTimer.end();
    }

    /**
     * GeoJSON positions are [longitude, latitude]; Double's string form may use exponent notation
     * such as 1.0E-4, which JSON number syntax accepts.
     */
    private String toGeoJsonCoordinate(double lat, double lng) {
        return "[" + lng + "," + lat + "]";
    }

    /**
     * The same tile gives the same id each time, which lets the fill layer name its source.
     */
    private String sourceIdForTile(Tile tile) {
        return tile.getUniqueStringDescriptor() + "-obstruction-source";
    }

    /**
     * updateObstructions looks layers up by this id to refresh their filters.
     */
    private String layerIdForTile(Tile tile) {
        return tile.getUniqueStringDescriptor() + "-obstruction-layer";
    }

    /**
     * Logs each timer's description through HMDebugLog.e between two separator lines.
     */
    public void logPerformance() {
        HMDebugLog.e(this, "******************************************************");
        for (PerformanceTimer performanceTimer : performanceTimers) {
            HMDebugLog.e(this, performanceTimer.getDescription());
        }
        HMDebugLog.e(this, "******************************************************");
    }
}
