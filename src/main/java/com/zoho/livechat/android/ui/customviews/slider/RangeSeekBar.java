/*
 * Keeps a tick array plus two tick indices, left and right, and maps them to and from pixels.
 * tickX spreads the ticks evenly across the width less one thumb, so a thumb on an end tick stays
 * inside the view. Touch maps the finger's x back to the nearest index. On the down event it picks
 * the nearer thumb, keeps a minimum gap of minGap ticks between thumbs, and calls the listener
 * only when an index actually moved. An optional label band above the track adds to the measured
 * height.
 */
package com.zoho.livechat.android.ui.customviews.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import ui.UiUtils;

/**
 * A slider over a list of values (its tick marks), with one thumb (mode 1) or two (mode 2, a
 * range). The chosen values are the tick texts under the thumbs.
 */
public class RangeSeekBar extends View {

    /** Hears the chosen values change under the visitor's finger. */
    public interface RangeChangeListener {
        /**
         * Receives getValues(): one text in single mode, two in range mode.
         */
        void onRangeChanged(ArrayList<String> values);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private String[] ticks = new String[0];
    private int mode = 1;
    private int minGap;
    private boolean showIndicator;
    private int indicatorColor = Color.DKGRAY, trackColor = Color.LTGRAY, selectedColor = Color.DKGRAY;
    private int dotColor = Color.GRAY, dotColorLight = Color.WHITE;
    private int progressHeight = UiUtils.dpToPx(4);
    private Drawable thumb;
    /**
     * These are indices into ticks, not pixels. Touch handling keeps left <= right in range mode.
     */
    private int left, right;
    /**
     * Fixed on ACTION_DOWN and kept for the rest of the gesture's move events.
     */
    private boolean draggingRight;
    private RangeChangeListener listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(UiUtils.dpToPx(12));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** 1 for one thumb, 2 for a range. */
    public void setSeekBarMode(int mode) {
        this.mode = mode;
        // Range mode puts the right thumb on the last tick (0 when there are no ticks); single
        // mode collapses it onto left.
        right = mode == 2 ? Math.max(0, ticks.length - 1) : left;
        invalidate();
    }

    /** The values to choose from; the thumbs go back to the ends when their number changes. */
    public void setTickMarkTextArray(String[] texts) {
        // Only a change in length resets the thumbs. Same-length texts keep the indices, which
        // stay valid.
        if (texts.length != ticks.length) {
            left = 0;
            right = mode == 2 ? Math.max(0, texts.length - 1) : 0;
        }
        ticks = texts;
        invalidate();
    }

    /** The fewest ticks a range keeps between its thumbs. */
    public void setRangeInterval(float interval) {
        // Truncates the value: 2.7 becomes a gap of 2 ticks.
        minGap = (int) interval;
    }

    /** 1 shows the chosen value above each thumb. */
    public void setIndicatorShowMode(int showMode) {
        showIndicator = showMode == 1;
        invalidate();
    }

    public void setIndicatorBackgroundColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    /** The track's colour and the chosen part's colour. */
    public void setProgressColor(int trackColor, int selectedColor) {
        this.trackColor = trackColor;
        this.selectedColor = selectedColor;
        invalidate();
    }

    /** The tick dots outside the chosen part. */
    public void setDotColor(int color) {
        dotColor = color;
        invalidate();
    }

    /** The tick dots inside the chosen part. */
    public void setDotColorLight(int color) {
        dotColorLight = color;
        invalidate();
    }

    public void setProgressHeight(int height) {
        progressHeight = height;
        invalidate();
    }

    public void setThumbDrawable(Drawable drawable) {
        thumb = drawable;
        requestLayout();
    }

    public void setOnRangeChangeListener(RangeChangeListener listener) {
        this.listener = listener;
    }

    /** The tick texts under the thumbs: one value, or the range's two. */
    public ArrayList<String> getValues() {
        ArrayList<String> values = new ArrayList<>();
        if (ticks.length > 0) {
            values.add(ticks[left]);
            if (mode == 2) {
                values.add(ticks[right]);
            }
        }
        return values;
    }

    private int thumbSize() {
        // Falls back to 20dp when there is no drawable or it reports no intrinsic width.
        return thumb != null && thumb.getIntrinsicWidth() > 0 ? thumb.getIntrinsicWidth() : UiUtils.dpToPx(20);
    }

    private int indicatorHeight() {
        return showIndicator ? UiUtils.dpToPx(28) : 0;
    }

    private float tickX(int index) {
        // For width 220, a 20px thumb and 5 ticks: start is 10, width is 200, and index 2 lands at
        // 10+200*2/4 = 110.
        float start = thumbSize() / 2f, width = getWidth() - thumbSize();
        return ticks.length < 2 ? start : start + width * index / (ticks.length - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is the label band, plus the thumb, plus 4dp; the width takes the default
        // rule.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(indicatorHeight() + thumbSize() + UiUtils.dpToPx(4), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (ticks.length == 0) {
            return;
        }
        // The track's centre line: below the label band, at half the thumb's height.
        float y = indicatorHeight() + thumbSize() / 2f;
        // Single mode highlights from the first tick up to the thumb; range mode highlights
        // between the two thumbs.
        float from = tickX(mode == 2 ? left : 0), to = tickX(mode == 2 ? right : left);
        paint.setColor(trackColor);
        rect.set(tickX(0), y - progressHeight / 2f, tickX(ticks.length - 1), y + progressHeight / 2f);
        canvas.drawRoundRect(rect, progressHeight / 2f, progressHeight / 2f, paint);
        paint.setColor(selectedColor);
        rect.set(from, y - progressHeight / 2f, to, y + progressHeight / 2f);
        canvas.drawRect(rect, paint);
        for (int i = 0; i < ticks.length; i++) {
            // Dots are coloured by pixel position, so a dot under either end of the highlighted
            // part counts as inside it.
            paint.setColor(tickX(i) >= from && tickX(i) <= to ? dotColorLight : dotColor);
            canvas.drawCircle(tickX(i), y, progressHeight / 4f, paint);
        }
        // The right thumb is drawn after the left, so it is on top when both thumbs share a tick.
        drawThumb(canvas, left, y);
        if (mode == 2) {
            drawThumb(canvas, right, y);
        }
    }

    private void drawThumb(Canvas canvas, int index, float y) {
        float x = tickX(index);
        int half = thumbSize() / 2;
        if (thumb != null) {
            thumb.setBounds((int) x - half, (int) y - half, (int) x + half, (int) y + half);
            thumb.draw(canvas);
        } else {
            paint.setColor(selectedColor);
            canvas.drawCircle(x, y, half, paint);
        }
        if (showIndicator) {
            // Half the text width plus 6dp, so the bubble pads the text by 6dp on each side.
            float textWidth = paint.measureText(ticks[index]) / 2 + UiUtils.dpToPx(6);
            paint.setColor(indicatorColor);
            // The bubble runs from the top of the view to 4dp above the bottom of the label band,
            // leaving a gap above the thumb.
            rect.set(x - textWidth, 0, x + textWidth, indicatorHeight() - UiUtils.dpToPx(4));
            canvas.drawRoundRect(rect, UiUtils.dpToPx(4), UiUtils.dpToPx(4), paint);
            paint.setColor(Color.WHITE);
            // Because ascent is negative, subtracting half of (descent+ascent) from centerY
            // centres the text vertically. The CENTER alignment set in the constructor centres it
            // on x.
            canvas.drawText(ticks[index], x, rect.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the down event means the rest of the gesture is not delivered here.
        if (ticks.length == 0 || !isEnabled()) {
            return false;
        }
        float span = getWidth() - thumbSize();
        // This is the inverse of tickX, rounded to the nearest tick. For width 220, thumb 20, 5
        // ticks and x=80: 70/200*4 = 1.4, giving index 1.
        int index = ticks.length < 2 || span <= 0 ? 0
                : Math.round((event.getX() - thumbSize() / 2f) / span * (ticks.length - 1));
        // Clamps touches past either end to the first or last tick.
        index = Math.max(0, Math.min(ticks.length - 1, index));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Keeps a scrolling parent from taking over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            // The nearer thumb is chosen. On a tie, including both thumbs on one tick, the left
            // thumb moves.
            draggingRight = mode == 2 && Math.abs(index - right) < Math.abs(index - left);
        }
        int oldLeft = left, oldRight = right;
        if (mode == 1) {
            left = right = index;
        } else if (draggingRight) {
            // Keeps right at least minGap past left, capped at the last tick. With left 1, minGap
            // 2 and index 2: max(2, min(3, last)) = 3.
            right = Math.max(index, Math.min(left + minGap, ticks.length - 1));
        } else {
            // Keeps left at least minGap before right, not below 0. With right 3, minGap 2 and
            // index 2: min(2, 1) = 1.
            left = Math.min(index, Math.max(right - minGap, 0));
        }
        // Moving within one tick changes no index, so the listener is not called again.
        if ((left != oldLeft || right != oldRight) && listener != null) {
            listener.onRangeChanged(getValues());
        }
        invalidate();
        return true;
    }
}
