package com.live.weather.forecast.chanel.radar.res;

import com.live.weather.forecast.chanel.radar.R;

/**
 * Styleable arrays read by the custom views. aapt orders an array by attribute id, framework
 * attributes first, so CirclePageIndicator's indices are: 0 orientation, 1 background,
 * 2 centered, 3 fillColor, 4 pageColor, 5 radius, 6 snap, 7 strokeColor, 8 strokeWidth.
 */
public final class StyleableIds {
    public static final int[] CirclePageIndicator = R.styleable.CirclePageIndicator;

    private StyleableIds() {
    }
}
