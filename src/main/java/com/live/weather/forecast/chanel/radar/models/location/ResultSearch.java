/*
 * A read-only holder of the matched Address list; there is no setter.
 */
package com.live.weather.forecast.chanel.radar.models.location;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A geocode reply for an address search; results is null when the reply has none.
 */
public class ResultSearch implements Serializable {

    private ArrayList<Address> results;

    public ArrayList<Address> getResults() {
        return results;
    }
}
