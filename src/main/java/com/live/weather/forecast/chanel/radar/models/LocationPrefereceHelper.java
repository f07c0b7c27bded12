/*
 * Saves and reads one int, a location position, through PreferenceHelper under the key "POSITION";
 * both calls need a Context to reach the stored preferences.
 */
package com.live.weather.forecast.chanel.radar.models;

import android.content.Context;

import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;

public class LocationPrefereceHelper {

    public void setLocationPosition(int position, Context context) {
        PreferenceHelper.saveIntSPR("POSITION", position, context);
    }

    public int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR("POSITION", context);
    }
}
