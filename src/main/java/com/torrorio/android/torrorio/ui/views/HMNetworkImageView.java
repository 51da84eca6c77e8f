/*
 * A RelativeLayout that loads a remote image through the shared Volley ImageLoader and shows a
 * circular spinner until a bitmap arrives or the load fails. setImageUrl saves the URL and an
 * ImageSize, resets the fetch flag and calls loadImage. loadImage starts one request per
 * setImageUrl call and rewrites the URL to a sized CDN address when the size is non-zero. A new
 * request cancels the one before it, and a null URL cancels the current request and clears the
 * image.
 */
package com.torrorio.android.torrorio.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.drew.lang.StringUtil;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.debug.HMDebugLog;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

/**
 * A view class for displaying network images with a loading spinner in the background.
 */
public class HMNetworkImageView extends RelativeLayout {
    private String imageUrl;
    private ImageView imageView;
    private CircularProgressBar progressBar;
    /**
     * Set by loadImage and cleared by setImageUrl, so each setImageUrl starts exactly one fetch.
     */
    private boolean imageFetchStarted = false;

    private ImageLoader.ImageContainer imageRequest;

    private ImageSize imageSize = ImageSize.FULL;

    public HMNetworkImageView(Context context) {
        super(context);
        setUp();
    }

    public HMNetworkImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setUp();
    }

    public HMNetworkImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setUp();
    }

    public void setImageUrl(String url) {
        setImageUrl(url, null);
    }

    public void setImageUrl(String url, ImageSize size) {
        // A null URL clears the display but leaves the saved imageUrl and size untouched.
        if (url == null) {
            if (imageRequest != null) {
                imageRequest.cancelRequest();
            }
            progressBar.setVisibility(GONE);
            imageView.setImageBitmap(null);
        } else {
            imageUrl = url;
            // A null size means FULL, whose 0×0 size makes loadImage fetch the original URL.
            imageSize = size != null ? size : ImageSize.FULL;
            imageFetchStarted = false;
            loadImage();
        }
    }

    private void setUp() {
        inflate(getContext(), R.layout.network_image, this);

        imageView = (ImageView)findViewById(R.id.image);
        progressBar = (CircularProgressBar)findViewById(R.id.progress);
    }

    private void loadImage() {
        if (imageUrl != null && !imageFetchStarted) {
            imageFetchStarted = true;

            progressBar.setVisibility(VISIBLE);
            int width = imageSize.getWidth();
            int height = imageSize.getHeight();
            String url = imageUrl;

            // FULL fails this check; SMALL, MEDIUM and LARGE switch to the CDN address.
            if (width >= 1 && height >= 1) {
                url = getCdnUrl(imageUrl, width, height);
            }

            HMDebugLog.d(HMNetworkImageView.class, "Loading: " + url + " " + width + " " + height);

            // Cancelling the previous request keeps its late response from overwriting the new
            // image.
            if (imageRequest != null) {
                imageRequest.cancelRequest();
            }

            imageRequest = Client.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                    if (imageContainer != null) {
                        Bitmap bitmap = imageContainer.getBitmap();
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                            progressBar.setVisibility(GONE);
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    progressBar.setVisibility(GONE);
                }
            });
        }
    }

    private String getCdnUrl(String originalUrl, double width, double height) {
        String cdnUrl = Config.getInstance().getCdnDownloadUrl();

        // Add the path without its first segment to the cdn download prefix
        Uri uri = Uri.parse(originalUrl);
        ArrayList<String> segments = new ArrayList<>(uri.getPathSegments());
        segments.remove(0);
        cdnUrl += StringUtil.join(segments, "/");

        // Add params
        cdnUrl += "?w=" + width + "&h=" + height;

        return cdnUrl;
    }

    /**
     * Target pixel sizes sent to the CDN as the w and h parameters; zero means no resizing.
     */
    public enum ImageSize {
        FULL(0, 0),
        SMALL(250, 250),
        MEDIUM(500, 500),
        LARGE(1000, 1000);

        private int width = 0;
        private int height = 0;

        private ImageSize(int w, int h) {
            this.width = w;
            this.height = h;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
