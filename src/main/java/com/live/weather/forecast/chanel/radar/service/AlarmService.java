/*
 * Background job that turns the saved location into a weather notification. The work handler picks
 * an address, either the stored current location or the first saved address, reads cached weather
 * for its coordinates and posts a notification from it straight away. If the cache is absent or at
 * least 15 minutes old and the network is up, it requests fresh data; the response is parsed on an
 * AsyncTask, saved back to the cache under the same "lat,lng" key, and the notification is posted
 * again. The fields weather, address and formattedAddress are shared by the handler, the request
 * callback and the task.
 */
package com.live.weather.forecast.chanel.radar.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.SafeJobIntentService;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.chanel.radar.MainActivity;
import com.live.weather.forecast.chanel.radar.util.UiHelper;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.database.Preference;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.weather.Currently;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.network.WeatherDataFetcher;
import com.live.weather.forecast.chanel.radar.network.WeatherListener;
import com.live.weather.forecast.chanel.radar.network.RequestType;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

/**
 * service get weather show alarm notification
 */
@SuppressLint("Registered")
public class AlarmService extends SafeJobIntentService implements WeatherListener, Response.ErrorListener {
    /**
     * Weather read from the cache or parsed from the network; when null, showNotification posts
     * nothing.
     */
    private WeatherEntity weather;
    /**
     * Kept so a newer response can cancel the parse still running for an older one.
     */
    private WeatherFetchTask weatherTask;
    /**
     * Reassigned on each load; the task reads it to build the cache key, so it must still hold the
     * address whose weather was requested.
     */
    private Address address = new Address();
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Serves as the notification title and, on Android O and later, as the channel name.
     */
    private String formattedAddress;

    public AlarmService() {
    }

    public static void enqueueAlarm(Context context, Intent work) {
        try {
            Log.d("AlarmService", "enqueueWork");
            // 1990 is the job id shared by all work enqueued through this method. Exceptions from
            // enqueueing are printed and swallowed so the calling receiver carries on.
            enqueueWork(context, AlarmService.class, 1990, work);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d("AlarmService", "onHandleIntent");
        // The intent's contents are not read; every alarm runs the same load.
        loadWeatherForLocation();
    }

    private void showNotification() {

        Intent myIntent = new Intent(AlarmService.this, MainActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager mNotifyManager;
        Notification.Builder mBuilder;
        // Without weather the method returns without posting, so any earlier notification stays as
        // it was.
        if (weather != null) {
            Currently currently = weather.getCurrently();

            // Celsius is the default. The Fahrenheit preference below replaces it, using the raw
            // value without fahrenheitToCelsius.
            String temperature = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "\u00B0C" + " (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";

            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                temperature = Math.round(currently.getTemperature()) + "\u00B0F" + " (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            }
            // The icon follows the current conditions code of the forecast.
            int iconTemp = WeatherUtils.getIconResource(currently.getIcon());
            {
                mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel is named after the address, so system settings list it under the
                    // place being shown.
                    String channelName = formattedAddress;
                    try {
                        // Every channel except UiHelper.CHANNEL_ID is deleted, leaving one
                        // channel; errors here are printed and the notification still goes out.
                        List<NotificationChannel> notificationChannels = mNotifyManager.getNotificationChannels();
                        for (NotificationChannel channel : notificationChannels) {
                            if (!UiHelper.CHANNEL_ID.equals(channel.getId())) {
                                mNotifyManager.deleteNotificationChannel(channel.getId());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Creating a channel whose id already exists updates its name, so the label
                    // follows the current address.
                    NotificationChannel mChannel = new NotificationChannel(UiHelper.CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                    mBuilder = new Notification.Builder(this, UiHelper.CHANNEL_ID);
                    mNotifyManager.createNotificationChannel(mChannel);
                } else {
                    mBuilder = new Notification.Builder(this);
                }
                // The fixed id 1100 makes each post replace the previous one instead of stacking;
                // loadWeatherForLocation cancels the same id when there is no address.
                Notification notification = mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, myIntent, Intent.FLAG_ACTIVITY_NEW_TASK)).setContentTitle(formattedAddress).setContentText(temperature).setDefaults(Notification.DEFAULT_ALL).setSmallIcon(iconTemp).build();
                mNotifyManager.notify(1100, notification);
            }
        }
    }

    private void loadWeatherForLocation() {
        boolean checkCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type typeOfAddress = new TypeToken<Address>() {
        }.getType();
        // Reset before choosing so a previous run's address never carries over.
        address = null;
        if (checkCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", typeOfAddress, this);
        } else {
            List<Address> addresses = Preference.getAddressList(this);
            if (addresses != null && addresses.size() != 0) {
                // Outside current-location mode the first saved address is used.
                address = addresses.get(0);
            }
        }
        // No address means nothing to show, so any earlier weather notification is removed.
        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }

        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();
            Double latitude = address.getGeometry().getLocation().getLat();
            Double longitude = address.getGeometry().getLocation().getLng();
            // The "lat,lng" string is the cache key, and the task saves under the same format;
            // latitude 10.5 and longitude -20.25 give "10.5,-20.25".
            String coord = latitude + "," + longitude;

            weather = ApplicationModules.getInstants().getWeatherData(this, coord);

            // Posting before the freshness check shows cached weather at once; a later fetch posts
            // again with new data.
            showNotification();
            // 15 * 60 * 1000 = 900000 ms. Weather updated 10 minutes ago (600000 ms) is reused and
            // no request is made; 20 minutes ago (1200000 ms) leads to a fetch.
            if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < 15 * 60 * 1000) {
                //too early, use database data
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                return;
            }

            if (WeatherUtils.isNetworkAvailable(this)) {
                WeatherDataFetcher weatherFetcher = new WeatherDataFetcher(RequestType.NOTIFI_WEATHER, this);
                // Success arrives in onRequestSuccess; onError does nothing, so the cached
                // notification stands after a failure.
                weatherFetcher.getWeatherData(latitude, longitude, 0L);
            }
        }
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String result) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String result, String location) {
        // Only responses tagged NOTIFI_WEATHER are handled; the JSON is parsed off the main thread
        // in WeatherFetchTask.
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(this, result);
            weatherTask.execute("");
        }
    }

    private class WeatherFetchTask extends AsyncTask<String, Object, Boolean> {
        WeatherEntity weatherResult = null;
        String json;
        Context context;

        protected Boolean doInBackground(String... params) {
            return fetchWeather(params);
        }

        protected void onPostExecute(Boolean result) {
            onWeatherLoaded(result);
        }

        WeatherFetchTask(Context context, String json) {
            this.json = json;
            this.context = context;
        }

        /**
         * Returns true whether parsing worked or not; a null weatherResult later clears weather,
         * so showNotification then posts nothing.
         */
        protected Boolean fetchWeather(String... params) {
            weatherResult = WeatherUtils.parseWeatherEntity(json);
            if (weatherResult != null) {
                // This timestamp is what the 15-minute check in loadWeatherForLocation reads on
                // the next run.
                weatherResult.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherResult.setAddressFormatted(address.getFormatted_address());
                    // If the address has no geometry or location the exception is printed and the
                    // cache is left unchanged, but the notification still updates.
                    try {
                        String coord = address.getGeometry().getLocation().getLat() + ","
                                + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(context, coord, weatherResult);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        protected void onWeatherLoaded(Boolean result) {
            // Runs on the main thread after parsing; it replaces the shared weather field, then
            // reposts.
            weather = weatherResult;
            showNotification();
        }
    }
}
