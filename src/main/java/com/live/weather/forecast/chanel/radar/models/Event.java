/*
 * Single-value enum naming the event raised when the weather news status changes.
 */
package com.live.weather.forecast.chanel.radar.models;

public enum Event {

    WEATHER_NEWS_STATUS_CHANGED;

}
