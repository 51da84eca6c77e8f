/*
 * Loads geo-group rows from a local SQLite table and builds server subscription requests that
 * cover a radius around a point. The first constructor clamps the grid length to GRID_SIZE and the
 * radius to EARTH_RADIUS. It then calls calculateCoverGrid, which picks a tile size through
 * getTileSize and fills geoTiles with south-west/north-east boxes. getCollections and
 * getAtOrAfterUpdates each walk geoTiles in the same order, so entry i of both refers to the same
 * tile. When geoTiles is empty they fall back to one entry keyed by filterId. Static methods
 * create the table and turn server JSON into queued INSERT OR REPLACE or DELETE statements.
 */
package com.torrorio.android.torrorio.data.loaders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.drew.lang.StringUtil;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.HMDatabaseTransactionQueue;
import com.torrorio.android.torrorio.utils.LocationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscription to find objects within a specified distance
 */
public abstract class GeoGroupLoader extends HMLoader {
    private static final String TAG = "GeoGroupLoader";

    /**
     * Grid lengths in degrees that the constructor accepts; any other value is replaced by the
     * last entry, 10.
     */
    public static final double[] GRID_SIZE = {
            1d / 64d,
            1d / 32d,
            1d / 16d,
            1d / 8d,
            1d / 4d,
            1d / 2d,
            1d,
            5d,
            10d,
    };
    /**
     * Candidate tile sizes in degrees, ascending up to 90. getTileSize scans it front to back and
     * relies on this ascending order.
     */
    public static final double[] GLOBE_TILE_SIZE = {
            1d / 64d,
            1d / 32d,
            1d / 16d,
            1d / 8d,
            1d / 4d,
            1d / 2d,
            1d,
            5d,
            10d,
            30d,
            45d,
            90d,
    };

    protected double latitude;
    protected double longitude;
    /**
     * Search radius in meters, capped at EARTH_RADIUS by the constructor.
     */
    protected double within;
    protected double gridLength;
    protected String targetType;
    /**
     * Each entry is {swLat, swLon, neLat, neLon}. Only the coordinate constructor fills it, so a
     * loader built from a filterId has none.
     */
    protected ArrayList<double[]> geoTiles = new ArrayList<>();

    public static final double EARTH_RADIUS = 6378137; //Radius of earth in meters.

    public static final String objectType = "geoGroup";

    public GeoGroupLoader(Context context, double latitude, double longitude, double within, double gridLength, String targetType) {
        super(context);
        this.latitude = latitude;
        this.longitude = longitude;
        this.within = within;
        this.gridLength = gridLength;
        this.targetType = targetType;
        // Example: a gridLength of 0.3 is not in GRID_SIZE, so it becomes 10.
        if (!isValidTileSize(this.gridLength)) {
            this.gridLength = GRID_SIZE[GRID_SIZE.length - 1];
        }
        if (this.within > EARTH_RADIUS) {
            this.within = EARTH_RADIUS;
        }
        // Must run after the two clamps above, because it reads both within and gridLength.
        calculateCoverGrid();
    }

    /**
     * Leaves the coordinates at 0 and geoTiles empty, so getCollections and getAtOrAfterUpdates
     * take their filterId branch and getSubscriptionCount returns 1.
     */
    public GeoGroupLoader(Context context, String filterId) {
        super(context, filterId);
    }

    ////
    //// Data/Table management
    ////
    public static final String tableName = "geo_group";
    public static final String gridDegreeLengthColumn = "grid_degree_length";
    public static final String gridMinLatitudeColumn = "grid_min_latitude";
    public static final String gridMinLongitudeColumn = "grid_min_longitude";
    public static final String gridMaxLatitudeColumn = "grid_max_latitude";
    public static final String gridMaxLongitudeColumn = "grid_max_longitude";
    public static final String targetTypeColumn = "target_type";
    public static final String locationLatitudeColumn = "location_latitude";
    public static final String locationLongitudeColumn = "location_longitude";

    public static void createDbTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + tableName + " " +
                "(" +
                    "_id TEXT," +
                    gridDegreeLengthColumn + " REAL," +
                    gridMinLatitudeColumn + " REAL," +
                    gridMinLongitudeColumn + " REAL," +
                    gridMaxLatitudeColumn + " REAL," +
                    gridMaxLongitudeColumn + " REAL," +
                    targetTypeColumn + " TEXT," +
                    "created_at TEXT," +
                    "updated_at TEXT," +
                    "graph_updated_at TEXT," +
                    "queue_slot INTEGER," +
                    "remove INTEGER," +
                "PRIMARY KEY (_id)" +
                ")");
        // The queue_slot and graph_updated_at indexes serve the filter and the descending sort in
        // getAtOrAfterUpdates.
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "queue_slot"));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "graph_updated_at"));
    }

    public static void upgradeDbTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any database older than version 19 loses all geo_group rows, because the table is
        // dropped and recreated empty.
        if (oldVersion < 19) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            createDbTable(db);
        }
    }

    ////
    //// HMLoader - subclass methods
    ////

    @Override
    public Cursor loadInBackground() {
        // Converts the metre radius to degree offsets; the longitude offset depends on the
        // latitude.
        double deltaLatitude = LocationUtils.deltaLatitudeFromMeters(within);
        double deltaLongitude = LocationUtils.deltaLongitudeFromMetersAndLatitude(within, latitude);

        // The target type is inlined into the SQL text rather than bound as an argument, so it is
        // escaped here.
        String targetTypeValue = targetType == null ? "NULL" : DatabaseUtils.sqlEscapeString(targetType);
        // 180 - abs(abs(a - b) - 180) is the shortest angular gap across the ±180 seam. For
        // example, a = 179 and b = -179 give abs 358, then 358 - 180 = 178, then 180 - 178 = 2. A
        // row matches when its south-west corner or its north-east corner lies within both deltas
        // of the point. The target type and the exact grid length must also match.
        String query = "((((" + Double.toString(180d) + "-abs(abs(" + gridMinLatitudeColumn + " - ?)-" + Double.toString(180d) + ")) <= " + Double.toString(deltaLatitude) + ") " +
                            "AND ((" + Double.toString(180d) + "-abs(abs(" + gridMinLongitudeColumn + " - ?)-" + Double.toString(180d) + ")) <= " + Double.toString(deltaLongitude) + ")) " +
                        "OR (((" + Double.toString(180d) + "-abs(abs(" + gridMaxLatitudeColumn + " - ?)-" + Double.toString(180d) + ")) <= " + Double.toString(deltaLatitude) + ") " +
                            "AND ((" + Double.toString(180d) + "-abs(abs(" + gridMaxLongitudeColumn + " - ?)-" + Double.toString(180d) + ")) <= " + Double.toString(deltaLongitude) + "))" +
                        ") AND " + targetTypeColumn + " = " + targetTypeValue +
                        " AND " + gridDegreeLengthColumn + " = " + gridLength;
        // The arguments are in the order lat, lon, lat, lon, matching the four ? placeholders as
        // they appear in the query.
        String[] selectionArgs = {Double.toString(latitude), Double.toString(longitude),
                Double.toString(latitude), Double.toString(longitude)};

        return Data.getInstance().getReadableDatabase().query(tableName, null, query, selectionArgs, null, null, null);
    }

    @Override
    public boolean passesFilter(String type, JSONObject jsonObject) {
        // Accepts every geoGroup object regardless of location; spatial narrowing happens in
        // loadInBackground.
        return TextUtils.equals(type, objectType);
    }

    @Override
    public boolean passesLocalFilter(String type, ContentValues contentValues) {
        return TextUtils.equals(type, objectType);
    }

    @Override
    protected JSONObject[] getCollections() {
        return getCollections(objectType, targetType);
    }

    /**
     * Builds one subscription per tile, with a filter of coverageGrid [[swLat, swLon], [neLat,
     * neLon]] plus gridDegreeLength and targetType. With no tiles it uses a single id filter. With
     * neither tiles nor a filterId it returns null. On a JSONException the partly filled object is
     * still stored.
     */
    protected JSONObject[] getCollections(String objectType, String targetType) {
        JSONObject[] collections = null;

        if (geoTiles.size() > 0) {
            collections = new JSONObject[geoTiles.size()];
            for (int gridElement=0; gridElement < collections.length; gridElement++) {
                double[] tile = geoTiles.get(gridElement);
                JSONObject collection = new JSONObject();
                try {
                    JSONArray swJsonArray = new JSONArray();
                    swJsonArray.put(tile[0]);
                    swJsonArray.put(tile[1]);
                    JSONArray neJsonArray = new JSONArray();
                    neJsonArray.put(tile[2]);
                    neJsonArray.put(tile[3]);
                    JSONArray coverageGrid = new JSONArray();
                    coverageGrid.put(swJsonArray);
                    coverageGrid.put(neJsonArray);
                    JSONObject filter = new JSONObject();
                    filter.put("coverageGrid", coverageGrid);
                    filter.put("gridDegreeLength", gridLength);
                    filter.put("targetType", targetType);
                    collection.put("type", objectType);
                    collection.put("filter", filter);
                } catch (JSONException e) {
                    Log.e(TAG, "JSON error", e);
                }
                collections[gridElement] = collection;
            }
        } else if (!TextUtils.isEmpty(filterId)) {
            collections = new JSONObject[1];
            JSONObject collection = new JSONObject();
            try {
                JSONObject filter = new JSONObject();
                filter.put("id", filterId);
                collection.put("type", objectType);
                collection.put("filter", filter);
            } catch (JSONException e) {
                Log.e(TAG, "JSON error", e);
            }
            collections[0] = collection;
        }

        return collections;
    }

    @Override
    public int getSubscriptionCount() {
        // Never returns less than 1, even when getCollections returns null.
        int subscriptionCount = geoTiles.size();
        if (subscriptionCount == 0) {
            subscriptionCount = 1;
        }
        return subscriptionCount;
    }

    @Override
    protected String[] getAtOrAfterUpdates() {
        return getAtOrAfterUpdates(targetType, gridLength);
    }

    /**
     * For each tile, finds the newest graph_updated_at among rows whose box lies wholly inside the
     * tile and whose queue_slot is 0. Tiles with no such row get the date for 0 ms, so every tile
     * entry is non-null. In the filterId branch, the single entry stays null when no row matches.
     */
    protected String[] getAtOrAfterUpdates(String targetType, double gridLength) {

        String[] afterUpdates = null;

        if (geoTiles.size() > 0) {
            afterUpdates = new String[geoTiles.size()];

            for (int gridElement=0; gridElement < afterUpdates.length; gridElement++) {
                double[] tile = geoTiles.get(gridElement);
                String afterUpdate = null;

                String query = gridMinLatitudeColumn + " >= ? AND "
                        + gridMaxLatitudeColumn + " <= ? AND "
                        + gridMinLongitudeColumn + " >= ? AND "
                        + gridMaxLongitudeColumn + " <= ? AND "
                        + targetTypeColumn + (targetType == null ? " IS NULL AND " : " = ? AND ")
                        + gridDegreeLengthColumn + " = ? AND "
                        + "queue_slot = 0";
                // tile is {swLat, swLon, neLat, neLon}, so indexes 0, 2, 1, 3 pair with min lat,
                // max lat, min lon, max lon.
                // A null target type has no argument: it is matched with IS NULL above.
                ArrayList<String> selectionArgs = new ArrayList<>(Arrays.asList(
                        Double.toString(tile[0]), Double.toString(tile[2]), Double.toString(tile[1]), Double.toString(tile[3])));
                if (targetType != null) {
                    selectionArgs.add(targetType);
                }
                // The grid length comes last, matching the final ? in the query.
                selectionArgs.add(Double.toString(gridLength));
                // Sorting descending with a limit of 1 returns the single newest row.
                Cursor cursor = Data.getInstance().getReadableDatabase().query(tableName, null, query, selectionArgs.toArray(new String[0]),
                        null, null, "graph_updated_at DESC", "1");
                if (cursor.moveToNext()) {
                    afterUpdate = Data.getStringIfPresent(cursor, "graph_updated_at");
                }
                // Closed here because the cursor does not leave this method.
                cursor.close();

                if (afterUpdate == null) {
                    afterUpdate = Data.millisecondsToHMDate(0L);
                }
                afterUpdates[gridElement] = afterUpdate;
            }

        } else if (!TextUtils.isEmpty(filterId)) {
            afterUpdates = new String[1];

            String query = "_id = ?";
            // Looks up the stored row for the filterId directly by primary key.
            Cursor cursor = Data.getInstance().getReadableDatabase().query(tableName, null, query, new String[]{filterId}, null, null, null, "1");
            if (cursor.moveToNext()) {
                afterUpdates[0] = Data.getStringIfPresent(cursor, "graph_updated_at");
            }
            cursor.close();
        }

        return afterUpdates;
    }

    public static void updateIds(String oldId, String newId) {
        // No-op
    }

    ////
    //// Queries
    ////

    public static void createFromJSON(JSONObject jsonObject) {
        ContentValues contentValues = contentValuesFromJSON(jsonObject);
        if (contentValues != null) {
            // Create insert statement
            Set<String> columnKeySet = contentValues.keySet();
            String[] columnKeys = columnKeySet.toArray(new String[columnKeySet.size()]);
            // The values are read in the same sorted key order, so each ? lines up with its
            // column.
            Arrays.sort(columnKeys); // Sort column names
            String[] placeholders = new String[columnKeys.length];
            String[] columnValues = new String[columnKeys.length];
            for (int i=0; i < columnKeys.length; i++) {
                placeholders[i] = "?";
                // getAsString turns the stored doubles and integers into strings, which are then
                // bound as text arguments.
                columnValues[i] = contentValues.getAsString(columnKeys[i]);
            }
            // Because _id is the primary key, an existing row with the same id is replaced rather
            // than duplicated.
            String commandString = "INSERT OR REPLACE INTO " + tableName +
                    " (" + StringUtil.join(columnKeys, ",") +
                    ") VALUES (" + StringUtil.join(placeholders, ",") + ")";
            // The statement is queued and not executed here, so the row is not visible until the
            // queue runs it.
            HMDatabaseTransactionQueue.getInstance().addEntry(commandString, columnValues, 0);
        }
    }

    public static void updateFromJSON(JSONObject jsonObject) {
        // Identical to create because the insert already replaces any row with the same id.
        createFromJSON(jsonObject);
    }

    public static void deleteFromJSON(JSONObject jsonObject) {
        ContentValues contentValues = contentValuesFromJSON(jsonObject);
        // Only the id is used. A missing "id" yields an empty string through optString, and then
        // no delete is queued.
        String objectId = contentValues.getAsString("_id");
        if (!TextUtils.isEmpty(objectId)) {
            String commandString = "DELETE FROM " + tableName + " WHERE _id = ?";
            HMDatabaseTransactionQueue.getInstance().addEntry(commandString, new String[]{objectId});
        }
    }

    private static ContentValues contentValuesFromJSON(JSONObject jsonObject) {
        ContentValues contentValues = new ContentValues();
        // optString returns an empty string when "id" is absent, so _id is never null here.
        contentValues.put("_id", jsonObject.optString("id"));
        // "grid" is read as [[minLat, minLon], [maxLat, maxLon]]. With fewer than two entries the
        // four corner columns stay unset and are stored as NULL.
        if (jsonObject.has("grid")) {
            JSONArray gridArray = jsonObject.optJSONArray("grid");

            // Ensure grid array has at least 2 elements
            if (gridArray.length() >= 2) {
                JSONArray minCoordinate = gridArray.optJSONArray(0);
                JSONArray maxCoordinate = gridArray.optJSONArray(1);

                contentValues.put(gridMinLatitudeColumn, minCoordinate.optDouble(0));
                contentValues.put(gridMinLongitudeColumn, minCoordinate.optDouble(1));
                contentValues.put(gridMaxLatitudeColumn, maxCoordinate.optDouble(0));
                contentValues.put(gridMaxLongitudeColumn, maxCoordinate.optDouble(1));
            }
        }
        // optDouble yields NaN when gridDegreeLength is missing. A missing targetType is stored as
        // an empty string.
        contentValues.put(gridDegreeLengthColumn, jsonObject.optDouble("gridDegreeLength"));
        contentValues.put(targetTypeColumn, jsonObject.optString("targetType"));
        contentValues.put("created_at", jsonObject.optString("createdAt"));
        contentValues.put("updated_at", jsonObject.optString("updatedAt"));
        // When graphUpdatedAt is absent the column is left out, and the replacing insert then
        // stores NULL there.
        if (jsonObject.has("graphUpdatedAt")) {
            contentValues.put("graph_updated_at", jsonObject.optString("graphUpdatedAt"));
        }
        // Slot 0 is what getAtOrAfterUpdates filters on, so server rows count toward the update
        // timestamps.
        contentValues.put("queue_slot", 0);

        return contentValues;
    }

    /**
     * An empty or null id returns an empty cursor without touching the database.
     */
    public static Cursor getGeoGroup(String objectId) {
        Cursor cursor;

        if (TextUtils.isEmpty(objectId)) {
            cursor = makeEmptyCursor();
        } else {
            String query = "_id = ?";
            cursor = Data.getInstance().getReadableDatabase().query(tableName, null, query, new String[]{objectId}, null, null, null);
        }

        return cursor;
    }

    /**
     * The area span is twice the larger degree offset. The result is the largest GLOBE_TILE_SIZE
     * entry not above that span, but never smaller than the first entry that is at least
     * gridLength. Example: gridLength 0.25 and a span of 0.6 give minIndex 4. The second loop
     * takes 0.25, then 0.5; at 1, currentDiff 0.4 is not below lastDiff -0.1, so it keeps 0.5.
     */
    private double getTileSize() {
        double deltaLatitude = LocationUtils.deltaLatitudeFromMeters(within);
        double deltaLongitude = LocationUtils.deltaLongitudeFromMetersAndLatitude(within, latitude);

        double latitude0 = this.latitude - deltaLatitude;
        double latitude1 = this.latitude + deltaLatitude;
        double longitude0 = this.longitude - deltaLongitude;
        double longitude1 = this.longitude + deltaLongitude;

        double deltaLatitudeDegrees = Math.abs(latitude1 - latitude0);
        double deltaLongitudeDegrees = Math.abs(longitude1 - longitude0);
        if (latitude0 > latitude1) {
            deltaLatitudeDegrees += 180;
        }
        if (longitude0 > longitude1) {
            deltaLongitudeDegrees += 180;
        }

        double deltaDegrees;
        if (deltaLatitudeDegrees > deltaLongitudeDegrees) {
            deltaDegrees = deltaLatitudeDegrees;
        } else {
            deltaDegrees = deltaLongitudeDegrees;
        }

        // Find the appropriate tile level based on the supplied gridLength and the within
        int minIndex = 0;
        double tileSize = GLOBE_TILE_SIZE[0];
        for (int index=0; index < GLOBE_TILE_SIZE.length; index++) {
            if (GLOBE_TILE_SIZE[index] >= gridLength) {
                tileSize = GLOBE_TILE_SIZE[index];
                minIndex = index;
                break;
            }
        }

        // Once the span exceeds 90 the loop never breaks, and it ends on 90.
        for (int index=minIndex; index < GLOBE_TILE_SIZE.length; index++) {
            if (GLOBE_TILE_SIZE[index] > deltaDegrees) {
                double currentDiff = GLOBE_TILE_SIZE[index] - deltaDegrees;
                double lastDiff = tileSize - deltaDegrees;
                if (currentDiff < lastDiff) {
                    // Pick whichever tile size is closer to the extent of the area
                    tileSize = GLOBE_TILE_SIZE[index];
                    break;
                }
                break; // Keep the previous tile size
            } else {
                tileSize = GLOBE_TILE_SIZE[index];
            }
        }

        return tileSize;
    }

    /**
     * Snaps the search box outward to multiples of tileSize and emits every tile in it, longitude
     * columns outermost. Example: latitude 10.1, longitude 20.6, both deltas 0.3, tile 0.5. That
     * gives latitudes 9.5 to 10.5 and longitudes 20.0 to 21.0. The result is four tiles, two per
     * axis.
     */
    private void calculateCoverGrid() {

        double deltaLatitude = LocationUtils.deltaLatitudeFromMeters(within);
        double deltaLongitude = LocationUtils.deltaLongitudeFromMetersAndLatitude(within, latitude);

        // Cap deltas at 45 degrees latitude and 90 degrees longitude
        if (deltaLatitude > 45) { deltaLatitude = 45.0; }
        if (deltaLongitude > 90) { deltaLongitude = 90.0; }

        // getTileSize recomputes the deltas itself, so it works from the uncapped values, not the
        // capped ones above.
        double tileSize = getTileSize();

        // Retrieve the corner points of the tile grid
        double latitudeStart = Math.floor((latitude - deltaLatitude) / tileSize) * tileSize;
        double longitudeStart = Math.floor((longitude - deltaLongitude) / tileSize) * tileSize;
        double latitudeEnd = (Math.floor((latitude + deltaLatitude) / tileSize) + 1) * tileSize;
        double longitudeEnd = (Math.floor((longitude + deltaLongitude) / tileSize) + 1) * tileSize;

        double latitudeLength = Math.abs(latitudeEnd - latitudeStart);
        double longitudeLength = Math.abs(longitudeEnd - longitudeStart);

        double latitudeCount = latitudeLength / tileSize;
        double longitudeCount = longitudeLength / tileSize;
        // The counts are doubles compared against int loop indexes, so a fractional count adds one
        // more row or column of tiles.
        if (latitudeCount < 1) { latitudeCount = 1; }
        if (longitudeCount < 1) { longitudeCount = 1; }

        for (int x=0; x < longitudeCount; x++) {
            for (int y=0; y < latitudeCount; y++) {
                // Each corner is wrapped into range. The north-east corner is derived from the
                // already wrapped south-west corner.
                double swLatitude = LocationUtils.latitudeModulo(latitudeStart + (y * tileSize));
                double swLongitude = LocationUtils.longitudeModulo(longitudeStart + (x * tileSize));
                double neLatitude = LocationUtils.latitudeModulo(swLatitude + tileSize);
                double neLongitude = LocationUtils.longitudeModulo(swLongitude + tileSize);

                geoTiles.add(new double[]{swLatitude, swLongitude, neLatitude, neLongitude});
            }
        }
    }

    /**
     * Uses exact double equality. GRID_SIZE holds powers of two and integers, so a caller passing
     * the same literal, such as 1d/64d, matches.
     */
    public boolean isValidTileSize(double tileSize) {
        boolean isValid = false;

        for (double size : GRID_SIZE) {
            if (size == tileSize) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }
}
