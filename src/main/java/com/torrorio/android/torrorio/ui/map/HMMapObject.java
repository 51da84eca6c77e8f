/*
 * Base for each object drawn on the map from a data row: it holds the map, the row, an optional
 * marker and polygon, a selection flag, and a list of related map shapes owned by the object.
 * Subclasses build their shapes and call add(). remove() takes the marker off the map and, through
 * clearRelatedObjects(), removes each related shape of a known type. Map calls run directly when
 * the caller is on the main looper and are otherwise posted to the application's delay handler.
 */
package com.torrorio.android.torrorio.ui.map;

import android.content.ContentValues;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.torrorio.android.torrorio.Application;

import java.util.ArrayList;

public abstract class HMMapObject {
	
	protected static final String TAG = "HMMapObject";
	
	protected GoogleMap map;
	protected ContentValues data;
	protected Marker marker;
	protected Polygon polygon;
	protected boolean selected;
	/**
	 * Raw list that mixes nested HMMapObjects, Polylines, Polygons and Circles; clearing drops
	 * other entries, including null, from the list without any map call.
	 */
	protected ArrayList relatedObjects = new ArrayList();
	
	public HMMapObject() { }
	
	public HMMapObject(GoogleMap map, ContentValues data) {
		this.map = map;
		this.data = data;
	}
	
	public abstract void add(AddMarkerEventListener addMarkerEventListener);
	
	public void remove(final RemoveMarkerEventListener removeMarkerEventListener) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			if (marker != null)
				marker.remove();
			
			clearRelatedObjects();
			
			if (removeMarkerEventListener != null)
				removeMarkerEventListener.removed(marker);
			
		} else {
		 	Application.getInstance().getDelayHandler().post(new Runnable() {
		 		@Override 
		 		public void run() {
		 			if (marker != null)
						marker.remove();
		 			
		 			clearRelatedObjects();
					
					if (removeMarkerEventListener != null)
						removeMarkerEventListener.removed(marker);
		 		}
		 	});
		}
		
		// Cleared at once, even when the removal is posted, so pending add tasks that check map
		// again skip adding.
		map = null;
	}
	
	public interface AddMarkerEventListener {
		void added(Marker marker);
	}
	
	public interface RemoveMarkerEventListener {
		void removed(Marker marker);
	}
	
	public Marker getMarker() {
		return marker;
	}
	
	public Polygon getPolygon() {
		return polygon;
	}
	
	public ContentValues getData() {
		return data;
	}
	
	public void setSelect(boolean select) {
		selected = select;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void reloadInfoWindow() {
		if (marker != null) {
			marker.showInfoWindow();
		}
	}
	
	public void addRelatedObject(Object obj) {
		relatedObjects.add(obj);
	}
	
	public void removeRelatedObject(Object obj) {
		if (obj != null) {
			// Nested map objects are removed recursively with no listener, so their own related
			// shapes go too.
			if (HMMapObject.class.isInstance(obj))
				((HMMapObject)obj).remove(null);
			else if (Polyline.class.isInstance(obj))
				((Polyline)obj).remove();
			else if (Polygon.class.isInstance(obj))
				((Polygon)obj).remove();
			else if (Circle.class.isInstance(obj))
				((Circle)obj).remove();
			
			relatedObjects.remove(obj);
		}		
	}
	
	public void removeRelatedObject(int index) {
		// An index at or past the end is ignored.
		if (index < relatedObjects.size()) {
			Object obj = relatedObjects.get(index);
			if (HMMapObject.class.isInstance(obj))
				((HMMapObject)obj).remove(null);
			else if (Polyline.class.isInstance(obj))
				((Polyline)obj).remove();
			else if (Polygon.class.isInstance(obj))
				((Polygon)obj).remove();
			else if (Circle.class.isInstance(obj))
				((Circle)obj).remove();
			
			relatedObjects.remove(index);
		}
	}
	
	protected void clearRelatedObjects() {
		for (Object obj : relatedObjects) {
			if (HMMapObject.class.isInstance(obj))
				((HMMapObject)obj).remove(null);
			else if (Polyline.class.isInstance(obj))
				((Polyline)obj).remove();
			else if (Polygon.class.isInstance(obj))
				((Polygon)obj).remove();
			else if (Circle.class.isInstance(obj))
				((Circle)obj).remove();
		}
		
		relatedObjects.clear();
	}
}
