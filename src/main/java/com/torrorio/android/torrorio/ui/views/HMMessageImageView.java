/*
 * A RelativeLayout that shows the image attached to a comment, with a progress overlay and a
 * caption, and can open a full-screen zoomable popup of it. setMessageId reads the comment's image
 * URL, local image path and text from Data, then either fetches the remote image through the
 * shared Volley ImageLoader or decodes the local file. An optional Callback is told when that
 * attempt has ended. The imageRequest field holds the current network load; each setter and
 * onDetachedFromWindow cancel it, so a late response cannot overwrite newer content. When an
 * Activity is set, a click calls showPopWindow, which rereads the comment and shows
 * PicDialogFragment with the remote URL and caption.
 */
package com.torrorio.android.torrorio.ui.views;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.drew.lang.StringUtil;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.data.Data;
import com.navercorp.volleyextensions.view.MultiLevelSingleTapZoomNetworkImageView;
import com.navercorp.volleyextensions.view.ZoomableNetworkImageView;

import java.io.File;
import java.util.ArrayList;

public class HMMessageImageView extends RelativeLayout {
    public static final double SIZE_LARGE = 150;
    public static final double SIZE_SMALL = 50;

    private static final String TAG = "HMMessageImageView";
    /**
     * The one network load this view may have in flight; setImageResource, setImageBitmap,
     * setMessageId and onDetachedFromWindow all cancel it before replacing the content.
     */
    private ImageLoader.ImageContainer imageRequest = null;
    private double width = 0;
    private double height = 0;
    /**
     * Saved by setMessageId so that showPopWindow can query the same comment again later.
     */
    private String commentId = null;
    /**
     * When non-null, the image setters install a click listener that opens the popup, and
     * showPopWindow uses this activity's fragment manager.
     */
    private Activity activity = null;

    /**
     * setMessageId fires onImageLoaded when its attempt ends: no image, a missing local file, a
     * decoded local file, a network bitmap, a network error, or no comment row.
     */
    public interface Callback {
        void onImageLoaded();
    }

    /**
     * Creates the view and inflates its layout.
     */
    public HMMessageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Attaching to this view makes the layout's children its own, which the findViewById
        // lookups in every method rely on.
        inflater.inflate(R.layout.loading_image, this, true);
    }

    /**
     * Creates the view and inflates its layout.
     */
    public HMMessageImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.loading_image, this, true);
    }

    /**
     * Creates the view and inflates its layout.
     */
    public HMMessageImageView(Activity activity) {
        this(activity, null, 0);
    }

    /**
     * Creates the view for an activity, which enables the popup on click.
     */
    public HMMessageImageView(Activity activity, AttributeSet attrs) {
        super(activity, attrs);
        // Only this constructor stores the activity; with the others, setActivity must be called
        // before clicks open the popup.
        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.loading_image, this, true);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Show an image loaded from the resources.
     *
     * @param imageResource
     */
    public void setImageResource(int imageResource) {
        // Cancelling first stops a pending network response from replacing the resource image
        // after it is shown.
        if (imageRequest != null) {
            imageRequest.cancelRequest();
        }
        hideProgress();

        ImageView imageView = (ImageView)findViewById(R.id.loading_image_image);

        // The resource is decoded synchronously on the calling thread.
        imageView.setImageBitmap(
                BitmapFactory.decodeResource(getResources(), imageResource));

        if (activity != null) {
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopWindow();
                }
            });
        }
    }

    /**
     * Show an image loaded from a Bitmap
     *
     * @param bitmap
     */
    public void setImageBitmap(Bitmap bitmap) {
        if (imageRequest != null) {
            imageRequest.cancelRequest();
        }
        hideProgress();

        ImageView imageView = (ImageView)findViewById(R.id.loading_image_image);
        imageView.setImageBitmap(bitmap);

        if (activity != null) {
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopWindow();
                }
            });
        }
    }

    /**
     * Download and show an image based on the message ID
     * @param commentId
     * @return true if image is displaying and false if not
     */
    public boolean setMessageId(String commentId, double width, double height) {
        return setMessageId(commentId, width, height, null);
    }

    /**
     * Download and show an image based on the message ID
     * @param commentId
     * @param width
     * @param height
     * @param callback
     * @return true if image is displaying and false if not
     */
    public boolean setMessageId(String commentId, double width, double height, final Callback callback) {
        // Saved before the lookup, so the popup later reads the same comment even when this call
        // returns false.
        this.commentId = commentId;
        this.width = width;
        this.height = height;

        Cursor comment = null;

        try {
            comment = Data.getInstance().getComment(commentId);

            // Only the first row of the cursor is read.
            if (comment.moveToNext()) {
                String image = Data.getStringIfPresent(comment, "image");
                String localPath = Data.getStringIfPresent(comment, "local_image_path");
                String text = Data.getStringIfPresent(comment, "text");
                Log.d(TAG, "image = " + image + "; localPath = " + localPath + "; text = " + text);
                comment.close();

                final ImageView imageView = (ImageView)findViewById(R.id.loading_image_image);
                final FrameLayout progressView = (FrameLayout)findViewById(R.id.loading_image_progress_bar);

                // With neither source, the whole view is set to GONE so it takes no layout space,
                // and the callback still fires so the caller is not left waiting.
                if (TextUtils.isEmpty(image) && TextUtils.isEmpty(localPath)) {
                    Log.d(TAG, "no message image to display");
                    setVisibility(GONE);
                    imageView.setVisibility(GONE);
                    progressView.setVisibility(GONE);
                    if (callback != null) {
                        callback.onImageLoaded();
                    }
                    return false;
                }

                setVisibility(VISIBLE);
                imageView.setVisibility(VISIBLE);
                progressView.setVisibility(VISIBLE);

                // Cancelled so that a late response for a previous comment cannot overwrite this
                // view's image, whichever source is shown now.
                if (imageRequest != null) {
                    imageRequest.cancelRequest();
                }

                // A remote URL wins over a local path when both are present.
                if (!TextUtils.isEmpty(image)) {
                    // Adjust image to account for density
                    if (width > 0 && height > 0) {
                        image = getCdnUrl(image, width, height);
                    }

                    // Clearing the old bitmap keeps a previous comment's image from showing while
                    // the download runs.
                    imageView.setImageBitmap(null);

                    // Volley's ImageLoader calls onResponse at once, with a cached bitmap or a
                    // null one, and again when the network load finishes, so the callback can fire
                    // inside this call when the image is cached.
                    imageRequest = Client.getInstance().getImageLoader().get(image, new ImageLoader.ImageListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the spinner and image are cleared and the callback still
                            // fires.
                            Log.d(TAG, "Volley error: " + error.toString());
                            progressView.setVisibility(GONE);
                            imageView.setImageBitmap(null);
                            if (callback != null) {
                                callback.onImageLoaded();
                            }
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // Ignore responses that carry no bitmap yet
                            if (response != null) {
                                Bitmap map = response.getBitmap();
                                if (map != null) {
                                    imageView.setImageBitmap(map);
                                    progressView.setVisibility(GONE);
                                    if (callback != null) {
                                        callback.onImageLoaded();
                                    }
                                }
                            }
                        }
                    });
                } else {
                    progressView.setVisibility(GONE);

                    if (TextUtils.isEmpty(localPath)) {
                        setVisibility(GONE);
                        imageView.setVisibility(GONE);
                        progressView.setVisibility(GONE);
                        if (callback != null) {
                            callback.onImageLoaded();
                        }
                        return false;
                    }

                    File localFile = new File(localPath);
                    // A path whose file is gone collapses the view just like the no-image case.
                    if (!localFile.exists()) {
                        setVisibility(GONE);
                        imageView.setVisibility(GONE);
                        progressView.setVisibility(GONE);
                        if (callback != null) {
                            callback.onImageLoaded();
                        }
                        return false;
                    }

                    // The file is decoded synchronously at full size, and the callback fires right
                    // after.
                    Bitmap map = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                    imageView.setImageBitmap(map);

                    if (callback != null) {
                        callback.onImageLoaded();
                    }
                }

                TextView captionView = (TextView)findViewById(R.id.loading_image_caption);
                // Null or empty text becomes an empty string, so a previous comment's caption is
                // cleared.
                if (TextUtils.isEmpty(text)) {
                    text = "";
                }
                captionView.setText(text);

                // Open the popup on a click
                if (activity != null) {
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPopWindow();
                        }
                    });
                }

                // True means a source was chosen; a network load started here can still fail
                // later.
                return true;
            }

            // No row for this comment id: the callback fires and false is returned, but the
            // visibility is left as it was.
            comment.close();
            if (callback != null) {
                callback.onImageLoaded();
            }
        } finally {
            if (comment != null) {
                comment.close();
            }
        }

        return false;
    }

    /**
     * Return the bitmap of the content of this view.
     *
     * @return Bitmap
     */
    public Bitmap getBitmap() {
        ImageView imageView = (ImageView)findViewById(R.id.loading_image_image);
        // ImageView.setImageBitmap installs a BitmapDrawable, which is what this cast expects.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
        return bitmapDrawable.getBitmap();
    }

    /**
     * Present a popup view with more detail on the attachment.
     */
    public void showPopWindow() {
        // The comment is read again, not taken from setMessageId, so the popup reflects the
        // current row; only the remote URL is used, so an image with only a local path opens
        // nothing.
        Cursor comment = Data.getInstance().getComment(commentId);
        String image;
        String text;

        if (comment.moveToNext()) {
            image = Data.getStringIfPresent(comment, "image");
            text = Data.getStringIfPresent(comment, "text");
            comment.close();
        } else {
            comment.close();
            return;
        }

        if (TextUtils.isEmpty(image)) {
            return;
        }

        // Arguments go in a Bundle so the framework can rebuild the fragment with them.
        DialogFragment newFragment = new PicDialogFragment();
        Bundle args = new Bundle();
        if (TextUtils.isEmpty(text)) {
            text = "";
        }
        args.putString("caption", text);
        args.putString("url", image);
        newFragment.setArguments(args);
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Removing any fragment tagged dialog in the same transaction keeps one popup at a time,
        // and the back-stack entry lets Back undo the transaction.
        Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        newFragment.show(ft, "dialog");
    }

    /**
     * Hides the progress spinner and removes visibility.
     */
    public void hideProgress() {
        FrameLayout progress = (FrameLayout)findViewById(R.id.loading_image_progress_bar);
        progress.setVisibility(GONE);
    }

    /**
     * Builds a CDN URL from the configured prefix, the original path minus its first segment and
     * the size in pixels; for example a path /a/b/c.jpg with width 150 at density 2.0 gives prefix
     * + "b/c.jpg?w=300&h=…". The prefix is used as is, with no separator added.
     */
    private String getCdnUrl(String originalUrl, double width, double height) {
        String cdnUrl = Config.getInstance().getCdnDownloadUrl();

        Uri uri = Uri.parse(originalUrl);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        ArrayList<String> segments = new ArrayList<>(uri.getPathSegments());
        segments.remove(0);

        cdnUrl += StringUtil.join(segments, "/");

        // Sizes are scaled by display density and truncated by the int cast, e.g. 50 at density
        // 1.5 gives 75.
        cdnUrl += "?w=" + (int)(width * displayMetrics.density) +
                "&h=" + (int)(height * displayMetrics.density);
        Log.d(TAG, "CDN URL = " + cdnUrl);
        return cdnUrl;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancel the image request
        if (imageRequest != null) {
            imageRequest.cancelRequest();
        }

        // The request is cancelled before the view leaves the window, so its listener does not
        // update a detached view.
        super.onDetachedFromWindow();
    }

    /**
     * Static, so the framework can recreate the fragment through its no-argument constructor
     * without an outer view.
     */
    public static class PicDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();

            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Light_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.image_display);

            final MultiLevelSingleTapZoomNetworkImageView photo = (MultiLevelSingleTapZoomNetworkImageView) dialog.findViewById(R.id.image_display_pic);
            // Turning off state saving means the zoomable view keeps no zoom or image state across
            // recreation.
            photo.setSaveEnabled(false);
            photo.setOnImageChangedListener(new ZoomableNetworkImageView.OnImageChangedListener() {
                @Override
                public void onImageChanged(ZoomableNetworkImageView zoomableNetworkImageView) {
                    final Drawable drawable = zoomableNetworkImageView.getDrawable();
                    assert drawable != null;

                    // The smaller of the two fit ratios makes the whole image fit the view; for a
                    // 1080×1920 view and a 2000×1000 image it is min(0.54, 1.92) = 0.54.
                    final float smallerRatio = Math.min((float) photo.getMeasuredWidth()
                                    / (float) drawable.getIntrinsicWidth(),
                            (float) photo.getMeasuredHeight()
                                    / (float) drawable.getIntrinsicHeight());

                    // The zoom is anchored at the top-left corner.
                    photo.zoomTo(smallerRatio, 0.0f, 0.0f);
                }
            });

            TextView caption = (TextView)dialog.findViewById(R.id.image_display_caption);
            String captionText = args.getString("caption");
            // showPopWindow passes an empty string when there is no text, so the caption view is
            // hidden in that case.
            if (!TextUtils.isEmpty(captionText)) {
                caption.setText(captionText);
            } else {
                caption.setVisibility(GONE);
            }

            final ProgressBar imageProgressBar = (ProgressBar) dialog.findViewById(R.id.image_display_progress_bar);

            final String imageUrl = args.getString("url");

            if (!TextUtils.isEmpty(imageUrl)) {
                imageProgressBar.setVisibility(VISIBLE);
                photo.setVisibility(VISIBLE);
                // The bitmap from this request is not kept; it marks when the image is ready, and
                // the URL is then handed with the same loader to the zoomable view to display.
                Client.getInstance().getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        Log.d(TAG, "Volley error: " + error.toString());
                        imageProgressBar.setVisibility(GONE);
                    }

                    @Override
                    public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response != null && response.getBitmap() != null) {
                            Bitmap map = response.getBitmap();
                            assert map != null;
                            photo.setImageUrl(imageUrl, Client.getInstance().getImageLoader());
                            imageProgressBar.setVisibility(GONE);
                        }
                    }
                });
            }

            // Hide the dialog on a click
            dialog.findViewById(R.id.image_display_main).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            return dialog;
        }
    }
}
