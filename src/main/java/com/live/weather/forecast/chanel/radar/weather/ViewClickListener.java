/*
 * Callback for a tap on a single view, with a checked flag.
 */
package com.live.weather.forecast.chanel.radar.weather;

import android.view.View;

/**
 * A tap that reports no position, only the tapped view.
 */
public interface ViewClickListener {
    void onItemClick(View view, boolean isChecked);
}
