/*
 * Keeps user records in one SQLite table and converts between them and the server's JSON. Server
 * JSON becomes ContentValues and then a parameterized INSERT OR REPLACE queued on
 * HMDatabaseTransactionQueue. Users created locally go through HMLoader.createFromContentValues,
 * with their timestamps set here. The avatar is handled as a pair of columns: setLocalAvatarPath
 * records a local file and blanks the avatar URL, and getFilePathColumn/getFileColumn expose those
 * two columns. queue_slot 0 marks rows received from the server, which the queue and sync queries
 * filter on.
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

/**
 * Utility to load User data
 */
public class UserLoader extends HMLoader {

    private static final String TAG = "UserLoader";

    public static final String objectType = "user";

    public static final String tableName = "user";

    public static final String nameColumn = "name";
    public static final String bioColumn = "bio";
    public static final String phoneColumn = "phone";
    public static final String avatarColumn = "avatar";
    public static final String localAvatarPathColumn = "local_avatar_path";


    /**
     * Stored from server JSON but not sent back by toJSON.
     */
    public static final String accessColumn = "access";

    /**
     * The remove column is already part of this schema, so the rebuild path in upgradeDbTable
     * needs no ALTER. The queue_slot and graph_updated_at indexes serve the queue and sync
     * queries.
     */
    public static void createDbTable(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE " + tableName + " (" +
                "_id TEXT," +
                nameColumn + " TEXT," +
                bioColumn + " TEXT," +
                phoneColumn + " TEXT," +
                avatarColumn + " TEXT," +
                accessColumn + " TEXT," +
                "created_at TEXT," +
                "updated_at TEXT," +
                "graph_updated_at TEXT," +
                "queue_slot INTEGER," +
                localAvatarPathColumn + " TEXT," +
                "remove INTEGER," +
                "PRIMARY KEY (_id)" +
                ")");

        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "queue_slot"));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "graph_updated_at"));
    }

    public static void upgradeDbTable(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only databases before version 12 are migrated. From version 8 on, just the remove column
        // is added and existing rows are kept; anything older is dropped and rebuilt. For example,
        // oldVersion 10 gets the ALTER, oldVersion 5 a fresh table, and oldVersion 12 nothing.
        if (oldVersion < 12) {
            if (oldVersion >= 8) {
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN remove INTEGER");
            }
            else {
                db.execSQL("DROP TABLE IF EXISTS " + tableName);
                createDbTable(db);
            }
        }
    }

    /**
     * Sets both timestamps to now, then leaves the insert to HMLoader and returns its id
     * reference.
     */
    public static HMIdReference createFromContentValues(ContentValues values) {
        values.put("created_at", Data.dateToHMDate(new Date()));
        values.put("updated_at", Data.dateToHMDate(new Date()));

        return HMLoader.createFromContentValues(values, tableName);
    }

    public static void updateFromContentValues(ContentValues values) {

        HMLoader.updateFromContentValues(values, tableName);
    }

    public static void deleteFromContentValues(ContentValues values) {

        HMLoader.deleteFromContentValues(values, tableName);
    }

    public static void createFromJSON(JSONObject json) {
        final ContentValues values = contentValuesFromJSON(json);

        if (values != null) {
            Set<String> set = values.keySet();
            String[] keys = set.toArray(new String[set.size()]);
            // Sorting keeps columns and bound arguments aligned; every value, including
            // queue_slot, is bound as a string.
            Arrays.sort(keys);
            String[] placeholders = new String[keys.length];
            String[] arguments = new String[keys.length];

            for (int idx = 0; idx < keys.length; idx++) {
                placeholders[idx] = "?";
                arguments[idx] = values.getAsString(keys[idx]);
            }

            String columnsString = StringUtil.join(keys, ",");
            String placeholdersString = StringUtil.join(placeholders, ",");
            String sql = "INSERT OR REPLACE INTO " + tableName + " (" + columnsString + ") VALUES (" + placeholdersString + ")";

            HMDatabaseTransactionQueue.getInstance().addEntry(sql, arguments);
        }
    }

    /**
     * Upserts the user, then calls Config.userChanged if the id matches the user id held by
     * Config.
     */
    public static void updateFromJSON(JSONObject json) {
        createFromJSON(json);

        String updatedId = json.optString("id");
        if (TextUtils.equals(updatedId, Config.getInstance().getUserId())) {
            Config.getInstance().userChanged();
        }
    }

    public static void deleteFromJSON(JSONObject json) {
        ContentValues values = UserLoader.contentValuesFromJSON(json);
        // A missing "id" becomes "" through optString, so nothing is queued in that case.
        String id = values.getAsString("_id");
        if (!TextUtils.isEmpty(id)) {
            HMDatabaseTransactionQueue.getInstance().addEntry("DELETE FROM " + tableName + " WHERE _id = ?", new String[]{id});
        }
    }

    /**
     * Absent keys become empty strings through optString, and graph_updated_at is written only
     * when present. local_avatar_path is set to null explicitly, so a server copy replaces any
     * local avatar path.
     */
    private static ContentValues contentValuesFromJSON(JSONObject json) {

        ContentValues values = new ContentValues();
        values.put("_id", json.optString("id"));
        values.put(nameColumn, json.optString(nameColumn));
        values.put(bioColumn, json.optString(bioColumn));
        values.put(phoneColumn, json.optString(phoneColumn));
        values.put(avatarColumn, json.optString(avatarColumn));
        values.put(accessColumn, json.optString(accessColumn));

        values.put("created_at", json.optString("createdAt"));
        values.put("updated_at", json.optString("updatedAt"));

        if (json.has("graphUpdatedAt")) {
            values.put("graph_updated_at", json.optString("graphUpdatedAt"));
        }

        values.put("queue_slot", 0);
        values.put(localAvatarPathColumn, (String)null);

        return values;
    }

    /**
     * Sends the id as "id" or "clientId", plus name, bio, phone and avatar; access, the timestamps
     * and the local path are not sent. The caller keeps ownership of the cursor.
     */
    public static JSONObject toJSON(Cursor cursor, boolean updatedServerId) {

        JSONObject result = new JSONObject();

        try {
            if (updatedServerId) {
                result.put("id", Data.getStringIfPresent(cursor, "_id"));
            }
            else {
                result.put("clientId", Data.getStringIfPresent(cursor, "_id"));
            }
            result.put(nameColumn, Data.getStringIfPresent(cursor, nameColumn));
            result.put(bioColumn, Data.getStringIfPresent(cursor, bioColumn));
            result.put(phoneColumn, Data.getStringIfPresent(cursor, phoneColumn));
            result.put(avatarColumn, Data.getStringIfPresent(cursor, avatarColumn));
        }
        catch (JSONException e) {
            Log.e(TAG, "JSON exception", e);
        }

        return result;
    }

    public static Cursor getUser(String id) {

        // A null or empty id returns an empty cursor without querying.
        return TextUtils.isEmpty(id) ? makeEmptyCursor(): Data.getInstance().getReadableDatabase().query(tableName, null, "_id = ?", new String[] {id}, null, null, null);
    }

    /**
     * Records the local avatar file and empties the avatar URL in one update; if no row has this
     * id, nothing changes.
     */
    public static void setLocalAvatarPath(String id, String path) {

        ContentValues values = new ContentValues();
        values.put(localAvatarPathColumn, path);
        values.put(avatarColumn, "");
        Data.getInstance().getWritableDatabase().update(tableName, values, "_id = ?", new String[] {id});
    }

    public static Cursor getCreateQueueTop() {

        // "IS NOT 0" also matches NULL slots; limit 1 gives the lowest slot here and the highest
        // in getCreateQueueBottom.
        return Data.getInstance().getReadableDatabase().query(tableName, null, "queue_slot IS NOT 0", null, null, null, "queue_slot ASC", "1");
    }

    public static Cursor getCreateQueueBottom() {

        return Data.getInstance().getReadableDatabase().query(tableName, null, "queue_slot IS NOT 0", null, null, null, "queue_slot DESC", "1");
    }

    /**
     * Has no effect.
     */
    public static void updateIds(final String oldId, final String newId) {}

    public static String getFilePathColumn() {

        // The local file column; getFileColumn returns avatar, the column it pairs with.
        return localAvatarPathColumn;
    }

    public static String getFileColumn() {

        return avatarColumn;
    }

    public UserLoader(Context context) {
        super(context);
    }

    @Override
    public Cursor loadInBackground() {

        // Every user row, in no fixed order.
        return Data.getInstance().getReadableDatabase().query(tableName, null, null, null, null, null, null);
    }

    @Override
    protected JSONObject[] getCollections() {

        // A single collection descriptor, {"type":"user"}; a JSONException is only logged.
        JSONObject collectionJSON = new JSONObject();
        try {
            collectionJSON.put("type", objectType);
        }
        catch(JSONException e) {
            Log.e(TAG, "JSON error", e);
        }

        JSONObject[] collectionJSONs = {
                collectionJSON
        };

        return collectionJSONs;
    }

    @Override
    protected String[] getAtOrAfterUpdates() {

        String lastUpdate = null;

        // Finds the newest graph_updated_at among synced rows; NULLs sort last, and when no row
        // has one, the epoch from millisecondsToHMDate(0L) is used instead.
        Cursor cursor = Data.getInstance().getReadableDatabase().query(tableName, null, "queue_slot = 0", null, null, null, "graph_updated_at DESC", "1");
        if (cursor.moveToNext()) {
            lastUpdate = Data.getStringIfPresent(cursor, "graph_updated_at");
        }
        cursor.close();

        return new String[] {
            lastUpdate != null ? lastUpdate : Data.millisecondsToHMDate(0L)
        };
    }

    @Override
    public boolean passesFilter(String type, JSONObject data) {

        // Accepts by type alone, ignoring the payload.
        return TextUtils.equals(type, objectType);
    }

    @Override
    public boolean passesLocalFilter(String type, ContentValues data) {

        return TextUtils.equals(type, objectType);
    }
}
