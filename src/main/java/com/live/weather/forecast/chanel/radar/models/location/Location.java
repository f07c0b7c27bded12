/*
 * An immutable pair with latitude first in the constructor; ForecastFragment reads both to open
 * the one-day screen.
 */
package com.live.weather.forecast.chanel.radar.models.location;

import java.io.Serializable;

/**
 * A point in degrees, as a geocode reply gives it under geometry.location.
 */
public class Location implements Serializable {

    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
