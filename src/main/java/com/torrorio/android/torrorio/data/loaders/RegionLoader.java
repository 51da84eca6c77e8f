/*
 * Stores regions in two SQLite tables: one row per region, and a region_location table holding one
 * row per outline point, keyed by region id and tagged with its outline kind. Server JSON is
 * turned into ContentValues and queued on HMDatabaseTransactionQueue as parameterized statements:
 * the region row with third argument 0, the delete of old points with 1, and the new points with
 * 2. toJSON rebuilds the same JSON shape from a region cursor plus its stored points. A loader
 * instance either finds regions that have any outline point near a center, optionally limited to
 * some types, or loads a single region by filterId.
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

public class RegionLoader extends GeoGroupLoader {
    private static final String TAG = "RegionLoader";

    /**
     * These strings are both the JSON keys read by locationContentValuesFromJSON and the value
     * stored in the type column of each region_location row, which getLocations filters on.
     */
    public static final class LocationType {
        public static final String Polygon          = "polygon";
        public static final String EnvelopePolygon  = "envelopePolygon";
        public static final String Airspace         = "airspace";
    }

    public final static class Type {
        public static final String Airport          = "airport";
        public static final String Heliport         = "heliport";
        public static final String NationalPark     = "nationalPark";
        public static final String Building         = "building";
        public static final String Military         = "military";
    }

    public static final String tableName                = "region";
    /**
     * Has no primary key, so one region id may own any number of point rows.
     */
    private static final String locationTableName       = "region_location";
    public static final String objectType               = "region";
    public static final String nameColumn               = "name";
    public static final String typeColumn               = "type";
    public static final String airspaceNameColumn       = "airspace_name";
    public static final String airspaceAreaNameColumn   = "airspace_area_name";
    public static final String heightColumn             = "height";
    public static final String descriptionColumn        = "description";
    public static final String activeTimeStartColumn    = "active_time_start";
    public static final String activeTimeEndColumn      = "active_time_end";
    public static final String polygonColumn            = "polygon";
    public static final String envelopPolygonColumn     = "envelop_polygon";
    public static final String airspaceColumn           = "airspace";


    /**
     * The region row is keyed by _id. queue_slot and graph_updated_at are indexed because the
     * create-queue queries and update-time lookups select on them.
     */
    public static void createDbTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + tableName + " (" +
                "_id TEXT," +
                typeColumn + " TEXT," +
                nameColumn + " TEXT," +
                airspaceNameColumn + " TEXT," +
                airspaceAreaNameColumn + " TEXT," +
                heightColumn + " REAL," +
                "location_latitude REAL," +
                "location_longitude REAL," +
                descriptionColumn + " TEXT," +
                activeTimeStartColumn + " TEXT," +
                activeTimeEndColumn + " TEXT," +
                "created_by TEXT," +
                "created_at TEXT," +
                "updated_at TEXT," +
                "graph_updated_at TEXT," +
                "queue_slot INTEGER," +
                "remove INTEGER," +
                "PRIMARY KEY (_id)" +
                ")" );
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "queue_slot"));
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", tableName, "graph_updated_at"));

        // Point coordinates are declared TEXT, but SQLite converts them to numbers in arithmetic,
        // so the distance expressions in loadInBackground still work. The _id index serves the
        // per-region delete and the getLocations lookups.
        db.execSQL("CREATE TABLE " + locationTableName + " (" +
                "_id TEXT," +
                typeColumn + " TEXT," +
                "location_latitude TEXT," +       // Store as a string
                "location_longitude TEXT," +      // Store as a string
                "FOREIGN KEY (_id) REFERENCES " + tableName + "(_id)" +
                ")" );
        db.execSQL(String.format("CREATE INDEX %1$s_%2$s ON %1$s(%2$s)", locationTableName, "_id"));
    }

    /**
     * Any upgrade from a version below 25 drops both tables and rebuilds them, discarding stored
     * regions. The location table is dropped first because it references the region table. From
     * version 25 on, nothing changes here.
     */
    public static void upgradeDbTable(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion < 25) {
            db.execSQL("DROP TABLE IF EXISTS " + locationTableName);
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            createDbTable(db);
        }
    }

    /**
     * Modifies the caller's values in place, stamping the current user and the current time as
     * both created and updated time. It then hands off to the generic base-class create for the
     * region object type.
     */
    public static HMIdReference createFromContentValues(ContentValues values)
    {
        values.put("created_by", Config.getInstance().getUserId());
        values.put("created_at", Data.dateToHMDate(new Date()));
        values.put("updated_at", Data.dateToHMDate(new Date()));

        return createFromContentValues(values, objectType);
    }

    public static void updateIds(String oldId, String newId)
    {
        // No implementation yet
    }

    /**
     * Update and delete pass straight to the base-class helpers with the region object type.
     */
    public static void updateFromContentValues(ContentValues values)
    {
        updateFromContentValues(values, objectType);
    }

    public static void deleteFromContentValues(ContentValues values)
    {
        deleteFromContentValues(values, objectType);
    }

    /**
     * Rebuilds a region and its outline from one server object. The region row is replaced whole,
     * and its points are deleted and reinserted.
     */
    public static void createFromJSON(JSONObject data)
    {
        // Insert/Update the main region data
        ContentValues values = contentValuesFromJSON(data);
        if (values != null) {
            Set<String> keys = values.keySet();
            // Sorting the keys gives the same statement text for the same set of columns. Column
            // names, placeholders and values are filled in one loop, so they stay aligned.
            String[] columns = keys.toArray(new String[keys.size()]);
            Arrays.sort(columns);
            String[] fillIn = new String[columns.length];
            String[] valueStrings = new String[columns.length];
            for (int i = 0; i < columns.length; ++i) {
                fillIn[i] = "?";
                // Every value is bound as a string, and the column affinity converts it. For
                // example, height goes into a REAL column.
                valueStrings[i] = values.getAsString(columns[i]);
            }
            // With keys _id, name and type this yields "INSERT OR REPLACE INTO region
            // (_id,name,type) VALUES (?,?,?)". Because _id is the primary key, an existing row is
            // replaced whole, so columns absent from values, such as active_time_start, end up
            // null.
            String query = "INSERT OR REPLACE INTO " + tableName + " (" + StringUtil.join(columns, ",") + ") VALUES (" + StringUtil.join(fillIn, ",") + ")";
            HMDatabaseTransactionQueue.getInstance().addEntry(query, valueStrings, 0);
        }

        // Now update the location values -- delete existing values and insert new ones.
        if (values != null) {
            // Old points must go first. region_location has no key, so INSERT OR REPLACE there
            // never replaces anything, and re-sent outlines would pile up as duplicates. If the
            // new JSON has no outline, the region is left with no points at all.
            String modelId = values.getAsString("_id");
            String query = "DELETE FROM " + locationTableName + " WHERE _id = ?";
            HMDatabaseTransactionQueue.getInstance().addEntry(query, new String[] {modelId}, 1);

            ContentValues[] locationValues = locationContentValuesFromJSON(data);
            if (locationValues != null) {
                for (ContentValues value : locationValues) {
                    Set<String> keys = value.keySet();
                    String[] columns = keys.toArray(new String[keys.size()]);
                    Arrays.sort(columns);
                    String[] fillIn = new String[columns.length];
                    String[] valueStrings = new String[columns.length];
                    for (int i = 0; i < columns.length; ++i) {
                        fillIn[i] = "?";
                        valueStrings[i] = value.getAsString(columns[i]);
                    }
                    // Each point becomes its own statement, with columns _id, location_latitude,
                    // location_longitude and type.
                    query = "INSERT OR REPLACE INTO " + locationTableName + " (" + StringUtil.join(columns, ",") + ") VALUES (" + StringUtil.join(fillIn, ",") + ")";
                    HMDatabaseTransactionQueue.getInstance().addEntry(query, valueStrings, 2);
                }
            }
        }
    }

    /**
     * An update resends the full object, so re-creating gives the same result: the row is replaced
     * and the outline rebuilt.
     */
    public static void updateFromJSON(JSONObject data)
    {
        // Implemented like create -- rows are inserted or replaced
        createFromJSON(data);
    }

    /**
     * Only the id is used from the parsed values. optString returns an empty string when "id" is
     * missing, and then nothing is deleted. The region row and all its points are removed by two
     * queued statements.
     */
    public static void deleteFromJSON(JSONObject data)
    {
        ContentValues values = contentValuesFromJSON(data);
        String modelId = values.getAsString("_id");
        if (!TextUtils.isEmpty(modelId)) {
            String query = "DELETE FROM " + tableName + " WHERE _id = ?";
            HMDatabaseTransactionQueue.getInstance().addEntry(query, new String[] {modelId});

            query = "DELETE FROM " + locationTableName + " WHERE _id = ?";
            HMDatabaseTransactionQueue.getInstance().addEntry(query, new String[] {modelId});
        }
    }


    /**
     * Reads the polygon, envelopePolygon and airspace arrays. Each element is expected to be a
     * [latitude, longitude] pair, and elements with fewer than two entries are skipped. For
     * example, "polygon": [[1.0,2.0],[3.0,4.0]] yields two rows of type polygon. Returns null
     * rather than an empty array when no point was found, which createFromJSON treats as nothing
     * to insert.
     */
    private static ContentValues[] locationContentValuesFromJSON(JSONObject data)
    {
        JSONArray polygon = data.optJSONArray(LocationType.Polygon);
        JSONArray envelopePolygon = data.optJSONArray(LocationType.EnvelopePolygon);
        JSONArray airspacePolygon = data.optJSONArray(LocationType.Airspace);
        // Uses the same "id" key that contentValuesFromJSON stores as _id, so the points join to
        // their region.
        String regionId = data.optString("id");

        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();

        if (polygon != null) {
            for (int i = 0; i < polygon.length(); ++i) {
                JSONArray locationArray = polygon.optJSONArray(i);
                if (locationArray.length() > 1) {
                    ContentValues values = new ContentValues();
                    values.put("_id", regionId);
                    // optDouble gives NaN for a non-numeric entry, and that value is stored as is.
                    double lat = locationArray.optDouble(0);
                    double lon = locationArray.optDouble(1);
                    values.put("location_latitude", lat);
                    values.put("location_longitude", lon);
                    values.put(typeColumn, LocationType.Polygon);
                    valuesList.add(values);
                }
            }
        }

        if (envelopePolygon != null) {
            for (int i = 0; i < envelopePolygon.length(); ++i) {
                JSONArray locationArray = envelopePolygon.optJSONArray(i);
                if (locationArray.length() > 1) {
                    ContentValues values = new ContentValues();
                    values.put("_id", regionId);
                    double lat = locationArray.optDouble(0);
                    double lon = locationArray.optDouble(1);
                    values.put("location_latitude", lat);
                    values.put("location_longitude", lon);
                    values.put(typeColumn, LocationType.EnvelopePolygon);
                    valuesList.add(values);
                }
            }
        }

        if (airspacePolygon != null) {
            for (int i = 0; i < airspacePolygon.length(); ++i) {
                JSONArray locationArray = airspacePolygon.optJSONArray(i);
                if (locationArray.length() > 1) {
                    ContentValues values = new ContentValues();
                    values.put("_id", regionId);
                    double lat = locationArray.optDouble(0);
                    double lon = locationArray.optDouble(1);
                    values.put("location_latitude", lat);
                    values.put("location_longitude", lon);
                    values.put(typeColumn, LocationType.Airspace);
                    valuesList.add(values);
                }
            }
        }

        return valuesList.size() > 0 ? valuesList.toArray(new ContentValues[valuesList.size()]) : null;
    }

    /**
     * Maps camelCase JSON keys to columns. optString yields an empty string for a missing key, so
     * missing text fields are stored as "" rather than null, and a missing height becomes NaN.
     */
    private static ContentValues contentValuesFromJSON(JSONObject data)
    {
        ContentValues values = new ContentValues();

        values.put("_id", data.optString("id"));
        values.put(typeColumn, data.optString("type"));
        values.put(nameColumn, data.optString("name"));
        values.put(airspaceNameColumn, data.optString("airspaceName"));
        values.put(airspaceAreaNameColumn, data.optString("airspaceAreaName"));
        values.put(descriptionColumn, data.optString("description"));

        double height = data.optDouble("height");
        values.put(heightColumn, height);

        // A [lat, lon] "point" fills the region's own location columns, which getRegionsInBound
        // filters and sorts on. Without one, explicit nulls are written.
        JSONArray locationArray = data.optJSONArray("point");
        if (locationArray != null) {
            double lat = locationArray.optDouble(0);
            double lon = locationArray.optDouble(1);
            values.put("location_latitude", lat);
            values.put("location_longitude", lon);
        }
        else {
            values.put("location_latitude", (Double)null);
            values.put("location_longitude", (Double)null);
        }

        values.put("created_by", data.optString("createdBy"));
        values.put("created_at", data.optString("createdAt"));
        values.put("updated_at", data.optString("updatedAt"));

        // Only written when present. Since the row is replaced whole, an object without
        // graphUpdatedAt still leaves the column null.
        if (data.has("graphUpdatedAt")) {
            values.put("graph_updated_at", data.optString("graphUpdatedAt"));
        }

        // Server rows get slot 0, which keeps them out of the create queue read by
        // getCreateQueueTop and getCreateQueueBottom.
        values.put("queue_slot", 0);

        return values;
    }


    /**
     * Gathers the region's points with one query per outline kind and turns each row into a [lat,
     * lon] array. A row that fails is logged and skipped, and the other rows are kept. Each points
     * cursor is closed before the next one opens.
     */
    public static JSONObject toJSON(Cursor cursor, boolean assignId)
    {
        String regionId = Data.getStringIfPresent(cursor, "_id");

        ArrayList<JSONArray> polygonArray = new ArrayList<JSONArray>();
        ArrayList<JSONArray> envelopePolygonArray = new ArrayList<JSONArray>();
        ArrayList<JSONArray> airspacePolygonArray = new ArrayList<JSONArray>();

        Cursor polygonCursor = getLocations(regionId, LocationType.Polygon);
        while (polygonCursor.moveToNext()) {
            try {
                JSONArray location = new JSONArray();
                location.put(0, Data.getDoubleIfPresent(polygonCursor, "location_latitude"));
                location.put(1, Data.getDoubleIfPresent(polygonCursor, "location_longitude"));
                polygonArray.add(location);
            }
            catch (Exception e) {
                Log.d(TAG, "JSON exception " + e);
            }
        }
        polygonCursor.close();

        Cursor envelopePolygonCursor = getLocations(regionId, LocationType.EnvelopePolygon);
        while (envelopePolygonCursor.moveToNext()) {
            try {
                JSONArray location = new JSONArray();
                location.put(0, Data.getDoubleIfPresent(envelopePolygonCursor, "location_latitude"));
                location.put(1, Data.getDoubleIfPresent(envelopePolygonCursor, "location_longitude"));
                envelopePolygonArray.add(location);
            }
            catch (Exception e) {
                Log.d(TAG, "JSON exception " + e);
            }
        }
        envelopePolygonCursor.close();

        Cursor airspaceCursor = getLocations(regionId, LocationType.Airspace);
        while (airspaceCursor.moveToNext()) {
            try {
                JSONArray location = new JSONArray();
                location.put(0, Data.getDoubleIfPresent(airspaceCursor, "location_latitude"));
                location.put(1, Data.getDoubleIfPresent(airspaceCursor, "location_longitude"));
                airspacePolygonArray.add(location);
            }
            catch (Exception e) {
                Log.d(TAG, "JSON exception " + e);
            }
        }
        airspaceCursor.close();

        JSONObject data = new JSONObject();

        try {
            // assignId decides whether the local _id goes out as "id" or as "clientId".
            if (assignId) {
                data.put("id", regionId);
            }
            else {
                data.put("clientId", regionId);
            }
            data.put("type", Data.getStringIfPresent(cursor, typeColumn));
            data.put("name", Data.getStringIfPresent(cursor, nameColumn));
            data.put("airspaceName", Data.getStringIfPresent(cursor, airspaceNameColumn));
            data.put("airspaceAreaName", Data.getStringIfPresent(cursor, airspaceAreaNameColumn));
            data.put("description", Data.getStringIfPresent(cursor, descriptionColumn));
            data.put("height", Data.getDoubleIfPresent(cursor, heightColumn));
            data.put("polygon", new JSONArray(polygonArray));
            data.put("envelopePolygon", new JSONArray(envelopePolygonArray));
            data.put("airspace", new JSONArray(airspacePolygonArray));
            data.put("activeTimeStart", Data.getStringIfPresent(cursor, activeTimeStartColumn));
            data.put("activeTimeEnd", Data.getStringIfPresent(cursor, activeTimeEndColumn));

            // The region's own point is always sent as a two-element array, built from the
            // location columns.
            JSONArray location = new JSONArray();
            location.put(0, Data.getDoubleIfPresent(cursor, "location_latitude"));
            location.put(1, Data.getDoubleIfPresent(cursor, "location_longitude"));

            data.put("point", location);

        }
        catch (JSONException e) {
            Log.e(TAG, "JSON exception", e);
        }

        return data;
    }

    /**
     * Regions carry no file, so both file-column getters return null.
     */
    public static String getFilePathColumn()
    {
        return null;
    }

    public static String getFileColumn()
    {
        return null;
    }

    /**
     * Returns an open cursor of all stored points of one kind for one region; the caller must
     * close it.
     */
    public static Cursor getLocations(String regionId, String locationType) {
        SQLiteDatabase db = Data.getInstance().getReadableDatabase();
        return db.query(locationTableName, null, "_id = ? AND type = ?", new String[] { regionId, locationType }, null, null, null);
    }

    public static Cursor getRegion(String regionId) {
        SQLiteDatabase db = Data.getInstance().getReadableDatabase();
        return db.query(tableName, null, "_id = ?", new String[] { regionId }, null, null, null);
    }

    /**
     * Runs the full query with no creator filter, no time filter and the given limit.
     */
    public static Cursor getRegionsInBound(double[] lowerBound, double[] upperBound, int limit) {
        return getRegionsInBound(lowerBound, upperBound, false, limit, null);
    }

    /**
     * Bounds are [latitude, longitude] pairs, compared against the region's own point, so regions
     * with a null point never match. Results are sorted by degree distance (lat plus lon) from the
     * box center. For lower [10,20] and upper [14,30], the center is 14-4/2=12 and 30-10/2=25. A
     * limit of 0 or less means no limit.
     */
    public static Cursor getRegionsInBound(double[] lowerBound, double[] upperBound, boolean ownObjects, int limit, String since) {
        double sortLatitude = upperBound[0] - Math.abs(upperBound[0] - lowerBound[0])/2;
        sortLatitude = LocationUtils.latitudeModulo(sortLatitude);
        double sortLongitude = upperBound[1] - Math.abs(upperBound[1] - lowerBound[1])/2;
        sortLongitude = LocationUtils.longitudeModulo(sortLongitude);
        String orderBy = "ABS(location_latitude - " + sortLatitude + ") + ABS(location_longitude - " + sortLongitude + ")";
        String query = "location_latitude <= " + upperBound[0] + " AND location_latitude >= " + lowerBound[0] + " AND " +
                "location_longitude <= " + upperBound[1] + " AND location_longitude >= " + lowerBound[1];

        ArrayList<String> queryParameters = new ArrayList<String>();
        if (ownObjects) {
            query += " AND created_by = ?";
            queryParameters.add(Config.getInstance().getUserId());
        }

        // since is an SQLite date modifier such as "-1 day". Only rows updated after now plus that
        // modifier pass.
        if (!TextUtils.isEmpty(since)) {
            // The time modifier is bound as an argument
            query += " AND DATETIME(updated_at) > DATETIME('now', ?)";
            queryParameters.add(since);
        }

        SQLiteDatabase db = Data.getInstance().getReadableDatabase();
        return db.query(tableName, null, query,
                queryParameters.isEmpty() ? null : queryParameters.toArray(new String[queryParameters.size()]),
                null, null, orderBy, limit > 0 ? Integer.toString(limit) : null);
    }

    /**
     * A nonzero queue_slot marks a row waiting to be created. The top query takes the smallest
     * slot and the bottom query the largest, one row each. "IS NOT 0" also matches a null slot.
     */
    public static Cursor getCreateQueueTop() {
        SQLiteDatabase db = Data.getInstance().getReadableDatabase();
        return db.query(tableName, null, "queue_slot IS NOT 0", null, null, null, "queue_slot ASC", "1");
    }

    public static Cursor getCreateQueueBottom() {
        SQLiteDatabase db = Data.getInstance().getReadableDatabase();
        return db.query(tableName, null, "queue_slot IS NOT 0", null, null, null, "queue_slot DESC", "1");
    }


    /**
     * An empty list means no type filter in loadInBackground.
     */
    private ArrayList<String> targetTypes = new ArrayList<String>();

    public RegionLoader(Context context, double latitude, double longitude, double within)
    {
        super(context, latitude, longitude, within, GRID_SIZE[1], RegionLoader.objectType);
        targetTypes.clear();
    }

    /**
     * Null and empty type strings are dropped. If all are dropped, no type filter applies.
     */
    public RegionLoader(Context context, double latitude, double longitude, double within, String[] targetTypes)
    {
        super(context, latitude, longitude, within, GRID_SIZE[1], RegionLoader.objectType);

        this.targetTypes.clear();

        if (targetTypes != null) {
            for (String type : targetTypes) {
                if (!TextUtils.isEmpty(type)) {
                    this.targetTypes.add(type);
                }
            }
        }
    }

    /**
     * This mode loads one region by id. loadInBackground and the update helpers check filterId
     * first.
     */
    public RegionLoader(Context context, String filterId)
    {
        super(context, filterId);
    }

    /**
     * In location mode, within (meters) is turned into latitude and longitude deltas at the center
     * latitude. The query then selects regions that have any outline point inside that box. A
     * region whose outline surrounds the center but has no point nearby is not found, and regions
     * with no points never match.
     */
    @Override
    public Cursor loadInBackground()
    {
        String querySelection = null;
        String querySelectionArgs[] = null;

        if (TextUtils.isEmpty(filterId)) {
            double latitudeDelta = LocationUtils.deltaLatitudeFromMeters(within);
            double longitudeDelta = LocationUtils.deltaLongitudeFromMetersAndLatitude(within, latitude);
            // 180-abs(abs(d)-180) folds a coordinate difference into the shorter way around. For a
            // point at longitude 179 and a center at -179, d=358, abs(358-180)=178, and 180-178=2.
            String selectLocations = "SELECT DISTINCT _id FROM " + locationTableName + " WHERE " +
                    "((180.0-abs(abs(location_latitude - " + latitude + ")-180.0)) <= " + latitudeDelta + ") AND " +
                    "((180.0-abs(abs(location_longitude - " + longitude + ")-180.0)) <= " + longitudeDelta + ")";
            querySelection = "_id IN (" + selectLocations + ")";

            // One placeholder per type, so targetTypes ["airport","heliport"] adds "type IN (?,?)"
            // with those two arguments bound.
            if (targetTypes.size() > 0) {
                String[] typeStrings = new String[targetTypes.size()];
                for (int i = 0; i < typeStrings.length; ++i) {
                    typeStrings[i] = "?";
                }

                querySelection += " AND " + typeColumn + " IN (" + StringUtil.join(typeStrings, ",") + ")";

                ArrayList<String> selectionArgs = new ArrayList<String>();
                for (String type : targetTypes) {
                    selectionArgs.add(type);
                }

                querySelectionArgs = selectionArgs.toArray(new String[selectionArgs.size()]);
            }
        }
        else {
            // Filter mode ignores location and types and matches the single id.
            querySelection = "_id = ?";
            querySelectionArgs = new String[] {filterId};
        }

        Cursor result = null;
        if (!TextUtils.isEmpty(querySelection)) {
            SQLiteDatabase db = Data.getInstance().getReadableDatabase();
            result = db.query(tableName, null, querySelection, querySelectionArgs, null, null, null);
        }

        // The caller always gets a cursor, empty when no query result exists.
        if (result == null) {
            result = makeEmptyCursor();
        }

        return result;
    }

    /**
     * A filterId asks for region objects directly. Otherwise geoGroup collections holding regions
     * are requested.
     */
    @Override
    protected JSONObject[] getCollections()
    {
        JSONObject[] collections = null;

        if (!TextUtils.isEmpty(filterId)) {
            collections = getCollections(RegionLoader.objectType, null);
        }
        else {
            collections = getCollections("geoGroup", RegionLoader.objectType);
        }

        return collections;
    }

    @Override
    protected String[] getAtOrAfterUpdates()
    {
        String[] updatePairs;

        // Yields a one-element array with the stored graph_updated_at of the filtered region. The
        // element stays null if the region is not stored locally or has no such value.
        if (!TextUtils.isEmpty(filterId)) {
            updatePairs = new String[1];
            Cursor cursor = getRegion(filterId);
            if (cursor.moveToFirst()) {
                updatePairs[0] = Data.getStringIfPresent(cursor, "graph_updated_at");
            }
            cursor.close();
        }
        else {
            // Location mode uses the base helper for the region type over the loader's grid.
            updatePairs = getAtOrAfterUpdates(RegionLoader.objectType, gridLength);
        }

        return updatePairs;
    }

    /**
     * Both filters accept any region object, regardless of its location or targetTypes.
     */
    @Override
    public boolean passesFilter(String objectType, JSONObject object)
    {
        return TextUtils.equals(objectType, RegionLoader.objectType);
    }

    @Override
    public boolean passesLocalFilter(String objectType, ContentValues object)
    {
        return TextUtils.equals(objectType, RegionLoader.objectType);
    }

}
