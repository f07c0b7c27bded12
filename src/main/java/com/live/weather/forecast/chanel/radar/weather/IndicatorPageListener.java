package com.live.weather.forecast.chanel.radar.weather;

import android.support.v4.view.ViewPager;

/**
 * A page indicator follows its ViewPager through the pager's page callbacks.
 */
public interface IndicatorPageListener extends ViewPager.OnPageChangeListener {
}
