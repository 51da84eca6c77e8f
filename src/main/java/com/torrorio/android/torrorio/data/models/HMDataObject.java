package com.torrorio.android.torrorio.data.models;

import android.text.TextUtils;

import com.torrorio.android.torrorio.debug.HMDebugLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base object representation for Torrorio data model. This base class provides
 * common properties for other subclasses.
 */
public abstract class HMDataObject {
    //region JSON date pattern
    private static final String HMDatePattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    //endregion

    //region JSON property
    public static final String PROPERTY_DATA_TYPE = "dataType";
    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_CREATED_BY = "createdBy";
    public static final String PROPERTY_CREATED_AT = "createdAt";
    public static final String PROPERTY_UPDATED_AT = "updatedAt";
    //endregion

    /**
     * Local class instance variables.
     */
    protected String id;
    /**
     * Stays UNKNOWN unless parseJSON or a non-null type argument sets it.
     */
    protected HMDataType dataType = HMDataType.UNKNOWN;
    protected String createdBy;
    protected Date createdAt;
    protected Date updatedAt;

    // constructors ===============================================================================

    /**
     * Create an object with json string.
     *
     * @param jsonString JSON string for the object to create, used to construct
     *                   instance variables
     * @param type       HMDataType of this data object, pass null if unknown
     */
    public HMDataObject(String jsonString, HMDataType type) {
        try {
            final JSONObject json = new JSONObject(jsonString);
            this.parseJSON(json);

            // A non-null type overrides whatever dataType the JSON held. It is applied only after
            // a successful parse, so malformed JSON leaves dataType UNKNOWN even when a type was
            // passed.
            if (type != null) {
                this.dataType = type;
            }
        } catch (JSONException e) {
            HMDebugLog.d(HMDataObject.class, "JSON parsing exception", e, false);
        }
    }

    /**
     * Create an object with JSONObject.
     *
     * @param json JSON object for the object to create, used to construct
     *             instance variables
     * @param type HMDataType of this data object, pass null if unknown
     */
    public HMDataObject(JSONObject json, HMDataType type) {
        this.parseJSON(json);

        // A non-null type overrides the parsed dataType. With null, the parsed value stays.
        if (type != null) {
            this.dataType = type;
        }
    }

    // helpers =====================================================================================

    /**
     * Convert ISO 8601 String to Date object.
     *
     * @param iso8601 ISO 8601 String representation of a Date object, in format of
     *                yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     * @return Date object
     */
    public static Date iso8601ToDate(String iso8601) {
        // Null input, or text that does not match the pattern, yields null rather than an
        // exception.
        if (iso8601 != null) {
            // A new formatter per call, since SimpleDateFormat keeps mutable state and is not
            // thread-safe to share.
            SimpleDateFormat formatter = new SimpleDateFormat(HMDatePattern, Locale.getDefault());

            try {
                return formatter.parse(iso8601);
            } catch (ParseException e) {
                HMDebugLog.d(HMDataObject.class, "Date parse exception", e, false);
            }
        }

        return null;
    }

    /**
     * Convert Date to ISO 8601 String.
     *
     * @param date Date object to convert
     * @return ISO 8601 String representation of a Date object, in format of
     * yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     */
    public static String dateToIso8601(Date date) {
        // A null date yields null, and put then drops that key.
        String result = null;

        if (date != null) {
            SimpleDateFormat formatter = new SimpleDateFormat(HMDatePattern, Locale.getDefault());
            result = formatter.format(date);
        }

        return result;
    }

    // constructors ===============================================================================

    /**
     * Create an object with json string and unknown data type.
     */
    public HMDataObject(String jsonString) {
        this(jsonString, null);
    }

    /**
     * Create an object with JSONObject and unknown data type.
     */
    public HMDataObject(JSONObject json) {
        this(json, null);
    }

    // get =========================================================================================

    /**
     * Get object id.
     *
     * @return String id of object
     * Return null if no valid id is found
     */
    public String getId() {
        return id;
    }

    /**
     * Get creation date of object.
     *
     * @return Date of object creation
     */
    public Date getCreateTime() {
        return createdAt;
    }

    /**
     * Get creator of object.
     *
     * @return Creator of object
     */
    public String getCreator() {
        return createdBy;
    }

    /**
     * Get objects of data update time.
     *
     * @return Date of last update
     */
    public Date getUpdateTime() {
        return updatedAt;
    }

    /**
     * Get HMDataType of this instance.
     *
     * @return HMDataType of this instance.
     */
    public HMDataType getDataType() {
        return dataType;
    }

    // json ========================================================================================

    @Override
    public String toString() {
        return this.toJSON().toString();
    }

    /**
     * Get JSONObject representation of this instance.
     *
     * @return JSONObject representing current instance
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            // dataType is not written. Subclass constructors supply their type again when this
            // output is parsed back. Null values drop their keys.
            json.put(PROPERTY_ID, this.getId());
            json.put(PROPERTY_CREATED_BY, this.getCreator());
            json.put(PROPERTY_CREATED_AT, HMDataObject.dateToIso8601(this.getCreateTime()));
            json.put(PROPERTY_UPDATED_AT, HMDataObject.dateToIso8601(this.getUpdateTime()));
        } catch (JSONException e) {
            HMDebugLog.d(this, "toJSON exception", e, false);
        }

        return json;
    }

    /**
     * Private method to init the common instance variables.
     *
     * @param json JSONObject to parse and init instance variables.
     */
    private void parseJSON(JSONObject json) {
        // parse data type at first
        String typeString = json.optString(PROPERTY_DATA_TYPE);

        // A missing or empty type maps to UNKNOWN. The wire value is the constant name in lower case.
        if (TextUtils.isEmpty(typeString)) {
            this.dataType = HMDataType.UNKNOWN;
        } else {
            this.dataType = HMDataType.valueOf(typeString.toUpperCase(Locale.US));
        }

        // Fields absent from the JSON stay null. An unparsable date also becomes null.
        this.id = json.optString(PROPERTY_ID, null);
        this.createdBy = json.optString(PROPERTY_CREATED_BY, null);

        String dateString = json.optString(PROPERTY_CREATED_AT, null);
        this.createdAt = HMDataObject.iso8601ToDate(dateString);
        dateString = json.optString(PROPERTY_UPDATED_AT, null);
        this.updatedAt = HMDataObject.iso8601ToDate(dateString);
    }
}
