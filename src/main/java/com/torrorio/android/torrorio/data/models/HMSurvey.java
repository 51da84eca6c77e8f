/*
 * Turns a survey record, given as a JSON object or string, into target fields, three timestamps
 * and an array of images, and writes them back out as JSON. Each constructor first hands the JSON
 * and the SURVEY type to the base class, which reads the id, creator and dates, and then runs its
 * own parseJSON over the same JSON. toJSON adds the survey keys to the base output, converts dates
 * with the shared ISO 8601 helpers and nests each image's own JSON in an array.
 */
package com.torrorio.android.torrorio.data.models;

import com.torrorio.android.torrorio.debug.HMDebugLog;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HMSurvey extends HMDataObject {
    // JSON key constants properties
    public final static String PROPERTY_TARGET_TYPE = "targetType";
    public final static String PROPERTY_TARGET_ID = "targetId";
    public final static String PROPERTY_ACQUIRED_AT = "acquiredAt";
    public final static String PROPERTY_TOOK_OWNERSHIP_AT = "tookOwnershipAt";
    public final static String PROPERTY_LOST_OWNERSHIP_AT = "lostOwnershipAt";
    public final static String PROPERTY_IMAGES = "images";

    private String targetType;
    private String targetId;
    private Date acquiredAt;
    private Date tookOwnershipAt;
    private Date lostOwnershipAt;
    private HMSurveyImage[] images;

    /**
     * Implicitly constructed object with JSON string. Use to parse data received from
     * Torrorio backend server.
     *
     * @param jsonString JSON string for a HMSurvey object.
     */
    public HMSurvey(String jsonString) {
        super(jsonString, HMDataType.SURVEY);

        // The string is parsed a second time because the base constructor keeps only the fields it
        // reads, not its JSONObject; a malformed string is logged and leaves every survey field
        // null.
        try {
            final JSONObject json = new JSONObject(jsonString);
            this.parseJSON(json);
        } catch (JSONException e) {
            HMDebugLog.d(this, "JSON parsing exception", e, false);
        }
    }

    /**
     * Implicitly constructed object with JSONObject. Use to parse data received from
     * Torrorio backend server.
     *
     * @param json JSON object for a HMSurvey object
     */
    public HMSurvey(JSONObject json) {
        super(json, HMDataType.SURVEY);
        // Both parseJSON methods are private, so the base constructor runs its own version and
        // this one runs afterwards for the survey fields.
        this.parseJSON(json);
    }

    // get ======================================================================================

    public String getTargetType() {
        return targetType;
    }

    public String getTargetId() {
        return targetId;
    }

    public Date getAcquireTime() {
        return acquiredAt;
    }

    public Date getTookOwnershipTime() {
        return tookOwnershipAt;
    }

    public Date getLostOwnershipTime() {
        return lostOwnershipAt;
    }

    public HMSurveyImage[] getImages() {
        return images;
    }

    // json ======================================================================================

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();

        try {
            json.put(PROPERTY_TARGET_TYPE, this.getTargetType());
            json.put(PROPERTY_TARGET_ID, this.getTargetId());
            // dateToIso8601 returns null for an unset date, and org.json's put drops a key whose
            // value is null, so unset dates are left out of the output.
            json.put(PROPERTY_ACQUIRED_AT, HMDataObject.dateToIso8601(this.getAcquireTime()));
            json.put(PROPERTY_TOOK_OWNERSHIP_AT, HMDataObject.dateToIso8601(this.getTookOwnershipTime()));
            json.put(PROPERTY_LOST_OWNERSHIP_AT, HMDataObject.dateToIso8601(this.getLostOwnershipTime()));

            // A null or empty images array writes no images key, which parses back as null rather
            // than as an empty array.
            if (images != null && images.length > 0) {
                JSONArray jsonArray = new JSONArray();

                for (HMSurveyImage image : images) {
                    jsonArray.put(image.toJSON());
                }

                json.put(PROPERTY_IMAGES, jsonArray);
            }
        } catch (JSONException e) {
            HMDebugLog.d(this, "toJSON exception", e, false);
        }

        return json;
    }

    /**
     * Private method to init the survey instance variables.
     *
     * @param json JSONObject to parse and init instance variables.
     */
    private void parseJSON(JSONObject json) {
        this.targetType = json.optString(PROPERTY_TARGET_TYPE, null);
        this.targetId = json.optString(PROPERTY_TARGET_ID, null);

        // A missing date, or one that does not match the base class date pattern, is stored as
        // null.
        this.acquiredAt = HMDataObject.iso8601ToDate(json.optString(PROPERTY_ACQUIRED_AT, null));
        this.tookOwnershipAt = HMDataObject.iso8601ToDate(json.optString(PROPERTY_TOOK_OWNERSHIP_AT, null));
        this.lostOwnershipAt = HMDataObject.iso8601ToDate(json.optString(PROPERTY_LOST_OWNERSHIP_AT, null));

        JSONArray imageJsonArray = json.optJSONArray(PROPERTY_IMAGES);

        if (imageJsonArray != null && imageJsonArray.length() > 0) {
            // The array has the same length as the JSON array, so images[i] comes from element i
            // of the source.
            this.images = new HMSurveyImage[imageJsonArray.length()];

            for (int i = 0; i < imageJsonArray.length(); i++) {
                JSONObject imageJson = imageJsonArray.optJSONObject(i);
                images[i] = new HMSurveyImage(imageJson);
            }
        }
    }
}
