/*
 * Keeps a local SQLite copy of waypoints in sync with server JSON and serves it back as cursors
 * and loader results. Static methods create and upgrade the table, turn JSON into ContentValues,
 * and hand INSERT OR REPLACE or DELETE statements to the shared transaction queue. Other static
 * methods turn rows back into JSON, search by bounds, adjust counters in place, and read the
 * pending create queue. Each instance is a GeoGroupLoader whose constructor arguments decide its
 * mode: area around a point, waypoints created by one user, or a single waypoint id.
 * loadInBackground, getCollections and getAtOrAfterUpdates all branch on that same mode.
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

import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaypointLoader extends GeoGroupLoader {
    private static final String TAG = "WaypointLoader";
    /**
     * loadInBackground queries objectType while passesFilter compares against tableName, so both
     * constants must stay the same string.
     */
    public static final String tableName = "waypoint";

    public static final String objectType = "waypoint";

    public static final String localIdColumn = "local_id";
    public static final String locationAltitudeColumn = "location_altitude";
    public static final String gpsSatelliteCountColumn = "gps_satellite_count";
    public static final String commentCountColumn = "comment_count";
    public static final String favoriteCountColumn = "favorite_count";
    public static final String lastCommentTimeColumn = "last_comment_time";
    public static final String lastCommenter1Column = "last_commenter_1";
    public static final String lastCommenter2Column = "last_commenter_2";
    public static final String lastCommenter3Column = "last_commenter_3";
    public static final String launchPointColumn = "launch_point";

    /**
     * _id is the primary key. The queue_slot index backs the queue top and bottom queries, and the
     * graph_updated_at index backs the newest-update lookups.
     */
    public static void createDbTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + tableName + " ("
                   + "_id TEXT,"
                   + "location_latitude REAL,"
                   + "location_longitude REAL,"
                   + locationAltitudeColumn + " REAL,"
                   + gpsSatelliteCountColumn + " INTEGER,"
                   + commentCountColumn + " INTEGER,"
                   + favoriteCountColumn + " INTEGER,"
                   + lastCommentTimeColumn + " TEXT,"
                   + lastCommenter1Column + " TEXT,"
                   + lastCommenter2Column + " TEXT,"
                   + lastCommenter3Column + " TEXT,"
                   + launchPointColumn + " TEXT,"
                   + "created_by TEXT,"
                   + "created_at TEXT,"
                   + "updated_at TEXT,"
                   + "graph_updated_at TEXT,"
                   + "queue_slot INTEGER,"
                   + localIdColumn + " TEXT,"
                   + "remove INTEGER,"
                   + "PRIMARY KEY (_id)"
                   + ")");
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "queue_slot"));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "graph_updated_at"));
    }

    /**
     * Any database older than version 19 loses all waypoint rows and gets a fresh table. Version
     * 19 or later is left untouched, so 18 is rebuilt and 19 is not.
     */
    public static void upgradeDbTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 19) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            createDbTable(db);
        }
    }

    /**
     * created_by is always overwritten with the current user id, and updated_at with the current
     * time. created_at is set only when the caller did not supply one. The inherited two-argument
     * overload then does the insert and gives back the reference.
     */
    public static HMIdReference createFromContentValues(ContentValues values) {
        values.put("created_by", Config.getInstance().getUserId());

        if (!values.containsKey("created_at")) {
            values.put("created_at", Data.dateToHMDate(new Date()));
        }
        values.put("updated_at", Data.dateToHMDate(new Date()));

        return createFromContentValues(values, tableName);
    }

    public static void deleteFromContentValues(ContentValues values) {
        WaypointLoader.deleteFromContentValues(values, tableName);
    }

    /**
     * Serves both create and update, because INSERT OR REPLACE deletes any row with the same _id
     * and writes a new one. Columns missing from the values go back to their default, which is why
     * the stored local_id is copied in first.
     */
    public static void createFromJSON(JSONObject json) {
        ContentValues values = contentValuesFromJSON(json);

        // Keep the local id of an already stored waypoint
        Cursor waypointCursor = getWaypoint(values.getAsString("_id"));
        // The lookup matches on local_id or _id. A JSON object without "id" yields an empty id,
        // and getWaypoint then returns an empty cursor, so nothing is copied.
        if (waypointCursor.moveToFirst()) {
            // A stored local id replaces any local_id the JSON itself carried.
            String localId = Data.getStringIfPresent(waypointCursor, WaypointLoader.localIdColumn);
            values.put(WaypointLoader.localIdColumn, localId);
        }
        waypointCursor.close();

        Set<String> keys = values.keySet();
        String[] columnNames = keys.toArray(new String[keys.size()]);
        // Sorting fixes the column order. The placeholder and value arrays are filled from this
        // same array, so they line up index by index.
        Arrays.sort(columnNames);

        String[] values_placeholders = new String[columnNames.length];
        String[] values_entries = new String[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            values_placeholders[i] = "?";
            // Every value is bound as text. SQLite column affinity turns numeric text back into
            // REAL or INTEGER, and null entries stay NULL.
            values_entries[i] = values.getAsString(columnNames[i]);
        }

        String insert = "INSERT OR REPLACE INTO " + tableName + " ("
                        + StringUtil.join(columnNames, ",")
                        + ") VALUES (" + StringUtil.join(values_placeholders, ",") + ")";

        // The statement is handed to the shared transaction queue instead of being run on the
        // database here.
        HMDatabaseTransactionQueue.getInstance().addEntry(insert, values_entries);
    }

    public static void updateFromJSON(JSONObject json) {
        createFromJSON(json);
    }

    /**
     * Only the "id" field matters. A missing or empty id means no statement is queued.
     */
    public static void deleteFromJSON(JSONObject json) {
        ContentValues values = WaypointLoader.contentValuesFromJSON(json);
        String id = values.getAsString("_id");

        if (!TextUtils.isEmpty(id)) {
            String delete = "DELETE FROM " + WaypointLoader.tableName + " WHERE _id = ?";

            HMDatabaseTransactionQueue.getInstance().addEntry(delete, new String[] {id});
        }
    }

    /**
     * Maps camelCase JSON keys to column names. A missing integer comes out as 0 from optInt, and
     * a missing string as "" from optString. queue_slot is always 0, which keeps server rows out
     * of the create queue that the queue_slot IS NOT 0 queries read.
     */
    static public ContentValues contentValuesFromJSON(JSONObject json) {
        ContentValues values = new ContentValues();

        values.put("_id", json.optString("id"));

        String localId = json.optString(WaypointLoader.localIdColumn);
        if (!TextUtils.isEmpty(localId)) {
            values.put(WaypointLoader.localIdColumn, localId);
        }

        // The array is read as [latitude, longitude, altitude]. Missing positions come back from
        // optDouble as NaN, so [45.1, 7.2] stores NaN as altitude.
        JSONArray location = json.optJSONArray("location");
        if (location != null) {
            double latitude = location.optDouble(0);
            double longitude = location.optDouble(1);
            values.put("location_latitude", latitude);
            values.put("location_longitude", longitude);
            values.put(WaypointLoader.locationAltitudeColumn, location.optDouble(2));
        } else {
            // Explicit nulls make a replace clear any coordinates stored before.
            values.put("location_latitude", (Double)null);
            values.put("location_longitude", (Double)null);
            values.put(WaypointLoader.locationAltitudeColumn, (Double)null);
        }

        values.put(WaypointLoader.gpsSatelliteCountColumn, json.optInt("gpsSatelliteCount"));
        values.put(WaypointLoader.commentCountColumn, json.optInt("commentCount"));
        values.put(WaypointLoader.favoriteCountColumn, json.optInt("favoriteCount"));
        values.put(WaypointLoader.lastCommentTimeColumn, json.optString("lastCommentTime"));
        values.put(WaypointLoader.launchPointColumn, json.optString("launchPoint"));

        // Up to three commenters map by position to the three commenter columns.
        JSONArray lastCommenters = json.optJSONArray("lastCommenters");
        if (lastCommenters != null) {
            String first = lastCommenters.optString(0);
            if (first != null) {
                values.put(WaypointLoader.lastCommenter1Column, first);
            }
            String second = lastCommenters.optString(1);
            if (second != null) {
                values.put(WaypointLoader.lastCommenter2Column, second);
            }
            String third = lastCommenters.optString(2);
            if (third != null) {
                values.put(WaypointLoader.lastCommenter3Column, third);
            }
        }

        values.put("created_by", json.optString("createdBy"));
        values.put("created_at", json.optString("createdAt"));
        values.put("updated_at", json.optString("updatedAt"));
        // When the key is absent the column is left out of the values altogether, rather than set
        // to an empty string.
        if (json.has("graphUpdatedAt")) {
            values.put("graph_updated_at", json.optString("graphUpdatedAt"));
        }
        values.put("queue_slot", 0);

        return values;
    }

    /**
     * isFirst decides whether the row id is sent as "id" or as "clientId". The location array
     * always has latitude and longitude; altitude is added only when the cursor has that column. A
     * JSONException is logged, and the object built so far is returned.
     */
    static public JSONObject toJSON(Cursor cursor, boolean isFirst) {
        JSONObject waypointToJSON = new JSONObject();

        try {
            if (isFirst) {
                waypointToJSON.put("id", cursor.getString(cursor.getColumnIndex("_id")));
            } else {
                waypointToJSON.put("clientId", Data.getStringIfPresent(cursor, "_id"));
            }

            JSONArray location = new JSONArray();
            location.put(0, Data.getDoubleIfPresent(cursor, "location_latitude"));
            location.put(1, Data.getDoubleIfPresent(cursor, "location_longitude"));
            if (cursor.getColumnIndex(WaypointLoader.locationAltitudeColumn) != -1) {
                location.put(2, cursor.getDouble(cursor.getColumnIndex(WaypointLoader.locationAltitudeColumn)));
            }
            waypointToJSON.put("location", location);

            // The satellite count is read through the double helper even though the column is
            // INTEGER.
            waypointToJSON.put("gpsSatelliteCount", Data.getDoubleIfPresent(cursor, WaypointLoader.gpsSatelliteCountColumn));
            waypointToJSON.put("launchPoint", Data.getStringIfPresent(cursor, WaypointLoader.launchPointColumn));
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception", e);
        }

        return waypointToJSON;
    }

    /**
     * The same argument is matched against both local_id and _id, so callers may pass either kind
     * of id. A null or empty id gives an empty cursor. The caller owns the returned cursor and
     * must close it.
     */
    public static Cursor getWaypoint(String id) {
        Cursor cursor;

        if (TextUtils.isEmpty(id)) {
            cursor = makeEmptyCursor();
        } else {
            String where = WaypointLoader.localIdColumn + " = ? OR _id = ?";
            String[] whereArgs = {id, id};
            cursor = Data.getInstance().getReadableDatabase().query(
                tableName, null, where, whereArgs, null, null, null
            );
        }

        return cursor;
    }

    /**
     * Searches the box with no creator filter and no update cutoff.
     */
    public static Cursor getWaypointsInBound(double[] bottomLeft, double[] topRight, int maxCount) {
        return getWaypointsInBound(bottomLeft, topRight, false, maxCount, null);
    }

    /**
     * The centre is topRight minus half the absolute span, wrapped by LocationUtils. For
     * bottomLeft (10, 20) and topRight (12, 26) it is 12 − 1 = 11 and 26 − 3 = 23. Rows are
     * ordered by distance from that centre. The bounds are written into the SQL text as numbers,
     * and a maxCount of 0 or less means no LIMIT.
     */
    public static Cursor getWaypointsInBound(double[] bottomLeft, double[] topRight, boolean createdByMe, int maxCount, String cutoff) {
        double centerLatitude = LocationUtils.latitudeModulo(topRight[0] - Math.abs(topRight[0] - bottomLeft[0]) / 2.0);
        double centerLongitude = LocationUtils.longitudeModulo(topRight[1] - Math.abs(topRight[1] - bottomLeft[1]) / 2.0);

        // Sort by Manhattan distance from the center of the bounds
        String orderBy = "ABS(location_latitude - " + centerLatitude +
                            ") + ABS(location_longitude - " + centerLongitude + ")";
        String where = "location_latitude <= " + topRight[0] + " AND " +
                            "location_latitude >= " + bottomLeft[0] + " AND " +
                            "location_longitude <= " + topRight[1] + " AND " +
                            "location_longitude >= " + bottomLeft[1];
        String[] whereArgs = null;

        if (createdByMe) {
            where += " AND created_by = ?";
            whereArgs = new String[] {Config.getInstance().getUserId()};
        }

        if (!TextUtils.isEmpty(cutoff)) {
            where += " AND DATETIME(updated_at) > DATETIME('now', ?)";
            // Argument order must follow placeholder order: created_by first, then cutoff.
            // cutoff is an SQLite date modifier such as '-7 days', applied to 'now'.
            whereArgs = whereArgs == null ? new String[] {cutoff} : new String[] {whereArgs[0], cutoff};
        }

        return Data.getInstance().getReadableDatabase().query(
            tableName, null, where, whereArgs, null, null, orderBy,
            maxCount > 0 ? Integer.toString(maxCount) : null
        );
    }

    /**
     * Matches only the server _id, not local_id, and writes straight to the writable database
     * instead of going through the queue.
     */
    public static void increaseFavoriteCount(String id) {
        if (!TextUtils.isEmpty(id)) {
            String increase = "UPDATE " + tableName + " SET " + favoriteCountColumn + " = " + favoriteCountColumn + " + 1" +
                              " WHERE _id = ?";
            Data.getInstance().getWritableDatabase().execSQL(increase, new String[] {id});
        }
    }

    /**
     * The > 0 guard keeps the count from going negative: a row already at 0 is left unchanged.
     */
    public static void decreaseFavoriteCount(String id) {
        if (!TextUtils.isEmpty(id)) {
            String decrease = "UPDATE " + tableName + " SET " + favoriteCountColumn + " = " + favoriteCountColumn + " - 1" +
                              " WHERE _id = ? AND " + favoriteCountColumn + " > 0";
            Data.getInstance().getWritableDatabase().execSQL(decrease, new String[] {id});
        }
    }

    /**
     * Same pattern as the favorite counter, applied to the comment count.
     */
    public static void increaseCommentCount(String id) {
        if (!TextUtils.isEmpty(id)) {
            String increase = "UPDATE " + tableName + " SET " + commentCountColumn + " = " + commentCountColumn + " + 1" +
                              " WHERE _id = ?";
            Data.getInstance().getWritableDatabase().execSQL(increase, new String[] {id});
        }
    }

    /**
     * Like the favorite decrement, this stops at 0.
     */
    public static void decreaseCommentCount(String id) {
        if (!TextUtils.isEmpty(id)) {
            String decrease = "UPDATE " + tableName + " SET " + commentCountColumn + " = " + commentCountColumn + " - 1" +
                              " WHERE _id = ? AND " + commentCountColumn + " > 0";
            Data.getInstance().getWritableDatabase().execSQL(decrease, new String[] {id});
        }
    }

    /**
     * Rows with a non-zero queue_slot are pending creates, and the lowest slot is the head of the
     * queue. In SQLite, NULL IS NOT 0 is true, so rows with a NULL slot match as well.
     */
    public static Cursor getCreateQueueTop() {
        return Data.getInstance().getReadableDatabase().query(tableName, null,
                   "queue_slot IS NOT 0", null, null, null, "queue_slot ASC", "1");
    }

    /**
     * Same filter, but takes the highest slot, which is the newest entry in the queue.
     */
    public static Cursor getCreateQueueBottom() {
        return Data.getInstance().getReadableDatabase().query(tableName, null,
                   "queue_slot IS NOT 0", null, null, null, "queue_slot DESC", "1");
    }

    /**
     * Waypoint rows have no file column, so both file-column lookups return null.
     */
    public static String getFileColumn() {
        return null;
    }

    public static String getFilePathColumn() {
        return null;
    }

    /**
     * Only the value "user" changes behaviour. Any other non-null value, including the table name
     * set by the two-argument constructor, makes filterId be read as a waypoint id. The area
     * constructor leaves this null.
     */
    private String filterType;

    public WaypointLoader(Context context, String filterId) {
        this(context, filterId, tableName);
    }

    public WaypointLoader(Context context, double latitude, double longitude, double radius) {
        super(context, latitude, longitude, radius, GRID_SIZE[1], tableName);
    }

    public WaypointLoader(Context context, String filterId, String filterType) {
        super(context, filterId);

        this.filterType = filterType;
    }

    @Override
    public Cursor loadInBackground() {
        String where = "";
        String[] whereArgs = null;

        if (TextUtils.isEmpty(filterId)) {
            double within_latitude = LocationUtils.deltaLatitudeFromMeters(within);
            double within_longitude = LocationUtils.deltaLongitudeFromMetersAndLatitude(within, latitude);

            // Angular distance that wraps around at 180 degrees
            where +=  "((180.0-abs(abs(location_latitude - ?)-180.0)) <= " + within_latitude + ") AND " +
                      "((180.0-abs(abs(location_longitude - ?)-180.0)) <= " + within_longitude + ") ";

            whereArgs = new String[] {Double.toString(latitude), Double.toString(longitude)};
        } else if (TextUtils.equals(filterType, "user")) {
            where = "created_by = ?";
            whereArgs = new String[] {filterId};
        } else {
            where = "_id = ?";
            whereArgs = new String[] {filterId};
        }

        Cursor result;

        if (!TextUtils.isEmpty(where)) {
            result = Data.getInstance().getReadableDatabase().query(objectType, null, where, whereArgs, null, null,
                         "created_at DESC");
        } else {
            result = makeEmptyCursor();
        }

        return result;
    }

    @Override
    protected JSONObject[] getCollections() {
        JSONObject[] collections;

        if (TextUtils.equals(filterType, "user")) {
            collections = new JSONObject[1];
            JSONObject collection = new JSONObject();

            try {
                JSONObject filter = new JSONObject();
                filter.put("createdBy", filterId);

                collection.put("type", objectType);
                collection.put("filter", filter);
            } catch (JSONException e) {
                Log.e(TAG, "JSON error", e);
            }

            collections[0] = collection;
        } else if (!TextUtils.isEmpty(filterId)) {
            collections = getCollections(objectType, null);
        } else {
            collections = getCollections("geoGroup", objectType);
        }

        return collections;
    }

    @Override
    protected String[] getAtOrAfterUpdates() {
        String[] atOrAfterUpdates;

        if (TextUtils.equals(filterType, "user")) {
            atOrAfterUpdates = new String[1];

            String where = "created_by = ?";
            String[] whereArgs = new String[] {filterId};
            Cursor maxValueCursor = Data.getInstance().getReadableDatabase().query(objectType, null,
                                        where, whereArgs, null, null, "graph_updated_at DESC", "1");

            if (maxValueCursor.moveToFirst()) {
                atOrAfterUpdates[0] = Data.getStringIfPresent(maxValueCursor, "graph_updated_at");
            }

            maxValueCursor.close();
        } else if (!TextUtils.isEmpty(filterId)) {
            atOrAfterUpdates = new String[1];

            Cursor maxValueCursor = getWaypoint(filterId);

            if (maxValueCursor.moveToFirst()) {
                atOrAfterUpdates[0] = Data.getStringIfPresent(maxValueCursor, "graph_updated_at");
            }

            maxValueCursor.close();
        } else {
            atOrAfterUpdates = getAtOrAfterUpdates(objectType, gridLength);
        }

        return atOrAfterUpdates;
    }

    @Override
    public boolean passesFilter(String objectType, JSONObject object) {
        return TextUtils.equals(objectType, WaypointLoader.tableName);
    }

    @Override
    public boolean passesLocalFilter(String objectType, ContentValues values) {
        // Local changes to comments are accepted as well as waypoint changes.
        return TextUtils.equals(objectType, WaypointLoader.tableName) ||
               TextUtils.equals(objectType, "comment");
    }

    /**
     * Rewrites launch_point references from oldId to newId, so every waypoint whose launch point
     * was oldId now points at newId. The waypoint ids themselves are not changed.
     */
    public static void updateIds(String oldId, String newId) {
        ContentValues values = new ContentValues();
        values.put(WaypointLoader.launchPointColumn, newId);
        Data.getInstance().getWritableDatabase().update(WaypointLoader.tableName, values, WaypointLoader.launchPointColumn + " = ?", new String[]{oldId});
    }
}
