/*
 * Enum of precipitation units, each carrying a code string; getList turns every value, in
 * declaration order, into a display name through WeatherUtils.getUnitName using the given Context.
 */
package com.live.weather.forecast.chanel.radar.models;

import android.content.Context;

import com.live.weather.forecast.chanel.radar.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Precipitation {
    //Milimeters,Inch
    mm("mm"),
    in("in");

    protected String value;

    public String getValue() {
        return value;
    }

    private Precipitation(String value) {
        this.value = value;
    }

    /**
     * Positions in the returned list match ordinal(), so index 0 is mm and index 1 is in.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Precipitation value : values()) {
            list.add(WeatherUtils.getUnitName(context, value));
        }
        return list;
    }


}
