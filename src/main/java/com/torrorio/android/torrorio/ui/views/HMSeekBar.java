package com.torrorio.android.torrorio.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.torrorio.android.torrorio.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Wraps a SeekBar and draws its own tick marks and labels beneath it, mapping integer progress to
 * a value on either a linear or a logarithmic scale.
 */
public class HMSeekBar extends LinearLayout{
    public interface OnSeekBarChangeListener {
        void onProgressChanged(double val, boolean fromUser);
        void onStopTrackingTouch();
    }

    public enum Measurement { LINEAR, LOGARITHMIC };

    private OnSeekBarChangeListener listener;

    /**
     * In logarithmic mode each tick spans this many progress units, so the bar's max is (ticks -
     * 1) * 4.
     */
    private static final int SUBDIVISIONS_PER_TICK = 4;

    private final int SHORT_TICK_LENGTH_DP = 5;
    private final int LONG_TICK_LENGTH_DP = 9;
    /**
     * Used as raw pixels for both text size and label offset; it is not scaled by display density.
     */
    private final int LONG_TICK_TEXT_SIZE = 45;

    private SeekBar seekBar;
    private float shortTickLengthPx;
    private float longTickLengthPx;
    private double currentVal = 0;
    private double minVal = 0;
    private double maxVal = 100;
    private int tickCount = 10;
    private double stepSize = 1;
    private NumberFormat format;
    private String unit = "";
    private Measurement measurement = Measurement.LINEAR;

    private Paint tickMarkPaint;

    public HMSeekBar(Context context) {
        super(context);

        // ViewGroups default to skipping their own drawing; clearing the flag lets this view take
        // part in drawing like a normal view.
        setWillNotDraw(false);
        setupUI();
    }

    public HMSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWillNotDraw(false);
        setupUI();
    }

    public HMSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setWillNotDraw(false);
        setupUI();
    }

    /**
     * Inflates the UI and defaults the SeekBar's configuration.
     */
    private void setupUI() {
        Resources res = this.getResources();
        shortTickLengthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                SHORT_TICK_LENGTH_DP, res.getDisplayMetrics());
        longTickLengthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                LONG_TICK_LENGTH_DP, res.getDisplayMetrics());

        inflate(getContext(), R.layout.hud_seek_bar, this);
        seekBar = (SeekBar) findViewById(R.id.hud_seek_bar_seek);

        // Locale-dependent format, half-up, at most two decimals: 12.345 shows as "12.35" and 10.0
        // as "10".
        format = DecimalFormat.getInstance();
        format.setRoundingMode(RoundingMode.HALF_UP);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(2);

        tickMarkPaint = new Paint();
        tickMarkPaint.setStyle(Paint.Style.STROKE);
        tickMarkPaint.setAntiAlias(true);
        tickMarkPaint.setColor(ContextCompat.getColor(getContext(), R.color.secondary_text));
        tickMarkPaint.setStrokeWidth(3);

        invalidate();
    }

    /**
     *
     * Configure the tick marks. SeekBar progress is set to increment the associated value from
     * <code>minimumValue</code> to <code>maximumValue</code>.
     *
     * @param minimumValue Minimum value of the SeekBar.
     * @param maximumValue Maximum value of the SeekBar.
     * @param numberOfTicks Number of tick marks.
     * @param increment The amount that the value changes from one tick to the next.
     * @param unit Unit of measurement for display purposes. Used by the text displayed below
     *             tick marks.
     * @param rangeType If <code>LINEAR</code>, the change in value between two ticks is constant.
     *                  If <code>LOGARITHMIC</code> the change in value grows exponentially.
     */
    public void setupTickMarks(double minimumValue, double maximumValue,
                               int numberOfTicks, double increment,
                               String unit, Measurement rangeType) {

        if (rangeType == Measurement.LINEAR) {
            // Progress counts steps up from 0, not from minimumValue: max 100 with increment 5
            // gives 20 steps. The minimum is enforced only by clamping in setSeekBarValue.
            seekBar.setMax((int) Math.round(maximumValue/increment));
        } else {
            // For example, 5 ticks give a max of 16 progress units.
            seekBar.setMax((numberOfTicks - 1) * SUBDIVISIONS_PER_TICK);
        }

        minVal = minimumValue;
        maxVal = maximumValue;
        tickCount = numberOfTicks;
        stepSize = increment;
        this.unit = unit;
        measurement = rangeType;

        invalidate();
    }

    /**
     * Updates the minimum value a tick can hold.
     * @param minimumValue New minimum value.
     */
    public void updateMinimumValue(double minimumValue) {
        minVal = minimumValue;
        // currentVal is only updated by the progress callback, so this compares against the last
        // reported value. setSeekBarValue clamps it up to the new minimum.
        if (currentVal < minVal) {  // if current value belongs in a removed tick
            setSeekBarValue(currentVal);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children draw first, so tick marks are painted on top of the SeekBar wherever they
        // overlap.
        super.dispatchDraw(canvas);

        // Draw tick marks under seek bar's thumb drawable
        drawTickMarks(canvas);
    }

    /**
     * Sets the current value shown in the range.
     * @param value The numeric value.
     */
    public void setSeekBarValue(double value) {
        // Values below the minimum are raised to it before conversion.
        if (value < minVal) value = minVal;

        int progressVal;
        if (measurement == Measurement.LINEAR) {
            // The result is rounded to the nearest step: 37 with step 5 gives progress 7, which is
            // 35.
            progressVal = (int)Math.round(value/stepSize);
        } else { // measurement == Measurement.LOGARITHMIC
            // This is the inverse of logSeekProgressToValue, where 16 = 1 / 0.0625. Value 100
            // gives 16 * (2 - 1) + 4 = 20, and value 10 gives 4. The cast truncates rather than
            // rounds.
            progressVal = (int)(16 * (Math.log10(value) - 1) + 4);
        }
        seekBar.setProgress(progressVal);
    }

    /**
     * Sets the listener for changes to the SeekBar's progress value.
     */
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        // A null listener is ignored and the previous one stays in place. Until a listener is set,
        // progress changes are not converted and currentVal stays unchanged.
        if (listener != null) {
            this.listener = listener;
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar privateSeekBar, int progress, boolean fromUser) {
                    double val;
                    if (measurement == Measurement.LINEAR) {
                        val = linearSeekProgressToValue(progress, stepSize);
                    } else { // measurement == Measurement.LOGARITHMIC
                        val = logSeekProgressToValue(progress);
                    }
                    // Snapping applies on the log scale too: 10^1.0625 ≈ 11.55 with step 1 becomes
                    // 12.
                    val = roundValueToStep(val, stepSize);
                    currentVal = val;
                    HMSeekBar.this.listener.onProgressChanged(val, fromUser);

                    // Moves the thumb to the snapped position. If the progress changes, the
                    // callback fires again with fromUser false, so this does not recurse further.
                    if (fromUser) {
                        setSeekBarValue(val);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    HMSeekBar.this.listener.onStopTrackingTouch();
                }
            });
        }
    }

    /**
     * Draws tick marks below the SeekBar's thumb drawable.
     */
    private void drawTickMarks(Canvas canvas) {
        // Absolute coordinates of SeekBar
        int[] location = new int[2];
        seekBar.getLocationInWindow(location);

        // getX and getY are relative to this layout, which matches the canvas passed to
        // dispatchDraw.
        float startX = seekBar.getX() + seekBar.getPaddingLeft();
        float stopX = seekBar.getX() + seekBar.getWidth() - seekBar.getPaddingRight();
        float startY = seekBar.getY() + 3*seekBar.getHeight()/4f;

        // Spacing divides by tickCount - 1, so the first tick sits at startX and the last at stopX.
        // For example, 10 ticks over 900 px are 100 px apart, and the last one is at 900.
        float delX = (stopX - startX)/Math.max(1, tickCount - 1);
        for (int i = 0; i < tickCount; i++) {
            float xLoc = startX + i * delX;

            // Even indices draw short ticks. Odd indices draw long ticks with a value label.
            if (i % 2 == 0) {
                // Draw short tick
                canvas.drawLine(xLoc, startY, xLoc, startY + shortTickLengthPx, tickMarkPaint);
            } else {
                // Draw long tick
                canvas.drawLine(xLoc, startY, xLoc, startY + longTickLengthPx, tickMarkPaint);
                drawText(canvas, i, xLoc, startY + longTickLengthPx);
            }
        }
    }

    /**
     * Draw the value represented by the tick below the tick mark.
     * @param loopCount The tick's number in a sequence of ticks.
     */
    private void drawText(Canvas canvas, int loopCount, float x, float y) {
        double val;
        if (measurement == Measurement.LINEAR) {
            // For example, max 100 with 11 ticks labels tick 3 as 30.
            val = loopCount * (maxVal/(tickCount-1));
        } else { // measurement == Measurement.LOGARITHMIC
            // Uses the same progress position the tick represents, i * 4.
            val = logSeekProgressToValue(loopCount * SUBDIVISIONS_PER_TICK);
        }
        val = roundValueToStep(val, stepSize);

        String text = format.format(val);
        text = text + unit;

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.secondary_text));
        textPaint.setTextSize(LONG_TICK_TEXT_SIZE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Get height of text
        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        // The baseline is 1.5 text sizes below the end of the long tick.
        canvas.drawText(text, x, y + 1.5f * LONG_TICK_TEXT_SIZE, textPaint);
    }

    /**
     *
     * @param val The current value.
     * @param step The size of the step between tick marks.
     * @return The closest real number value to <code>val</code> that is a multiple of
     * <code>step</code>.
     */
    private double roundValueToStep(double val, double step) {
        // For example, 7.4 with step 2 gives round(3.7) = 4, then 4 * 2 = 8.
        return Math.round(val/step) * step;
    }

    /**
     * Converts a seek bar progress value into a real number value in the linear range starting
     * at 0 and increasing by the amount in <code>stepSize</code>
     * @param stepSize The amount to change the value between ticks.
     */
    private double linearSeekProgressToValue(double seekBarProgress, double stepSize) {
        return seekBarProgress * stepSize;
    }

    /**
     * Converts a seek bar progress value into a real number value in the logarithmic range
     * starting at 10 and growing exponentially.
     * @return Value along logarithmic range.
     */
    private double logSeekProgressToValue(double seekBarProgress) {
        // Progress up to 4, the first tick, reads as 10. Beyond that, each unit multiplies the
        // value by 10^0.0625 ≈ 1.155, or 16 units per decade. Progress 20 gives 100.
        return (seekBarProgress <= SUBDIVISIONS_PER_TICK)
                ? 10
                : Math.pow(10, 0.0625 * (seekBarProgress - 4) + 1);
    }
}
