/*
 * Receives request outcomes; onError gets a numeric code and a detail, onRequestSuccess the raw
 * result and a tag.
 */
package com.live.weather.forecast.chanel.radar.network;

public interface WeatherListener {

    void onError(RequestType type, int code, String description);

    void onRequestSuccess(RequestType type, String result, String tag);

}
