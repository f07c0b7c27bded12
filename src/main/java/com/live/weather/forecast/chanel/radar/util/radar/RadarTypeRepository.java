/*
 * Builds the list of radar types the menu offers, each pairing a localised title, an overlay name
 * from RadarUtils, and a normal and an active icon. Every call makes a new list of new RadarType
 * objects, so a caller may change the result freely. RadarUtils.overlayTitle also calls it to look
 * a title up by overlay name, so each type passed here must be one of RadarUtils's constants.
 */
package com.live.weather.forecast.chanel.radar.util.radar;

import android.content.Context;

import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

/**
 * The radar types the menu offers, the default type first.
 */
public class RadarTypeRepository {

    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> radarTypes = new ArrayList<>();
        // List order is menu order; the first entry is RADAR, the DEFAULT_OVERLAY that RadarUtils
        // falls back to.
        radarTypes.add(new RadarType(context.getString(R.string.radar_type_radar), RadarUtils.RADAR,
                R.drawable.ic_radar_type_radar, R.drawable.ic_radar_type_radar_active));
        radarTypes.add(new RadarType(context.getString(R.string.radar_type_rain), RadarUtils.RAIN,
                R.drawable.ic_radar_type_rain, R.drawable.ic_radar_type_rain_active));
        radarTypes.add(new RadarType(context.getString(R.string.radar_type_temperature), RadarUtils.TEMPERATURE,
                R.drawable.ic_radar_type_temperature, R.drawable.ic_radar_type_temperature_active));
        radarTypes.add(new RadarType(context.getString(R.string.radar_type_wind), RadarUtils.WIND,
                R.drawable.ic_radar_type_wind, R.drawable.ic_radar_type_wind_active));
        radarTypes.add(new RadarType(context.getString(R.string.radar_type_clouds), RadarUtils.CLOUDS,
                R.drawable.ic_radar_type_clouds, R.drawable.ic_radar_type_clouds_active));
        radarTypes.add(new RadarType(context.getString(R.string.radar_type_pressure), RadarUtils.PRESSURE,
                R.drawable.ic_radar_type_pressure, R.drawable.ic_radar_type_pressure_active));
        return radarTypes;
    }
}
