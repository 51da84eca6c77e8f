/*
 * A titled settings panel that collects HudSettingRow views into an inner list and hides itself
 * when its close icon is tapped. Rows declared as XML children or added in code are redirected by
 * addView into the inner list, and updateUI asks each of them to refresh from its current state.
 * The title comes from the first HudSetting styleable attribute or from setTitle.
 */
package com.torrorio.android.torrorio.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;

import java.util.ArrayList;

public class HudSetting extends LinearLayout {

    protected TextView labelView;
    protected ImageView closeView;
    protected LinearLayout entryListView;

    protected ArrayList<HudSettingRow> entryList = new ArrayList<>();

    public HudSetting(Context context) {
        super(context);
        setUpUI(context, null);
    }

    public HudSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpUI(context, attrs);
    }

    public HudSetting(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpUI(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // While the panel's own layout is being inflated entryListView is still null, so those
        // views go to the LinearLayout itself; afterwards only rows are redirected, and their
        // supplied params are replaced by full width and wrapped height.
        if ((child instanceof HudSettingRow) && (entryListView != null)) {
            entryListView.addView(child, index, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            super.addView(child, index, params);
        }
    }

    public void setTitle(CharSequence title) {
        labelView.setText(title);
    }

    public void updateUI() {
        // Each child of the list is cast to HudSettingRow, so any other view placed in the list
        // would throw ClassCastException here.
        for (int i = 0; i < entryListView.getChildCount(); i++) {
            ((HudSettingRow)entryListView.getChildAt(i)).onUIUpdate();
        }
    }

    private void setUpUI (Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.hud_setting, this);

        this.labelView = (TextView) findViewById(R.id.label);
        this.entryListView = (LinearLayout) findViewById(R.id.list);
        this.closeView = (ImageView) findViewById(R.id.close);

        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This hides the whole panel, not just the list of rows.
                setVisibility(View.GONE);
            }
        });

        processAttributes(context, attrs);
    }

    private void processAttributes(Context context, AttributeSet attrs) {
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.HudSetting);

        String label = styledAttrs.getString(0);

        styledAttrs.recycle();

        if(label != null) { setTitle(label); }
    }

}
