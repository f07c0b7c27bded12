package com.live.weather.forecast.chanel.radar.base;

/**
 *  An interface to define the {@link android.widget.FrameLayout} which want to bind to
 *  an {@link android.app.Activity} object
 *
 */

public interface ActivityBoundView extends BaseView{
}
