/*
 * A heading row inside a HudSetting panel that shows a single label, taken from the first
 * HudSettingSubtitle styleable attribute when XML attributes are present, or set later through
 * setTitle. It reports no changes and keeps no listener.
 */
package com.torrorio.android.torrorio.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;

public class HudSettingSubtitle extends HudSettingRow {

    protected TextView labelView;

    public HudSettingSubtitle(Context context) {
        super(context);
    }

    public HudSettingSubtitle(Context context, AttributeSet attrs) { super(context, attrs); }

    public HudSettingSubtitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTitle(CharSequence title) {
        this.labelView.setText(title);
    }

    @Override
    protected int getLayout() {
        return R.layout.hud_setting_entry_subtitle;
    }

    @Override
    protected void onSetUpUI(AttributeSet attrs) {
        super.onSetUpUI(attrs);

        this.labelView = (TextView) findViewById(R.id.label);

        // attrs is null only from the single-argument constructor, where there are no XML
        // attributes to read; without the attribute the layout's own text stays.
        if(attrs != null) {
            processAttributes(attrs);
        }
    }

    private void processAttributes(AttributeSet attrs) {
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.HudSettingSubtitle);

        String label = styledAttrs.getString(0);

        styledAttrs.recycle();

        if(label != null) { setTitle(label); }
    }
}
