/*
 * Wraps one Location given to the constructor; coordinates are read as
 * getGeometry().getLocation().
 */
package com.live.weather.forecast.chanel.radar.models.location;

import java.io.Serializable;

/**
 * The geometry of a geocode result; only its location is kept.
 */
public class Geometry implements Serializable {

    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
