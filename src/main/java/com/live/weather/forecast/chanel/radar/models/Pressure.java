/*
 * Enum of pressure units, each carrying a code string; getList turns every value, in declaration
 * order, into a display name through WeatherUtils.getUnitName using the given Context.
 */
package com.live.weather.forecast.chanel.radar.models;

import android.content.Context;

import com.live.weather.forecast.chanel.radar.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Pressure {
    mmHg("mmHg"),
    inHg("inHg"),
    hPa("hPa"),
    mbar("mbar");

    protected String value;

    public String getValue() {
        return value;
    }

    private Pressure(String value) {
        this.value = value;
    }

    /**
     * Index 0 is mmHg and index 3 is mbar, the same as each value's ordinal().
     */
    public static List<String> getList(Context context){
        List<String> list = new ArrayList<>();
        for (Pressure pressure : values()) {
            list.add(WeatherUtils.getUnitName(context, pressure));
        }
        return list;
    }
}
