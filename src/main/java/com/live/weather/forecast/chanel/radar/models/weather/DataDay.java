/*
 * Adds sun times and the day's temperature range to the shared DataPoint fields; a day's getTime()
 * is what ForecastFragment passes on to load that day's detail.
 */
package com.live.weather.forecast.chanel.radar.models.weather;

/**
 * One day of the forecast: sunriseTime and sunsetTime in seconds, temperatures in °F.
 */
public class DataDay extends DataPoint {

    private long sunriseTime;
    private long sunsetTime;
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }
}
