/*
 * Shows a circular avatar inside an inflated layout that stacks a rounded image over a progress
 * overlay. setUserId looks the user up in the local Data store. It prefers a decoded local file,
 * then a Volley ImageLoader fetch from a CDN URL sized to the requested dp dimensions, and falls
 * back to the default drawable when there is no avatar data or the fetch fails. The imageRequest
 * field holds the in-flight Volley request. setLocalImage, setUserId and detaching from the window
 * each cancel it, so a late response cannot overwrite a newer image.
 */
package com.torrorio.android.torrorio.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.drew.lang.StringUtil;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.data.Data;

import java.io.File;
import java.util.ArrayList;

public class HMAvatarImageView extends RelativeLayout {

    private static final String TAG = "HMAvatarImageView";

    /**
     * Public size presets whose double type matches the widthDP and heightDP parameters of
     * setUserId.
     */
    public static final double SIZE_SMALL = 50.0;
    public static final double SIZE_LARGE = 150.0;

    private RoundedCornerNetworkImageView imageView;
    private FrameLayout progressView;
    /**
     * Handle for the Volley request loading the current avatar, or null before the first network
     * load; it is kept so later loads and detaching can cancel it.
     */
    private ImageLoader.ImageContainer imageRequest;

    public HMAvatarImageView(Context context) {
        super(context);
        setUpUI();
    }

    public HMAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpUI();
        // Runs after setUpUI because a styled image is applied through setImageResource, which
        // needs the child views already found.
        processAttributes(context, attrs);
    }

    public HMAvatarImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpUI();
        processAttributes(context, attrs);
    }

    public void setLocalImage(Uri pictureUri) {
        if(imageRequest != null) {
            // Cancelling keeps a pending network avatar from replacing this local picture when it
            // arrives later.
            imageRequest.cancelRequest();
        }
        progressView.setVisibility(GONE);
        // Decodes synchronously on the calling thread; a path BitmapFactory cannot decode yields a
        // null bitmap and an empty image.
        imageView.setImageBitmap(BitmapFactory.decodeFile(pictureUri.getPath()));
    }

    @SuppressWarnings("deprecation")
    public void setImageResource(int resId) {
        progressView.setVisibility(GONE);
        Bitmap defaultBitmap = BitmapFactory.decodeResource(this.getResources(), resId);
        imageView.setImageBitmap(defaultBitmap);
    }

    @SuppressWarnings("deprecation")
    public void setDefaultAvatar() {
        progressView.setVisibility(GONE);
        imageView.setImageResource(R.drawable.ic_default_avatar_1);
    }

    public void setUserId(String userId, double widthDP, double heightDP) {
        if(imageRequest != null) {
            imageRequest.cancelRequest();
        }
        // Clears the previous image first, so a null userId or a user missing from the store
        // leaves the view empty rather than stale.
        imageView.setImageBitmap(null);

        if (userId != null) {
            // get the user object
            Cursor cursor = Data.getInstance().getUser(userId);
            // With no matching user row the view stays blank and no request is started.
            if (!cursor.moveToNext()) {
                cursor.close();
                return;
            }
            String localImagePath = Data.getStringIfPresent(cursor, "local_avatar_path");
            String imageUrl = Data.getStringIfPresent(cursor, "avatar");
            cursor.close();

            // check to see if there is any avatar info
            if (TextUtils.isEmpty(localImagePath) && TextUtils.isEmpty(imageUrl)) {
                setDefaultAvatar();
                imageView.setVisibility(VISIBLE);
                return;
            }
            // The layout and spinner are both made visible before loading; the local-file branch
            // hides the spinner again at once.
            setVisibility(VISIBLE);
            progressView.setVisibility(VISIBLE);
            setUpImageRadius();

            // try to use the local path
            if (!TextUtils.isEmpty(localImagePath)) {
                Log.d(TAG, "Trying local path");
                progressView.setVisibility(GONE);

                if(!TextUtils.isEmpty(localImagePath)) {
                    File pictureFile = new File(localImagePath);
                    // A stored path whose file no longer exists does not return here and falls
                    // through to the URL branch below.
                    if(pictureFile.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath());
                        imageView.setImageBitmap(bitmap);
                        return;
                    }
                }
            }
            // try to use the URL
            if(!TextUtils.isEmpty(imageUrl)) {
                Log.d(TAG, "Trying URL");
                // The CDN rewrite happens only when both sizes are positive; passing 0 for either
                // fetches the stored URL unchanged.
                if(widthDP > 0 && heightDP > 0) {
                    imageUrl = getCdnUrl(imageUrl, widthDP, heightDP);
                }

                // On a cache miss, Volley first calls onResponse immediately with a null bitmap.
                // That call is skipped, so the progress view stays visible until the real bitmap
                // arrives.
                imageRequest = Client.getInstance().getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "Volley error: " + error.toString());
                        progressView.setVisibility(GONE);
                        imageView.setImageResource(R.drawable.ic_default_avatar_1);
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (isImmediate && ((response == null) || (response.getBitmap() == null))) {
                            return;
                        }
                        progressView.setVisibility(GONE);
                        // A later, non-immediate response without a bitmap shows the default
                        // avatar instead of leaving the view blank.
                        if ((response != null) && (response.getBitmap() != null)) {
                            Bitmap bitmap = response.getBitmap();
                            imageView.setImageBitmap(bitmap);
                        } else {
                            imageView.setImageResource(R.drawable.ic_default_avatar_1);
                        }
                    }
                });
            }
        }
    }

    private void setUpUI() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout's children go directly under this RelativeLayout,
        // which findViewById then searches.
        inflater.inflate(R.layout.avatar_image, this, true);

        imageView = (RoundedCornerNetworkImageView) findViewById(R.id.avatar_image_image);
        progressView = (FrameLayout) findViewById(R.id.avatar_image_progress_bar);
    }

    private void setUpImageRadius() {
        // Takes the larger of the layout-params width and the measured width, so a radius is known
        // even before the first layout pass. WRAP_CONTENT and MATCH_PARENT are negative and lose
        // to any measured width. Example: a params width of 150 with getWidth() still 0 gives a
        // radius of 75.
        int width = 0;

        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            width = params.width;
        }
        if (getWidth() > width) {
            width = getWidth();
        }
        // If both widths are zero or negative, no radius is set and the image keeps its previous
        // one.
        if(width > 0) {
            imageView.setRadius(width / 2);
        }
    }

    private void processAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HMAvatarImageView);

        // Reads the first attribute of the HMAvatarImageView styleable as a resource id; the
        // default 0 means no image is applied.
        int resId = array.getResourceId(0, 0);
        array.recycle();

        if(resId > 0) {
            setImageResource(resId);
        }
    }

    private String getCdnUrl(String fullImageUrl, double widthDP, double heightDP) {
        // drops the first path segment and asks the CDN for the image scaled to pixel size
        String cdnUrl = Config.getInstance().getCdnDownloadUrl();
        Uri url = Uri.parse(fullImageUrl);

        // Density converts the dp sizes to physical pixels for the w and h query values.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ArrayList<String> pathSegments = new ArrayList<>(url.getPathSegments());
        // Expects the URL to have at least one path segment; remove(0) on an empty list throws.
        pathSegments.remove(0);

        // Example: path /a/b/c.jpg at 50 by 50 dp and density 2.0 gives the CDN base plus
        // b/c.jpg?w=100&h=100. The int cast truncates, so 33 dp at density 1.5 gives 49.
        String newUrl = (cdnUrl + StringUtil.join(pathSegments, "/"))
                + "?w=" +((int) (widthDP * metrics.density))
                + "&h=" + ((int) (heightDP * metrics.density));
        return newUrl;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a late Volley callback from updating a view that is no longer in a window.
        if(imageRequest != null) {
            imageRequest.cancelRequest();
        }
        super.onDetachedFromWindow();
    }
}
