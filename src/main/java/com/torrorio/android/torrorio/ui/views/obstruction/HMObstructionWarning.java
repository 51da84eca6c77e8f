/*
 * Turns one obstruction reading into a visible warning. updateUI hides the view for a null
 * reading. Otherwise it chooses the large or small layout by distance, then fills the distance and
 * unit text views supplied by a subclass. In that case a load hook is called before the getters,
 * so the getters must return views of the layout just loaded. Distances are treated as meters and
 * converted to feet when the configured unit system is Imperial.
 */
package com.torrorio.android.torrorio.ui.views.obstruction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.drones.nano.DroneInfo;
import com.torrorio.android.torrorio.utils.DistanceUnit;
import com.torrorio.android.torrorio.utils.UnitSystem;

import java.util.Locale;

public abstract class HMObstructionWarning extends LinearLayout {
    protected abstract TextView getDistanceTextView();
    protected abstract TextView getUnitTextView();
    protected abstract void loadMinimizedUI();
    protected abstract void loadMaximizedUI();

    public HMObstructionWarning(Context context) {
        super(context);
    }

    public HMObstructionWarning(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HMObstructionWarning(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void updateUI(DroneInfo.ObstructionInfo obstructionInfo) {
        if(obstructionInfo == null) {
            setVisibility(View.GONE);
        } else {
            // Readings under 3.6 get the large layout; readings of 3.6 and above get the small
            // one.
            if (obstructionInfo.distance < 3.6) {
                loadMaximizedUI();
            } else {
                loadMinimizedUI();
            }

            TextView distanceTextView = getDistanceTextView();
            TextView unitTextView = getUnitTextView();
            setVisibility(View.VISIBLE);
            float distance = obstructionInfo.distance;
            boolean isImperial = Config.getInstance().getUnitSystem() == UnitSystem.Imperial;
            int distanceInSystem;
            if(isImperial) {
                distanceInSystem = R.plurals.feet;
            } else {
                distanceInSystem = R.plurals.meter;
            }
            String distanceUnit;
            // Close readings from source 0 are shown as a range around the reported distance
            if (obstructionInfo.source == DroneInfo.ObstructionInfo.Source_DATA && distance <= 2.7) {
                // Example, metric: a distance of 2.0 gives left 1.1 and right 2.9, shown as "1 -
                // 2" after int truncation. A distance of 0.5 clamps left to 0 and shows "0 - 1".
                double halfCellLen = 0.9;
                double left = distance <= halfCellLen ?
                        0 : distance - halfCellLen;
                double right = distance + halfCellLen;
                if(isImperial) {
                    left = DistanceUnit.convert(left, DistanceUnit.METER, DistanceUnit.FOOT);
                }
                if(isImperial) {
                    right = DistanceUnit.convert(right, DistanceUnit.METER, DistanceUnit.FOOT);
                }
                distanceTextView.setText(String.format(Locale.getDefault(),"%d - %d", (int) left, (int) right));
                // The plural form follows the truncated upper bound, so "1 - 2" uses the quantity
                // 2.
                distanceUnit = getResources().getQuantityString(distanceInSystem, (int) right);
            } else {
                if(isImperial) {
                    // Truncated to whole feet here, before the int casts below.
                    distance = (int) DistanceUnit.convert(distance, DistanceUnit.METER, DistanceUnit.FOOT);
                }
                distanceTextView.setText(String.format(Locale.getDefault(),"%d", (int)distance));
                distanceUnit = getResources().getQuantityString(distanceInSystem, (int)distance);
            }
            // Uppercases only the first character of the plural string so that the unit label
            // starts with a capital letter.
            distanceUnit = distanceUnit.substring(0, 1).toUpperCase() + distanceUnit.substring(1);
            unitTextView.setText(distanceUnit);
        }
    }
}
