/*
 * Converts CapturedPlace messages to and from org.json objects, handing each captured tile to
 * CapturedTileJSONSerializer. Writing refuses a place whose visible-tile or capture-tile array is
 * null or empty: it logs the place id and name and yields null, which toJSONString turns into an
 * empty string. Reading never throws; missing keys fall back to opt defaults, and a malformed
 * element stops reading, is logged, and leaves a partly filled place. The key names, including the
 * two snake_case height keys, must match on both sides for a round trip.
 */
package com.torrorio.android.torrorio.ui.hud.gameplay;

import com.torrorio.android.torrorio.HMLogger;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.ui.hud.gameplay.nano.CapturedPlace;
import com.torrorio.android.torrorio.ui.hud.gameplay.nano.CapturedTile;
import com.torrorio.android.torrorio.utils.HMDebugUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CapturedPlaceJSONSerializer {
    private CapturedPlaceJSONSerializer() {
    }

    public static JSONObject toJSON(CapturedPlace place) {
        JSONObject json = null;
        // The visible-tile check comes first, so when both arrays are empty only the visible-tile
        // message is logged.
        if (place.visibleTileCaptured == null || place.visibleTileCaptured.length == 0) {
            HMLogger.writeStringToLog(CapturedPlaceJSONSerializer.class.toString(), "toString called for id = " + place.placeId + ", name = " + place.placeName + " when VisibleTileCaptured is null/empty.");
        } else if (place.captureTileCaptured == null || place.captureTileCaptured.length == 0) {
            HMLogger.writeStringToLog(CapturedPlaceJSONSerializer.class.toString(), "toString called for id = " + place.placeId + ", name = " + place.placeName + " when CaptureTileCaptured is null/empty.");
        } else {
            json = new JSONObject();
            // Any JSONException inside this block discards the partly built object, so callers see
            // either a complete object or null.
            try {
                json.put("placeId", place.placeId);
                json.put("placeName", place.placeName);
                json.put("buildingId", place.buildingId);
                json.put("absolute_height_max", place.absoluteHeightMax);
                json.put("height_max", place.heightMax);
                json.put("latitude", place.latitude);
                json.put("longitude", place.longitude);
                JSONArray visibleTileArr = new JSONArray();
                for (float flVisibleTile : place.visibleTileCaptured) {
                    visibleTileArr.put(flVisibleTile);
                }
                json.put("visibleTiles", visibleTileArr);
                JSONArray captureTileArr = new JSONArray();
                for (boolean captureTile : place.captureTileCaptured) {
                    captureTileArr.put(captureTile);
                }
                json.put("captureTiles", captureTileArr);
                JSONArray jsonCapturedTiles = new JSONArray();
                // Each tile becomes a nested object produced by CapturedTileJSONSerializer, kept
                // in array order.
                for (CapturedTile capturedTile : place.capturedTiles) {
                    jsonCapturedTiles.put(CapturedTileJSONSerializer.toJSON(capturedTile));
                }
                json.put("tiles", jsonCapturedTiles);
            } catch (JSONException e) {
                HMDebugLog.d(CapturedPlaceJSONSerializer.class, HMDebugUtils.getStackTrace(e));
                json = null;
            }
        }
        return json;
    }

    public static String toJSONString(CapturedPlace place) {
        JSONObject json = toJSON(place);
        return json == null ? "" : json.toString();
    }

    public static CapturedPlace fromJSON(JSONObject json) {
        CapturedPlace place = new CapturedPlace();
        try {
            // optString yields an empty string for a missing key, matching the defaults set by
            // clear().
            place.placeId = json.optString("placeId");
            place.placeName = json.optString("placeName");
            place.buildingId = json.optString("buildingId");
            // optDouble yields NaN for a missing key, so a place read without coordinates holds
            // NaN instead of the 0.0 its constructor set.
            place.latitude = json.optDouble("latitude");
            place.longitude = json.optDouble("longitude");
            place.absoluteHeightMax = json.optDouble("absolute_height_max");
            place.heightMax = json.optDouble("height_max");
            JSONArray visibleTileArr = json.optJSONArray("visibleTiles");
            // A missing array keeps the empty array from the constructor rather than null.
            if (visibleTileArr != null) {
                place.visibleTileCaptured = new float[visibleTileArr.length()];
                for (int tileIndex = 0; tileIndex < visibleTileArr.length(); tileIndex++) {
                    // Each JSON number is narrowed to float; an element that is not a number
                    // throws and ends reading here, leaving later slots at 0 and the remaining
                    // arrays unread.
                    place.visibleTileCaptured[tileIndex] = (float) visibleTileArr.getDouble(tileIndex);
                }
            }
            JSONArray captureTileArr = json.optJSONArray("captureTiles");
            if (captureTileArr != null) {
                place.captureTileCaptured = new boolean[captureTileArr.length()];
                for (int tileIndex = 0; tileIndex < captureTileArr.length(); tileIndex++) {
                    place.captureTileCaptured[tileIndex] = captureTileArr.getBoolean(tileIndex);
                }
            }
            JSONArray jsonCapturedTiles = json.optJSONArray("tiles");
            if (jsonCapturedTiles != null) {
                place.capturedTiles = new CapturedTile[jsonCapturedTiles.length()];
                for (int tileIndex = 0; tileIndex < jsonCapturedTiles.length(); tileIndex++) {
                    place.capturedTiles[tileIndex] = CapturedTileJSONSerializer.fromJSON(jsonCapturedTiles.getJSONObject(tileIndex));
                }
            }
        } catch (JSONException e) {
            // The exception is only logged; the place returned still carries whatever fields were
            // read before it.
            HMDebugLog.d(CapturedPlace.class, HMDebugUtils.getStackTrace(e));
        }
        return place;
    }
}
