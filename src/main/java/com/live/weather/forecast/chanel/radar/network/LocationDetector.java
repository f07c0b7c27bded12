/*
 * Asks a location service for the current location in up to two network steps and passes the raw
 * reply to a WeatherListener under CURRENT_LOCATION_IP. detectLocation needs an API key saved in
 * preferences; if none is saved and no key request is pending, requestApiKey fetches one through
 * the proxy, saves it and calls detectLocation again. Each step posts a 10-second timeout on the
 * Handler, and every reply and every new post removes both timeout tasks, so at most one timeout
 * is pending at a time. Every failure, including a timeout, is reported with code -101 and the
 * same message.
 */
package com.live.weather.forecast.chanel.radar.network;

import android.content.Context;
import android.os.Handler;

import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationDetector {
    private WeatherListener listener;
    /**
     * Never changed, so every callback and timeout reports under this type.
     */
    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;
    /**
     * True while a key request is in flight; it blocks a second key request and is cleared by the
     * key reply or the key timeout.
     */
    private boolean keyRequested = false;
    /**
     * Set when either request starts and cleared on a location reply, a failure or a timeout; read
     * through isLocating().
     */
    private volatile boolean locating = false;
    /**
     * Both done flags start true so a timeout with no request in flight does nothing; each is set
     * false when its request starts and true when its reply arrives.
     */
    private volatile boolean isKeyRequestDone = true;
    private volatile boolean isLocationRequestDone = true;
    /**
     * Shared by both timeouts: 10 * 1000 = 10,000 ms, that is 10 seconds.
     */
    private static int timeoutMillis = 10 * 1000;
    private Handler handler;

    public LocationDetector(WeatherListener listener) {
        this.listener = listener;
        // Binds to the constructing thread's Looper, so the detector must be built on a thread
        // that has one, such as the main thread.
        handler = new Handler();
    }

    public boolean isLocating() {
        return locating;
    }

    public void detectLocation(Context mContext) {
        if (mContext == null) return;
        String apiKey = PreferenceHelper.getApiKeyFindLocation(mContext);
        // keyRequested is cleared when the key request answers or times out, so a failed key
        // request is made again on the next detection.
        if (apiKey.isEmpty() && !keyRequested) {
            requestApiKey(mContext);
            return;
        }

        DebugLog.logd("getAddressFromNetwork");
        // Marked pending before sending, so a timeout that runs before any reply sees the request
        // as still open.
        isLocationRequestDone = false;
        locating = true;
        WeatherRequestHelper weatherRequestHelper = new WeatherRequestHelper();
        // The key is appended as is; when no key is saved but a key request is still pending, this
        // builds the URL with an empty key.
        String mUrl = UrlBuilder.buildIpFindUrl(apiKey);
        String tag = "GET_ADDRESS_FROM_NETWORK";
        weatherRequestHelper.requestWithContextCallback(mContext, mUrl, tag, true, new RequestCallback() {
            @Override
            public void onResponse(boolean isSuccessful, Object response) {
                locating = false;
                isLocationRequestDone = true;
                // Removing both timeouts here keeps a timeout from reporting a second error after
                // this reply.
                handler.removeCallbacks(locationTimeoutTask);
                handler.removeCallbacks(keyTimeoutTask);
                if (isSuccessful) {
                    DebugLog.logd("response: " + response);
                    // A successful reply still counts as failure unless it is non-null, non-empty
                    // and contains "country_code"; an empty body, for example, is reported as
                    // -101.
                    if (response == null || String.valueOf(response).isEmpty()
                            || !String.valueOf(response).contains("country_code")) {
                        if (listener != null) {
                            listener.onError(requestType, -101, "Detect current location failed.");
                        }
                        return;
                    }
                    // The raw response text is passed on unparsed, with an empty tag; parsing is
                    // left to the listener.
                    listener.onRequestSuccess(requestType, String.valueOf(response), "");
                } else {
                    if (listener != null) {
                        listener.onError(requestType, -101, "Detect current location failed.");
                    }
                }
            }
        });

        try {
            // Posted after the request is queued; removing both tasks first replaces any older
            // timeout so only this one stays pending.
            handler.removeCallbacks(locationTimeoutTask);
            handler.removeCallbacks(keyTimeoutTask);
            handler.postDelayed(locationTimeoutTask, timeoutMillis);
        } catch (Exception e) {
        }
    }

    private void requestApiKey(Context mContext) {
        // Set before sending so a detectLocation call during this request does not start another
        // key request.
        keyRequested = true;
        isKeyRequestDone = false;
        locating = true;
        WeatherRequestHelper weatherRequestHelper = new WeatherRequestHelper();
        // The key lookup goes through the proxy URL, while the location request goes straight to
        // its own address.
        String mUrl = UrlBuilder.buildIpLookupUrl();
        String tag = "REQUEST_TAG_GET_KEY";
        weatherRequestHelper.requestStringWithCallback(mUrl, tag, true, new RequestCallback() {
            @Override
            public void onResponse(boolean isSuccessful, Object response) {
                isKeyRequestDone = true;
                // Clearing this lets a later detectLocation ask for a key again if this reply
                // turns out unusable.
                keyRequested = false;
                handler.removeCallbacks(locationTimeoutTask);
                handler.removeCallbacks(keyTimeoutTask);
                if (isSuccessful) {
                    String apiKey = String.valueOf(response);
                    DebugLog.logd("apiKey received");
                    // Text that is empty or contains "com.android.volley" or "Exception" is taken
                    // as an error reply, not a key, and nothing is saved.
                    if (apiKey.isEmpty() || apiKey.contains("com.android.volley") || apiKey.contains("Exception")) {
                        if (listener != null) {
                            locating = false;
                            listener.onError(requestType, -101, "Detect current location failed.");
                        }
                        return;
                    }
                    // Writes to preferences only when the received key differs from the one
                    // already stored.
                    if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(mContext))) {
                        PreferenceHelper.saveApiKeyFindLocation(mContext, apiKey);
                    }
                    // Runs once more: the key is now stored and non-empty, so detectLocation goes
                    // on to the location request instead of asking for a key again.
                    detectLocation(mContext);
                } else {
                    locating = false;
                    if (listener != null) {
                        listener.onError(requestType, -101, "Detect current location failed.");
                    }
                }
            }
        });

        try {
            handler.removeCallbacks(locationTimeoutTask);
            handler.removeCallbacks(keyTimeoutTask);
            // The key step gets its own timeout of the same 10 seconds.
            handler.postDelayed(keyTimeoutTask, timeoutMillis);
        } catch (Exception e) {
        }
    }

    /**
     * Runs 10 s after the location request; does nothing if a reply already set
     * isLocationRequestDone, otherwise cancels every request tagged GET_ADDRESS_FROM_NETWORK in
     * the shared queue, including any sent by another detector, and reports failure.
     */
    Runnable locationTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!isLocationRequestDone) {
                DebugLog.loge("Cancel get location from network");
                locating = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };
    /**
     * Same pattern for the key request; it also clears keyRequested so the next detectLocation
     * asks for a key again.
     */
    Runnable keyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!isKeyRequestDone) {
                DebugLog.loge("Cancel get API key");
                locating = false;
                keyRequested = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };


}
