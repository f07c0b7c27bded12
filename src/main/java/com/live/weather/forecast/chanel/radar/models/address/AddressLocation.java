/*
 * address_components is public and starts as an empty list rather than null; formatted_address has
 * only a getter.
 */
package com.live.weather.forecast.chanel.radar.models.address;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One result of a reverse geocode: the full address text and its parts.
 */
public class AddressLocation implements Serializable {

    public ArrayList<Components> address_components = new ArrayList<>();
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
