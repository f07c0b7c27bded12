/*
 * Refreshes weather for home-screen widgets as a JobIntentService. A queued intent names an
 * address, and refreshForAddress checks network and screen. It then either asks for the device
 * location or starts WeatherRefreshTask, which reuses cached weather under two hours old and
 * otherwise requests fresh hourly data. Results come back through the WeatherListener callbacks:
 * onRequestSuccess parses and stores the response in LocationFetchTask, and onError falls back to
 * the cache in WeatherLoadTask, and either may end by redrawing the widgets. Separately, a Handler
 * message redraws all widgets every 30 minutes while the service lives, and each task field holds
 * the newest task of its kind, cancelling the previous one.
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
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.LocationNetwork;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.location.Geometry;
import com.live.weather.forecast.chanel.radar.models.location.Location;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.network.LocationDetector;
import com.live.weather.forecast.chanel.radar.network.RequestType;
import com.live.weather.forecast.chanel.radar.network.WeatherDataFetcher;
import com.live.weather.forecast.chanel.radar.network.WeatherListener;
import com.live.weather.forecast.chanel.radar.util.PermissionHelper;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.widgets.WidgetState;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class WidgetTransService extends SafeJobIntentService
        implements Handler.Callback, WeatherListener {
    /**
     * The what code of the self-rescheduling refresh message; scheduleRefresh and cancelRefresh
     * remove only messages with this code.
     */
    private final int refreshMessage = 22;
    private LocationDetector locationDetector;
    WeatherLoadTask weatherTask = null;
    WeatherRefreshTask coordinateTask = null;
    private Context context;
    private WeatherDataFetcher weatherFetcher;
    private LocationFetchTask locationTask;
    private Handler handler;

    /**
     * Every enqueue uses the same job ID, as JobIntentService expects one fixed ID per service
     * class; a failure to enqueue is printed and dropped.
     */
    public static void enqueueRefresh(Context context, Intent intent) {
        try {
            enqueueWork(context, WidgetTransService.class, 103230, intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onCreate() {
        super.onCreate();
        this.context = this;

        this.locationDetector = new LocationDetector(this);
        this.weatherFetcher = new WeatherDataFetcher(this);
        // 1,800,000 ms is 30 minutes, so the first timed widget redraw comes half an hour after
        // creation, and handleMessage keeps the cycle going.
        scheduleRefresh(1800000L);
        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Only intents carrying a WIDGET_REFRESH extra do anything. The address comes from the
     * serialized ADDRESS_ENTITY extra, or failing that from a lookup by ADDRESS_ENTITY_ID, and an
     * address that still resolves to null is ignored.
     */
    protected void onHandleWork(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        try {
            Bundle bundles = intent.getExtras();
            if (bundles.containsKey("WIDGET_REFRESH")) {
                Address address = (Address) bundles.getSerializable("ADDRESS_ENTITY");
                if (address == null) {
                    String addressId = bundles.getString("ADDRESS_ENTITY_ID");
                    address = WeatherUtils.getAddressById(this.context, addressId);
                }
                if (address != null) {
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                    refreshForAddress(address);
                }
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Returning true asks the system to reschedule the interrupted work; the pending 30-minute
     * redraw is dropped.
     */
    public boolean onStopCurrentWork() {
        cancelRefresh();
        return true;
    }

    public void onDestroy() {
        try {
            cancelRefresh();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Returns right after starting a task or a location request; the outcome arrives later through
     * onRequestSuccess or onError.
     */
    public void refreshForAddress(Address address) {
        if (!UtilsLib.isNetworkConnect(this.context) || address == null) {
            // Offline, it is handled as a failed request, which falls back on the cache.
            if (address != null && address.getGeometry() != null)
                onError(RequestType.WEATHER_REQUEST, -101, WeatherUtils.coordinatesKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()));
            return;
        }
        DebugLog.logd("address_id: " + address.getFormatted_address());
        boolean isScreenOn = true;

        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= 21) {
                isScreenOn = powerManager.isInteractive();
            } else {
                isScreenOn = powerManager.isScreenOn();
            }
        } catch (Exception ex) {}
        // With the screen off nothing is fetched or drawn; if the power check throws, isScreenOn
        // stays true and the refresh goes ahead.
        if (!isScreenOn) {
            return;
        }
        // A current-location address without coordinates triggers location detection instead of a
        // weather request; LocationService is queued only when location permission is granted.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            this.locationDetector.detectLocation(this.context);
            if (PermissionHelper.getInstance().hasLocationPermissions(this.context)) {
                Intent intent = new Intent(this.context, LocationService.class);
                LocationService.enqueue(this.context, intent);
            }
        } else {
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            // Only the newest coordinate lookup should apply its result, so a still-running one is
            // cancelled.
            if (this.coordinateTask != null) {
                this.coordinateTask.cancel(true);
            }
            // The "lat,lng" text, e.g. "40.7,-74.0", is the query under which cached weather is
            // looked up.
            String locationString = latitude + "," + longitude;
            this.coordinateTask = new WeatherRefreshTask(this, locationString, latitude, longitude);
            this.coordinateTask.execute(new String[] { "" });
        }
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String json, String addressText) {
        // Cancelling the earlier task keeps one response being handled at a time; a cancelled
        // AsyncTask skips onPostExecute, so its widget redraw does not happen.
        if (this.locationTask != null) {
            this.locationTask.cancel(true);
            this.locationTask = null;
        }
        this.locationTask = new LocationFetchTask(requestType, this, json, addressText);
        this.locationTask.execute(new String[] { "" });
    }

    /**
     * The JSON is parsed to a tree first and then mapped to LocationNetwork; malformed input is
     * printed and yields null.
     */
    private LocationNetwork parseLocation(String json) {
        LocationNetwork locationNetwork = null;
        try {
            Gson gson = new Gson();
            JsonObject element =
                    gson.fromJson(json, JsonObject.class);
            locationNetwork = gson.fromJson(element,
                    new TypeToken<LocationNetwork>() {}.getType());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return locationNetwork;
    }

    @Override
    public void onError(RequestType requestType, int errorType, String addressKey) {
        // Only failed weather requests get the cache fallback; failures of other request types are
        // ignored here.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (this.weatherTask != null) {
                this.weatherTask.cancel(true);
            }
            this.weatherTask = new WeatherLoadTask(this, addressKey);
            this.weatherTask.execute(new String[] { "" });
        }
    }

    public void scheduleRefresh(long time) {
        if (this.handler == null) {
            this.handler = new Handler(this);
        }
        // Removing before sending keeps at most one refresh message queued, so repeated calls
        // reset the delay instead of stacking redraws.
        this.handler.removeMessages(refreshMessage);
        Message messageWork = new Message();
        messageWork.what = refreshMessage;
        this.handler.sendMessageDelayed(messageWork, time);
    }

    public void cancelRefresh() {
        if (this.handler != null) {
            this.handler.removeMessages(refreshMessage);
        }
    }

    public boolean handleMessage(Message message) {
        // Returning false lets the Handler also run its own handleMessage after this callback.
        if (message.what == refreshMessage) {
            WeatherUtils.refreshWidgets(this.context);
            if (this.context != null) {
                scheduleRefresh(1800000L);
            }
        }
        return false;
    }

    private class LocationFetchTask extends AsyncTask<String, Void, Boolean> {
        private String cityKey;
        private String json;
        private Context appContext;
        private WeatherEntity weather = null;
        private RequestType requestType;

        LocationFetchTask(RequestType requestType, Context appContext, String json, String cityKey) {
            this.json = json;
            this.cityKey = cityKey;
            this.appContext = appContext;
            this.requestType = requestType;
        }

        /**
         * Runs on the background thread. A parsed weather response is stamped with the current
         * time, which WeatherRefreshTask later compares against its two-hour limit. It is then
         * saved under cityKey and the key leaves the refreshing set; a response that fails to
         * parse changes nothing.
         */
        protected Boolean runRequest(String... params) {
            Address address;
            if (this.requestType.equals(RequestType.WEATHER_REQUEST)) {
                this.weather = WeatherUtils.parseWeatherEntity(this.json);
                if (this.weather != null) {
                    this.weather.setUpdatedTime(System.currentTimeMillis());
                    if (this.cityKey != null) {
                        ApplicationModules.getInstants().saveWeatherData(WidgetTransService.this.context, this.cityKey,
                                this.weather);
                    }
                    WidgetState.clearRefreshing(this.cityKey);
                    if (WidgetState.refreshingAddressIds.contains(this.cityKey)) {
                        WidgetState.refreshingAddressIds.remove(this.cityKey);
                    }
                }
            } else if (this.requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                LocationNetwork locationObj = WidgetTransService.this.parseLocation(this.json);
                address = new Address();
                address.isCurrentAddress = true;
                // If parsing returned null, the first call throws, the geometry stays unset and
                // the name falls back to the current-location string. refreshForAddress then sees
                // a current address without geometry and asks for the device location again.
                try {
                    address.setFormatted_address(locationObj.getCity() + "," + locationObj.getCountry());
                    address.setGeometry(new Geometry(new Location(locationObj.getLatitude(),
                            locationObj.getLongitude())));
                    // The located address is persisted, and the current-location weather is
                    // flagged as needing an update.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", this.appContext);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(this.appContext,
                            ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception ex) {
                    address.setFormatted_address(this.appContext.getString(R.string.txt_current_location));
                }
                WidgetTransService.this.refreshForAddress(address);
            }
            return true;
        }

        // Widgets redraw once the response is stored.
        protected void handleResult(Boolean isLoaded) {
            // Runs after every runRequest, which always returns true, so widgets redraw even when
            // parsing failed.
            WeatherUtils.refreshWidgets(WidgetTransService.this.context);
        }

        protected Boolean doInBackground(String... paramVarArgs) {
            return runRequest(paramVarArgs);
        }

        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }
    }

    /**
     * Fallback after a failed weather request. It shows cached data for the key if any, otherwise
     * marks the key pending.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String addressKey;

        public WeatherLoadTask(Context context, String addressKey) {
            this.context = context;
            this.addressKey = addressKey;
        }

        protected WeatherEntity loadWeather(String... params) {
            // Runs in the background with the key given to onError, e.g. the coordinates key built
            // for an offline address.
            WeatherEntity data =
                    ApplicationModules.getInstants().getWeatherData(this.context, this.addressKey);
            return data;
        }

        protected void handleResult(WeatherEntity result) {
            if (result == null) {
                WidgetState.refreshingAddressIds.add(this.addressKey);
            }
            // Redrawn to show the failed state or to stop a widget's spinner; a redraw of stale
            // data would only ask again.
            if (WidgetState.clearRefreshing(this.addressKey) || result == null) {
                WeatherUtils.refreshWidgets(WidgetTransService.this.context);
            }
        }

        protected WeatherEntity doInBackground(String... paramVarArgs) {
            return loadWeather(paramVarArgs);
        }

        protected void onPostExecute(WeatherEntity result) {
            handleResult(result);
        }
    }

    private class WeatherRefreshTask extends AsyncTask<String, Void, WeatherEntity> {
        double latitude;
        double longitude;
        private Context context;
        private String query;
        WeatherEntity weather;

        public WeatherRefreshTask(Context context, String query, double latitude, double longitude) {
            this.context = context;
            this.query = query;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        protected WeatherEntity loadWeather(String... params) {
            // Reads the cache in the background under the "lat,lng" query text.
            this.weather = ApplicationModules.getInstants().getWeatherData(this.context, this.query);
            return this.weather;
        }

        protected void applyResult(WeatherEntity result) {
            // A zero latitude or longitude ends the refresh here, with neither a redraw nor a
            // request.
            if (this.latitude == 0.0D || this.longitude == 0.0D) return;
            // 7,200,000 ms is two hours. For example, data stamped 90 minutes ago is reused and
            // the widgets redraw a second later, while data three hours old, or no data, triggers
            // a network request.
            if (result != null && System.currentTimeMillis() - result.getUpdatedTime() < 7200000L) {
                WidgetState.clearRefreshing(
                        WeatherUtils.coordinatesKey(this.latitude, this.longitude));
                (new Handler()).postDelayed(new Runnable() {
                    public void run() {
                        WeatherUtils.refreshWidgets(WidgetTransService.this.context);
                    }
                }, 1000L);
            } else {
                // The tag repeats the "lat,lng" text; the response or failure returns through
                // onRequestSuccess or onError.
                WidgetTransService.this.weatherFetcher.setRequestTag(this.latitude + "," + this.longitude);
                WidgetTransService.this.weatherFetcher.getWeatherDataHourly(this.latitude, this.longitude, 0L);
            }
        }

        protected WeatherEntity doInBackground(String... paramVarArgs) {
            return loadWeather(paramVarArgs);
        }

        protected void onPostExecute(WeatherEntity result) {
            applyResult(result);
        }
    }
}
