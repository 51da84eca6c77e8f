/*
 * A tag row with a text label, a location icon and a close icon. When inflated from XML, styleable
 * attributes set the text, selectable, cancelable and single-line state, each flag defaulting to
 * true. When built in code, the layout's own initial state is kept and both flags read false until
 * their setters run. setSelectable swaps the icon and background, setCancelable shows or hides the
 * close icon, and close taps go to a listener the caller supplies.
 */
package com.torrorio.android.torrorio.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;

public class HMLocationTagView extends LinearLayout {

    private static final String TAG = "HMLocationTagView";

    private boolean selectable;
    private boolean cancelable;
    private TextView textView;
    private ImageView locationIcon;
    private ImageView closeIcon;

    public HMLocationTagView(Context context) {
        super(context);
        // Passing nulls skips attribute parsing, so selectable and cancelable stay false and their
        // visuals are not applied.
        setUpUI(null, null);
    }

    public HMLocationTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpUI(context, attrs);
    }

    public HMLocationTagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpUI(context, attrs);
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        if (!isSelectable()) {
            locationIcon.setImageResource(R.drawable.ic_location_pin);
            // Colour 0 makes the background fully transparent.
            findViewById(R.id.location_tag_background).setBackgroundColor(0);
        } else {
            locationIcon.setImageResource(R.drawable.location_tag_selection_icon);
            findViewById(R.id.location_tag_background).setBackgroundColor(getResources()
                .getColor(R.color.location_tag_background));
        }
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (!isCancelable()) {
            closeIcon.setVisibility(GONE);
        } else {
            closeIcon.setVisibility(VISIBLE);
        }
    }

    public void setCloseOnClickListener(View.OnClickListener listener) {
        // Only the close icon gets this listener; taps elsewhere on the tag are not routed to it.
        closeIcon.setOnClickListener(listener);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setSingleLine(boolean singleLine) {
        textView.setSingleLine(singleLine);
    }

    private void setUpUI(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.location_tag, this);

        textView = (TextView)findViewById(R.id.location_tag_text);
        locationIcon = (ImageView) findViewById(R.id.location_tag_icon);
        closeIcon = (ImageView) findViewById(R.id.location_tag_close);

        // Attributes apply only when both a context and an attribute set are given, which only the
        // XML constructors provide.
        if (context != null && attrs != null) {
            // styleable indices: text, selectable, cancelable, singleLine
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HMLocationTagView);
            setText(array.getString(0));
            setSelectable(array.getBoolean(1, true));
            setCancelable(array.getBoolean(2, true));
            setSingleLine(array.getBoolean(3, true));
            array.recycle();
        }
    }
}
