/*
 * Serializable address entry with an id, country, city, formatted text and a Geometry, plus two
 * flags, isAdView and isCurrentAddress, that both start false.
 */
package com.live.weather.forecast.chanel.radar.models.location;

import java.io.Serializable;

public class Address implements Serializable {

    private int id;
    private boolean isAdView = false;

    public boolean isCurrentAddress = false;

    public String country = "";
    public String city = "";
    private String formatted_address;
    /**
     * Stays null until setGeometry is called, so a caller must check it before reading coordinates
     * from it.
     */
    private Geometry geometry;

    public Address() {
    }

    /**
     * Sets only the text and the isAdView flag; id stays 0, country and city stay empty, and
     * geometry stays null.
     */
    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean isAdView) {
        this.isAdView = isAdView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
