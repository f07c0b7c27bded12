package com.live.weather.forecast.chanel.radar.models.weather;

import java.io.Serializable;

/**
 * One hour of the forecast, in the units of Currently.
 */
public class DataHour implements Serializable {

    private long time;
    private String summary;
    private String icon;
    private double precipProbability;
    private String precipType;
    private double temperature;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getTemperature() {
        return temperature;
    }
}
