/*
 * A registered screen gets one call for each temperatureRefresher.refresh.
 */
package com.live.weather.forecast.chanel.radar.weather.callback.alert;

/**
 * Told through WeatherAdHolder.temperatureRefresher when the temperature unit changes, so shown
 * temperatures are redrawn.
 */
public interface TemperatureUnitListener {
    void onTemperatureUnitChanged();
}
