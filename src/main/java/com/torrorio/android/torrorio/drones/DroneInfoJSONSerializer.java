/*
 * Converts a DroneInfo to a flat JSONObject and back for transport as text. toJSON lifts the
 * fields of the nested orientation, SD card, gimbal and camera exposure objects into top-level
 * keys, and fromJSON rebuilds those nested objects from the same keys. fromJSON uses opt readers,
 * so missing keys take defaults: 0, false, or -1 for the camera and RC values. Obstruction entries
 * travel as an array of JSON strings under "sensorInfo": obstructionInfoToJSON writes each one,
 * obstructionInfoFromJSON reads it back, and the two direction switches exchange directions as
 * names. fromJSONString parses the text first and returns null when it is not a JSON object.
 */
package com.torrorio.android.torrorio.drones;

import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.drones.nano.DroneInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class DroneInfoJSONSerializer {
    /**
     * No instances; every member is static.
     */
    private DroneInfoJSONSerializer() {

    }

    /**
     * droneInfo and its orientation, sdCardInfo, cameraOrientation and cameraExposureParameters
     * must be non-null, since only JSONException is caught. JSONObject.put rejects NaN and
     * infinite doubles with that exception, so filling stops at the first such value. For example,
     * a NaN yaw returns an object holding only the keys latitude through roll.
     */
    public static JSONObject toJSON(DroneInfo droneInfo) {
        JSONObject droneInfoJSON = new JSONObject();
        try {
            droneInfoJSON.put("latitude", droneInfo.latitude);
            droneInfoJSON.put("longitude", droneInfo.longitude);
            droneInfoJSON.put("altitudeFromTakeoff", droneInfo.altitudeFromTakeoff);
            droneInfoJSON.put("pitch", droneInfo.orientation.pitch);
            droneInfoJSON.put("roll", droneInfo.orientation.roll);
            droneInfoJSON.put("yaw", droneInfo.orientation.yaw);
            droneInfoJSON.put("velocityX", droneInfo.velocityX);
            droneInfoJSON.put("velocityY", droneInfo.velocityY);
            droneInfoJSON.put("velocityZ", droneInfo.velocityZ);
            droneInfoJSON.put("speed", droneInfo.speed);
            droneInfoJSON.put("groundSpeed", droneInfo.groundSpeed);
            droneInfoJSON.put("batteryLevel", droneInfo.batteryLevel);
            droneInfoJSON.put("sdCardFreeSpace", droneInfo.sdCardInfo.freeSpace);
            droneInfoJSON.put("sdCardTotalSpace", droneInfo.sdCardInfo.totalSpace);
            droneInfoJSON.put("sdCardHasSDCard", droneInfo.sdCardInfo.hasSDCard);
            droneInfoJSON.put("homeLatitude", droneInfo.homeLatitude);
            droneInfoJSON.put("homeLongitude", droneInfo.homeLongitude);
            droneInfoJSON.put("homeAltitude", droneInfo.homeAltitude);
            droneInfoJSON.put("takeoffAltitude", droneInfo.takeoffAltitude);
            droneInfoJSON.put("takeoffLatitude", droneInfo.takeoffLatitude);
            droneInfoJSON.put("takeoffLongitude", droneInfo.takeoffLongitude);
            droneInfoJSON.put("gpsSatelliteCount", droneInfo.gpsSatelliteCount);
            droneInfoJSON.put("gimbalPitch", droneInfo.cameraOrientation.pitch);
            droneInfoJSON.put("gimbalRoll", droneInfo.cameraOrientation.roll);
            droneInfoJSON.put("gimbalYaw", droneInfo.cameraOrientation.yaw);
            droneInfoJSON.put("cameraCaptureTime", droneInfo.cameraCaptureTime);
            droneInfoJSON.put("droneInfoMismatch", droneInfo.droneInfoMismatch);
            droneInfoJSON.put("isFlying", droneInfo.isFlying);
            droneInfoJSON.put("isFailSafe", droneInfo.isFailSafe);
            droneInfoJSON.put("isMaxHeightReached", droneInfo.isMaxHeightReached);
            droneInfoJSON.put("isIMUReady", droneInfo.isIMUReady);
            droneInfoJSON.put("isFlyingHome", droneInfo.isFlyingHome);
            droneInfoJSON.put("noFlyStatus", droneInfo.noFlyStatus);
            droneInfoJSON.put("hasCompassError", droneInfo.hasCompassError);
            // Each obstruction is stored as the text of its JSON object rather than as a nested
            // object, and the key is left out entirely when the array is null. fromJSON reads this
            // string form back.
            if (droneInfo.sensorObstructionInfos != null) {
                String[] sensorObstructionInfoStrings = new String[droneInfo.sensorObstructionInfos.length];
                for (int i=0; i < droneInfo.sensorObstructionInfos.length; i++) {
                    sensorObstructionInfoStrings[i] = DroneInfoJSONSerializer.obstructionInfoToJSON(droneInfo.sensorObstructionInfos[i]).toString();
                }
                droneInfoJSON.put("sensorInfo", new JSONArray(Arrays.asList(sensorObstructionInfoStrings)));
            }
            droneInfoJSON.put("cameraParameterAperture", droneInfo.cameraExposureParameters.aperture);
            droneInfoJSON.put("cameraParameterExposureCompensation", droneInfo.cameraExposureParameters.exposureCompensation);
            droneInfoJSON.put("cameraParameterIso", droneInfo.cameraExposureParameters.iso);
            droneInfoJSON.put("cameraParameterShutterSpeed", droneInfo.cameraExposureParameters.shutterSpeed);
            droneInfoJSON.put("rcSignalQuality", droneInfo.rcSignalQuality);
            droneInfoJSON.put("rcSignalStrength", droneInfo.rcSignalStrength);
        } catch (JSONException e) {
            // Logged at debug level only; the caller still receives the partly filled object.
            HMDebugLog.d(DroneInfoJSONSerializer.class, "toJSON exception", e, false);
        }
        return droneInfoJSON;
    }


    /**
     * Returns the compact text of toJSON's result, so the same preconditions and the same partial
     * output on failure apply.
     */
    public static String toJSONString(DroneInfo droneInfo) {
        return toJSON(droneInfo).toString();
    }

    /**
     * Every scalar is read with an opt method, so a missing key, or one whose value cannot be
     * coerced, yields the default instead of throwing; a numeric string such as "12.5" is coerced
     * to 12.5. JSONException can arise only from the sensorInfo elements below.
     */
    public static DroneInfo fromJSON(JSONObject jsonObject) {
        DroneInfo droneInfo = new DroneInfo();
        try {
            droneInfo.latitude = jsonObject.optDouble("latitude", 0);
            droneInfo.longitude = jsonObject.optDouble("longitude", 0);
            droneInfo.approximateLatitude = jsonObject.optDouble("approximateLatitude", 0);
            droneInfo.approximateLongitude = jsonObject.optDouble("approximateLongitude", 0);
            droneInfo.altitudeFromTakeoff = jsonObject.optDouble("altitudeFromTakeoff", 0);
            droneInfo.orientation = new DroneInfo.Orientation();
            droneInfo.orientation.pitch = jsonObject.optDouble("pitch", 0);
            droneInfo.orientation.roll = jsonObject.optDouble("roll", 0);
            droneInfo.orientation.yaw = jsonObject.optDouble("yaw", 0);
            droneInfo.velocityX = jsonObject.optDouble("velocityX", 0);
            droneInfo.velocityY = jsonObject.optDouble("velocityY", 0);
            droneInfo.velocityZ = jsonObject.optDouble("velocityZ", 0);
            droneInfo.speed = jsonObject.optDouble("speed", 0);
            droneInfo.groundSpeed = jsonObject.optDouble("groundSpeed", 0);
            // optInt truncates a fractional number, so a batteryLevel of 87.9 reads as 87.
            droneInfo.batteryLevel = jsonObject.optInt("batteryLevel", 0);
            droneInfo.sdCardInfo = new DroneInfo.SDCardInfo();
            droneInfo.sdCardInfo.freeSpace = jsonObject.optInt("sdCardFreeSpace", 0);
            droneInfo.sdCardInfo.totalSpace = jsonObject.optInt("sdCardTotalSpace", 0);
            droneInfo.sdCardInfo.hasSDCard = jsonObject.optBoolean("sdCardHasSDCard", false);
            droneInfo.homeLatitude = jsonObject.optDouble("homeLatitude", 0);
            droneInfo.homeLongitude = jsonObject.optDouble("homeLongitude", 0);
            droneInfo.homeAltitude = jsonObject.optDouble("homeAltitude", 0.0);
            droneInfo.takeoffLatitude = jsonObject.optDouble("takeoffLatitude", 0.0);
            droneInfo.takeoffLongitude = jsonObject.optDouble("takeoffLongitude", 0.0);
            droneInfo.takeoffAltitude = jsonObject.optDouble("takeoffAltitude", 0.0);
            droneInfo.gpsSatelliteCount = jsonObject.optDouble("gpsSatelliteCount", 0);
            droneInfo.cameraOrientation = new DroneInfo.Orientation();
            droneInfo.cameraOrientation.pitch = jsonObject.optDouble("gimbalPitch", 0);
            droneInfo.cameraOrientation.roll = jsonObject.optDouble("gimbalRoll", 0);
            droneInfo.cameraOrientation.yaw = jsonObject.optDouble("gimbalYaw", 0);
            droneInfo.cameraCaptureTime = jsonObject.optLong("cameraCaptureTime", 0);
            droneInfo.droneInfoMismatch = jsonObject.optBoolean("droneInfoMismatch", false);
            droneInfo.isFlying = jsonObject.optBoolean("isFlying", false);
            droneInfo.isFailSafe = jsonObject.optBoolean("isFailSafe", false);
            droneInfo.isMaxHeightReached = jsonObject.optBoolean("isMaxHeightReached", false);
            droneInfo.isIMUReady = jsonObject.optBoolean("isIMUReady", false);
            droneInfo.isFlyingHome = jsonObject.optBoolean("isFlyingHome", false);
            droneInfo.noFlyStatus = jsonObject.optInt("noFlyStatus", 0);
            droneInfo.hasCompassError = jsonObject.optBoolean("hasCompassError", false);
            // optJSONArray gives null when the key is missing or is not an array, and then
            // sensorObstructionInfos keeps whatever new DroneInfo() set.
            JSONArray sensorObstructionInfoStrings = jsonObject.optJSONArray("sensorInfo");
            if (sensorObstructionInfoStrings != null) {
                DroneInfo.ObstructionInfo[] sensorObstructionInfos = new DroneInfo.ObstructionInfo[sensorObstructionInfoStrings.length()];
                for (int i=0; i < sensorObstructionInfoStrings.length(); i++) {
                    // Each element is taken as text and parsed as a JSON object. A malformed
                    // element, or a missing cellX or cellY, throws JSONException, which jumps to
                    // the catch below. In that case cameraExposureParameters is never created and
                    // the RC fields keep their constructor values.
                    sensorObstructionInfos[i] = DroneInfoJSONSerializer.obstructionInfoFromJSON(new JSONObject(sensorObstructionInfoStrings.getString(i)));
                }
                droneInfo.sensorObstructionInfos = sensorObstructionInfos;
            }
            droneInfo.cameraExposureParameters = new DroneInfo.CameraExposureParameters();
            // A missing camera value reads as -1, the value DjiPhantom3Pro gives an unknown one.
            droneInfo.cameraExposureParameters.aperture = jsonObject.optDouble("cameraParameterAperture", -1);
            droneInfo.cameraExposureParameters.exposureCompensation = jsonObject.optDouble("cameraParameterExposureCompensation", -1);
            droneInfo.cameraExposureParameters.iso = jsonObject.optDouble("cameraParameterIso", -1);
            droneInfo.cameraExposureParameters.shutterSpeed = jsonObject.optDouble("cameraParameterShutterSpeed", -1);
            droneInfo.rcSignalQuality = jsonObject.optDouble("rcSignalQuality", -1);
            droneInfo.rcSignalStrength = jsonObject.optDouble("rcSignalStrength", -1);
        } catch (JSONException e) {
            // Parsing stops at the first JSONException, and the partly filled DroneInfo is still
            // returned.
            HMDebugLog.d(DroneInfo.class, "parseJSON exception", e, false);
        }
        return droneInfo;
    }

    /**
     * Returns null only when the text does not parse as a JSON object. A NumberFormatException
     * from an obstruction value is caught neither here nor in fromJSON, so it reaches the caller.
     */
    public static DroneInfo fromJSONString(String jsonString) {
        DroneInfo droneInfo = null;
        try {
            droneInfo = DroneInfoJSONSerializer.fromJSON(new JSONObject(jsonString));
        } catch (JSONException e) {
            HMDebugLog.d(DroneInfoJSONSerializer.class, "JSON string parsing excemption", e, false);
        }
        return droneInfo;
    }

    private static JSONObject obstructionInfoToJSON(DroneInfo.ObstructionInfo obstructionInfo) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // NaN floats are written as -1.0 because JSONObject.put refuses NaN. The ternary widens
        // the float to double, so 2.5f is written as 2.5.
        jsonObject.put("distance", Float.isNaN(obstructionInfo.distance) ? -1.0 : obstructionInfo.distance);
        jsonObject.put("timeToImpact", Float.isNaN(obstructionInfo.timeToImpact) ? -1.0 : obstructionInfo.timeToImpact);
        jsonObject.put("height", Float.isNaN(obstructionInfo.height) ? -1.0 : obstructionInfo.height);
        jsonObject.put("cellX", obstructionInfo.cellX);
        jsonObject.put("cellY", obstructionInfo.cellY);
        // A code outside 0 to 6 becomes null, which put treats as removing the key, so no
        // direction is written.
        jsonObject.put("direction", DroneInfoJSONSerializer.relativeDirection3DToString(obstructionInfo.direction));
        return jsonObject;

    }

    /**
     * Reverses obstructionInfoToJSON. Any negative value turns back into NaN, not only the -1.0
     * written for NaN, so -1.0 round-trips to NaN and a stored -0.5 also becomes NaN.
     */
    private static DroneInfo.ObstructionInfo obstructionInfoFromJSON(JSONObject jsonObject) throws JSONException {
        DroneInfo.ObstructionInfo obstructionInfo = new DroneInfo.ObstructionInfo();
        // Float.parseFloat throws NumberFormatException when the key is missing or not numeric.
        // That is not a JSONException, so fromJSON's catch does not stop it.
        obstructionInfo.distance = Float.parseFloat(jsonObject.optString("distance"));
        if (obstructionInfo.distance < 0) {
            obstructionInfo.distance = Float.NaN;
        }
        obstructionInfo.timeToImpact = Float.parseFloat(jsonObject.optString("timeToImpact"));
        if (obstructionInfo.timeToImpact < 0) {
            obstructionInfo.timeToImpact = Float.NaN;
        }
        obstructionInfo.height = Float.parseFloat(jsonObject.optString("height"));
        if (obstructionInfo.height < 0) {
            obstructionInfo.height = Float.NaN;
        }
        // A missing direction, or a name that matches no case, gives 0.
        obstructionInfo.direction = relativeDirection3DFromString(jsonObject.optString("direction"));
        // getInt throws JSONException when cellX or cellY is missing or not numeric, which aborts
        // the rest of fromJSON.
        obstructionInfo.cellX = jsonObject.getInt("cellX");
        obstructionInfo.cellY = jsonObject.getInt("cellY");
        return obstructionInfo;
    }

    /**
     * Codes 0 to 6 map to the names below; any other code returns null.
     */
    private static String relativeDirection3DToString(int relativeDirection3D) {
        String relativeDirection3DStr = null;
        switch(relativeDirection3D) {
            case 0:
                relativeDirection3DStr = "NONE";
                break;
            case 1:
                relativeDirection3DStr = "LEFT";
                break;
            case 2:
                relativeDirection3DStr = "RIGHT";
                break;
            case 3:
                relativeDirection3DStr = "FORWARD";
                break;
            case 4:
                relativeDirection3DStr = "BACKWARD";
                break;
            case 5:
                relativeDirection3DStr = "UP";
                break;
            case 6:
                relativeDirection3DStr = "DOWN";
                break;
        }
        return relativeDirection3DStr;
    }

    private static int relativeDirection3DFromString(String relativeDirection3DStr) {
        // Unknown strings map to 0 (NONE)
        int relativeDirection3D = 0;
        // The names mirror relativeDirection3DToString and are matched case-sensitively, so "left"
        // reads as 0.
        switch(relativeDirection3DStr) {
            case "NONE":
                relativeDirection3D = 0;
                break;
            case "LEFT":
                relativeDirection3D = 1;
                break;
            case "RIGHT":
                relativeDirection3D = 2;
                break;
            case "FORWARD":
                relativeDirection3D = 3;
                break;
            case "BACKWARD":
                relativeDirection3D = 4;
                break;
            case "UP":
                relativeDirection3D = 5;
                break;
            case "DOWN":
                relativeDirection3D = 6;
                break;
        }
        return relativeDirection3D;
    }
}
