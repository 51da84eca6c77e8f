/*
 * Renders a group of targets as a single map marker showing a count inside a square bubble. The
 * constructor keeps the Context used for inflation, reads location_latitude and
 * location_longitude, and stores a MarkerOptions whose icon comes from makeIcon. makeIcon picks
 * one of two layouts from target_type, writes target_count into it, and sizes the text view from
 * the measured text before rasterizing the view. add places the marker, either directly on the
 * main thread or through a posted task from other threads.
 */
package com.torrorio.android.torrorio.ui.map;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;

public class HMMapGeoBubble extends HMMapObject
{
    private static final String TAG = "HMMapGeoBubble";
    private Context context;
    private MarkerOptions markerOptions;

    /**
     * The context is stored before the null checks, and makeIcon reads it, so it is always set
     * before an icon is built.
     */
    public HMMapGeoBubble(GoogleMap paramGoogleMap, ContentValues paramContentValues, Context paramContext)
    {
        super(paramGoogleMap, paramContentValues);

        this.context = paramContext;
        if ((paramGoogleMap == null) || (paramContentValues == null)) {
            return;
        }
        double latitude = paramContentValues.getAsDouble("location_latitude").doubleValue();
        double longitude = paramContentValues.getAsDouble("location_longitude").doubleValue();

        this.markerOptions = new MarkerOptions();
        this.markerOptions.position(new LatLng(latitude, longitude));
        this.markerOptions.icon(BitmapDescriptorFactory.fromBitmap(makeIcon()));
    }

    public void add(final AddMarkerEventListener addMarkerListener)
    {
        // On the main thread a null map makes add return quietly without calling the listener.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (this.map != null)
            {
                this.marker = this.map.addMarker(markerOptions);
                if (addMarkerListener != null) {
                    addMarkerListener.added(this.marker);
                }
            }
        }
        else
        {
            Application.getInstance().getDelayHandler().post(new Runnable()
            {
                public void run()
                {
                    // Rechecked inside the task, which runs after add has returned; when add was
                    // called off the main thread, the marker field is only assigned here.
                    if (HMMapGeoBubble.this.map == null) {
                        return;
                    }
                    HMMapGeoBubble.this.marker = HMMapGeoBubble.this.map.addMarker(HMMapGeoBubble.this.markerOptions);
                    if (addMarkerListener != null) {
                        addMarkerListener.added(HMMapGeoBubble.this.marker);
                    }
                }
            });
        }
    }

    /**
     * Returns null when no context was given. A missing target_count shows 0, and a missing
     * target_type falls through to the waypoint layout; only the exact string launchPoint picks
     * the launch point layout.
     */
    private Bitmap makeIcon()
    {
        Bitmap bitmap = null;
        if (this.context == null) {
            return bitmap;
        }
        int count = 0;
        String type = null;
        if (this.data.containsKey("target_count")) {
            count = this.data.getAsInteger("target_count").intValue();
        }
        if (this.data.containsKey("target_type")) {
            type = this.data.getAsString("target_type");
        }
        int layoutId;
        int textViewId;
        TextView textView;
        if (TextUtils.equals(type, "launchPoint"))
        {
            layoutId = R.layout.map_launchpoint_cluster_marker;
            textViewId = R.id.map_launchpoint_cluster_marker_text;
        }
        else
        {
            layoutId = R.layout.map_waypoint_cluster_marker;
            textViewId = R.id.map_waypoint_cluster_marker_text;
        }
        LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout)layoutInflater.inflate(layoutId, null, false);

        textView = (TextView)view.findViewById(textViewId);
        textView.setText(count + "");
        // The text view's own params are edited in place and set back, so the new size takes
        // effect in the measure pass below.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)textView.getLayoutParams();
        Rect rect = new Rect();
        Paint paint = textView.getPaint();
        paint.getTextBounds(textView.getText().toString(), 0, textView.getText().length(), rect);
        // Square bubble twice the larger text dimension
        int side = rect.width();
        if (rect.height() > side) {
            side = rect.height();
        }
        // For example, bounds 18 px wide and 12 px high give side 36, so the text view becomes 36
        // by 36. Text whose height exceeds its width sizes from the height instead.
        side *= 2;
        layoutParams.width = side;
        layoutParams.height = side;
        textView.setLayoutParams(layoutParams);
        // WRAP_CONTENT (-2) and UNSPECIFIED (mode 0) let the view measure around the resized
        // bubble, and the bitmap is created at exactly the measured size.
        view.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
        int specWidth = View.MeasureSpec.makeMeasureSpec(0, 0);
        int specHeight = View.MeasureSpec.makeMeasureSpec(0, 0);
        view.measure(specWidth, specHeight);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
