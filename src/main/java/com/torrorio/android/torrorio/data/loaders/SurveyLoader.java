/*
 * Keeps surveys and their images in two SQLite tables, and converts between those rows and the
 * server's JSON. Each image row carries its survey's id in its _id column. Server JSON is turned
 * into ContentValues and then into parameterized INSERT OR REPLACE statements, which are handed to
 * HMDatabaseTransactionQueue rather than run directly. Surveys created locally go through
 * HMLoader.createFromContentValues, and their images are written in its insert callback. toJSON
 * goes the other way for upload, joining a survey row with its image rows. queue_slot 0 marks rows
 * received from the server, and getCreateQueueTop/Bottom and getAtOrAfterUpdates filter on it.
 */
package com.torrorio.android.torrorio.data.loaders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.drew.lang.StringUtil;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.HMDatabaseTransactionQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static members manage the tables and the JSON conversions; the instance overrides supply the
 * load query, the sync collection and the type filters.
 */
public class SurveyLoader extends HMLoader {

    private static final String TAG = "SurveyLoader";

    /**
     * Type name that passesFilter and passesLocalFilter compare against, and that getCollections
     * sends as the collection type.
     */
    public static final String objectType = "survey";

    public static final String tableName = "survey";

    public static final String targetTypeColumn = "target_type";
    public static final String targetIdColumn = "target_id";
    public static final String acquiredAtColumn = "acquired_at";
    public static final String tookOwnershipAtColumn = "took_ownership_at";
    public static final String lostOwnershipAtColumn = "lost_ownership_at";

    /**
     * JSON key under which toJSON nests the image array; no table has a column of this name.
     */
    public static final String imagesColumn = "images";

    /**
     * Child table in which several rows may share one _id, each row being one image of that
     * survey.
     */
    public static final String imagesTableName = "survey_image";

    public static final String imagesUrlColumn = "url";
    public static final String imagesSliceColumn = "slice";
    public static final String imagesPitchColumn = "pitch";
    public static final String imagesHeadingColumn = "heading";
    public static final String imagesAcquiredAtColumn = "acquired_at";
    public static final String imagesLocationLatitudeColumn = "location_latitude";
    public static final String imagesLocationLongitudeColumn = "location_longitude";
    public static final String imagesLocationAltitudeColumn = "location_altitude";

    /**
     * The survey table is keyed on _id. The image table has no key of its own, only a foreign key
     * back to the survey, plus an index on _id so getImages can find a survey's images without a
     * scan. The queue_slot and graph_updated_at indexes serve the queue queries and
     * getAtOrAfterUpdates.
     */
    public static void createDbTable(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE " + tableName + " (" +
                "_id TEXT," +
                SurveyLoader.targetTypeColumn + " TEXT," +
                SurveyLoader.targetIdColumn + " TEXT," +
                SurveyLoader.acquiredAtColumn + " TEXT," +
                SurveyLoader.tookOwnershipAtColumn + " TEXT," +
                SurveyLoader.lostOwnershipAtColumn + " TEXT," +
                "created_at TEXT," +
                "updated_at TEXT," +
                "graph_updated_at TEXT," +
                "queue_slot INTEGER," +
                "remove INTEGER," +
                "PRIMARY KEY (_id)" +
                ")");

        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "queue_slot"));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "graph_updated_at"));

        db.execSQL("CREATE TABLE " + imagesTableName + " (" +
                "_id TEXT," +
                SurveyLoader.imagesUrlColumn + " TEXT," +
                SurveyLoader.imagesSliceColumn + " INTEGER," +
                SurveyLoader.imagesPitchColumn + " INTEGER," +
                SurveyLoader.imagesHeadingColumn + " INTEGER," +
                SurveyLoader.imagesAcquiredAtColumn + " TEXT," +
                SurveyLoader.imagesLocationLatitudeColumn + " TEXT," +
                SurveyLoader.imagesLocationLongitudeColumn + " TEXT," +
                SurveyLoader.imagesLocationAltitudeColumn + " TEXT," +
                "FOREIGN KEY (_id) REFERENCES " + tableName + "(_id)" +
                ")");

        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", imagesTableName, "_id"));
    }

    public static void upgradeDbTable(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any database older than version 29 has both tables dropped and rebuilt, which discards
        // every stored survey and image; version 29 and later are left unchanged.
        if (oldVersion < 29) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            db.execSQL("DROP TABLE IF EXISTS " + imagesTableName);
            createDbTable(db);
        }
    }

    /**
     * Stamps created_at and updated_at with the current time, then lets HMLoader insert the
     * survey. Once the new id is known, onInsert sets it as _id on every element of imagesValues,
     * modifying the caller's objects. It then writes each one straight to the image table through
     * the writable database, not through the transaction queue.
     */
    public static HMIdReference createFromContentValues(ContentValues values, final ContentValues[] imagesValues) {
        values.put("created_at", Data.dateToHMDate(new Date()));
        values.put("updated_at", Data.dateToHMDate(new Date()));

        final HMIdReference result = HMLoader.createFromContentValues(values, tableName, new CreateCallback() {
            @Override
            public void onInsert(final String id) {
                for (ContentValues values : imagesValues) {
                    values.put("_id", id);
                    Data.getInstance().getWritableDatabase().insertWithOnConflict(SurveyLoader.imagesTableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        });

        return result;
    }

    public static void updateFromContentValues(ContentValues values) {

        HMLoader.updateFromContentValues(values, tableName);
    }

    public static void deleteFromContentValues(ContentValues values) {

        HMLoader.deleteFromContentValues(values, tableName);
    }

    /**
     * Upserts a survey received as JSON. The survey statement is queued with no third argument,
     * the delete of its old images with 1, and each image insert with 2.
     */
    public static void createFromJSON(JSONObject json) {
        ContentValues values = contentValuesFromJSON(json);

        if (values != null) {
            Set<String> set = values.keySet();
            // Sorting keeps column names, placeholders and bound arguments in the same order. For
            // example, keys _id, acquired_at and created_at become "(_id,acquired_at,created_at)
            // VALUES (?,?,?)".
            String[] keys = set.toArray(new String[set.size()]);
            Arrays.sort(keys);
            String[] placeholders = new String[keys.length];
            String[] arguments = new String[keys.length];

            for (int idx = 0; idx < keys.length; idx++) {
                placeholders[idx] = "?";
                // Every value is bound as a string through getAsString, so queue_slot 0 is passed
                // as "0".
                arguments[idx] = values.getAsString(keys[idx]);
            }

            String columnsString = StringUtil.join(keys, ",");
            String placeholdersString = StringUtil.join(placeholders, ",");
            String sql = "INSERT OR REPLACE INTO "+ tableName +" (" + columnsString + ") VALUES (" + placeholdersString + ")";

            HMDatabaseTransactionQueue.getInstance().addEntry(sql, arguments);

        }
        if (values != null) {
            String survey_id = values.getAsString("_id");
            // The image table has no unique key, so INSERT OR REPLACE never replaces an image row.
            // This delete is what stops a survey that is received again from piling up duplicate
            // images.
            HMDatabaseTransactionQueue.getInstance().addEntry("DELETE FROM " + imagesTableName + " WHERE _id = ?", new String[] {survey_id}, 1);

            ContentValues[] imagesValues = imagesContentValuesFromJSON(json);
            // Null when the JSON has no image elements; the survey then has no images left after
            // the delete above.
            if (imagesValues != null) {
                for (ContentValues imageValues : imagesValues) {
                    Set<String> set = imageValues.keySet();
                    String[] keys = set.toArray(new String[set.size()]);
                    Arrays.sort(keys);
                    String[] placeholders = new String[keys.length];
                    String[] arguments = new String[keys.length];

                    for (int idx = 0; idx < keys.length; idx++) {
                        placeholders[idx] = "?";
                        arguments[idx] = imageValues.getAsString(keys[idx]);
                    }

                    String columnsString = StringUtil.join(keys, ",");
                    String placeholdersString = StringUtil.join(placeholders, ",");
                    String sql = "INSERT OR REPLACE INTO "+ imagesTableName +" (" + columnsString + ") VALUES (" + placeholdersString + ")";

                    HMDatabaseTransactionQueue.getInstance().addEntry(sql, arguments, 2);
                }
            }
        }
    }

    /**
     * Server updates carry the full record, so they reuse the upsert in createFromJSON, including
     * replacing the image set.
     */
    public static void updateFromJSON(JSONObject json) {

        createFromJSON(json);
    }

    public static void deleteFromJSON(JSONObject json) {
        // A missing "id" becomes "" through optString, so the empty check below queues nothing in
        // that case.
        ContentValues values = SurveyLoader.contentValuesFromJSON(json);

        String id = values.getAsString("_id");
        if (!TextUtils.isEmpty(id))
            HMDatabaseTransactionQueue.getInstance().addEntry("DELETE FROM " + tableName + " WHERE _id = ?", new String[] {id});
    }

    /**
     * Maps the server's camelCase keys to columns. optString turns absent keys into empty strings,
     * so those columns are always written. graph_updated_at is set only when present, so an INSERT
     * OR REPLACE from JSON without it leaves that column NULL in the replaced row. queue_slot 0
     * marks the row as synced.
     */
    private static ContentValues contentValuesFromJSON(JSONObject json) {

        ContentValues values = new ContentValues();
        values.put("_id", json.optString("id"));
        values.put(SurveyLoader.targetTypeColumn, json.optString("targetType"));
        values.put(SurveyLoader.targetIdColumn, json.optString("targetId"));
        values.put(SurveyLoader.acquiredAtColumn, json.optString("acquiredAt"));
        values.put(SurveyLoader.tookOwnershipAtColumn, json.optString("tookOwnershipAt"));
        values.put(SurveyLoader.lostOwnershipAtColumn, json.optString("lostOwnershipAt"));

        values.put("created_at", json.optString("createdAt"));
        values.put("updated_at", json.optString("updatedAt"));

        if (json.has("graphUpdatedAt"))
            values.put("graph_updated_at", json.optString("graphUpdatedAt"));

        values.put("queue_slot", 0);

        return values;
    }

    /**
     * Builds one row per element of the "polygon" array, each tagged with the survey's id. Returns
     * null rather than an empty array when there are no elements, so callers must check for null.
     */
    private static ContentValues[] imagesContentValuesFromJSON(JSONObject json) {

        JSONArray images = json.optJSONArray("polygon");
        String id = json.optString("id");

        ArrayList<ContentValues> result = new ArrayList<>();

        if (images != null) {
            for (int idx = 0; idx < images.length(); idx++) {
                JSONObject imageJSON = images.optJSONObject(idx);

                String url = imageJSON.optString(SurveyLoader.imagesUrlColumn);
                int slice = imageJSON.optInt(SurveyLoader.imagesSliceColumn);
                int pitch = imageJSON.optInt(SurveyLoader.imagesPitchColumn);
                int heading = imageJSON.optInt(SurveyLoader.imagesHeadingColumn);
                String acquiredAt = imageJSON.optString("acquiredAt");

                ContentValues values = new ContentValues();
                values.put("_id", id);
                values.put(SurveyLoader.imagesUrlColumn, url);
                values.put(SurveyLoader.imagesSliceColumn, slice);
                values.put(SurveyLoader.imagesHeadingColumn, heading);
                values.put(SurveyLoader.imagesPitchColumn, pitch);
                values.put(SurveyLoader.imagesAcquiredAtColumn, acquiredAt);

                JSONArray location = imageJSON.optJSONArray("location");

                // Coordinates are stored only when at least latitude and longitude are present.
                // With exactly two entries, optDouble(2) gives NaN for the altitude.
                if (location != null && location.length() > 1) {
                    values.put(SurveyLoader.imagesLocationLatitudeColumn, location.optDouble(0));
                    values.put(SurveyLoader.imagesLocationLongitudeColumn, location.optDouble(1));
                    values.put(SurveyLoader.imagesLocationAltitudeColumn, location.optDouble(2));
                }


                result.add(values);
            }
        }

        return result.size() > 0 ? result.toArray(new ContentValues[result.size()]) : null;
    }

    /**
     * Serializes one survey row for the server. It opens its own cursor on the image rows and
     * closes it, but leaves the passed cursor's position and lifetime to the caller. useServerId
     * picks whether _id is sent as "id" or as "clientId".
     */
    public static JSONObject toJSON(Cursor cursor, boolean useServerId) {

        String surveyId = Data.getStringIfPresent(cursor, "_id");

        JSONArray images = new JSONArray();
        Cursor imagesCursor = getImages(surveyId);
        while (imagesCursor.moveToNext()) {
            try {
                JSONObject imageJSON = new JSONObject();
                imageJSON.put(SurveyLoader.imagesUrlColumn, Data.getStringIfPresent(imagesCursor, SurveyLoader.imagesUrlColumn));
                imageJSON.put("acquiredAt", Data.getStringIfPresent(imagesCursor, SurveyLoader.imagesAcquiredAtColumn));
                imageJSON.put(SurveyLoader.imagesSliceColumn, Data.getIntIfPresent(imagesCursor, SurveyLoader.imagesSliceColumn));
                imageJSON.put(SurveyLoader.imagesPitchColumn, Data.getIntIfPresent(imagesCursor, SurveyLoader.imagesPitchColumn));
                imageJSON.put(SurveyLoader.imagesHeadingColumn, Data.getIntIfPresent(imagesCursor, SurveyLoader.imagesHeadingColumn));

                JSONArray location = new JSONArray();
                location.put(0, Data.getDoubleIfPresent(imagesCursor, SurveyLoader.imagesLocationLatitudeColumn));
                location.put(1, Data.getDoubleIfPresent(imagesCursor, SurveyLoader.imagesLocationLongitudeColumn));
                location.put(2, Data.getDoubleIfPresent(imagesCursor, SurveyLoader.imagesLocationAltitudeColumn));

                imageJSON.put("location", location);

                images.put(imageJSON);
            } catch (Exception e) {
                Log.d(TAG, "JSON exception " + e);
            }
        }
        imagesCursor.close();

        JSONObject result = new JSONObject();

        try {
            if (useServerId)
                result.put("id", Data.getStringIfPresent(cursor, "_id"));
            else
                result.put("clientId", Data.getStringIfPresent(cursor, "_id"));

            result.put("targetType", Data.getStringIfPresent(cursor, SurveyLoader.targetTypeColumn));
            result.put("targetId", Data.getStringIfPresent(cursor, SurveyLoader.targetIdColumn));
            result.put("acquiredAt", Data.getStringIfPresent(cursor, SurveyLoader.acquiredAtColumn));
            result.put("tookOwnershipAt", Data.getStringIfPresent(cursor, SurveyLoader.tookOwnershipAtColumn));
            result.put("lostOwnershipAt", Data.getStringIfPresent(cursor, SurveyLoader.lostOwnershipAtColumn));

            result.put(SurveyLoader.imagesColumn, images);


        } catch (JSONException e) {
            Log.e(TAG, "JSON exception", e);
        }

        return result;
    }

    public static Cursor getSurvey(String id) {

        // A null or empty id returns an empty cursor without touching the database.
        return TextUtils.isEmpty(id) ? makeEmptyCursor() : Data.getInstance().getReadableDatabase().query(SurveyLoader.tableName, null, "_id = ?", new String[] {id}, null, null, null);
    }

    public static Cursor getImages(String id) {

        return Data.getInstance().getReadableDatabase().query(SurveyLoader.imagesTableName, null, "_id = ?", new String[] {id}, null, null, null);
    }

    public static Cursor getCreateQueueTop() {

        // "IS NOT 0" also matches NULL queue_slot values, unlike "!= 0". Ascending order with
        // limit 1 gives the queued row with the lowest slot; the bottom query gives the highest.
        return Data.getInstance().getReadableDatabase().query(tableName, null, "queue_slot IS NOT 0", null, null, null, "queue_slot ASC", "1");
    }

    public static Cursor getCreateQueueBottom() {

        return Data.getInstance().getReadableDatabase().query(tableName, null, "queue_slot IS NOT 0", null, null, null, "queue_slot DESC", "1");
    }

    public static void updateIds(final String oldId, final String newId) {

        ContentValues values = new ContentValues();
        values.put("_id", newId);

        // Moves image rows from the old id to the new one; this method touches only the image
        // table.
        Data.getInstance().getWritableDatabase().update(SurveyLoader.imagesTableName, values, "_id = ?", new String[] {oldId});
    }

    public static String getFilePathColumn() {

        // Null, as no survey column holds a file.
        return null;
    }

    public static String getFileColumn() {

        return null;
    }

    public SurveyLoader(Context context) {
        super(context);
    }

    @Override
    public Cursor loadInBackground() {

        // Every survey row, in no fixed order.
        return Data.getInstance().getReadableDatabase().query(tableName, null, null, null, null, null, null);
    }

    @Override
    protected JSONObject[] getCollections() {

        // A single collection descriptor, {"type":"survey"}. A JSONException is only logged,
        // leaving the object without its type.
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

        // Finds the newest graph_updated_at among synced rows (queue_slot 0). SQLite sorts NULLs
        // last in descending order, so a non-null value is chosen if any row has one. If none
        // does, the result falls back to millisecondsToHMDate(0L), the earliest possible time.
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

        // Accepts by type alone; the payload is not examined, here or in passesLocalFilter.
        return TextUtils.equals(type, objectType);
    }

    @Override
    public boolean passesLocalFilter(String type, ContentValues data) {

        return TextUtils.equals(type, objectType);
    }
}
