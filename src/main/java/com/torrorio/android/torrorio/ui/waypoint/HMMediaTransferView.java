/*
 * Shows a panel that prompts the user to download photos from the drone camera, upload pending
 * media and captured tiles, or view recently uploaded results, or it shows a compact strip of
 * pending transfers. updateUI is the single refresh path: it reads counts from DjiMediaManager,
 * GameplayManager and the Config flags, then picks which group to show and rebinds the shared
 * Now/Later buttons. The downloadInProgress flag is shared by updateUI, the download start/cancel
 * methods and the photo sync listener callbacks, and while it is set only the progress panel is
 * shown. Owners must call setDownloadProgressPanel before updateUI or arePanelsVisible, and must
 * call onDestroy to unregister the broadcast receiver and detach the sync listener.
 */
package com.torrorio.android.torrorio.ui.waypoint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.drones.MediaInfoUtil;
import com.torrorio.android.torrorio.drones.nano.MediaInfo;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiMediaManager;
import com.torrorio.android.torrorio.ui.hud.gameplay.CapturedPlaceUtil;
import com.torrorio.android.torrorio.ui.hud.gameplay.GameplayManager;
import com.torrorio.android.torrorio.ui.hud.gameplay.nano.CapturedPlace;
import com.torrorio.android.torrorio.ui.hud.gameplay.nano.CapturedTile;
import com.torrorio.android.torrorio.ui.user.UserActivity;
import com.torrorio.android.torrorio.ui.views.HMOverlayProgressPanel;
import com.torrorio.android.torrorio.ui.waypoint.create.DronePhotoListActivity;

import dji.sdk.base.DJICameraError;
import dji.sdk.base.DJIError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HMMediaTransferView extends LinearLayout {
    /**
     * Called at the end of each updateUI pass, in both the in-progress and idle branches, so an
     * owner can re-layout, for instance by checking arePanelsVisible.
     */
    public interface Delegate {
        void onMediaTransferViewPanelsChanged();
    }

    /**
     * Supplied by the owner rather than inflated; it stays null until setDownloadProgressPanel,
     * and updateUI and arePanelsVisible use it without a null check.
     */
    private HMOverlayProgressPanel downloadProgressPanel;

    /**
     * When false, the final branch of updateUI hides the minimized group even when transfers are
     * pending; a change takes effect only at the next updateUI.
     */
    private boolean doesShowMinimizedPanel = true;
    private ViewGroup minimizedGroup;
    private HMMediaTransferMinimizedView minimizedDownloadView;
    private HMMediaTransferMinimizedView minimizedUploadView;
    private Space minimizedSpace;
    private ViewGroup maximizedGroup;
    private TextView maximizedTitleView;
    private TextView maximizedBodyView;
    private LinearLayout buttonLayout;
    private Button transferNowButton;
    private Button transferLaterButton;

    private Delegate delegate;

    /**
     * Held in a field so onDestroy can unregister the same instance that setUpUI registered.
     */
    private BroadcastReceiver isUploadingChangedReceiver;
    /**
     * One listener instance is reused both for attaching to a running sync and for starting a new
     * one, so progress for either reaches the same panel.
     */
    private DjiMediaManager.PhotoSyncListener downloadPhotoSyncListener;
    /**
     * Set by startDownload, cleared by cancelDownload and by the listener's success and failure
     * callbacks, and seeded from attachToActivePhotoSync.
     */
    private boolean downloadInProgress = false;



    public HMMediaTransferView(Context context)
    {
        super(context);
        // isInEditMode skips inflation and all singleton access while the layout editor renders
        // the view.
        if (!isInEditMode()) {
            setUpUI();
        }
    }

    public HMMediaTransferView(Context context, AttributeSet attribsSet)
    {
        super(context, attribsSet);
        if (!isInEditMode()) {
            setUpUI();
        }
    }

    public HMMediaTransferView(Context context, AttributeSet attribsSet, int defaultStyle)
    {
        super(context, attribsSet, defaultStyle);
        if (!isInEditMode()) {
            setUpUI();
        }
    }



    // =======================================
    // Public

    public void setDownloadProgressPanel(HMOverlayProgressPanel overlayProgressPanel)
    {
        // Initialization runs again here because setUpUI ran it while this field was still null,
        // so the starting title, zero progress and cancel handler are only applied once a panel
        // arrives.
        downloadProgressPanel = overlayProgressPanel;
        initializeDownloadProgressPanel();
    }

    public void setDoesShowMinimizedPanel(boolean doesShowMinimizedPanel)
    {
        this.doesShowMinimizedPanel = doesShowMinimizedPanel;
    }

    public void setDelegate(Delegate delegate)
    {
        this.delegate = delegate;
    }

    // Set up

    private void setUpUI()
    {
        // Inflates the layout into this view, so the findViewById lookups below search its
        // children.
        inflate(getContext(), R.layout.media_transfer_view, this);
        minimizedGroup = (ViewGroup)findViewById(R.id.media_transfer_view_minimized);
        minimizedDownloadView = (HMMediaTransferMinimizedView)findViewById(R.id.media_transfer_view_download_minimized);
        minimizedUploadView = (HMMediaTransferMinimizedView)findViewById(R.id.media_transfer_view_upload_minimized);
        minimizedSpace = (Space)findViewById(R.id.media_transfer_view_minimized_space);
        maximizedGroup = (ViewGroup)findViewById(R.id.media_transfer_view_maximized);
        maximizedTitleView = (TextView)findViewById(R.id.media_transfer_view_maximized_title);
        maximizedBodyView = (TextView)findViewById(R.id.media_transfer_view_maximized_body);
        buttonLayout = (LinearLayout)findViewById(R.id.media_transfer_view_button_layout);
        transferNowButton = (Button)findViewById(R.id.media_transfer_view_transfer_now);
        transferLaterButton = (Button)findViewById(R.id.media_transfer_view_transfer_later);

        // Minimized view buttons and receiver
        minimizedDownloadView.setTitle(getContext().getString(R.string.media_transfer_download_minimized_title));
        // Tapping the minimized download strip clears the download-later flag; the next updateUI
        // then promotes the download prompt to the maximized panel if downloads are still pending.
        minimizedDownloadView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view)
            {
                Config.getInstance().setWillDownloadMediaLater(false);
                updateUI();
            }
        });
        // The cancel button asks for confirmation before anything is cleared.
        minimizedDownloadView.getCancelButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clearPendingDownloads();
            }
        });
        minimizedUploadView.setTitle(getContext().getString(R.string.media_transfer_upload_minimized_title));
        // Same as the download strip: clearing the upload-later flag lets updateUI bring back the
        // maximized upload prompt.
        minimizedUploadView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view)
            {
                Config.getInstance().setWillUploadMediaLater(false);
                updateUI();
            }
        });
        minimizedUploadView.getCancelButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clearPendingUploads();
            }
        });
        // Any local broadcast with this action triggers a full refresh, so upload state changed
        // elsewhere is reflected without polling.
        isUploadingChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                updateUI();
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                isUploadingChangedReceiver,
                new IntentFilter("com.torrorio.BROADCAST_IS_UPLOADING_MEDIA_CHANGED"));

        // Download
        initializeDownloadProgressPanel();
        // The boolean from attachToActivePhotoSync seeds downloadInProgress, so when it returns
        // true the first updateUI shows the progress panel instead of a prompt.
        downloadPhotoSyncListener = new DownloadPhotoSyncListener();
        downloadInProgress = DjiMediaManager.getInstance().attachToActivePhotoSync(downloadPhotoSyncListener);
    }

    /**
     * Nothing in this class calls this; the owner must, or the receiver stays registered with the
     * LocalBroadcastManager.
     */
    public void onDestroy()
    {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(isUploadingChangedReceiver);
        DjiMediaManager.getInstance().detachFromActivePhotoSync();
    }

    public boolean arePanelsVisible()
    {
        // True when any of the three surfaces is showing; throws if called before a progress panel
        // has been set.
        return minimizedGroup.getVisibility() == View.VISIBLE
                || maximizedGroup.getVisibility() == View.VISIBLE
                || downloadProgressPanel.getVisibility() == View.VISIBLE;
    }

    public void updateForOrientation(int currentOrientation)
    {
        // Only landscape lays the Now/Later buttons side by side; portrait and any other
        // orientation value stack them vertically.
        buttonLayout.setOrientation(currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    }

    /**
     * Precedence is: progress panel while downloading, then the download prompt, then the upload
     * prompt, then the upload-complete panel, then the minimized strip or nothing. Each branch
     * sets visibility for every group, so the result never depends on what the previous pass
     * showed.
     */
    public void updateUI()
    {
        if (downloadInProgress) {
            downloadProgressPanel.setVisibility(View.VISIBLE);
            minimizedGroup.setVisibility(View.GONE);
            maximizedGroup.setVisibility(View.GONE);
            onUIChanged();
        } else {
            downloadProgressPanel.setVisibility(View.GONE);

            DjiMediaManager mediaManager = DjiMediaManager.getInstance();
            boolean willDownloadLater = Config.getInstance().getWillDownloadMediaLater();
            boolean willUploadLater = Config.getInstance().getWillUploadMediaLater();
            List<MediaInfo> pendingUploadMediaInfos = mediaManager.getPendingUploadMediaInfos();
            ArrayList<CapturedPlace> pendingUploadCapturedPlaces = GameplayManager.getInstance().getValidCaptures();
            boolean uploadsPending = pendingUploadMediaInfos.size() > 0 || pendingUploadCapturedPlaces.size() > 0;
            int currentCameraPendingDownloadCount = mediaManager.getCurrentCameraPendingDownloadCount();
            int allCameraPendingDownloadCount = mediaManager.getAllCameraPendingDownloadCount();
            // A current-camera count of -1 falls back to the all-camera count: current 3 gives
            // true; current -1 with all 4 gives true; current 0 with all 4 gives false.
            boolean downloadsPending = currentCameraPendingDownloadCount > 0 ||
                    (currentCameraPendingDownloadCount == -1 && allCameraPendingDownloadCount > 0);
            if (downloadsPending || uploadsPending) {
                // Clearing here whenever anything is pending makes hasRecentlyUploaded below false
                // in that case, so the completion panel can only appear when nothing is pending.
                Config.getInstance().clearMediaRecentlyUploaded();
            }
            int recentlyUploadedPhotoCount = Config.getInstance().getMediaRecentlyUploadedPhotoCount();
            int recentlyUploadedTileCount = Config.getInstance().getMediaRecentlyUploadedTileCount();
            boolean hasRecentlyUploaded = recentlyUploadedPhotoCount > 0 || recentlyUploadedTileCount > 0;

            // Show download panel
            if (downloadsPending && !willDownloadLater) {
                minimizedGroup.setVisibility(View.GONE);
                maximizedGroup.setVisibility(View.VISIBLE);

                // With current -1 and all 4, mediaCount is 4; with current 3 it is 3 regardless of
                // the all-camera count.
                int mediaCount = (currentCameraPendingDownloadCount == -1) ? allCameraPendingDownloadCount : currentCameraPendingDownloadCount;
                String body = String.format(
                        getContext().getResources().getQuantityString(R.plurals.media_transfer_download_photos, mediaCount),
                        mediaCount) + "\n\n";
                // The -1 case gets the disconnected variant of the second paragraph, and the Now
                // button below is disabled for the same case.
                if (currentCameraPendingDownloadCount == -1) {
                    body += getContext().getResources().getQuantityString(R.plurals.media_transfer_download_if_disconnected_message, mediaCount);
                } else {
                    body += getContext().getResources().getQuantityString(R.plurals.media_transfer_download_if_connected_message, mediaCount);
                }

                maximizedTitleView.setText(getContext().getString(R.string.media_transfer_download_maximized_title));
                maximizedBodyView.setText(body);

                transferNowButton.setText(getContext().getString(R.string.media_transfer_download_now));
                transferNowButton.setEnabled(currentCameraPendingDownloadCount != -1);
                transferLaterButton.setText(getContext().getString(R.string.media_transfer_download_later));

                maximizedGroup.setVisibility(View.VISIBLE);
                // Listeners are replaced on every pass because the same two buttons serve the
                // download, upload and completion panels; they always act for whichever panel was
                // shown last.
                transferNowButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        startDownload();
                    }
                });
                transferLaterButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Config.getInstance().setWillDownloadMediaLater(true);
                        updateUI();
                    }
                });

                // Or show upload panel
            } else if (uploadsPending && !willUploadLater) {
                minimizedGroup.setVisibility(View.GONE);
                maximizedGroup.setVisibility(View.VISIBLE);

                // Get number of photos, number of tiles, and total mb
                int photoCount = 0;
                int tileCount = 0;
                long totalKbs = 0;
                // photoCount counts media entries, while tileCount below counts only visible tiles
                // of each capture; the size total, however, adds the file of every tile in
                // capturedTiles.
                photoCount = pendingUploadMediaInfos.size();
                for (MediaInfo mediaInfo : pendingUploadMediaInfos) {
                    totalKbs += MediaInfoUtil.getMediaFile(mediaInfo).length();
                }
                for (CapturedPlace capturedPlace : pendingUploadCapturedPlaces) {
                    tileCount += CapturedPlaceUtil.getVisibleCapturedTileCount(capturedPlace);
                    for (CapturedTile capturedTile : capturedPlace.capturedTiles) {
                        totalKbs += new File(capturedTile.imageFilePath).length();
                    }
                }
                // File.length returns bytes, so dividing the sum by 1024*1024 gives whole
                // megabytes, truncated: 3,500,000 bytes gives 3.
                int totalMbs = (int)(totalKbs / (1024 * 1024));

                maximizedTitleView.setText(getContext().getString(R.string.media_transfer_upload_maximized_title));
                String uploadText = "";
                int uploadLength = 0;
                // The plural string is chosen by which kinds are present: 2 photos and 5 tiles
                // select the combined string with quantity 7, 0 photos and 5 tiles the tiles
                // string with 5, and otherwise the photos string.
                if (photoCount > 0 && tileCount > 0) {
                    uploadText = getContext().getResources().getQuantityString(R.plurals.media_transfer_upload_photos_and_tiles, photoCount + tileCount);
                    uploadLength = photoCount + tileCount;
                } else if (tileCount > 0){
                    uploadText = getContext().getResources().getQuantityString(R.plurals.media_transfer_upload_tiles, tileCount);
                    uploadLength = tileCount;
                } else {
                    uploadText = getContext().getResources().getQuantityString(R.plurals.media_transfer_upload_photos, photoCount);
                    uploadLength = photoCount;
                }
                // Each upload string is formatted with the item count first and the megabyte total
                // second.
                maximizedBodyView.setText(String.format(uploadText, uploadLength, totalMbs));

                transferNowButton.setText(getContext().getString(R.string.media_transfer_upload_now));
                transferNowButton.setEnabled(true);
                transferLaterButton.setText(getContext().getString(R.string.media_transfer_upload_later));

                transferNowButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        startUpload();
                    }
                });
                transferLaterButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Config.getInstance().setWillUploadMediaLater(true);
                        updateUI();
                    }
                });

                // Or show recently uploaded panel
            } else if (hasRecentlyUploaded) {
                minimizedGroup.setVisibility(View.GONE);
                maximizedGroup.setVisibility(View.VISIBLE);

                maximizedTitleView.setText(R.string.media_transfer_upload_complete_maximized_title);

                String body;
                // Mirrors the upload prompt's choice: both kinds present sum into one count,
                // otherwise the single non-zero kind is used.
                if (recentlyUploadedPhotoCount > 0 && recentlyUploadedTileCount > 0) {
                    body = String.format(getContext().getString(R.string.media_transfer_upload_complete_photos_and_tiles),
                            recentlyUploadedPhotoCount + recentlyUploadedTileCount);
                } else if (recentlyUploadedTileCount > 0) {
                    body = String.format(getContext().getString(R.string.media_transfer_upload_complete_tiles),
                            recentlyUploadedTileCount);
                } else {
                    body = String.format(getContext().getString(R.string.media_transfer_upload_complete_photos),
                            recentlyUploadedPhotoCount);
                }
                body += "\n\n" + getContext().getString(R.string.media_transfer_upload_complete_where_message);

                maximizedBodyView.setText(body);

                transferNowButton.setText(getContext().getString(R.string.media_transfer_upload_complete_view_now));
                transferNowButton.setEnabled(true);
                transferLaterButton.setText(getContext().getString(R.string.media_transfer_upload_complete_view_later));

                transferNowButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Clears the counts before opening UserActivity so the completion panel
                        // does not reappear on the next refresh.
                        Config.getInstance().clearMediaRecentlyUploaded();
                        Intent intent = new Intent(getContext(), UserActivity.class);
                        getContext().startActivity(intent);
                    }
                });
                transferLaterButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Config.getInstance().clearMediaRecentlyUploaded();
                        updateUI();
                    }
                });

            } else {
                // Reached when nothing needs a maximized prompt, including when the user deferred
                // the pending transfers.
                maximizedGroup.setVisibility(View.GONE);

                // Finally ... showing minimized view or totally nothing
                if (doesShowMinimizedPanel && (uploadsPending || downloadsPending)) {
                    minimizedGroup.setVisibility(View.VISIBLE);

                    minimizedDownloadView.setVisibility(downloadsPending ? View.VISIBLE : View.GONE);
                    minimizedUploadView.setVisibility(uploadsPending ? View.VISIBLE : View.GONE);
                    // The spacer is shown only when both strips are visible, to separate them.
                    minimizedSpace.setVisibility(uploadsPending && downloadsPending ? View.VISIBLE : View.GONE);
                } else {
                    minimizedGroup.setVisibility(View.GONE);
                }
            }

            onUIChanged();
        }
    }

    private void onUIChanged()
    {
        // The delegate is optional; with none set the refresh is silent.
        if (delegate != null) {
            delegate.onMediaTransferViewPanelsChanged();
        }
    }



    // =======================================
    // Download

    private class DownloadPhotoSyncListener implements DjiMediaManager.PhotoSyncListener
    {
        @Override
        public void onStart()
        {
            HMDebugLog.d("HM-DJI", "Download photo started", true);
        }

        @Override
        public void onProgress(final long progress, final int downloaded, final int total)
        {
            // The UI update is posted through the application's delay handler rather than run
            // directly inside the sync callback.
            Application.getInstance().getDelayHandler().post(new Runnable() {
                @Override
                public void run()
                {
                    // A negative downloaded count shows the list message; otherwise the index is
                    // shown one-based, so downloaded 0 of total 5 reads as item 1 of 5.
                    if (downloaded < 0) {
                        downloadProgressPanel.setTitle(getContext().getString(R.string.download_progress_panel_list_message));
                    } else {
                        downloadProgressPanel.setTitle(String.format(
                                getContext().getString(R.string.download_progress_panel_status_message),
                                downloaded + 1, total));
                    }
                    // The panel's maximum is fixed at 100 and the long progress is cast to int for
                    // the current value.
                    downloadProgressPanel.setProgress(100, (int)progress);
                }
            });
        }

        @Override
        public void onSuccess()
        {
            HMDebugLog.d("HM-DJI", "Download photo done", true);
            Application.getInstance().getDelayHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    downloadProgressPanel.setTitle(getContext().getString(R.string.download_progress_panel_finish_message));
                    downloadProgressPanel.setProgress(100, 100);
                    // Clearing the flag before updateUI hides the progress panel and recomputes
                    // the prompts, which typically shows the upload prompt for the downloaded
                    // photos.
                    downloadInProgress = false;
                    updateUI();
                }
            });
        }


        @Override
        public void onFailure(final DJIError djiError)
        {
            // A null error is logged as Others, as is any error other than the client-abort one.
            HMDebugLog.d("HM-DJI", "Download photo fail: " + (djiError == DJICameraError.MEDIA_REQUEST_CLIENT_ABORT ? "User Abort" : "Others"), true);
            Application.getInstance().getDelayHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The flag is reset and the UI refreshed before any alert, so the progress
                    // panel is gone when the dialog appears.
                    downloadInProgress = false;
                    updateUI();

                    // A null or unknown camera error gets the generic message, a client abort gets
                    // no alert since the user cancelled, and any other error shows its own
                    // description.
                    if (djiError == null || djiError == DJICameraError.COMMON_CAMERA_UNKNOWN) {
                        Application.getInstance().alert(R.string.dji_hud_photo_download_fail_message_title, R.string.dji_hud_photo_download_fail_message_text, getContext());
                    } else if (djiError != DJICameraError.MEDIA_REQUEST_CLIENT_ABORT) {
                        Application.getInstance().alert(R.string.dji_hud_photo_download_fail_message_title, djiError.getDescription(), getContext());
                    }
                }
            });
        }
    }

    /**
     * Order matters: the flag is set and the panel reset before updateUI so the refresh shows a
     * fresh progress panel, and only then does the sync start, so early progress callbacks reach
     * an initialized panel.
     */
    private void startDownload()
    {
        downloadInProgress = true;
        initializeDownloadProgressPanel();
        updateUI();
        DjiMediaManager.getInstance().startSyncPhoto(downloadPhotoSyncListener);
    }

    private void initializeDownloadProgressPanel()
    {
        // Guards the call from setUpUI, which runs before any panel has been supplied.
        if (downloadProgressPanel != null) {
            downloadProgressPanel.setTitle(getContext().getString(R.string.download_progress_panel_initial_message));
            downloadProgressPanel.setProgress(100, 0);
            downloadProgressPanel.setCancelOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelDownload();
                }
            });
        }
    }

    /**
     * Clears the flag immediately rather than waiting for a failure callback, so the prompts
     * return at once.
     */
    private void cancelDownload()
    {
        DjiMediaManager.getInstance().stopSyncPhoto();
        downloadInProgress = false;
        updateUI();
    }

    /**
     * No upload happens in this view; it opens DronePhotoListActivity, where the transfer
     * continues.
     */
    private void startUpload()
    {
        Intent intent = new Intent(getContext(), DronePhotoListActivity.class);
        getContext().startActivity(intent);
    }

    private void clearPendingDownloads()
    {
        // Confirms before clearing; only the positive button clears anything, and the null
        // listener leaves No as a plain dismiss.
        Application.getInstance().alert(R.string.media_transfer_download_minimized_title,
                R.string.media_transfer_download_clear,
                R.string.yes,
                R.string.no,
                getContext(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resetting the later flag as well means that if new downloads appear
                        // afterwards they are prompted again in the maximized panel.
                        DjiMediaManager.getInstance().clearPendingDownloads();
                        Config.getInstance().setWillDownloadMediaLater(false);
                        updateUI();
                    }
                }, null);
    }

    private void clearPendingUploads()
    {
        Application.getInstance().alert(R.string.media_transfer_upload_minimized_title,
                R.string.media_transfer_upload_clear,
                R.string.yes,
                R.string.no,
                getContext(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both sources that feed uploadsPending are cleared, media infos and
                        // gameplay captures, so the upload strip disappears on the refresh below.
                        DjiMediaManager.getInstance().clearPendingUploads();
                        GameplayManager.getInstance().clearCaptures();
                        Config.getInstance().setWillUploadMediaLater(false);
                        updateUI();
                    }
                }, null);
    }


}
