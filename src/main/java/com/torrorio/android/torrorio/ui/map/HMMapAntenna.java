/*
 * Turns one record held in ContentValues into a Google Maps marker whose icon is a rendered
 * layout. The constructor reads location_latitude and location_longitude. It pre-renders two
 * bitmaps through makeIcon, one for the selected state and one for the unselected state, and
 * stores them with a MarkerOptions that starts unselected. add later puts the marker on the map,
 * either directly on the main thread or through a posted task from any other thread. setSelect
 * then swaps between the two stored icons.
 */
package com.torrorio.android.torrorio.ui.map;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;

public class HMMapAntenna extends HMMapObject {
    private MarkerOptions markerOptions;
    private BitmapDescriptor selectedIcon;
    private BitmapDescriptor unselectedIcon;

    /**
     * With a null map or null values the constructor stops after the super call, leaving
     * markerOptions and both icons null.
     */
    public HMMapAntenna(GoogleMap paramGoogleMap, ContentValues paramContentValues)
    {
        super(paramGoogleMap, paramContentValues);
        if ((paramGoogleMap == null) || (paramContentValues == null)) {
            return;
        }
        double latitude = paramContentValues.getAsDouble("location_latitude").doubleValue();
        double longitude = paramContentValues.getAsDouble("location_longitude").doubleValue();

        markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(latitude, longitude));
        // Both icons are rendered once here, so setSelect only swaps descriptors and never
        // inflates a layout again.
        selectedIcon = BitmapDescriptorFactory.fromBitmap(makeIcon(R.drawable.ic_pin_building_selected, true));
        unselectedIcon = BitmapDescriptorFactory.fromBitmap(makeIcon(R.drawable.ic_pin_building, false));
        markerOptions.icon(unselectedIcon);
        // Anchor (0, 1) puts the bottom-left corner of the icon on the coordinate rather than its
        // center.
        markerOptions.anchor(0.0F, 1.0F);
    }

    /**
     * The marker field is assigned synchronously only on the main thread. From another thread it
     * stays unset until the posted task runs, so callers should wait for the listener instead of
     * reading it right after add returns.
     */
    public void add(final AddMarkerEventListener addMarkerListener)
    {
        if (map == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            marker = map.addMarker(markerOptions);
            if (addMarkerListener != null) {
                addMarkerListener.added(marker);
            }
        }
        else
        {
            Application.getInstance().getDelayHandler().post(new Runnable()
            {
                public void run()
                {
                    // The map is checked again inside the task because the task runs later than
                    // the call that posted it.
                    if (HMMapAntenna.this.map == null) {
                        return;
                    }
                    HMMapAntenna.this.marker = HMMapAntenna.this.map.addMarker(HMMapAntenna.this.markerOptions);
                    if (addMarkerListener != null) {
                        addMarkerListener.added(HMMapAntenna.this.marker);
                    }
                }
            });
        }
    }

    /**
     * Related objects are cleared and any open info window is hidden before the new state is
     * applied, so only a selected marker ends up showing its info window.
     */
    public void setSelect(boolean select)
    {
        super.setSelect(select);
        clearRelatedObjects();
        if (marker != null) {
            marker.hideInfoWindow();
        }
        if (select)
        {
            if (marker != null)
            {
                marker.setIcon(selectedIcon);
                marker.showInfoWindow();
            }
        }
        else if (marker != null) {
            marker.setIcon(unselectedIcon);
        }
    }

    public String getId()
    {
        return data.getAsString("_id");
    }

    /**
     * A height below 1 hides the label entirely. Otherwise the label shows
     * Config.distanceText(height), with a space and the tall string appended when selected. For
     * example, height 0.4 renders the bare pin, while height 30 renders distanceText(30) alone
     * when unselected and distanceText(30) followed by the tall string when selected.
     */
    private Bitmap makeIcon(int iconId, boolean selected)
    {
        double height = data.getAsDouble("height");

        RelativeLayout view = (RelativeLayout)((LayoutInflater)Application.getInstance().getSystemService("layout_inflater")).inflate(R.layout.map_building_marker, null, false);

        TextView textView = (TextView)view.findViewById(R.id.map_building_marker_text);
        ImageView imageView = (ImageView)view.findViewById(R.id.map_building_marker_icon);
        if (height < 1.0D)
        {
            textView.setVisibility(View.GONE);
        }
        else
        {
            textView.setVisibility(View.VISIBLE);
            String text = Config.getInstance().distanceText(height);
            if (selected) {
                text = text + " " + Application.getInstance().getResources().getString(R.string.tall);
            }
            textView.setText(text);
        }
        imageView.setImageResource(iconId);

        // The -2 values are WRAP_CONTENT and MeasureSpec mode 0 is UNSPECIFIED, so the detached
        // view measures to its natural size. layout then fixes its bounds, and the bitmap is
        // created at exactly that size before the view draws into it.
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
