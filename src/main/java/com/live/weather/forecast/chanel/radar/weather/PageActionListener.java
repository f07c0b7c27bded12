/*
 * Callbacks that the lock screen page sends to whatever hosts it.
 */
package com.live.weather.forecast.chanel.radar.weather;

/**
 * Actions from the lock screen page: the unlock bar was slid to the end, or touched.
 */
public interface PageActionListener {
    void onUnlock();

    void onUnlockTouch();
}
