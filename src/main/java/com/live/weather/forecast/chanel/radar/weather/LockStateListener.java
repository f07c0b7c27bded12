/*
 * Callback that updates a screen's lock icon to the new lock state.
 */
package com.live.weather.forecast.chanel.radar.weather;

/**
 * The lock screen was switched on or off; source tells which screen switched it.
 */
public interface LockStateListener {
    void updateLockIcon(boolean isLocked, String source);
}
