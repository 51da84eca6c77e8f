/*
 * Implements a two-option toggle from an on text view and an off text view inside a clickable
 * container. The checked field holds the state, and setChecked keeps both views' selected flag and
 * text colour in step with it, so exactly one of them is selected. A tap on the container flips
 * the state and then notifies the listener; setChecked called from code does not notify. Labels
 * and text size can be set in code or, for labels, through XML attributes.
 */
package com.torrorio.android.torrorio.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;

public class HMToggle extends RelativeLayout {
    public interface OnCheckedChangeListener {
        void onCheckedChanged(HMToggle toggle, boolean isChecked);
    }

    private View toggleButtonContainer;
    private TextView toggleOnButton;
    private TextView toggleOffButton;

    private OnCheckedChangeListener onCheckedChangeListener;
    private boolean checked;

    public HMToggle(Context context) {
        super(context);

        // attrs is null here, so no XML attributes are processed.
        setupUI(context, null);
    }

    public HMToggle(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupUI(context, attrs);
    }

    public HMToggle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupUI(context, attrs);
    }

    private void setupUI(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.toggle, this);

        toggleButtonContainer = findViewById(R.id.toggle_button_container);

        toggleOffButton = (TextView) findViewById(R.id.toggle_off_button);
        toggleOnButton = (TextView) findViewById(R.id.toggle_on_button);

        setClickable(true);
        setFocusable(false);
        setFocusableInTouchMode(false);

        // Sets a consistent initial state, with the off option selected, before any attribute or
        // tap applies.
        setChecked(false);

        toggleButtonContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the state after the flip, so a tap on an unchecked toggle
                // reports true.
                setChecked(!getChecked());

                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(HMToggle.this, getChecked());
                }
            }
        });

        if (attrs != null) {
            processAttributes(context, attrs);
        }
    }

    private void processAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HMToggle);

        // Index 0 is the on label and index 1 the off label; a null value, meaning the attribute
        // is absent, keeps the layout's text.
        String toggleOnText = a.getString(0);
        String toggleOffText = a.getString(1);

        a.recycle();

        if (toggleOnText != null) {
            setOnText(toggleOnText);
        }

        if (toggleOffText != null) {
            setOffText(toggleOffText);
        }
    }

    public void setOffText(CharSequence caption) {
        toggleOffButton.setText(caption);
    }

    public void setOnText(CharSequence caption) {
        toggleOnButton.setText(caption);
    }

    /**
     * Sizes are taken in dp units and applied to both labels alike.
     */
    public void setTextSize(float size) {
        toggleOffButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        toggleOnButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public boolean getChecked() {
        return checked;
    }

    /**
     * Updates only state and visuals; it never calls the listener, so code can set the state
     * without feedback loops.
     */
    public void setChecked(boolean state) {
        checked = state;

        selectButton(toggleOffButton, !state);
        selectButton(toggleOnButton, state);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    /**
     * The null check allows a label view that the layout did not supply. The selected label gets
     * the primary text colour and the other the secondary colour.
     */
    private void selectButton(TextView button, boolean selected) {
        if (button != null) {
            button.setSelected(selected);
            button.setTextColor(ContextCompat.getColor(getContext(), selected ? R.color.primary_text : R.color.secondary_text));
        }
    }
}
