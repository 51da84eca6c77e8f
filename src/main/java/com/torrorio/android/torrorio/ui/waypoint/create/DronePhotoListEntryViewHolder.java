/*
 * Binds one list row to a photo entry, whether a media entry or a survey entry. It shows the
 * entry's photos as thumbnails, cycling through them every 1.5 seconds when there are several. The
 * row also has buttons for tagging a place, toggling selection and opening a zoomable full image.
 * The cycling timer runs only while the view is attached to a window and the entry has more than
 * one photo. Each photo change cancels the previous thumbnail task so that a late result can't
 * overwrite the current image.
 */
package com.torrorio.android.torrorio.ui.waypoint.create;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.ui.hud.gameplay.CapturedPlaceUtil;
import com.torrorio.android.torrorio.ui.views.HMWaypointLabel;
import com.torrorio.android.torrorio.ui.views.HMZoomableImageFragment;

import java.util.Timer;
import java.util.TimerTask;

public class DronePhotoListEntryViewHolder
{
    public final View view;
    private final DronePhotoListActivity activity;
    private final DronePhotoListAdapter listAdapter;
    private final DronePhotoListEntry.PhotoThumbnailGenerator photoThumbnailGenerator;
    private final ImageView thumbnailView;
    private final HMWaypointLabel waypointLabel;
    private final View surveyLabel;
    private final TextView surveyLabelText;
    private final TextView placeButton;
    private final ImageView selectorButton;
    private final View maskView;
    private DronePhotoListEntry entry = null;
    private Timer photoTimer;
    private DronePhotoListEntry.Photo currentPhoto = null;
    /**
     * Only the most recently started thumbnail task is kept, so it can be cancelled when the photo
     * changes.
     */
    private DronePhotoListEntry.PhotoThumbnailGenerationTask currentPhotoThumbnailGenerationTask = null;

    public DronePhotoListEntryViewHolder(DronePhotoListActivity activity, ViewGroup parent, DronePhotoListAdapter listAdapter, DronePhotoListEntry.PhotoThumbnailGenerator photoThumbnailGenerator)
    {
        this.activity = activity;
        this.listAdapter = listAdapter;
        this.photoThumbnailGenerator = photoThumbnailGenerator;

        view = LayoutInflater.from(activity).inflate(R.layout.waypoint_create_drone_photo_list_entry, parent, false);
        // The tag lets the adapter get this holder back from a recycled convertView.
        view.setTag(this);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View v)
            {
                // A row that is attached again after a detach restarts cycling, because the detach
                // handler stopped the timer.
                if(photoTimer == null && entry != null && entry.photos.size() > 1)
                    startPhotoTimer();
            }

            @Override
            public void onViewDetachedFromWindow(View v)
            {
                if(photoTimer != null)
                {
                    photoTimer.cancel();
                    photoTimer.purge();
                    photoTimer = null;
                }
            }
        });

        thumbnailView = (ImageView) view.findViewById(R.id.waypoint_create_drone_photo_list_entry_thumbnail);
        thumbnailView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(currentPhoto != null)
                {
                    HMZoomableImageFragment dialogFragment = new HMZoomableImageFragment();
                    dialogFragment.setImageUri(Uri.parse(currentPhoto.file.getAbsolutePath()));
                    FragmentManager fm = activity.getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // Any earlier image fragment with the same tag is removed in the same
                    // transaction, so only one zoomable image is shown at a time.
                    Fragment prev = fm.findFragmentByTag("zoomable_image");
                    if (prev != null)
                        ft.remove(prev);
                    ft.addToBackStack(null);
                    dialogFragment.show(ft, "zoomable_image");
                }
            }
        });
        waypointLabel = (HMWaypointLabel) view.findViewById(R.id.waypoint_create_drone_photo_list_entry_label);
        surveyLabel = view.findViewById(R.id.waypoint_create_drone_photo_list_survey_label);
        surveyLabelText = (TextView) view.findViewById(R.id.waypoint_create_drone_photo_list_survey_label_text);
        placeButton = (TextView) view.findViewById(R.id.waypoint_create_drone_photo_list_entry_place_button);
        placeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The cast holds because this button is made visible only for media entries.
                activity.onEntryPlaceButtonClicked((DronePhotoListMediaEntry)entry);
            }
        });
        selectorButton = (ImageView) view.findViewById(R.id.waypoint_create_drone_photo_list_entry_selector);
        selectorButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onSelectorButtonClicked();
            }
        });
        maskView = view.findViewById(R.id.waypoint_create_drone_photo_list_entry_mask);
    }

    public void setEntry(DronePhotoListEntry entry)
    {
        // Rebinding the same entry is ignored, so the cycling position and any thumbnail in
        // progress are kept.
        if(this.entry == entry)
            return;

        this.entry = entry;

        // The old entry's timer has to stop before the new entry is shown, or it would keep
        // cycling through the wrong photos.
        if(photoTimer != null)
        {
            photoTimer.cancel();
            photoTimer.purge();
            photoTimer = null;
        }

        if(entry instanceof DronePhotoListMediaEntry)
        {
            DronePhotoListMediaEntry mediaEntry = (DronePhotoListMediaEntry)entry;
            waypointLabel.setVisibility(View.VISIBLE);
            // The label is one-based, so media entry index 0 shows as 1.
            waypointLabel.setText(Integer.toString(mediaEntry.index + 1));
            placeButton.setVisibility(View.VISIBLE);
            surveyLabel.setVisibility(View.GONE);
        }
        else if(entry instanceof DronePhotoListSurveyEntry)
        {
            DronePhotoListSurveyEntry surveyEntry = (DronePhotoListSurveyEntry)this.entry;
            waypointLabel.setVisibility(View.GONE);
            placeButton.setVisibility(View.GONE);
            surveyLabel.setVisibility(View.VISIBLE);
            surveyLabelText.setText(view.getContext().getString(R.string.waypoint_create_drone_photo_list_survey_label, CapturedPlaceUtil.getVisibleCapturedTileCount(surveyEntry.capturedPlace)));
        }
        // The tag state is looked up even for survey entries, whose place button is hidden.
        placeButton.setText(listAdapter.isEntryTagged(entry) ? R.string.waypoint_create_drone_photo_list_change_place_tag : R.string.waypoint_create_drone_photo_list_add_place_tag);

        // Resetting currentPhoto makes showNextPhoto start at the first photo, and clearing the
        // image keeps the previous entry's thumbnail from showing while the new one loads.
        currentPhoto = null;
        thumbnailView.setImageBitmap(null);
        showNextPhoto();

        // Cycle through the photos when the entry has more than one
        if(entry.photos.size() > 1)
            startPhotoTimer();

        onSelectedChanged();
    }

    private void startPhotoTimer()
    {
        {
            photoTimer = new Timer();
            // The first change comes after 1500 ms and then every 1500 ms after that; each tick
            // posts to the application's delay handler, so showNextPhoto runs on that handler's
            // thread rather than on the Timer thread.
            photoTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    Application.getInstance().getDelayHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showNextPhoto();
                        }
                    });
                }
            }, 1500, 1500);
        }
    }

    /**
     * Requires the entry to hold at least one photo. The index wraps around, so with 3 photos,
     * index 2 is followed by 0.
     */
    private void showNextPhoto()
    {
        if(currentPhoto == null)
            currentPhoto = entry.photos.get(0);
        else
        {
            int index = entry.photos.indexOf(currentPhoto);
            index = (index + 1) % entry.photos.size();
            currentPhoto = entry.photos.get(index);
        }

        if(currentPhotoThumbnailGenerationTask != null)
            currentPhotoThumbnailGenerationTask.cancel(true);

        // The callback may run before this call returns (cache hit or missing file), in which case
        // the field is set to null.
        currentPhotoThumbnailGenerationTask = photoThumbnailGenerator.generateThumbnail(currentPhoto, photoThumbnailCallback);
    }

    private final DronePhotoListEntry.PhotoThumbnailCallback photoThumbnailCallback = new DronePhotoListEntry.PhotoThumbnailCallback()
    {
        @Override
        public void onThumbnailReady(Bitmap bitmap)
        {
            thumbnailView.setImageBitmap(bitmap);
        }
    };

    private void onSelectedChanged()
    {
        if(entry == null)
            return;

        selectorButton.setSelected(entry.getSelected());
        waypointLabel.setSelected(entry.getSelected());
        // The mask covers rows that are not selected.
        maskView.setVisibility(entry.getSelected() ? View.GONE : View.VISIBLE);
    }

    private void onSelectorButtonClicked()
    {
        if(entry == null)
            return;

        // The new state is written to the entry first, so the view refresh and the activity both
        // see the toggled value.
        entry.setSelected(!entry.getSelected());
        onSelectedChanged();
        activity.onEntrySelectedChanged(entry);
    }
}
