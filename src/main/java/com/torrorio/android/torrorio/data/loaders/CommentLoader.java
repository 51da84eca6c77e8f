/*
 * Stores comments attached to waypoints in one SQLite table and serves them to the app as a
 * loader. Server JSON becomes queued INSERT OR REPLACE statements via contentValuesFromJSON, while
 * locally created comments are stamped in createFromContentValues and written by the inherited
 * helper. Each comment has a top flag kept as 0 or 1: separate queries return a waypoint's top
 * comments and its latest other comments, and the loader itself lists one waypoint's comments with
 * top 0, oldest first. getAtOrAfterUpdates gives the sync layer the newest graph_updated_at among
 * server rows.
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

public class CommentLoader extends HMLoader {

    private static final String TAG = "CommentLoader";

    public static final String tableName = "comment";

    /**
     * waypoint is indexed because the per-waypoint queries and updateIds filter on it;
     * local_image_path is a device-side column that server JSON never fills.
     */
    static public void createDbTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + CommentLoader.tableName + " (" +
                "_id TEXT," +
                waypointColumn + " TEXT," +
                topColumn + " INTEGER," +
                textColumn + " TEXT," +
                imageColumn + " TEXT," +
                headingColumn + " REAL," +
                pitchColumn + " REAL," +
                rollColumn + " REAL," +
                "created_by TEXT," +
                "created_at TEXT," +
                "updated_at TEXT," +
                "graph_updated_at TEXT," +
                "queue_slot INTEGER," +
                localImagePathColumn + " TEXT," +
                "remove INTEGER," +
                "PRIMARY KEY (" +
                "_id" +
                ")" +
                ")");
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)",
                CommentLoader.tableName,
                waypointColumn));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)",
                CommentLoader.tableName,
                "queue_slot"));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)",
                CommentLoader.tableName,
                "graph_updated_at"));
    }

    /**
     * Schemas older than version 12 lose all comments; the table is dropped and rebuilt.
     */
    static public void upgradeDbTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 12) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            createDbTable(db);
        }
    }

    /**
     * Unlike buildings, a caller-supplied created_at is kept, and top defaults to 0, so the
     * comment appears in the loader's list for its waypoint; created_by and updated_at are always
     * overwritten.
     */
    static public HMIdReference createFromContentValues(ContentValues values) {
        if (!values.containsKey(topColumn)) {
            values.put(topColumn, 0);
        }
        values.put("created_by", Config.getInstance().getUserId());
        if (!values.containsKey("created_at")) {
            values.put("created_at", Data.dateToHMDate(new Date()));
        }
        values.put("updated_at", Data.dateToHMDate(new Date()));
        return createFromContentValues(values, CommentLoader.tableName);
    }

    /**
     * Points every comment whose waypoint equals oldId at newId instead. It runs immediately on
     * the writable database, not through the transaction queue, and comment ids themselves are
     * unchanged.
     */
    static public void updateIds(String oldId, String newId) {
        ContentValues ids = new ContentValues();
        ids.put(waypointColumn, newId);

        Data.getInstance().getWritableDatabase()
                .update(CommentLoader.tableName,
                        ids,
                        waypointColumn + " = ?",
                        new String[]{oldId});
    }

    /**
     * Upserts one comment from server JSON. Sorting the columns makes the statement text depend
     * only on which keys are present, not on the iteration order of ContentValues.
     */
    static public void createFromJSON(JSONObject json) {
        ContentValues values = contentValuesFromJSON(json);
        if (values != null) {
            Set<String> keys = values.keySet();
            String[] columns = keys.toArray(new String[keys.size()]);
            Arrays.sort(columns);
            String[] placeholders = new String[columns.length];
            String[] args = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                placeholders[i] = "?";
                args[i] = values.getAsString(columns[i]);
            }
            String statement = "INSERT OR REPLACE INTO " + tableName + " (" + StringUtil.join(columns, ",") + ") VALUES (" + StringUtil.join(placeholders, ",") + ")";
            HMDatabaseTransactionQueue.getInstance().addEntry(statement, args);
        }
    }

    static public void updateFromJSON(JSONObject json) {
        createFromJSON(json);
    }

    /**
     * Queues a delete by the JSON id; a missing id becomes "" and then nothing is queued.
     */
    static public void deleteFromJSON(JSONObject json) {
        ContentValues values = contentValuesFromJSON(json);
        String id = values.getAsString("_id");
        if (!TextUtils.isEmpty(id)) {
            HMDatabaseTransactionQueue.getInstance().addEntry("DELETE FROM " + tableName
                            + " WHERE _id = ?",
                    new String[]{id});
        }
    }

    /**
     * Converts the JSON boolean "top" to 1 or 0, so {"top": true} stores 1 and a missing key
     * stores 0. local_image_path is written as an explicit null; with INSERT OR REPLACE this
     * clears any local path stored for that id. queue_slot 0 keeps these rows out of the
     * create-queue queries.
     */
    private static ContentValues contentValuesFromJSON(JSONObject json) {
        ContentValues values = new ContentValues();
        values.put("_id", json.optString("id"));
        values.put(waypointColumn, json.optString(waypointColumn));
        values.put(topColumn, json.optBoolean(topColumn) ? 1 : 0);
        values.put(textColumn, json.optString(textColumn));
        values.put(imageColumn, json.optString(imageColumn));
        values.put(headingColumn, json.optDouble(headingColumn));
        values.put(pitchColumn, json.optDouble(pitchColumn));
        values.put(rollColumn, json.optDouble(rollColumn));
        values.put("created_by", json.optString("createdBy"));
        values.put("created_at", json.optString("createdAt"));
        values.put("updated_at", json.optString("updatedAt"));
        if (json.has("graphUpdatedAt")) {
            values.put("graph_updated_at", json.optString("graphUpdatedAt"));
        }
        values.put("queue_slot", 0);
        values.put(localImagePathColumn, (String) null);
        return values;
    }

    /**
     * The integer top column is turned back into a boolean, any non-zero value giving true. The id
     * goes out as "id" or "clientId" depending on useId; timestamps and local_image_path are not
     * included.
     */
    static public JSONObject toJSON(Cursor cursor, boolean useId) {
        JSONObject res = new JSONObject();
        try {
            if (useId) {
                res.put("id", Data.getStringIfPresent(cursor, "_id"));
            } else {
                res.put("clientId", Data.getStringIfPresent(cursor, "_id"));
            }
            res.put(waypointColumn, Data.getStringIfPresent(cursor, waypointColumn));
            res.put(topColumn, (Data.getIntIfPresent(cursor, topColumn) != 0));
            res.put(textColumn, Data.getStringIfPresent(cursor, textColumn));
            res.put(imageColumn, Data.getStringIfPresent(cursor, imageColumn));
            res.put(headingColumn, Data.getDoubleIfPresent(cursor, headingColumn));
            res.put(pitchColumn, Data.getDoubleIfPresent(cursor, pitchColumn));
            res.put(rollColumn, Data.getDoubleIfPresent(cursor, rollColumn));
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception", e);
        }
        return res;
    }

    /**
     * An empty or null id returns an empty cursor without querying.
     */
    static public Cursor getComment(String commentId) {
        if (TextUtils.isEmpty(commentId)) {
            return makeEmptyCursor();
        }
        return Data.getInstance().getReadableDatabase()
                .query(tableName,
                        null,
                        "_id = ?",
                        new String[]{commentId},
                        null,
                        null,
                        null);
    }

    /**
     * Comments flagged top = 1 for the waypoint, in no defined order; an empty id gives an empty
     * cursor.
     */
    static public Cursor getTopWaypointComments(String waypointId) {
        if (TextUtils.isEmpty(waypointId)) {
            return makeEmptyCursor();
        }
        String filter = waypointColumn + " = ?"
                + " AND " + topColumn + " = 1";
        return Data.getInstance().getReadableDatabase()
                .query(tableName,
                        null,
                        filter,
                        new String[]{waypointId},
                        null,
                        null,
                        null);
    }

    /**
     * Newest first by created_at and limited to number rows: with number 3 it returns the three
     * most recent comments whose top is not 1. An empty waypoint id gives an empty cursor.
     */
    static public Cursor getLatestWaypointComments(String waypointId, int number) {
        if (TextUtils.isEmpty(waypointId)) {
            return makeEmptyCursor();
        }
        String filter = waypointColumn + " = ?"
                + " AND " + topColumn + " != 1";
        return Data.getInstance().getReadableDatabase()
                .query(tableName,
                        null,
                        filter,
                        new String[]{waypointId},
                        null,
                        null,
                        "created_at DESC",
                        Integer.toString(number));
    }

    /**
     * One row with the lowest non-zero queue_slot; NULL slots also pass IS NOT 0.
     */
    static public Cursor getCreateQueueTop() {
        return Data.getInstance().getReadableDatabase()
                .query(CommentLoader.tableName,
                        null,
                        "queue_slot IS NOT 0",
                        null,
                        null,
                        null,
                        "queue_slot ASC",
                        "1");
    }

    /**
     * One row with the highest non-zero slot, the other end of the queue.
     */
    static public Cursor getCreateQueueBottom() {
        return Data.getInstance().getReadableDatabase()
                .query(CommentLoader.tableName,
                        null,
                        "queue_slot IS NOT 0",
                        null,
                        null,
                        null,
                        "queue_slot DESC",
                        "1");
    }

    /**
     * Comments pair the image column with local_image_path, and these two accessors expose that
     * pair.
     */
    static public String getFilePathColumn() {
        return localImagePathColumn;
    }

    static public String getFileColumn() {
        return imageColumn;
    }

    static public final String objectType = "comment";
    static public final String waypointColumn = "waypoint";
    static public final String topColumn = "top";
    static public final String textColumn = "text";
    static public final String imageColumn = "image";
    static public final String localImagePathColumn = "local_image_path";
    static public final String headingColumn = "heading";
    static public final String pitchColumn = "pitch";
    static public final String rollColumn = "roll";

    /**
     * Waypoint whose comments this loader lists; null means every comment.
     */
    private String waypoint = null;

    public CommentLoader(Context context, String waypoint) {
        super(context);
        this.waypoint = waypoint;
    }

    /**
     * For a waypoint only comments with top = 0 are returned, oldest first, keeping top comments
     * out; without one, every comment is returned, also oldest first and with no limit.
     */
    @Override
    public Cursor loadInBackground() {
        Log.d(TAG, "loadInBackground");
        if (waypoint != null) {
            return Data.getInstance().getReadableDatabase()
                    .query(tableName,
                            null,
                            waypointColumn + " = ?"
                                    + " AND " + topColumn + " = 0",
                            new String[]{waypoint},
                            null,
                            null,
                            "created_at ASC");
        }
        return Data.getInstance().getReadableDatabase()
                .query(tableName,
                        null,
                        null,
                        null,
                        null,
                        null,
                        "created_at ASC");
    }

    /**
     * Builds one collection request {"type": "comment"}, adding {"filter": {"waypoint": id}} when
     * the loader is bound to a waypoint; a JSON error is logged and the partly built object is
     * still returned.
     */
    @Override
    protected JSONObject[] getCollections() {
        JSONObject collection = new JSONObject();
        try {
            collection.put("type", objectType);
            if (waypoint != null) {
                JSONObject filter = new JSONObject();
                filter.put(waypointColumn, waypoint);
                collection.put("filter", filter);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
        }
        return new JSONObject[]{collection};
    }

    /**
     * Finds the newest graph_updated_at among rows with queue_slot 0, limited to the waypoint when
     * one is set, so local rows still in the create queue are left out. SQLite sorts NULL last
     * under DESC, so a stored timestamp is chosen whenever one exists. If none is found,
     * millisecondsToHMDate(0L) is returned, a starting point of time zero.
     */
    @Override
    protected String[] getAtOrAfterUpdates() {
        String updateAt = null;
        Cursor cursor;
        if (waypoint != null) {
            cursor = Data.getInstance().getReadableDatabase()
                    .query(CommentLoader.tableName,
                            null,
                            waypointColumn + " = ?"
                                    + " AND queue_slot = 0",
                            new String[]{waypoint},
                            null,
                            null,
                            "graph_updated_at DESC",
                            "1");
        } else {
            cursor = Data.getInstance().getReadableDatabase()
                    .query(tableName,
                            null,
                            "queue_slot = 0",
                            null,
                            null,
                            null,
                            "graph_updated_at DESC",
                            "1");
        }
        if (cursor.moveToNext()) {
            updateAt = Data.getStringIfPresent(cursor, "graph_updated_at");
        }
        cursor.close();

        return new String[]{updateAt != null ? updateAt : Data.millisecondsToHMDate(0L)};
    }

    /**
     * Any change typed "comment" passes whatever waypoint it names, so the loader's waypoint does
     * not narrow it.
     */
    @Override
    public boolean passesFilter(String type, JSONObject data) {
        if (TextUtils.equals(type, tableName)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean passesLocalFilter(String type, ContentValues data) {
        if (TextUtils.equals(type, tableName)) {
            return true;
        }
        return false;
    }
}
