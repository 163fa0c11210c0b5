/*
 * Draws a grey ring and then a coloured arc over it, sweeping clockwise from the top in proportion
 * to progress. Progress is clamped to 0..100, so -5 draws no arc and 150 draws a full ring. The
 * progress and colour setters redraw, and touch handling can be switched off.
 */
package com.garmevik.smartlock.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ring that shows progress from 0 to 100 as an arc over the circle.
 */
public class CircularSeekBar extends View {
    private static final int MAX = 100;

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mProgress = 0;
    private boolean mTouchEnabled = true;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 6 dp, scaled by screen density: on a 2.0 density screen that is 6 x 2.0 =
        // 12 px.
        float stroke = 6 * getResources().getDisplayMetrics().density;
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(stroke);
        mCirclePaint.setColor(Color.LTGRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setColor(Color.rgb(0x2e, 0x7d, 0x32));
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public void setCircleColor(int color) {
        mCirclePaint.setColor(color);
        invalidate();
    }

    public void setIsTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mTouchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = mCirclePaint.getStrokeWidth() / 2;
        // The oval is inset by half the stroke on each side, because strokes are centred on the
        // path and would otherwise be clipped at the view's edges.
        mRect.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawOval(mRect, mCirclePaint);
        // -90 degrees is the top of the circle; with progress 25 the sweep is 360 x 25 / 100 = 90
        // degrees, a quarter ring.
        canvas.drawArc(mRect, -90, 360f * mProgress / MAX, false, mProgressPaint);
    }
}
