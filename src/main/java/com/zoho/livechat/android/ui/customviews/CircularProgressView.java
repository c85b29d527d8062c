/*
 * Draws a single-colour ring arc that starts at the top. It shows either a sweep that grows with
 * the progress or a 90-degree arc whose start angle follows the uptime clock. The setters only
 * store state and call invalidate(); onDraw reads that state. While indeterminate, each frame
 * requests the next one. Leaving indeterminate mode always resets the progress to 0.
 */
package com.zoho.livechat.android.ui.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import ui.UiUtils;

/**
 * A ring showing a transfer's progress (0-100), or a turning arc while the progress is unknown.
 */
public class CircularProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;
    private boolean indeterminate;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(UiUtils.dpToPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamps the value to 0-100, so 150 draws as a full ring and -5 as an empty one.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /** Indeterminate: a quarter arc turning once a second, redrawn while shown. */
    public void setIndeterminate(boolean indeterminate) {
        if (indeterminate) {
            this.indeterminate = true;
            invalidate();
        } else {
            // Turning indeterminate off goes through the stop path, so the progress is also reset
            // to 0 here.
            stopIndeterminateAnimation();
        }
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public boolean h() {
        return isIndeterminate();
    }

    /** Stops the turning arc; the ring then shows the progress from 0. */
    public void stopIndeterminateAnimation() {
        indeterminate = false;
        progress = 0;
        invalidate();
    }

    public void k() {
        stopIndeterminateAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke straddles the arc's path, so insetting by the stroke width keeps the
        // round-capped stroke from being clipped at the view's edges.
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (indeterminate) {
            // The uptime modulo 1000 gives 0-999 ms, and times 0.36 that is 0-359.64 degrees,
            // offset by -90 to start at the top. At 250 ms the arc starts at 0 degrees, the 3
            // o'clock position.
            canvas.drawArc(bounds, SystemClock.uptimeMillis() % 1000 * 0.36f - 90, 90, false, paint);
            // Schedules the next frame only while this branch runs, so the animation ends once the
            // flag is cleared.
            postInvalidateOnAnimation();
        } else {
            // 3.6 degrees per percent, drawn clockwise from the top: 25 sweeps 90 degrees.
            canvas.drawArc(bounds, -90, progress * 3.6f, false, paint);
        }
    }
}
