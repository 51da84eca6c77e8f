/*
 * A setting row offering a list of string options in a Spinner. setOptions installs a new adapter
 * and a selection listener that notifies the entry's HudSettingListener on each selection after
 * the first one the Spinner reports for that adapter.
 */
package com.torrorio.android.torrorio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.torrorio.android.torrorio.R;

public class HudSettingDropdown extends HudSettingEntry {

    protected Spinner spinnerView;

    /**
     * A value of -1 means no selection has been reported since the last setOptions call.
     */
    private int lastSelectedPosition = -1;

    public HudSettingDropdown(Context context) { super(context); }

    public HudSettingDropdown(Context context, AttributeSet attrs) { super(context, attrs); }

    public HudSettingDropdown(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public String getText() {
        return (String) spinnerView.getSelectedItem();
    }

    public int getSelectedIndex() { return spinnerView.getSelectedItemPosition(); }

    public void setSelectedIndex(int index) { spinnerView.setSelection(index); }

    public void setOptions(String[] options) {
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getContext(), R.layout.hud_setting_entry_dropdown_item, R.id.text, options);

        // Resetting before setAdapter keeps the Spinner's initial selection callback silent: with
        // options A and B, the first callback reports 0 and only records it, then picking B calls
        // onChanged and records 1.
        lastSelectedPosition = -1;
        spinnerView.setAdapter(adapter);

        spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Check if user actually changed the selection
                if(lastSelectedPosition > -1) {
                    HudSettingListener l = getListener();
                    if (l != null) {
                        l.onChanged();
                    }
                }

                lastSelectedPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.hud_setting_entry_dropdown;
    }

    @Override
    protected void onSetUpUI(AttributeSet attrs) {
        super.onSetUpUI(attrs);

        // spinnerView has no field initializer, so this value, assigned while the superclass
        // constructor runs, survives; an initializer would run afterwards and overwrite it.
        this.spinnerView = (Spinner) findViewById(R.id.spinner);
    }
}
