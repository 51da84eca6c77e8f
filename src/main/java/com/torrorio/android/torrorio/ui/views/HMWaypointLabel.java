/*
 * A compound label view that inflates a layout holding one TextView and forwards getText and
 * setText to it. Each constructor inflates first, so the text view exists before any XML
 * attributes are applied, and the single-argument constructor reads no attributes at all.
 */
package com.torrorio.android.torrorio.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;

public class HMWaypointLabel extends LinearLayout {

    private static final String TAG = "HMWaypointLabel";

    private TextView textView;

    public HMWaypointLabel(Context context) {
        super(context);
        setUpUI();
    }

    public HMWaypointLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpUI();
        processAttributes(context, attrs);
    }

    public HMWaypointLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpUI();
        processAttributes(context, attrs);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    @Override
    public boolean isSelected() {
        return super.isSelected();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    private void setUpUI() {
        // Inflating with this as root attaches the layout's views directly under this
        // LinearLayout, so findViewById below can find the text view.
        inflate(getContext(), R.layout.waypoint_label, this);

        this.textView = (TextView) findViewById(R.id.waypoint_label_text);
    }

    private void processAttributes(Context context, AttributeSet attrs) {
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.HMWaypointLabel);

        // Indices 0 and 1 follow the attribute order of the HMWaypointLabel styleable; a missing
        // text attribute gives null and a missing selected attribute gives false.
        String text = styledAttrs.getString(0);
        boolean selected = styledAttrs.getBoolean(1, false);

        styledAttrs.recycle();

        setSelected(selected);
        setText(text);
    }
}
