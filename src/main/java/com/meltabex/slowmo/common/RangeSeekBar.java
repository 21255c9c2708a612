/*
 * Custom view that draws a track, a band with a thumb at each end of the selection, and a position
 * line. Values are held as doubles and map linearly to x through valueToX and xToValue. Both ends
 * are inset by a thumb radius, so thumbs at the limits are drawn in full. Every setter and drag
 * keeps absoluteMin <= selectedMin <= selectedMax <= absoluteMax. The marker only has to stay
 * within the absolute range.
 */
package com.meltabex.slowmo.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Horizontal bar over an absolute range (the video length in ms) with two thumbs bounding the
 * stretch to slow down or speed up, and a play position marker. Values are kept as doubles and
 * handed out as T (Integer when the range was given as Integers, Double otherwise). Touch drags
 * the nearest of min thumb, max thumb or marker and reports to the listener; setters do not.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Called while the user drags; pos is the marker, which follows a dragged thumb.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue, T pos);
    }

    /**
     * Which target a touch is dragging. It is NONE between gestures, so a move without a preceding
     * down does nothing.
     */
    private static final int NONE = 0;
    private static final int MIN = 1;
    private static final int MAX = 2;
    private static final int POS = 3;

    private static final int BAR_COLOR = Color.GRAY;
    /**
     * Band color for a slow stretch. setIsSlowEffect(false) switches the band to FAST_COLOR.
     */
    private static final int SLOW_COLOR = 0xFF2196F3;
    private static final int FAST_COLOR = 0xFFFF9800;
    private static final int THUMB_COLOR = Color.WHITE;
    private static final int MARKER_COLOR = Color.RED;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * thumbRadius is 10 dp in pixels. It sets the thumb size, the inset at both ends, the marker
     * height and, with 8 dp more, the measured height.
     */
    private final float density;
    private final float thumbRadius;

    /**
     * Only its runtime class is used, by toT, to pick Integer or Double results.
     */
    private Number absoluteMinValue = 0;
    /**
     * These defaults, 0 to 100, apply until setRangeValues is called.
     */
    private double absoluteMin = 0;
    private double absoluteMax = 100;
    private double selectedMin = 0;
    private double selectedMax = 100;
    private double selectedPos = 0;
    private boolean slowEffect = true;
    private int dragged = NONE;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
    }

    /**
     * Resets the selection to the whole range. A max below min collapses the range to min alone,
     * so (5, 2) gives 5 to 5.
     */
    public void setRangeValues(T min, T max) {
        absoluteMinValue = min;
        absoluteMin = min.doubleValue();
        absoluteMax = Math.max(absoluteMin, max.doubleValue());
        selectedMin = absoluteMin;
        selectedMax = absoluteMax;
        // The marker keeps its place when it still fits, so a play position survives a new range.
        selectedPos = clamp(selectedPos, absoluteMin, absoluteMax);
        invalidate();
    }

    public T getAbsoluteMaxValue() {
        return toT(absoluteMax);
    }

    public T getSelectedMinValue() {
        return toT(selectedMin);
    }

    /**
     * Clamped between absoluteMin and the current max, so order matters when moving the range up.
     * With max at 100, setting min to 150 stores 100, so set max first.
     */
    public void setSelectedMinValue(T value) {
        selectedMin = clamp(value.doubleValue(), absoluteMin, selectedMax);
        invalidate();
    }

    public T getSelectedMaxValue() {
        return toT(selectedMax);
    }

    public void setSelectedMaxValue(T value) {
        selectedMax = clamp(value.doubleValue(), selectedMin, absoluteMax);
        invalidate();
    }

    public T getSelectedPosValue() {
        return toT(selectedPos);
    }

    public void setSelectedPosValue(T value) {
        selectedPos = clamp(value.doubleValue(), absoluteMin, absoluteMax);
        invalidate();
    }

    public void setIsSlowEffect(boolean slowEffect) {
        this.slowEffect = slowEffect;
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * The height asks for two thumb radii plus 8 dp, which is 28 px at density 1. The width takes
     * what the parent offers, falling back to the suggested minimum.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (thumbRadius * 2 + 8 * density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float left = valueToX(absoluteMin);
        float right = valueToX(absoluteMax);
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);
        float posX = valueToX(selectedPos);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BAR_COLOR);
        // A 4 dp track covers the whole range, then an 8 dp band over the selection is painted on
        // top of it.
        canvas.drawRect(left, cy - 2 * density, right, cy + 2 * density, paint);
        paint.setColor(slowEffect ? SLOW_COLOR : FAST_COLOR);
        canvas.drawRect(minX, cy - 4 * density, maxX, cy + 4 * density, paint);

        // Thumbs are drawn after the band and the marker last, so the marker line stays visible
        // over a thumb at the same x.
        paint.setColor(THUMB_COLOR);
        canvas.drawCircle(minX, cy, thumbRadius, paint);
        canvas.drawCircle(maxX, cy, thumbRadius, paint);

        paint.setColor(MARKER_COLOR);
        paint.setStrokeWidth(2 * density);
        canvas.drawLine(posX, cy - thumbRadius, posX, cy + thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false on down, so it takes no part of the gesture.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The target is fixed at down for the whole gesture. Dragging past the other thumb
                // only presses against it, because of the clamps in drag.
                dragged = nearest(x);
                setPressed(true);
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a scrolling parent from stealing the horizontal drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // The down itself moves the chosen target to the finger, so a plain tap makes it
                // jump there and notifies the listener.
                drag(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                drag(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing dragged makes later moves do nothing until the next down.
                dragged = NONE;
                setPressed(false);
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Picks the target nearest to x; thumbs win ties with the marker, and coinciding thumbs are
     * split by the side of the touch.
     */
    private int nearest(float x) {
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);
        float minDist = Math.abs(x - minX);
        float maxDist = Math.abs(x - maxX);
        float posDist = Math.abs(x - valueToX(selectedPos));
        int thumb;
        // With both thumbs at x 50, a touch at 40 picks MIN and a touch at 60 picks MAX, so either
        // one can be pulled out of the pair.
        if (minDist < maxDist || (minDist == maxDist && x < minX)) {
            thumb = MIN;
        } else {
            thumb = MAX;
        }
        // The marker wins only when strictly closer than the nearer thumb. Distances of 12 to min,
        // 30 to max and 12 to the marker pick MIN.
        return posDist < Math.min(minDist, maxDist) ? POS : thumb;
    }

    private void drag(float x) {
        double value = xToValue(x);
        if (dragged == MIN) {
            selectedMin = clamp(value, absoluteMin, selectedMax);
            // The marker follows the dragged thumb, and the listener receives that value as pos.
            selectedPos = selectedMin;
        } else if (dragged == MAX) {
            selectedMax = clamp(value, selectedMin, absoluteMax);
            selectedPos = selectedMax;
        } else if (dragged == POS) {
            // Unlike the thumbs, the marker can be dragged outside the selection, anywhere in the
            // full range.
            selectedPos = clamp(value, absoluteMin, absoluteMax);
        } else {
            return;
        }
        invalidate();
        // Only drags reach the listener. Each call carries all three values, already converted by
        // toT.
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(),
                    getSelectedMaxValue(), getSelectedPosValue());
        }
    }

    private float valueToX(double value) {
        double span = absoluteMax - absoluteMin;
        // A zero span maps every value to the left inset instead of dividing by zero. For a range
        // of 0 to 1000 on a 220 px view with radius 10, the value 500 gives 10 + 0.5 * 200 = 110.
        double normalized = span <= 0 ? 0 : (value - absoluteMin) / span;
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double xToValue(float x) {
        float width = getWidth() - 2 * thumbRadius;
        // x is clamped to the track before scaling, so a finger past either end gives absoluteMin
        // or absoluteMax. With the numbers above, x 60 gives (60 - 10) / 200 = 0.25, which is 250.
        double normalized = width <= 0 ? 0 : clamp((x - thumbRadius) / width, 0, 1);
        return absoluteMin + normalized * (absoluteMax - absoluteMin);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * For an Integer range the value is rounded to the nearest int, so 249.6 becomes 250 and
     * listeners never see fractions.
     */
    @SuppressWarnings("unchecked")
    private T toT(double value) {
        if (absoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        }
        return (T) Double.valueOf(value);
    }
}
