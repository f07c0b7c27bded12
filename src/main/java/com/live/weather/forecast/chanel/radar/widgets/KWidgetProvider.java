/*
 * Drives a home-screen weather widget. onUpdate loads the unit and time-format preferences, then
 * for each widget id updateWidget resolves that widget's address. It then either shows an empty
 * layout or starts an AsyncTask that loads weather by coordinates key on a worker thread and
 * passes it to fillWidget. fillWidget writes current conditions, a six-slot hourly strip, click
 * intents and the refresh indicator into RemoteViews and pushes them. Button taps come back as
 * broadcasts to this same class, where onReceive handles next, previous and refresh. Refreshes are
 * requested from WidgetService.
 */
package com.live.weather.forecast.chanel.radar.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.activities.SettingActivity;
import com.live.weather.forecast.chanel.radar.util.DateTimeUtils;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.weather.DataDay;
import com.live.weather.forecast.chanel.radar.models.weather.DataHour;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class KWidgetProvider extends AppWidgetProvider {
    /**
     * Set only by loadPreferences and read by fillWidget and fillHourlyForecast. "C" makes them
     * convert the entity's Fahrenheit values with fahrenheitToCelsius. Until loadPreferences runs,
     * Celsius is used.
     */
    private String temperatureUnit = "C";
    /**
     * "12h" selects the hh:mm a patterns; any other value selects the 24-hour HH:mm patterns. Like
     * temperatureUnit, it changes only in loadPreferences.
     */
    private String timeFormat = "12h";
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Created lazily by both updateWidget and onReceive. It loads weather by key and steps a
     * widget through its addresses.
     */
    private WidgetAddressManager navigator;
    /**
     * Holds the most recently started task; each updateWidget call replaces the reference.
     */
    private WidgetUpdateTask updateTask = null;

    /**
     * Carries one widget's id, views, address and key across the thread hop. doInBackground runs
     * the load off the main thread, and onPostExecute fills and pushes the views on the main
     * thread once the load returns.
     */
    private class WidgetUpdateTask extends AsyncTask<String, Integer, WeatherEntity> {
        private int widgetId;
        private AppWidgetManager manager;
        private Context context;
        private String key;
        private RemoteViews views;
        private Address address;

        public WidgetUpdateTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views,
                                Address address, String key) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.key = key;
        }

        /**
         * The string params are not used; the lookup uses only the coordinates key captured at
         * construction.
         */
        protected WeatherEntity loadWeather(String... params) {
            return navigator.loadWeather(context, key);
        }

        /**
         * The entity may be null, in which case fillWidget shows placeholders and may request a
         * refresh.
         */
        protected void showWeather(WeatherEntity entity) {
            fillWidget(context, manager, widgetId, views, address, key, entity);
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return loadWeather(strings);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            showWeather(weatherEntity);
        }
    }

    /**
     * Ensures the navigator exists, resolves the address for the widget's stored position, then
     * either pushes the empty layout right away or hands off to the async load.
     */
    public void updateWidget(Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        if (navigator == null) {
            navigator = new WidgetAddressManager();
        }
        preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // The widget's saved address position picks the address. A null result means the widget
        // has no address to show.
        Address address = navigator.resolveAddress(context, WidgetState.getAddressPosition(context, appWidgetId), appWidgetId);
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_kwidget);
        if (address == null) {
            // if address null, show empty widget
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyWidget(context, appWidgetId));
            return;
        } else {
            // The lat/lng key is also the value checked against WidgetState.refreshingAddressIds
            // in fillWidget.
            String key = WeatherUtils.coordinatesKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            updateTask = new WidgetUpdateTask(context, appWidgetManager, appWidgetId, views, address, key);
            updateTask.execute("");
        }
    }

    private void fillWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                            RemoteViews views, Address address, String key, WeatherEntity weatherEntity) {
        // Builds the header first, then either the weather block or placeholders, then click
        // intents and refresh-indicator state. Only the final updateAppWidget call pushes
        // everything to the screen.
        String day = DateTimeUtils.formatCurrentTime(context, "EEE");
        String dayTitle = day + " " + DateTimeUtils.formatMonthDay(context);
        boolean needReFetch = false;

        // get timezone
        int timezone = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            timezone += TimeZone.getDefault().getDSTSavings();
        }
        DateTimeUtils.formatNow(timezone, "HH:mm");

        // title of day and city name
        views.setTextViewText(R.id.tv_day_widget, dayTitle);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

        if (weatherEntity != null) {
            // humidity
            views.setTextViewText(R.id.hudimity, Math.round(weatherEntity.getCurrently().getHumidity() * 100) + "%");

            // precipitation
            int precipitation = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);
            if (precipitation == 0) {
                double precip = WeatherUtils.inchToMm(weatherEntity.getCurrently().getPrecipIntensity());
                // Intensity is stored in inches and converted here. The pattern keeps up to six
                // decimals and drops trailing zeros, so 2.540000 prints as "2.54".
                String output = new DecimalFormat("#.######").format(precip);
                views.setTextViewText(R.id.precipitation, String.valueOf(output + " " + context.getString(R.string.mm_str)));
            } else {
                double precip = weatherEntity.getCurrently().getPrecipIntensity();
                views.setTextViewText(R.id.precipitation, precip + context.getString(R.string.inch_str));
            }

            // time
            int timeZoneOffset = 0;
            // get timeZone Offset
            try {
                // The offset string is in hours and becomes milliseconds. For example, "5.5" ×
                // 3,600,000 gives 19,800,000. A null or unparseable value is caught and treated as
                // 0.
                timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
                timeZoneOffset = 0;
            }
            // the device's offset is always used
            if (timeZoneOffset != timezone) {
                timeZoneOffset = timezone;
            }
            // Updated time is epoch milliseconds, the same unit compared with currentTimeMillis
            // further down.
            if (timeFormat.equals("12h"))
                views.setTextViewText(R.id.updated_time, UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "hh:mm a").toUpperCase());
            else
                views.setTextViewText(R.id.updated_time, UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "HH:mm").toUpperCase());

            // fill six hour forecast
            this.fillHourlyForecast(views, weatherEntity, timeZoneOffset);

            // get time of now
            String nowTime = DateTimeUtils.formatNow(timeZoneOffset, "yyMMddHH");
            // get time current
            String currentTime = DateTimeUtils.formatTime(weatherEntity.getCurrently().getTime() * 1000L, timeZoneOffset, "yyMMddHH");

            // Uses the currently block only when it falls in this same hour. Otherwise the hourly
            // list is searched for the matching hour.
            if (currentTime != null && nowTime.equals(currentTime)) {
                // show current time
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(weatherEntity.getCurrently().getIcon()));

                // temperature
                if (temperatureUnit.equals("C")) {
                    // Fahrenheit is rounded before conversion and rounded again after it. For
                    // example, 71.6°F rounds to 72, converts to 22.2 and is shown as 22.
                    views.setTextViewText(R.id.tv_temperature_widget,
                            "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "° C");
                    // Daily entry 0 is taken as today for the min/max labels. Those labels are set
                    // only in this branch, never in the hourly fallback.
                    final DataDay daily = weatherEntity.getDaily().getData().get(0);
                    views.setTextViewText(R.id.min_temp, "" + (Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(daily.getTemperatureMin())))) + "°C");
                    views.setTextViewText(R.id.max_temp, "" + (Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(daily.getTemperatureMax())))) + "°C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "° F");
                    final DataDay daily = weatherEntity.getDaily().getData().get(0);
                    views.setTextViewText(R.id.min_temp, "" + Math.round(daily.getTemperatureMin()) + "°F");
                    views.setTextViewText(R.id.max_temp, "" + Math.round(daily.getTemperatureMax()) + "°F");
                }
            } else {
                // get current hour
                DataHour currentHour = null;
                boolean timeSuccess = false;
                // Linear scan that stops at the first non-null hourly entry whose hour stamp
                // equals nowTime.
                ArrayList<DataHour> dataHours = weatherEntity.getHourly().getData();
                for (int i = 0; i < dataHours.size(); i++) {
                    DataHour dataHour = dataHours.get(i);
                    if (dataHour != null) {
                        String time = DateTimeUtils.formatTime(dataHour.getTime() * 1000L, timeZoneOffset, "yyMMddHH");
                        if (nowTime.equals(time)) {
                            currentHour = dataHour;
                            timeSuccess = true;
                            break;
                        }
                    }
                }
                // With no matching hour, the summary, icon and temperature views keep their layout
                // contents.
                if (timeSuccess) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(currentHour.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(currentHour.getIcon()));

                    // temperature
                    if (temperatureUnit.equals("C")) {
                        views.setTextViewText(R.id.tv_temperature_widget,
                                "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(currentHour.getTemperature()))));
                        views.setTextViewText(R.id.tv_temperature_type, "° C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(currentHour.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "° F");
                    }
                }

                // refresh when the data is at least two hours old
                long currentTimeMS = System.currentTimeMillis();
                long time = weatherEntity.getUpdatedTime();
                long deviant = currentTimeMS - time;
                // 7,200,000 ms is two hours. This check runs whenever the current block is stale,
                // whether or not an hourly entry matched.
                boolean needRefreshWeather = (deviant >= 7200000L);
                // Passes the address with a null key, the reverse of the refresh request made in
                // onReceive.
                if (needRefreshWeather) {
                    requestRefresh(context, address, null);
                }
            }
            // uv_index
            views.setTextViewText(R.id.uv_index, weatherEntity.getCurrently().getUvIndex());
        } else {
            // fill data empty
            boolean isLoading = WidgetState.refreshingAddressIds.contains(key);

            if (!isLoading) {
                // Forces the animated refresh indicator later, even when the widget itself is not
                // marked refreshing.
                needReFetch = true;
                requestRefresh(context, address, null);
            }

            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }

        // onClick
        PendingIntent nextButtonPendingIntent = createActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent prevButtonPendingIntent = createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent refreshPendingIntent = createActionIntent(context, appWidgetId, "WIDGET_REFRESH");

        views.setOnClickPendingIntent(R.id.iv_next_widget, nextButtonPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, prevButtonPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);

        // next/previous buttons are hidden
        views.setViewVisibility(R.id.iv_next_widget, View.GONE);
        views.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        // refresh state
        DebugLog.loge("isWidgetRefreshing: " + WidgetState.isRefreshing(appWidgetId));
        // Shows either the static refresh icon or its animation, never both. needReFetch below can
        // override this toward the animation.
        if (WidgetState.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        if (needReFetch) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // onClickMenu
        Intent configIntent = new Intent(context, SettingActivity.class);
        // Setting the widget id as the action keeps each widget's activity PendingIntent distinct,
        // because PendingIntent matching ignores extras.
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        configIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.main_view, configPendingIntent);

        // update state widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * The preferences are stored as strings. Boolean.parseBoolean returns false for null or any
     * text other than "true", which gives 24h time and Celsius.
     */
    public void loadPreferences(Context context) {
        // load display time
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        // load display temperature
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }

    }

    /**
     * Layout shown when a widget has no address. It shows the date and current time, and tapping
     * opens SettingActivity with the widget id.
     */
    public RemoteViews buildEmptyWidget(Context context, final int appWidgetId) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String day = DateTimeUtils.formatCurrentTime(context, "EEE");
        view.setTextViewText(R.id.tv_day_widget_empty, day + " " + DateTimeUtils.formatMonthDay(context));
        if (timeFormat.equals("12h"))
            view.setTextViewText(R.id.tv_time_widget_empty,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        else
            view.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return view;
    }

    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, this.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.live.weather.forecast.chanel.radarWIDGET_ACTION", action);
        // Appending the id makes the action differ for each widget and button. This stops intents
        // sharing request code 0 and FLAG_UPDATE_CURRENT from overwriting each other's extras.
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers fill one identity field and leave the other null: fillWidget passes the address and
     * onReceive passes the key.
     */
    public void requestRefresh(Context context, Address address, String key) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", key);
        WidgetService.startWidgetWork(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            Intent intent = new Intent(context, WidgetService.class);
            WidgetService.startWidgetWork(context, intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDisabled(Context context) {
        try {
            WidgetState.clearAll(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class))
                context.stopService(new Intent(context, WidgetService.class));
        } catch (Exception ignored) {
        }
        super.onDisabled(context);
    }

    /**
     * Method for updating widget views with remote views.
     *
     * @param context current context.
     * @param manager AppWidgetManager for widget update.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager manager,
                         int[] appWidgetIds) {
        // Loaded once before the loop, so every widget in this batch uses the same units and time
        // format.
        loadPreferences(context);
        for (int id : appWidgetIds) {
            // A failure in one widget is logged so the remaining ids still get updated.
            try {
                // The actual draw happens later in the task's onPostExecute, outside this try
                // block.
                updateWidget(context, manager, id);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        super.onUpdate(context, manager, appWidgetIds);
    }

    /**
     * Method for handling action button press
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first lets AppWidgetProvider dispatch the standard update, enable and
        // disable callbacks. Only the custom action extra is handled below.
        super.onReceive(context, intent);
        // Stays -1 when the id extra is absent. If the key exists but holds no int, getInt returns
        // INVALID_APPWIDGET_ID instead.
        int appWidgetId = -1;
        String action = "";
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            if (extras.containsKey("com.live.weather.forecast.chanel.radarWIDGET_ACTION"))
                action = String.valueOf(extras.getString("com.live.weather.forecast.chanel.radarWIDGET_ACTION", ""));
            if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID))
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Broadcasts without the custom action, such as system updates, stop here after super
            // has handled them.
            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);
                if (navigator == null) {
                    navigator = new WidgetAddressManager();
                }
                if (action.equals("WIDGET_NEXT")) {
                    navigator.showNextAddress(context, appWidgetId);
                }
                if (action.equals("WIDGET_PREVIOUS")) {
                    navigator.showPreviousAddress(context, appWidgetId);
                }
                if (action.equals("WIDGET_REFRESH")) {
                    // Any earlier entry for this key is dropped before the widget is marked
                    // refreshing. The widgets are redrawn to show the spinner before the service
                    // is asked to reload.
                    String key = WidgetState.getAddressId(context, appWidgetId);
                    if (WidgetState.refreshingAddressIds.contains(key))
                        WidgetState.refreshingAddressIds.remove(key);
                    WidgetState.markRefreshing(appWidgetId, key);
                    WeatherUtils.refreshWidgets(context);
                    requestRefresh(context, null, key);
                }
            }
        }
    }

    /**
     * Fills six fixed slots from hourly entries 0 to 5 in order, setting a time, temperature and
     * icon for each. A seventh id in any array would need a matching entry in the other two.
     */
    private void fillHourlyForecast(RemoteViews views, WeatherEntity weatherEntity, int timeZoneOffset) {
        int[] iconIds = {R.id.img_1, R.id.img_2, R.id.img_3, R.id.img_4, R.id.img_5, R.id.img_6};
        int[] timeIds = {R.id.time_1, R.id.time_2, R.id.time_3, R.id.time_4, R.id.time_5, R.id.time_6};
        int[] temperatureIds = {R.id.temp_1, R.id.temp_2, R.id.temp_3, R.id.temp_4, R.id.temp_5, R.id.temp_6};

        ArrayList<DataHour> dataHours = weatherEntity.getHourly().getData();
        for (int i = 0; i < iconIds.length; i++) {
            if (timeFormat.equals("12h"))
                views.setTextViewText(timeIds[i], (DateTimeUtils.formatTime(dataHours.get(i).getTime() * 1000L,
                        timeZoneOffset, "hh:mma").replaceAll("\\.", "").toUpperCase()));
            else
                views.setTextViewText(timeIds[i], (DateTimeUtils.formatTime(dataHours.get(i).getTime() * 1000L,
                        timeZoneOffset, "HH:mm").toUpperCase()));
            if (temperatureUnit.equals("C"))
                views.setTextViewText(temperatureIds[i], (String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHours.get(i).getTemperature()))) + "°C"));
            else
                views.setTextViewText(temperatureIds[i], (String.valueOf(Math.round(dataHours.get(i).getTemperature())) + "°F"));
            views.setImageViewResource(iconIds[i], WeatherUtils.getIconResource(dataHours.get(i).getIcon()));
        }
    }
}
