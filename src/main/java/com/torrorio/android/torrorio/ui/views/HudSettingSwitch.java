/*
 * A setting row with an on/off Switch whose initial state comes from the first HudSettingSwitch
 * styleable attribute and defaults to off. Each change of the checked state is passed on to the
 * entry's listener.
 */
package com.torrorio.android.torrorio.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.torrorio.android.torrorio.R;

public class HudSettingSwitch extends HudSettingEntry {

    protected Switch switchView;

    public HudSettingSwitch(Context context) {
        super(context);
    }

    public HudSettingSwitch(Context context, AttributeSet attrs) { super(context, attrs); }

    public HudSettingSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A state change made here also reaches the checked-change listener, so after construction a
     * change made in code calls onChanged just as a user toggle would.
     */
    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    @Override
    protected int getLayout() {
        return R.layout.hud_setting_entry_switch;
    }

    @Override
    protected void onSetUpUI(AttributeSet attrs) {
        super.onSetUpUI(attrs);

        this.switchView = (Switch) findViewById(R.id.toggle);

        // The initial state is applied before the change listener is attached, so the value from
        // XML never produces an onChanged call.
        processAttributes(attrs);

        // Set up listeners

        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                HudSettingListener l = getListener();
                if (l != null) {
                    l.onChanged();
                }
            }
        });

    }

    private void processAttributes(AttributeSet attrs) {
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.HudSettingSwitch);

        boolean checked = styledAttrs.getBoolean(0, false);

        styledAttrs.recycle();

        setChecked(checked);
    }
}
