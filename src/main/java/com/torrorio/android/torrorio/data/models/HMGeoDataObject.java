package com.torrorio.android.torrorio.data.models;

import android.location.Location;

import com.torrorio.android.torrorio.debug.HMDebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base object representation for Torrorio data model. This base class provides
 * geo location related properties for other subclasses.
 */
public abstract class HMGeoDataObject extends HMDataObject {
    //region JSON property
    public static final String PROPERTY_LOCATION = "location";
    //endregion

    /**
     * Local class instance variables.
     */
    private Location location;

    // constructors ===============================================================================

    /**
     * Create an object with json string.
     *
     * @param jsonString JSON string for the object to create, used to construct
     *                   instance variables
     */
    public HMGeoDataObject(String jsonString) {
        this(jsonString, null);
    }

    /**
     * Create an object with json string.
     *
     * @param jsonString JSON string for the object to create, used to construct
     *                   instance variables
     * @param type       HMDataType of this data object, pass null if unknown
     */
    public HMGeoDataObject(String jsonString, HMDataType type) {
        // super parses the string too, and it is parsed a second time here for the location. On
        // malformed JSON both parses fail and location stays null.
        super(jsonString, type);

        try {
            final JSONObject json = new JSONObject(jsonString);
            this.parseJSON(json);
        } catch (JSONException e) {
            HMDebugLog.d(this, "JSON parsing exception", e, false);
        }
    }

    /**
     * Create an object with JSONObject.
     *
     * @param json JSON object for the object to create, used to construct
     *             instance variables
     */
    public HMGeoDataObject(JSONObject json) {
        this(json, null);
    }

    /**
     * Create an object with JSONObject.
     *
     * @param json JSON object for the object to create, used to construct
     *             instance variables
     * @param type HMDataType of this data object, pass null if unknown
     */
    public HMGeoDataObject(JSONObject json, HMDataType type) {
        super(json, type);
        this.parseJSON(json);
    }

    // get =========================================================================================

    /**
     * Get location of object.
     *
     * @return Location of object
     */
    public Location getLocation() {
        return location;
    }

    // json =======================================================================================

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        JSONArray location = new JSONArray();

        try {
            if (this.getLocation() != null) {
                // JSONArray.put rejects NaN and infinite doubles. The catch then leaves the
                // location key out entirely.
                location.put(getLocation().getLatitude());
                location.put(getLocation().getLongitude());
                location.put(getLocation().getAltitude());

                json.put(PROPERTY_LOCATION, location);
            }
        } catch (JSONException e) {
            HMDebugLog.d(this, "toJSON exception", e, false);
        }

        return json;
    }

    /**
     * Private method to init the location from a [latitude, longitude, altitude] array.
     *
     * @param json JSONObject to parse and init instance variables.
     */
    private void parseJSON(JSONObject json) {
        // Expected order is [latitude, longitude, altitude].
        JSONArray position = json.optJSONArray(PROPERTY_LOCATION);

        // Without the array, location stays null. A short array or non-numeric element gives 0.0
        // for that coordinate; for example, [10.5, 20.1] yields altitude 0.
        if (position != null) {
            double latitude = position.optDouble(0, 0.0);
            double longitude = position.optDouble(1, 0.0);
            double altitude = position.optDouble(2, 0.0);

            // Built with an empty provider name; only the coordinates are set.
            this.location = new Location("");
            this.location.setLatitude(latitude);
            this.location.setLongitude(longitude);
            this.location.setAltitude(altitude);
        }
    }
}
