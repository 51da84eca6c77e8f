/*
 * Keeps place comments in one local table whose place, comment and waypoint columns hold ids of
 * other records. Sync JSON becomes queued INSERT OR REPLACE or DELETE statements, and local
 * creation goes through the inherited ContentValues helpers with creator and timestamps stamped
 * first. The loader returns every row without filtering. The sync point is the newest
 * graph_updated_at among rows that are no longer queued.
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

import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceCommentLoader extends HMLoader {
    private static final String TAG = "PlaceCommentLoader";
    public static final String objectType = "placeComment";

    public static final String tableName = "place_comment";
    public static final String placeColumn = "place";
    public static final String commentColumn = "comment";
    public static final String waypointColumn = "waypoint";

    /**
     * Each reference column is indexed so that updateIds can find rows by a stale id.
     */
    public static void createDbTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + tableName + " (" +
                        "_id TEXT," +
                        placeColumn + " TEXT," +
                        commentColumn + " TEXT," +
                        waypointColumn + " TEXT," +
                        "created_by TEXT," +
                        "created_at TEXT," +
                        "updated_at TEXT," +
                        "graph_updated_at TEXT," +
                        "queue_slot INTEGER," +
                        "remove INTEGER," +
                        "PRIMARY KEY (_id)" +
                        ")"
        );
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, placeColumn));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, commentColumn));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, waypointColumn));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "queue_slot"));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "graph_updated_at"));
    }

    /**
     * Any database older than version 12 drops and recreates the table, discarding its local rows.
     */
    public static void upgradeDbTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 12) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            createDbTable(db);
        }
    }

    /**
     * Runs three separate updates, each replacing oldId only within its own column. For example, a
     * place value of "tmp1" becomes "abc" while a waypoint of "tmp1" is changed by the third
     * update. The updates run directly on the writable database, not through the transaction
     * queue.
     */
    public static void updateIds(String oldId, String newId) {
        ContentValues values = new ContentValues();
        values.put(PlaceCommentLoader.placeColumn, newId);
        Data.getInstance().getWritableDatabase().update(
                PlaceCommentLoader.tableName,
                values,
                PlaceCommentLoader.placeColumn + " = ?",
                new String[] { oldId }
        );
        values = new ContentValues();
        values.put(PlaceCommentLoader.commentColumn, newId);
        Data.getInstance().getWritableDatabase().update(
                PlaceCommentLoader.tableName,
                values,
                PlaceCommentLoader.commentColumn + " = ?",
                new String[] { oldId }
        );
        values = new ContentValues();
        values.put(PlaceCommentLoader.waypointColumn, newId);
        Data.getInstance().getWritableDatabase().update(
                PlaceCommentLoader.tableName,
                values,
                PlaceCommentLoader.waypointColumn + " = ?",
                new String[] { oldId }
        );
    }

    /**
     * Overwrites any supplied creator and timestamps with the current user and time before the
     * inherited insert.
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
     * Sorted keys keep columns and arguments aligned, as in the obstruction loader. The statement
     * is queued without the ordering argument because no dependent statements follow it.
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
            HMDatabaseTransactionQueue.getInstance().addEntry(sql, sqlArgs);
        }
    }

    /**
     * Update and create are the same operation because INSERT OR REPLACE replaces by _id.
     */
    public static void updateFromJSON(JSONObject json) {
        createFromJSON(json);
    }

    /**
     * Deletes by the JSON "id". An absent id becomes "" through optString, and then no statement
     * is queued.
     */
    public static void deleteFromJSON(JSONObject json) {
        ContentValues values = contentValuesFromJSON(json);
        String id = values.getAsString("_id");
        if (! TextUtils.isEmpty(id)) {
            String sql = "DELETE FROM " + tableName + " WHERE _id = ?";
            HMDatabaseTransactionQueue.getInstance().addEntry(sql, new String[]{id});
        }
    }

    /**
     * The JSON keys for place, comment and waypoint are the column names themselves, and any of
     * them missing becomes "". Slot 0 marks the row as received rather than waiting to be created.
     */
    private static ContentValues contentValuesFromJSON(JSONObject json) {
        ContentValues values = new ContentValues();
        values.put("_id", json.optString("id"));
        values.put(placeColumn, json.optString(placeColumn));
        values.put(commentColumn, json.optString(commentColumn));
        values.put(waypointColumn, json.optString(waypointColumn));
        values.put("created_by", json.optString("createdBy"));
        values.put("created_at", json.optString("createdAt"));
        values.put("updated_at", json.optString("updatedAt"));
        if (json.has("graphUpdatedAt")) {
            values.put("graph_updated_at", json.optString("graphUpdatedAt"));
        }
        values.put("queue_slot", 0);
        return values;
    }

    /**
     * withId picks "id" or "clientId" for the local _id. A JSON failure is logged, and the partly
     * filled object is still returned.
     */
    public static JSONObject toJSON(Cursor cursor, boolean withId) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (withId) {
                jsonObject.put("id", Data.getStringIfPresent(cursor, "_id"));
            } else {
                jsonObject.put("clientId", Data.getStringIfPresent(cursor, "_id"));
            }
            jsonObject.put(placeColumn, Data.getStringIfPresent(cursor, placeColumn));
            jsonObject.put(commentColumn, Data.getStringIfPresent(cursor, commentColumn));
            jsonObject.put(waypointColumn, Data.getStringIfPresent(cursor, waypointColumn));
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception", e);
        }

        return jsonObject;
    }

    /**
     * Returns at most one row: the queued comment with the lowest non-zero slot.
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
     * Returns at most one row: the queued comment with the highest non-zero slot.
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

    public static String getFilePathColumn() {
        return null;
    }

    public static String getFileColumn() {
        return null;
    }

    public PlaceCommentLoader(Context context) {super(context);
    }

    /**
     * Returns the whole table, whatever is queued or received, with no selection or order.
     */
    @Override
    public Cursor loadInBackground() {
        Log.d(TAG, "loadInBackground");
        return Data.getInstance().getReadableDatabase().query(
                tableName,
                null,
                null,
                null,
                null,
                null,
                null
        );
    }

    @Override
    protected JSONObject[] getCollections() {
        // The single collection descriptor is {"type": "placeComment"}. If the put fails, an empty
        // object is still returned in the array.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", PlaceCommentLoader.objectType);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
        }
        return new JSONObject[] { jsonObject };
    }

    /**
     * Only received rows (queue_slot 0) count, and the largest graph_updated_at wins by text
     * ordering. When there is no such row, or its value is null, the result falls back to
     * millisecondsToHMDate(0L).
     */
    @Override
    protected String[] getAtOrAfterUpdates() {
        String lastUpdated = null;
        Cursor cursor = Data.getInstance().getReadableDatabase().query(
                PlaceCommentLoader.tableName,
                null,
                "queue_slot = 0",
                null,
                null,
                null,
                "graph_updated_at DESC",
                "1"
        );
        if (cursor.moveToNext()) {
            lastUpdated = Data.getStringIfPresent(cursor, "graph_updated_at");
        }
        cursor.close();
        return new String[]{ lastUpdated == null ? Data.millisecondsToHMDate(0L) : lastUpdated };
    }

    @Override
    public boolean passesFilter(String type, JSONObject data) {
        // Accepts any update whose type is placeComment and ignores the payload.
        return TextUtils.equals(type, PlaceCommentLoader.objectType);
    }

    @Override
    public boolean passesLocalFilter(String type, ContentValues values) {
        return TextUtils.equals(type, PlaceCommentLoader.objectType);
    }
}
