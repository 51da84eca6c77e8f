/*
 * Stores obstructions (a type, name, height, description and an optional single point) in one
 * SQLite table, and their polygon and line vertices as one row per point in a second table that
 * shares the obstruction's _id. JSON coming in is turned into ContentValues and queued as INSERT
 * OR REPLACE and DELETE statements on HMDatabaseTransactionQueue rather than written directly.
 * toJSON goes the other way, reading a row and then querying its vertex rows. A loader instance
 * returns either the obstructions that have any vertex near a centre point, optionally limited to
 * some types, or one obstruction chosen by id. Static queries serve bounding-box lookups and the
 * queue of rows whose queue_slot is non-zero.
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

public class ObstructionLoader extends GeoGroupLoader {
    private static final String TAG = "ObstructionLoader";
    public static final String objectType = "obstruction";

    public static final String tableName = "obstruction";
    public static final String typeColumn = "type";
    public static final String nameColumn = "name";
    public static final String heightColumn = "height";
    public static final String descriptionColumn = "description";
    private static final String locationTableName = "obstruction_location";
    public static final String linesColumn = "lines";
    public static final String polygonColumn = "polygon";

    public static final class Type {
        public static final String ElectricLine = "electricLine";
        public final static String ElectricPlant = "electricPlant";
        public final static String ElectricStation = "electricStation";
    }

    public static final class LocationType {
        public static final String Line = "line";
        public static final String Polygon = "polygon";
    }

    /**
     * Type names that loadInBackground filters on; left empty, no type condition is added to the
     * query.
     */
    private ArrayList<String> targetTypes = new ArrayList<String>();

    public ObstructionLoader(Context context, double latitude, double longitude, double within) {
        // Uses the second grid size from GeoGroupLoader and registers under objectType, the same
        // string as the table name.
        super(context, latitude, longitude, within, GeoGroupLoader.GRID_SIZE[1], objectType);
        targetTypes.clear();
    }

    /**
     * Null arrays and blank entries are skipped, so {"electricLine", "", null} keeps only
     * "electricLine" and later produces a single "?" placeholder.
     */
    public ObstructionLoader(Context context, double latitude, double longitude, double within, String[] types) {
        super(context, latitude, longitude, within, GeoGroupLoader.GRID_SIZE[1], objectType);
        targetTypes.clear();
        if (types != null) {
            for (String type : types) {
                if (!TextUtils.isEmpty(type)) {
                    targetTypes.add(type);
                }
            }
        }
    }

    /**
     * Builds a loader for one obstruction; when filterId is non-empty, loadInBackground,
     * getCollections and getAtOrAfterUpdates take their id branches.
     */
    public ObstructionLoader(Context context, String objectId) {
        super(context, objectId);
    }

    /**
     * The main table holds one row per obstruction keyed by _id. The location table has no key of
     * its own and holds many rows per _id, with a type of line or polygon. Its coordinates are
     * declared TEXT, unlike the REAL columns of the main table.
     */
    public static void createDbTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + tableName + " (" +
                        "_id TEXT," +
                        typeColumn + " TEXT," +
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
                        "PRIMARY KEY (_id)" +
                        ")"
        );
        // Indexes queue_slot for the create-queue queries and graph_updated_at for finding update
        // points.
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "queue_slot"));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "graph_updated_at"));
        db.execSQL(
                "CREATE TABLE " + locationTableName + " (" +
                        "_id TEXT," +
                        typeColumn + " TEXT," +
                        "location_latitude TEXT," +
                        "location_longitude TEXT," +
                        "FOREIGN KEY (_id) REFERENCES " + tableName + "(_id)" +
                        ")"
        );
        // Indexes _id because getLocations and the vertex deletes select by it.
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", locationTableName, "_id"));
    }

    /**
     * Any database older than version 27 loses all local obstruction rows. The location table is
     * dropped first because it references the main table.
     */
    public static void upgradeDbTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 27) {
            db.execSQL("DROP TABLE IF EXISTS " + locationTableName);
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            createDbTable(db);
        }
    }

    /**
     * Left empty, so no other column in these tables is rewritten when an id changes.
     */
    public static void updateIds(String oldId, String newId) {}

    /**
     * Overwrites any creator or timestamps already in values with the current user and the current
     * time before delegating to the inherited insert.
     */
    public static HMIdReference createFromContentValues(ContentValues values) {
        values.put("created_by", Config.getInstance().getUserId());
        values.put("created_at", Data.dateToHMDate(new Date()));
        values.put("updated_at", Data.dateToHMDate(new Date()));
        return createFromContentValues(values, tableName);
    }

    public static void updateFromContentValues(ContentValues values) {
        updateFromContentValues(values, tableName);
    }

    public static void deleteFromContentValues(ContentValues values) {
        deleteFromContentValues(values, tableName);
    }

    /**
     * Keys are sorted so the column list and the argument list line up in a fixed order. For
     * example, keys {_id, type, name} give columns "_id,name,type" and arguments in that same
     * order. Each value goes in as a string through getAsString, and a null coordinate stays a
     * null argument.
     */
    public static void createFromJSON(JSONObject json) {
        ContentValues values = contentValuesFromJSON(json);
        if (values != null) {
            Set<String> keys = values.keySet();
            String[] keysArray = keys.toArray(new String[keys.size()]);
            Arrays.sort(keysArray);
            String[] placeholders = new String[keysArray.length];
            String[] sqlArgs = new String[keysArray.length];
            for (int i = 0; i < keysArray.length; i += 1) {
                placeholders[i] = "?";
                sqlArgs[i] = values.getAsString(keysArray[i]);
            }
            String sql = "INSERT OR REPLACE INTO " + tableName + " (" + StringUtil.join(keysArray, ",") + ") VALUES (" + StringUtil.join(placeholders, ",") + ")";
            // The row upsert is queued first with 0, the vertex delete with 1 and the vertex
            // inserts with 2, matching the order these statements must take.
            HMDatabaseTransactionQueue.getInstance().addEntry(sql, sqlArgs, 0);
        }

        // Deletes all old vertices before inserting the new ones, so an update that sends fewer
        // points leaves none behind. JSON without polygon or line leaves the obstruction with no
        // vertex rows.
        if (values != null) {
            String id = values.getAsString("_id");
            String sql = "DELETE FROM " + locationTableName + " WHERE _id = ?";
            HMDatabaseTransactionQueue.getInstance().addEntry(sql, new String[]{ id }, 1);
            ContentValues[] valuesArray = locationContentValuesFromJSON(json);
            if (valuesArray != null) {
                for (ContentValues value : valuesArray) {
                    Set<String> valueKeys = value.keySet();
                    String[] valueKeysArray = valueKeys.toArray(new String[valueKeys.size()]);
                    Arrays.sort(valueKeysArray);
                    String[] valuePlaceholders = new String[valueKeysArray.length];
                    String[] sqlValueArgs = new String[valueKeysArray.length];
                    for (int i = 0; i < valueKeysArray.length; i += 1) {
                        valuePlaceholders[i] = "?";
                        sqlValueArgs[i] = value.getAsString(valueKeysArray[i]);
                    }
                    String sqlValue = "INSERT OR REPLACE INTO " + locationTableName + " (" + StringUtil.join(valueKeysArray, ",") + ") VALUES (" + StringUtil.join(valuePlaceholders, ",") + ")";
                    HMDatabaseTransactionQueue.getInstance().addEntry(sqlValue, sqlValueArgs, 2);
                }
            }
        }
    }

    /**
     * Handled the same way as create, because INSERT OR REPLACE on the primary key _id replaces
     * the existing row.
     */
    public static void updateFromJSON(JSONObject json) {
        createFromJSON(json);
    }

    /**
     * Removes both the obstruction row and its vertex rows. A missing "id" gives "" from
     * optString, and then nothing is queued.
     */
    public static void deleteFromJSON(JSONObject json) {
        ContentValues values = contentValuesFromJSON(json);
        String id = values.getAsString("_id");
        if (! TextUtils.isEmpty(id)) {
            String sql = "DELETE FROM " + tableName + " WHERE _id = ?";
            HMDatabaseTransactionQueue.getInstance().addEntry(sql, new String[]{ id });
            sql = "DELETE FROM " + locationTableName + " WHERE _id = ?";
            HMDatabaseTransactionQueue.getInstance().addEntry(sql, new String[]{ id });
        }
    }

    /**
     * Each entry is a [latitude, longitude] array, and entries with fewer than two elements are
     * skipped. For example, polygon [[1,2],[3]] yields one row. Polygon rows come before line
     * rows. The method returns null when nothing is usable, so the caller queues no inserts.
     */
    private static ContentValues[] locationContentValuesFromJSON(JSONObject json) {
        JSONArray polygon = json.optJSONArray("polygon");
        JSONArray line = json.optJSONArray("line");
        String id = json.optString("id");
        ArrayList<ContentValues> valuesArray = new ArrayList<ContentValues>();
        if (polygon != null) {
            for (int i = 0; i < polygon.length(); i++) {
                JSONArray location = polygon.optJSONArray(i);
                if (location.length() > 1) {
                    ContentValues values = new ContentValues();
                    values.put("_id", id);
                    values.put("location_latitude", location.optDouble(0));
                    values.put("location_longitude", location.optDouble(1));
                    values.put(ObstructionLoader.typeColumn, LocationType.Polygon);
                    valuesArray.add(values);
                }
            }
        }
        if (line != null) {
            for (int i = 0; i < line.length(); i++) {
                JSONArray location = line.optJSONArray(i);
                if (location.length() > 1) {
                    ContentValues values = new ContentValues();
                    values.put("_id", id);
                    values.put("location_latitude", location.optDouble(0));
                    values.put("location_longitude", location.optDouble(1));
                    values.put(ObstructionLoader.typeColumn, LocationType.Line);
                    valuesArray.add(values);
                }
            }
        }
        return valuesArray.size() > 0 ? valuesArray.toArray(new ContentValues[valuesArray.size()]) : null;
    }

    /**
     * Absent string keys become "" through optString, and an absent height becomes NaN through
     * optDouble.
     */
    private static ContentValues contentValuesFromJSON(JSONObject json) {
        ContentValues values = new ContentValues();
        values.put("_id", json.optString("id"));
        values.put(typeColumn, json.optString("type"));
        values.put(nameColumn, json.optString("name"));
        values.put(descriptionColumn, json.optString("description"));
        values.put(heightColumn, json.optDouble("height"));
        JSONArray location = json.optJSONArray("point");
        if (location != null) {
            double latitude = location.optDouble(0);
            double longitude = location.optDouble(1);
            values.put("location_latitude", latitude);
            values.put("location_longitude", longitude);
        } else {
            // Explicit nulls make the replaced row lose any earlier point when the JSON carries
            // none.
            values.put("location_latitude", (Double) null);
            values.put("location_longitude", (Double) null);
        }
        values.put("created_by", json.optString("createdBy"));
        values.put("created_at", json.optString("createdAt"));
        values.put("updated_at", json.optString("updatedAt"));
        if (json.has("graphUpdatedAt")) {
            values.put("graph_updated_at", json.optString("graphUpdatedAt"));
        }
        // Slot 0 keeps rows received this way out of getCreateQueueTop and getCreateQueueBottom,
        // which select only non-zero slots.
        values.put("queue_slot", 0);
        return values;
    }

    /**
     * Makes two extra queries on the location table for the cursor's current _id. A vertex that
     * fails to build is logged and left out, and the rest are still returned.
     */
    public static JSONObject toJSON(Cursor cursor, boolean withId) {
        String id = Data.getStringIfPresent(cursor, "_id");
        ArrayList<JSONArray> polygonValues = new ArrayList<JSONArray>();
        ArrayList<JSONArray> lineValues = new ArrayList<JSONArray>();
        Cursor polygonCursor = getLocations(id, LocationType.Polygon);
        while (polygonCursor.moveToNext()) {
            try {
                JSONArray values = new JSONArray();
                values.put(0, Data.getDoubleIfPresent(polygonCursor, "location_latitude"));
                values.put(1, Data.getDoubleIfPresent(polygonCursor, "location_longitude"));
                polygonValues.add(values);
            } catch (Exception e) {
                Log.d(TAG, "JSON exception " + e);
            }
        }
        polygonCursor.close();
        Cursor lineCursor = getLocations(id, LocationType.Line);
        while (lineCursor.moveToNext()) {
            try {
                JSONArray values = new JSONArray();
                values.put(0, Data.getDoubleIfPresent(lineCursor, "location_latitude"));
                values.put(1, Data.getDoubleIfPresent(lineCursor, "location_longitude"));
                lineValues.add(values);
            } catch (Exception e) {
                Log.d(TAG, "JSON exception " + e);
            }
        }
        lineCursor.close();
        JSONObject jsonObject = new JSONObject();
        try {
            // A true withId writes the local _id as "id"; otherwise it is sent as "clientId".
            if (withId) {
                jsonObject.put("id", id);
            } else {
                jsonObject.put("clientId", id);
            }
            jsonObject.put("type", Data.getStringIfPresent(cursor, typeColumn));
            jsonObject.put("name", Data.getStringIfPresent(cursor, nameColumn));
            jsonObject.put("description", Data.getStringIfPresent(cursor, descriptionColumn));
            jsonObject.put("height", Data.getDoubleIfPresent(cursor, heightColumn));
            jsonObject.put("polygon", new JSONArray(polygonValues));
            jsonObject.put("line", new JSONArray(lineValues));
            JSONArray location = new JSONArray();
            location.put(0, Data.getDoubleIfPresent(cursor, "location_latitude"));
            location.put(1, Data.getDoubleIfPresent(cursor, "location_longitude"));
            jsonObject.put("point", location);
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception", e);
        }

        return jsonObject;
    }

    /**
     * Returns an open cursor that the caller must close, as toJSON does.
     */
    public static Cursor getLocations(String id, String locationType) {
        return Data.getInstance().getReadableDatabase().query(
                locationTableName,
                null,
                "_id = ? AND " + typeColumn + " = ?",
                new String[] { id, locationType },
                null,
                null,
                null
        );
    }

    public static Cursor getObstruction(String id) {
        return Data.getInstance().getReadableDatabase().query(
                tableName,
                null,
                "_id = ?",
                new String[]{id},
                null,
                null,
                null
        );
    }

    public static Cursor getObstructionsInBound(double[] lowerBound, double[] upperBound, int limit) {
        return getObstructionsInBound(lowerBound, upperBound, false, limit, null);
    }

    /**
     * The bounds are [latitude, longitude] pairs inlined into the SQL as numbers, while the user
     * id and cutoff are bound as arguments. Results are ordered by the sum of the absolute degree
     * differences from the box centre. For example, lower [10, 20] and upper [12, 26] give a
     * centre of 11, 23. A limit of 0 or less means no limit.
     */
    public static Cursor getObstructionsInBound(double[] lowerBound, double[] upperBound,
                                                boolean ownObstructions, int limit, String cutoff) {
        // Center of the bounds, used to sort results by distance
        double midLatitude = upperBound[0] - Math.abs(upperBound[0] - lowerBound[0]) / 2;
        // The centre coordinates pass through LocationUtils' latitude and longitude modulo helpers
        // before being used in ORDER BY.
        midLatitude = LocationUtils.latitudeModulo(midLatitude);
        double midLongitude = upperBound[1] - Math.abs(upperBound[1] - lowerBound[1]) / 2;
        midLongitude = LocationUtils.longitudeModulo(midLongitude);

        String orderBy = "ABS(location_latitude - " + midLatitude + ") + ABS(location_longitude - " + midLongitude + ")";
        String selection = "location_latitude <= " + upperBound[0] + " AND " +
                "location_latitude >= " + lowerBound[0] + " AND " +
                "location_longitude <= " + upperBound[1] + " AND " +
                "location_longitude >= " + lowerBound[1];
        ArrayList<String> sqlArgs = new ArrayList<String>();
        if (ownObstructions) {
            selection += " AND created_by = ?";
            sqlArgs.add(Config.getInstance().getUserId());
        }
        if (! TextUtils.isEmpty(cutoff)) {
            // cutoff is passed as a modifier to SQLite's DATETIME('now', ?), such as '-1 day', so
            // only rows updated after that moment match.
            selection += " AND DATETIME(updated_at) > DATETIME('now', ?)";
            sqlArgs.add(cutoff);
        }

        return Data.getInstance().getReadableDatabase().query(
                tableName,
                null,
                selection,
                sqlArgs.isEmpty() ? null : sqlArgs.toArray(new String[sqlArgs.size()]),
                null,
                null,
                orderBy,
                limit > 0 ? Integer.toString(limit) : null
        );
    }

    /**
     * Returns at most one row: the queued obstruction with the lowest non-zero slot.
     */
    public static Cursor getCreateQueueTop() {
        return Data.getInstance().getReadableDatabase().query(
                tableName,
                null,
                "queue_slot IS NOT 0",
                null,
                null,
                null,
                "queue_slot ASC",
                "1"
        );
    }

    /**
     * Returns at most one row: the queued obstruction with the highest non-zero slot.
     */
    public static Cursor getCreateQueueBottom() {
        return Data.getInstance().getReadableDatabase().query(
                tableName,
                null,
                "queue_slot IS NOT 0",
                null,
                null,
                null,
                "queue_slot DESC",
                "1"
        );
    }

    /**
     * Obstructions carry no file, so both file column getters return null.
     */
    public static String getFilePathColumn() {
        return null;
    }

    public static String getFileColumn() {
        return null;
    }

    /**
     * Without an id, the subquery collects the distinct obstruction ids with any vertex within
     * "within" of the centre. Obstructions that have only a point and no vertex rows never match.
     * The metre distance becomes degree deltas, with the longitude delta depending on latitude.
     */
    @Override
    public Cursor loadInBackground() {
        String selection = null;
        String[] selectionArgs = null;
        if (TextUtils.isEmpty(filterId)) {
            double deltaLatitude = LocationUtils.deltaLatitudeFromMeters(within);
            double deltaLongitude = LocationUtils.deltaLongitudeFromMetersAndLatitude(within, latitude);
            // The expression 180 - abs(abs(d) - 180) folds a coordinate difference across the ±180
            // seam. For example, d = 350 gives 180 - abs(350 - 180) = 10.
            String sql = "SELECT DISTINCT _id FROM " + locationTableName + " WHERE ((180.0-abs(abs(location_latitude - " + latitude + ")-180.0)) <= " + deltaLatitude + ")" + " AND " +
                    "((180.0-abs(abs(location_longitude - " + longitude + ")-180.0)) <= " + deltaLongitude + ")";
            selection = "_id IN (" + sql + ")";
            // One placeholder per target type is added, and the types are bound in the same order.
            if (targetTypes.size() > 0) {
                String[] placeholders = new String[targetTypes.size()];
                for (int i = 0; i < placeholders.length; i += 1) {
                    placeholders[i] = "?";
                }
                selection += " AND type IN (" + StringUtil.join(placeholders, ",") + ")";
                ArrayList<String> selectValues = new ArrayList<String>();
                for (String type : targetTypes) {
                    selectValues.add(type);
                }
                selectionArgs = selectValues.toArray(new String[selectValues.size()]);
            }
        } else {
            selection = "_id = ?";
            selectionArgs = new String[] { filterId };
        }
        return ! TextUtils.isEmpty(selection) ?
                Data.getInstance().getReadableDatabase().query(
                        tableName,
                        null,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null
                ) :
                makeEmptyCursor();
    }

    @Override
    protected JSONObject[] getCollections() {
        // An id-filtered loader asks for its own table's collection; otherwise it asks for the
        // "geoGroup" collection tagged with objectType.
        return !TextUtils.isEmpty(filterId) ? getCollections(tableName, null) : getCollections("geoGroup", ObstructionLoader.objectType);
    }

    @Override
    protected String[] getAtOrAfterUpdates() {
        String[] atOrAfterUpdates;
        // With an id, this returns the row's graph_updated_at, and the single entry stays null if
        // the row is absent. Without an id, the superclass derives the values from the table and
        // gridLength.
        if (! TextUtils.isEmpty(filterId)) {
            atOrAfterUpdates = new String[1];
            Cursor cursor = getObstruction(filterId);
            if (cursor.moveToFirst()) {
                atOrAfterUpdates[0] = Data.getStringIfPresent(cursor, "graph_updated_at");
            }
            cursor.close();
        } else {
            atOrAfterUpdates = getAtOrAfterUpdates(tableName, gridLength);
        }

        return atOrAfterUpdates;
    }

    @Override
    public boolean passesFilter(String type, JSONObject data) {
        return TextUtils.equals(type, ObstructionLoader.objectType);
    }

    @Override
    public boolean passesLocalFilter(String type, ContentValues values) {
        return TextUtils.equals(type, ObstructionLoader.objectType);
    }
}
