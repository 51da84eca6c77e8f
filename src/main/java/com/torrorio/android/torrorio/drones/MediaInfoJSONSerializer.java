/*
 * Converts MediaInfo to and from JSON under the keys name, drone (the camera serial number),
 * downloaded and droneInfo. droneInfo is stored as a string produced by DroneInfoJSONSerializer,
 * not as a nested object. A JSONException while writing is logged, and the object is returned with
 * whatever keys were put before the failure. Parsing from a string returns null when the text is
 * not valid JSON.
 */
package com.torrorio.android.torrorio.drones;

import android.text.TextUtils;

import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.drones.nano.MediaInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfoJSONSerializer {

    private MediaInfoJSONSerializer() {}

    public static JSONObject toJSON(MediaInfo mediaInfo) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("name", mediaInfo.name);
            jsonObject.put("drone", mediaInfo.cameraSerialNumber);
            jsonObject.put("downloaded", mediaInfo.downloaded);
            // A null droneInfo is written as an empty string, which fromJSON reads back as absent
            // and so leaves the field unset.
            jsonObject.put("droneInfo", mediaInfo.droneInfo != null ? DroneInfoJSONSerializer.toJSONString(mediaInfo.droneInfo) : "");
        } catch (JSONException e) {
            HMDebugLog.d(MediaInfoJSONSerializer.class, "JSON exception "+e);
        }

        return jsonObject;
    }

    public static String toJSONString(MediaInfo mediaInfo) {
        return toJSON(mediaInfo).toString();
    }

    public static MediaInfo fromJSON(JSONObject jsonObject) {
        MediaInfo mediaInfo = new MediaInfo();

        // optString yields "" for a missing key, so a missing name comes back empty rather than
        // null, and a missing downloaded flag reads as false.
        mediaInfo.name = jsonObject.optString("name");
        mediaInfo.cameraSerialNumber = jsonObject.optString("drone");
        mediaInfo.downloaded = jsonObject.optBoolean("downloaded");
        String droneInfoString = jsonObject.optString("droneInfo");
        if (!TextUtils.isEmpty(droneInfoString)) {
            mediaInfo.droneInfo = DroneInfoJSONSerializer.fromJSONString(droneInfoString);
        }

        return mediaInfo;
    }

    public static MediaInfo fromJSONString(String mediaInfoString) {
        MediaInfo mediaInfo = null;

        try {
            // Malformed text throws JSONException here, and the method then returns null.
            JSONObject jsonObject = new JSONObject(mediaInfoString);
            mediaInfo = fromJSON(jsonObject);
        } catch (JSONException e) {
            HMDebugLog.d(MediaInfoJSONSerializer.class, "JSON string parsing excemption", e, false);
        }

        return mediaInfo;
    }
}
