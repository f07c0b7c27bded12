/*
 * A registered screen gets one call for each distanceRefresher.refresh.
 */
package com.live.weather.forecast.chanel.radar.weather.callback.page;

/**
 * Told through WeatherAdHolder.distanceRefresher when the distance unit changes, so shown
 * distances and speeds are redrawn.
 */
public interface DistanceUnitListener {
    void onDistanceUnitChanged();
}
