/*
 * Adds only the hour's temperature to the shared DataPoint fields.
 */
package com.live.weather.forecast.chanel.radar.models.weather;

/**
 * One hour of the forecast, temperature in °F.
 */
public class DataHour extends DataPoint {

    private double temperature;

    public double getTemperature() {
        return temperature;
    }
}
