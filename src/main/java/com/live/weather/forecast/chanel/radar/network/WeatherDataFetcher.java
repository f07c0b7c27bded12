/*
 * Fetches forecast text for a coordinate pair and reports it to a WeatherListener, with two
 * request paths that each keep their own busy flag, tag and 10-second timeout. getWeatherData and
 * getWeatherDataHourly skip the request when the last update is too recent (15 minutes and 2
 * hours) and report an error instead; otherwise both call fetchWeather, which sends a forecast
 * request. fetchWeatherHourly sends a historical request for a given time and returns that time as
 * the success tag. Skips, refusals, bad replies and timeouts all report code -101.
 */
package com.live.weather.forecast.chanel.radar.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.utility.DebugLog;

public class WeatherDataFetcher {

    private WeatherListener listener;
    private RequestType requestType = RequestType.WEATHER_REQUEST; //For realtime data
    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY; //For hourly data
    /**
     * Set by fetchWeather and cleared by its reply or by setRequesting(false); the timeout reads
     * it to decide whether to cancel.
     */
    private boolean isRequesting = false;
    private boolean isHourlyRequesting = false;
    /**
     * Sent as the detail in fetchWeather's success and error reports so callers can match them;
     * empty until setRequestTag is called.
     */
    private String requestTag = "";
    /**
     * Created on first fetchWeather and bound to the main Looper; hourlyHandler instead binds to
     * the Looper of the thread that first calls fetchWeatherHourly, which must have one.
     */
    private Handler mainHandler;
    private Handler hourlyHandler;

    /**
     * Runs 10 s after a fetchWeather send; if no reply has cleared isRequesting, it cancels every
     * request tagged GET_WEATHER_DATA plus the type name, which also covers other fetchers of the
     * same type, and reports -101.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (isRequesting) {
                DebugLog.loge("Cancel get weather data");
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + requestType.toString());
                if (listener != null) {
                    listener.onError(requestType, -101, "");
                }
            }
        }
    };
    /**
     * Same as timeoutTask, but for the hourly request, its flag and its type.
     */
    Runnable hourlyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (isHourlyRequesting) {
                DebugLog.loge("Cancel get weather data hourly");
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + hourlyRequestType.toString());
                if (listener != null) {
                    listener.onError(hourlyRequestType, -101, "");
                }
            }
        }
    };

    public WeatherDataFetcher(WeatherListener listener) {
        this.listener = listener;
    }

    /**
     * The type given here goes into the request tag and into every report from fetchWeather;
     * WIDGET_WEATHER, for example, gives the tag GET_WEATHER_DATAWIDGET_WEATHER.
     */
    public WeatherDataFetcher(RequestType requestType, WeatherListener listener) {
        this.listener = listener;
        this.requestType = requestType;
    }

    public void setRequestTag(String tag){
        requestTag = tag;
    }

    /**
     * Lets a caller set or clear the busy flag by hand, which also decides whether a pending
     * timeout cancels and reports.
     */
    public void setRequesting(boolean requesting) {
        isRequesting = requesting;
    }

    public void getWeatherData(double latitude, double longitude, long updatedTime) {
        DebugLog.loge("getWeatherData");
        // request weather data if only updatedTime was 15 minutes ago
        if (updatedTime > 0 && (System.currentTimeMillis() - updatedTime) < 15 * 60 * 1000) {
            Log.d(getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: \nCurrent Time: "
                    + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + WeatherUtils.formatTime(updatedTime, "HH:mm:ss"));
            // Example: an update 10 minutes ago gives 600,000 ms, under the 900,000 ms limit, so
            // nothing is sent and an error is reported; an updatedTime of 0 or less always
            // fetches.
            if (listener != null) {
                listener.onError(requestType, -101, "");
            }
            return;
        }

        fetchWeather(latitude, longitude);
    }

    public void getWeatherDataHourly(double latitude, double longitude, long updatedTime) {
        // request weather data if only updatedTime was 2 hours ago
        if (updatedTime > 0 && (System.currentTimeMillis() - updatedTime) < 120 * 60 * 1000) {
            Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: \nCurrent Time: "
                    + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + WeatherUtils.formatTime(updatedTime, "HH:mm:ss"));
            if (listener != null) {
                listener.onError(requestType, -101, "");
            }
            return;
        }

        // Sends the same forecast request as getWeatherData, tagged with requestType; it does not
        // go through fetchWeatherHourly.
        fetchWeather(latitude, longitude);
    }

    /**
     * One request per call. A reply counts as weather data only if it contains both "timezone" and
     * "hourly". A failure carries the request tag as its detail.
     */
    private void fetchWeather(double latitude, double longitude) {
        // While an hourly request is in flight, this request is refused at once with an error
        // carrying requestTag.
        if (isHourlyRequesting) {
            if (listener != null) {
                listener.onError(requestType, -101, requestTag);
            }
            return;
        }
        // Set before sending so a timeout that runs first sees the request as pending.
        isRequesting = true;
        WeatherRequestHelper weatherRequestHelper = new WeatherRequestHelper();
        String mUrl = UrlBuilder.buildForecastUrl(latitude, longitude);
        String tag = "GET_WEATHER_DATA" + requestType.toString();
        weatherRequestHelper.requestStringWithCallback(mUrl, tag, true, new RequestCallback() {
            @Override
            public void onResponse(boolean isSuccessful, Object response) {
                // Cleared first so that a timeout running later does nothing.
                isRequesting = false;
                if (isSuccessful) {
                    // String.valueOf turns a null response into "null", which fails the marker
                    // check below and is reported as an error.
                    String result = String.valueOf(response);

                    if (result != null && !result.isEmpty() && result.contains("timezone") && result.contains("hourly")) {
                        if (listener != null) {
                            listener.onRequestSuccess(requestType, result, requestTag);
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onError(requestType, -101, requestTag);
                }
            }
        });

        // Created once and reused; handleMessage is empty because only posted Runnables go through
        // this handler.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {

                }
            };
        }
        // Removing first keeps a single pending timeout when fetchWeather is called again before
        // the previous one ran.
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.postDelayed(timeoutTask, 10 * 1000L);
    }

    public void fetchWeatherHourly(double latitude, double longitude, long updatedTime) {
        // A second hourly call while one is pending is refused with an error instead of being
        // queued.
        if (isHourlyRequesting) {
            if (listener != null) {
                listener.onError(hourlyRequestType, -101, "");
            }
            return;
        }
        isHourlyRequesting = true;
        WeatherRequestHelper weatherRequestHelper = new WeatherRequestHelper();
        // updatedTime goes into the URL as the time part of the historical request.
        String mUrl = UrlBuilder.buildHistoricalForecastUrl(latitude, longitude, updatedTime);
        String tag = "GET_WEATHER_DATA" + hourlyRequestType.toString();
        weatherRequestHelper.requestStringWithCallback(mUrl, tag, true, new RequestCallback() {
            @Override
            public void onResponse(boolean isSuccessful, Object response) {
                isHourlyRequesting = false;
                if (isSuccessful) {
                    String result = String.valueOf(response);

                    if (result != null && !result.isEmpty() && result.contains("timezone") && result.contains("hourly")) {
                        if (listener != null) {
                            // updatedTime is returned as the tag so the listener can tell which
                            // time this result covers.
                            listener.onRequestSuccess(hourlyRequestType, result, String.valueOf(updatedTime));
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onError(hourlyRequestType, -101, "");
                }
            }
        });

        if (hourlyHandler == null) hourlyHandler = new Handler();
        // Removing first keeps a single pending hourly timeout across repeated calls.
        hourlyHandler.removeCallbacks(hourlyTimeoutTask);
        hourlyHandler.postDelayed(hourlyTimeoutTask, 10 * 1000L);
    }

}
