/*
 * Holds a minimum and a maximum temperature as ints, both set by the constructor.
 */
package com.live.weather.forecast.chanel.radar.models.radar;

public class RadarModel {

    public int minTemperature = 0;
    public int maxTemperature = 0;

    public RadarModel(int minTemperature, int maxTemperature) {
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }
}
