/*
 * Inflates a sticky header row and shows the place name for a tagged header or the entry count for
 * the untagged one.
 */
package com.torrorio.android.torrorio.ui.waypoint.create;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;

public class DronePhotoListHeaderViewHolder
{
    public final View view;
    private final TextView textView;

    public DronePhotoListHeaderViewHolder(Activity activity, ViewGroup parent)
    {
        view = LayoutInflater.from(activity).inflate(R.layout.waypoint_create_drone_photo_list_header, parent, false);
        // The tag lets the adapter get this holder back from a recycled convertView.
        view.setTag(this);

        textView = (TextView) view.findViewById(R.id.waypoint_create_drone_photo_list_header_text);
    }

    public void setHeader(DronePhotoListHeader header)
    {
        // A null header leaves the previous text unchanged.
        if(header != null)
        {
            if(header.isTagged)
                textView.setText(textView.getContext().getString(R.string.waypoint_create_drone_photo_list_place_tagged, header.placeName));
            else
                textView.setText(textView.getContext().getString(R.string.waypoint_create_drone_photo_list_place_untagged, header.entries.size()));
        }
    }
}
