/*
 * Holds the IP-location fields with getters only and no constructor, so the values come from
 * whatever maps the reply onto them, and are 0 or null otherwise.
 */
package com.live.weather.forecast.chanel.radar.models;

import java.io.Serializable;

/**
 * The IP-location reply: the city, country and coordinates found for the caller's address.
 */
public class LocationNetwork implements Serializable {

    private String city;
    private String country;
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
