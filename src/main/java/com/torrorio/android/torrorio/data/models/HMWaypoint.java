/*
 * Extends the geo data object with waypoint details: satellite count, launch point, comment and
 * favorite counts, recent commenters and a place flag. Both constructors let HMGeoDataObject
 * handle its part first, then run parseJSON over the same data for these fields. toJSON works in
 * reverse by adding these fields to the object the superclass builds. Values are read with
 * defaults, so missing keys give zero, false or null instead of an error.
 */
package com.torrorio.android.torrorio.data.models;

import com.torrorio.android.torrorio.debug.HMDebugLog;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Waypoint object. Subclass of HMGeoDataObject.
 */
public class HMWaypoint extends HMGeoDataObject {

    // JSON property keys
    public static final String PROPERTY_GPS_SATELLITE_COUNT = "gpsSatelliteCount";
    public static final String PROPERTY_LAUNCH_POINT = "launchPoint";
    public static final String PROPERTY_COMMENT_COUNT = "commentCount";
    public static final String PROPERTY_LAST_COMMENTERS = "lastCommenters";
    public static final String PROPERTY_LAST_COMMENT_TIME = "lastCommentTime";
    public static final String PROPERTY_FAVORITE_COUNT = "favoriteCount";
    public static final String PROPERTY_HAS_PLACES = "hasPlaces";

    private int gpsSatelliteCount;
    private String launchPoint;
    private int commentCount = 0;
    private Date lastCommentTime;
    /**
     * Stays null when the JSON has no lastCommenters array, and toJSON then omits the key. An
     * empty JSON array gives a zero-length array instead, which is written back as an empty array.
     */
    private String[] lastCommenters = null;
    private int favoriteCount = 0;
    private boolean hasPlaceTags = false;

    /**
     * The superclass receives the raw string. If the string is not valid JSON, the error is only
     * logged and these fields keep their defaults, such as commentCount 0 and lastCommenters null.
     */
    public HMWaypoint(String string) {
        super(string, HMDataType.WAYPOINT);
        // Parse string into JSON
        try {
            JSONObject data = new JSONObject(string);
            parseJSON(data);
        } catch (JSONException e) {
            HMDebugLog.d(this, "JSON parsing exception", e, false);
        }
    }

    /**
     * Field initializers run after super returns and before parseJSON, so they cannot overwrite
     * the values parsed here.
     */
    public HMWaypoint(JSONObject data) {
        super(data, HMDataType.WAYPOINT);
        parseJSON(data);
    }

    public int getGpsSatelliteCount() {
        return this.gpsSatelliteCount;
    }

    public String getLaunchPoint() {
        return this.launchPoint;
    }

    public int getCommentCount() {
        return this.commentCount;
    }

    public Date getLastCommentTime() {
        return this.lastCommentTime;
    }

    public String[] getLastCommenters() {
        return this.lastCommenters;
    }

    public int getFavoriteCount() {
        return this.favoriteCount;
    }

    public boolean hasPlaces() {
        return this.hasPlaceTags;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject obj = super.toJSON();
        try {
            // Serialize last commenters
            JSONArray commenters = null;
            // commenters stays null when there are no commenters, so the put below drops the key
            // instead of writing an empty array.
            String[] commentersArray = this.getLastCommenters();
            if (commentersArray != null) {
                commenters = new JSONArray();
                for (String commenter : commentersArray) {
                    commenters.put(commenter);
                }
            }
            // Serialize other properties
            obj.put(PROPERTY_GPS_SATELLITE_COUNT, this.getGpsSatelliteCount());
            // On Android's JSONObject, put with a null value removes the key, so a null launch
            // point or commenter list is omitted rather than written as null.
            obj.put(PROPERTY_LAUNCH_POINT, this.getLaunchPoint());
            obj.put(PROPERTY_COMMENT_COUNT, this.getCommentCount());
            obj.put(PROPERTY_LAST_COMMENT_TIME, dateToIso8601(this.getLastCommentTime()));
            obj.put(PROPERTY_LAST_COMMENTERS, commenters);
            obj.put(PROPERTY_FAVORITE_COUNT, this.getFavoriteCount());
            // Written under hasPlaces, the same key that parseJSON reads into hasPlaceTags.
            obj.put(PROPERTY_HAS_PLACES, this.hasPlaces());
        } catch (JSONException e) {
            HMDebugLog.d(this, "toJSON exception", e, false);
        }
        return obj;
    }

    private void parseJSON(JSONObject data) {
        this.gpsSatelliteCount = data.optInt(PROPERTY_GPS_SATELLITE_COUNT, 0);
        this.launchPoint = data.optString(PROPERTY_LAUNCH_POINT, null);
        this.commentCount = data.optInt(PROPERTY_COMMENT_COUNT, 0);
        this.lastCommentTime = iso8601ToDate(data.optString(PROPERTY_LAST_COMMENT_TIME, null));
        JSONArray commentersArray = data.optJSONArray(PROPERTY_LAST_COMMENTERS);
        if (commentersArray != null) {
            // Sized to the JSON array, with one entry per element read by index through optString.
            this.lastCommenters = new String[commentersArray.length()];
            for (int i = 0; i < this.lastCommenters.length; i++) {
                this.lastCommenters[i] = commentersArray.optString(i);
            }
        }
        this.favoriteCount = data.optInt(PROPERTY_FAVORITE_COUNT, 0);
        this.hasPlaceTags = data.optBoolean(PROPERTY_HAS_PLACES, false);
    }
}
