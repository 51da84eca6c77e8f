/*
 * Builds Google Places request parameters as a JSONObject and sends them through
 * Client.googlePlaceProxy, which reports results through the completion handler. Three requests
 * are offered: nearby search, autocomplete and place details. Each one returns early, without
 * calling the handler, when its key input is empty.
 */
package com.torrorio.android.torrorio.utils;

import android.util.Log;

import com.drew.lang.StringUtil;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.data.Client;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleUtils {

    private static final String TAG = "GoogleUtils";

    /**
     * Place type names that callers can pass as placeTypes to nearbyPlaces; nothing in this class
     * reads them.
     */
    public static final String[] DEFAULT_PLACE_TYPES =  {
            "airport", "amusement_park", "aquarium", "bank", "bowling_alley", "bus_station",
            "campground", "car_dealer", "car_rental", "car_wash", "casino", "cemetery", "church",
            "city_hall", "embassy", "establishment", "grocery_or_supermarket", "gym",
            "hindu_temple", "hospital", "lodging", "local_government_office", "mosque",
            "museum", "night_club", "park", "parking", "place_of_worship", "police",
            "post_office", "rv_park", "school", "stadium", "storage", "subway_station",
            "synagogue", "taxi_stand", "train_station", "zoo"
    };

    static public void nearbyPlaces(LatLng location, float radius, String[] placeTypes, String rankBy, Client.SocketEventCallBack completionHandler) {
        if (null == rankBy) {
            rankBy = "distance";
        }


        JSONObject params = new JSONObject();
        try {
            // Location is sent as "lat,lng" text. Radius is added only when positive, and types
            // only when some are given; for example, {"park","zoo"} becomes "park|zoo".
            params.put("location", location.getLatitude() + "," + location.getLongitude());
            if (radius > 0.0f)
            params.put("radius", radius);
            params.put("rankBy", rankBy);
            if (placeTypes != null && placeTypes.length > 0) {
                params.put("types", StringUtil.join(placeTypes, "|"));
            }
        } catch(JSONException e) {
            Application.rollbarError(TAG, "nearbyPlaces exception", e);
        }

        // params is empty only if the first put failed, and in that case no request is sent.
        if (params.length() > 0) {

            Client.getInstance().googlePlaceProxy(completionHandler, "/maps/api/place/search/json", params);
        }

    }

    static public void autoCompletePlaceName(String input, LatLng location, float radius, Client.SocketEventCallBack completionHandler) {
        // Empty input returns without a request and without a callback.
        if (input.length() <= 0) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("input", input);
            // Radius is sent only together with a location, and only when it is positive.
            if (location != null) {
                params.put("location", location.getLatitude() + "," + location.getLongitude());
                if (radius > 0.0f)
                    params.put("radius", radius);
            };
        } catch (JSONException e) {
            Log.e(TAG, e + "");
            Application.rollbarError(TAG, "autoCompletePlaceName exception", e);
        }

        // The request is sent even after a JSONException, carrying whatever params were added
        // before it.
        Client.getInstance().googlePlaceProxy(completionHandler, "/maps/api/place/autocomplete/json", params);
    }

    static public void placeDetail(String placeID, Client.SocketEventCallBack completionHandler) {
        // A null or empty ID returns without a request, so completionHandler never fires.
        if (placeID == null || placeID.length() <= 0) {
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("placeid", placeID);
        } catch(JSONException e) {
            Application.rollbarError(TAG, "placeDetail exception", e);
        }

        Client.getInstance().googlePlaceProxy(completionHandler, "/maps/api/place/details/json", params);
    }

}
