/*
 * Keeps antenna records, each with a height and a latitude/longitude point, in a local SQLite
 * table and converts them between that table and JSON. contentValuesFromJSON turns incoming JSON
 * into ContentValues, which are written or deleted through the shared HMDatabaseTransactionQueue
 * rather than directly, while reads use the readable database from Data. As a loader it returns a
 * cursor of antennas around its latitude and longitude within a distance, or of a single id when
 * filterId is set. The same filterId choice decides which collections and update times it reports
 * to the base class.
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

public class AntennaLoader extends GeoBubbleLoader {

    private static final String TAG = "AntennaLoader";

    public static final String tableName = "antenna";
    public static final String objectType = "antenna";

    public static final String heightColumn = "height";


    /**
     * The maximum number of rows loadInBackground returns; 0 or less means no LIMIT clause.
     */
    private int limit = 0;

    public AntennaLoader(Context context, double latitude, double longitude, double within,
                         int limit) {
        super(context, latitude, longitude, within, GeoGroupLoader.GRID_SIZE[0], tableName);
        this.limit = limit;
    }

    public static void createDbTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + tableName + " (" +
                "_id" + " TEXT," +
                heightColumn + " REAL," +
                "location_latitude" + " REAL," +
                "location_longitude" + " REAL," +
                "created_by" + " TEXT," +
                "created_at" + " TEXT," +
                "updated_at" + " TEXT," +
                "graph_updated_at" + " TEXT," +
                "queue_slot" + " INTEGER," +
                "remove" + " INTEGER," +
                "PRIMARY KEY (_id)" +
                ")");
        // Index names follow table_column, for example antenna_queue_slot on antenna(queue_slot).
        // queue_slot is the column the create-queue queries filter and sort on.
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "queue_slot"));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "graph_updated_at"));
    }

    public static void updateIds(String oldId, String newId) {
    }

    public static void upgradeDbTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A database older than version 26 loses its antenna rows, because the table is dropped
        // and recreated empty rather than altered.
        if (oldVersion < 26) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);

            createDbTable(db);
        }
    }

    /**
     * Stamps the caller's ContentValues in place with the current user as creator and the current
     * time as both creation and update time, then hands them to the inherited overload for this
     * table.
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

    public static void createFromJSON(JSONObject rawObject) {
        ContentValues values = contentValuesFromJSON(rawObject);

        if (values != null) {
            // Columns are sorted and args are filled in the same order, so each ? lines up with
            // its value; for example, keys _id and height give "(_id,height) VALUES (?,?)".
            Set<String> keys = values.keySet();
            String[] columns = keys.toArray(new String[keys.size()]);
            Arrays.sort(columns);

            String[] placeholders = new String[columns.length];
            String[] args = new String[columns.length];
            for (int i = 0; i < columns.length; ++i) {
                placeholders[i] = "?";
                args[i] = values.getAsString(columns[i]);
            }

            // INSERT OR REPLACE deletes any row with the same _id before inserting, so columns
            // absent from values, such as graph_updated_at when the JSON lacks it, come back as
            // NULL.
            String sql = "INSERT OR REPLACE INTO " + tableName + " (" + StringUtil.join(columns, ",") +
                    ") VALUES (" + StringUtil.join(placeholders, ",") + ")";

            HMDatabaseTransactionQueue.getInstance().addEntry(sql, args, 0);
        }
    }

    public static void updateFromJSON(JSONObject rawObject) {
        // createFromJSON uses INSERT OR REPLACE
        createFromJSON(rawObject);
    }

    public static void deleteFromJSON(JSONObject rawObject) {
        ContentValues values = contentValuesFromJSON(rawObject);
        // optString yields an empty string when the JSON has no id, and then nothing is queued.
        String id = values.getAsString("_id");
        if (!TextUtils.isEmpty(id)) {
            HMDatabaseTransactionQueue.getInstance().addEntry("DELETE FROM " + tableName + " WHERE _id = ?", new String[]{id});
        }
    }

    public static ContentValues contentValuesFromJSON(JSONObject rawObject) {
        ContentValues values = new ContentValues();
        // Missing keys do not throw: optString gives an empty string and optDouble gives NaN.
        values.put("_id", rawObject.optString("id"));
        values.put(heightColumn, rawObject.optDouble("height"));

        // The location array is read as [latitude, longitude]; without it, both columns are stored
        // as NULL.
        JSONArray loc = rawObject.optJSONArray("location");
        if (loc != null) {
            double lat = loc.optDouble(0);
            double lng = loc.optDouble(1);
            values.put("location_latitude", lat);
            values.put("location_longitude", lng);
        }
        else {
            values.put("location_latitude", (Double)null);
            values.put("location_longitude", (Double)null);
        }

        values.put("created_by", rawObject.optString("createdBy"));
        values.put("created_at", rawObject.optString("createdAt"));
        values.put("updated_at", rawObject.optString("updatedAt"));
        if (rawObject.has("graphUpdatedAt"))
            values.put("graph_updated_at", rawObject.optString("graphUpdatedAt"));

        // Slot 0 keeps these records out of getCreateQueueTop and getCreateQueueBottom, which skip
        // rows whose slot is 0.
        values.put("queue_slot", 0);

        return values;
    }

    public static JSONObject toJSON(Cursor cursor, boolean useApiId) {
        String id = Data.getStringIfPresent(cursor, "_id");
        JSONObject out = new JSONObject();
        try {
            // useApiId picks the key under which the local _id is sent: id or clientId.
            if (useApiId)
                out.put("id", id);
            else
                out.put("clientId", id);

            out.put("height", Data.getDoubleIfPresent(cursor, heightColumn));
            // Written as [latitude, longitude], the same order contentValuesFromJSON reads.
            JSONArray loc = new JSONArray();
            loc.put(0, Data.getDoubleIfPresent(cursor, "location_latitude"));
            loc.put(1, Data.getDoubleIfPresent(cursor, "location_longitude"));
            out.put("location", loc);
        }
        catch (JSONException e) {
            // On failure, the partly filled object is still returned.
            Log.e(TAG, "JSON exception", e);
        }
        return out;
    }

    /**
     * The caller owns the returned cursor and must close it, as getAtOrAfterUpdates does.
     */
    public static Cursor getAntenna(String id) {
        String whereClause = "_id = ?";
        String[] selectionArgs = new String[]{id};

        return Data.getInstance().getReadableDatabase().query(tableName, null, whereClause, selectionArgs, null, null, null);
    }

    public static Cursor getCreateQueueTop() {
        // IS NOT 0 also matches NULL slots, unlike != 0. Ascending order with a limit of 1 gives
        // the lowest occupied slot, and getCreateQueueBottom's descending order gives the highest.
        String where = "queue_slot" + " IS NOT 0";
        return Data.getInstance().getReadableDatabase().query(tableName, null, where, null, null, null, "queue_slot" + " ASC", "1");
    }

    public static Cursor getCreateQueueBottom() {
        String where = "queue_slot" + " IS NOT 0";
        return Data.getInstance().getReadableDatabase().query(tableName, null, where, null, null, null, "queue_slot" + " DESC", "1");
    }

    /**
     * The antenna table has no file columns, so this method and getFilePathColumn both return
     * null.
     */
    public static String getFileColumn() {
        return null;
    }

    public static String getFilePathColumn() {
        return null;
    }


    @Override
    public Cursor loadInBackground() {
        String whereClause;
        String[] whereArgs;

        // Without filterId, the query selects a box around the loader's point whose half-sides are
        // within converted to degrees by LocationUtils.
        if (TextUtils.isEmpty(filterId)) {
            double dLatitude = LocationUtils.deltaLatitudeFromMeters(within);
            double dLongitude = LocationUtils.deltaLongitudeFromMetersAndLatitude(within, latitude);

            // 180 - abs(abs(d) - 180) folds a raw difference into the shortest distance around the
            // circle: longitudes 179.9 and -179.9 differ by 359.8, which becomes 180 - 179.8 =
            // 0.2. The degree limits are written into the SQL, while the center coordinates are
            // bound as arguments.
            String qLatitude = "(180.0-abs(abs(" + "location_latitude" + " - ?)-180.0)) <= " + dLatitude;
            String qLongitude = "(180.0-abs(abs(" + "location_longitude" + " - ?)-180.0)) <= " + dLongitude;
            whereClause = qLatitude + " AND " + qLongitude;
            whereArgs = new String[]{Double.toString(latitude), Double.toString(longitude)};
        }
        else {
            // With filterId, the query is a lookup by id and the loader's point is ignored.
            whereClause = "_id = ?";
            whereArgs = new String[]{filterId};
        }


        if (!TextUtils.isEmpty(whereClause)) {
            // Rows are sorted tallest first, so a positive limit keeps the tallest antennas.
            Cursor cursor = Data.getInstance().getReadableDatabase().query(tableName, null, whereClause, whereArgs,
                    null, null, heightColumn + " DESC", (limit > 0) ? (limit + "") : null);

            return cursor;
        }

        return makeEmptyCursor();
    }

    @Override
    protected JSONObject[] getCollections() {
        JSONObject[] collections = null;

        // A single id asks for the antenna collection itself, while an area query asks for
        // geoGroup with antenna as the second argument.
        if  (!TextUtils.isEmpty(filterId))
            collections = getCollections(tableName, null);
        else
            collections = getCollections("geoGroup", tableName);

        return collections;
    }

    @Override
    protected String[] getAtOrAfterUpdates() {
        String[] atOrAfterUpdates;
        // For a single id, the one entry is that row's graph_updated_at, or it stays null when no
        // row exists yet.
        if  (!TextUtils.isEmpty(filterId)) {
            atOrAfterUpdates = new String[1];
            Cursor cursor = getAntenna(filterId);
            if (cursor.moveToFirst())
                atOrAfterUpdates[0] = Data.getStringIfPresent(cursor, "graph_updated_at");
            cursor.close();
        }
        else
            atOrAfterUpdates = getAtOrAfterUpdates(tableName, gridLength);

        return atOrAfterUpdates;
    }

    /**
     * Accepts every object whose collection name is antenna without looking at its contents; a
     * null name does not match.
     */
    @Override
    public boolean passesFilter(String collectionName, JSONObject object) {
        return TextUtils.equals(collectionName, objectType);
    }

    @Override
    public boolean passesLocalFilter(String collectionName, ContentValues object) {
        return TextUtils.equals(collectionName, objectType);
    }
}
