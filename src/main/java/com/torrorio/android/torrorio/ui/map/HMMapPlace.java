/*
 * Shows a place from a data row as a building pin labelled with its name. When selected, it draws
 * a white line from the pin to each related waypoint. The waypoint lines are kept as related
 * objects, so the next setSelect() or remove() clears them before anything new is drawn.
 */
package com.torrorio.android.torrorio.ui.map;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;

public class HMMapPlace extends HMMapObject {
	
	private MarkerOptions markerOptions;
	
	public HMMapPlace(GoogleMap map, ContentValues data) {
		super(map, data);
		
		if (map == null || data == null)
			return;
		
		String name = data.getAsString("name");
		double lat = data.getAsDouble("location_latitude");
        double lon = data.getAsDouble("location_longitude");
        
		markerOptions = new MarkerOptions();
		markerOptions.position(new LatLng(lat, lon));
		// The name goes into the snippet, so it appears in the info window opened on selection.
		markerOptions.snippet(name);
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_building));
	}
	
	@Override
	public void add(final AddMarkerEventListener addMarkerEventListener) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			marker = map.addMarker(markerOptions);
			if (addMarkerEventListener != null)
				addMarkerEventListener.added(marker);
			
		} else {
		 	Application.getInstance().getDelayHandler().post(new Runnable() {
		 		@Override 
		 		public void run() {
		 			// remove() may have cleared map before this posted task runs.
		 			if (map == null)
		 				return;
		 			marker = map.addMarker(markerOptions);
					if (addMarkerEventListener != null)
						addMarkerEventListener.added(marker);
		 		}
		 	});
		}
	}
	
	public void setSelect(boolean select) {
		super.setSelect(select);
		
		// Clearing first keeps repeated selection from stacking duplicate waypoint lines.
		clearRelatedObjects();
		
		if (marker != null)
			marker.hideInfoWindow();
		
		// Deselecting only hides the info window; the icon stays the same.
		if (select) {
			if (marker != null) {
				marker.showInfoWindow();
				connectToWaypoints();
			}
		}
	}
	
	public String getId() {
		return data.getAsString("_id");
	}
	
	public String getExternalId() {
		return data.getAsString("external_id");
	}
	
	private void connectToWaypoints() {
		// Lines start at the marker's position, so nothing is drawn before add() has placed the
		// marker.
		if (map == null || marker == null)
			return;
		// Each cursor row becomes one polyline; a null cursor draws nothing.
		Cursor cursor = Data.getInstance().getRelatedWaypoints(getId(), 0);
        if (cursor != null) {
        	while (cursor.moveToNext()) {
        		double lat = Data.getDoubleIfPresent(cursor, "location_latitude");
        		double lng = Data.getDoubleIfPresent(cursor, "location_longitude");
        		PolylineOptions rectOptions = new PolylineOptions()
        			.add(marker.getPosition(), new LatLng(lat,lng))
        			.width(2)
        			.color(Color.WHITE);
        		Polyline polyline = map.addPolyline(rectOptions);
        		addRelatedObject(polyline);
        	}
        	// Closed after the loop so the query's resources are released.
        	cursor.close();
        }
	}
}
