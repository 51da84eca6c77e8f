/*
 * Panel listing saved offline regions: each constructor inflates its layout into itself and
 * exposes the close button, list, empty-state view and create button as public fields, which a
 * controller wires to its own handlers. In edit mode nothing is inflated, and all four fields stay
 * null.
 */
package com.torrorio.android.torrorio.ui.offline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torrorio.android.torrorio.R;

public class OfflineRegionsView extends LinearLayout {

    public View closeButton;
    public ListView listView;
    public View noneView;
    public View createButton;

    public OfflineRegionsView(final Context context) {
        super(context);
        if (!isInEditMode()) setUpUI();
    }

    public OfflineRegionsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) setUpUI();
    }

    public OfflineRegionsView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) setUpUI();
    }

    private void setUpUI() {
        // Inflation must precede the lookups, since every field is found among the children it
        // adds.
        inflate(getContext(), R.layout.offline_regions_view, this);

        closeButton = findViewById(R.id.offline_regions_view_close);
        listView = (ListView) findViewById(R.id.offline_regions_view_list);
        noneView = findViewById(R.id.offline_regions_none);
        createButton = findViewById(R.id.offline_regions_create);
    }

}
