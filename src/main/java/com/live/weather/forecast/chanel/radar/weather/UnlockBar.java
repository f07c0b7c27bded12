/*
 * A SeekBar used as a slide-to-unlock control. init sets a 0 to 100 range and a listener that, on
 * release, puts the thumb back at 0 and calls the OnUnlockListener only if the thumb had reached
 * the maximum. onTouchEvent uses isOnThumb's hit test to refuse drags that start away from the
 * thumb. Without init there is no seek listener, so the unlock listener is never called.
 */
package com.live.weather.forecast.chanel.radar.weather;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Slide to unlock: the thumb starts at the left; dragging it to the right end and letting go
 * fires the unlock listener. Let go anywhere short of the end, the thumb returns to the start.
 */
public class UnlockBar extends SeekBar {
    private OnUnlockListener unlockListener;

    public UnlockBar(Context context) {
        super(context);
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnlockBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init() {
        setMax(100);
        setProgress(0);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The progress is read before the reset below; after setProgress(0) this check
                // would always be false.
                boolean atEnd = seekBar.getProgress() >= seekBar.getMax();
                seekBar.setProgress(0);
                // A null listener is allowed; the thumb still snaps back.
                if (atEnd && unlockListener != null) {
                    unlockListener.onUnlock();
                }
            }
        });
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.unlockListener = listener;
    }

    /**
     * A drag starts only on or next to the thumb, so a tap further along the bar cannot jump the
     * thumb to the end. Such a touch is left to the parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !isOnThumb(event.getX())) {
            // Returning false on ACTION_DOWN means the rest of that gesture is not delivered to
            // this view.
            return false;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The thumb is drawn shifted by the left padding less the thumb offset; a thumb width on each
     * side is allowed for the finger.
     */
    private boolean isOnThumb(float x) {
        Drawable thumb = getThumb();
        if (thumb == null) {
            // With no thumb drawable there is nothing to hit-test, so any touch may start a drag.
            return true;
        }
        Rect bounds = thumb.getBounds();
        float shift = getPaddingLeft() - getThumbOffset();
        // Example: thumb bounds 0 to 40, left padding 20 and thumb offset 20 give a shift of 0, so
        // x from -40 to 80 counts as on the thumb.
        return x >= shift + bounds.left - bounds.width() && x <= shift + bounds.right + bounds.width();
    }

    public interface OnUnlockListener {
        void onUnlock();
    }
}
