/*
 * Keeps places in a local SQLite table and converts them between server JSON, table rows and
 * cursors, and as a loader returns places near a point. Incoming JSON is flattened into column
 * values and queued on the shared transaction queue as INSERT OR REPLACE or DELETE statements
 * rather than written at once. The queue_slot column separates rows received from the server (slot
 * 0) from other rows: toJSON reports the key as "id" or "clientId" by that slot, and the
 * create-queue queries select only rows whose slot is not 0. The loader part extends
 * GeoGroupLoader and filters either by a degree box around its latitude and longitude or by a
 * single filterId.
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

public class PlaceLoader extends GeoGroupLoader {

    private static final String TAG = "PlaceLoader";

    public static final String objectType = "place";
    public static final String tableName = "place";
    public static final String nameColumn = "name";
    public static final String googlePlaceIdColumn = "google_place_id";
    public static final String containerRegionColumn = "container_region";
    public static final String containerBuildingColumn = "container_building";
    public static final String locationAltitudeColumn = "location_altitude";

    public static final String placeArea = "area";
    public static final String categoryRank = "category_rank";

    /**
     * _id is the text primary key, so a second insert with the same id replaces the row when done
     * by INSERT OR REPLACE. The queue_slot index serves the create-queue queries, which filter and
     * order on that column.
     */
    public static void createDbTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + tableName
                + " ("
                + "_id TEXT,"
                + "location_latitude REAL,"
                + "location_longitude REAL,"
                + locationAltitudeColumn + " REAL,"
                + nameColumn + " TEXT,"
                + containerBuildingColumn + " TEXT,"
                + containerRegionColumn + " TEXT,"
                + googlePlaceIdColumn + " TEXT,"
                + "created_by TEXT,"
                + "created_at TEXT,"
                + "updated_at TEXT,"
                + "graph_updated_at TEXT,"
                + "queue_slot INTEGER,"
                + "remove INTEGER,"
                + "PRIMARY KEY (_id)"
                + ")"
        );
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "queue_slot"));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "graph_updated_at"));
    }

    /**
     * Any schema older than version 22 is dropped and rebuilt, losing all stored places; upgrades
     * starting at 22 or later leave the table as it is.
     */
    public static void upgradeDbTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 22) {
            db.execSQL("DROP TABLE IF EXISTS place");
            createDbTable(db);
        }
    }

    public static void updateIds(String originalId, String newId) {
    }

    /**
     * Stamps the current user and the current time as creator, creation and update time before
     * handing the values to the generic create for the "place" type.
     */
    public static HMIdReference createFromContentValues(ContentValues values) {
        values.put("created_by", Config.getInstance().getUserId());
        values.put("created_at", Data.dateToHMDate(new Date()));
        values.put("updated_at", Data.dateToHMDate(new Date()));
        return createFromContentValues(values, objectType);
    }

    public static void updateFromContentValues(ContentValues values) {
        updateFromContentValues(values, objectType);
    }

    public static void deleteFromContentValues(ContentValues values) {
        deleteFromContentValues(values, objectType);
    }

    /**
     * Creating and updating share one path because INSERT OR REPLACE writes the whole row whether
     * or not the id already exists.
     */
    public static void createFromJSON(JSONObject json) {
        PlaceLoader.updateFromJSON(json);
    }

    public static void updateFromJSON(JSONObject json) {
        ContentValues values = contentValuesFromJSON(json);
        if (values != null) {
            Set<String> keys = values.keySet();
            // Sorting the column names gives the same statement text for every row with the same
            // set of keys. Column and argument arrays are filled in that same sorted order, e.g.
            // "INSERT OR REPLACE INTO place (_id,container_building,...) VALUES (?,?,...)".
            String[] cols = keys.toArray(new String[keys.size()]);
            Arrays.sort(cols);

            String[] placeholders = new String[cols.length];
            String[] args = new String[cols.length];
            for (int i = 0; i < cols.length; i += 1) {
                placeholders[i] = "?";
                // Doubles such as latitude become their string form here, and null location values
                // stay null arguments.
                args[i] = values.getAsString(cols[i]);
            }

            @SuppressWarnings("StringBufferReplaceableByString") StringBuilder updateStatement = new StringBuilder();
            updateStatement.append("INSERT OR REPLACE INTO ");
            updateStatement.append(tableName);
            updateStatement.append(" (");
            updateStatement.append(StringUtil.join(cols, ","));
            updateStatement.append(") VALUES (");
            updateStatement.append(StringUtil.join(placeholders, ","));
            updateStatement.append(")");

            // REPLACE deletes an existing row before inserting, so any column left out of the
            // statement, such as graph_updated_at when the JSON lacks it, ends up NULL rather than
            // keeping its old value.
            HMDatabaseTransactionQueue.getInstance().addEntry(updateStatement.toString(), args);
        }
    }

    /**
     * Only the id is used. When the JSON has no "id", optString yields an empty string and nothing
     * is queued.
     */
    public static void deleteFromJSON(JSONObject json) {
        ContentValues values = contentValuesFromJSON(json);
        String id = values.getAsString("_id");
        if (!TextUtils.isEmpty(id)) {
            HMDatabaseTransactionQueue.getInstance().addEntry("DELETE FROM " + tableName + " WHERE _id = ?", new String[] {id});
        }
    }

    private static ContentValues contentValuesFromJSON(JSONObject json) {
        ContentValues values = new ContentValues();

        // optString returns an empty string for a missing key, so absent text fields are stored as
        // "" rather than NULL.
        values.put("_id", json.optString("id"));
        values.put(nameColumn, json.optString("name"));
        values.put(googlePlaceIdColumn, json.optString("googlePlaceId"));
        values.put(containerRegionColumn, json.optString("containerRegion"));
        values.put(containerBuildingColumn, json.optString("containerBuilding"));

        // The location array is read as [latitude, longitude, altitude]; optDouble gives NaN for a
        // missing index, so a two-element array yields NaN altitude.
        JSONArray locationArray = json.optJSONArray("location");
        if (locationArray != null) {
            double latitude = locationArray.optDouble(0);
            double longitude = locationArray.optDouble(1);
            values.put("location_latitude", latitude);
            values.put("location_longitude", longitude);
            values.put(locationAltitudeColumn, locationArray.optDouble(2));
        } else {
            values.put("location_latitude", (Double) null);
            values.put("location_longitude", (Double) null);
            values.put(locationAltitudeColumn, (Double) null);
        }

        values.put("created_by", json.optString("createdBy"));
        values.put("created_at", json.optString("createdAt"));
        values.put("updated_at", json.optString("updatedAt"));
        // Set only when present, so a missing graphUpdatedAt adds no column to the statement.
        if (json.has("graphUpdatedAt")) {
            values.put("graph_updated_at", json.optString("graphUpdatedAt"));
        }
        // Slot 0 makes toJSON emit this row's key as "id" and keeps the row out of
        // getCreateQueueTop and getCreateQueueBottom.
        values.put("queue_slot", 0);

        return values;
    }

    /**
     * With ignoreQueueSlot false, "id" is used only when the cursor has a non-NULL queue_slot
     * equal to 0; a missing column, NULL or e.g. slot 3 gives "clientId". On a JSONException the
     * error is logged and the fields set so far are returned.
     */
    public static JSONObject toJSON(Cursor cursor, boolean ignoreQueueSlot) {
        JSONObject json = new JSONObject();

        try {
            int queueSlotIndex = cursor.getColumnIndex("queue_slot");
            if (ignoreQueueSlot || (queueSlotIndex != -1 && !cursor.isNull(queueSlotIndex)
                    && cursor.getInt(queueSlotIndex) == 0)) {
                json.put("id", Data.getStringIfPresent(cursor, "_id"));
            }
            else {
                json.put("clientId", Data.getStringIfPresent(cursor, "_id"));
            }

            json.put("name", Data.getStringIfPresent(cursor, nameColumn));
            json.put("googlePlaceId", Data.getStringIfPresent(cursor, googlePlaceIdColumn));
            json.put("containerRegion", Data.getStringIfPresent(cursor, containerRegionColumn));
            json.put("containerBuilding", Data.getStringIfPresent(cursor, containerBuildingColumn));

            JSONArray locationArray = new JSONArray();
            locationArray.put(0, Data.getDoubleIfPresent(cursor, "location_latitude"));
            locationArray.put(1, Data.getDoubleIfPresent(cursor, "location_longitude"));

            // Altitude goes into index 2 only when the cursor includes that column, so a
            // projection without it yields a two-element location.
            int locationAltitudeIndex = cursor.getColumnIndex(locationAltitudeColumn);
            if (locationAltitudeIndex != -1) {
                locationArray.put(2, cursor.getDouble(locationAltitudeIndex));
            }

            json.put("location", locationArray);

        } catch (JSONException e) {
            Log.e(TAG, "JSON exception", e);
        }

        return json;
    }

    /**
     * An empty or null id returns an empty cursor instead of querying.
     */
    public static Cursor getPlace(String id) {
        return TextUtils.isEmpty(id) ?
                makeEmptyCursor()  :
                Data.getInstance().getReadableDatabase().query(tableName, null, "_id = ?", new String[] {id}, null, null, null);
    }

    /**
     * Joins place_comment to waypoint and returns every waypoint named in a place_comment row for
     * this place. A limit of 0 or less adds no LIMIT clause.
     */
    public static Cursor getWaypointsRelatedToPlace(String objectId, int limit) {
        if (TextUtils.isEmpty(objectId)) {
            return makeEmptyCursor();
        } else {
            Log.d(TAG, objectId);

            @SuppressWarnings("StringBufferReplaceableByString") StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("waypoint").append(".* FROM ");
            sql.append("place_comment").append(", ");
            sql.append("waypoint").append(" WHERE ");
            sql.append("place_comment").append(".").append("place").append(" = ? AND ");
            sql.append("waypoint").append(".").append("_id").append(" = ");
            sql.append("place_comment").append(".").append("waypoint");
            if (limit > 0) {
                sql.append(" LIMIT ").append(limit);
            }

            return Data.getInstance().getReadableDatabase().rawQuery(sql.toString(), new String[] { objectId });
        }
    }

    /**
     * Mirror of the waypoint query: places named in place_comment rows that point at the given
     * waypoint, with the same limit rule.
     */
    public static Cursor getPlacesRelatedToWaypoint(String objectId, int limit) {
        if (TextUtils.isEmpty(objectId)) {
            return makeEmptyCursor();
        } else {
            @SuppressWarnings("StringBufferReplaceableByString") StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append(PlaceLoader.tableName).append(".* FROM ");
            sql.append("place_comment").append(", ");
            sql.append(PlaceLoader.tableName).append(" WHERE ");
            sql.append("place_comment").append(".").append("waypoint").append(" = ? AND ");
            sql.append(PlaceLoader.tableName).append(".").append("_id").append(" = ");
            sql.append("place_comment").append(".").append("place");
            if (limit > 0) {
                sql.append(" LIMIT ").append(limit);
            }

            return Data.getInstance().getReadableDatabase().rawQuery(sql.toString(), new String[] { objectId });
        }
    }

    /**
     * "IS NOT 0", unlike "!= 0", also matches rows whose queue_slot is NULL, and SQLite sorts NULL
     * first in ascending order. Otherwise this returns the row with the lowest non-zero slot.
     */
    public static Cursor getCreateQueueTop() {
        return Data.getInstance().getReadableDatabase().query(
                tableName, null,
                "queue_slot IS NOT 0",
                null, null, null,
                "queue_slot ASC", "1"
        );
    }

    /**
     * Same selection as getCreateQueueTop but returns the row with the highest slot.
     */
    public static Cursor getCreateQueueBottom() {
        return Data.getInstance().getReadableDatabase().query(
                tableName, null,
                "queue_slot IS NOT 0",
                null, null, null,
                "queue_slot DESC", "1"
        );
    }

    /**
     * Places have no file or file path columns, so both of these return null.
     */
    public static String getFileColumn() {
        return null;
    }

    public static String getFilePathColumn() {
        return null;
    }

    /**
     * Uses the second entry of GRID_SIZE as the grid size for places.
     */
    public PlaceLoader(Context context, double latitude, double longitude, double within) {
        super(context, latitude, longitude, within, GRID_SIZE[1], tableName);
    }

    @Override
    public Cursor loadInBackground() {
        String filter = null;
        String[] filterArguments = null;

        // Without a filterId the query is a proximity box around the loader's point; with one it
        // fetches just that place.
        if (TextUtils.isEmpty(filterId)) {
            // Convert the search radius (in meters) into degree offsets on the earth's surface
            double degreesPerMeterLatitude = 57.29577951308232 / 6.378137E06;
            // 57.2957... is degrees per radian and 6.378137E06 the Earth's equatorial radius in
            // meters; longitude degrees are widened by 1/cos(latitude), with 0.01745... converting
            // degrees to radians. For within = 1000 at latitude 60 this gives about 0.00898
            // degrees of latitude and 0.01797 of longitude.
            double degreesPerMeterLongitude = (57.29577951308232 / 6.378137E06) /
                    Math.cos(0.017453292519943295 * latitude);
            double allowedMeters = within;
            double maxAllowedDegreesLatitude = degreesPerMeterLatitude * allowedMeters;
            double maxAllowedDegreesLongitude = degreesPerMeterLongitude * allowedMeters;

            // Create filter string for the grid
            StringBuilder filterBuilder = new StringBuilder();
            // 180 - abs(abs(d) - 180) folds the difference across the ±180 line: longitudes 179
            // and -179 give d = 358 and a distance of 2 degrees, not 358.
            filterBuilder.append("((180.0-abs(abs(location_latitude - ?)-180.0)) <= ").append(maxAllowedDegreesLatitude).append(") AND ");
            filterBuilder.append("((180.0-abs(abs(location_longitude - ?)-180.0)) <= ").append(maxAllowedDegreesLongitude).append(") ");
            filter = filterBuilder.toString();

            // Only the center coordinates are bound as arguments; the degree limits are written
            // into the SQL text as numbers.
            filterArguments = new String[]{Double.toString(latitude), Double.toString(longitude)};
        } else {
            filter = "_id = ?";
            filterArguments = new String[]{filterId};
        }

        if (!TextUtils.isEmpty(filter)) {
            return Data.getInstance().getReadableDatabase().query(
                    tableName,
                    null,
                    filter,
                    filterArguments,
                    null,
                    null,
                    null
            );
        } else {
            return makeEmptyCursor();
        }
    }

    @Override
    protected JSONObject[] getCollections() {
        // Requests the "geoGroup" collections for the place type from the base class.
        return getCollections("geoGroup", objectType);
    }

    @Override
    protected String[] getAtOrAfterUpdates() {
        // Asks the base class for update times for this table at the current grid length.
        return getAtOrAfterUpdates(tableName, gridLength);
    }

    @Override
    public boolean passesFilter(String collectionObjectType, JSONObject instanceValues) {
        // Accepts any collection of the place type without looking at the instance values.
        return TextUtils.equals(collectionObjectType, objectType);
    }

    @Override
    public boolean passesLocalFilter(String updateObjectType, ContentValues instanceValues) {
        // Local updates are likewise accepted by object type alone.
        return TextUtils.equals(updateObjectType, objectType);
    }
}
