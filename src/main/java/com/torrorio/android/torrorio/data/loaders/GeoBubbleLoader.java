/*
 * Keeps geo bubble records in a local SQLite table, converts them to and from server JSON, and
 * returns cursors of bubbles near a point. Incoming JSON is mapped by contentValuesFromJSON and
 * then queued on HMDatabaseTransactionQueue as an INSERT OR REPLACE or a DELETE, while toJSON
 * turns a cursor row back into a JSON payload. Rows from the server get queue_slot 0, and rows
 * with another slot form an ordered queue that is read from either end. loadInBackground filters
 * by a box around the inherited center and distance, and getAtOrAfterUpdates finds the newest
 * synced graph_updated_at in each geo tile.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoBubbleLoader extends GeoGroupLoader {
    private static final String TAG = "GeoBubbleLoader";

    public static final String objectType = "geoBubble";
    public static final String tableName = "geo_bubble";

    public static final String targetCountColumn = "target_count";

    public static void createDbTable(SQLiteDatabase db) {
        // The _id column is the primary key, which lets the INSERT OR REPLACE in createFromJSON
        // overwrite an existing bubble instead of duplicating it.
        db.execSQL("CREATE TABLE "+tableName+" (_id TEXT,location_latitude REAL,location_longitude REAL,grid_degree_length REAL,grid_min_latitude REAL,grid_min_longitude REAL,grid_max_latitude REAL,grid_max_longitude REAL,target_count INTEGER,target_type TEXT,created_by TEXT,created_at TEXT,updated_at TEXT,graph_updated_at TEXT,queue_slot INTEGER,remove INTEGER,PRIMARY KEY (_id))");

        // The queue_slot index serves the queue-end queries, and the graph_updated_at index serves
        // the newest-update lookup in getAtOrAfterUpdates.
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)",
                tableName, "queue_slot"));

        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)",
                tableName, "graph_updated_at"));
    }

    public static void upgradeDbTable(SQLiteDatabase db,int oldVersion,int newVersion) {
        // Any database older than version 15 gets its table dropped and rebuilt, so stored bubbles
        // are lost and must be fetched again.
        if (oldVersion<15) {
            db.execSQL("DROP TABLE IF EXISTS "+tableName);
            createDbTable(db);
        }
    }

    /**
     * The creator and both timestamps are written before the inherited insert, so any values the
     * caller put under those keys are overwritten.
     */
    public static HMIdReference createFromContentValues(ContentValues cv) {
        cv.put("created_by",Config.getInstance().getUserId());
        cv.put("created_at",Data.dateToHMDate(new Date()));
        cv.put("updated_at",Data.dateToHMDate(new Date()));

        return createFromContentValues(cv,tableName);
    }

    public static void updateFromContentValues(ContentValues cv) {
        updateFromContentValues(cv,tableName);
    }

    public static void updateIds(String oldClientId,String newServerId) {
    }

    public static void createFromJSON(JSONObject data) {
        ContentValues cv = contentValuesFromJSON(data);

        if (cv!=null) {
            Set<String> keys = cv.keySet();
            String[] cols = keys.toArray(new String[keys.size()]);
            // Sorting fixes the column order so the query text is the same for the same set of
            // keys, and the values array below is filled in that same order to keep each
            // placeholder matched to its column.
            Arrays.sort(cols);

            String[] args = new String[cols.length];
            String[] values = new String[cols.length];

            for (int i=0;i<cols.length;i++) {
                args[i] = "?";
                values[i] = cv.getAsString(cols[i]);
            }

            // Because a row with the same _id is replaced, updateFromJSON can reuse this path.
            // Columns missing from the map end up NULL in the new row.
            String query = "INSERT OR REPLACE INTO "+tableName+" ("+ StringUtil.join(cols,",")+") VALUES (" +StringUtil.join(args,",")+")";

            HMDatabaseTransactionQueue.getInstance().addEntry(query,values,0);
        }
    }

    public static void updateFromJSON(JSONObject data) {
        createFromJSON(data);
    }

    public static void deleteFromJSON(JSONObject data) {
        // Only the id is used here; optString yields an empty string when "id" is absent, and the
        // isEmpty check then skips the delete.
        String clientId = contentValuesFromJSON(data).getAsString("_id");
        if (!TextUtils.isEmpty(clientId)) {
            String query = "DELETE FROM "+tableName+" WHERE _id = ?";
            String[] args = {clientId};

            HMDatabaseTransactionQueue.getInstance().addEntry(query,args);
        }
    }

    /**
     * Missing numbers fall back to the org.json defaults: 0 for targetCount and NaN for
     * gridDegreeLength or any absent coordinate.
     */
    private static ContentValues contentValuesFromJSON(JSONObject data) {
        ContentValues cv = new ContentValues();

        cv.put("_id",data.optString("id"));
        cv.put("target_type",data.optString("targetType"));
        cv.put(targetCountColumn, data.optInt("targetCount"));
        cv.put("grid_degree_length", data.optDouble("gridDegreeLength"));

        JSONArray gridData = data.optJSONArray("grid");
        // The grid needs at least two points, [minLat, minLng] then [maxLat, maxLng]. With fewer
        // points the four grid columns are left out of the map.
        if (gridData!=null && gridData.length()>1) {
            JSONArray p1 = (JSONArray) gridData.opt(0);
            JSONArray p2 = (JSONArray) gridData.opt(1);
            if (p1!=null && p2!=null) {
                double p1Lat,p1Lng,p2Lat,p2Lng;
                p1Lat = p1.optDouble(0); p1Lng = p1.optDouble(1);
                p2Lat = p2.optDouble(0); p2Lng = p2.optDouble(1);

                cv.put("grid_min_latitude", p1Lat);
                cv.put("grid_min_longitude", p1Lng);
                cv.put("grid_max_latitude", p2Lat);
                cv.put("grid_max_longitude", p2Lng);
            }
        }

        JSONArray location = data.optJSONArray("averageTargetLocation");

        if (location!=null) {
            double lat = location.optDouble(0);
            double lng = location.optDouble(1);

            cv.put("location_latitude",lat);
            cv.put("location_longitude",lng);
        } else {
            // Both location columns are listed even when absent, so the replaced row holds NULL
            // there rather than a coordinate.
            cv.put("location_latitude",(Double)null);
            cv.put("location_longitude",(Double)null);
        }

        cv.put("created_by",data.optString("createdBy"));
        cv.put("created_at",data.optString("createdAt"));
        cv.put("updated_at",data.optString("updatedAt"));

        // When graphUpdatedAt is absent the key is left out, so the replaced row stores NULL and
        // getAtOrAfterUpdates skips it when it looks for the newest value.
        if (data.has("graphUpdatedAt")) {
            cv.put("graph_updated_at",data.optString("graphUpdatedAt"));
        }

        // Slot 0 marks the row as synced with the server, which keeps it out of the create queue
        // and lets it count in getAtOrAfterUpdates.
        cv.put("queue_slot",0);

        return cv;
    }

    public static JSONObject toJSON(Cursor cursor,boolean isCreated) {
        JSONObject result = new JSONObject();

        try {
            // A row the server already knows is sent with "id", and any other row sends its local
            // _id as "clientId".
            if (isCreated) {
                result.put("id",Data.getStringIfPresent(cursor,"_id"));
            } else {
                result.put("clientId",Data.getStringIfPresent(cursor,"_id"));
            }

            result.put("gridDegreeLength",Data.getDoubleIfPresent(cursor,"grid_degree_length"));
            result.put("targetCount",Data.getIntIfPresent(cursor,targetCountColumn));
            result.put("targetType",Data.getStringIfPresent(cursor,"target_type"));

            JSONArray location = new JSONArray();
            location.put(0,Data.getDoubleIfPresent(cursor,"location_latitude"));
            location.put(1,Data.getDoubleIfPresent(cursor,"location_longitude"));
            // The position goes out under "location", while incoming data reads it from
            // "averageTargetLocation".
            result.put("location",location);

            JSONArray gridData = new JSONArray();
            JSONArray p1 = new JSONArray();
            JSONArray p2 = new JSONArray();

            p1.put(0,Data.getDoubleIfPresent(cursor,"grid_min_latitude"));
            p1.put(1,Data.getDoubleIfPresent(cursor,"grid_min_longitude"));
            p2.put(0,Data.getDoubleIfPresent(cursor,"grid_max_latitude"));
            p2.put(1,Data.getDoubleIfPresent(cursor,"grid_max_longitude"));

            gridData.put(0,p1);
            gridData.put(1,p2);
            result.put("grid",gridData);
        } catch (JSONException je) {
            // If a put fails, the error is logged and the partly filled object is still returned.
            Log.e(TAG,"JSON exception",je);
        }

        return result;
    }

    public static Cursor getGeoBubble(String clientId) {
        // Starting from an empty cursor means callers get a closable, iterable result for an empty
        // id instead of null.
        Cursor c = makeEmptyCursor();

        if (!TextUtils.isEmpty(clientId)) {
            c = Data.getInstance().getReadableDatabase().query(
                    GeoBubbleLoader.tableName,
                    null,
                    "_id = ?",
                    new String[] {clientId},
                    null, null, null
            );
        }

        return c;
    }

    /**
     * Queued rows are the ones whose queue_slot is not 0, and this returns only the lowest slot.
     * "IS NOT 0" also matches NULL slots, which SQLite sorts first in ascending order.
     */
    public static Cursor getCreateQueueTop() {
        return Data.getInstance().getReadableDatabase().query(
                tableName, null,
                "queue_slot IS NOT 0", null,
                null, null,
                "queue_slot ASC",
                "1"
        );
    }

    /**
     * This returns the single queued row with the highest slot, the opposite end from
     * getCreateQueueTop.
     */
    public static Cursor getCreateQueueBottom() {
        return Data.getInstance().getReadableDatabase().query(
                tableName, null,
                "queue_slot IS NOT 0", null,
                null, null,
                "queue_slot DESC",
                "1"
        );

    }

    /**
     * Bubbles have no file attachment, so both file column getters return null.
     */
    public static String getFileColumn() {
        return null;
    }

    public static String getFilePathColumn() {
        return null;
    }

    public GeoBubbleLoader(Context context,double latitude,double longitude,double meters,
                           double degreeLength,String targetType) {
        super(context,latitude,longitude,meters,degreeLength,targetType);
    }

    @Override
    public Cursor loadInBackground() {
        // Convert the search distance in meters into degree offsets around the center
        double boundsLat = (180.0/Math.PI)*(within/6378137.0);
        // The longitude span is widened by 1/cos(latitude) because meridians converge. For
        // example, 1000 m gives 1000/6378137 × 57.2958 ≈ 0.00898 degrees of latitude, and at
        // latitude 60 (cos 0.5) that becomes ≈ 0.01797 degrees of longitude.
        double boundsLng = (180.0/Math.PI)*(within/6378137.0)/Math.cos((Math.PI/180.0)*latitude);

        // The expression 180-abs(abs(d)-180) folds a difference across the ±180 seam. A bubble at
        // longitude 179 with a center at -179 gives d=358, abs(358-180)=178, and 180-178=2
        // degrees. The bounds go in as literals, and the center values are bound as arguments.
        String where = "((180.0-abs(abs(location_latitude - ?)-180.0)) <= "+boundsLat+") AND ((180.0-abs(abs(location_longitude - ?)-180.0)) <= "+boundsLng+") AND "+
                "target_type = ? AND "+
                "grid_degree_length = ?";
        String [] whereArgs = {Double.toString(latitude),Double.toString(longitude),targetType,Double.toString(gridLength)};

        Cursor result = Data.getInstance().getReadableDatabase().query(
                tableName,null,where,whereArgs,null,null,null
        );

        return result;
    }

    @Override
    protected JSONObject [] getCollections() {
        // Each collection from the inherited lookup gets the loader's targetType added to its
        // filter. A collection without a "filter" object throws, and the empty catch leaves it
        // unchanged.
        JSONObject [] collections = getCollections(objectType,targetType);

        if (collections!=null) {
            for (JSONObject collection : collections) {
                try {
                    JSONObject filter = collection.getJSONObject("filter");
                    filter.put("targetType",targetType);
                    collection.put("filter",filter);
                } catch (Exception e) {
                }
            }
        }

        return collections;
    }

    @Override
    protected String[] getAtOrAfterUpdates() {
        // Returns null when there are no tiles, and otherwise one timestamp per tile in tile
        // order.
        String[] result = null;

        if (geoTiles.size()>0) {
            result = new String[geoTiles.size()];

            for (int i=0;i<result.length;i++) {
                double[] tileBounds = geoTiles.get(i);

                String atOrAfterUpdate = null;
                // Tile bounds are read as [minLat, minLng, maxLat, maxLng], and the ranges are
                // half-open, so a bubble lying on a shared edge counts in only one tile. Only
                // synced rows (queue_slot 0) are considered, so pending local rows never move a
                // tile's timestamp forward.
                String where = "(location_latitude >= ?) AND (location_latitude < ?) AND "+
                        "(location_longitude >= ?) AND (location_longitude < ?) AND "+
                        "(target_type = ?) AND "+
                        "(grid_degree_length = ?)"+
                        "AND queue_slot = 0";
                String [] whereArgs = {
                        Double.toString(tileBounds[0]),Double.toString(tileBounds[2]),
                        Double.toString(tileBounds[1]),Double.toString(tileBounds[3]),
                        targetType,
                        Double.toString(gridLength)
                };

                Cursor c = Data.getInstance().getReadableDatabase().query(
                        GeoBubbleLoader.tableName,null,where,whereArgs,
                        null,null,
                        "graph_updated_at DESC","1"
                );

                if (c.moveToNext()) {
                    atOrAfterUpdate = Data.getStringIfPresent(c,"graph_updated_at");
                }

                c.close();

                if (atOrAfterUpdate==null) {
                    // A tile with no synced bubble falls back to the epoch, so every update for
                    // that tile is requested.
                    atOrAfterUpdate = Data.millisecondsToHMDate(0L);
                }

                result[i] = atOrAfterUpdate;
            }
        }

        return result;
    }

    @Override
    public boolean passesFilter(String type, JSONObject data) {
        // Only the object type is checked, and the payload is ignored.
        return TextUtils.equals(type,objectType);
    }

    @Override
    public boolean passesLocalFilter(String type, ContentValues cv) {
        return TextUtils.equals(type,objectType);
    }
}
