/*
 * Subclasses put their handling in onSafeClick; onClick is final, so the one-second throttle
 * cannot be bypassed.
 */
package com.live.weather.forecast.chanel.radar.weather;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores taps coming within a second of the last one it passed on, so a
 * double tap opens a screen only once.
 */
public abstract class SafeClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL_MS = 1000L;
    private long lastClickTime = 0L;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // A lastClickTime of 0 means no tap yet, so the first tap always passes; elapsedRealtime
        // is monotonic, so a wall-clock change cannot block taps.
        if (lastClickTime != 0L && now - lastClickTime < MIN_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onSafeClick(v);
    }

    public abstract void onSafeClick(View v);
}
