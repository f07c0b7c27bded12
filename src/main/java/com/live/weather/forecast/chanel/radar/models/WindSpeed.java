/*
 * Enum of wind speed units, each carrying a code string; getList turns every value, in declaration
 * order, into a display name through WeatherUtils.getUnitName using the given Context.
 */
package com.live.weather.forecast.chanel.radar.models;

import android.content.Context;

import com.live.weather.forecast.chanel.radar.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {

    //MilePerHour,KilometreHour,MetrePerSecond,Knot,USFeetPerSecond
    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    protected String value;

    public String getValue() {
        return value;
    }

    private WindSpeed(String value) {
        this.value = value;
    }

    /**
     * List order is Mph, Kmh, Ms, Knot, Fts, the same as ordinal(), so index 1 is Kmh and index 4
     * is Fts.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for ( WindSpeed value : values()) {
            list.add(WeatherUtils.getUnitName(context, value));
        }
        return list;
    }

}
