/*
 * The common base of the current, hourly and daily entries, so adapters can read summary, icon,
 * wind and precipitation from any of them in the same way. Every field is private and has only a
 * getter, so the values come from the parsed reply; a number the reply leaves out reads as 0 and
 * text reads as null. uvIndex is kept as text, unlike the other measures, so callers must parse
 * it.
 */
package com.live.weather.forecast.chanel.radar.models.weather;

import java.io.Serializable;

/**
 * The fields the forecast gives the weather now, each hour and each day alike: time in seconds,
 * precipIntensity in in/h, dewPoint in °F, pressure in hPa, windSpeed in mph, windBearing in
 * degrees; humidity, cloudCover and precipProbability from 0 to 1.
 */
public class DataPoint implements Serializable {

    private long time;
    private String summary;
    private String icon;
    private double precipIntensity;
    private double precipProbability;
    private String precipType;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    /**
     * Whole degrees, while the other measures are doubles.
     */
    private int windBearing;
    private double cloudCover;
    private String uvIndex;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public int getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public String getUvIndex() {
        return uvIndex;
    }
}
