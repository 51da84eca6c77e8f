/*
 * Shows one status row made of an icon, a name, an optional description and a background that
 * reflects its FlightStatus. The panel creates one item per check and reads getStatus back to
 * decide which container holds it. Every constructor inflates the layout first, so the setters can
 * be called right after construction.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.ui.hud.FlightStatus;

public class DjiFlightStatusPanelItem extends LinearLayout {
    /**
     * Set by setStatus and null until setStatus is called.
     */
    private FlightStatus flightStatus;

    private View background;
    private ImageView icon;
    private TextView name;
    private TextView description;

    public DjiFlightStatusPanelItem(Context context) {
        super(context);
        setUpUI();
    }

    public DjiFlightStatusPanelItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpUI();
    }

    public DjiFlightStatusPanelItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUpUI();
    }

    public FlightStatus getStatus() {
        return flightStatus;
    }

    /**
     * Stores the status first, then maps it to a background drawable. A status other than NORMAL,
     * CAUTION or CRITICAL, including null, is still stored but leaves the current background
     * unchanged, because 0 marks no match. The local int shadows the field, so the view is reached
     * through this.background.
     */
    public void setStatus(FlightStatus status) {
        this.flightStatus = status;
        int background = 0;
        if (status == FlightStatus.NORMAL) {
            background = R.drawable.hud_status_normal_item_background;
        } else if (status == FlightStatus.CAUTION) {
            background = R.drawable.hud_status_caution_item_background;
        } else if (status == FlightStatus.CRITICAL) {
            background = R.drawable.hud_status_critical_item_background;
        }
        if (background != 0) {
            this.background.setBackground(ContextCompat.getDrawable(getContext(), background));
        }
    }

    public void setIconResource(int iconRes) {
        this.icon.setImageResource(iconRes);
    }

    public CharSequence getName() {
        return name.getText();
    }

    public void setName(CharSequence name) {
        this.name.setText(name);
    }

    public CharSequence getDescription() {
        return description.getText();
    }

    public void setDescription(CharSequence description) {
        this.description.setText(description);
        // Null or empty text hides the description with GONE rather than INVISIBLE, so items
        // without a description take no space for it.
        this.description.setVisibility(TextUtils.isEmpty(description) ? GONE : VISIBLE);
    }

    private void setUpUI() {
        // Attaches the item layout to this view. The four lookups below depend on those ids being
        // present in that layout.
        inflate(getContext(), R.layout.dji_flight_status_panel_item, this);
        background = findViewById(R.id.background);
        icon = (ImageView) findViewById(R.id.icon);
        name = (TextView) findViewById(R.id.name);
        description = (TextView) findViewById(R.id.description);
    }
}
