/*
 * Serializable user preferences: time, temperature and distance display flags, three notification
 * or screen switches, and three unit choices kept as int indexes, with pressureUnit starting at 1
 * while the others start at 0.
 */
package com.live.weather.forecast.chanel.radar.models;

import java.io.Serializable;

public class Settings implements Serializable {

    public boolean isTimeFormat12 = false; // 12-hour or 24-hour
    public boolean isTemperatureF = false; // °F or °C
    public boolean isDistanceKm = true; // km/h or mph

    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;
    public int precipitationUnit = 0;
    public int windSpeedUnit = 0;
    public int pressureUnit = 1;

}
