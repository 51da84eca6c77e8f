/*
 * Lets the user search for a place by name near a location passed in the starting intent, and
 * returns the chosen place's name, coordinates and place id to the caller. Typing more than two
 * characters schedules a debounced search against the app's own place index through Client,
 * limited to a tile-aligned box around the location. If fewer than five hits come back, Google
 * autocomplete runs instead and replaces them. placeList and placeIds hold the current results,
 * and updateList shows a snapshot of them. Choosing a row either returns stored coordinates
 * directly or first fetches Google place details.
 */
package com.torrorio.android.torrorio.ui.waypoint.create.place;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drew.lang.StringUtil;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.ui.HMActivity;
import com.torrorio.android.torrorio.utils.GoogleUtils;
import com.torrorio.android.torrorio.utils.LocationUtils;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends HMActivity
{
    private static final String TAG = "SearchActivity";

    /**
     * Ordered result rows; each callback clears it and then refills it by inserting at index 0
     * while walking the response backwards.
     */
    private ArrayList<ContentValues> placeList = new ArrayList<>();
    /**
     * Used as a set of place ids (key and value are the same id) so a place appearing twice in one
     * response is added only once; it is cleared together with placeList.
     */
    private ContentValues placeIds = new ContentValues();
    private EditText autoCompleteTextView;
    private ListView resultListView;
    /**
     * Search centre from the intent extras; torrorioAutocomplete reads it to build the tile box,
     * and Google autocomplete receives it together with radius.
     */
    private LatLng location;
    private float radius;
    /**
     * The pending debounced search, or null when none is queued; autocomplete cancels it before
     * posting a new one.
     */
    private Runnable autoCompleteRunnable;

    private static final double EARTH_RADIUS = 6378137;     // in meters
    /**
     * One twelfth of a degree, i.e. five arcminutes; search box edges are snapped to multiples of
     * this.
     */
    private static final double TILE_SIZE = 1.0 / 12.0;     // in degrees


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.waypoint_create_place_search);

        // Must run before any search, because torrorioAutocomplete reads location from the values
        // set here.
        parseData();

        setUpUI();
    }

    @Override
    protected void onPause() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard whenever the screen is paused, including when MapActivity is opened
        // on top.
        imm.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(), 0);

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one used when the add button opens MapActivity; its result is
        // passed straight to this screen's caller, and the screen closes.
        if(requestCode == 1)
        {
            Log.d(TAG, "onActivityResult");

            setResult(resultCode, data);
            finish();
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void parseData()
    {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            location = (LatLng)bundle.get("location");
            // Only used by the Google fallback, not by the index search, which uses its own fixed
            // 2 km.
            radius = bundle.getFloat("radius");
        }
    }

    private void setUpUI()
    {
        autoCompleteTextView = findViewById(R.id.waypoint_create_place_search_input);
        resultListView = findViewById(R.id.waypoint_create_place_search_result);

        findViewById(R.id.waypoint_create_place_search_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        findViewById(R.id.waypoint_create_place_search_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The add button hands the typed text to MapActivity, so the user can place a name
                // that no search returned.
                CharSequence text = autoCompleteTextView.getText();
                if(!TextUtils.isEmpty(text))
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(), 0);

                    Intent intent = new Intent(SearchActivity.this, MapActivity.class);
                    intent.putExtra("placeName", text.toString());
                    startActivityForResult(intent, 1);
                }
            }
        });

        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){}

            @Override
            public void afterTextChanged(Editable s)
            {
                int length = s.length();
                // Lengths 1 and 2 do nothing, so the previous results stay visible until a third
                // character is typed or the field is emptied.
                if(length > 2)
                {
                    autocomplete();
                }
                else if(length == 0)
                {
                    // Clearing an empty field empties the list right away, without waiting for the
                    // debounce.
                    placeList.clear();
                    placeIds.clear();

                    updateList();
                }
            }
        });

        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectResultItem(position);
            }
        });
    }

    private void autocomplete()
    {
        // Each keystroke cancels the queued search, so only the text present 1000 ms after the
        // last change is sent.
        if(autoCompleteRunnable != null)
            Application.getInstance().getDelayHandler().removeCallbacks(autoCompleteRunnable);

        // Debounce: only search once typing has paused for a second
        autoCompleteRunnable = new Runnable() {
            @Override
            public void run() {
                // Reads the field when the runnable fires, not when it was created, so it picks up
                // all characters typed during the delay.
                torrorioAutocomplete(autoCompleteTextView.getText());

                Application.getInstance().getDelayHandler().removeCallbacks(autoCompleteRunnable);
                autoCompleteRunnable = null;
            }
        };

        Application.getInstance().getDelayHandler().postDelayed(autoCompleteRunnable, 1000);
    }

    private void googleAutocomplete(final CharSequence constraint)
    {
        // The request uses location and radius to bias the predictions; the callback turns each
        // prediction into a row that has no coordinates.
        String name = constraint.toString();
        GoogleUtils.autoCompletePlaceName(name, location, radius, new Client.SocketEventCallBack() {
            @Override
            public void onResult(boolean ok, JSONObject data) {
                // Clears everything gathered so far, including entries the Torrorio search just
                // added, so after a fallback the list holds only Google predictions.
                placeList.clear();
                placeIds.clear();

                if(ok)
                {
                    try
                    {
                        JSONArray predictions = data.getJSONArray("predictions");
                        if(predictions != null && predictions.length() > 0)
                        {
                            // Walking backwards and inserting at index 0 keeps the rows in the
                            // same order as the predictions.
                            for(int i = predictions.length() - 1; i >= 0; i--)
                            {
                                JSONObject place = predictions.getJSONObject(i);
                                String placeId = place.getString("place_id");
                                String description = place.getString("description");

                                // Splits on a comma plus any following whitespace, so "Cafe, Main
                                // St, Town" gives the name "Cafe" and the address "Main St, Town".
                                String [] split = description.split(",[\\s]*");
                                if(!placeIds.containsKey(placeId))
                                {
                                    ContentValues pv = new ContentValues();

                                    if(split.length > 1)
                                    {
                                        // First part is the place name, the rest forms the address
                                        ArrayList<String> array = new ArrayList<>(Arrays.asList(split));
                                        String firstItem = array.remove(0);

                                        pv.put("name", firstItem);
                                        pv.put("address", StringUtil.join(array, ", "));
                                    }
                                    else
                                    {
                                        pv.put("name", description);
                                    }

                                    // Only Google rows lack lat/lng and hmPlace, so selecting one
                                    // of them triggers a place-detail lookup.
                                    pv.put("externalId", placeId);

                                    placeList.add(0, pv);
                                    placeIds.put(placeId, placeId);
                                }
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        // A malformed prediction ends the loop; the rows added before it are still
                        // shown by updateList below.
                        Log.d(TAG, e.toString());
                    }
                }

                updateList();
            }
        });
    }

    private void torrorioAutocomplete(final CharSequence constraint)
    {
        // The latitude offset is r / EARTH_RADIUS radians turned into degrees: 2000 / 6378137 ≈
        // 0.000314 rad ≈ 0.018°.
        double r = 2000;    // search radius of 2 km
        // Expand the search area to whole tiles around the current location
        double lat1 = location.getLatitude() - (r / EARTH_RADIUS) * (180 / Math.PI);
        // Rounds down to a tile edge; a wrapped lat1 of 48.119 gives floor(48.119 × 12) = 577, so
        // the south edge is 577 / 12 ≈ 48.0833.
        lat1 = TILE_SIZE * Math.floor(LocationUtils.latitudeModulo(lat1) / TILE_SIZE);
        double lat2 = location.getLatitude() + (r / EARTH_RADIUS) * (180 / Math.PI);
        // The north edge rounds up by adding one tile after the floor; 48.155 × 12 ≈ 577.86 gives
        // 578 / 12 ≈ 48.1667. A box always spans at least one whole tile per axis.
        lat2 = TILE_SIZE * (Math.floor(LocationUtils.latitudeModulo(lat2) / TILE_SIZE) + 1);
        // The longitude offset is divided by cos(latitude) because a degree of longitude shrinks
        // toward the poles; at 60° the same 2 km is about 0.036° instead of 0.018°.
        double lng1 = location.getLongitude() - (r / EARTH_RADIUS) * (180 / Math.PI) / Math.cos(location.getLatitude() * (Math.PI/180));
        lng1 = TILE_SIZE * Math.floor(LocationUtils.longitudeModulo(lng1) / TILE_SIZE);
        double lng2 = location.getLongitude() + (r / EARTH_RADIUS) * (180 / Math.PI) / Math.cos(location.getLatitude() * (Math.PI/180));
        lng2 = TILE_SIZE * (Math.floor(LocationUtils.longitudeModulo(lng2) / TILE_SIZE) + 1);

        JSONObject searchRequest = new JSONObject();
        try
        {
            searchRequest.put("type", "place");
            searchRequest.put("searchField", "name");
            searchRequest.put("searchText", constraint);
            searchRequest.put("locationField", "location");
            // Five results is also the fallback threshold below, so a full Torrorio page skips
            // the Google request.
            searchRequest.put("numResults", 5);
            // The grid is sent as two [lat, lng] pairs, bottom-left first and then top-right.
            JSONArray bottomLeft = new JSONArray();
            bottomLeft.put(lat1);
            bottomLeft.put(lng1);
            JSONArray topRight = new JSONArray();
            topRight.put(lat2);
            topRight.put(lng2);
            JSONArray locationGrid = new JSONArray();
            locationGrid.put(bottomLeft);
            locationGrid.put(topRight);

            searchRequest.put("locationGrid", locationGrid);
        }
        catch(Exception e)
        {
            // If a put fails, the partly filled request is still sent below.
            Log.d(TAG, e.toString());
        }

        Client.getInstance().emitSearch(searchRequest, new Client.SocketEventCallBack() {
            @Override
            public void onResult(boolean ok, JSONObject data) {
                placeList.clear();
                placeIds.clear();

                if(ok)
                {
                    try
                    {
                        JSONArray docs = data.getJSONArray("data");
                        if(docs != null && docs.length() > 0)
                        {
                            for(int i = docs.length() - 1; i >= 0; i--)
                            {
                                JSONObject doc = docs.getJSONObject(i);

                                // Indexed places carry the Google place id as externalId, so they
                                // are deduplicated and returned with the same key kind as Google
                                // rows.
                                String placeId = doc.getString("googlePlaceId");
                                String name = doc.getString("name");
                                // This local array shadows the location field; element 0 is stored
                                // as lat and element 1 as lng.
                                JSONArray location = doc.getJSONArray("location");

                                // Documents whose location has fewer than two values are skipped,
                                // because selecting a row needs both coordinates.
                                if(!placeIds.containsKey(placeId) && location != null && location.length() >= 2)
                                {
                                    ContentValues pv = new ContentValues();

                                    pv.put("name", name);
                                    pv.put("externalId", placeId);
                                    pv.put("lat", location.getDouble(0));
                                    pv.put("lng", location.getDouble(1));
                                    // Marks the row as already having coordinates, so
                                    // selectResultItem can return it without a network call.
                                    pv.put("hmPlace", true);

                                    placeList.add(0, pv);
                                    placeIds.put(placeId, placeId);
                                }
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        Log.d(TAG, e.toString());
                    }
                }

                // Fall back to Google when there are too few results
                if(placeList.size() < 5)
                    googleAutocomplete(constraint);
                else
                    updateList();
            }
        });
    }

    private void updateList()
    {
        Log.d(TAG, "updateList");

        // Each update builds a fresh adapter over a copy of placeList, so later changes to the
        // list never alter what is shown.
        final ArrayList<ContentValues> items = new ArrayList<>(placeList);
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                // The adapter is created on the app's delay handler rather than directly in the
                // network callback.
                ResultListAdapter adapter = new ResultListAdapter(SearchActivity.this, items);
                resultListView.setAdapter(adapter);
            }
        });
    }

    private void selectResultItem(int position)
    {
        // The row comes from the adapter currently set, i.e. the snapshot made in updateList, not
        // from placeList.
        ContentValues object = (ContentValues) resultListView.getItemAtPosition(position);
        // Rows without externalId are ignored; every row built in this class sets it.
        if(object.containsKey("externalId"))
        {
            final String placeId = object.getAsString("externalId");
            final String name = object.getAsString("name");

            boolean hmPlace = false;
            if(object.containsKey("hmPlace"))
                hmPlace = object.getAsBoolean("hmPlace");

            // Puts the chosen name in the field before returning; for a Google row this happens
            // while the details request is still pending.
            autoCompleteTextView.setText(name);

            if(hmPlace)
            {
                JSONObject result = new JSONObject();
                double latitude = object.getAsDouble("lat");
                double longitude = object.getAsDouble("lng");

                try
                {
                    result.put("name", name);
                    result.put("lat", latitude);
                    // The result uses the key "lon", not "lng", on both the stored and the Google
                    // detail paths.
                    result.put("lon", longitude);
                    result.put("place_id", placeId);
                }
                catch(Exception e)
                {
                    Log.d(TAG, e.toString());
                }

                returnResult(result);
            }
            else
            {
                // Google rows have no coordinates, so the place details supply geometry.location
                // together with the canonical name and place_id.
                GoogleUtils.placeDetail(placeId, new Client.SocketEventCallBack() {
                    @Override
                    public void onResult(boolean ok, JSONObject data) {
                        JSONObject result = new JSONObject();

                        if(ok)
                        {
                            try
                            {
                                JSONObject object = data.getJSONObject("result");
                                if(object != null)
                                {
                                    JSONObject location = object.getJSONObject("geometry").getJSONObject("location");
                                    String placeId = object.getString("place_id");
                                    double latitude = location.getDouble("lat");
                                    double longitude = location.getDouble("lng");
                                    String name = object.getString("name");

                                    result.put("name", name);
                                    result.put("lat", latitude);
                                    result.put("lon", longitude);
                                    result.put("place_id", placeId);
                                }
                            }
                            catch(Exception e)
                            {
                                Log.d(TAG, e.toString());
                            }
                        }

                        // Called even when the request or parsing failed; the caller then gets an
                        // empty JSON object with a success result code.
                        returnResult(result);
                    }
                });
            }
        }
    }

    private void returnResult(JSONObject result)
    {
        Intent intent = new Intent();
        intent.putExtra("result", result.toString());
        // -1 is Activity.RESULT_OK; the place is sent as a JSON string in the "result" extra.
        setResult(-1, intent);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(), 0);

        finish();
    }

    /**
     * Adapter for rendering list of result items
     */
    private class ResultListAdapter extends ArrayAdapter<ContentValues> {

        /**
         * Constructor
         *
         * @param context The current context
         * @param results The result items to show
         */
        public ResultListAdapter(Context context, ArrayList<ContentValues> results)
        {
            // Resource id 0 is enough because getView below inflates its own row layout.
            super(context, 0, results);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions past getCount() skip the binding and return convertView as it was given.
            if (position < getCount()) {

                ContentValues data = getItem(position);
                String name = data.getAsString("name");
                String address = data.getAsString("address");

                if (convertView == null) {
                    // Recycles the row view when one is passed in and inflates a new one only
                    // otherwise.
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.waypoint_create_place_search_entry, parent, false);
                }

                TextView nameText = convertView.findViewById(R.id.waypoint_create_place_search_entry_title);
                TextView addressText = convertView.findViewById(R.id.waypoint_create_place_search_entry_description);
                nameText.setText(name);
                // Index rows and single-part Google descriptions have no address, so the second
                // line is hidden; it is set back to visible because recycled views may have been
                // hidden before.
                if (TextUtils.isEmpty(address)) {
                    addressText.setVisibility(View.GONE);
                } else {
                    addressText.setText(address);
                    addressText.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }
    }
}
