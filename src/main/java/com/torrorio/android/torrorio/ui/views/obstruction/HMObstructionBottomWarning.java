/*
 * Shows an obstruction warning as a full-width strip whose content is one of two inflated layouts,
 * a small one or a large one. The base class's updateUI picks between them through loadMinimizedUI
 * and loadMaximizedUI. Each load call replaces the single child held in baseView, and only when
 * the other layout is showing, then rebinds the distance, unit and two direction text views from
 * the new child. updateUI here first lets the base class pick the layout and fill in distance and
 * unit, then writes the same direction text into both direction views.
 */
package com.torrorio.android.torrorio.ui.views.obstruction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.drones.nano.DroneInfo;

public class HMObstructionBottomWarning extends HMObstructionWarning {
    /**
     * The one inflated child. Its tag is "small" for the small layout and null for the large one,
     * which is how the load methods tell which layout is showing.
     */
    private View baseView;
    private TextView distanceTextView;
    private TextView unitTextView;
    private TextView directionTextView1;
    private TextView directionTextView2;

    public HMObstructionBottomWarning(Context context) {
        super(context);
    }

    public HMObstructionBottomWarning(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HMObstructionBottomWarning(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void updateUI(DroneInfo.ObstructionInfo obstructionInfo) {
        // Must run first: it loads the layout whose views are assigned to directionTextView1 and
        // directionTextView2, which are used below.
        super.updateUI(obstructionInfo);
        final String direction;
        // A direction of 0 picks the nearby text; any other value, such as 1 or -1, picks the
        // behind text.
        if (obstructionInfo.direction == 0) {
            direction = getResources().getString(R.string.obstruction_direction_nearby);
        }
        else {
            direction = getResources().getString(R.string.obstruction_direction_behind);
        }
        directionTextView1.setText(direction);
        directionTextView2.setText(direction);
    }

    @Override
    protected TextView getDistanceTextView() {
        return distanceTextView;
    }

    @Override
    protected TextView getUnitTextView() {
        return unitTextView;
    }

    @Override
    protected void loadMinimizedUI() {
        // Swaps only when nothing is loaded or the untagged large layout is showing, so repeated
        // calls for small readings do not inflate the layout again.
        if (baseView == null || baseView.getTag() == null) {
            if (baseView != null) {
                removeView(baseView);
            }
            baseView = inflate(getContext(), R.layout.obstruction_warning_bottom, null);
            baseView.setTag("small");
            final LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
            addView(baseView, layoutParams);
            // findViewById searches this whole view, and the old child was removed above, so these
            // ids resolve inside the new layout.
            distanceTextView = findViewById(R.id.distance);
            unitTextView = findViewById(R.id.unit);
            directionTextView1 = findViewById(R.id.direction_text_1);
            directionTextView2 = findViewById(R.id.direction_text_2);
        }
    }

    @Override
    protected void loadMaximizedUI() {
        if (baseView == null || baseView.getTag() != null) {
            if (baseView != null) {
                removeView(baseView);
            }
            baseView = inflate(getContext(), R.layout.obstruction_warning_bottom_large, null);
            final LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
            addView(baseView, layoutParams);
            distanceTextView = findViewById(R.id.distance);
            unitTextView = findViewById(R.id.unit);
            directionTextView1 = findViewById(R.id.direction_text_1);
            directionTextView2 = findViewById(R.id.direction_text_2);
        }
    }
}
