/*
 * Supplies dropdown suggestions for a place search box by merging Google place autocomplete
 * predictions with places from the app's own search server near a given location. The Filter runs
 * on a worker thread; non-empty text schedules autocomplete, which waits one second on the shared
 * delay handler and cancels any call still pending. When the Google reply arrives, the list is
 * rebuilt on the UI thread with a "create new" entry plus predictions, and a second query goes
 * through Client.emitSearch with a tile-aligned box whose hits are put in front. placeIds holds
 * the external ids already listed so neither source adds one twice. The context must be an
 * Activity, since every list change is posted through runOnUiThread.
 */
package com.torrorio.android.torrorio.ui.waypoint.create.place;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.drew.lang.StringUtil;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.utils.GoogleUtils;
import com.torrorio.android.torrorio.utils.LocationUtils;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceAutocompleteAdapter extends ArrayAdapter<ContentValues> {
    private static final String TAG = "PlaceAutocomplete";

    /**
     * The rows actually shown; getCount and getItem read this list instead of the list handed to
     * the superclass.
     */
    private ArrayList<ContentValues> placeList;
    /**
     * Used as a set: each key and value is the same external place id.
     */
    private ContentValues placeIds;
    private Context context;
    private LatLng location;
    private float radius;
    /**
     * The call waiting on the delay handler, or null once it has run.
     */
    private Runnable googleApiRunnable;

    /**
     * In metres, so a distance in metres divided by it gives an angle in radians.
     */
    private static final double EARTH_RADIUS = 6378137;
    /**
     * One twelfth of a degree; the search box edges are snapped to multiples of this size.
     */
    private static final double TILE_SIZE = 0.0833333333333333333;

    public PlaceAutocompleteAdapter(Context context, LatLng location, float radius) {
        super(context, R.layout.waypoint_create_place_search_entry, new ArrayList<ContentValues>());
        placeList = new ArrayList<ContentValues>();
        placeIds = new ContentValues();
        this.context = context;
        this.location = location;
        this.radius = radius;
    }

    @Override
    public int getCount() {
        return (placeList == null) ? 0 : placeList.size();
    }

    @Override
    public ContentValues getItem(int position) {
        return placeList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.waypoint_create_place_search_entry, parent, false);
        }
        TextView titleTv = (TextView) view.findViewById(R.id.waypoint_create_place_search_entry_title);
        TextView descriptionTv = (TextView) view.findViewById(R.id.waypoint_create_place_search_entry_description);
        if(position<=placeList.size() ) {
            ContentValues item = placeList.get(position);
            try {
                String fullName = item.getAsString("name");
                // Splits on commas and the spaces after them, e.g. "Lake Park, Springfield, IL"
                // shows "Lake Park" as title and "Springfield, IL" as description.
                String[] nameItems = fullName.split(",[\\s]*");
                if (nameItems.length > 1) {
                    ArrayList<String> nameList = new ArrayList<String>(Arrays.asList(nameItems));
                    titleTv.setText(nameList.remove(0));
                    descriptionTv.setText(StringUtil.join(nameList, ", "));
                    descriptionTv.setVisibility(View.VISIBLE);
                } else {
                    titleTv.setText(fullName);
                    descriptionTv.setVisibility(View.GONE);
                }
            }catch(Exception e){Log.d(TAG, e.toString());}
        }
        return view;
    }

    @Override
    public Filter getFilter(){
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // This runs on the filter's worker thread, so the clearing for empty text is
                // posted to the UI thread.
                if(constraint !=null && constraint.length()>0){
                    autocomplete(constraint);
                }else{
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            placeList.clear();
                            placeIds.clear();
                            notifyDataSetChanged();
                        }
                    });
                }
                // Always empty and publishResults does nothing; the rows change only through the
                // callbacks below.
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

            }
        };
    }

    private void autocomplete(final CharSequence constraint) {
        // Debounce: each keystroke removes the pending call, so typing "caf" quickly sends one
        // request for "caf" one second after the last key.
        if (googleApiRunnable != null) {
            Application.getInstance().getDelayHandler().removeCallbacks(googleApiRunnable);
        }
        googleApiRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"Calling Google API");
                GoogleUtils.autoCompletePlaceName(constraint.toString(), location, radius, new Client.SocketEventCallBack() {
                    @Override
                    public void onResult(final boolean success, final JSONObject result) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                placeList.clear();
                                placeIds.clear();
                                // The first row offers creating a new place named after the
                                // trimmed text; it is added even when the Google call fails.
                                ContentValues createPlace = new ContentValues();
                                createPlace.put("name", context.getString(R.string.waypoint_create_place_search_create_new));
                                createPlace.put("value", constraint.toString().trim());
                                placeList.add(createPlace);
                                if (success) {
                                    try {
                                        JSONArray array = result.getJSONArray("predictions");
                                        if (array!=null && array.length()>0) {
                                            // Walking backwards and inserting at index 0 keeps the
                                            // reply's order, e.g. predictions A, B give rows A, B,
                                            // create new.
                                            for (int i = array.length() - 1; i >= 0; i--) {
                                                JSONObject item = array.getJSONObject(i);
                                                String external_id = item.getString("place_id");
                                                String name = item.getString("description");
                                                if (!placeIds.containsKey(external_id)) {
                                                    ContentValues place = new ContentValues();
                                                    place.put("name", name);
                                                    place.put("externalId", external_id);
                                                    placeList.add(0, place);
                                                    placeIds.put(external_id, external_id);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.d(TAG, e.toString());
                                    }
                                }
                                notifyDataSetChanged();
                            }
                        });
                        // The server search starts after every Google reply, successful or not,
                        // from the callback thread.
                        torrorioAutocomplete(constraint);
                    }
                });
                //Clear runnable
                if (googleApiRunnable == this) {
                    googleApiRunnable = null;
                }
            }
        };
        Application.getInstance().getDelayHandler().postDelayed(googleApiRunnable, 1000);
    }
    private void torrorioAutocomplete(CharSequence constraint){
        //Find the range for autocomplete search
        double within = 2000;
        // For 2000 m this gives about 0.018 degrees; longitude is divided by the cosine of
        // latitude, so at latitude 60 it doubles to about 0.036.
        double distanceDegreeLatitude = 180 / Math.PI * (within / EARTH_RADIUS);
        double distanceDegreeLongitude = 180 / Math.PI * (within / EARTH_RADIUS) / Math.cos(Math.PI / 180 * location.getLatitude());
        // Edges are floored to tile multiples, and the top edges take one more tile; at latitude
        // 45.0 the range 44.982 to 45.018 becomes 539 and 541 tiles, i.e. 44.9167 to 45.0833.
        final double bottomLeftLatitude = Math.floor((LocationUtils.latitudeModulo(location.getLatitude() - distanceDegreeLatitude)) / TILE_SIZE) * TILE_SIZE;
        final double topRightLatitude = (Math.floor((LocationUtils.latitudeModulo(location.getLatitude() + distanceDegreeLatitude)) / TILE_SIZE) + 1) * TILE_SIZE;
        final double bottomLeftLongitude = Math.floor((LocationUtils.longitudeModulo(location.getLongitude() - distanceDegreeLongitude)) / TILE_SIZE) * TILE_SIZE;
        final double topRightLongitude = (Math.floor((LocationUtils.longitudeModulo(location.getLongitude() + distanceDegreeLongitude)) / TILE_SIZE) + 1) * TILE_SIZE;
        JSONObject emitData = new JSONObject();
        try {
            emitData.put("type", "place");
            emitData.put("searchField", "name");
            emitData.put("searchText", constraint);
            emitData.put("locationField","location");
            emitData.put("locationField","location");
            // Asks the server for at most five matches.
            emitData.put("numResults",5);
            JSONArray bottomLeft = new JSONArray();
            bottomLeft.put(bottomLeftLatitude);
            bottomLeft.put(bottomLeftLongitude);
            JSONArray topRight = new JSONArray();
            topRight.put(topRightLatitude);
            topRight.put(topRightLongitude);
            JSONArray gridBounds = new JSONArray();
            gridBounds.put(bottomLeft);
            gridBounds.put(topRight);
            // Sent as [[bottomLat, bottomLon], [topLat, topLon]].
            emitData.put("locationGrid",gridBounds);
        }catch (Exception e){
            Log.d(TAG, e.toString());
        }
        Client.getInstance().emitSearch(emitData, new Client.SocketEventCallBack() {
            @Override
            public void onResult(final boolean success, final JSONObject result) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            try {
                                JSONArray array = result.getJSONArray("data");
                                if (array!=null && array.length()>0) {
                                    for (int i = array.length() - 1; i >= 0; i--) {
                                        JSONObject item = array.getJSONObject(i);
                                        // Server places are keyed by their Google place id, so one
                                        // already listed from the predictions is skipped.
                                        String external_id = item.getString("googlePlaceId");
                                        String name = item.getString("name");
                                        JSONArray placeLocation = item.getJSONArray("location");
                                        // Only entries with at least two coordinates are used,
                                        // read as latitude then longitude.
                                        if (!placeIds.containsKey(external_id) && placeLocation != null && placeLocation.length() >= 2) {
                                            ContentValues place = new ContentValues();
                                            place.put("name", name);
                                            place.put("externalId", external_id);
                                            place.put("lat", placeLocation.getDouble(0));
                                            place.put("lng", placeLocation.getDouble(1));
                                            // Marks rows that come from the app's server and carry
                                            // coordinates, unlike the Google rows.
                                            place.put("hmPlace", true);
                                            // Prepended, so these rows appear above the Google
                                            // predictions in the server's order.
                                            placeList.add(0, place);
                                            placeIds.put(external_id, external_id);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.d(TAG, e.toString());
                            }
                        }
                        // This notifies again after the second search, even when the reply
                        // failed, so its entries appear merged with the Google entries.
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }
}
