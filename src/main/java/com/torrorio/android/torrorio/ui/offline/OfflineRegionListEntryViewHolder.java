/*
 * Binds one offline region to a list row. The constructor inflates the row, tags it with this
 * holder, sizes the thumbnail and wires the update, cancel and delete buttons, which act on
 * whichever region was bound last. setRegion rebinds every widget from the region's name,
 * thumbnail file and download status, so the adapter can call it again for recycled rows and for
 * status changes. The thumbnail is decoded off the UI thread, and any decode still pending for a
 * previous region is cancelled first so a stale bitmap does not land in a reused row.
 */
package com.torrorio.android.torrorio.ui.offline;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.offline.Region;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.util.Date;

public class OfflineRegionListEntryViewHolder {

    private final ImageView thumbnailView;
    private final TextView nameView;
    private final TextView aboutView;
    private final View updateView;
    private final View updatingView;
    private final TextView errorView;
    private final View cancelButton;
    private final TextView updateButton;
    private final View deleteButton;
    private final SmoothProgressBar downloadProgressBar;

    public final View view;

    /**
     * Non-null only while a decode is pending; it is cleared when the decode finishes or is
     * replaced.
     */
    private AsyncTask<File, Void, Bitmap> thumbnailDecodeTask;

    /**
     * Null until the first setRegion. The button listeners read it at click time, so they always
     * act on the row's current region.
     */
    private Region region;

    public OfflineRegionListEntryViewHolder(final Activity activity, final ViewGroup parent) {
        view = LayoutInflater.from(activity).inflate(R.layout.offline_region_list_entry_view, parent, false);
        // The tag lets the adapter recover this holder from a recycled row view.
        view.setTag(this);

        thumbnailView = (ImageView) view.findViewById(R.id.offline_region_list_entry_view_thumbnail);
        nameView = (TextView) view.findViewById(R.id.offline_region_list_entry_view_name);

        aboutView = (TextView) view.findViewById(R.id.offline_region_list_entry_view_about);
        updateView = view.findViewById(R.id.offline_region_list_entry_view_update);
        updateButton = (TextView) view.findViewById(R.id.offline_region_list_entry_view_update_button);
        errorView = (TextView) view.findViewById(R.id.offline_region_list_entry_view_error);
        updatingView = view.findViewById(R.id.offline_region_list_entry_view_updating);
        cancelButton = view.findViewById(R.id.offline_region_list_entry_view_cancel_button);
        deleteButton = view.findViewById(R.id.offline_region_list_entry_view_delete);

        downloadProgressBar = (SmoothProgressBar) view.findViewById(R.id.offline_region_list_entry_download_progress);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The thumbnail side is 35% of the screen width, capped at 160dp rounded to pixels. For
        // example, a screen 1080 px wide at density 3 gives min(378, 480) = 378 px.
        int imageSize = Math.min(metrics.widthPixels * 35 / 100, (int) (160 * metrics.density + 0.5f));
        thumbnailView.setLayoutParams(new FrameLayout.LayoutParams(imageSize, imageSize));

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The download session is reset before each start, both for a first update and for
                // a retry.
                region.resetDownloadSession();
                region.download();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling happens only after the user confirms; the negative answer has no
                // listener and does nothing.
                Application.getInstance().alert(R.string.offline_region_list_entry_cancel_confirm_title,
                        R.string.offline_region_list_entry_cancel_confirm_message, R.string.yes, R.string.no,
                        view.getContext(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                region.cancelDownload();
                            }
                        }, null);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion likewise waits for a confirming answer in the dialog.
                Application.getInstance().alert(R.string.offline_region_list_entry_delete_confirm_title,
                        R.string.offline_region_list_entry_delete_confirm_message, R.string.yes, R.string.no,
                        view.getContext(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                region.delete();
                            }
                        }, null);
            }
        });
    }

    public void setRegion(final Region region) {
        this.region = region;

        // Called on every bind, so a recycled row never keeps the previous region's thumbnail or
        // its pending decode.
        decodeThumbnailFile(region.getThumbnailFile());

        String name = region.getName();
        if (!TextUtils.isEmpty(name)) {
            // Only the text before the first comma is shown, so "Harbor, City" shows "Harbor". An
            // empty or null name is passed through unchanged.
            name = name.split(",")[0];
        }
        nameView.setText(name);

        Region.DownloadStatus downloadStatus = region.getDownloadStatus();

        if (downloadStatus.getLastUpdated() == null) {
            // The about text is cleared rather than left over from a previous binding.
            aboutView.setText(null);
        } else {
            String about;

            // Bytes used are divided by 1024*1024 so the size is shown in mebibytes.
            String size = String.format(
                    view.getContext().getString(R.string.offline_region_list_entry_size),
                    downloadStatus.getBytesUsed() / (1024 * 1024));

            String updated;
            long lastUpdated = downloadStatus.getLastUpdated().getTime();
            long now = new Date().getTime();
            // An update less than a minute old gets a fixed "recent" text. Older updates get a
            // relative span, rounded to minutes and shown in abbreviated form.
            if ((now - lastUpdated) < DateUtils.MINUTE_IN_MILLIS) {
                updated = view.getContext().getString(R.string.offline_region_list_entry_updated_recently);
            } else {
                updated = String.format(
                        view.getContext().getString(R.string.offline_region_list_entry_updated_time),
                        DateUtils.getRelativeTimeSpanString(lastUpdated, now, DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE));
            }

            about = String.format(
                    view.getContext().getString(R.string.offline_region_list_entry_about), size, updated);

            aboutView.setText(about);
        }

        // While downloading, the update controls and error are hidden, and the progress bar shows
        // progress out of the status total.
        if (downloadStatus.isDownloading()) {
            updateView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            updatingView.setVisibility(View.VISIBLE);

            downloadProgressBar.setMax(downloadStatus.getTotal());
            downloadProgressBar.setProgress(downloadStatus.getProgress());
        } else {
            updateView.setVisibility(View.VISIBLE);
            updatingView.setVisibility(View.GONE);

            // An error takes precedence over in-progress. A download that is in progress but not
            // running is reported as cancelled and gets the same retry label.
            if (downloadStatus.hasError() || downloadStatus.isInProgress()) {
                updateButton.setText(R.string.offline_region_list_entry_retry_update);
                errorView.setVisibility(View.VISIBLE);
                if (downloadStatus.hasError()) {
                    errorView.setText(view.getContext().getString(R.string.offline_region_list_entry_error));
                } else  {
                    errorView.setText(view.getContext().getString(R.string.offline_region_list_entry_cancelled));
                }
            } else {
                updateButton.setText(R.string.offline_region_list_entry_update);
                errorView.setVisibility(View.GONE);
            }
        }
    }

    private void decodeThumbnailFile(final File thumbnailFile) {
        // Cancelling stops a decode for an earlier region from setting its bitmap here, because
        // AsyncTask skips onPostExecute for a cancelled task.
        if (thumbnailDecodeTask != null) {
            thumbnailDecodeTask.cancel(true);
            thumbnailDecodeTask = null;
        }

        // A missing file clears the image at once instead of leaving the recycled row's old
        // bitmap.
        if (!thumbnailFile.exists()) {
            thumbnailView.setImageBitmap(null);
        } else {
            thumbnailDecodeTask = new AsyncTask<File, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(final File... params) {
                    // Runs on a background thread. A file that cannot be decoded yields null,
                    // which clears the image when it is posted.
                    return BitmapFactory.decodeFile(params[0].getAbsolutePath());
                }

                @Override
                protected void onPostExecute(final Bitmap bitmap) {
                    thumbnailView.setImageBitmap(bitmap);
                    thumbnailDecodeTask = null;
                }
            };
            thumbnailDecodeTask.execute(thumbnailFile);
        }
    }

}
