/*
 * A full-overlay panel with a smooth progress bar, a title, a description and a close button,
 * inflated from its own layout by every constructor through setupUI. Its base view is made
 * clickable so that touches stop at the panel. By default the close button stops the photo sync in
 * DjiMediaManager, and setCancelOnClickListener replaces that action.
 */
package com.torrorio.android.torrorio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.ui.hud.dji.phantom3.DjiMediaManager;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class HMOverlayProgressPanel extends RelativeLayout {
    private SmoothProgressBar progressBar;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private LinearLayout closeButton;

    public HMOverlayProgressPanel(Context context) {
        super(context);
        setupUI();
    }

    public HMOverlayProgressPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI();
    }

    public HMOverlayProgressPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI();
    }

    public void setProgress(int max, int progress) {
        // The max is set first so the progress is clamped against the new range; setting progress
        // 150 before raising the max from 100 to 200 would clamp it to 100.
        progressBar.setMax(max);
        progressBar.setProgress(progress);
    }

    public CharSequence getTitle() { return titleTextView.getText(); }

    public void setTitle(CharSequence title) { titleTextView.setText(title); }

    public void setDescription(CharSequence description) { descriptionTextView.setText(description); }

    /**
     * A view keeps one click listener, so this replaces the default listener that stops the photo
     * sync.
     */
    public void setCancelOnClickListener(View.OnClickListener listener) { closeButton.setOnClickListener(listener); }

    private void setupUI() {
        inflate(getContext(), R.layout.overlay_progress_panel, this);

        // A clickable base consumes touches, so views underneath the panel do not receive them.
        findViewById(R.id.overlay_progress_panel_base).setClickable(true);
        progressBar = (SmoothProgressBar) findViewById(R.id.overlay_progress_panel_progress_bar);
        titleTextView = (TextView) findViewById(R.id.overlay_progress_panel_title);
        descriptionTextView = (TextView) findViewById(R.id.overlay_progress_panel_description);

        closeButton = (LinearLayout) findViewById(R.id.overlay_progress_panel_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Default close action, in place until setCancelOnClickListener replaces it.
                DjiMediaManager.getInstance().stopSyncPhoto();
            }
        });
    }
}
