/*
 * Every accessor opens the default SharedPreferences again and writes with apply, so writes reach
 * disk in the background while later reads in the same process see them at once. Typed helpers sit
 * on top of getStringKey and saveStringSPR: flags and objects both end up as strings, and the
 * named getters turn a missing value into a fixed default. The boolean accessors are instance
 * methods, and all the others are static.
 */
package com.live.weather.forecast.chanel.radar.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.live.weather.forecast.chanel.radar.util.radar.RadarUtils;

import java.lang.reflect.Type;

/**
 * The app's settings, kept in the default SharedPreferences. Flags are stored as the text "true"
 * or "false", so a flag saved with saveBooleanSPR reads back through getStringKey and the other
 * way round. Objects are stored as Gson JSON.
 */
public class PreferenceHelper {

    private static final String KEY_RADAR_TYPE = "KEY_RADAR_TYPE";
    private static final String KEY_RADAR_HOME_SCREEN_TYPE = "KEY_RADAR_HOME_SCREEN_TYPE";
    private static final String KEY_API_KEY_FIND_LOCATION = "KEY_API_KEY_FIND_LOCATION";
    private static final String KEY_WIDGET_ID_UPDATE_DATE = "KEY_WIDGET_ID_UPDATE_DATE";
    private static final String KEY_WEATHER_DATA_CUR_ALL_CHANGE = "KEY_WEATHER_DATA_CUR_ALL_CHANGE";

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Null when nothing was saved under the key.
     */
    public static String getStringKey(String key, Context context) {
        // getString throws ClassCastException if the key holds something other than a string, such
        // as a value saved with saveIntSPR.
        return preferences(context).getString(key, null);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        preferences(context).edit().putString(key, value).apply();
    }

    /**
     * 0 when nothing was saved under the key.
     */
    public static int getIntSPR(String key, Context context) {
        return getIntSPR(key, context, 0);
    }

    public static int getIntSPR(String key, Context context, int defaultValue) {
        // The default is used only when the key is absent; a key saved as a string makes getInt
        // throw.
        return preferences(context).getInt(key, defaultValue);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        preferences(context).edit().putInt(key, value).apply();
    }

    /**
     * False when nothing was saved under the key.
     */
    public boolean getBooleanSPR(String key, Context context) {
        return getBooleanSPR(key, context, false);
    }

    public boolean getBooleanSPR(String key, Context context, boolean defaultValue) {
        String value = getStringKey(key, context);
        // Any text other than "true", ignoring case, reads as false, so "yes" and "1" both give
        // false; only a missing key gives the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void saveBooleanSPR(String key, boolean value, Context context) {
        saveStringSPR(key, String.valueOf(value), context);
    }

    /**
     * Null when nothing was saved under the key.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = getStringKey(key, context);
        // The caller passes the full generic type, such as a TypeToken for ArrayList<Address>,
        // which Gson needs to rebuild the list's elements.
        return json == null ? null : new Gson().fromJson(json, type);
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        // Passing null stores the JSON text "null", which reads back as null through getObjectSPR.
        saveStringSPR(key, new Gson().toJson(object), context);
    }

    /**
     * The overlay chosen on the radar screen; RadarUtils.DEFAULT_OVERLAY until one is chosen.
     */
    public static String getRadarType(Context context) {
        String type = getStringKey(KEY_RADAR_TYPE, context);
        return type == null ? RadarUtils.DEFAULT_OVERLAY : type;
    }

    public static void setRadarType(Context context, String type) {
        saveStringSPR(KEY_RADAR_TYPE, type, context);
    }

    /**
     * The overlay of the home screen's radar card; RadarUtils.DEFAULT_OVERLAY until one is saved.
     */
    public static String getRadarHomeScreenType(Context context) {
        String type = getStringKey(KEY_RADAR_HOME_SCREEN_TYPE, context);
        return type == null ? RadarUtils.DEFAULT_OVERLAY : type;
    }

    /**
     * The key for the IP-location service; empty until one is received.
     */
    public static String getApiKeyFindLocation(Context context) {
        String apiKey = getStringKey(KEY_API_KEY_FIND_LOCATION, context);
        return apiKey == null ? "" : apiKey;
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        saveStringSPR(KEY_API_KEY_FIND_LOCATION, apiKey, context);
    }

    /**
     * The widgets' address list as JSON text (see widgets/WidgetState); empty until saved.
     */
    public static String getWidgetIDUpdateDate(Context context) {
        String value = getStringKey(KEY_WIDGET_ID_UPDATE_DATE, context);
        return value == null ? "" : value;
    }

    public static void saveWidgetIDUpdateDate(Context context, String value) {
        saveStringSPR(KEY_WIDGET_ID_UPDATE_DATE, value, context);
    }

    /**
     * Records that the current address changed and its weather needs reloading.
     */
    public static void saveKeyWeatherDataCurAllChange(Context context, boolean needUpdate) {
        // Kept as text like the flags, so it can also be read with getBooleanSPR.
        saveStringSPR(KEY_WEATHER_DATA_CUR_ALL_CHANGE, String.valueOf(needUpdate), context);
    }
}
