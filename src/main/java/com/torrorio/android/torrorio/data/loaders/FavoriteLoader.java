/*
 * Keeps a local SQLite table of favorites, each with a kind, the id and type of its target, and
 * its creator, and serves them through a loader. Server JSON goes through contentValuesFromJSON
 * into an INSERT OR REPLACE statement that is put on the shared transaction queue. Local creates
 * go through HMLoader, with the creator and timestamps filled in. updateIds rewrites target_id
 * directly when an object's id changes. A loader is built with either a target filter or a creator
 * filter. The same fields shape both the local query and the filter sent with the collection
 * request. The newest graph_updated_at among slot-0 rows sets where fetching for updates starts.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteLoader extends HMLoader {
    private static final String TAG = "FavoriteLoader";

    public static final String objectType = "favorite";

    /**
     * Known values for the kind column.
     */
    public class Kind {
        public static final String like = "like";
    }

    // Database
    // Define the object type and other specific column constants
    public static final String tableName = "favorite";

    public static final String kindColumn = "kind";
    public static final String targetIdColumn = "target_id";
    public static final String targetTypeColumn = "target_type";

    /**
     * _id is the primary key, so the INSERT OR REPLACE built in createFromJSON overwrites any row
     * that has the same id.
     */
    public static void createDbTable(SQLiteDatabase db) {
        // favorite table
        db.execSQL(
                "CREATE TABLE " + tableName + " (" +
                        "_id TEXT," +
                        kindColumn + " TEXT," +
                        targetIdColumn + " TEXT," +
                        targetTypeColumn + " TEXT," +
                        "created_by TEXT," +
                        "created_at TEXT," +
                        "updated_at TEXT," +
                        "graph_updated_at TEXT," +
                        "queue_slot INTEGER," +
                        "remove INTEGER," +
                        "PRIMARY KEY (_id)" +
                        ")");

        db.execSQL(String.format(
                "CREATE INDEX %1$s_%2$s ON %1$s(%2$s)",
                tableName, "queue_slot"));

        db.execSQL(String.format(
                "CREATE INDEX %1$s_%2$s ON %1$s(%2$s)",
                tableName, "graph_updated_at"));
    }

    /**
     * Any schema older than 12 drops the table and rebuilds it empty, losing every stored
     * favorite.
     */
    public static void upgradeDbTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 12) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            createDbTable(db);
        }
    }

    /**
     * Overwrites any creator or timestamps already in the caller's values before HMLoader inserts
     * the row.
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

    /**
     * Points every favorite whose target is oldId at newId, so updateIds("a", "b") turns target_id
     * "a" into "b". The favorites' own _id values are not changed. The update runs at once on the
     * writable database, not through the transaction queue.
     */
    public static void updateIds(String oldId, String newId) {
        // Update target_id
        ContentValues values = new ContentValues();
        values.put(targetIdColumn, newId);
        Data.getInstance().getWritableDatabase().update(tableName, values, targetIdColumn + " = ?", new String[]{oldId});
    }

    public static void deleteFromContentValues(ContentValues values) {
        HMLoader.deleteFromContentValues(values, tableName);
    }

    /**
     * Sorted keys fill the column list, the placeholders and the bound values from one array, so
     * they stay aligned. The statement is queued, not run here.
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
                insertValues[i] = values.getAsString(keysArr[i]);
            }
            String insertStatement = "INSERT OR REPLACE INTO " + tableName + " (" + StringUtil.join(keysArr, ",") + ") VALUES (" + StringUtil.join(qMarks, ",") + ")";
            HMDatabaseTransactionQueue.getInstance().addEntry(insertStatement, insertValues);
        }
    }

    /**
     * Because REPLACE rewrites the whole row, a field the JSON omits does not keep its stored
     * value.
     */
    public static void updateFromJSON(JSONObject jsonObject) {
        createFromJSON(jsonObject);
    }

    public static void deleteFromJSON(JSONObject jsonObject) {
        // optString returns "" for a missing "id", and the emptiness check then skips queueing the
        // delete.
        String id = contentValuesFromJSON(jsonObject).getAsString("_id");

        if (!TextUtils.isEmpty(id)) {
            String[] args = {id};
            String deleteStatement = "DELETE FROM " + tableName + " WHERE _id = ?";
            HMDatabaseTransactionQueue.getInstance().addEntry(deleteStatement, args);
        }
    }

    /**
     * Missing string keys become "" rather than NULL. Both queue_slot and remove are reset to 0,
     * so a replaced row arrives with both flags cleared.
     */
    private static ContentValues contentValuesFromJSON(JSONObject jsonObject) {
        ContentValues values = new ContentValues();
        values.put("_id", jsonObject.optString("id"));
        values.put(kindColumn, jsonObject.optString("kind"));
        values.put(targetIdColumn, jsonObject.optString("targetId"));
        values.put(targetTypeColumn, jsonObject.optString("targetType"));
        values.put("created_by", jsonObject.optString("createdBy"));
        values.put("created_at", jsonObject.optString("createdAt"));
        values.put("updated_at", jsonObject.optString("updatedAt"));
        if (jsonObject.has("graphUpdatedAt")) {
            values.put("graph_updated_at", jsonObject.optString("graphUpdatedAt"));
        }
        values.put("queue_slot", 0);
        values.put("remove", 0);

        return values;
    }

    /**
     * Only the id and the kind and target fields are written; the creator and timestamps are not
     * included.
     */
    public static JSONObject toJSON(Cursor cursor, boolean clientRequest) {
        JSONObject json = new JSONObject();
        try {
            if (clientRequest) {
                json.put("id", Data.getStringIfPresent(cursor, "_id"));
            } else {
                json.put("clientId", Data.getStringIfPresent(cursor, "_id"));
            }
            json.put("kind", Data.getStringIfPresent(cursor, kindColumn));
            json.put("targetId", Data.getStringIfPresent(cursor, targetIdColumn));
            json.put("targetType", Data.getStringIfPresent(cursor, targetTypeColumn));

        } catch (JSONException e) {
            Log.e(TAG, "JSON exception", e);
        }
        return json;
    }

    /**
     * An empty target returns an empty cursor without querying. An empty userId matches favorites
     * from any creator. The caller must close the returned cursor.
     */
    public static Cursor getTargetFavorite(String targetId, String userId) {
        if (TextUtils.isEmpty(targetId)) {
            return makeEmptyCursor();
        } else if (TextUtils.isEmpty(userId)) {
            return Data.getInstance().getReadableDatabase().query(tableName,
                    null, targetIdColumn + " = ?", new String[]{targetId}, null, null, null);
        } else {
            return Data.getInstance().getReadableDatabase().query(tableName,
                    null, targetIdColumn + " = ? AND created_by = ?", new String[]{targetId, userId}, null, null, null);
        }
    }

    public static Cursor getFavorite(String id) {
        return TextUtils.isEmpty(id) ? makeEmptyCursor() : Data.getInstance().getReadableDatabase().query(tableName,
                null, "_id = ?", new String[]{id}, null, null, null);
    }

    /**
     * Returns at most one row: the lowest non-zero queue_slot. A NULL slot also passes IS NOT 0
     * and sorts first.
     */
    public static Cursor getCreateQueueTop() {
        return Data.getInstance().getReadableDatabase().query(tableName,
                null, "queue_slot IS NOT 0", null, null, null, "queue_slot ASC", "1");
    }

    public static Cursor getCreateQueueBottom() {
        return Data.getInstance().getReadableDatabase().query(tableName,
                null, "queue_slot IS NOT 0", null, null, null, "queue_slot DESC", "1");
    }

    /**
     * The favorite table has no file columns, so both file-column getters return null.
     */
    public static String getFilePathColumn() {
        return null;
    }

    public static String getFileColumn() {
        return null;
    }


    /**
     * targetTypeFilter is only sent to the server in getCollections. The local query ignores it,
     * so the cursor can hold favorites of other target types that share the target id.
     */
    private String targetIdFilter;
    private String targetTypeFilter;
    private String createdByFilter;

    public FavoriteLoader(Context context, String targetIdFilter, String targetTypeFilter) {
        super(context);
        this.targetIdFilter = targetIdFilter;
        this.targetTypeFilter = targetTypeFilter;
    }

    public FavoriteLoader(Context context, String createdByFilter) {
        super(context);
        this.createdByFilter = createdByFilter;
    }

    @Override
    public Cursor loadInBackground() {
        Log.d(TAG, "loadInBackground");
        Cursor cursor = null;
        // With neither filter set, every favorite is returned, oldest created_at first.
        if (TextUtils.isEmpty(targetIdFilter) && TextUtils.isEmpty(createdByFilter)) {
            cursor = Data.getInstance().getReadableDatabase().query(tableName,
                    null, null, null, null, null, "created_at ASC");
        } else {
            ArrayList<String> queryAndClauses = new ArrayList<String>();
            ArrayList<String> queryParameters = new ArrayList<String>();
            if (!TextUtils.isEmpty(targetIdFilter)) {

                queryAndClauses.add(targetIdColumn + " = ?");
                queryParameters.add(targetIdFilter);
            }
            if (!TextUtils.isEmpty(createdByFilter)) {
                queryAndClauses.add("created_by = ?");
                queryParameters.add(createdByFilter);
            }
            // For targetIdFilter "t1" alone this gives "target_id = ?" with ["t1"]. With a creator
            // filter too, the clauses are joined with AND.
            String query = queryAndClauses.size() == 0 ? null : StringUtil.join(queryAndClauses, " AND ");
            cursor = Data.getInstance().getReadableDatabase().query(tableName,
                    null, query, queryParameters.toArray(new String[0]), null, null, "created_at ASC");
        }
        return cursor;
    }

    /**
     * Always requests exactly one collection. The filter object is added only when a target id or
     * creator is set, so a target type on its own sends no filter. For example, target "t1" with
     * type "T" sends {"type":"favorite","filter":{"targetId":"t1","targetType":"T"}}.
     */
    @Override
    protected JSONObject[] getCollections() {
        JSONObject collection = new JSONObject();
        try {
            collection.put("type", objectType);
            if (!TextUtils.isEmpty(targetIdFilter) || !TextUtils.isEmpty(createdByFilter)) {
                JSONObject filter = new JSONObject();
                if (!TextUtils.isEmpty(targetIdFilter)) {
                    filter.put("targetId", targetIdFilter);
                }
                if (!TextUtils.isEmpty(targetTypeFilter)) {
                    filter.put("targetType", targetTypeFilter);
                }
                if (!TextUtils.isEmpty(createdByFilter)) {
                    filter.put("createdBy", createdByFilter);
                }
                collection.put("filter", filter);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
        }
        return new JSONObject[]{collection};
    }

    @Override
    protected String[] getAtOrAfterUpdates() {
        String res = null;
        // Only rows with queue_slot = 0 count; NULL slots fail that test. In SQLite, NULL sorts
        // last in DESC order, so a non-null graph_updated_at wins if any row has one. The loader's
        // filters are not applied.
        Cursor cursor = Data.getInstance().getReadableDatabase().query(tableName,
                null, "queue_slot = 0", null, null, null, "graph_updated_at DESC", "1");
        if (cursor.moveToNext()) {
            res = Data.getStringIfPresent(cursor, "graph_updated_at");
        }
        cursor.close();

        // With an empty table, or a top row without a timestamp, this falls back to the date for
        // zero milliseconds.
        return new String[]{res == null ? Data.millisecondsToHMDate(0) : res};
    }

    /**
     * Accepts every favorite-type object; the target and creator filters are not checked here.
     */
    @Override
    public boolean passesFilter(String objectType, JSONObject jsonObject) {
        return TextUtils.equals(objectType, FavoriteLoader.objectType);
    }

    @Override
    public boolean passesLocalFilter(String objectType, ContentValues contentValues) {
        return TextUtils.equals(objectType, FavoriteLoader.objectType);
    }
}
