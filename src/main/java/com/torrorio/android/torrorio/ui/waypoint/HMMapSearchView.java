/*
 * Search bar overlay for the map that switches between an idle mode (menu, locate-me and
 * notification buttons) and an active search mode (back and clear buttons, dimmed background,
 * result list). Touching or editing the text field activates search, and edits are debounced by
 * 700 ms before the text goes out as a place autocomplete query whose JSON predictions become list
 * rows. Empty text shows up to five recent picks kept in Config instead. Picking a row either
 * reports stored coordinates at once or first fetches place details, records the pick in history
 * and then reports it through SearchActionListener. The searchActive flag makes activate and
 * deactivate run once per transition, and the rotating flag lets text restored after a
 * configuration change reopen search without being treated as typing.
 */
package com.torrorio.android.torrorio.ui.waypoint;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drew.lang.StringUtil;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.views.HMOverlayProgressPanel;
import com.torrorio.android.torrorio.utils.GoogleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HMMapSearchView extends LinearLayout {
    private final static String TAG = "HMMapSearchView";

    /**
     * Callbacks for the host: onFocus when search mode opens, onBlur when it closes, and
     * onResultClick with a ContentValues holding placeId, name, latitude and longitude.
     */
    public static interface SearchActionListener {
        public void onFocus();
        public void onBlur();
        public void onResultClick(ContentValues data);
    }

    private EditText searchText;
    private View backgroundView;
    private ListView resultListView;
    private ImageView backButton;
    private View.OnClickListener menuOnClickListener;
    private ImageView menuButton;
    private View.OnClickListener locateMeOnClickListener;
    private ImageView locateMeButton;
    private TextView notificationButton;

    private View mediaTransferView;

    private ImageView clearButton;
    private SearchActionListener searchActionListener;
    private TextWatcher searchTextWatcher;

    /**
     * The same instance is handed to every autocomplete request and to each cancel call, so a
     * cancel targets the request this view started.
     */
    private Client.SocketEventCallBack autocompleteCallback;
    private Runnable searchRunnable;
    /**
     * Used as a set of place ids so a repeated id within one response gives only one row; it is
     * always cleared together with resultData.
     */
    private HashMap<String, String> resultIds = new HashMap<>();
    /**
     * Autocomplete rows in list order, each with only name and placeId; list positions index into
     * it while it is non-empty.
     */
    private ArrayList<ContentValues> resultData = new ArrayList<>();
    /**
     * Recent picks, newest first, at most five after addHistory; reloaded from Config on every
     * activation.
     */
    private ArrayList<ContentValues> searchHistory = new ArrayList<>();

    /**
     * Guards activateSearch and deactiveSearch so their UI changes and listener calls happen only
     * on a real change of mode.
     */
    private boolean searchActive = false;
    /**
     * Set while restoring saved state and consumed by the next afterTextChanged call.
     */
    private boolean rotating = false;

    /**
     * setUpUI ignores its arguments and inflates with getContext(), so passing nulls here is
     * harmless.
     */
    public HMMapSearchView(Context context) {
        super(context);
        setUpUI(null, null);
    }

    public HMMapSearchView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setUpUI(context, attributeSet);
    }

    public HMMapSearchView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setUpUI(context, attributeSet);
    }

    public Editable getSearchText() {
        return searchText.getText();
    }

    /**
     * Counts above 99 show as "99+" (150 gives "99+", 42 gives "42"); zero or negative hides the
     * badge with INVISIBLE, so it keeps its layout space.
     */
    public void setNotificationCount(int count){
        if (count > 0){
            notificationButton.setText(count <= 99 ? "" + count : "99+");
            notificationButton.setVisibility(VISIBLE);
        } else {
            notificationButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setMenuOnClickListener(View.OnClickListener menuOnClickListener) {
        this.menuOnClickListener = menuOnClickListener;
    }

    public void setLocateMeOnClickListener(View.OnClickListener locateMeOnClickListener) {
        this.locateMeOnClickListener = locateMeOnClickListener;
    }

    public void setSearchActionListener(SearchActionListener searchActionListener) {
        this.searchActionListener = searchActionListener;
    }

    /**
     * The super state is wrapped in a Bundle beside searchActive so onRestoreInstanceState can
     * unwrap both.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putBoolean("searchActive", searchActive);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any state that is not a Bundle is passed to super untouched.
        if (state instanceof Bundle){
            Bundle bundle = (Bundle)state;
            // Marks the next text change as coming from the restore rather than from the user.
            rotating = true;
            searchActive = bundle.getBoolean("searchActive");
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    private void setUpUI(Context context, AttributeSet attributeSet) {
        // Inflates the layout into this LinearLayout; every findViewById below depends on ids
        // defined in that layout.
        inflate(getContext(), R.layout.waypoint_map_search, this);

        //select views
        searchText = (EditText)findViewById(R.id.waypoint_map_search_search_text);
        backgroundView = findViewById(R.id.waypoint_map_search_background);
        mediaTransferView = findViewById(R.id.waypoint_media_transfer_view);
        resultListView = (ListView)findViewById(R.id.waypoint_map_search_result_list);
        backButton = (ImageView)findViewById(R.id.waypoint_map_search_back_button);
        clearButton = (ImageView)findViewById(R.id.waypoint_map_search_clear_button);
        menuButton = (ImageView)findViewById(R.id.waypoint_map_search_menu_button);
        locateMeButton = (ImageView)findViewById(R.id.waypoint_map_search_locate_me_button);
        notificationButton = (TextView)findViewById(R.id.waypoint_map_search_notification_count);

        // This local shadows the field and casts the same view to HMMediaTransferView only to hand
        // it its download progress panel.
        HMMediaTransferView mediaTransferView = (HMMediaTransferView) findViewById(R.id.waypoint_media_transfer_view);
        mediaTransferView.setDownloadProgressPanel((HMOverlayProgressPanel) findViewById(R.id.waypoint_media_download_progress));

        // Search mode is closed before the optional external listener runs, so the host always
        // sees the idle layout.
        locateMeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deactiveSearch();
                if (locateMeOnClickListener != null){
                    locateMeOnClickListener.onClick(v);
                }
            }
        });

        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deactiveSearch();
                if (menuOnClickListener != null){
                    menuOnClickListener.onClick(v);
                }
            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deactiveSearch();
            }
        });

        // Setting empty text passes through the watcher, which reactivates search and schedules
        // autocomplete; empty text then shows the history list.
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText.setText("");
            }
        });

        // Any editor action closes search; returning false leaves the default IME handling in
        // place.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                deactiveSearch();
                return false;
            }
        });

        // Search opens on finger lift, and false is returned so the EditText still handles focus,
        // cursor and keyboard itself.
        searchText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP){
                    activateSearch();
                    Mixpanel.getInstance().recordEvent("Tap: Search");
                }
                return false;
            }
        });

        searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!rotating){
                    // activateSearch is a no-op when search is already active, so each keystroke
                    // only reschedules the debounced query.
                    activateSearch();
                    startAutocomplete();

                } else {
                    // text was restored after a configuration change; reopen the search if it was active
                    rotating = false;
                    if (searchActive){
                        // activateSearch only acts when searchActive is false, so the restored
                        // true value is reset first or the reopen would be skipped.
                        searchActive = false;
                        activateSearch();
                        startAutocomplete();
                    }
                }
            }
        };
        searchText.addTextChangedListener(searchTextWatcher);

        // Each response replaces the list: every prediction's place_id and description become a
        // row, and a repeated place_id is skipped (predictions A, B, A give two rows). If parsing
        // throws, the rows gathered before the error are still shown.
        autocompleteCallback = new Client.SocketEventCallBack() {
            @Override
            public void onResult(boolean b, JSONObject jsonObject) {
                resultData.clear();
                resultIds.clear();
                try {
                    JSONArray predictions = jsonObject.getJSONArray("predictions");
                    if(predictions!= null && predictions.length()>0) {
                        for(int i = 0; i < predictions.length(); i ++) {
                            JSONObject place = predictions.getJSONObject(i);
                            String placeId = place.getString("place_id");
                            String description = place.getString("description");
                            if (!resultIds.containsKey(placeId)){
                                ContentValues data = new ContentValues();
                                data.put("name", description);
                                data.put("placeId", placeId);
                                resultData.add(data);
                                resultIds.put(placeId, placeId);
                            }
                        }
                    }
                    updateList(resultData);
                } catch (Exception e){
                    Log.d(TAG, e.toString());
                    updateList(resultData);
                }
            }
        };


        // Tapping the dimmed background outside the list closes search.
        backgroundView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deactiveSearch();
            }
        });

        // The list shows either autocomplete rows or history rows, so a position maps into
        // resultData when it fits there and otherwise into searchHistory; with no results and
        // three history entries, position 2 picks history entry 2.
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = "";
                if (searchActionListener != null){
                    ContentValues data = null;
                    if (position < resultData.size()){
                        data = resultData.get(position);

                    } else if (position < searchHistory.size()){
                        data = searchHistory.get(position);
                    }
                    if (data != null){
                        name = data.getAsString("name");
                        // History entries already carry coordinates and are reported at once;
                        // autocomplete rows have only placeId and name, so their coordinates
                        // arrive later through getPlaceDetail.
                        if (data.containsKey("latitude") && data.containsKey("longitude")){
                            searchActionListener.onResultClick(data);
                        } else if (data.containsKey("placeId")){
                            getPlaceDetail(data);
                        }
                        // The watcher is detached while the chosen name is written into the field,
                        // so that write does not reopen search or start a new query.
                        searchText.removeTextChangedListener(searchTextWatcher);
                        searchText.setText(name);
                        searchText.addTextChangedListener(searchTextWatcher);
                    }

                }
                // Search closes on every click, even without a listener, and the analytics event
                // records the chosen name or an empty term.
                deactiveSearch();
                JSONObject props = new JSONObject();
                try {
                    props.put("Search Term", name);
                } catch (Exception e){};
                Mixpanel.getInstance().recordEvent("Tap: Search Suggestion", props);
                Mixpanel.getInstance().incrementUserProperty("Map Search", 1);
            }
        });

    }

    /**
     * Reads one entry per line with four tab-separated fields (placeId, name, latitude,
     * longitude); "p1\tCafe\t1.5\t2.5" becomes placeId p1, name Cafe, latitude 1.5, longitude 2.5,
     * and lines with any other field count are skipped.
     */
    private void loadSearchHistory(){
        String history = Config.getInstance().getMapSearchHistory();
        searchHistory.clear();
        if (!TextUtils.isEmpty(history)){
            String[] lines = history.split("\n");
            for (String line : lines){
                if (!TextUtils.isEmpty(line)){
                    String[] values = line.split("\t");
                    if (values.length == 4){
                        ContentValues data = new ContentValues();
                        data.put("placeId", values[0]);
                        data.put("name", values[1]);
                        data.put("latitude", Double.parseDouble(values[2]));
                        data.put("longitude", Double.parseDouble(values[3]));
                        searchHistory.add(data);
                    }
                }
            }
        }

    }

    /**
     * Writes the same line format loadSearchHistory reads, dropping entries that lack any of the
     * four keys; when nothing is written, Config keeps its previous value.
     */
    private void saveSearchHistory(){
        if (searchHistory.size() > 0){
            ArrayList<String> lines = new ArrayList<>();
            for (ContentValues data : searchHistory){
                if (data.containsKey("placeId") && data.containsKey("name") && data.containsKey("latitude") && data.containsKey("longitude") ){
                    String line = data.getAsString("placeId") + "\t" + data.getAsString("name") + "\t" + data.getAsDouble("latitude") + "\t" + data.getAsDouble("longitude");
                    lines.add(line);
                }
            }
            String history = StringUtil.join(lines, "\n");
            if (!TextUtils.isEmpty(history)){
                Config.getInstance().setMapSearchHistory(history);
            }
        }
    }

    /**
     * History is reloaded from Config on each activation, and autocomplete runs at once without
     * the debounce so the list fills with results for the current text or with history.
     */
    private void activateSearch(){
        if (!searchActive){
            searchActive = true;
            loadSearchHistory();
            if (backgroundView.getVisibility() != VISIBLE){
                backgroundView.setVisibility(VISIBLE);
            }
            autocomplete();
            menuButton.setVisibility(INVISIBLE);
            locateMeButton.setVisibility(INVISIBLE);
            notificationButton.setVisibility(GONE);
            backButton.setVisibility(VISIBLE);
            clearButton.setVisibility(VISIBLE);

            // One animation object is shared by both buttons, turning them from 180 to 0 degrees
            // about their centres over 250 ms.
            RotateAnimation rotateAnimation = new RotateAnimation(180,0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(250);
            rotateAnimation.setRepeatCount(0);
            rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            backButton.startAnimation(rotateAnimation);
            clearButton.startAnimation(rotateAnimation);

            if (searchActionListener != null){
                searchActionListener.onFocus();
            }
        }
    }

    /**
     * The in-flight request and the pending debounced query are both cancelled so no late response
     * refills the list after it is hidden. The adapter and result rows are cleared and the idle
     * buttons return with the reverse rotation.
     */
    private void deactiveSearch(){
        if (searchActive){
            searchActive = false;
            Client.getInstance().cancelGooglePlaceProxy(autocompleteCallback);
            if (searchRunnable != null){
                Application.getInstance().getDelayHandler().removeCallbacks(searchRunnable);
            }
            // The keyboard is hidden through the application-level InputMethodManager using the
            // search field's window token.
            InputMethodManager imm = (InputMethodManager) Application.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            searchText.clearFocus();
            backgroundView.setVisibility(GONE);
            mediaTransferView.setVisibility(VISIBLE);
            resultListView.setVisibility(GONE);
            resultListView.setAdapter(null);
            resultData.clear();
            resultIds.clear();
            menuButton.setVisibility(VISIBLE);
            locateMeButton.setVisibility(VISIBLE);
            backButton.setVisibility(INVISIBLE);
            clearButton.setVisibility(INVISIBLE);

            RotateAnimation rotateAnimation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(250);
            rotateAnimation.setRepeatCount(0);
            rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            menuButton.startAnimation(rotateAnimation);
            locateMeButton.startAnimation(rotateAnimation);

            if (searchActionListener != null){
                searchActionListener.onBlur();
            }
        }
    }

    /**
     * Debounce: each call removes the pending query and posts a new one 700 ms later, so typing
     * "abc" quickly sends a single query for "abc" 700 ms after the last keystroke.
     */
    private void startAutocomplete(){
        if (searchRunnable != null){
            Application.getInstance().getDelayHandler().removeCallbacks(searchRunnable);
        }
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                autocomplete();
            }
        };
        Application.getInstance().getDelayHandler().postDelayed(searchRunnable, 700);
    }

    /**
     * Any earlier request is cancelled first so only the latest text gets a response; empty text
     * clears stale rows and lists the history instead. In both cases the result list replaces the
     * media transfer view.
     */
    private void autocomplete(){
        Editable text = searchText.getText();
        if (autocompleteCallback != null){
            Client.getInstance().cancelGooglePlaceProxy(autocompleteCallback);
        }
        if (text.length() > 0){
            GoogleUtils.autoCompletePlaceName(text.toString(), null, 0f, autocompleteCallback);
        } else {
            resultData.clear();
            resultIds.clear();
            updateList(searchHistory);
        }
        mediaTransferView.setVisibility(GONE);
        resultListView.setVisibility(VISIBLE);

    }

    /**
     * Only a response with b true is read: result.geometry.location must hold lat and lng. The
     * reported value takes place_id from the response and name from the clicked row, and it goes
     * into history before the listener is called. A failed response is ignored, exceptions are
     * only logged, and with no listener nothing reaches history.
     */
    private void getPlaceDetail(final ContentValues data){
        String placeId = data.getAsString("placeId");
        GoogleUtils.placeDetail(placeId, new Client.SocketEventCallBack() {
            @Override
            public void onResult(boolean b, JSONObject jsonObject) {
                if(b) {
                    try {
                        JSONObject resultObject = jsonObject.getJSONObject("result");
                        if(resultObject != null) {
                            JSONObject geometry = resultObject.getJSONObject("geometry");
                            JSONObject location = geometry.getJSONObject("location");
                            if (searchActionListener != null){
                                if (location.has("lat") && location.has("lng")) {
                                    String placeId = resultObject.getString("place_id");
                                    double latitude = location.getDouble("lat");
                                    double longitude = location.getDouble("lng");
                                    String name = data.getAsString("name");
                                    ContentValues value = new ContentValues();
                                    value.put("placeId", placeId);
                                    value.put("latitude", latitude);
                                    value.put("longitude", longitude);
                                    value.put("name", name);
                                    addHistory(value);
                                    searchActionListener.onResultClick(value);
                                }
                            }

                        }
                    } catch (Exception e) {
                        Log.e(TAG, "" + e);
                    }
                }
            }
        });
    }

    /**
     * Splits each name at its first comma, so "Cafe Rio, Main St, Springfield" shows name "Cafe
     * Rio" and address "Main St, Springfield"; a name with no comma gets an empty address, and
     * entries without a name are skipped. The parameter shadows the field, and a new adapter is
     * set on every call.
     */
    private void updateList(ArrayList<ContentValues> resultData){
        ArrayList<ContentValues> listData = new ArrayList<>();
        for (ContentValues data : resultData){
            if (data.containsKey("name")){
                String name = data.getAsString("name");
                String[] addressArray = name.split(",[\\s]*");
                ContentValues result = new ContentValues();
                if (addressArray.length > 1){
                    ArrayList<String> addressList = new ArrayList<>(Arrays.asList(addressArray));
                    result.put("name", addressList.remove(0));
                    result.put("address", StringUtil.join(addressList, ", "));
                } else {
                    result.put("name", name);
                    result.put("address", "");
                }
                listData.add(result);
            }
        }
        resultListView.setAdapter(new ResultAdapter(getContext(), listData));
    }

    /**
     * A placeId already in history is ignored, and the existing entry keeps its position rather
     * than moving to the front. New picks go first and the list is cut to five, so a sixth pick
     * drops the oldest, and the result is persisted at once.
     */
    private void addHistory(ContentValues data){
        String placeId = data.getAsString("placeId");

        for (ContentValues existingValue: searchHistory){
            if (TextUtils.equals(existingValue.getAsString("placeId"), placeId)){
                return;
            }
        }

        searchHistory.add(0, data);
        if (searchHistory.size() > 5){
            searchHistory.subList(5, searchHistory.size()).clear();
        }
        saveSearchHistory();
    }

    /**
     * Binds the name and address rows built by updateList to the entry layout.
     */
    private class ResultAdapter extends ArrayAdapter<ContentValues> {

        public ResultAdapter(Context context, ArrayList<ContentValues> objects) {
            super(context, R.layout.waypoint_map_search_entry, R.id.waypoint_map_search_entry_text, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The base adapter fills the text label with the item's toString(); the label is then
            // overwritten with the name and the description label is set to the address.
            View view = super.getView(position, convertView, parent);
            Log.d(TAG, "getView");
            if(position < getCount()) {
                if (view == null) {
                    view = inflate(getContext(), R.layout.waypoint_map_search_entry, parent);
                }
                final ContentValues data = getItem(position);
                TextView textLabel = (TextView) view.findViewById(R.id.waypoint_map_search_entry_text);
                TextView descriptionLabel = (TextView) view.findViewById(R.id.waypoint_map_search_entry_description);

                textLabel.setText(data.getAsString("name"));
                descriptionLabel.setText(data.getAsString("address"));
            }

            return view;
        }
    }

}
