/*
 * Converts a CapturedTile to and from JSON, delegating droneInfo to DroneInfoJSONSerializer.
 * toJSON writes uploadUrl only when it is set. fromJSON reads index, droneInfo, imageFilePath and
 * timeAcquired with get calls that throw on a missing or mistyped key, so the first such key stops
 * reading and is logged, and the tile comes back with only the fields read before it.
 */
package com.torrorio.android.torrorio.ui.hud.gameplay;

import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.drones.DroneInfoJSONSerializer;
import com.torrorio.android.torrorio.ui.hud.gameplay.nano.CapturedTile;
import com.torrorio.android.torrorio.utils.HMDebugUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CapturedTileJSONSerializer {
    private CapturedTileJSONSerializer() {
    }

    public static JSONObject toJSON(CapturedTile tile) {
        JSONObject json = new JSONObject();
        try {
            json.put("index", tile.index);
            json.put("droneInfo", DroneInfoJSONSerializer.toJSON(tile.droneInfo));
            json.put("imageFilePath", tile.imageFilePath);
            json.put("timeAcquired", tile.timeAcquired);
            if (tile.uploadUrl != null) json.put("uploadUrl",tile.uploadUrl);
        } catch (JSONException e) {
            HMDebugLog.d(CapturedTileJSONSerializer.class, HMDebugUtils.getStackTrace(e));
        }
        return json;
    }

    public static CapturedTile fromJSON(JSONObject json) {
        CapturedTile tile = new CapturedTile();
        try {
            tile.index = json.getInt("index");
            tile.droneInfo = DroneInfoJSONSerializer.fromJSON(json.getJSONObject("droneInfo"));
            tile.imageFilePath = json.getString("imageFilePath");
            tile.timeAcquired = json.getString("timeAcquired");
            // optString gives an empty string when the key is absent, so a tile saved without
            // uploadUrl reads back with "" rather than null.
            tile.uploadUrl = json.optString("uploadUrl");
        } catch (JSONException e) {
            HMDebugLog.d(CapturedTileJSONSerializer.class, HMDebugUtils.getStackTrace(e));
        }
        return tile;
    }
}
