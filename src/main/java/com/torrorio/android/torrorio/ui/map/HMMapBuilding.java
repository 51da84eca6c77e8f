/*
 * Puts one record from ContentValues on a Google Map as a marker with a rendered height label and,
 * while selected, an outline polygon. The constructor reads location_latitude and
 * location_longitude, renders a selected and an unselected bitmap through makeIcon, and keeps them
 * with a MarkerOptions that starts unselected. add places the marker, either directly on the main
 * thread or through a posted task otherwise. setSelect swaps the stored icons and calls
 * showBoundary or hideBoundary. The polygon is registered through addRelatedObject, and every
 * setSelect call runs clearRelatedObjects before a new outline is drawn.
 */
package com.torrorio.android.torrorio.ui.map;

import android.content.ContentValues;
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
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;

public class HMMapBuilding extends HMMapObject
{
    private MarkerOptions markerOptions;
    private BitmapDescriptor selectedIcon;
    private BitmapDescriptor unselectedIcon;

    /**
     * A null map or null values return early after the super call, leaving markerOptions null,
     * which add then treats as nothing to place.
     */
    public HMMapBuilding(GoogleMap paramGoogleMap, ContentValues paramContentValues)
    {
        super(paramGoogleMap, paramContentValues);
        if ((paramGoogleMap == null) || (paramContentValues == null)) {
            return;
        }
        double latitude = paramContentValues.getAsDouble("location_latitude").doubleValue();
        double longitude = paramContentValues.getAsDouble("location_longitude").doubleValue();

        markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(latitude, longitude));

        selectedIcon = BitmapDescriptorFactory.fromBitmap(makeIcon(R.drawable.ic_pin_building_selected, true));
        unselectedIcon = BitmapDescriptorFactory.fromBitmap(makeIcon(R.drawable.ic_pin_building, false));

        markerOptions.icon(unselectedIcon);
        // Anchor (0, 1) pins the bottom-left corner of the icon to the coordinate.
        markerOptions.anchor(0.0F, 1.0F);
    }

    /**
     * When called off the main thread, the marker field is only assigned once the posted task
     * runs, so the listener is the dependable way to receive the marker.
     */
    public void add(final AddMarkerEventListener addMarkerListener)
    {
        if ((markerOptions == null) || (map == null)) {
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
                    // Checked again because the task runs some time after add has returned.
                    if (HMMapBuilding.this.map == null) {
                        return;
                    }
                    HMMapBuilding.this.marker = HMMapBuilding.this.map.addMarker(HMMapBuilding.this.markerOptions);
                    if (addMarkerListener != null) {
                        addMarkerListener.added(HMMapBuilding.this.marker);
                    }
                }
            });
        }
    }

    /**
     * Related objects are cleared and the info window is hidden before the new state is applied.
     * On selection the icon changes before showBoundary runs, and showBoundary needs a non-null
     * marker, so no outline appears until add has placed the marker.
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
            showBoundary();
        } else {
            if (marker != null) {
                marker.setIcon(unselectedIcon);
            }
            hideBoundary();
        }
    }

    public String getId()
    {
        return data.getAsString("_id");
    }

    /**
     * A height under 1 hides the text. Otherwise the text shows Config.distanceText(height), plus
     * a space and the tall string when selected. For example, height 0 gives a bare pin, while
     * height 12 gives distanceText(12) or, when selected, that text followed by the tall string.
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

        // WRAP_CONTENT params (-2) and UNSPECIFIED specs (mode 0) let the detached view take its
        // natural size, which then sizes the ARGB_8888 bitmap it draws itself into.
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

    /**
     * Draws nothing without a map, without a placed marker, or when the polygon value is null or
     * empty.
     */
    private void showBoundary()
    {
        if (map == null) {
            return;
        }
        if (marker == null) {
            return;
        }
        String polygon = data.getAsString("polygon");
        if (TextUtils.isEmpty(polygon)) {
            return;
        }
        // Flat comma-separated list of latitude,longitude pairs
        String[] points = polygon.split(",");
        PolygonOptions polygonOptions = new PolygonOptions();
        polygonOptions.strokeColor(Application.getInstance().getResources().getColor(R.color.map_building_border));
        polygonOptions.strokeWidth(10.0F);
        // Steps two entries at a time, reading entry k as latitude and entry k + 1 as longitude.
        // For example, "1.5,2.5,3.5,4.5" yields the points (1.5, 2.5) and (3.5, 4.5).
        for (int k = 0; k < points.length; k += 2)
        {
            double latitude = Double.parseDouble(points[k]);
            double longitude = Double.parseDouble(points[(k + 1)]);
            polygonOptions.add(new LatLng[] { new LatLng(latitude, longitude) });
        }
        // Registering the polygon as a related object ties it to the clearRelatedObjects calls in
        // setSelect and hideBoundary.
        addRelatedObject(map.addPolygon(polygonOptions));
    }

    private void hideBoundary()
    {
        clearRelatedObjects();
    }
}
