/*
 * Stores drone telemetry in a local SQLite table and serves it through a loader that looks up
 * either one drone by id or the drones near a point. Server JSON is flattened by
 * contentValuesFromJSON into column values. createFromJSON then turns those into an INSERT OR
 * REPLACE statement and puts it on the shared HMDatabaseTransactionQueue instead of running it
 * here. Local creates, updates and deletes go through the HMLoader content-value helpers. toJSON
 * maps a row back to JSON, packing latitude, longitude and altitude into arrays. The loader
 * instance also tells the sync layer which collections to fetch and from which update times.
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

public class DroneLoader extends GeoGroupLoader {
    private static final String TAG = "DroneLoader";

    /**
     * Used both as the collection type requested from the server and as the only type the filter
     * methods accept.
     */
    public static final String objectType = "drone";

    // Database
    // Define the object type and other specific column constants
    public static final String tableName = "drone";
    public static final String gpsSatelliteCountColumn = "gps_satellite_count";
    public static final String typeColumn = "type";
    public static final String xVelocityColumn = "x_velocity";
    public static final String yVelocityColumn = "y_velocity";
    public static final String zVelocityColumn = "z_velocity";
    public static final String headingColumn = "heading";
    public static final String pitchColumn = "pitch";
    public static final String rollColumn = "roll";
    public static final String homeLocationAltitudeColumn = "home_location_altitude";
    public static final String homeLocationLatitudeColumn = "home_location_latitude";
    public static final String homeLocationLongitudeColumn = "home_location_longitude";
    public static final String locationAltitudeColumn = "location_altitude";
    public static final String ssidColumn = "ssid";

    /**
     * _id is the primary key, so the INSERT OR REPLACE built in createFromJSON overwrites any row
     * that has the same id.
     */
    public static void createDbTable(SQLiteDatabase db) {
        // drone table
        db.execSQL(
                "CREATE TABLE " + tableName + " (" +
                        "_id TEXT," +
                        gpsSatelliteCountColumn + " INTEGER," +
                        typeColumn + " TEXT," +
                        xVelocityColumn + " REAL," +
                        yVelocityColumn + " REAL," +
                        zVelocityColumn + " REAL," +
                        headingColumn + " REAL," +
                        homeLocationLatitudeColumn + " REAL," +
                        homeLocationLongitudeColumn + " REAL," +
                        homeLocationAltitudeColumn + " REAL," +
                        "location_latitude REAL," +
                        "location_longitude REAL," +
                        locationAltitudeColumn + " REAL," +
                        pitchColumn + " REAL," +
                        rollColumn + " REAL," +
                        "created_by TEXT," +
                        "created_at TEXT," +
                        "updated_at TEXT," +
                        "graph_updated_at TEXT," +
                        "queue_slot INTEGER," +
                        ssidColumn + " TEXT," +
                        "remove INTEGER," +
                        "PRIMARY KEY (_id)" +
                        ")");

        // Backs the "queue_slot IS NOT 0" lookups in getCreateQueueTop and getCreateQueueBottom,
        // which order by this column.
        db.execSQL(String.format(
                "CREATE INDEX %1$s_%2$s ON %1$s(%2$s)",
                tableName, "queue_slot"));

        db.execSQL(String.format(
                "CREATE INDEX %1$s_%2$s ON %1$s(%2$s)",
                tableName, "graph_updated_at"));
    }

    /**
     * Any schema older than 15 drops the table and rebuilds it empty, so every stored drone row is
     * lost; from version 15 on, nothing changes.
     */
    public static void upgradeDbTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 15) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            createDbTable(db);
        }
    }

    /**
     * Overwrites any created_by, created_at or updated_at already in the caller's values. The two
     * timestamps come from separate Date objects, so they can differ by a millisecond.
     */
    public static HMIdReference createFromContentValues(ContentValues values) {
        values.put("created_by", Config.getInstance().getUserId());
        values.put("created_at", Data.dateToHMDate(new Date()));
        values.put("updated_at", Data.dateToHMDate(new Date()));
        return HMLoader.createFromContentValues(values, tableName);
    }

    public static void updateFromContentValues(ContentValues values) {
        HMLoader.updateFromContentValues(values, tableName);
    }

    public static void updateIds(String oldId, String newId) {
    }

    public static void deleteFromContentValues(ContentValues values) {
        HMLoader.deleteFromContentValues(values, tableName);
    }

    /**
     * Sorted keys fill the column list, the placeholders and the bound values from one array, so
     * the three stay aligned index by index. For keys {_id, heading, type} this yields "INSERT OR
     * REPLACE INTO drone (_id,heading,type) VALUES (?,?,?)".
     */
    public static void createFromJSON(JSONObject jsonObject) {
        ContentValues values = contentValuesFromJSON(jsonObject);
        if (values != null) {
            Set<String> keys = values.keySet();
            String[] keysArr = keys.toArray(new String[keys.size()]);
            Arrays.sort(keysArr);
            String[] qMarks = new String[keysArr.length];
            String[] insertValues = new String[keysArr.length];
            for (int i = 0; i < keysArr.length; i++) {
                qMarks[i] = "?";
                // Numbers are passed as strings; the REAL and INTEGER column affinities in SQLite
                // turn numeric text back into numbers when it is stored.
                insertValues[i] = values.getAsString(keysArr[i]);
            }
            String insertStatement = "INSERT OR REPLACE INTO " + tableName + " (" + StringUtil.join(keysArr, ",") + ") VALUES (" + StringUtil.join(qMarks, ",") + ")";
            HMDatabaseTransactionQueue.getInstance().addEntry(insertStatement, insertValues);
        }
    }

    /**
     * Updates reuse the insert path. Because REPLACE rewrites the whole row, a value the JSON
     * omits does not keep its stored value. For example, graph_updated_at comes back NULL when
     * "graphUpdatedAt" is absent.
     */
    public static void updateFromJSON(JSONObject jsonObject) {
        createFromJSON(jsonObject);
    }

    public static void deleteFromJSON(JSONObject jsonObject) {
        // optString returns "" when "id" is missing, so the emptiness check stops a DELETE with an
        // empty id from being queued.
        String id = contentValuesFromJSON(jsonObject).getAsString("_id");

        if (!TextUtils.isEmpty(id)) {
            String[] args = {id};
            String deleteStatement = "DELETE FROM " + tableName + " WHERE _id = ?";
            HMDatabaseTransactionQueue.getInstance().addEntry(deleteStatement, args);
        }
    }

    /**
     * Each location array is read as [latitude, longitude, altitude]. A missing element gives NaN
     * from optDouble, so [47.1, 8.5] stores NaN as the altitude.
     */
    private static ContentValues contentValuesFromJSON(JSONObject jsonObject) {
        ContentValues values = new ContentValues();
        values.put("_id", jsonObject.optString("id"));

        JSONArray locationJSONArray = jsonObject.optJSONArray("location");
        if (locationJSONArray != null) {
            double latitude = locationJSONArray.optDouble(0);
            double longitude = locationJSONArray.optDouble(1);
            values.put("location_latitude", latitude);
            values.put("location_longitude", longitude);
            values.put(locationAltitudeColumn, locationJSONArray.optDouble(2));
        } else {
            // The cast picks the put(String, Double) overload; a bare null would match several put
            // overloads and not compile. Explicit nulls make a replaced row clear its old
            // coordinates.
            values.put("location_latitude", (Double) null);
            values.put("location_longitude", (Double) null);
            values.put(locationAltitudeColumn, (Double) null);
        }

        JSONArray homeLocationJSONArray = jsonObject.optJSONArray("homeLocation");
        if (homeLocationJSONArray != null) {
            double latitude = homeLocationJSONArray.optDouble(0);
            double longitude = homeLocationJSONArray.optDouble(1);
            values.put(homeLocationLatitudeColumn, latitude);
            values.put(homeLocationLongitudeColumn, longitude);
            values.put(homeLocationAltitudeColumn, homeLocationJSONArray.optDouble(2));
        } else {
            values.put(homeLocationLatitudeColumn, (Double) null);
            values.put(homeLocationLongitudeColumn, (Double) null);
            values.put(homeLocationAltitudeColumn, (Double) null);
        }

        // Missing keys do not become NULL: optInt gives 0, optDouble gives NaN and optString gives
        // "".
        values.put(gpsSatelliteCountColumn, jsonObject.optInt("gpsSatelliteCount"));
        values.put(typeColumn, jsonObject.optString("type"));

        values.put(xVelocityColumn, jsonObject.optDouble("xVelocity"));
        values.put(yVelocityColumn, jsonObject.optDouble("yVelocity"));
        values.put(zVelocityColumn, jsonObject.optDouble("zVelocity"));

        values.put(headingColumn, jsonObject.optDouble("heading"));
        values.put(pitchColumn, jsonObject.optDouble("pitch"));
        values.put(rollColumn, jsonObject.optDouble("roll"));
        values.put(ssidColumn, jsonObject.optString("ssid"));


        values.put("created_by", jsonObject.optString("createdBy"));
        values.put("created_at", jsonObject.optString("createdAt"));
        values.put("updated_at", jsonObject.optString("updatedAt"));
        // Added only when present, so an older sync timestamp is not replaced with "".
        if (jsonObject.has("graphUpdatedAt")) {
            values.put("graph_updated_at", jsonObject.optString("graphUpdatedAt"));
        }
        // Server rows get slot 0, which keeps them out of the "queue_slot IS NOT 0" queue lookups.
        values.put("queue_slot", 0);

        return values;
    }

    /**
     * With clientRequest the row id is written as "id", otherwise as "clientId". A JSONException
     * stops filling the object, and whatever was already added is returned.
     */
    public static JSONObject toJSON(Cursor cursor, boolean clientRequest) {
        JSONObject json = new JSONObject();
        try {
            if (clientRequest) {
                json.put("id", Data.getStringIfPresent(cursor, "_id"));
            } else {
                json.put("clientId", Data.getStringIfPresent(cursor, "_id"));
            }
            json.put("xVelocity", Data.getDoubleIfPresent(cursor, xVelocityColumn));
            json.put("yVelocity", Data.getDoubleIfPresent(cursor, yVelocityColumn));
            json.put("zVelocity", Data.getDoubleIfPresent(cursor, zVelocityColumn));
            json.put("gpsSatelliteCount", Data.getIntIfPresent(cursor, gpsSatelliteCountColumn));
            json.put("type", Data.getStringIfPresent(cursor, typeColumn));

            JSONArray locationArray = new JSONArray();
            locationArray.put(0, Data.getDoubleIfPresent(cursor, "location_latitude"));
            locationArray.put(1, Data.getDoubleIfPresent(cursor, "location_longitude"));
            // Altitude is added only when the cursor includes that column, so the array can have
            // just two elements.
            if (cursor.getColumnIndex(locationAltitudeColumn) != -1) {
                locationArray.put(2, cursor.getDouble(cursor.getColumnIndex(locationAltitudeColumn)));
            }
            json.put("location", locationArray);

            JSONArray homeLocationArray = new JSONArray();
            homeLocationArray.put(0, Data.getDoubleIfPresent(cursor, homeLocationLatitudeColumn));
            homeLocationArray.put(1, Data.getDoubleIfPresent(cursor, homeLocationLongitudeColumn));
            if (cursor.getColumnIndex(homeLocationAltitudeColumn) != -1) {
                homeLocationArray.put(2, cursor.getDouble(cursor.getColumnIndex(homeLocationAltitudeColumn)));
            }
            json.put("homeLocation", homeLocationArray);

            json.put("heading", Data.getDoubleIfPresent(cursor, headingColumn));
            json.put("pitch", Data.getDoubleIfPresent(cursor, pitchColumn));
            json.put("roll", Data.getDoubleIfPresent(cursor, rollColumn));
            json.put("ssid", Data.getStringIfPresent(cursor, ssidColumn));

        } catch (JSONException e) {
            Log.e(TAG, "JSON exception", e);
        }
        return json;
    }

    public static Cursor getMyDrone(String serial) {
        return getDrone(serial, Config.getInstance().getUserId());
    }

    /**
     * The serial is matched against either ssid or _id, and both placeholders are bound to the
     * same value. A null or empty userId drops the creator restriction. The caller must close the
     * returned cursor.
     */
    public static Cursor getDrone(String serial, String userId) {
        String query = ssidColumn + " = ? OR _id = ?";
        ArrayList<String> queryParameters = new ArrayList<String>();
        queryParameters.add(serial);
        queryParameters.add(serial);
        if (!TextUtils.isEmpty(userId)) {
            // The parentheses keep the creator check applied to both alternatives. For serial "X"
            // and user "u1" this gives "(ssid = ? OR _id = ?) AND created_by = ?" with
            // ["X","X","u1"]; without them, AND would bind tighter than OR.
            query = String.format("(%1$s) AND %2$s = ?", query, "created_by");
            queryParameters.add(userId);
        }
        String[] queryParametersArray = queryParameters.toArray(new String[queryParameters.size()]);
        return Data.getInstance().getReadableDatabase().query(tableName,
                null, query, queryParametersArray, null, null, null, null);
    }

    /**
     * Returns at most one row: the lowest non-zero queue_slot. In SQLite, NULL IS NOT 0 is true
     * and NULL sorts first in ascending order, so a row with a NULL slot would come back first.
     */
    public static Cursor getCreateQueueTop() {
        return Data.getInstance().getReadableDatabase().query(tableName,
                null, "queue_slot IS NOT 0", null, null, null, "queue_slot ASC", "1");
    }

    /**
     * Same filter as getCreateQueueTop, but returns the row with the highest slot.
     */
    public static Cursor getCreateQueueBottom() {
        return Data.getInstance().getReadableDatabase().query(tableName,
                null, "queue_slot IS NOT 0", null, null, null, "queue_slot DESC", "1");
    }

    /**
     * The drone table has no file columns, so both file-column getters return null.
     */
    public static String getFilePathColumn() {
        return null;
    }

    public static String getFileColumn() {
        return null;
    }

    // Deletes drones last updated more than the given number of days ago
    public static void removeOldDrones(int days) {
        // For days = 7 the arguments give DATE('now', '-7 days'), so whole UTC calendar dates are
        // compared and the time of day is ignored. Rows whose updated_at SQLite cannot parse give
        // a NULL date and are kept. The delete runs at once rather than through the transaction
        // queue.
        SQLiteDatabase db = Data.getInstance().getWritableDatabase();
        db.delete(tableName, "DATE(updated_at) < DATE(?, ?)", new String[]{"now", "-"+String.valueOf(days)+" days"});
    }

    /**
     * Collects the current user's drone ids first and closes the cursor before deleting, so rows
     * are not removed while the cursor is still reading them. Ids that HMLoader.isLocalId accepts
     * are deleted straight from the table; all others go through HMLoader's delete path.
     */
    public static void cleanUpLiveDrones() {
        Log.d(TAG, "Clean up live drones");
        ArrayList<String> removeIds = new ArrayList<>();
        String userId = Config.getInstance().getUserId();
        Cursor dronesCursor = Data.getInstance().getReadableDatabase().query(tableName, null, "created_by = ?", new String[]{userId}, null, null, null, null);
        while (dronesCursor.moveToNext()) {
            String id = Data.getStringIfPresent(dronesCursor, "_id");
            if (!TextUtils.isEmpty(id)) {
                removeIds.add(id);
            }
        }
        dronesCursor.close();
        for (String id : removeIds) {
            if (HMLoader.isLocalId(id)) {
                Data.getInstance().getWritableDatabase().delete(tableName, "_id = ?", new String[]{id});
            } else {
                ContentValues values = new ContentValues();
                values.put("_id", id);
                deleteFromContentValues(values);
            }
        }
    }


    public DroneLoader(Context context, double latitude, double longitude, double within) {
        // Geo mode: filterId stays empty, and the second GeoGroupLoader grid size is used.
        super(context, latitude, longitude, within, GeoGroupLoader.GRID_SIZE[1], objectType);
    }

    /**
     * Id mode: loadInBackground and the sync methods work on this single id.
     */
    public DroneLoader(Context context, String idFilterArg) {
        super(context, idFilterArg);
    }

    @Override
    public Cursor loadInBackground() {
        String query = null;
        String[] queryParameters = null;
        // Without a filter id, query drones near the location that were updated in the last 30 seconds
        if (TextUtils.isEmpty(filterId)) {
            double latDelta = LocationUtils.deltaLatitudeFromMeters(within);
            double lngDelta = LocationUtils.deltaLongitudeFromMetersAndLatitude(within, latitude);
            // 180 - abs(abs(a - b) - 180) is the angular gap folded into [0, 180], so points on
            // either side of ±180 compare correctly. For longitudes 179 and -179: abs(358) = 358,
            // minus 180 is 178, and 180 - 178 = 2. The box half-widths come from within in meters
            // and are written into the SQL as numbers, while the center is bound. Rows must also
            // have an updated_at within 30 seconds of SQLite's UTC now.
            query = "((180.0-abs(abs(location_latitude - ?)-180.0)) <= " + latDelta + ")"
                    + " AND ((180.0-abs(abs(location_longitude - ?)-180.0)) <= " + lngDelta + ")"
                    + " AND DATETIME(updated_at) > DATETIME('now', '-30 seconds')";
            queryParameters = new String[]{Double.toString(latitude), Double.toString(longitude)};
        } else {
            query = "_id = ?";
            queryParameters = new String[]{filterId};
        }

        return !TextUtils.isEmpty(query) ? Data.getInstance().getReadableDatabase().query(tableName, null, query, queryParameters, null, null, null) : makeEmptyCursor();

    }

    @Override
    protected JSONObject[] getCollections() {
        // Fetch drones directly when filtering on an id, otherwise fetch them through geo groups.
        return !TextUtils.isEmpty(filterId) ? getCollections(objectType, null) : getCollections("geoGroup", objectType);
    }

    @Override
    protected String[] getAtOrAfterUpdates() {
        // Use the filtered drone's update time when filtering on an id, otherwise the per-grid update times.
        String[] updates;
        if (!TextUtils.isEmpty(filterId)) {
            // One slot that stays null when no local row matches the filter as an ssid or as an
            // id.
            updates = new String[1];
            // A null userId removes the creator restriction, so a drone created by anyone can
            // supply the timestamp.
            Cursor cursor = getDrone(filterId, null);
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
     * Accepts every drone-type object whatever its location or contents; the JSON and
     * ContentValues arguments are not inspected.
     */
    @Override
    public boolean passesFilter(String objectType, JSONObject jsonObject) {
        return TextUtils.equals(objectType, DroneLoader.objectType);
    }

    @Override
    public boolean passesLocalFilter(String objectType, ContentValues contentValues) {
        return TextUtils.equals(objectType, DroneLoader.objectType);
    }
}
