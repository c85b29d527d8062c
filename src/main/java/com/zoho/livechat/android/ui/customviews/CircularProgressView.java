package com.zoho.livechat.android.ui.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import ui.UiUtils;

/**
 * A ring showing a transfer's progress (0-100), or a turning arc while the progress is unknown.
 */
public class CircularProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;
    private float startAngle;
    private ValueAnimator spinner;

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
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setIndeterminate(boolean indeterminate) {
        if (indeterminate && spinner == null) {
            spinner = ValueAnimator.ofFloat(0f, 360f);
            spinner.setDuration(1000);
            spinner.setRepeatCount(ValueAnimator.INFINITE);
            spinner.setInterpolator(new LinearInterpolator());
            spinner.addUpdateListener(animation -> {
                startAngle = (float) animation.getAnimatedValue();
                invalidate();
            });
            spinner.start();
        } else if (!indeterminate) {
            stopIndeterminateAnimation();
        }
    }

    public boolean isIndeterminate() {
        return spinner != null;
    }

    public boolean h() {
        return isIndeterminate();
    }

    /** Stops the turning arc; the ring then shows the progress from 0. */
    public void stopIndeterminateAnimation() {
        if (spinner != null) {
            spinner.cancel();
            spinner = null;
        }
        startAngle = 0;
        progress = 0;
        invalidate();
    }

    public void k() {
        stopIndeterminateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (spinner != null) {
            spinner.cancel();
            spinner = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (spinner != null) {
            canvas.drawArc(bounds, startAngle - 90, 90, false, paint);
        } else {
            canvas.drawArc(bounds, -90, progress * 3.6f, false, paint);
        }
    }
}
