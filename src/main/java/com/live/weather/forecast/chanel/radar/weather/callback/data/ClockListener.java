/*
 * One object may serve both paths, registered with timeFormatRefresher and also set as
 * clockUpdater.
 */
package com.live.weather.forecast.chanel.radar.weather.callback.data;

/**
 * onTimeFormatChanged comes through WeatherAdHolder.timeFormatRefresher when the 12/24-hour setting
 * changes; updateTime comes on every clock tick (WeatherAdHolder.clockUpdater).
 */
public interface ClockListener {
    void onTimeFormatChanged();

    void updateTime();
}
