/*
 * Lets the user pan a hybrid Google map to pick the spot for a place name passed in the intent
 * extras, and returns that spot as a JSON string in the result intent. onCreate either restores
 * placeName and zoomed from saved state or reads the extras, then setUpUI wires the title bar
 * buttons and the map. The map fragment is retained across recreation, so the map settings are
 * applied only on a fresh start. The first location fix moves the camera to the user once. next()
 * reads the camera centre, packs it with the name, returns RESULT_OK and finishes.
 */
package com.torrorio.android.torrorio.ui.waypoint.create.place;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.ui.HMActivity;
import com.torrorio.android.torrorio.ui.views.HMTitleBar;

import org.json.JSONObject;

public class MapActivity extends HMActivity {
    private static String TAG = "MapActivity";
    private GoogleMap map;
    private String placeName;
    /**
     * False after recreation, because the retained fragment's map already carries the settings
     * applied on the fresh start.
     */
    private boolean resetMap = true;
    /**
     * Becomes true after the first location fix and is saved with the state, so the camera jumps
     * to the user only once, even across rotation.
     */
    private boolean zoomed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waypoint_create_place_map);
        // A saved state means recreation, so the intent extras are not read again.
        if(savedInstanceState!=null){
            resetMap = false;
            placeName = savedInstanceState.getString("placeName");
            zoomed = savedInstanceState.getBoolean("zoomed");
        }else {
            parseData();
        }
        setUpUI();
    }
    @Override
    protected void onSaveInstanceState (Bundle outState){
        // A null or empty name is not stored, so the restored placeName is null in that case.
        if(!TextUtils.isEmpty(placeName))
            outState.putString("placeName", placeName);
        outState.putBoolean("zoomed", zoomed);
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onDestroy() {
        // The retained map can outlive this activity, so the listener that writes this instance's
        // fields is removed here.
        if(map!=null)
            map.setOnMyLocationChangeListener(null);
        super.onDestroy();
    }
    private void parseData(){
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            placeName = bundle.getString("placeName");
        }
    }
    private void setUpUI(){
        HMTitleBar titleBar = (HMTitleBar)findViewById(R.id.waypoint_create_place_map_title_bar);
        titleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleBar.setRightButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.waypoint_create_place_map_location_map);
        mapFragment.setRetainInstance(true);
        // Both map blocks below check for null, so a map that is not yet available leaves the
        // screen without settings or auto zoom.
        map = mapFragment.getMap();
        if(resetMap && map!=null) {
            map.setMyLocationEnabled(true);
            UiSettings uiSettings = map.getUiSettings();
            uiSettings.setMyLocationButtonEnabled(true);
            uiSettings.setCompassEnabled(true);
            uiSettings.setZoomControlsEnabled(false);
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        if(map!=null) {
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    // Later fixes are ignored so the camera does not pull back while the user is
                    // panning.
                    if (!zoomed) {
                        zoomed = true;
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        // Zoom level 13 centred on the fix.
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
                    }
                }
            });
        }
    }

    private void next(){
        // Without a map there is no position, so the right button does nothing.
        if(map==null)
            return;
        Intent result = new Intent();
        CameraPosition cameraPosition = map.getCameraPosition();
        // The target is the centre of the visible map, so the chosen spot is wherever the user
        // panned to.
        LatLng position = cameraPosition.target;
        try{
            JSONObject newTag = new JSONObject();
            newTag.put("name", placeName);
            newTag.put("lat",position.latitude);
            newTag.put("lon",position.longitude);
            newTag.put("place_id","");
            result.putExtra("result", newTag.toString());
        }catch(Exception ex){
            Log.d(TAG,""+ex);
        }
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
