/*
 * Callback for a tapped list row, with its position and a checked flag.
 */
package com.live.weather.forecast.chanel.radar.weather;

import android.view.View;

/**
 * A tap on a list row: the tapped view and the row's position.
 */
public interface ItemClickListener {
    void onItemClick(View view, int position, boolean isChecked);
}
