/*
 * The animation is driven from onDraw alone: the first draw fixes startTime, each draw works out
 * scale and pivot from the elapsed time, and postInvalidateOnAnimation asks for the next frame.
 * There is no timer or animator, so the effect stops while there is no drawable, and when drawing
 * starts again it resumes from the same startTime, at whatever phase the elapsed time gives.
 */
package com.live.weather.forecast.chanel.radar.weather.kenburnsview;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture slowly zooms in while drifting from left to right, then zooms back
 * out, over and over (the Ken Burns effect). It redraws itself only while it has a picture.
 */
public class KenBurnsView extends ImageView {
    /**
     * One zoom in, or one zoom out, takes this long.
     */
    private static final long HALF_CYCLE_MS = 15000L;
    private static final float MAX_SCALE = 1.2f;
    private long startTime = -1L;

    public KenBurnsView(Context context) {
        super(context);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KenBurnsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        if (startTime < 0) {
            startTime = now;
        }
        // 0 to 1 while zooming in, then back down to 0 while zooming out.
        float phase = ((now - startTime) % (2 * HALF_CYCLE_MS)) / (float) HALF_CYCLE_MS;
        float fraction = phase <= 1f ? phase : 2f - phase;
        float scale = 1f + (MAX_SCALE - 1f) * fraction;
        // Scaling about a pivot that moves from 30% to 70% of the width pans the picture too.
        float pivotX = getWidth() * (0.3f + 0.4f * fraction);
        // save and restoreToCount keep the scale to the picture alone, so anything drawn after
        // this onDraw is not scaled.
        int saved = canvas.save();
        canvas.scale(scale, scale, pivotX, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
        if (getDrawable() != null) {
            postInvalidateOnAnimation();
        }
    }
}
