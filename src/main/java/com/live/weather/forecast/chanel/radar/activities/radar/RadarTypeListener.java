/*
 * Callback for the overlay menu, passed the RadarType the user picked.
 */
package com.live.weather.forecast.chanel.radar.activities.radar;

import com.live.weather.forecast.chanel.radar.models.radar.RadarType;

public interface RadarTypeListener {

    void onRadarTypeSelected(RadarType type);

}
