/*
 * A small panel showing the identifier of the cell quadrant that a mission will fly. It inflates
 * its layout once at construction and outside edit mode. After that, updateUI only rewrites the
 * single text view from the mission passed in.
 */
package com.torrorio.android.torrorio.ui.hud.autoflight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.hivemaggle.HivemaggleCellQuadrant;
import com.torrorio.android.torrorio.drones.autoflight.HivemaggleFlightMission;

public class AutoFlightHivemaggleInformationalView extends LinearLayout {
    private TextView cellQuadrantTextView;

    public AutoFlightHivemaggleInformationalView(Context context) {
        super(context);
        if (!isInEditMode()) {
            setUpUI();
        }
    }

    public AutoFlightHivemaggleInformationalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setUpUI();
        }
    }

    public AutoFlightHivemaggleInformationalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            setUpUI();
        }
    }

    private void setUpUI() {
        inflate(getContext(), R.layout.auto_flight_hivemaggle_informational_view, this);
        cellQuadrantTextView = findViewById(R.id.auto_flight_hivemaggle_informational_view_cellquadrant);
    }

    public void updateUI(HivemaggleFlightMission hivemaggleFlightMission) {
        // Follows mission to path to cell quadrant with no null checks, so the mission must have a
        // path built from a quadrant; the configuration view calls this only after
        // setHivemaggleCellQuadrant has created both.
        HivemaggleCellQuadrant cellQuadrant =
                hivemaggleFlightMission.getHivemaggleFlightPath().getCellQuadrant();
        cellQuadrantTextView.setText(cellQuadrant.getIdentifier());
    }
}
