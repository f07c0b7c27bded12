/*
 * Keeps one ongoing status-bar notification (id 1122) showing the current temperature, summary,
 * place and time for a single address. Each intent runs fetchWeatherForAddress, which picks the
 * stored current-location address or the first saved address and starts CachedWeatherTask with a
 * "lat,lng" key. That task shows cached weather at once. When the cache is missing or at least 15
 * minutes old, it also requests fresh data with this service as listener. onRequestSuccess then
 * runs WeatherSaveTask, which parses the reply, stores it under the same key and redraws; the
 * tasks and showNotification share currentAddress, addressName and currentWeather.
 */
package com.live.weather.forecast.chanel.radar.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.chanel.radar.MainActivity;
import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.util.NotificationChecker;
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

public class NotificationService extends IntentService implements WeatherListener, Response.ErrorListener {

    /**
     * Reads the KEY_... flags that decide where the address comes from and whether the
     * notification is shown at all.
     */
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private Address           currentAddress  = new Address();
    private String            addressName;
    /**
     * Latest save task; a new server reply cancels the previous one before starting, so only one
     * is tracked.
     */
    private WeatherSaveTask   weatherTask;
    /**
     * Weather last loaded from cache or parsed from a reply; showNotification draws nothing while
     * it is null.
     */
    private WeatherEntity    currentWeather;

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent triggers a full pass (address choice, cache read, possible request); the
        // intent's contents are not read.
        fetchWeatherForAddress();
    }

    public void fetchWeatherForAddress() {
        boolean isCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        Type type = new TypeToken<Address>() {
        }.getType();

        // Reset first so an address picked by an earlier intent is not reused when none is found
        // now.
        currentAddress = null;
        if (isCurrentLocation) {
            // With the current-location flag set, the address is the object stored under
            // KEY_OBJECT_ADDRESS; otherwise the first saved entry is used, and a null or empty
            // list leaves it null.
            currentAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else {
            List<Address> mAddresses = Preference.getAddressList(this);
            if (mAddresses != null && mAddresses.size() > 0) currentAddress = mAddresses.get(0);
        }

        if (currentAddress == null) {
            // No address means no notification: the one posted under id 1122 is removed and
            // nothing is fetched.
            NotificationManagerCompat.from(this).cancel(1122);
        }

        // An address without geometry or location is skipped without cancelling, so any earlier
        // notification stays as it was.
        if (currentAddress != null && currentAddress.getGeometry() != null && currentAddress.getGeometry().getLocation() != null) {
            addressName = currentAddress.getFormatted_address();
            double lat  = currentAddress.getGeometry().getLocation().getLat();
            double lng  = currentAddress.getGeometry().getLocation().getLng();
            synchronized (NotificationService.this) {
                // The key is a plain concatenation, e.g. 21.03 and 105.85 give "21.03,105.85";
                // saveWeather builds the same form, so a stored reply is found by the next cache
                // read.
                String addressId = lat + "," + lng;
                new CachedWeatherTask(this, addressId, lat, lng).execute(new String[]{""});
            }
        }
    }

    public void showNotification() {
        // With the KEY_NOTIFICATION_ONGOING flag off, the next pass removes the notification
        // instead of updating it.
        if (!preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            NotificationManagerCompat.from(this).cancel(1122);
            return;
        }

        if (currentWeather == null) return;

        Currently currently = currentWeather.getCurrently();
        int temperature = 0;
        String summary = "";

        // parseBoolean gives false for a missing value or anything other than "true", so Celsius
        // is the default.
        boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));

        // Negative temperatures are shifted into a separate range of small icons
        if (isFahrenheit) {
            // The summary text is built before the icon shift below, so the displayed text keeps
            // the real sign.
            temperature = (int) Math.round(currently.getTemperature());
            summary = temperature + "\u00b0F (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            // Worked: -5°F becomes 140 + 5 = 145 for the icon lookup and -130 becomes 270; 0 and
            // above pass unchanged.
            if (-130 <= temperature && temperature <= -1)
                temperature = 140 - temperature;
        } else {
            // The stored temperature is treated as Fahrenheit and converted before rounding.
            temperature = (int) Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()));
            summary = temperature + "\u00b0C (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            // Worked: -5°C becomes 60 + 5 = 65 and -60 becomes 120; other values pass unchanged.
            if (-60 <= temperature && temperature <= -1)
                temperature = 60 - temperature;
        }

        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.custom_layout_notification);
        Intent       notificationIntent  = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingNoti = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is named after the address text.
            String                description         = addressName;
            try {
                // Every channel other than UiHelper.CHANNEL_ID is deleted so only this one
                // remains; a failure here is logged and the channel is still created.
                List<NotificationChannel> listChannels = notificationManager.getNotificationChannels();
                for(NotificationChannel channel : listChannels){
                    if(!UiHelper.CHANNEL_ID.equals(channel.getId())){
                        notificationManager.deleteNotificationChannel(channel.getId());
                    }
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
            // IMPORTANCE_LOW keeps the frequent updates silent.
            NotificationChannel mChannel = new NotificationChannel(UiHelper.CHANNEL_ID, description, NotificationManager.IMPORTANCE_LOW);
            builder = new Notification.Builder(this, UiHelper.CHANNEL_ID);
            notificationManager.createNotificationChannel(mChannel);
        } else {
            builder = new Notification.Builder(this);
        }

        if (isFahrenheit)
            builder.setSmallIcon(NotificationChecker.getFahrenheitIcon(temperature));
        else
            builder.setSmallIcon(NotificationChecker.getCelsiusIcon(temperature));

        // 24-hour "HH:mm" by default, replaced by "hh:mm a" (e.g. 02:30 PM) when
        // KEY_FORMAT_TIME_12H holds "true".
        String strTime = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
        if (isTwelveHourFormat())
            strTime = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");

        remoteView.setTextViewText(R.id.tv_temperature_second, summary);
        remoteView.setTextViewText(R.id.tv_address_second, addressName);
        // The same icon resource fills both image views.
        remoteView.setImageViewResource(R.id.iv_large_weather, WeatherUtils.getIconResource(currently.getIcon()));
        remoteView.setImageViewResource(R.id.iv_small_weather, WeatherUtils.getIconResource(currently.getIcon()));
        remoteView.setTextViewText(R.id.tv_time_system, strTime);

        builder.setAutoCancel(true);
        builder.setContentIntent(pendingNoti);

        // The custom RemoteViews layout is the visible content; title and text are set on the
        // builder as well.
        builder.setContent(remoteView);
        builder.setContentTitle("Check Title");
        builder.setContentText("Check");
        builder.setOngoing(true);

        Notification notification = builder.build();
        // Added to the builder's flags, so the notification stays ongoing and cannot be cleared.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Posting again with id 1122 replaces the previous notification in place rather than
        // adding another.
        notificationManager.notify(1122, notification);
    }

    public boolean isTwelveHourFormat() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
    }

    @Override
    public void onError(RequestType requestType, int errorId, String mess) {

    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }

    @Override
    public void onRequestSuccess(RequestType requestType, String json, String tag) {
        // Only replies of type NOTIFI_TEMP_WEATHER, the type CachedWeatherTask requests, are
        // handled.
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherSaveTask(this, json);
            weatherTask.execute(new String[]{""});

        }

    }

    /**
     * Parses and stores off the main thread, then redraws in onPostExecute.
     */
    private class WeatherSaveTask extends AsyncTask {
        private Context       context;
        private WeatherEntity weather    = null;
        private String        json       = null;

        WeatherSaveTask(Context context, String json) {
            this.json = json;
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return saveWeather((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object object) {
            onSaved((Boolean) object);
        }

        protected Boolean saveWeather(String... params) {
            // A reply that fails to parse leaves weather null: nothing is stored and onSaved
            // redraws from the previous currentWeather.
            weather = WeatherUtils.parseWeatherEntity(json);

            if (weather != null) {
                // This timestamp is what CachedWeatherTask compares against its 15-minute limit.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (currentAddress != null) {
                    weather.setAddressFormatted(currentAddress.getFormatted_address());
                    try {
                        String location = currentAddress.getGeometry().getLocation().getLat() + "," + currentAddress.getGeometry().getLocation().getLng();
                        // Storing happens only when an address is set; an exception while saving
                        // is logged and the task still reports true.
                        ApplicationModules.getInstants().saveWeatherData(context, location, weather);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // onSaved redraws regardless of this result.
            return true;
        }

        /**
         * Once saved, the notification is rebuilt from the entity parsed here.
         */
        protected void onSaved(Boolean result) {
            if (weather != null) currentWeather = weather;
            showNotification();
        }
    }

    /**
     * Reads cached weather for the key off the main thread and decides in onPostExecute whether a
     * request is needed.
     */
    private class CachedWeatherTask extends AsyncTask {
        double   latitude   = 0;
        double   longitude  = 0;
        private Context context;
        private String locationKey;

        public CachedWeatherTask(Context context, String locationKey, double latitude, double longitude) {
            this.context = context;
            this.locationKey = locationKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadCachedWeather((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object object) {
            onWeatherLoaded((WeatherEntity) object);
        }

        protected WeatherEntity loadCachedWeather(String... params) {
            // Writes currentWeather directly as well, so a cache miss sets it to null.
            currentWeather = ApplicationModules.getInstants().getWeatherData(context, locationKey);
            return currentWeather;
        }

        protected void onWeatherLoaded(WeatherEntity weather) {
            // With no cached entry nothing is shown and the request below is made.
            if (weather != null) {
                try {
                    // An exception while drawing is logged so the age check still runs.
                    showNotification();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                long timeDiff = (System.currentTimeMillis() - weather.getUpdatedTime());
                // 900000 ms is 15 minutes. Cached data younger than that is used as it is; older
                // or missing data is requested, and onRequestSuccess saves and shows the reply.
                if (timeDiff < 900000L) {
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    return;
                }
            }
            // The fetch reports back to this service through onRequestSuccess or onError.
            new WeatherDataFetcher(RequestType.NOTIFI_TEMP_WEATHER, NotificationService.this).getWeatherData(latitude, longitude, 0L);

        }
    }
}
