package com.live.weather.forecast.chanel.radar.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The hourly block of the forecast; data holds one entry per hour, oldest first.
 */
public class Hourly implements Serializable {

    private ArrayList<DataHour> data = new ArrayList<>();

    public ArrayList<DataHour> getData() {
        return data;
    }
}
