/*
 * Serializable wrapper around a list of AddressLocation results; results stays null until
 * setResults assigns it, and the getter hands back that same list.
 */
package com.live.weather.forecast.chanel.radar.models.address;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentLocation implements Serializable {

    ArrayList<AddressLocation> results;

    public ArrayList<AddressLocation> getResults() {
        return results;
    }

    public void setResults(ArrayList<AddressLocation> addressLocations) {
        this.results = addressLocations;
    }

}
