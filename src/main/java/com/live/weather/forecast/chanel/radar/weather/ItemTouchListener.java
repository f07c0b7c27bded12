/*
 * Callback for a touch on a list item, given its view and position.
 */
package com.live.weather.forecast.chanel.radar.weather;

import android.view.View;

/**
 * A touch on a list item at the given position, reported before the item handles it.
 */
public interface ItemTouchListener {
    void onItemTouch(View view, int position);
}
