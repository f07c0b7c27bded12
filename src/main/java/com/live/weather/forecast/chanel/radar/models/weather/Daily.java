/*
 * data starts as an empty list, so a reply with no days gives isEmpty() rather than null.
 */
package com.live.weather.forecast.chanel.radar.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The daily block of the forecast; data holds one entry per day, today first.
 */
public class Daily implements Serializable {

    private ArrayList<DataDay> data = new ArrayList<>();

    public ArrayList<DataDay> getData() {
        return data;
    }
}
