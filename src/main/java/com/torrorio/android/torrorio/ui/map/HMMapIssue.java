/*
 * Shows one reported issue as a map marker whose icon comes from a fixed table of drawable pairs
 * keyed by the record's type value. The constructor reads location_latitude, location_longitude
 * and type, and starts the marker with the unselected drawable. add places the marker on the main
 * thread or through a posted task from other threads. setSelect looks the type up again to switch
 * between the two drawables. Icons here are plain resources, so no layout is rendered.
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

import java.util.HashMap;

public class HMMapIssue extends HMMapObject
{
    // Issue type -> { unselected icon, selected icon }
    private static final HashMap<String, int[]> iconMap = new HashMap<String, int[]>()
    {
        {
            // Keys are looked up with the exact stored type string, so a type spelled differently,
            // for example with other casing, finds no entry.
            put("airport", new int[] { R.drawable.ic_pin_issue_1, R.drawable.ic_pin_issue_1_selected });
            put("authority", new int[] { R.drawable.ic_pin_issue_2, R.drawable.ic_pin_issue_2_selected });
            put("homelandSecurity", new int[] { R.drawable.ic_pin_issue_3, R.drawable.ic_pin_issue_3_selected });
            put("harassment", new int[] { R.drawable.ic_pin_issue_4, R.drawable.ic_pin_issue_4_selected });
            put("military", new int[] { R.drawable.ic_pin_issue_5, R.drawable.ic_pin_issue_5_selected });
            put("other", new int[] { R.drawable.ic_pin_issue_6, R.drawable.ic_pin_issue_6_selected });
        }
    };
    private MarkerOptions markerOptions;

    /**
     * With a null map or null values the constructor returns after the super call, leaving
     * markerOptions null.
     */
    public HMMapIssue(GoogleMap paramGoogleMap, ContentValues paramContentValues)
    {
        super(paramGoogleMap, paramContentValues);
        if ((paramGoogleMap == null) || (paramContentValues == null)) {
            return;
        }
        double latitude = paramContentValues.getAsDouble("location_latitude").doubleValue();
        double longitude = paramContentValues.getAsDouble("location_longitude").doubleValue();
        String type = paramContentValues.getAsString("type");

        markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(latitude, longitude));

        int[] icons = HMMapIssue.iconMap.get(type);
        // The unselected drawable at index 0 is the starting icon.
        markerOptions.icon(BitmapDescriptorFactory.fromResource(icons[0]));
    }

    /**
     * Off the main thread the marker field is only assigned when the posted task runs; the
     * listener receives it then.
     */
    public void add(final AddMarkerEventListener addMarkerListener)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            this.marker = this.map.addMarker(this.markerOptions);
            if (addMarkerListener != null) {
                addMarkerListener.added(this.marker);
            }
        }
        else
        {
            Application.getInstance().getDelayHandler().post(new Runnable()
            {
                public void run()
                {
                    // Rechecked because the task runs after add has returned.
                    if (HMMapIssue.this.map == null) {
                        return;
                    }
                    HMMapIssue.this.marker = HMMapIssue.this.map.addMarker(HMMapIssue.this.markerOptions);
                    if (addMarkerListener != null) {
                        addMarkerListener.added(HMMapIssue.this.marker);
                    }
                }
            });
        }
    }

    /**
     * The info window is hidden first, and the type is re-read from data on each call, so the icon
     * follows the current type value. Selection uses index 1 and reopens the info window;
     * deselection uses index 0.
     */
    public void setSelect(boolean select)
    {
        super.setSelect(select);
        clearRelatedObjects();

        if (this.marker != null) {
            this.marker.hideInfoWindow();
        }
        if (select)
        {
            if (this.marker != null)
            {
                String type = this.data.getAsString("type");
                int[] icons = HMMapIssue.iconMap.get(type);
                this.marker.setIcon(BitmapDescriptorFactory.fromResource(icons[1]));
                this.marker.showInfoWindow();
            }
        }
        else if (this.marker != null)
        {
            String type = this.data.getAsString("type");
            int[] icons = HMMapIssue.iconMap.get(type);
            this.marker.setIcon(BitmapDescriptorFactory.fromResource(icons[0]));
        }
    }

    public String getId()
    {
        return this.data.getAsString("_id");
    }

    /**
     * Returns the raw type value that also keys the icon table.
     */
    public String getType()
    {
        return this.data.getAsString("type");
    }
}
