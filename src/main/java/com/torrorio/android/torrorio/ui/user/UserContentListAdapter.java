/*
 * Turns an HMDataCollection into rows of three thumbnails for the profile grid. updateData keeps
 * only comments and surveys and packs them, in collection order, into a rows-by-three array.
 * getView fills each row's three image views from that array. Tapping a comment opens the waypoint
 * it belongs to. Tapping a survey opens SurveyActivity with the survey passed as a string.
 */
package com.torrorio.android.torrorio.ui.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.models.HMComment;
import com.torrorio.android.torrorio.data.models.HMDataCollection;
import com.torrorio.android.torrorio.data.models.HMDataObject;
import com.torrorio.android.torrorio.data.models.HMSurvey;
import com.torrorio.android.torrorio.data.models.HMSurveyImage;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.ui.views.HMNetworkImageView;
import com.torrorio.android.torrorio.ui.waypoint.WaypointDetailActivity;

import java.util.ArrayList;

/**
 * Each item is a three-slot row. getCount and getItem read from data instead of ArrayAdapter's own
 * list.
 */
public class UserContentListAdapter extends ArrayAdapter<HMDataObject[]> {

    private int resource;
    /**
     * Every row has length 3; only the last row can hold null slots.
     */
    private HMDataObject[][] data;

    public UserContentListAdapter(Context context, int resource, HMDataCollection collection) {
        super(context, resource);

        this.resource = resource;
        updateData(collection);
    }

    /**
     * Rebuilds data from scratch from all objects in the collection. The caller must call
     * notifyDataSetChanged afterwards.
     */
    public void updateData(HMDataCollection collection) {
        HMDataObject[] waypoints = collection.getAllObjects();
        ArrayList<HMDataObject> contentArray = new ArrayList<>();
        for (HMDataObject obj : waypoints) {
            if (obj instanceof HMComment || obj instanceof HMSurvey) {
                contentArray.add(obj);
            }
        }

        HMDataObject[] contentObjects = contentArray.toArray(new HMDataObject[contentArray.size()]);
        // Rows of three; the last row may be partly empty
        data = new HMDataObject[(contentObjects.length + 2) / 3][3];
        // For 7 objects, (7 + 2) / 3 = 3 rows; row 2 starts at index 6 and gets one object and two
        // nulls. For zero objects there are zero rows and the loop does not run.
        for (int i = 0; i < data.length; i++) {
            int index = i * 3;
            // Slot 0 is always filled, because the rounded-up row count keeps i * 3 below the
            // length.
            data[i][0] = contentObjects[index];
            data[i][1] = index + 1 < contentObjects.length ? contentObjects[index + 1] : null;
            data[i][2] = index + 2 < contentObjects.length ? contentObjects[index + 2] : null;

            HMDebugLog.d(UserContentListAdapter.class, i + " " + index);
        }
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public HMDataObject[] getItem(int position) {
        return data[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Assumes the adapter's context is an Activity, as the cast requires.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(resource, parent, false);
        }

        HMDataObject[] item = getItem(position);
        HMNetworkImageView image1 = (HMNetworkImageView) convertView.findViewById(R.id.image1);
        HMNetworkImageView image2 = (HMNetworkImageView) convertView.findViewById(R.id.image2);
        HMNetworkImageView image3 = (HMNetworkImageView) convertView.findViewById(R.id.image3);
        loadImage(item[0], image1);
        loadImage(item[1], image2);
        loadImage(item[2], image3);

        return convertView;
    }

    /**
     * Clears the URL, tag and listener first so a recycled view neither shows nor opens the
     * previous row's content. A null slot stays blank and cannot be clicked.
     */
    private void loadImage(HMDataObject obj, HMNetworkImageView view) {
        view.setImageUrl(null);
        view.setTag(null);
        view.setOnClickListener(null);
        if (obj != null) {
            if (obj instanceof HMComment) {
                HMDebugLog.d(UserContentListAdapter.class, "Comment: " + obj.getId());
                view.setImageUrl(((HMComment)obj).getImage().getUri().toString(), HMNetworkImageView.ImageSize.SMALL);
                // The tag holds the comment's waypoint id, which the click handler reads back as a
                // String.
                view.setTag(((HMComment) obj).getWaypoint());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToWaypoint((String)v.getTag());
                    }
                });
            }
            else if (obj instanceof HMSurvey) {
                HMDebugLog.d(UserContentListAdapter.class, "Survey: " + obj.getId());
                HMSurveyImage[] images = ((HMSurvey)obj).getImages();
                // A survey with no images, or with a null first URI, stays blank and cannot be
                // clicked.
                if (images != null && images.length > 0 && images[0].getUri() != null) {
                    view.setImageUrl(images[0].getUri().toString(), HMNetworkImageView.ImageSize.SMALL);
                    view.setTag(obj);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToSurvey((HMSurvey)v.getTag());
                        }
                    });
                }
            }
        }
    }

    private void goToSurvey(HMSurvey s) {
        // A null survey is ignored. Otherwise its toString() value goes in the "survey" extra.
        if (s != null) {
            Intent intent = new Intent(getContext(), SurveyActivity.class);
            intent.putExtra("survey", s.toString());
            getContext().startActivity(intent);
        }
    }

    private void goToWaypoint(String waypointId) {
        // An empty or null waypoint id opens nothing.
        if (!TextUtils.isEmpty(waypointId)) {
            Intent intent = new Intent(getContext(), WaypointDetailActivity.class);
            intent.putExtra("waypointId", waypointId);
            getContext().startActivity(intent);
        }
    }

}
