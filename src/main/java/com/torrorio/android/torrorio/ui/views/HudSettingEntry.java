/*
 * Base for setting rows that carry a text label and report edits through a HudSettingListener. It
 * fills the label from the first HudSettingEntry styleable attribute when XML attributes exist.
 * Subclasses look up the listener through getListener each time an event fires, so a listener set
 * after construction still receives later events.
 */
package com.torrorio.android.torrorio.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;

public abstract class HudSettingEntry extends HudSettingRow {

    protected TextView labelView;

    private HudSettingListener listener;

    public HudSettingEntry(Context context) { super(context); }

    public HudSettingEntry(Context context, AttributeSet attrs) { super(context, attrs); }

    public HudSettingEntry(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void setLabel(CharSequence text) {
        labelView.setText(text);
    }

    public CharSequence getLabel() {
        return labelView.getText();
    }

    public void setListener(HudSettingListener listener) {
        this.listener = listener;
    }

    public HudSettingListener getListener() {
        return listener;
    }

    @Override
    protected void onSetUpUI(AttributeSet attrs) {
        super.onSetUpUI(attrs);

        // This runs after HudSettingRow has inflated the subclass layout, which must contain a
        // view with id label for setLabel and getLabel to work.
        this.labelView = (TextView) findViewById(R.id.label);

        if(attrs != null) {
            processAttributes(attrs);
        }
    }

    private void processAttributes(AttributeSet attrs) {
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.HudSettingEntry);

        String label = styledAttrs.getString(0);

        styledAttrs.recycle();

        if(label != null) { setLabel(label); }
    }
}
