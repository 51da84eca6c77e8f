/*
 * Shows one launch point from a data row as a home pin on a Google map. The constructor builds
 * marker options from the row's latitude and longitude. add() places the marker at once on the
 * main thread, or else posts the work to the application's delay handler. setSelect() swaps
 * between the normal and selected home icons.
 */
package com.torrorio.android.torrorio.ui.map;

import android.content.ContentValues;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;

public class HMMapLaunchPoint extends HMMapObject {

	private MarkerOptions markerOptions;
	
	public HMMapLaunchPoint(GoogleMap map, ContentValues data) {
		super(map, data);
		
		// With no map or row the options stay null, so add() later does nothing.
		if (map == null || data == null)
			return;
		
		// getAsDouble returns a boxed value, so unboxing into double needs both keys present in
		// the row.
		double lat = data.getAsDouble("location_latitude");
        double lon = data.getAsDouble("location_longitude");
        
		markerOptions = new MarkerOptions();
		markerOptions.position(new LatLng(lat, lon));
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_home));
	}
	
	@Override
	public void add(final AddMarkerEventListener addMarkerEventListener) {
		if (markerOptions != null && map != null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				marker = map.addMarker(markerOptions);
				if (addMarkerEventListener != null)
					addMarkerEventListener.added(marker);
				
			} else {
			 	Application.getInstance().getDelayHandler().post(new Runnable() {
			 		
			 		@Override 
			 		public void run() {
			 			// Checked again because remove() clears map before this posted task may
			 			// run.
			 			if (map != null) {
			 				marker = map.addMarker(markerOptions);
			 				if (addMarkerEventListener != null)
								addMarkerEventListener.added(marker);
			 			}
			 		}
			 	});
			}
		}
	}

	public void setSelect(boolean select) {
		super.setSelect(select);
		
		clearRelatedObjects();
		
		if (marker != null)
			marker.hideInfoWindow();
		
		if (select) {
			if (marker != null) {
				marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_home_selected));
				marker.showInfoWindow();
			}
		} else {
			if (marker != null)
				marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_home));
		}
	}
	
	public String getId() {
		return data.getAsString("_id");
	}
}
