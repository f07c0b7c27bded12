package com.live.weather.forecast.chanel.radar.base;

/**
 * The base view interface for all views of the layers
 */

public interface BaseView extends MvpView {}
