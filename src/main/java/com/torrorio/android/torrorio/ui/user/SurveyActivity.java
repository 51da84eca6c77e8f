/*
 * Shows a survey's images as a looping animation. The survey arrives as a string extra, from which
 * the image list is built. On each resume the images are requested one after another through the
 * shared image loader, and each request starts only after the previous one has answered. Once the
 * last one answers while the screen is not paused, the spinner is hidden and the frames cycle
 * every 100 ms on the application's delay handler. Pausing removes the pending frame, and tapping
 * the image leaves the screen.
 */
package com.torrorio.android.torrorio.ui.user;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.data.models.HMSurvey;
import com.torrorio.android.torrorio.data.models.HMSurveyImage;
import com.torrorio.android.torrorio.debug.HMDebugLog;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class SurveyActivity extends Activity {
    private HMSurvey survey;
    private HMSurveyImage[] images;
    /**
     * Same length and order as images; a slot stays null when its download fails.
     */
    private Bitmap[] bitmaps;
    private ImageView imageView;
    private CircularProgressBar progressView;
    /**
     * Kept across pauses, so after a resume the loop carries on from the frame it stopped at
     * instead of the first.
     */
    private int animationFrameIndex = 0;
    private Runnable animationRunnable;
    /**
     * Checked only when the last image answers, so a chain that ends while paused does not start
     * the animation.
     */
    private boolean paused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String surveyStr = getIntent().getStringExtra("survey");
        if (TextUtils.isEmpty(surveyStr)) {
            finish();
        }
        else {
            survey = new HMSurvey(surveyStr);
            images = survey.getImages();
            bitmaps = new Bitmap[images.length];
            setUpUI();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        loadImage(0);
    }

    @Override
    protected void onPause() {
        paused = true;
        if (animationRunnable != null) {
            Application.getInstance().getDelayHandler().removeCallbacks(animationRunnable);
        }
        super.onPause();
    }

    private void setUpUI() {
        setContentView(R.layout.activity_survey);
        imageView = (ImageView) findViewById(R.id.image);
        progressView = (CircularProgressBar) findViewById(R.id.progress);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The requests form a chain: the listener for index i calls processDownloadedImage, which
     * requests i+1. current is the 1-based count of images answered; e.g. with 3 images, the
     * answer for index 2 gives current 3, which equals len and starts the animation.
     */
    private void loadImage(final int index) {
        if (index == 0) {
            progressView.setVisibility(View.VISIBLE);
        }

        final int len = images.length;
        final int current = index + 1;

        HMSurveyImage image = images[index];
        Client.getInstance().getImageLoader().get(image.getUri().toString(), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                // Volley's ImageLoader may call onResponse right away with a null bitmap while the
                // request is still pending. That call does not advance the chain; the later call
                // carrying the bitmap does.
                if (!isFinishing() && imageContainer != null) {
                    Bitmap bitmap = imageContainer.getBitmap();
                    if (bitmap != null) {
                        HMDebugLog.d(SurveyActivity.this, "onResponse " + index + " " + b);

                        bitmaps[index] = bitmap;
                        processDownloadedImage(current, len);
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                HMDebugLog.d(SurveyActivity.this, "onErrorResponse " + index);
                // A failed image still advances the chain, leaving its bitmap slot null.
                processDownloadedImage(current, len);
            }
        });
    }

    private void processDownloadedImage(int current, int len) {
        if (current == len && !paused) {
            progressView.setVisibility(View.GONE);
            animateImage(bitmaps);
        }
        else if (current < len) {
            loadImage(current);
        }
    }

    private void animateImage(final Bitmap[] bitmaps) {
        // Created once and reused, so removeCallbacks and onPause can find the same instance.
        if (animationRunnable == null) {
            animationRunnable = new Runnable() {
                @Override
                public void run() {
                    animateImage(bitmaps);
                }
            };
        }

        if (animationFrameIndex < bitmaps.length) {
            imageView.setImageBitmap(bitmaps[animationFrameIndex]);
        }

        // Switch to the next image in 100ms.
        animationFrameIndex += 1;
        // Wraps to 0 after the last frame; e.g. with 3 bitmaps the shown indexes go 0, 1, 2, 0.
        if (animationFrameIndex >= bitmaps.length) {
            animationFrameIndex = 0;
        }
        // Removing before posting keeps at most one frame pending, even when animateImage is
        // entered again from a fresh download chain after a resume.
        Application.getInstance().getDelayHandler().removeCallbacks(animationRunnable);
        Application.getInstance().getDelayHandler().postDelayed(animationRunnable, 100);
    }
}
