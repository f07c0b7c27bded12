/*
 * Holds a temperature unit and a wind speed unit as plain strings, defaulting to "C" and "Kmh".
 */
package com.live.weather.forecast.chanel.radar.models;

public class AppSettings {

    public String temperature = "C";
    public String windSpeed = "Kmh"; // "Mph" || "Kmh" || "Ms" || "Knot" || "Fts"

    public AppSettings() {
    }

    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }

}
