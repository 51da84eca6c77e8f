/*
 * Keeps a local SQLite table of launch points, each with a description and a latitude/longitude,
 * and moves them between that table, server JSON and a loader. Server records pass through
 * contentValuesFromJSON into queued INSERT OR REPLACE or DELETE statements. Locally created rows
 * go to the parent's table helpers after the creator and times are stamped, and toJSON turns rows
 * back into request JSON. A loader given an id reads that single row, one given a point and radius
 * reads every launch point inside a wrap-aware degree box, and the overrides tell the parent what
 * to fetch.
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

public class LaunchPointLoader extends GeoGroupLoader {
    private static final String TAG = "LaunchPointLoader";

    public static final String objectType = "launchPoint";
    /**
     * Rows live in launch_point while the collection name used in filters and requests is
     * launchPoint.
     */
    public static final String tableName = "launch_point";

    public static final String descriptionColumn = "description";
    public static final String locationAltitudeColumn = "location_altitude";

    /**
     * Same layout as other geo tables here, without a type column, and indexes named
     * launch_point_queue_slot and launch_point_graph_updated_at.
     */
    public static void createDbTable(SQLiteDatabase db) {
        String createQuery = "CREATE TABLE " + tableName + " (" +
                "_id TEXT," +
                descriptionColumn + " TEXT," +
                "location_latitude REAL," +
                "location_longitude REAL," +
                "created_by TEXT," +
                "created_at TEXT," +
                "updated_at TEXT," +
                "graph_updated_at TEXT," +
                "queue_slot INTEGER," +
                "remove INTEGER," +
                "PRIMARY KEY (_id))";

        db.execSQL(createQuery);
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "queue_slot"));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "graph_updated_at"));
    }

    /**
     * Below version 19 the table is dropped and rebuilt, losing every local launch point; later
     * versions leave it alone.
     */
    public static void upgradeDbTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion < 19) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", tableName));
            createDbTable(db);
        }
    }

    public static HMIdReference createFromContentValues(ContentValues values) {
        values.put("created_by", Config.getInstance().getUserId());
        // A created_at supplied by the caller is kept and only filled with now when absent, while
        // created_by and updated_at are overwritten every time.
        if(!values.containsKey("created_at")) values.put("created_at", Data.dateToHMDate(new Date()));
        values.put("updated_at", Data.dateToHMDate(new Date()));

        return createFromContentValues(values, tableName);
    }

    public static void updateFromContentValues(ContentValues values) {
        updateFromContentValues(values, tableName);
    }

    public static void deleteFromContentValues(ContentValues values) {
        deleteFromContentValues(values, tableName);
    }

    public static void createFromJSON(JSONObject launchPointObject) {
        ContentValues values = contentValuesFromJSON(launchPointObject);

        if(values != null) {
            // Sorted keys give a fixed column order, and each value is read by the same index, so
            // placeholders and values stay paired; values are bound as strings.
            Set<String> keys = values.keySet();
            String[] rawColumns = keys.toArray(new String[keys.size()]);
            Arrays.sort(rawColumns);

            String[] placeholders = new String[rawColumns.length];
            String[] columns = new String[rawColumns.length];
            for (int i = 0; i < rawColumns.length; i += 1) {
                placeholders[i] = "?";
                columns[i] = values.getAsString(rawColumns[i]);
            }
            // INSERT OR REPLACE on the _id key swaps out the whole row, so columns missing from
            // values come back NULL; the statement goes to the transaction queue.
            String query = "INSERT OR REPLACE INTO " + tableName + " (" + StringUtil.join(rawColumns, ",") + ") VALUES (" + StringUtil.join(placeholders, ",") + ")";
            HMDatabaseTransactionQueue.getInstance().addEntry(query, columns);
        }
    }

    public static void updateFromJSON(JSONObject launchPointObject) {
        createFromJSON(launchPointObject);
    }

    public static void updateIds(String oldId, String newId) {

    }

    public static void deleteFromJSON(JSONObject launchPointObject) {
        // Only the id is used; when "id" is missing optString returns an empty string and nothing
        // is queued.
        ContentValues values = contentValuesFromJSON(launchPointObject);
        String launchPointId = values.getAsString("_id");

        if (!TextUtils.isEmpty(launchPointId))
            HMDatabaseTransactionQueue.getInstance().addEntry("DELETE FROM " + tableName + " WHERE _id = ?", new String[]{launchPointId});
    }

    /**
     * Server field names map to columns; missing text fields become empty strings, a missing
     * coordinate becomes NaN, and queue_slot 0 marks the row as coming from the server, outside
     * the create queue.
     */
    private static ContentValues contentValuesFromJSON(JSONObject launchPointObject) {
        ContentValues values = new ContentValues();
        values.put("_id", launchPointObject.optString("id"));

        JSONArray location = launchPointObject.optJSONArray("location");
        if (location != null) {
            Double latitude = location.optDouble(0);
            Double longitude = location.optDouble(1);
            values.put("location_latitude", latitude);
            values.put("location_longitude", longitude);
        } else {
            values.put("location_latitude", (Double)null);
            values.put("location_longitude", (Double)null);
        }

        values.put(descriptionColumn, launchPointObject.optString("description"));
        values.put("created_by", launchPointObject.optString("createdBy"));
        values.put("created_at", launchPointObject.optString("createdAt"));
        values.put("updated_at", launchPointObject.optString("updatedAt"));
        if(launchPointObject.has("graphUpdatedAt")) values.put("graph_updated_at", launchPointObject.optString("graphUpdatedAt"));
        values.put("queue_slot", 0);

        return values;
    }

    public static JSONObject toJSON(Cursor cursor, boolean includeServerId) {
        JSONObject json = new JSONObject();

        try {
            // includeServerId picks the key for the row id, "id" or "clientId"; location is sent
            // as [latitude, longitude], and on a JSONException the partial object is returned.
            if(includeServerId)
                json.put("id", Data.getStringIfPresent(cursor, "_id"));
            else
                json.put("clientId", Data.getStringIfPresent(cursor, "_id"));
            json.put("description", Data.getStringIfPresent(cursor, descriptionColumn));

            JSONArray location = new JSONArray();
            location.put(0, Data.getDoubleIfPresent(cursor, "location_latitude"));
            location.put(1, Data.getDoubleIfPresent(cursor, "location_longitude"));
            json.put("location", location);
        } catch (JSONException ex) {
            Log.e(TAG, "JSON exception", ex);
        }

        return json;
    }

    /**
     * Cursor over the row with this _id, possibly empty; the caller closes it.
     */
    public static Cursor getLaunchPoint(String id) {
        String query = "_id = ?";
        ArrayList<String> args = new ArrayList<>();
        args.add(id);

        String[] queryArgs = args.toArray(new String[args.size()]);
        return Data.getInstance().getReadableDatabase().query(tableName, null, query, queryArgs, null, null, null, null);
    }

    /**
     * Lowest non-zero queue_slot, limited to one row; NULL slots also pass IS NOT 0.
     */
    public static Cursor getCreateQueueTop() {
        String query = "queue_slot IS NOT 0";
        String sort = "queue_slot ASC";

        return Data.getInstance().getReadableDatabase().query(tableName, null, query, null, null, null, sort, "1");
    }

    /**
     * Highest non-zero queue_slot, one row.
     */
    public static Cursor getCreateQueueBottom() {
        String query = "queue_slot IS NOT 0";
        String sort = "queue_slot DESC";

        return Data.getInstance().getReadableDatabase().query(tableName, null, query, null, null, null, sort, "1");
    }

    public static String getFilePathColumn() {
        return null;
    }

    public static String getFileColumn() {
        return null;
    }

    public LaunchPointLoader(Context context, String id) {
        super(context, id);
    }

    /**
     * Area mode: passes the second GRID_SIZE entry and the objectType string to the parent.
     */
    public LaunchPointLoader(Context context,
                       double latitude,
                       double longitude,
                       double withinMeters) {
        super(context,
                latitude,
                longitude,
                withinMeters,
                GeoGroupLoader.GRID_SIZE[1], objectType);
    }

    @Override
    public Cursor loadInBackground() {
        String query;
        String[] queryArgs;

        // Radius is turned into degree deltas, then checked against the wrapped difference 180 -
        // |(|a - b|) - 180|; longitudes -170 and 170 give |340 - 180| = 160, so 180 - 160 = 20
        // degrees apart.
        if(TextUtils.isEmpty(filterId)) {
            double deltaLatitude = LocationUtils.deltaLatitudeFromMeters(within);
            double deltaLongitude = LocationUtils.deltaLongitudeFromMetersAndLatitude(within, latitude);

            query = "((180.0-abs(abs(location_latitude - ?)-180.0)) <= " + deltaLatitude + ")" +
                    " AND " +
                    "((180.0-abs(abs(location_longitude - ?)-180.0)) <= " + deltaLongitude + ")";
            queryArgs = new String[] {
                    Double.toString(latitude),
                    Double.toString(longitude)
            };
        } else {
            query = "_id = ?";
            queryArgs = new String[] { filterId };

        }

        if(!TextUtils.isEmpty(query)) {
            return Data.getInstance().getReadableDatabase().query(tableName, null, query, queryArgs, null, null, null);
        } else {
            return makeEmptyCursor();
        }
    }

    @Override
    protected JSONObject[] getCollections() {
        // Id mode asks for the launchPoint collection directly, area mode for geoGroup qualified
        // by launchPoint.
        return !TextUtils.isEmpty(filterId) ? getCollections(objectType, null) : getCollections("geoGroup", objectType);
    }

    @Override
    protected String[] getAtOrAfterUpdates() {
        // Id mode returns that row's graph_updated_at in a one-element array, null when the row is
        // absent; area mode uses the parent's per-grid values.
        return !TextUtils.isEmpty(filterId) ? new String[] { getGraphUpdatedAt() } : getAtOrAfterUpdates(objectType, gridLength);
    }

    /**
     * Reads graph_updated_at from the filtered row and closes the cursor before returning.
     */
    private String getGraphUpdatedAt() {
        String graphUpdatedAt = null;

        Cursor cursor = getLaunchPoint(filterId);
        if(cursor.moveToFirst()) {
            graphUpdatedAt = Data.getStringIfPresent(cursor, "graph_updated_at");
        }
        cursor.close();

        return graphUpdatedAt;
    }

    @Override
    public boolean passesFilter(String collection, JSONObject data) {
        return TextUtils.equals(collection, objectType);
    }

    @Override
    public boolean passesLocalFilter(String collection, ContentValues values) {
        return TextUtils.equals(collection, objectType);
    }
}
