/*
 * All three methods go through one stored boolean, and a read gives false when the value was never
 * written. shouldShowTurnOffFeature returns that same value, so the rule for showing the link can
 * change in one place without touching the card.
 */
package com.live.weather.forecast.chanel.radar.news;

import android.content.Context;

import com.utility.SharedPreference;

/**
 * The daily weather news setting. It is off until the user turns it on in the drawer.
 */
public class WeatherNewsPrefs {
    private static final String KEY_WEATHER_NEWS_ENABLED = "KEY_WEATHER_NEWS_ENABLED";

    public static boolean isWeatherNewsEnabled(Context context) {
        return SharedPreference.getBoolean(context, KEY_WEATHER_NEWS_ENABLED, false);
    }

    public static void setWeatherNewsEnabled(Context context, boolean enabled) {
        SharedPreference.setBoolean(context, KEY_WEATHER_NEWS_ENABLED, enabled);
    }

    /**
     * The card offers its way to turn the feature off (the link to the app settings) only while
     * the feature is on.
     */
    public static boolean shouldShowTurnOffFeature(Context context) {
        return isWeatherNewsEnabled(context);
    }
}
