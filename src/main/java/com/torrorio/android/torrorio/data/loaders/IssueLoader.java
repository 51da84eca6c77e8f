/*
 * Keeps a local SQLite table of issues, each with a description, a type and a latitude/longitude,
 * and moves them between that table, server JSON and a loader. Server records go through
 * contentValuesFromJSON and become queued INSERT OR REPLACE or DELETE statements. Locally created
 * rows arrive as ContentValues and go to the parent's table helpers after the creator and times
 * are stamped. toJSON turns rows back into request JSON. A loader built with an id reads that one
 * row, one built with a point and radius reads every issue inside a wrap-aware degree box, and the
 * overrides tell the parent which collections and update times to fetch.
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

public class IssueLoader extends GeoGroupLoader {
    private static final String TAG = "IssueLoader";

    public static final String objectType = "issue";
    public static final String tableName = objectType;

    public static final String descriptionColumn = "description";
    public static final String typeColumn = "type";

    /**
     * Creates the table keyed on _id and adds one index on queue_slot and one on graph_updated_at,
     * each named table_column, e.g. issue_queue_slot on issue(queue_slot).
     */
    public static void createDbTable(SQLiteDatabase db) {
        String createQuery = "CREATE TABLE " + tableName + " (" +
                "_id TEXT," +
                descriptionColumn + " TEXT," +
                typeColumn + " TEXT," +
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
     * A database older than version 18 has the table dropped and rebuilt, which discards every
     * local issue, queued ones included; from 18 on nothing changes.
     */
    public static void upgradeDbTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion < 18) {
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", tableName));
            createDbTable(db);
        }
    }

    /**
     * Overwrites created_by with the current user id and both created_at and updated_at with the
     * current time, whatever the caller put there, then passes the modified map to the parent's
     * table-based create.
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

    public static void createFromJSON(JSONObject issueObject) {
        ContentValues values = contentValuesFromJSON(issueObject);

        if(values != null) {
            // Sorting the keys fixes the column order, and columns[i] is filled from
            // rawColumns[i], so each ? lines up with its column; every value is bound as a string,
            // and a null location stays null.
            Set<String> keys = values.keySet();
            String[] rawColumns = keys.toArray(new String[keys.size()]);
            Arrays.sort(rawColumns);

            String[] placeholders = new String[rawColumns.length];
            String[] columns = new String[rawColumns.length];
            for (int i = 0; i < rawColumns.length; i += 1) {
                placeholders[i] = "?";
                columns[i] = values.getAsString(rawColumns[i]);
            }
            // With _id as primary key, INSERT OR REPLACE replaces an existing row as a whole, so
            // columns absent from values (remove, and graph_updated_at when the JSON lacks it) end
            // up NULL; the statement is handed to the transaction queue, not run here.
            String query = "INSERT OR REPLACE INTO " + tableName + " (" + StringUtil.join(rawColumns, ",") + ") VALUES (" + StringUtil.join(placeholders, ",") + ")";
            HMDatabaseTransactionQueue.getInstance().addEntry(query, columns);
        }
    }

    /**
     * The replace in createFromJSON covers both a new and an existing id, so an update is the same
     * call.
     */
    public static void updateFromJSON(JSONObject issueObject) {
        createFromJSON(issueObject);
    }

    public static void updateIds(String oldId, String newId) {

    }

    /**
     * Builds the full value set only to read the id; optString gives an empty string when "id" is
     * missing, and then no DELETE is queued.
     */
    public static void deleteFromJSON(JSONObject issueObject) {
        ContentValues values = contentValuesFromJSON(issueObject);
        String issueId = values.getAsString("_id");

        if (!TextUtils.isEmpty(issueId))
            HMDatabaseTransactionQueue.getInstance().addEntry("DELETE FROM " + tableName + " WHERE _id = ?", new String[]{issueId});
    }

    /**
     * Maps server names to columns (id to _id, createdBy to created_by and so on). optString turns
     * a missing text field into an empty string rather than NULL, and optDouble gives NaN for a
     * missing slot, so a location of [12.5] stores 12.5 and NaN. queue_slot 0 keeps server rows
     * out of the create queue queries.
     */
    private static ContentValues contentValuesFromJSON(JSONObject issueObject) {
        ContentValues values = new ContentValues();
        values.put("_id", issueObject.optString("id"));

        JSONArray location = issueObject.optJSONArray("location");
        if (location != null) {
            Double latitude = location.optDouble(0);
            Double longitude = location.optDouble(1);
            values.put("location_latitude", latitude);
            values.put("location_longitude", longitude);
        } else {
            values.put("location_latitude", (Double)null);
            values.put("location_longitude", (Double)null);
        }

        values.put(descriptionColumn, issueObject.optString("description"));
        values.put(typeColumn, issueObject.optString("type"));
        values.put("created_by", issueObject.optString("createdBy"));
        values.put("created_at", issueObject.optString("createdAt"));
        values.put("updated_at", issueObject.optString("updatedAt"));
        if(issueObject.has("graphUpdatedAt")) values.put("graph_updated_at", issueObject.optString("graphUpdatedAt"));
        values.put("queue_slot", 0);

        return values;
    }

    /**
     * The row id goes under "id" when includeServerId is true and under "clientId" otherwise; a
     * JSONException is logged and the object built so far is still returned.
     */
    public static JSONObject toJSON(Cursor cursor, boolean includeServerId) {
        JSONObject json = new JSONObject();

        try {
            if(includeServerId)
                json.put("id", Data.getStringIfPresent(cursor, "_id"));
            else
                json.put("clientId", Data.getStringIfPresent(cursor, "_id"));

            json.put("type", Data.getStringIfPresent(cursor, typeColumn));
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
     * Returns every column of the row whose _id matches, or an empty cursor; the caller must close
     * it.
     */
    public static Cursor getIssue(String id) {
        String query = "_id = ?";
        ArrayList<String> args = new ArrayList<>();
        args.add(id);

        String[] queryArgs = args.toArray(new String[args.size()]);
        return Data.getInstance().getReadableDatabase().query(tableName, null, query, queryArgs, null, null, null, null);
    }

    public static Cursor getIssuesInBound(double[] lowerLeftBound, double[] upperRightBound, int limit) {
        return getIssuesInBound(lowerLeftBound, upperRightBound, false, limit, null);
    }

    public static Cursor getIssuesInBound(double[] lowerLeftBound, double[] upperRightBound, boolean mine, int limit, String cutoff) {
        // Centre of the box, used only for ordering: lower latitude 10 and upper 20 give 20 - 10/2
        // = 15, which then goes through LocationUtils.
        double sortLat = LocationUtils.latitudeModulo(upperRightBound[0] - (Math.abs(upperRightBound[0] - lowerLeftBound[0])/2.0));
        double sortLong = LocationUtils.longitudeModulo(upperRightBound[1] - (Math.abs(upperRightBound[1] - lowerLeftBound[1])/2.0));

        // Sum of degree differences from the centre, so the nearest issues come first and a
        // positive limit keeps those.
        String sortOrder = "ABS(location_latitude - " + sortLat + ") + " +
                "ABS(location_longitude - " + sortLong + ")";
        String query = "location_latitude <= " + upperRightBound[0] + " AND " +
                "location_latitude >= " + lowerLeftBound[0] + " AND " +
                "location_longitude <= " + upperRightBound[1] + " AND " +
                "location_longitude >= " + lowerLeftBound[1];
        String[] queryArgs = null;
        // When both filters apply the user id comes first in queryArgs, matching the order of the
        // two ? in the query.
        if(mine) {
            query += " AND created_by = ?";
            queryArgs = new String[] { Config.getInstance().getUserId() };
        }
        if(!TextUtils.isEmpty(cutoff)) {
            // The cutoff modifier is bound as an argument rather than concatenated into the SQL
            query += " AND DATETIME(updated_at) > DATETIME('now', ?)";
            // A cutoff such as "-7 days" keeps only rows whose updated_at is later than seven days
            // before now.
            queryArgs = queryArgs == null ? new String[] { cutoff } : new String[] { queryArgs[0], cutoff };
        }

        // A limit of zero or below sends no LIMIT, so every match is returned.
        return Data.getInstance().getReadableDatabase().query(tableName, null, query, queryArgs, null, null, sortOrder, limit > 0 ? Integer.toString(limit) : null);
    }

    /**
     * Front of the create queue: the one row with the lowest queue_slot other than 0. Server rows
     * carry 0 and never match, while a NULL slot does match, because IS NOT compares NULL as a
     * value.
     */
    public static Cursor getCreateQueueTop() {
        String query = "queue_slot IS NOT 0";
        String sort = "queue_slot ASC";

        return Data.getInstance().getReadableDatabase().query(tableName, null, query, null, null, null, sort, "1");
    }

    /**
     * Same filter, highest slot first, so this is the back of the queue.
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

    public IssueLoader(Context context, String id) {
        super(context, id);
    }

    /**
     * Area mode: the parent gets the second GRID_SIZE entry and the table name.
     */
    public IssueLoader(Context context,
                       double latitude,
                       double longitude,
                       double withinMeters) {
        super(context,
                latitude,
                longitude,
                withinMeters,
                GeoGroupLoader.GRID_SIZE[1], tableName);
    }

    @Override
    public Cursor loadInBackground() {
        String query;
        String[] queryArgs;

        // Without an id, the radius becomes degree deltas and is compared with a wrap-around
        // difference: 180 - |(|a - b|) - 180| folds any gap into 0..180, so longitudes 179 and
        // -179 give |358 - 180| = 178, then 180 - 178 = 2.
        if(TextUtils.isEmpty(filterId)) {
            double deltaLatitude = LocationUtils.deltaLatitudeFromMeters(within);
            double deltaLongitude = LocationUtils.deltaLongitudeFromMetersAndLatitude(within, latitude);

            query = "((180.0-abs(abs(location_latitude - ?)-180.0)) <= " + deltaLatitude + ")" +
                        " AND " +
                    "((180.0-abs(abs(location_longitude - ?)-180.0)) <= " + deltaLongitude + ")";
            // Bound in placeholder order: latitude, then longitude.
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

    /**
     * With an id, asks for the issue collection itself; otherwise the geoGroup collection,
     * qualified by the issue type.
     */
    @Override
    protected JSONObject[] getCollections() {
        return !TextUtils.isEmpty(filterId) ? getCollections(objectType, null) : getCollections("geoGroup", objectType);
    }

    @Override
    protected String[] getAtOrAfterUpdates() {
        // With an id, a one-element array holding that row's stored graph_updated_at, or null when
        // no row matches; otherwise the parent's per-grid values for this type and gridLength.
        return !TextUtils.isEmpty(filterId) ? new String[] { getGraphUpdatedAt() } : getAtOrAfterUpdates(objectType, gridLength);
    }

    private String getGraphUpdatedAt() {
        String graphUpdatedAt = null;

        Cursor cursor = getIssue(filterId);
        if(cursor.moveToFirst()) {
            graphUpdatedAt = Data.getStringIfPresent(cursor, "graph_updated_at");
        }
        cursor.close();

        return graphUpdatedAt;
    }

    @Override
    public boolean passesFilter(String collection, JSONObject trackloop) {
        return TextUtils.equals(collection, objectType);
    }

    @Override
    public boolean passesLocalFilter(String collection, ContentValues values) {
        return TextUtils.equals(collection, objectType);
    }

    /**
     * String values stored in the type column and sent as "type".
     */
    public static class Type {
        public static final String Other = "other";
        public static final String Airport = "airport";
        public static final String Military = "military";
        public static final String Harassment = "harassment";
        public static final String Authority = "authority";
        public static final String HomelandSecurity = "homelandSecurity";
    }
}
