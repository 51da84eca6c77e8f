/*
 * Shows an obstruction warning as a full-height column whose content swaps between a small and a
 * large inflated layout at the base class's request. baseView holds the single child, tagged
 * "small" when the small layout is loaded and untagged for the large one. Each load method removes
 * the old child, inflates and adds the other layout with wrap-content width and match-parent
 * height, then looks up the distance and unit views again so that the getters return views of the
 * current layout.
 */
package com.torrorio.android.torrorio.ui.views.obstruction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.R;

public class HMObstructionRightWarning extends HMObstructionWarning {
    private View baseView;
    private TextView distanceTextView;
    private TextView unitTextView;

    public HMObstructionRightWarning(Context context) {
        super(context);
    }

    public HMObstructionRightWarning(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HMObstructionRightWarning(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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
        // Skips the work when the small layout is already loaded, which is known by its non-null
        // tag.
        if (baseView == null || baseView.getTag() == null) {
            if (baseView != null) {
                removeView(baseView);
            }
            baseView = inflate(getContext(), R.layout.obstruction_warning_right, null);
            baseView.setTag("small");
            final LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
            addView(baseView, layoutParams);
            distanceTextView = findViewById(R.id.distance);
            unitTextView = findViewById(R.id.unit);
        }
    }

    @Override
    protected void loadMaximizedUI() {
        // Inflates the large layout only if nothing is loaded or the tagged small layout is
        // showing. The new child gets no tag.
        if (baseView == null || baseView.getTag() != null) {
            if (baseView != null) {
                removeView(baseView);
            }
            baseView = inflate(getContext(), R.layout.obstruction_warning_right_large, null);
            final LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
            addView(baseView, layoutParams);
            // The previous child is gone, so these lookups find the views of the large layout just
            // added.
            distanceTextView = findViewById(R.id.distance);
            unitTextView = findViewById(R.id.unit);
        }
    }
}
