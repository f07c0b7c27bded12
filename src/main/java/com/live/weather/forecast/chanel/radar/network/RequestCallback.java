/*
 * Callback for one request: a success flag plus the raw response object.
 */
package com.live.weather.forecast.chanel.radar.network;

public interface RequestCallback {
    void onResponse(boolean isSuccessful, Object response);
}
