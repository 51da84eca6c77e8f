/*
 * Keeps buildings in a local SQLite table plus a companion table of outline points keyed by the
 * same _id, and serves them to the app as a geographic loader. Server JSON goes through
 * contentValuesFromJSON and locationContentValuesFromJSON, and the resulting upserts and point
 * replacements are queued on the shared transaction queue rather than written directly. toJSON
 * reverses this, rebuilding the polygon from the point table. As a loader it returns either one
 * building by id or up to 50 buildings that have an outline point inside a box around a centre,
 * tallest first, and it reports the update timestamps to sync from.
 */
package com.torrorio.android.torrorio.data.loaders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.drew.lang.StringUtil;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.HMDatabaseTransactionQueue;
import com.torrorio.android.torrorio.utils.LocationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildingLoader extends GeoGroupLoader {

    private static final String TAG = "BuildingLoader";

    public static final String tableName = "building";
    /**
     * Outline points table; it has no primary key, so a building owns any number of rows sharing
     * its _id.
     */
    private static final String locationTableName = "building_location";

    /**
     * Builds both tables. queue_slot is 0 for rows taken from server JSON, and the create-queue
     * queries pick only non-zero slots, which is why it is indexed. The point table stores
     * coordinates as TEXT, unlike the main table's REAL columns; the proximity query subtracts
     * from them, which makes SQLite treat them as numbers.
     */
    static public void createDbTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + BuildingLoader.tableName + " (" +
                "_id TEXT," +
                nameColumn + " TEXT," +
                heightColumn + " REAL," +
                "location_latitude REAL," +
                "location_longitude REAL," +
                descriptionColumn + " TEXT," +
                "created_by TEXT," +
                "created_at TEXT," +
                "updated_at TEXT," +
                "graph_updated_at TEXT," +
                "queue_slot INTEGER," +
                "remove INTEGER," +
                "PRIMARY KEY (" +
                "_id" +
                ")" +
                ")");
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)",
                BuildingLoader.tableName,
                "queue_slot"));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)",
                BuildingLoader.tableName,
                "graph_updated_at"));
        db.execSQL("CREATE TABLE " + locationTableName + " (" +
                "_id TEXT," +
                "location_latitude TEXT," +
                "location_longitude TEXT," +
                "FOREIGN KEY (_id) REFERENCES " + tableName + "(_id)" +
                ")");
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)",
                locationTableName,
                "_id"));
    }

    /**
     * Any schema older than version 23 is rebuilt from scratch, discarding stored buildings; the
     * point table is dropped first because its foreign key references building.
     */
    static public void upgradeDbTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 23) {
            db.execSQL("DROP TABLE IF EXISTS " + locationTableName);
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            createDbTable(db);
        }
    }

    /**
     * Stamps the current user and two fresh timestamps onto the caller's values, overwriting any
     * they held, then hands off to the inherited table-aware overload.
     */
    static public HMIdReference createFromContentValues(ContentValues values) {
        values.put("created_by", Config.getInstance().getUserId());
        values.put("created_at", Data.dateToHMDate(new Date()));
        values.put("updated_at", Data.dateToHMDate(new Date()));
        return createFromContentValues(values, BuildingLoader.tableName);
    }

    static public void updateFromContentValues(ContentValues values) {
        updateFromContentValues(values, BuildingLoader.tableName);
    }

    static public void deleteFromContentValues(ContentValues values) {
        deleteFromContentValues(values, BuildingLoader.tableName);
    }

    static public void updateIds(String oldId, String newId) {
    }

    /**
     * Upserts one building from server JSON and replaces its outline. Columns are sorted so the
     * statement text depends only on which keys are present, not on the iteration order of
     * ContentValues. A building with a three-point polygon queues one INSERT OR REPLACE, one
     * DELETE and three point inserts.
     */
    static public void createFromJSON(JSONObject json) {
        ContentValues values = contentValuesFromJSON(json);
        if (values != null) {
            Set<String> keys = values.keySet();
            String[] columns = keys.toArray(new String[keys.size()]);
            Arrays.sort(columns);
            String[] placeholders = new String[columns.length];
            String[] args = new String[columns.length];
            for (int c = 0; c < columns.length; c++) {
                placeholders[c] = "?";
                args[c] = values.getAsString(columns[c]);
            }
            String statement = "INSERT OR REPLACE INTO " + tableName + " (" + StringUtil.join(columns, ",") + ") VALUES (" + StringUtil.join(placeholders, ",") + ")";
            HMDatabaseTransactionQueue.getInstance().addEntry(statement, args, 0);
        }
        if (values != null) {
            String id = values.getAsString("_id");
            // The point table has no key, so INSERT OR REPLACE cannot collapse duplicate points;
            // deleting the building's existing points first keeps a re-sent building from gaining
            // a second copy of its outline.
            HMDatabaseTransactionQueue.getInstance().addEntry("DELETE FROM " + locationTableName
                            + " WHERE _id = ?",
                    new String[]{id},
                    1);
            // When the polygon is missing or yields no usable points the helper returns null,
            // which leaves the building with no outline points after the delete above.
            ContentValues[] valuesList = locationContentValuesFromJSON(json);
            if (valuesList != null) {
                for (ContentValues v : valuesList) {
                    Set<String> keys = v.keySet();
                    String[] columns = keys.toArray(new String[keys.size()]);
                    Arrays.sort(columns);
                    String[] placeholders = new String[columns.length];
                    String[] args = new String[columns.length];
                    for (int c = 0; c < columns.length; c++) {
                        placeholders[c] = "?";
                        args[c] = v.getAsString(columns[c]);
                    }
                    String statement = "INSERT OR REPLACE INTO " + locationTableName + " (" + StringUtil.join(columns, ",") + ") VALUES (" + StringUtil.join(placeholders, ",") + ")";
                    HMDatabaseTransactionQueue.getInstance().addEntry(statement, args, 2);
                }
            }
        }
    }

    static public void updateFromJSON(JSONObject json) {
        createFromJSON(json);
    }

    /**
     * Removes the building and its outline points through the queue; a missing "id" comes back
     * from optString as an empty string, and then nothing is queued.
     */
    static public void deleteFromJSON(JSONObject json) {
        ContentValues values = contentValuesFromJSON(json);
        String id = values.getAsString("_id");
        if (!TextUtils.isEmpty(id)) {
            HMDatabaseTransactionQueue.getInstance().addEntry("DELETE FROM " + tableName
                    + " WHERE _id = ?",
                    new String[]{id});
            HMDatabaseTransactionQueue.getInstance().addEntry("DELETE FROM " + locationTableName
                    + " WHERE _id = ?",
                    new String[]{id});
        }
    }

    /**
     * Turns the "polygon" array of [latitude, longitude] pairs into one row per point, each tagged
     * with the JSON "id". Entries with fewer than two numbers are skipped, so [[1.5, 2.5], [3.0]]
     * yields a single row. Returns null rather than an empty array when no point survives.
     */
    private static ContentValues[] locationContentValuesFromJSON(JSONObject json) {
        JSONArray polygon = json.optJSONArray(polygonColumn);
        String id = json.optString("id");
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        if (polygon != null) {
            for (int i = 0; i < polygon.length(); i++) {
                JSONArray location = polygon.optJSONArray(i);
                if (location.length() > 1) {
                    ContentValues v = new ContentValues();
                    v.put("_id", id);
                    v.put("location_latitude", location.optDouble(0));
                    v.put("location_longitude", location.optDouble(1));
                    values.add(v);
                }
            }
        }

        if (values.size() > 0) {
            return values.toArray(new ContentValues[values.size()]);
        } else {
            return null;
        }
    }

    /**
     * Maps server JSON keys to columns: "id" becomes _id and the camelCase timestamps become
     * snake_case. Missing strings arrive as "" and missing numbers as NaN through the org.json opt
     * methods. The centre location is written as explicit nulls when absent, while
     * graph_updated_at is only included when the JSON has it.
     */
    static public ContentValues contentValuesFromJSON(JSONObject json) {
        ContentValues values = new ContentValues();
        values.put("_id", json.optString("id"));
        values.put(nameColumn, json.optString(nameColumn));
        values.put(descriptionColumn, json.optString(descriptionColumn));
        values.put(heightColumn, json.optDouble(heightColumn));
        JSONArray location = json.optJSONArray("location");
        if (location != null) {
            double latitude = location.optDouble(0);
            double longitude = location.optDouble(1);
            values.put("location_latitude", latitude);
            values.put("location_longitude", longitude);
        } else {
            values.put("location_latitude", (Double) null);
            values.put("location_longitude", (Double) null);
        }
        values.put("created_by", json.optString("createdBy"));
        values.put("created_at", json.optString("createdAt"));
        values.put("updated_at", json.optString("updatedAt"));
        if (json.has("graphUpdatedAt")) {
            values.put("graph_updated_at", json.optString("graphUpdatedAt"));
        }
        // Slot 0 keeps server rows out of the create-queue queries, which select non-zero slots.
        values.put("queue_slot", 0);
        return values;
    }

    /**
     * Rebuilds the server shape of a building: its outline is read back through getLocations as an
     * array of [latitude, longitude] pairs, and the row's own coordinates become "location". useId
     * decides whether the row id is sent as "id" or "clientId".
     */
    static public JSONObject toJSON(Cursor cursor, boolean useId) {
        String id = Data.getStringIfPresent(cursor, "_id");
        ArrayList<JSONArray> polygons = new ArrayList<JSONArray>();
        Cursor pointCursor = getLocations(id);
        while (pointCursor.moveToNext()) {
            try {
                JSONArray array = new JSONArray();
                array.put(0, Data.getDoubleIfPresent(pointCursor, "location_latitude"));
                array.put(1, Data.getDoubleIfPresent(pointCursor, "location_longitude"));
                polygons.add(array);
            } catch (Exception e) {
                Log.d(TAG, "JSON exception " + e);
            }
        }
        pointCursor.close();

        JSONObject res = new JSONObject();
        try {
            if (useId) {
                res.put("id", id);
            } else {
                res.put("clientId", id);
            }
            res.put(nameColumn, Data.getStringIfPresent(cursor, nameColumn));
            res.put(descriptionColumn, Data.getStringIfPresent(cursor, descriptionColumn));
            res.put(heightColumn, Data.getDoubleIfPresent(cursor, heightColumn));
            res.put(polygonColumn, new JSONArray(polygons));

            JSONArray location = new JSONArray();
            location.put(0, Data.getDoubleIfPresent(cursor, "location_latitude"));
            location.put(1, Data.getDoubleIfPresent(cursor, "location_longitude"));
            res.put("location", location);
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception", e);
        }
        return res;
    }

    static public Cursor getLocations(String buildingId) {
        return Data.getInstance().getReadableDatabase()
                .query(locationTableName,
                        null,
                        "_id = ?",
                        new String[]{buildingId},
                        null,
                        null,
                        null);
    }

    static public Cursor getBuilding(String buildingId) {
        return Data.getInstance().getReadableDatabase()
                .query(tableName,
                        null,
                        "_id = ?",
                        new String[]{buildingId},
                        null,
                        null,
                        null);
    }

    /**
     * Returns at most one row, the one with the smallest non-zero queue_slot; rows with a NULL
     * slot also pass, since NULL IS NOT 0 is true in SQLite.
     */
    static public Cursor getCreateQueueTop() {
        return Data.getInstance().getReadableDatabase()
                .query(BuildingLoader.tableName,
                        null,
                        "queue_slot IS NOT 0",
                        null,
                        null,
                        null,
                        "queue_slot ASC",
                        "1");
    }

    /**
     * Same selection as getCreateQueueTop, but taking the largest slot, the other end of the
     * queue.
     */
    static public Cursor getCreateQueueBottom() {
        return Data.getInstance().getReadableDatabase()
                .query(BuildingLoader.tableName,
                        null,
                        "queue_slot IS NOT 0",
                        null,
                        null,
                        null,
                        "queue_slot DESC",
                        "1");
    }

    /**
     * Buildings carry no attached file, so both file-column accessors return null.
     */
    static public String getFilePathColumn() {
        return null;
    }

    static public String getFileColumn() {
        return null;
    }

    static public final String objectType = "building";
    static public final String nameColumn = "name";
    static public final String descriptionColumn = "description";
    static public final String heightColumn = "height";
    static public final String heightMax = "height_max";
    static public final String heightMode = "height_mode";
    static public final String absoluteHeightMax = "absolute_height_max";
    static public final String absoluteHeightMode = "absolute_height_mode";
    static public final String polygonColumn = "polygon";
    static public final String buildingArea = "area";
    static public final String volume = "volume";
    static public final String volumeLocalRank = "volume_local_rank";

    /**
     * Area loader around (latitude, longitude) with radius within, using the first entry of
     * GRID_SIZE as its grid.
     */
    public BuildingLoader(Context context, double latitude, double longitude, double within) {
        super(context, latitude, longitude, within, GRID_SIZE[0], tableName);
    }

    public BuildingLoader(Context context, String filterId) {
        super(context, filterId);
    }

    /**
     * Without a filterId, within is converted to latitude and longitude deltas at the current
     * latitude, and a building matches if any of its outline points lies in that box; with one,
     * only that building is returned. Either way at most 50 rows come back, ordered by height from
     * highest down.
     */
    @Override
    public Cursor loadInBackground() {
        String filter = null;
        String[] filterArgs = null;
        if (TextUtils.isEmpty(filterId)) {
            double latitudeMeters = LocationUtils.deltaLatitudeFromMeters(within);
            double longitudeMeters = LocationUtils.deltaLongitudeFromMetersAndLatitude(within, latitude);
            // Angular distance in degrees, wrapped around the 180 degree boundary
            String innerFilter = "SELECT DISTINCT _id"
                    + " FROM " + locationTableName
                    + " WHERE ((180.0-abs(abs(location_latitude - ?)-180.0)) <= CAST(? AS REAL))"
                    + " AND ((180.0-abs(abs(location_longitude - ?)-180.0)) <= CAST(? AS REAL))";
            // Each side of the box compares 180 - |(|a - b| - 180)| with a delta: a difference of
            // 350 degrees gives 180 - |350 - 180| = 10, the same as a difference of 10. The CAST
            // is needed because the bound arguments reach SQLite as text, which would not compare
            // numerically with the REAL on the left.
            filter = "_id IN (" + innerFilter + ")";
            filterArgs = new String[]{Double.toString(latitude), Double.toString(latitudeMeters), Double.toString(longitude), Double.toString(longitudeMeters)};
        } else {
            filter = "_id = ?";
            filterArgs = new String[]{filterId};
        }
        if (!TextUtils.isEmpty(filter)) {
            return Data.getInstance().getReadableDatabase()
                    .query(tableName,
                            null,
                            filter,
                            filterArgs,
                            null,
                            null,
                            heightColumn + " DESC",
                            "50");
        } else {
            return makeEmptyCursor();
        }
    }

    /**
     * A single building is requested as its own object type; an area is requested as geoGroup
     * collections holding buildings.
     */
    @Override
    protected JSONObject[] getCollections() {
        if (!TextUtils.isEmpty(filterId)) {
            return getCollections(objectType, null);
        } else {
            return getCollections("geoGroup", objectType);
        }
    }

    /**
     * For a single building the only timestamp is that row's stored graph_updated_at, which stays
     * null if the row is not stored yet; areas use the inherited per-grid lookup with this
     * loader's gridLength.
     */
    @Override
    protected String[] getAtOrAfterUpdates() {
        String[] updates;
        if (!TextUtils.isEmpty(filterId)) {
            updates = new String[1];
            Cursor cursor = getBuilding(filterId);
            if (cursor.moveToFirst()) {
                updates[0] = Data.getStringIfPresent(cursor, "graph_updated_at");
            }
            cursor.close();
        } else {
            updates = getAtOrAfterUpdates(objectType, gridLength);
        }
        return updates;
    }

    /**
     * Accepts any change whose type is the table name "building"; the payload is not inspected, so
     * neither the area nor the id filter narrows it.
     */
    @Override
    public boolean passesFilter(String type, JSONObject data) {
        if (TextUtils.equals(type, tableName)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean passesLocalFilter(String type, ContentValues data) {
        if (TextUtils.equals(type, tableName)) {
            return true;
        }
        return false;
    }
}
