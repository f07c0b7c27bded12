/*
 * Adds the measured and the felt temperature to the shared DataPoint fields.
 */
package com.live.weather.forecast.chanel.radar.models.weather;

/**
 * The weather now, temperatures in °F.
 */
public class Currently extends DataPoint {

    private double temperature;
    private double apparentTemperature;

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }
}
