/*
 * Base for rows of a HudSetting panel: each constructor inflates the layout from getLayout into
 * this view, then runs the onSetUpUI and onUIUpdate hooks. These hooks run inside the superclass
 * constructor, before subclass field initializers, so overrides cannot rely on the initializer
 * values of subclass fields.
 */
package com.torrorio.android.torrorio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class HudSettingRow extends LinearLayout {

    public HudSettingRow(Context context) {
        super(context);
        setUpUI(null);
    }

    public HudSettingRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpUI(attrs);
    }

    public HudSettingRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpUI(attrs);
    }

    protected void onUIUpdate() {}

    protected void onSetUpUI(AttributeSet attrs) {}

    protected abstract int getLayout();

    private void setUpUI(AttributeSet attrs) {
        inflate(getContext(), getLayout(), this);

        onSetUpUI(attrs);
        onUIUpdate();
    }
}
