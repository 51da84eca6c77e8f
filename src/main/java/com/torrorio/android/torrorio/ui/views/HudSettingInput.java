/*
 * A setting row with an editable text field whose initial text can come from the first
 * HudSettingInput styleable attribute. Changes are reported to the listener only when the field
 * loses focus, not on each keystroke, so typing several characters and then moving away produces
 * one onChanged call.
 */
package com.torrorio.android.torrorio.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.torrorio.android.torrorio.R;

public class HudSettingInput extends HudSettingEntry {

    protected EditText inputView;

    public HudSettingInput(Context context) {
        super(context);
    }

    public HudSettingInput(Context context, AttributeSet attrs) { super(context, attrs); }

    public HudSettingInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setText(CharSequence text) {
        inputView.setText(text);
    }

    public CharSequence getText() {
        // This returns the EditText's live Editable, so a reference held by the caller shows later
        // edits.
        return inputView.getText();
    }

    @Override
    protected int getLayout() {
        return R.layout.hud_setting_entry_input;
    }

    @Override
    protected void onSetUpUI(AttributeSet attrs) {
        super.onSetUpUI(attrs);

        this.inputView = (EditText) findViewById(R.id.input);

        // Unlike the label handling in HudSettingEntry, this is called even when attrs is null, as
        // it is with the single-argument constructor.
        processAttributes(attrs);

        // Set up listeners

        inputView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // User has moved focus elsewhere, which should trigger onChanged()
                if (!hasFocus) {
                    HudSettingListener l = getListener();
                    if (l != null) {
                        l.onChanged();
                    }
                }
            }
        });
    }

    private void processAttributes(AttributeSet attrs) {
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.HudSettingInput);

        String text = styledAttrs.getString(0);

        styledAttrs.recycle();

        if(text != null) { setText(text); }
    }
}
