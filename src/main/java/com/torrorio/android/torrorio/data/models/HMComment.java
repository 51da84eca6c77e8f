package com.torrorio.android.torrorio.data.models;

import com.torrorio.android.torrorio.debug.HMDebugLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comment data object. Its image fields sit in the comment's own JSON object, not a nested one.
 * toJSON writes them back the same flat way, so its output parses again.
 */
public class HMComment extends HMDataObject {
    //region JSON property
    public static final String PROPERTY_WAYPOINT = "waypoint";
    public static final String PROPERTY_TOP = "top";
    public static final String PROPERTY_TEXT = "text";
    //endregion

    private String waypoint;
    private boolean top;
    private String text;
    private HMCommentImage image;

    /**
     * Implicitly constructed object with JSON string. Use to parse data received from
     * Torrorio backend server.
     *
     * @param jsonString JSON string for a HMComment object.
     */
    public HMComment(String jsonString) {
        // The base class parses the same string again for the common fields. If the string is
        // malformed, every field here keeps its default and image stays null.
        super(jsonString, HMDataType.COMMENT);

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
     * @param json JSON object for a HMComment object.
     */
    public HMComment(JSONObject json) {
        super(json, HMDataType.COMMENT);
        this.parseJSON(json);
    }

    // get ======================================================================================

    public String getWaypoint() {
        return waypoint;
    }

    public boolean isTop() {
        return top;
    }

    public String getText() {
        return text;
    }

    public HMCommentImage getImage() {
        return image;
    }

    // json ======================================================================================

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        JSONObject imageJson = null;

        if(image != null) {
            imageJson = getImage().toJSON();
        }

        try {
            // Android's JSONObject.put removes the key for a null value, so a missing waypoint or
            // text stays absent rather than being written.
            json.put(PROPERTY_WAYPOINT, getWaypoint());
            json.put(PROPERTY_TOP, isTop());
            json.put(PROPERTY_TEXT, getText());

            // Copy the image keys to the top level, because parseJSON reads the image from this
            // same object.
            if(imageJson != null) {
                Iterator<String> keys = imageJson.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    json.put(key, imageJson.get(key));
                }
            }
        } catch (JSONException e) {
            HMDebugLog.d(this, "toJSON exception", e, false);
        }

        return json;
    }

    /**
     * Initialize instance variables with JSONObject.
     * @param json JSONObject to parse.
     */
    private void parseJSON(JSONObject json) {
        waypoint = json.optString(PROPERTY_WAYPOINT, null);
        top = json.optBoolean(PROPERTY_TOP, false);
        text = json.optString(PROPERTY_TEXT, null);
        // Always built, even when no image keys are present, so image is non-null after any
        // successful parse.
        image = new HMCommentImage(json);
    }
}
