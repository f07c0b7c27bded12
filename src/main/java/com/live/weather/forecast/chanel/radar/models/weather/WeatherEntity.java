/*
 * Carries one place's whole forecast and is Serializable, so it fits in a Bundle or a store. The
 * reply fields have only getters; updatedTime and addressFormatted are the only fields with
 * setters. SettingsFragment turns offset into milliseconds and reads the first entry of daily, so
 * any block may be null in a partial reply and callers check it first.
 */
package com.live.weather.forecast.chanel.radar.models.weather;

import java.io.Serializable;

/**
 * The forecast reply: coordinates, time zone and the current, hourly and daily blocks. latitude,
 * longitude and offset (hours from UTC) are kept as text, as callers parse them. updatedTime (ms)
 * and addressFormatted are set by the app when it stores the reply.
 */
public class WeatherEntity implements Serializable {

    private String latitude;
    private String longitude;
    private String timezone;
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;

    /**
     * 0 until setUpdatedTime is called.
     */
    private long updatedTime;
    private String addressFormatted;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
