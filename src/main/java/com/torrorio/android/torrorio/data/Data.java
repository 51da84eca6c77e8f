/*
 * An SQLite helper singleton for the local TorroRio.db database, which mostly delegates to
 * per-entity loader classes. onCreate and onUpgrade call every loader's table hook in a fixed
 * order, and onUpgrade then drops tables left over from early schemas. Most instance methods
 * forward create, read and update calls to the matching loader; waypoint counting, favorite
 * bookkeeping and drone queue cleanup are done here instead. Static helpers convert between Date,
 * epoch milliseconds and the "HM" timestamp string, and read cursor columns with defaults when a
 * column is missing. getInstance returns null until makeInstance has been called.
 */
package com.torrorio.android.torrorio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.torrorio.android.torrorio.data.loaders.AntennaLoader;
import com.torrorio.android.torrorio.data.loaders.BuildingLoader;
import com.torrorio.android.torrorio.data.loaders.CommentLoader;
import com.torrorio.android.torrorio.data.loaders.DroneLoader;
import com.torrorio.android.torrorio.data.loaders.FavoriteLoader;
import com.torrorio.android.torrorio.data.loaders.GeoBubbleLoader;
import com.torrorio.android.torrorio.data.loaders.GeoGroupLoader;
import com.torrorio.android.torrorio.data.loaders.HMIdReference;
import com.torrorio.android.torrorio.data.loaders.IssueLoader;
import com.torrorio.android.torrorio.data.loaders.LaunchPointLoader;
import com.torrorio.android.torrorio.data.loaders.NotificationLoader;
import com.torrorio.android.torrorio.data.loaders.ObstructionLoader;
import com.torrorio.android.torrorio.data.loaders.PlaceCommentLoader;
import com.torrorio.android.torrorio.data.loaders.PlaceLoader;
import com.torrorio.android.torrorio.data.loaders.RegionLoader;
import com.torrorio.android.torrorio.data.loaders.SurveyLoader;
import com.torrorio.android.torrorio.data.loaders.UserLoader;
import com.torrorio.android.torrorio.data.loaders.WaypointLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Data extends SQLiteOpenHelper {
    /**
     * Schema versions run from 1 to 29 in release order; the constructor opens the database at the
     * newest, 29, and onUpgrade compares the stored version against these constants.
     */
    public static final int DB_VERSION_V0_0_1 = 1;
    public static final int DB_VERSION_V0_0_4 = 2;
    public static final int DB_VERSION_V0_0_4b = 3;
    public static final int DB_VERSION_V0_0_4c = 4;
    public static final int DB_VERSION_V0_0_8 = 5;
    public static final int DB_VERSION_V0_0_8b = 6;
    public static final int DB_VERSION_V0_0_8c = 7;
    public static final int DB_VERSION_V0_0_8d = 8;
    public static final int DB_VERSION_V0_0_9 = 9;
    public static final int DB_VERSION_V0_0_9a = 10;
    public static final int DB_VERSION_V0_0_9b = 11;
    public static final int DB_VERSION_V0_0_10 = 12;
    public static final int DB_VERSION_V0_0_10a = 13;
    public static final int DB_VERSION_V0_0_11 = 14;
    public static final int DB_VERSION_V0_0_12 = 15;
    public static final int DB_VERSION_V0_0_13 = 16;
    public static final int DB_VERSION_V0_0_14 = 17;
    public static final int DB_VERSION_V0_0_15 = 18;
    public static final int DB_VERSION_V0_0_16 = 19;
    public static final int DB_VERSION_V0_0_17 = 20;
    public static final int DB_VERSION_V0_0_18 = 21;
    public static final int DB_VERSION_V0_0_19 = 22;
    public static final int DB_VERSION_V0_0_20 = 23;
    public static final int DB_VERSION_V0_0_21 = 24;
    public static final int DB_VERSION_V0_0_22 = 25;
    public static final int DB_VERSION_V0_0_23 = 26;
    public static final int DB_VERSION_V0_0_24 = 27;
    public static final int DB_VERSION_V0_0_25 = 28;
    public static final int DB_VERSION_V0_0_26 = 29;

    /**
     * The T and Z are quoted literals, so the format reads and writes them as fixed characters
     * rather than as a time zone.
     */
    private static final String HMDatePattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * The largest value the pattern can express; fixed-width strings in this format sort in time
     * order, so it compares after any real timestamp.
     */
    public static final String LATEST_HM_DATE = "9999-12-31T23:59:59.999Z";

    private static final String TAG = "Data";

    /**
     * Set only by makeInstance; a second call replaces the helper.
     */
    private static Data instance;
    public static void makeInstance(Context context) {
        instance = new Data(context);
    }
    public static Data getInstance() {
        return instance;
    }

    private Data(Context context) {
        // Android calls onCreate the first time the file is opened, and onUpgrade when the stored
        // version is below 29.
        super(context, "TorroRio.db", null, DB_VERSION_V0_0_26);
        // Write-ahead logging lets reads on other connections proceed while a write is in
        // progress.
        setWriteAheadLoggingEnabled(true);
    }

    // Column types: INTEGER, TEXT, REAL, NULL, BLOB
    // Column constraints: PRIMARY KEY, AUTOINCREMENT, UNIQUE, NOT NULL
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each loader owns its own table definition; this method only sequences them, and it runs
        // only on a database that has no schema yet.
        WaypointLoader.createDbTable(db);
        NotificationLoader.createDbTable(db);
        UserLoader.createDbTable(db);
        CommentLoader.createDbTable(db);
        PlaceLoader.createDbTable(db);
        PlaceCommentLoader.createDbTable(db);
        FavoriteLoader.createDbTable(db);
        GeoBubbleLoader.createDbTable(db);
        DroneLoader.createDbTable(db);
        GeoGroupLoader.createDbTable(db);
        RegionLoader.createDbTable(db);
        IssueLoader.createDbTable(db);
        LaunchPointLoader.createDbTable(db);
        BuildingLoader.createDbTable(db);
        AntennaLoader.createDbTable(db);
        ObstructionLoader.createDbTable(db);
        SurveyLoader.createDbTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every loader receives both versions and decides for itself which steps apply, so a jump
        // from 5 to 29 is handled in one pass.
        WaypointLoader.upgradeDbTable(db, oldVersion, newVersion);
        NotificationLoader.upgradeDbTable(db, oldVersion, newVersion);
        UserLoader.upgradeDbTable(db, oldVersion, newVersion);
        CommentLoader.upgradeDbTable(db, oldVersion, newVersion);
        PlaceLoader.upgradeDbTable(db, oldVersion, newVersion);
        PlaceCommentLoader.upgradeDbTable(db, oldVersion, newVersion);
        FavoriteLoader.upgradeDbTable(db, oldVersion, newVersion);
        GeoBubbleLoader.upgradeDbTable(db, oldVersion, newVersion);
        DroneLoader.upgradeDbTable(db, oldVersion, newVersion);
        GeoGroupLoader.upgradeDbTable(db, oldVersion, newVersion);
        RegionLoader.upgradeDbTable(db, oldVersion, newVersion);
        IssueLoader.upgradeDbTable(db, oldVersion, newVersion);
        LaunchPointLoader.upgradeDbTable(db, oldVersion, newVersion);
        BuildingLoader.upgradeDbTable(db, oldVersion, newVersion);
        AntennaLoader.upgradeDbTable(db, oldVersion, newVersion);
        ObstructionLoader.upgradeDbTable(db, oldVersion, newVersion);
        SurveyLoader.upgradeDbTable(db, oldVersion, newVersion);
        // userPlace is dropped only when upgrading from exactly version 1, while message, tag and
        // placeTag are dropped for any start below 8; for example, an upgrade from 5 drops those
        // three but not userPlace.
        if (oldVersion == DB_VERSION_V0_0_1) {
            db.execSQL("DROP TABLE IF EXISTS userPlace");
        }
        if (oldVersion < DB_VERSION_V0_0_8d)  {
            db.execSQL("DROP TABLE IF EXISTS message");
            db.execSQL("DROP TABLE IF EXISTS tag");
            db.execSQL("DROP TABLE IF EXISTS placeTag");
        }
    }

    public HMIdReference createSurvey(ContentValues surveyValues, ContentValues[] imageValues) {
        return SurveyLoader.createFromContentValues(surveyValues, imageValues);
    }

    public Cursor getSurvey(String surveyId) {
        return SurveyLoader.getSurvey(surveyId);
    }

    public Cursor getSurveyImages(String surveyId) {
        return SurveyLoader.getImages(surveyId);
    }

    public HMIdReference createWaypoint(ContentValues values) {
        return WaypointLoader.createFromContentValues(values);
    }

    public Cursor getWaypoint(String waypointId) {
        return WaypointLoader.getWaypoint(waypointId);
    }

    public Cursor getWaypointsInBound(double[] sw, double[] ne, boolean createdByMe,
                                      int max, String cutoffDate) {
        return WaypointLoader.getWaypointsInBound(sw, ne, createdByMe, max, cutoffDate);
    }

    public Cursor getRelatedWaypoints(String place_id, int limit) {
        return PlaceLoader.getWaypointsRelatedToPlace(place_id, limit);
    }

    public int getWaypointCount(String userId) {
        String[] projection = {"COUNT(*)"};
        String where = null;
        String[] whereArgs = null;
        // A null or empty userId leaves the where clause null, so every waypoint is counted;
        // otherwise only rows whose created_by equals the id are counted.
        if (!TextUtils.isEmpty(userId)) {
            where = "created_by = ?";
            whereArgs = new String[]{userId};
        }
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query("waypoint", projection, where, whereArgs, null, null, null);
        int count = 0;
        // COUNT(*) always returns one row; the 0 default applies only if the cursor cannot move to
        // it.
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    public HMIdReference createComment(ContentValues values) {
        return CommentLoader.createFromContentValues(values);
    }

    public Cursor getComment(String commentId) {
        return CommentLoader.getComment(commentId);
    }

    public Cursor getTopWaypointComments(String id) {
        return CommentLoader.getTopWaypointComments(id);
    }

    public Cursor getLatestWaypointComments(String id, int limit) {
        return CommentLoader.getLatestWaypointComments(id, limit);
    }

    public HMIdReference createUser(ContentValues values) {
        return UserLoader.createFromContentValues(values);
    }

    public void updateUser(ContentValues values) {
        UserLoader.updateFromContentValues(values);
    }

    public Cursor getUser(String userId) {
        return UserLoader.getUser(userId);
    }

    public void setUserLocalAvatarPath(String userId, String avatarPath) {
        UserLoader.setLocalAvatarPath(userId, avatarPath);
    }

    public Cursor getNotification(String id) {
        return NotificationLoader.getNotification(id);
    }

    public Cursor getNotification(String eventType, String eventTarget) {
        return NotificationLoader.getNotification(eventType, eventTarget);
    }

    public int getNotificationCount() {
        return NotificationLoader.getNotificationCount();
    }

    public void updateNotification(ContentValues values) {
        NotificationLoader.updateFromContentValues(values);
    }

    public void clearAllNotifications() {
        NotificationLoader.clearAllNotifications();
    }
    public void clearNotifications(String id) {
        NotificationLoader.clearNotifications(id);
    }

    public HMIdReference createPlace(ContentValues values) {
        return PlaceLoader.createFromContentValues(values);
    }

    public void updatePlace(ContentValues values) {
        PlaceLoader.updateFromContentValues(values);
    }

    public Cursor getPlace(String place_id) {
        return PlaceLoader.getPlace(place_id);
    }

    public Cursor getRelatedPlaces(String wp_id, int limit) {
        return PlaceLoader.getPlacesRelatedToWaypoint(wp_id, limit);
    }

    public HMIdReference createPlaceComment(ContentValues values) {
        return PlaceCommentLoader.createFromContentValues(values);
    }

    public void updatePlaceComment(ContentValues values) {
        PlaceCommentLoader.updateFromContentValues(values);
    }

    public Cursor getTargetFavorite(String targetId, String userId) {
        return FavoriteLoader.getTargetFavorite(targetId, userId);
    }

    public Cursor getFavorite(String id) {
        return FavoriteLoader.getFavorite(id);
    }

    public void createFavorite(ContentValues values) {
        String targetId = values.getAsString("target_id");
        String targetType = values.getAsString("target_type");
        // TextUtils.equals accepts a null target_type, which just skips the bump. Only waypoint
        // targets get their favorite count raised, and this happens before the favorite row is
        // inserted.
        if (TextUtils.equals(targetType, "waypoint")) {
            WaypointLoader.increaseFavoriteCount(targetId);
        }
        FavoriteLoader.createFromContentValues(values);
    }

    public void updateFavorite(ContentValues values) {
        FavoriteLoader.updateFromContentValues(values);
    }

    public void deleteFavorite(ContentValues values) {
        // The stored favorite is looked up by _id, so the target comes from the database row
        // rather than from values. If no row matches, nothing is deleted and no count changes.
        Cursor cursor = FavoriteLoader.getFavorite(values.getAsString("_id"));
        if (cursor.moveToFirst()) {
            String targetId = getStringIfPresent(cursor, "target_id");
            String targetType = getStringIfPresent(cursor, "target_type");
            if (TextUtils.equals(targetType, "waypoint")) {
                WaypointLoader.decreaseFavoriteCount(targetId);
            }
            FavoriteLoader.deleteFromContentValues(values);
        }
        cursor.close();
    }

    public HMIdReference createDrone(ContentValues values) {
        return DroneLoader.createFromContentValues(values);
    }

    public void updateDrone(ContentValues values) {
        DroneLoader.updateFromContentValues(values);
    }

    public void deleteDrone(ContentValues values) {
        DroneLoader.deleteFromContentValues(values);
    }

    public Cursor getDrone(String droneId) {
        // Passes null as the user id to the loader's two-argument lookup.
        return DroneLoader.getDrone(droneId, null);
    }

    public Cursor getDrone(String droneId, String userId) {
        return DroneLoader.getDrone(droneId, userId);
    }

    public Cursor getMyDrone(String droneId){
        return DroneLoader.getMyDrone(droneId);
    }

    public void clearDroneCreateEvents() {
        SQLiteDatabase database = getInstance().getWritableDatabase();
        // Deletes every drone row whose queue_slot is non-zero and keeps the rows with slot 0.
        String where = "queue_slot != 0";
        database.delete("drone", where, null);
    }

    public Cursor getRegion(String regionId) {
        return RegionLoader.getRegion(regionId);
    }

    public Cursor getRegionsInBound(double[] sw, double[] ne, boolean createdByMe,
                                    int max, String cutoff) {
        return RegionLoader.getRegionsInBound(sw, ne, createdByMe, max, cutoff);
    }

    public Cursor getRegionLocation(String regionId, String locationType) {
        return RegionLoader.getLocations(regionId, locationType);
    }

    public HMIdReference createIssue(ContentValues values) {
        return IssueLoader.createFromContentValues(values);
    }

    public Cursor getIssue(String issueId) {
        return IssueLoader.getIssue(issueId);
    }

    public Cursor getIssuesInBound(double[] sw, double[] ne, boolean createdByMe,
                                   int max, String cutoff) {
        return IssueLoader.getIssuesInBound(sw, ne, createdByMe, max, cutoff);
    }

    public HMIdReference createLaunchPoint(ContentValues values) {
        return LaunchPointLoader.createFromContentValues(values);
    }

    public Cursor getLaunchPoint(String lpId) {
        return LaunchPointLoader.getLaunchPoint(lpId);
    }

    public Cursor getBuilding(String buildingId) {
        return BuildingLoader.getBuilding(buildingId);
    }

    public Cursor getBuildingLocation(String buildingId) {
        return BuildingLoader.getLocations(buildingId);
    }

    public static long hmDateToMilliseconds(String dateStr) {
        // Unparseable input falls back to the epoch, so this returns 0 instead of throwing.
        return hmDateToDate(dateStr).getTime();
    }

    public static Date hmDateToDate(String dateStr) {
        // A new SimpleDateFormat is built on each call; that class is not thread-safe, so one
        // shared instance would need locking.
        SimpleDateFormat dateFormat = new SimpleDateFormat(HMDatePattern);
        Date date;
        try {
            date = dateFormat.parse(dateStr);
        } catch (ParseException e) {
            // A ParseException is logged at debug level and Date(0) is returned instead of
            // propagating the exception.
            Log.d(TAG, "date parse exception", e);
            date = new Date(0);
        }
        return date;
    }

    public static String millisecondsToHMDate(long milliseconds) {
        return dateToHMDate(new Date(milliseconds));
    }

    public static String dateToHMDate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(HMDatePattern);
        return dateFormat.format(date);
    }

    public static String getStringIfPresent(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        // There are three outcomes: a column missing from the cursor gives "", a present SQL NULL
        // gives null, and otherwise the text value is returned. Callers can therefore tell "not
        // selected" from "null".
        return index == -1 ? "" : (cursor.isNull(index) ? null : cursor.getString(index));
    }

    public static double getDoubleIfPresent(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        // A missing column reads as 0; a NULL in a present column is left to Cursor.getDouble.
        return index == -1 ? 0 : cursor.getDouble(index);
    }

    public static int getIntIfPresent(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        // The same default rule applies to integers: a missing column gives 0.
        return index == -1 ? 0 : cursor.getInt(index);
    }

    /**
     * Reads the cursor's current row, so the cursor must already be positioned on one. Each column
     * becomes "name: value; " in the cursor's column order.
     */
    public static String dumpCursor(Cursor cursor) {
        StringBuilder sb = new StringBuilder();
        for (String column : cursor.getColumnNames()) {
            sb.append(column);
            sb.append(": ");
            sb.append(cursor.getString(cursor.getColumnIndex(column)));
            sb.append("; ");
        }
        return sb.toString();
    }
}
