package com.torrorio.android.torrorio.data.models;

import android.net.Uri;

import com.torrorio.android.torrorio.debug.HMDebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image metadata attached to a comment. It is read from, and written into, the comment's own JSON
 * object.
 */
public class HMCommentImage {
    //region JSON property
    public static final String PROPERTY_IMAGE = "image";
    public static final String PROPERTY_HEADING = "heading";
    public static final String PROPERTY_PITCH = "pitch";
    public static final String PROPERTY_ROLL = "roll";
    public static final String PROPERTY_CAMERA_EXPOSURE_COMPENSATION = "cameraExposureCompensation";
    public static final String PROPERTY_CAMERA_ISO = "cameraIso";
    public static final String PROPERTY_CAMERA_SHUTTER_SPEED = "cameraShutterSpeed";
    //endregion

    private Uri uri;
    private double heading;
    private double pitch;
    private double roll;
    private double cameraExposureCompensation;
    private double cameraIso;
    private double cameraShutterSpeed;

    /**
     * Implicitly constructed object with JSONObject. Use to parse data received from
     * Torrorio backend server.
     *
     * @param json JSONObject to parse.
     */
    public HMCommentImage(JSONObject json) {
        this.parseJSON(json);
    }

    // get ======================================================================================

    public Uri getUri() {
        return uri;
    }

    public double getHeading() {
        return heading;
    }

    public double getPitch() {
        return pitch;
    }

    public double getRoll() {
        return roll;
    }

    public double getCameraExposureCompensation() {
        return cameraExposureCompensation;
    }

    public double getCameraIso() {
        return cameraIso;
    }

    public double getCameraShutterSpeed() {
        return cameraShutterSpeed;
    }

    // json ======================================================================================

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            // Every key is always written except the image, which is left out for a null uri so
            // that it parses back as null.
            if (uri != null) {
                json.put(PROPERTY_IMAGE, uri.toString());
            }
            // JSONObject.put rejects NaN and infinite doubles with JSONException. The catch then
            // skips every key after the failing one.
            json.put(PROPERTY_HEADING, getHeading());
            json.put(PROPERTY_PITCH, getPitch());
            json.put(PROPERTY_ROLL, getRoll());
            json.put(PROPERTY_CAMERA_EXPOSURE_COMPENSATION, getCameraExposureCompensation());
            json.put(PROPERTY_CAMERA_ISO, getCameraIso());
            json.put(PROPERTY_CAMERA_SHUTTER_SPEED, getCameraShutterSpeed());
        } catch (JSONException e) {
            HMDebugLog.d(this, "toJSON exception", e, false);
        }

        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    /**
     * Initialize instance variables with JSONObject.
     * @param json JSONObject to parse.
     */
    private void parseJSON(JSONObject json) {
        // an entry without an image leaves the uri null
        String imageString = json.optString(PROPERTY_IMAGE, null);
        uri = imageString != null ? Uri.parse(imageString) : null;
        // A missing or non-numeric value reads as 0.0, so a real zero cannot be told apart from an
        // absent reading.
        heading = json.optDouble(PROPERTY_HEADING, 0.0);
        pitch = json.optDouble(PROPERTY_PITCH, 0.0);
        roll = json.optDouble(PROPERTY_ROLL, 0.0);
        cameraExposureCompensation = json.optDouble(PROPERTY_CAMERA_EXPOSURE_COMPENSATION, 0.0);
        cameraIso = json.optDouble(PROPERTY_CAMERA_ISO, 0.0);
        cameraShutterSpeed = json.optDouble(PROPERTY_CAMERA_SHUTTER_SPEED, 0.0);
    }
}
