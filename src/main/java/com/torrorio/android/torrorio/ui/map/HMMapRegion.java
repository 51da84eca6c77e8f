/*
 * Shows a region from a data row, such as a park, military area or airport, as a typed pin with an
 * optional boundary polygon, and adds an airspace polygon on selection. The constructor parses the
 * boundary into polygon options and picks the pin icons from the row's target type. add() draws
 * the pin and boundary, and setSelect() toggles the airspace and icon. Boundary and airspace
 * polygons are held as related objects, so remove() takes them off the map with the marker.
 */
package com.torrorio.android.torrorio.ui.map;

import android.content.ContentValues;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;

import java.util.ArrayList;

public class HMMapRegion extends HMMapObject {
	private MarkerOptions markerOptions;
	private BitmapDescriptor selectedIcon;
	private BitmapDescriptor unselectedIcon;
	private Polygon boundaries;
	private Polygon airspace;
	private PolygonOptions polygonOptions;
	
	public HMMapRegion(GoogleMap map, ContentValues data) {
		super(map, data);
		
		if (map == null || data == null)
			return;
		
		parseBoundaries();
		
		double lat = data.getAsDouble("location_latitude");
        double lon = data.getAsDouble("location_longitude");
		
		markerOptions = new MarkerOptions();
		markerOptions.position(new LatLng(lat, lon));
		
		int unselectedRes;
		int selectedRes;
		String type = data.getAsString("target_type");
		// TextUtils.equals accepts null, so a missing type falls through to the airport icons like
		// any other unknown value.
		if (TextUtils.equals(type, "nationalPark")) {
			unselectedRes = R.drawable.ic_pin_park;
			selectedRes = R.drawable.ic_pin_park_selected;
		} else if (TextUtils.equals(type, "military")) {
			unselectedRes = R.drawable.ic_pin_military;
			selectedRes = R.drawable.ic_pin_military_selected;
		} else {
			unselectedRes = R.drawable.ic_pin_airport;
			selectedRes = R.drawable.ic_pin_airport_selected;
		}
		unselectedIcon = BitmapDescriptorFactory.fromResource(unselectedRes);
		selectedIcon = BitmapDescriptorFactory.fromResource(selectedRes);
		markerOptions.icon(unselectedIcon);
	}
	
	@Override
	public void add(final AddMarkerEventListener addMarkerEventListener) {
		if (markerOptions == null || map == null)
			return;
		
		if (Looper.myLooper() == Looper.getMainLooper()) {
			marker = map.addMarker(markerOptions);
			if (polygonOptions != null)
				boundaries = map.addPolygon(polygonOptions);
			// Registered so remove() clears the boundary along with the marker.
			addRelatedObject(boundaries);
			if (addMarkerEventListener != null)
				addMarkerEventListener.added(marker);
			
		} else {
		 	Application.getInstance().getDelayHandler().post(new Runnable() {
		 		@Override 
		 		public void run() {
		 			if (map != null) {
		 				marker = map.addMarker(markerOptions);
		 				if (polygonOptions != null)
		 					boundaries = map.addPolygon(polygonOptions);
		 				addRelatedObject(boundaries);
						if (addMarkerEventListener != null)
							addMarkerEventListener.added(marker);
		 			}
		 		}
		 	});
		}
	}
	
	public void remove(final RemoveMarkerEventListener removeMarkerEventListener) {
		// The base class runs this wrapper after the marker and related shapes are removed, and it
		// then forwards to the caller's listener.
		super.remove(new RemoveMarkerEventListener() {
			@Override
			public void removed(Marker marker) {
				if (polygon != null)
					polygon.remove();
				if (removeMarkerEventListener != null)
					removeMarkerEventListener.removed(marker);
			}
		});
		// Set right away, while the base class may still be removing the shapes in a posted task.
		boundaries = null;
		airspace = null;
	}
	
	public void setSelect(boolean select) {
		super.setSelect(select);
		
		// Unlike the other map objects, this does not clear related objects, so the boundary stays
		// drawn across selection changes.
		if (select) {
			showAirspace();
			marker.setIcon(selectedIcon);
		} else {
			hideAirspace();
			marker.setIcon(unselectedIcon);
		}
	}
	
	public String getId() {
		return data.getAsString("_id");
	}
	
	public void parseBoundaries() {
		ArrayList<double[]> points = new ArrayList<double[]>();
		String valuesStr = data.getAsString("polygon");
		if (!TextUtils.isEmpty(valuesStr)) {
			// Same flat format as the airspace: comma-separated values read in lat,lon pairs, so
			// the count must be even.
			String[] coords = valuesStr.split(",");
			for (int i = 0; i < coords.length; i+=2) {
				double[] pt = new double[2];
				pt[0] = Double.parseDouble(coords[i]);
				pt[1] = Double.parseDouble(coords[i+1]);
				points.add(pt);
			}
		}
		
		// With no points polygonOptions stays null, and add() draws no boundary.
		if (points.size() > 0) {
			polygonOptions = new PolygonOptions();
			int fillColor = Application.getInstance().getResources().getColor(R.color.map_no_fly_zone_polygon_fill);
			polygonOptions.fillColor(fillColor);
			int strokeColor = Application.getInstance().getResources().getColor(R.color.map_no_fly_zone_polygon_border);
			polygonOptions.strokeColor(strokeColor);
			polygonOptions.strokeWidth(5);
			for (double[] pt : points)
				polygonOptions.add(new LatLng(pt[0], pt[1]));
		}
	}
	
	/**
	 * Parsed on each selection rather than kept, so every call builds new options from the row.
	 */
	private void showAirspace() {
		ArrayList<double[]> points = new ArrayList<double[]>();
		String valuesStr = data.getAsString("airspace");
		if (!TextUtils.isEmpty(valuesStr)) {
			String[] coords = valuesStr.split(",");
			for (int i = 0; i < coords.length; i+=2) {
				double[] pt = new double[2];
				pt[0] = Double.parseDouble(coords[i]);
				pt[1] = Double.parseDouble(coords[i+1]);
				points.add(pt);
			}
		}
		
		if (points.size() > 0) {
			PolygonOptions options = new PolygonOptions();
			int fillColor = Application.getInstance().getResources().getColor(R.color.map_no_fly_zone_airspace_fill);
			options.fillColor(fillColor);
			// A zero stroke width draws the airspace as fill only, unlike the boundary's width-5
			// border.
			options.strokeWidth(0);
			for (double[] pt : points)
				options.add(new LatLng(pt[0], pt[1]));
			airspace = map.addPolygon(options);
			addRelatedObject(airspace);
		}
	}
	
	private void hideAirspace() {
        // Removes it from the map and the related list; when no airspace is shown this does
        // nothing.
        removeRelatedObject(airspace);
        airspace = null;
	}
}
