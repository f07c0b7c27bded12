/*
 * Refreshes home-screen widget weather in a job-queued service. Work arrives through
 * startWidgetWork, and onHandleWork resolves the address. refreshWeather then either starts
 * location detection or runs WidgetWeatherTask, which uses cache younger than two hours or else
 * requests hourly data tagged "lat,lng". Replies reach onRequestSuccess, which runs
 * WeatherRequestTask to store weather or to turn an IP location into the current address. Failures
 * reach onError, which runs WidgetCacheTask to fall back on stored data. These paths end in
 * WeatherUtils.refreshWidgets, and a Handler also redraws the widgets every 30 minutes while the
 * service lives.
 */
package com.live.weather.forecast.chanel.radar.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.SafeJobIntentService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.util.PermissionHelper;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.LocationNetwork;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.location.Geometry;
import com.live.weather.forecast.chanel.radar.models.location.Location;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.network.LocationDetector;
import com.live.weather.forecast.chanel.radar.network.WeatherDataFetcher;
import com.live.weather.forecast.chanel.radar.network.WeatherListener;
import com.live.weather.forecast.chanel.radar.network.RequestType;
import com.live.weather.forecast.chanel.radar.widgets.WidgetState;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

public class WidgetService extends SafeJobIntentService implements Handler.Callback, WeatherListener {
    /**
     * Message code of the periodic refresh; scheduleRefresh, cancelScheduledRefresh and
     * handleMessage all match on it, so only these messages are removed or handled.
     */
    private final int refreshWhat = 22;
    private Context context;

    public static void startWidgetWork(Context context, Intent work) {
        try {
            // 103400 is the job id passed to enqueueWork; any exception while enqueueing is logged
            // and the work is dropped.
            enqueueWork(context, WidgetService.class, 103400, work);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts device location detection for a current address that has no coordinates yet.
     */
    private LocationDetector  locationClient;
    /**
     * Sends weather requests with this service as listener.
     */
    private WeatherDataFetcher weatherClient;
    /**
     * Latest reply-processing task; the previous one is cancelled when a new reply arrives.
     */
    private WeatherRequestTask requestTask;
    private Handler              refreshHandler;
    /**
     * Latest cache check, cancelled when refreshWeather starts another.
     */
    WidgetWeatherTask weatherTask = null;
    /**
     * Latest fallback read, cancelled when another error arrives.
     */
    WidgetCacheTask   cacheTask   = null;
    /**
     * Holds the id read from the intent when no Address object came with it.
     */
    String addressId;

    public void onCreate() {
        super.onCreate();
        context = this;

        // Both clients call back into this service, which implements WeatherListener.
        this.locationClient = new LocationDetector(this);
        this.weatherClient = new WeatherDataFetcher(this);

        // 30 * 60 * 1000 = 1,800,000 ms, so the first periodic redraw comes half an hour after
        // creation.
        scheduleRefresh(30 * 60 * 1000);

        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Work without extras is ignored.
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        try {
            Bundle bundle = intent.getExtras();

            // Only intents carrying the WIDGET_REFRESH key do anything.
            if (bundle.containsKey("WIDGET_REFRESH")) {
                // A serialized Address is preferred; when absent, the address is looked up by the
                // ADDRESS_ENTITY_ID string, and an unknown id leaves it null so nothing is
                // refreshed.
                Address address = (Address) bundle.getSerializable("ADDRESS_ENTITY");
                if (address == null) {
                    addressId = bundle.getString("ADDRESS_ENTITY_ID");
                    address = WeatherUtils.getAddressById(context, addressId);
                }
                if (address != null) {
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                    refreshWeather(address);
                }
            }
            
        } catch (Exception ex) {
            // Any exception during handling is logged and the work item ends.
            DebugLog.loge(ex);
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        // Returning true asks for the work to be rescheduled, per JobIntentService.
        cancelScheduledRefresh();
        return true;
    }

    public void onDestroy() {
        try {
            // Pending periodic redraws are removed so none fire after destruction.
            cancelScheduledRefresh();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Skips the refresh while offline (handled as a failed request, which falls back on the cache)
     * or while the screen is off, and no retry is scheduled from here.
     */
    public void refreshWeather(Address address) {
        // Offline with a located address, the failure path loads cached data for that address's
        // coordinates key; offline with a null address simply returns.
        if (!UtilsLib.isNetworkConnect(context) || address == null) {
            if (address != null && address.getGeometry() != null)
                onError(RequestType.WEATHER_REQUEST, -101, WeatherUtils.coordinatesKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()));
            return;
        }

        DebugLog.logd("address_id: " + address.getFormatted_address());

        boolean isScreenOn = true;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // isInteractive is used from Lollipop on and isScreenOn before it; if the check
            // throws, the screen counts as on and the refresh goes ahead.
            isScreenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? pm.isInteractive()
                    : pm.isScreenOn();
        } catch (Exception ex) {
        }

        if (!isScreenOn)
            return;

        double lat = 0;
        double lng = 0;

        // A current-location address with no coordinates starts detection, and LocationService is
        // queued only when location permissions are granted. No weather task runs in that case.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            locationClient.detectLocation(context);
            if (PermissionHelper.getInstance().hasLocationPermissions(context)) {
                Intent intent = new Intent(context, LocationService.class);
                LocationService.enqueue(context, intent);
            }
        } else {
            lat = address.getGeometry().getLocation().getLat();
            lng = address.getGeometry().getLocation().getLng();

            // A pending cache check for an earlier address is cancelled so only the newest runs.
            if (weatherTask != null) weatherTask.cancel(true);
            // Same "lat,lng" concatenation as NotificationService uses with the same
            // getWeatherData and saveWeatherData calls, so both read and write the same entries.
            String location = lat + "," + lng;
            weatherTask = new WidgetWeatherTask(this, location, lat, lng);
            weatherTask.execute(new String[]{""});
        }
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String json, String addressKey) {
        // Every successful response, weather or IP location, goes through WeatherRequestTask.
        // Widgets are redrawn when that task has finished.
        if (requestTask != null) {
            requestTask.cancel(true);
            requestTask = null;
        }
        // Only the newest reply is processed; an earlier task still running is cancelled.
        requestTask = new WeatherRequestTask(requestType, this, json, addressKey);
        requestTask.execute(new String[]{""});
    }

    @Override
    public void onError(RequestType requestType, int errorId, String addressKey) {
        // On a failed weather request, addressKey is used to fall back on cached
        // data.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new WidgetCacheTask(this, addressKey);
            cacheTask.execute(new String[]{""});
        }
    }

    /**
     * The Handler is created on first use with this service as callback; removing pending messages
     * first keeps at most one redraw scheduled.
     */
    public void scheduleRefresh(long delay) {
        if (refreshHandler == null) {
            refreshHandler = new Handler(this);
        }
        refreshHandler.removeMessages(refreshWhat);
        Message msg = new Message();
        msg.what = refreshWhat;
        refreshHandler.sendMessageDelayed(msg, delay);
    }

    public void cancelScheduledRefresh() {
        if (refreshHandler != null) refreshHandler.removeMessages(refreshWhat);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == refreshWhat) {
            // Redraws every widget, then schedules the next redraw 30 minutes out, so it repeats
            // until cancelled.
            WeatherUtils.refreshWidgets(context);
            if (context != null) {
                scheduleRefresh(30 * 60 * 1000);
            }
        }

        // false passes the message on to Handler.handleMessage, which does nothing in the base
        // class.
        return false;
    }

    private class WeatherRequestTask extends AsyncTask {
        private WeatherEntity weather    = null;
        private RequestType   requestType;
        private Context       context;
        private String        json;
        private String addressKey;

        WeatherRequestTask(RequestType requestType, Context context, String json, String addressKey) {
            this.requestType = requestType;
            this.json = json;
            this.addressKey = addressKey;
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchRequest((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object object) {
            onFetchDone((Boolean) object);
        }

        /**
         * Runs off the main thread and always returns true, so onFetchDone redraws whether or not
         * anything was parsed or stored.
         */
        protected Boolean fetchRequest(String... params) {
            // For weather, json is the text handed to the parser and addressKey is the
            // storage key. A successful parse clears that key from the failed set.
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                // A parse failure stores nothing and leaves the key's refreshing state unchanged.
                weather = WeatherUtils.parseWeatherEntity(json);

                if (weather != null) {
                    weather.setUpdatedTime(System.currentTimeMillis());
                    if (addressKey != null) {
                        // A null key skips storage, but the refreshing state is still cleared
                        // below.
                        ApplicationModules.getInstants().saveWeatherData(WidgetService.this.context, addressKey, weather);
                    }

                    WidgetState.clearRefreshing(addressKey);
                    if (WidgetState.refreshingAddressIds.contains(addressKey))
                        WidgetState.refreshingAddressIds.remove(addressKey);
                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // The IP lookup reply becomes the current address, with "city,country" as its name
                // and the reported coordinates as its geometry.
                LocationNetwork location = parseLocation(json);
                Address         address  = new Address();
                address.isCurrentAddress = true;
                try {
                    address.setFormatted_address(location.getCity() + "," + location.getCountry());
                    address.setGeometry(new Geometry(new Location(location.getLatitude(), location.getLongitude())));
                    // Saved under KEY_OBJECT_ADDRESS, the key NotificationService reads when its
                    // current-location flag is set.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception ex) {
                    // If the reply did not parse (location null) or a step above throws, the
                    // address keeps only the localized current-location name. If geometry was not
                    // set, refreshWeather then goes to location detection instead of a weather
                    // task.
                    address.setFormatted_address(context.getString(R.string.txt_current_location));
                }
                // Called from the background thread, so the weather refresh for the new address
                // starts directly from here.
                refreshWeather(address);
            }

            return true;
        }

        protected void onFetchDone(Boolean result) {
            WeatherUtils.refreshWidgets(WidgetService.this.context);
        }
    }

    /**
     * On a failed request, reads stored weather for the failing key and redraws the widgets when
     * their state changes.
     */
    private class WidgetCacheTask extends AsyncTask {
        private Context context;
        private String  addressId;

        public WidgetCacheTask(Context context, String addressId) {
            this.context = context;
            this.addressId = addressId;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadWeatherFromDb((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object object) {
            updateWidgetsCache((WeatherEntity) object);
        }

        protected WeatherEntity loadWeatherFromDb(String... params) {
            WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, addressId);
            return weather;
        }

        protected void updateWidgetsCache(WeatherEntity weather) {
            // Without cached data the address is marked failed. Widgets are redrawn to show that
            // state or to stop a widget's spinner; a redraw of stale data would only ask again.
            if (weather == null) WidgetState.refreshingAddressIds.add(addressId);
            // With cached data, widgets redraw only if clearRefreshing returns true for the key;
            // with none, the key is marked and they always redraw.
            if (WidgetState.clearRefreshing(addressId) || weather == null)
                WeatherUtils.refreshWidgets(WidgetService.this.context);
        }
    }

    /**
     * Checks the cache for one address before deciding whether a network request is needed.
     */
    private class WidgetWeatherTask extends AsyncTask {
        private Context context;
        private String  addressKey;
        private double latitude;
        private double longitude;

        public WidgetWeatherTask(Context context, String addressKey, double latitude, double longitude) {
            this.context = context;
            this.addressKey = addressKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadWeather((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object object) {
            onWeatherLoaded((WeatherEntity) object);
        }

        protected WeatherEntity loadWeather(String... params) {
            // The read runs off the main thread; the age check happens in onPostExecute.
            WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, addressKey);
            return weather;
        }

        protected void onWeatherLoaded(WeatherEntity weather) {
            // If either coordinate is exactly 0, nothing is redrawn or requested, so such an
            // address is not refreshed here.
            if (latitude != 0 && longitude != 0) {
                if (weather != null) {
                    long timeDiff = (System.currentTimeMillis() - weather.getUpdatedTime());
                    // 7,200,000 ms is 2 hours; younger data is kept, the key's refreshing mark is
                    // cleared, and the redraw is delayed by 1000 ms.
                    if (timeDiff < 7200000L) {
                        WidgetState.clearRefreshing(WeatherUtils.coordinatesKey(latitude, longitude));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                WeatherUtils.refreshWidgets(WidgetService.this.context);
                            }
                        }, 1000);
                        return;
                    }
                }

                // The tag carries the same "lat,lng" form as the key. The result comes back
                // through onRequestSuccess or onError.
                weatherClient.setRequestTag(latitude + "," + longitude);
                weatherClient.getWeatherDataHourly(latitude, longitude, 0);
            }
        }

    }

    /**
     * Parses the reply into a JsonObject and then maps it onto LocationNetwork; any failure is
     * logged and returns null, which the caller catches through its exception handler.
     */
    private LocationNetwork parseLocation(String response) {
        LocationNetwork mLocation = null;
        try {
            Gson         gson = new Gson();
            JsonObject json   = gson.fromJson(response, JsonObject.class);
            Type                 type               = new TypeToken<LocationNetwork>() {
            }.getType();
            mLocation = gson.fromJson(json, type);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return mLocation;
    }
}
