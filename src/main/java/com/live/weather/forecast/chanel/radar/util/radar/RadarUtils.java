/*
 * Turns a saved radar type into what the radar page needs: its overlay name, its menu title, the
 * unit of its values, and the URL query part that carries that unit. Every method first normalises
 * the type through overlayParam, so a null, empty, unknown or differently cased type acts like the
 * matching or the default overlay. Units are read from the user's saved preferences through
 * PreferenceHelper and WeatherUtils on every call, so a changed setting shows on the next call.
 */
package com.live.weather.forecast.chanel.radar.util.radar;

import android.content.Context;
import android.net.Uri;

import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.radar.RadarType;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;

/**
 * Radar types as the radar page knows them. A saved type is the page's overlay name, so
 * overlayParam passes a known type on and maps "" or an unknown type to DEFAULT_OVERLAY, the type
 * used until one is saved.
 */
public class RadarUtils {
    public static final String RADAR = "radar";
    public static final String RAIN = "rain";
    public static final String TEMPERATURE = "temp";
    public static final String WIND = "wind";
    public static final String CLOUDS = "clouds";
    public static final String PRESSURE = "pressure";

    /**
     * Used until a type is chosen; RadarTypeRepository lists it first.
     */
    public static final String DEFAULT_OVERLAY = RADAR;

    /**
     * The list overlayParam matches against; a type missing from it always falls back to the
     * default, even if a constant exists for it.
     */
    private static final String[] OVERLAYS = {RADAR, RAIN, TEMPERATURE, WIND, CLOUDS, PRESSURE};

    /**
     * The page's overlay name, for example "temp" for "Temp" and "radar" for "".
     */
    public static String overlayParam(String type) {
        // A null type skips the loop and gets the default, like an unknown one.
        if (type != null) {
            for (String overlay : OVERLAYS) {
                // Matching ignores case but returns the constant itself, so "TEMP" comes back as
                // "temp".
                if (overlay.equalsIgnoreCase(type)) {
                    return overlay;
                }
            }
        }
        return DEFAULT_OVERLAY;
    }

    /**
     * The menu title of the type, the default type's title for "" or an unknown type.
     */
    public static String overlayTitle(Context context, String type) {
        String overlay = overlayParam(type);
        // Builds the whole menu list on each call to find one title; an exact equals is enough
        // because overlay is already one of the constants.
        for (RadarType radarType : RadarTypeRepository.getRadarTypes(context)) {
            if (radarType.type.equals(overlay)) {
                return radarType.title;
            }
        }
        return "";
    }

    /**
     * The unit the page shows the overlay's values and colour legend in, following the user's unit
     * settings. "" for the overlays without a unit (radar, clouds).
     */
    public static String overlayMetric(Context context, String type) {
        // Switching on the normalised name sends radar, clouds and any unknown type to default.
        switch (overlayParam(type)) {
            case TEMPERATURE:
                return WeatherUtils.isFahrenheit(context) ? "\u00b0F" : "\u00b0C";
            case WIND:
                // 0 (the default) km/h, 1 mph, anything else m/s, as on the home page.
                int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
                if (windSpeedUnit == 0) {
                    return "km/h";
                } else if (windSpeedUnit == 1) {
                    return "mph";
                }
                return "m/s";
            case RAIN:
                // 0 (the default) gives millimetres, any other value inches.
                return PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 0 ? "mm" : "in";
            case PRESSURE:
                // 0 mmHg, 1 (the default) hPa, 2 atm, 3 mbar.
                int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", context, 1);
                if (pressureUnit == 0) {
                    return "mmHg";
                } else if (pressureUnit == 2) {
                    return "atm";
                } else if (pressureUnit == 3) {
                    return "mbar";
                }
                return "hPa";
            default:
                return "";
        }
    }

    /**
     * The query part the first page load adds after its overlay value, so the page starts in the
     * unit overlayMetric gives: "&metric=%C2%B0F" for the temperature overlay in Fahrenheit, "" for
     * an overlay without a unit.
     */
    public static String overlayUrlParam(Context context, String type) {
        String metric = overlayMetric(context, type);
        if (metric.isEmpty()) {
            return "";
        }
        // Uri.encode percent-encodes the UTF-8 degree sign, so "°F" becomes "%C2%B0F", and it also
        // encodes the slash, so "km/h" becomes "km%2Fh".
        return "&metric=" + Uri.encode(metric);
    }
}
