/*
 * Draws an obstruction from a data row either as a power line polyline or as a single pin whose
 * bitmap shows the obstruction height. The constructor parses the row's line points and renders
 * selected and unselected icons from a layout. It prepares a marker only when the row has no line
 * points. add() either draws the line and then moves the marker options onto the visible part of
 * the line, or adds the single marker. setSelect() swaps the prerendered icons.
 */
package com.torrorio.android.torrorio.ui.map;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;

import java.util.ArrayList;

public class HMMapObstruction extends HMMapObject {
	
	private static final String TAG = "HMMapObstruction";
	
	private MarkerOptions markerOptions;
	private BitmapDescriptor selectedIcon;
	private BitmapDescriptor unselectedIcon;
	/**
	 * Each entry is a {latitude, longitude} pair, filled once by parsePoints().
	 */
	ArrayList<double[]> linePoints = new ArrayList<double[]>();
	private Polyline lines;
	
	public HMMapObstruction(GoogleMap map, ContentValues data) {
		super(map, data);
		
		if (map == null || data == null)
			return;
		
		double lat = data.getAsDouble("location_latitude");
        double lon = data.getAsDouble("location_longitude");
        
		parsePoints();
        
        selectedIcon = BitmapDescriptorFactory.fromBitmap(makeIcon(R.drawable.ic_pin_power_line_selected, true));
        unselectedIcon = BitmapDescriptorFactory.fromBitmap(makeIcon(R.drawable.ic_pin_power_line, false));
        
        // A plain pin needs no line points and nonzero coordinates; a row at latitude 0 or
        // longitude 0 gets no marker, so add() draws nothing.
        if (linePoints.size() == 0 && lat != 0 && lon != 0) {
	        markerOptions = new MarkerOptions();
			markerOptions.position(new LatLng(lat, lon));
			markerOptions.icon(unselectedIcon);
			// Anchor (0,1) pins the icon's bottom-left corner to the position, instead of the
			// default bottom-center.
			markerOptions.anchor(0,1);
        }
	}
	
	public void add(final AddMarkerEventListener addMarkerEventListener) {
		if (map == null)
			return;
		// This branch adds no marker itself and does not call the listener.
		if (linePoints.size() > 0) { // Power lines
			if (Looper.myLooper() == Looper.getMainLooper()) {
				showLine();
				updateMarker();
				
			} else {
			 	Application.getInstance().getDelayHandler().post(new Runnable() {
			 		
			 		@Override 
			 		public void run() {
			 			if (map != null) {
			 				showLine();
			 				updateMarker();
			 			}
			 		}
			 	});
			}
			
		} else if (markerOptions != null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				marker = map.addMarker(markerOptions);
				if (addMarkerEventListener != null)
					addMarkerEventListener.added(marker);
				
			} else {
			 	Application.getInstance().getDelayHandler().post(new Runnable() {
			 		
			 		@Override 
			 		public void run() {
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
		
		// This also removes the polyline that showLine() registered as a related object.
		clearRelatedObjects();
		
		if (marker != null)
			marker.hideInfoWindow();
		
		if (select) {
			if (marker != null) {
				marker.setIcon(selectedIcon);
				marker.showInfoWindow();
			}
		} else {
			if (marker != null)
				marker.setIcon(unselectedIcon);
		}
	}
	
	public String getId() {
		return data.getAsString("_id");
	}
	
	private Bitmap makeIcon(int iconRes, boolean selected) {
		double height = data.getAsDouble("height");
    	LayoutInflater inflater = (LayoutInflater)Application.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	RelativeLayout markerView = (RelativeLayout) inflater.inflate(R.layout.map_obstruction_marker, null, false);
    	TextView markerText = (TextView)markerView.findViewById(R.id.map_obstruction_marker_text);
    	ImageView markerImage = (ImageView)markerView.findViewById(R.id.map_obstruction_marker_icon);
    	
    	// A zero or negative height hides the label, so only the icon is drawn.
    	if (height <= 0) {
    		markerText.setVisibility(View.GONE);
    		
    	} else {
    		markerText.setVisibility(View.VISIBLE);
    		String heightText = Config.getInstance().distanceText(height);
    		// The selected icon puts the obstruction label string on a line above the height text.
    		if (selected)
    			heightText = Application.getInstance().getResources().getString(R.string.map_obstruction_text) + "\n" + heightText;
    		markerText.setText(heightText);
    	}
    	markerImage.setImageResource(iconRes);
    	markerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    	// UNSPECIFIED lets the view take its natural wrap_content size, which then sets the bitmap
    	// size.
    	int measureWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    	int measureHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    	markerView.measure(measureWidth, measureHeight);
    	// layout() must run before draw() so the child views have positions inside the bitmap.
    	markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
    	Bitmap bitmap = Bitmap.createBitmap(markerView.getMeasuredWidth(), markerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
    	Canvas c = new Canvas(bitmap);
    	markerView.draw(c);
    	
    	return bitmap;
	}
	
	private void showLine() {
		if (linePoints.size() > 0) {
			PolylineOptions options = new PolylineOptions();
			options.color(Application.getInstance().getResources().getColor(R.color.map_powerline));
			options.width(5);
			for (double[] pt : linePoints)
				options.add(new LatLng(pt[0], pt[1]));
			lines = map.addPolyline(options);
			// Registering the line makes remove() and clearRelatedObjects() take it off the map.
			addRelatedObject(lines);
		}
	}
	
	private void hideLine() {		
		// removeRelatedObject ignores a null line.
		removeRelatedObject(lines);
		lines = null;
	}
	
	// Lines are stored as a flat comma-separated list of lat,lon pairs
	private void parsePoints() {
		String valuesStr = data.getAsString("lines");
		if (!TextUtils.isEmpty(valuesStr)) {
			// Example: "10.5,20.25,11.0,21.0" splits into four values and yields points
			// {10.5,20.25} and {11.0,21.0}; the count must be even, or coords[i+1] runs past the
			// array.
			String[] coords = valuesStr.split(",");
			for (int i = 0; i < coords.length; i+=2) {
				double[] pt = new double[2];
				pt[0] = Double.parseDouble(coords[i]);
				pt[1] = Double.parseDouble(coords[i+1]);
				linePoints.add(pt);
			}
		}
	}
	
	// Places the marker options at the first line point inside the visible region
	private void updateMarker() {
		if (linePoints.size() > 0) {
		 	// This is always posted, so the bounds are read when the task runs, not at call time.
		 	Application.getInstance().getDelayHandler().post(new Runnable() {
				@Override
				public void run() {
					if (map == null)
						return;
					LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
					for (double[] pt : linePoints) {
						double lat = pt[0];
    					double lon = pt[1];
	    				// Points outside the current viewport are skipped; if none is visible,
	    				// markerOptions keeps its earlier value.
	    				if (!bounds.contains(new LatLng(lat, lon)))
	    					continue;
	    				
	    				// Only the options change here; nothing in this method adds a marker to
	    				// the map.
	    				markerOptions = new MarkerOptions();
						markerOptions.position(new LatLng(lat, lon));
						markerOptions.icon(unselectedIcon);
						markerOptions.anchor(0,1);
						break;
					}
				}
		 	});
		}
	}
}
