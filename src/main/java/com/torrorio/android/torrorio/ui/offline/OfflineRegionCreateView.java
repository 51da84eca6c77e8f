/*
 * Panel for creating an offline region: each constructor inflates its layout into itself and
 * exposes the create button and error text as public fields for a controller to wire up. In edit
 * mode nothing is inflated, so both fields stay null.
 */
package com.torrorio.android.torrorio.ui.offline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;

public class OfflineRegionCreateView extends LinearLayout {

    public View createButton;
    public TextView errorView;

    public OfflineRegionCreateView(final Context context) {
        super(context);
        if (!isInEditMode()) setUpUI();
    }

    public OfflineRegionCreateView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) setUpUI();
    }

    public OfflineRegionCreateView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) setUpUI();
    }

    private void setUpUI() {
        // Inflation must come first, because both fields are looked up among the children it adds
        // to this layout.
        inflate(getContext(), R.layout.offline_region_create_view, this);

        createButton = findViewById(R.id.offline_region_create_view_create_button);
        errorView = (TextView) findViewById(R.id.offline_region_create_error);
    }

}
