package com.live.weather.forecast.chanel.radar.base;

/**
 * The base interface for all
 * view in the layer
 *
 */

public interface MvpView { }
