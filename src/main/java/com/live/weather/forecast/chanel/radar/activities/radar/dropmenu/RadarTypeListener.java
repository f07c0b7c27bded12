/*
 * Callback that a radar type menu calls with the RadarType the user tapped.
 */
package com.live.weather.forecast.chanel.radar.activities.radar.dropmenu;

import com.live.weather.forecast.chanel.radar.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType item);
}
