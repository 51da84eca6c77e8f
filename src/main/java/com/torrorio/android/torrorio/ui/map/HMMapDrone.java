/*
 * Shows one record as a map marker labelled with the name of the user in created_by and the
 * location_altitude value. The constructor reads location_latitude and location_longitude and
 * stores a MarkerOptions with an unselected icon from makeIcon. add places the marker on the main
 * thread, or posts a task that does so when called from another thread. setSelect renders a fresh
 * bitmap on every call, so each selection change repeats the user lookup and the layout rendering.
 */
package com.torrorio.android.torrorio.ui.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;

public class HMMapDrone extends HMMapObject
{
    private MarkerOptions markerOptions;

    /**
     * With a null map or null values the constructor returns after the super call, leaving
     * markerOptions null.
     */
    public HMMapDrone(GoogleMap paramGoogleMap, ContentValues paramContentValues)
    {
        super(paramGoogleMap, paramContentValues);
        if ((paramGoogleMap == null) || (paramContentValues == null)) {
            return;
        }
        double latitude = paramContentValues.getAsDouble("location_latitude").doubleValue();
        double longitude = paramContentValues.getAsDouble("location_longitude").doubleValue();

        markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(latitude, longitude));
        // No anchor is set, so the Maps default anchor, the bottom center of the icon, applies.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(makeIcon(R.drawable.ic_pin_drone)));
    }

    /**
     * Off the main thread the marker field stays unset until the posted task runs; the listener
     * receives the marker once it exists.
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
                    // Checked again inside the task, since the task runs after add has returned.
                    if (HMMapDrone.this.map == null) {
                        return;
                    }
                    HMMapDrone.this.marker = HMMapDrone.this.map.addMarker(HMMapDrone.this.markerOptions);
                    if (addMarkerListener != null) {
                        addMarkerListener.added(HMMapDrone.this.marker);
                    }
                }
            });
        }
    }

    /**
     * The info window is hidden first and reopened only for a selected marker, after its icon has
     * been replaced.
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
                this.marker.setIcon(BitmapDescriptorFactory.fromBitmap(makeIcon(R.drawable.ic_pin_drone_selected)));

                this.marker.showInfoWindow();
            }
        }
        else if (this.marker != null) {
            this.marker.setIcon(BitmapDescriptorFactory.fromBitmap(makeIcon(R.drawable.ic_pin_drone)));
        }
    }

    public String getId()
    {
        return this.data.getAsString("_id");
    }

    /**
     * Builds the icon from the current data. The user name comes from the first row of
     * Data.getUser(created_by) and stays empty if the cursor has no rows. The altitude text comes
     * from Config.distanceText. The cursor is closed whether or not a row was found.
     */
    private Bitmap makeIcon(int iconId)
    {
        double altitude = this.data.getAsDouble("location_altitude");

        String user = this.data.getAsString("created_by");
        String userName = "";
        Cursor cursor = Data.getInstance().getUser(user);
        if (cursor.moveToFirst()) {
            userName = Data.getStringIfPresent(cursor, "name");
        }
        cursor.close();

        LayoutInflater layoutInflater = (LayoutInflater)Application.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout)layoutInflater.inflate(R.layout.map_drone_marker, null, false);
        TextView nameTextView = (TextView)view.findViewById(R.id.map_drone_marker_name);
        TextView altitudeTextView = (TextView)view.findViewById(R.id.map_drone_marker_altitude);
        ImageView imageView = (ImageView)view.findViewById(R.id.map_drone_marker_icon);

        nameTextView.setText(userName);
        altitudeTextView.setText(Config.getInstance().distanceText(altitude));
        imageView.setImageResource(iconId);

        // WRAP_CONTENT (-2) params with UNSPECIFIED (mode 0) specs give the detached view its
        // natural size. layout fixes its bounds, and the bitmap is created at that size before the
        // view draws into it.
        view.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
        int specWidth = View.MeasureSpec.makeMeasureSpec(0, 0);
        int specHeight = View.MeasureSpec.makeMeasureSpec(0, 0);
        view.measure(specWidth, specHeight);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
