package com.live.weather.forecast.chanel.radar.weather;

import android.view.View;

/**
 * A tap that reports no position, only the tapped view.
 */
public interface ItemClickListener2 {
    void onItemClick(View view, boolean isChecked);
}
