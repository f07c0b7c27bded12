/*
 * Everything is drawn in onDraw from the view's current size, its padding and two numbers, max and
 * progress. The setters clamp those numbers and then call invalidate. The full track is drawn
 * first, the travelled arc on top of it, and then a filled dot at the arc's end.
 */
package com.live.weather.forecast.chanel.radar.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sun's path: a half circle from sunrise on the left to sunset on the right. The part already
 * travelled is drawn solid and a sun marker sits at the progress point, e.g. progress 50 of 100
 * puts the sun at the top.
 */
public class CircularSeekBar extends View {
    private static final int TRACK_COLOR = 0x66FFFFFF;
    private static final int SUN_COLOR = Color.parseColor("#ead709");

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    /**
     * Six dp; the arc is inset by this on every side so the dot is never clipped at the ends or at
     * the top.
     */
    private final float sunRadius;
    private int max = 100;
    private int progress = 0;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        sunRadius = 6 * density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(1.5f * density);
        trackPaint.setColor(TRACK_COLOR);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(2 * density);
        progressPaint.setColor(SUN_COLOR);
        sunPaint.setStyle(Paint.Style.FILL);
        sunPaint.setColor(SUN_COLOR);
    }

    public void setMax(int max) {
        // Max is kept at 1 or more so onDraw never divides by zero, and progress is lowered if it
        // now exceeds max.
        this.max = Math.max(max, 1);
        this.progress = Math.min(progress, this.max);
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamped to 0..max: with max 100, 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft() + sunRadius;
        float right = getWidth() - getPaddingRight() - sunRadius;
        float top = getPaddingTop() + sunRadius;
        float bottom = getHeight() - getPaddingBottom() - sunRadius;
        // The half circle stands on the bottom edge, as wide as fits both width and height.
        float radius = Math.min((right - left) / 2f, bottom - top);
        if (radius <= 0) {
            return;
        }
        float cx = (left + right) / 2f;
        arcBounds.set(cx - radius, bottom - radius, cx + radius, bottom + radius);
        // Angles run clockwise from 3 o'clock, so 180 is sunrise on the left and 270 the top.
        float sweep = 180f * progress / max;
        canvas.drawArc(arcBounds, 180f, 180f, false, trackPaint);
        canvas.drawArc(arcBounds, 180f, sweep, false, progressPaint);
        double angle = Math.toRadians(180f + sweep);
        float sunX = cx + (float) (radius * Math.cos(angle));
        // Sine is negative between 180 and 360 degrees, so the dot rises above the bottom edge; at
        // 270 it is one radius up.
        float sunY = bottom + (float) (radius * Math.sin(angle));
        canvas.drawCircle(sunX, sunY, sunRadius, sunPaint);
    }
}
