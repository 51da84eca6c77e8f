/*
 * Shows one waypoint as a Google Maps marker built from a row of content values. The constructor
 * prepares marker options at the row's coordinates and picks an icon by whether the id is local.
 * add places the marker on the main thread. setSelect swaps the icon and shows or hides the info
 * window, and selecting also draws white lines to related places. Those lines are registered with
 * addRelatedObject and cleared on every selection change. setSelect changes nothing visible while
 * marker is null, for example before add has assigned it.
 */
package com.torrorio.android.torrorio.ui.map;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.data.loaders.HMLoader;

public class HMMapWaypoint extends HMMapObject {

   private MarkerOptions markerOptions;
   private BitmapDescriptor unselectedIcon;
   private BitmapDescriptor selectedIcon;
   private BitmapDescriptor newIcon;

   private boolean isNew = false;

   public HMMapWaypoint(GoogleMap map, ContentValues data) {
      super(map, data);
      // With a null map or data, the options and all icons stay null. Both coordinate keys must be
      // present, because getAsDouble returns null for a missing key and the unboxing then throws.
      if (map != null && data != null) {
         double lat = data.getAsDouble("location_latitude").doubleValue();
         double lon = data.getAsDouble("location_longitude").doubleValue();

         String id = getId();
         // isNew picks the icon here and again on deselection, so a local-id waypoint keeps the
         // "new" pin whenever it is not selected.
         isNew = HMLoader.isLocalId(id);

         markerOptions = new MarkerOptions();
         markerOptions.position(new LatLng(lat, lon));
         // A 0.5/0.5 anchor centers the icon on the coordinate instead of placing its
         // bottom-center there.
         markerOptions.anchor(0.5f, 0.5f);

         // All three descriptors are made once, so setSelect can swap icons without reloading
         // resources.
         selectedIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_waypoint_selected);
         unselectedIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_waypoint);
         newIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_waypoint_new);
         markerOptions.icon(isNew ? newIcon : unselectedIcon);
      }
   }

   @Override
   public void add(final AddMarkerEventListener addMarkerEventListener)	{
      // Off the main thread the marker is assigned later by the posted runnable, so marker can
      // still be null when add returns and the listener fires asynchronously.
      if (Looper.myLooper() == Looper.getMainLooper()){
         if (map != null)	{
            marker = map.addMarker(markerOptions);
            if (addMarkerEventListener != null)
               addMarkerEventListener.added(marker);
         }
      }
      else{
         // markers must be added on the main thread
         Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {

               if (map != null)	{
                  marker = map.addMarker(markerOptions);
                  if (addMarkerEventListener != null)
                     addMarkerEventListener.added(marker);
               }
            }
         });
      }
   }

   @Override
   public void setSelect(boolean select) {
      super.setSelect(select);
      // Lines from an earlier selection are removed first, so selecting twice does not stack
      // duplicate lines.
      clearRelatedObjects();
      if (select) {
         if (marker != null) {
            marker.setIcon(selectedIcon);
            marker.showInfoWindow();
            connectToLocations();
         }
      } else {
         if (marker != null) {
            marker.setIcon(isNew ? newIcon : unselectedIcon);
            marker.hideInfoWindow();
         }
      }
   }

   /**
    * Prefers the server _id and falls back to local_id. It returns null when both are absent.
    */
   public String getId() {
      String _id = data.getAsString("_id");
      String local_id = data.getAsString("local_id");

      if (_id == null)
         _id = local_id;

      return _id;
   }

   private void connectToLocations() {
      if (map != null && marker != null) {
         // The cursor may be null, in which case no lines are drawn. Each row yields one line from
         // the marker to that place.
         Cursor c = Data.getInstance().getRelatedPlaces(getId(), 0);
         if (c != null) {
            while (c.moveToNext()) {
               double lat = Data.getDoubleIfPresent(c, "location_latitude");
               double lon = Data.getDoubleIfPresent(c, "location_longitude");

               Polyline line = map.addPolyline(new PolylineOptions()
                 .add(marker.getPosition(), new LatLng(lat, lon))
                 .width(2)
                 .color(Color.WHITE));

               // Registering the line lets clearRelatedObjects remove it on the next setSelect.
               addRelatedObject(line);
            }

            c.close();
         }
      }
   }
}
