/*
 * Stores notification records in a local SQLite table and keeps them in step with a server. Static
 * methods build and upgrade the table, turn server JSON into queued INSERT OR REPLACE or DELETE
 * statements, and answer lookup and count queries. The clearing methods zero counts, give the
 * changed rows a queue slot and then start the client's create queue, which can read rows in slot
 * order through getCreateQueueTop/Bottom and serialize them with toJSON. An instance bound to a
 * device id loads that device's rows newest first, and tells the base loader which server
 * collection to fetch and from what update time.
 */
package com.torrorio.android.torrorio.data.loaders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.drew.lang.StringUtil;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.HMDatabaseTransactionQueue;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationLoader extends HMLoader {
    public static final String objectType = "notification";
    private static final String TAG = "NotificationLoader";

    public static final String tableName = "notification";
    public static final String targetTypeColumn = "target_type";
    public static final String targetIdColumn = "target_id";
    public static final String deviceColumn = "device";
    public static final String kindColumn = "kind";
    public static final String countColumn = "count";
    public static final String notifiedAtColumn = "notified_at";

    public static final String newCommentOnCommentedWaypointKind = "newCommentOnCommentedWaypoint";
    public static final String newNearbyWaypointKind = "newNearbyWaypoint";
    public static final String newNearbyUserKind = "newNearbyUser";
    public static final String newCommentOnCreatedWaypointKind = "newCommentOnCreatedWaypoint";
    public static final String newFavorite = "newFavorite";

    public static void createDbTable(SQLiteDatabase db) {
        // _id is the text primary key, so the INSERT OR REPLACE built in createFromJSON overwrites
        // any row with the same id. The indexes cover the columns that the queries below filter or
        // sort on.
        db.execSQL("CREATE TABLE " + tableName + " (" +
                "_id" + " TEXT," +
                deviceColumn + " TEXT," +
                targetTypeColumn + " TEXT," +
                targetIdColumn + " TEXT," +
                kindColumn + " TEXT," +
                countColumn + " INTEGER," +
                notifiedAtColumn + " TEXT," +
                "updated_at" + " TEXT," +
                "graph_updated_at" + " TEXT," +
                "queue_slot" + " INTEGER," +
                "remove" + " INTEGER," +
                "PRIMARY KEY (" + "_id" +
                "))");

        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "queue_slot"));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "graph_updated_at"));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, kindColumn));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, targetIdColumn));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, notifiedAtColumn));
    }

    public static void upgradeDbTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any database older than version 12 loses all stored notifications here, because the
        // table is dropped and rebuilt empty; later versions are left alone.
        if (oldVersion < 12) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            createDbTable(db);
        }
    }

    public static void updateFromContentValues(ContentValues values) {
        HMLoader.updateFromContentValues(values, tableName);
    }


    public static void createFromJSON(JSONObject data) {
        // The statement is handed to HMDatabaseTransactionQueue rather than run at once, so the
        // row appears only when that queue executes it.
        ContentValues values = contentValuesFromJSON(data);
        if (values != null) {
            Set<String> columnSet = values.keySet();
            String[] columns = columnSet.toArray(new String[columnSet.size()]);
            // Sorting fixes the column order, so the same set of keys always yields the same
            // statement text; placeholders and params are filled in that same order. The key set
            // differs when graphUpdatedAt is absent.
            Arrays.sort(columns);
            String[] placeholders = new String[columns.length];
            String[] params = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                placeholders[i] = "?";
                params[i] = values.getAsString(columns[i]);
            }
            String stmt = "INSERT OR REPLACE INTO " + tableName +
                    " (" + StringUtil.join(columns, ",") + ") VALUES (" +
                    StringUtil.join(placeholders, ",") + ")";

            HMDatabaseTransactionQueue.getInstance().addEntry(stmt, params);
        }
    }

    /**
     * Update is the same as create because INSERT OR REPLACE replaces the whole row, so columns
     * not supplied, such as graph_updated_at when the JSON lacks it, become NULL.
     */
    public static void updateFromJSON(JSONObject data) {
        createFromJSON(data);
    }

    public static void deleteFromJSON(JSONObject data) {
        ContentValues values = contentValuesFromJSON(data);
        // optString gives an empty string when "id" is missing, and no delete is queued in that
        // case.
        String id = values.getAsString("_id");
        if (!TextUtils.isEmpty(id)) {
            HMDatabaseTransactionQueue.getInstance().addEntry("DELETE FROM " +
                    tableName + " WHERE " + "_id" + " = ?", new String[] { id });
        }
    }


    private static ContentValues contentValuesFromJSON(JSONObject data) {
        ContentValues values = new ContentValues();
        // Missing JSON keys turn into empty strings, and a missing count turns into 0.
        values.put("_id", data.optString("id"));
        values.put(deviceColumn, data.optString("device"));
        values.put(targetTypeColumn, data.optString("targetType"));
        values.put(targetIdColumn, data.optString("targetId"));
        values.put(kindColumn, data.optString("kind"));
        values.put(countColumn, data.optInt("count"));
        values.put(notifiedAtColumn, data.optString("notifiedAt"));
        values.put("updated_at", data.optString("updatedAt"));
        if (data.has("graphUpdatedAt")) {
            values.put("graph_updated_at", data.optString("graphUpdatedAt"));
        }
        // queue_slot 0 keeps server-written rows out of the upload queue, whose queries select
        // only non-zero slots.
        values.put("queue_slot", 0);

        return values;
    }


    /**
     * Only the id and the count are sent. sendId picks the key, "id" or "clientId". A
     * JSONException is logged and the partly filled object is still returned.
     */
    public static JSONObject toJSON(Cursor cursor, boolean sendId) {
        JSONObject row = new JSONObject();
        try {
            if (sendId) {
                row.put("id", cursor.getString(cursor.getColumnIndex("_id")));
            } else {
                row.put("clientId", Data.getStringIfPresent(cursor, "_id"));
            }
            row.put(countColumn, Data.getStringIfPresent(cursor, countColumn));
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception", e);
        }

        return row;
    }



    /**
     * Notifications have no file data, so both file column getters return null.
     */
    public static String getFilePathColumn() {
        return null;
    }
    public static String getFileColumn() {
        return null;
    }


    public static void updateIds(String oldId, String newId) {
    }



    /**
     * An empty or null id gives an empty cursor without touching the database. The caller must
     * close the cursor it gets back.
     */
    public static Cursor getNotification(String objectId) {
        if (TextUtils.isEmpty(objectId)) {
            return makeEmptyCursor();
        } else {
            return Data.getInstance().getReadableDatabase().query(tableName, null, "_id" + " = ?", new String[]{ objectId }, null, null, null);
        }
    }

    /**
     * Both kind and targetId must be non-empty, or an empty cursor is returned.
     */
    public static Cursor getNotification(String kind, String targetId) {
        if (TextUtils.isEmpty(kind) || TextUtils.isEmpty(targetId)) {
            return makeEmptyCursor();
        } else {
            return Data.getInstance().getReadableDatabase().query(tableName, null, kindColumn + " = ? AND " + targetIdColumn + " = ?", new String[]{ kind, targetId }, null, null, null);
        }
    }


    public static int getNotificationCount() {
        // The sum covers every row, whatever its device. For counts 2 and 3 the result is 5. An
        // empty table still gives one row whose total is NULL, and its value then depends on
        // Data.getIntIfPresent.
        Cursor cursor = Data.getInstance().getReadableDatabase().query(tableName, new String[]{"SUM(" + countColumn + ") AS total_count"}, null, null, null, null, null);
        int notificationCount = 0;
        if (cursor.moveToFirst()) {
            notificationCount = Data.getIntIfPresent(cursor, "total_count");
        }
        cursor.close();
        return notificationCount;
    }


    /**
     * Only rows whose count is not already 0 are touched, and NULL counts also match IS NOT 0.
     * Every matched row gets the same slot from a single getNextCreateSlot call. A null kind
     * becomes the string "null".
     */
    public static void clearNotifications(String kind) {
        ContentValues values = new ContentValues();
        values.put(countColumn, 0);
        values.put("queue_slot", Client.getInstance().getNextCreateSlot());
        Data.getInstance().getWritableDatabase().update(tableName, values,
                kindColumn + " = ? AND " + countColumn + " IS NOT 0", new String[]{ String.valueOf(kind) });

        Client client = Client.getInstance();
        // The queue is started after the update, so the upload sees the zeroed counts.
        client.startCreateQueue();
    }

    /**
     * Same as clearNotifications, but for every kind at once.
     */
    public static void clearAllNotifications() {
        ContentValues values = new ContentValues();
        values.put(countColumn, 0);
        values.put("queue_slot", Client.getInstance().getNextCreateSlot());
        Data.getInstance().getWritableDatabase().update(tableName, values,
                countColumn + " IS NOT 0", null);

        Client client = Client.getInstance();
        client.startCreateQueue();
    }


    public static Cursor getCreateQueueTop() {
        // Top is the row with the smallest non-zero slot and bottom the row with the largest, each
        // limited to one row.
        return Data.getInstance().getReadableDatabase().query(tableName,null, "queue_slot" + " IS NOT 0", null,null, null, "queue_slot" + " ASC","1");
    }
    public static Cursor getCreateQueueBottom() {
        return Data.getInstance().getReadableDatabase().query(tableName, null, "queue_slot" + " IS NOT 0", null, null, null, "queue_slot" + " DESC", "1");
    }






    /**
     * When null, the loader reads every row and asks the server for nothing.
     */
    private String deviceId;

    public NotificationLoader(Context context, String deviceId) {
        super(context);
        this.deviceId = deviceId;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor;
        if (deviceId != null) {
            // notified_at is stored as TEXT, so the DESC order is a text order.
            cursor = Data.getInstance().getReadableDatabase().query(tableName, null, deviceColumn + " = ?", new String[]{ deviceId }, null, null, notifiedAtColumn + " DESC");
        } else {
            cursor = Data.getInstance().getReadableDatabase().query(tableName, null, null, null, null, null, notifiedAtColumn + " DESC");
        }
        return cursor;
    }


    @Override
    protected JSONObject[] getCollections() {
        // Returns null when there is no device id, and otherwise one collection of type
        // "notification" filtered by device.
        JSONObject[] collections = null;
        if (deviceId != null) {
            collections = new JSONObject[1];
            JSONObject collection = new JSONObject();
            try {
                collection.put("type", objectType);
                JSONObject filter = new JSONObject();
                filter.put(deviceColumn, deviceId);
                collection.put("filter", filter);
            } catch (JSONException e) {
                Log.e(TAG, "JSON error", e);
            }
            collections[0] = collection;
        }

        return collections;
    }

    @Override
    protected String[] getAtOrAfterUpdates() {
        Cursor cursor = null;
        if (deviceId != null) {
            // Takes the latest graph_updated_at among this device's rows with queue_slot 0. With
            // no device id no query runs.
            cursor = Data.getInstance().getReadableDatabase().query(tableName, null, deviceColumn + " = ? AND " + "queue_slot" + " = " + 0, new String[]{ deviceId }, null, null, "graph_updated_at" + " DESC", "1");
        }
        String updated = null;
        if (cursor != null && cursor.moveToNext()) {
            updated = Data.getStringIfPresent(cursor, "graph_updated_at");
        }
        if (cursor != null) {
            cursor.close();
        }
        long milliseconds;
        // With no stored time the start begins at 0 and is then raised by the clamp below.
        if (TextUtils.isEmpty(updated)) {
            milliseconds = 0;
        } else {
            milliseconds = Data.hmDateToMilliseconds(updated);
        }
        // Retrieve a minimum of 10 days.
        long tenDaysAgo = new Date(new Date().getTime() - 10L * 24 * 60 * 60 * 1000).getTime();
        // The start time is never earlier than ten days before now. A last update 30 days ago
        // becomes ten days ago, one 2 days ago is kept, and no stored time gives exactly ten days
        // ago.
        if (milliseconds < tenDaysAgo) {
            milliseconds = tenDaysAgo;
        }
        return new String[]{ Data.millisecondsToHMDate(milliseconds) };
    }


    @Override
    public boolean passesFilter(String objectType, JSONObject collection) {
        return TextUtils.equals(objectType, NotificationLoader.objectType);
    }

    @Override
    public boolean passesLocalFilter(String type, ContentValues values) {
        return TextUtils.equals(type, objectType);
    }

}
