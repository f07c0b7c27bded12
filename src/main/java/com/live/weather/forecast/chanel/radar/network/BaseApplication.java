/*
 * Application class that owns the one Volley request queue that LocationDetector and
 * WeatherDataFetcher reach through getInstance(). onCreate records the running instance, then
 * registers the clock receiver and refreshes widgets, each inside its own try block so a failure
 * in one does not stop the other. A static networkEnabled flag can be switched and read by any
 * caller; nothing else in this class reads it.
 */
package com.live.weather.forecast.chanel.radar.network;

import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.widgets.WidgetState;

public class BaseApplication extends MultiDexApplication {

    public static final String TAG = BaseApplication.class.getSimpleName();
    private RequestQueue requestQueue;
    private static BaseApplication instance;

    private static boolean networkEnabled = true;

    public static boolean isNetworkEnabled() {
        return networkEnabled;
    }

    public static void enableNetwork() {
        networkEnabled = true;
    }

    public static void disableNetwork() {
        networkEnabled = false;
    }

    /**
     * Returns the instance saved in onCreate; synchronized so that concurrent callers finding it
     * null create at most one object.
     */
    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    /**
     * Created lazily on first use with the application context, so the queue is not tied to any
     * activity; later calls reuse the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG, so every queued request carries a tag that
        // cancelAll can match.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MultiDex.install(this);

        try {
            WidgetState.registerClockReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            WeatherUtils.refreshWidgets(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Asks the VM for a garbage collection when the system reports low memory.
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


}
