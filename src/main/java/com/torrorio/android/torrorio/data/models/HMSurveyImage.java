/*
 * Holds the metadata of one survey image and converts it to and from JSON. The constructor passes
 * a JSONObject to parseJSON, which fills the fields. Missing numbers are read as zero and missing
 * locations stay null. There are no setters, so after construction the values are only read
 * through the getters. toJSON writes the same keys back using the PROPERTY_ constants that
 * parseJSON reads, and toString prints that JSON. Both locations are stored as three-number
 * arrays, and the acquisition time goes through the ISO 8601 helpers of HMDataObject in both
 * directions.
 */
package com.torrorio.android.torrorio.data.models;

import android.location.Location;
import android.net.Uri;

import com.torrorio.android.torrorio.debug.HMDebugLog;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HMSurveyImage {

    /**
     * These keys are shared by toJSON and parseJSON, so renaming one changes both the output and
     * what is read back. JSON written under the old key would then no longer be read.
     */
    public static final String PROPERTY_URL = "url";
    public static final String PROPERTY_ACQUIRED_AT = "acquiredAt";
    public static final String PROPERTY_LOCATION = "location";
    public static final String PROPERTY_HOME_LOCATION = "homeLocation";
    public static final String PROPERTY_SLICE = "slice";
    public static final String PROPERTY_HEADING = "heading";
    public static final String PROPERTY_PITCH = "pitch";
    public static final String PROPERTY_ROLL = "roll";
    public static final String PROPERTY_CAMERA_EXPOSURE_COMPENSATION = "cameraExposureCompensation";
    public static final String PROPERTY_CAMERA_ISO = "cameraIso";
    public static final String PROPERTY_CAMERA_SHUTTER_SPEED = "cameraShutterSpeed";
    public static final String PROPERTY_X_VELOCITY = "xVelocity";
    public static final String PROPERTY_Y_VELOCITY = "yVelocity";
    public static final String PROPERTY_Z_VELOCITY = "zVelocity";
    public static final String PROPERTY_SIGNAL_STRENGTH = "signalStrength";
    public static final String PROPERTY_SIGNAL_QUALITY = "signalQuality";

    private Uri uri;
    private int slice;
    /**
     * Null when the JSON had no location array; toJSON then leaves the location key out.
     */
    private Location location;
    private Location homeLocation;
    private double xVelocity;
    private double yVelocity;
    private double zVelocity;
    private double signalStrength;
    private double signalQuality;
    private double heading;
    private double pitch;
    private double roll;
    private double cameraExposureCompensation;
    private double cameraShutterSpeed;
    private double cameraIso;
    private Date acquiredAt;

    /**
     * The JSON object must be non-null because parseJSON calls methods on it directly. Missing
     * keys do not throw; they fall back to defaults.
     */
    public HMSurveyImage(JSONObject json) {
        parseJSON(json);
    }

    public Uri getUri() {
        return this.uri;
    }

    public int getSlice() {
        return this.slice;
    }

    public Location getLocation() {
        return this.location;
    }

    public Location getHomeLocation() {
      return this.homeLocation;
    }

    public double getSignalStrength() {
        return this.signalStrength;
    }

    public double getSignalQuality() {
        return this.signalQuality;
    }

    public double getxVelocity() {
        return this.xVelocity;
    }

    public double getyVelocity() {
        return this.yVelocity;
    }

    public double getzVelocity() {
        return this.zVelocity;
    }

    public double getHeading() {
        return this.heading;
    }

    public double getPitch() {
        return this.pitch;
    }

    public double getRoll() {
        return this.roll;
    }

    public double getCameraExposureCompensation() {
        return this.cameraExposureCompensation;
    }

    public double getCameraIso() {
        return this.cameraIso;
    }

    public double getCameraShutterSpeed() {
        return this.cameraShutterSpeed;
    }

    public Date getAcquireTime() {
        return this.acquiredAt;
    }

    /**
     * Serialization errors are logged, and the partly filled object is still returned. Each
     * location array holds three numbers in the order latitude, longitude, altitude, which matches
     * the indices parseJSON reads; a missing location is left out.
     */
    public JSONObject toJSON() {
        // Both arrays are created up front but attached to obj only when the matching Location is
        // non-null.
        JSONObject obj = new JSONObject();
        JSONArray locationData = new JSONArray();
        JSONArray homeLocationData = new JSONArray();
        try {
          // Add location
          if (this.location != null) {
              locationData.put(this.location.getLatitude());
              locationData.put(this.location.getLongitude());
              locationData.put(this.location.getAltitude());
              obj.put(PROPERTY_LOCATION, locationData);
          }
          // Add home Location
          if (this.homeLocation != null) {
            homeLocationData.put(this.homeLocation.getLatitude());
            homeLocationData.put(this.homeLocation.getLongitude());
            homeLocationData.put(this.homeLocation.getAltitude());
            obj.put(PROPERTY_HOME_LOCATION, homeLocationData);
          }
          // A null uri is written as an empty string, so the url key is present whenever the
          // method finishes without an exception.
          obj.put(PROPERTY_URL, this.uri != null ? this.uri.toString() : "");
          obj.put(PROPERTY_SLICE, this.getSlice());
          obj.put(PROPERTY_SIGNAL_QUALITY, this.getSignalQuality());
          obj.put(PROPERTY_SIGNAL_STRENGTH, this.getSignalStrength());
          obj.put(PROPERTY_X_VELOCITY, this.getxVelocity());
          obj.put(PROPERTY_Y_VELOCITY, this.getyVelocity());
          obj.put(PROPERTY_Z_VELOCITY, this.getzVelocity());
          // Uses the counterpart of the iso8601ToDate helper that parseJSON uses, so the time is
          // stored as an ISO 8601 string.
          obj.put(PROPERTY_ACQUIRED_AT, HMDataObject.dateToIso8601(this.getAcquireTime()));
          obj.put(PROPERTY_HEADING, this.getHeading());
          obj.put(PROPERTY_PITCH, this.getPitch());
          obj.put(PROPERTY_ROLL, this.getRoll());
          obj.put(PROPERTY_CAMERA_EXPOSURE_COMPENSATION, this.getCameraExposureCompensation());
          obj.put(PROPERTY_CAMERA_ISO, this.getCameraIso());
          obj.put(PROPERTY_CAMERA_SHUTTER_SPEED, this.getCameraShutterSpeed());

        } catch (JSONException e) {
            // JSONObject.put rejects NaN and infinite doubles with a JSONException. A NaN heading,
            // for example, therefore stops the remaining puts, and every key after it is absent
            // from the result.
            HMDebugLog.d(this, "toJSON exception", e, false);
        }
        return obj;
    }

    @Override
    public String toString() {
        // Builds a fresh JSONObject on each call, so the text always reflects the current fields.
        return toJSON().toString();
    }

    private void parseJSON(JSONObject json) {
        // optString with a null fallback gives null for an absent key, so uri stays null instead
        // of being parsed.
        String url = json.optString(PROPERTY_URL, null);
        uri = url != null ? Uri.parse(url) : null;
        // Absent or non-numeric values fall back to 0. optInt truncates a fractional number, so a
        // slice of 2.7 becomes 2.
        slice = json.optInt(PROPERTY_SLICE, 0);
        heading = json.optDouble(PROPERTY_HEADING, 0.0);
        pitch = json.optDouble(PROPERTY_PITCH, 0.0);
        roll = json.optDouble(PROPERTY_ROLL, 0.0);
        cameraExposureCompensation = json.optDouble(PROPERTY_CAMERA_EXPOSURE_COMPENSATION, 0.0);
        cameraIso = json.optDouble(PROPERTY_CAMERA_ISO, 0.0);
        cameraShutterSpeed = json.optDouble(PROPERTY_CAMERA_SHUTTER_SPEED, 0.0);
        xVelocity = json.optDouble(PROPERTY_X_VELOCITY, 0.0);
        yVelocity = json.optDouble(PROPERTY_Y_VELOCITY, 0.0);
        zVelocity = json.optDouble(PROPERTY_Z_VELOCITY, 0.0);
        signalStrength = json.optDouble(PROPERTY_SIGNAL_STRENGTH, 0.0);
        signalQuality = json.optDouble(PROPERTY_SIGNAL_QUALITY, 0.0);
        // An absent acquiredAt key passes null into the HMDataObject helper.
        acquiredAt = HMDataObject.iso8601ToDate(json.optString(PROPERTY_ACQUIRED_AT, null));
        // A Location is built only when the key holds an array. Missing entries inside it read as
        // 0, so [51.5, -0.1] gives altitude 0.
        JSONArray locationData = json.optJSONArray(PROPERTY_LOCATION);
        if (locationData != null) {
            double latitude = locationData.optDouble(0, 0);
            double longitude = locationData.optDouble(1, 0);
            double altitude = locationData.optDouble(2, 0);
            // The constructor argument is the Location provider name and does not affect the
            // coordinates set below.
            this.location = new Location("location");
            this.location.setLatitude(latitude);
            this.location.setLongitude(longitude);
            this.location.setAltitude(altitude);
        }
        // Read the same way as location, into a separate Location object with its own provider
        // name.
        JSONArray homeLocationData = json.optJSONArray(PROPERTY_HOME_LOCATION);
        if (homeLocationData != null) {
          double latitude = homeLocationData.optDouble(0, 0);
          double longitude = homeLocationData.optDouble(1, 0);
          double altitude = homeLocationData.optDouble(2, 0);
          this.homeLocation = new Location("homeLocation");
          this.homeLocation.setLatitude(latitude);
          this.homeLocation.setLongitude(longitude);
          this.homeLocation.setAltitude(altitude);
        }
    }
}
