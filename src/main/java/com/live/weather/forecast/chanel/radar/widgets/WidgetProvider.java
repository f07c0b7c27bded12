/*
 * Renders a home-screen weather widget. For each widget id it resolves the address assigned to
 * that widget, loads that address's cached weather on a background AsyncTask, then fills a
 * RemoteViews layout with time, date, summary, icon and temperature. If no address resolves it
 * shows an empty layout that opens the settings screen, and if no weather is cached it asks
 * WidgetService to fetch some. Taps on the widget's buttons come back to this class as broadcasts
 * carrying the button action in an extra, and onReceive dispatches them. In-flight refresh state
 * is shared with other code through WidgetState's static refreshing set.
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
import com.live.weather.forecast.chanel.radar.models.weather.DataHour;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Created lazily in both updateWidget and onReceive, because either can be the first method
     * called on this instance.
     */
    private WidgetAddressManager repository;
    /**
     * Either "C" or "F", set by loadUnitPreferences; populateViews uses it to pick the Celsius
     * conversion or the raw value.
     */
    private String temperatureUnit = "C";
    /**
     * Either "12h" or "24h", set by loadUnitPreferences; chooses the "hh:mm a" or "HH:mm" time
     * pattern.
     */
    private String timeFormat = "12h";
    /**
     * Holds only the most recently started task; each updateWidget call replaces it.
     */
    private WidgetRefreshTask refreshTask = null;
    private PreferenceHelper preferences = new PreferenceHelper();

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (repository == null) {
            repository = new WidgetAddressManager();
        }
        preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // The widget's stored position selects its address; a null result sends the widget to the
        // empty layout below.
        Address address = repository.resolveAddress(context, WidgetState.getAddressPosition(context, appWidgetId), appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget);

        if (address == null) {
            // Units must be loaded before createEmptyViews, which reads timeFormat; on the other
            // branch they are loaded inside the background task instead.
            loadUnitPreferences(context);
            appWidgetManager.updateAppWidget(appWidgetId, createEmptyViews(context, appWidgetId));
        } else {
            // The latitude/longitude key names this address both in the weather cache and in
            // WidgetState.refreshingAddressIds.
            String addressKey = WeatherUtils.coordinatesKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            // The task loads weather off the main thread and then calls populateViews from
            // onPostExecute; the single empty-string argument is never read.
            refreshTask = new WidgetRefreshTask(context, appWidgetManager, appWidgetId, views, address, addressKey);
            refreshTask.execute(new String[]{""});
        }
    }

    /**
     * Chooses what to show by hour: current conditions if they belong to this hour, otherwise the
     * hourly entry for this hour, otherwise placeholders with a fetch request. It finishes by
     * wiring the button and settings intents and pushing the views to the widget manager.
     */
    private void populateViews(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final RemoteViews views, final Address address, final String addressKey, WeatherEntity weatherEntity) {
        String date = DateTimeUtils.formatCurrentTime(context, "EEE") + " " + DateTimeUtils.formatMonthDay(context);
        Calendar calendar = Calendar.getInstance();
        // The device offset is the raw offset plus DST savings when daylight time is in effect;
        // for example, a zone at UTC+7 with no DST gives 7 × 3600000 = 25200000 ms.
        int offset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(calendar.getTime())) {
            offset += TimeZone.getDefault().getDSTSavings();
        }
        // The 24-hour text is computed first and replaced only when the 12-hour format is
        // selected.
        String timeNow = DateTimeUtils.formatNow(offset, "HH:mm");
        if (timeFormat.equals("12h")) {
            timeNow = DateTimeUtils.formatNow(offset, "hh:mm a");
        }

        // Set only when this call itself starts a fetch, so that the spinner is forced visible
        // further down.
        boolean refreshAnimationFlag = false;
        views.setTextViewText(R.id.tv_date_time, timeNow);
        views.setTextViewText(R.id.tv_day_widget, date);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        // The default background is set before branching, so it stays if no hourly entry matches.
        views.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);
        if (weatherEntity != null) {
            int offestAddress = 0;
            try {
                // The entity's offset is in hours and is converted to milliseconds; for example,
                // "5.5" gives 5.5 × 3600000 = 19800000. If parsing fails the value stays 0.
                offestAddress = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // The device's own offset is always used in the end
            if (offestAddress != offset) {
                offestAddress = offset;
            }
            timeNow = DateTimeUtils.formatNow(offestAddress, "HH:mm");
            if (timeFormat.equals("12h")) {
                timeNow = DateTimeUtils.formatNow(offestAddress, "hh:mm a");
            }
            // The "yyMMddHH" key makes two times equal only when year, month, day and hour all
            // match; for example, 14:05 and 14:59 on the same day give the same key.
            String currentDate = DateTimeUtils.formatNow(offestAddress, "yyMMddHH");
            // The entity time is in seconds; multiplying by 1000L converts it to milliseconds in
            // long arithmetic.
            String dateData = DateTimeUtils.formatTime(weatherEntity.getCurrently().getTime() * 1000L, offestAddress, "yyMMddHH");
            if (dateData == null || !currentDate.equals(dateData)) {
                // Current data is not for this hour: look for the matching hourly entry
                ArrayList<DataHour> dataHourArrayList = weatherEntity.getHourly().getData();
                DataHour dataHour = null;
                boolean canShow = false;
                // This takes the first non-null hourly entry in the current hour. If none matches,
                // only the address and default background set above are shown.
                for (int i = 0; i < dataHourArrayList.size(); i++) {
                    // When no entry matches, dataHour is left pointing at the last entry examined,
                    // but canShow stays false, so it is not used.
                    dataHour = dataHourArrayList.get(i);
                    if (dataHour != null) {
                        if (currentDate.equals(DateTimeUtils.formatTime(dataHour.getTime() * 1000L, offestAddress, "yyMMddHH"))) {
                            canShow = true;
                            break;
                        }
                    }
                }

                if (canShow) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    // Summary, icon and background all come from the matched hourly entry rather
                    // than from the current conditions.
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(dataHour.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(dataHour.getIcon()));
                    views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getWidgetBackground(dataHour.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        // Stored temperatures are Fahrenheit, since the raw value is labelled F
                        // below. The value is rounded, converted and rounded again; for example,
                        // 71.6 rounds to 72, (72 − 32) × 5/9 ≈ 22.2, shown as "22".
                        views.setTextViewText(R.id.tv_temperature_widget, "" + (Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(dataHour.getTemperature())))));
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(dataHour.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    // Removes any bitmap previously set on iv_background_widget.
                    views.setImageViewBitmap(R.id.iv_background_widget, null);
                }
                // Request fresh data when the cached data is two hours old or more
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 7200000L) {
                    refreshWeatherService(context, address, null);
                }
            } else {

                // The current conditions belong to this hour, so they are rendered directly, with
                // the same unit handling as the hourly branch.
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(weatherEntity.getCurrently().getIcon()));
                views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getWidgetBackground(weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                views.setImageViewBitmap(R.id.iv_background_widget, null);
            }
        } else {
            // No weather is cached, so a fetch starts unless one for this address key is already
            // in the refreshing set; the fields show placeholders meanwhile.
            if (!WidgetState.refreshingAddressIds.contains(addressKey)) {
                refreshWeatherService(context, address, null);
                refreshAnimationFlag = true;
            }
            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getWidgetBackground(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }
        // Each button gets its own action string (see createActionIntent), so the three buttons of
        // one widget, and the same button on different widgets, never share a single
        // PendingIntent.
        PendingIntent pendingIntentNext = createActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent pendingIntentPrevious = createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingIntentRefresh = createActionIntent(context, appWidgetId, "WIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentNext);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentPrevious);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);
        // Next and previous are always hidden, so only refresh and the settings tap can be reached
        // from this layout.
        views.setViewVisibility(R.id.iv_next_widget, View.GONE);
        views.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetState.isRefreshing(appWidgetId));
        // The spinner replaces the refresh button while WidgetState marks this widget as
        // refreshing; that mark is set by the refresh action in onReceive.
        if (WidgetState.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // This check runs after the WidgetState check, so it can override it and show the spinner
        // when this call has just started a fetch.
        if (refreshAnimationFlag) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent configIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps each widget's settings PendingIntent distinct;
        // this layout passes the formatted address, while the empty layout passes the widget id
        // extra.
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget, configPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public void loadUnitPreferences(Context context) {
        // The preferences are stored as strings, and Boolean.parseBoolean yields false for a
        // missing or non-"true" value, so the defaults are 24-hour time and Celsius.
        boolean displayMode = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        if (displayMode) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        boolean temperatureMode = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        if (temperatureMode) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Used when no address resolves for the widget. It shows only the day, the date and the time,
     * and a tap on it opens SettingActivity with the widget id.
     */
    public RemoteViews createEmptyViews(Context context, int id) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String date = DateTimeUtils.formatCurrentTime(context, "EEE") + " " + DateTimeUtils.formatMonthDay(context);
        views.setTextViewText(R.id.tv_day_widget_empty, date);
        views.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        if(timeFormat.equals("12h")) {
            String time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
            views.setTextViewText(R.id.tv_time_widget_empty,time);
        }
        else
        {
            String time = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
            views.setTextViewText(R.id.tv_time_widget_empty, time);
        }
        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(id));
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, configPendingIntent);
        return views;
    }

    private PendingIntent createActionIntent(Context context, int id, String action) {
        // The intent targets this provider class, so taps come back through onReceive, which reads
        // the action from the extra set below.
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        intent.putExtra("com.live.weather.forecast.chanel.radarWIDGET_ACTION", action);
        // PendingIntent matching compares the action but not extras, so appending the id keeps
        // FLAG_UPDATE_CURRENT from overwriting the intents of other buttons or widgets.
        intent.setAction(action + String.valueOf(id));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers pass either an address with a null key (from populateViews) or a key with a null
     * address (from the refresh action); WidgetService receives both extras as given.
     */
    public void refreshWeatherService(Context context, Address address, String addressKey) {
        Intent refreshIntent = new Intent(context, WidgetService.class);
        refreshIntent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        refreshIntent.putExtra("ADDRESS_ENTITY", address);
        refreshIntent.putExtra("ADDRESS_ENTITY_ID", addressKey);
        WidgetService.startWidgetWork(context, refreshIntent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            Intent serviceIntent = new Intent(context, WidgetService.class);
            WidgetService.startWidgetWork(context, serviceIntent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDisabled(Context context) {
        try {
            WidgetState.clearAll(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                Intent intent = new Intent(context, WidgetService.class);
                context.stopService(intent);
            }
        } catch (Exception e) {
        }
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget is updated separately, and a failure is logged, so one failing widget does
        // not stop the others from updating.
        for (int appWidgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // System update broadcasts lack the action extra and only reach super.onReceive, which
        // dispatches them to onUpdate, onEnabled and the other callbacks; a missing id stays -1.
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String action = "";
            int appWidgetId = -1;
            if (bundle.containsKey("com.live.weather.forecast.chanel.radarWIDGET_ACTION")) {
                action = String.valueOf(bundle.getString("com.live.weather.forecast.chanel.radarWIDGET_ACTION", ""));
            }
            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);
                if (repository == null) {
                    repository = new WidgetAddressManager();
                }
                // Next and previous only move the widget's stored address position.
                if (action.equals("WIDGET_NEXT")) {
                    repository.showNextAddress(context, appWidgetId);
                }
                if (action.equals("WIDGET_PREVIOUS")) {
                    repository.showPreviousAddress(context, appWidgetId);
                }
                if (action.equals("WIDGET_REFRESH")) {
                    // Any earlier in-flight entry for this address is removed before the widget is
                    // marked refreshing. All widgets are then redrawn so the spinner appears, and
                    // the service is started with only the key.
                    String addressKey = WidgetState.getAddressId(context, appWidgetId);
                    if (WidgetState.refreshingAddressIds.contains(addressKey)) {
                        WidgetState.refreshingAddressIds.remove(addressKey);
                    }
                    WidgetState.markRefreshing(appWidgetId, addressKey);
                    WeatherUtils.refreshWidgets(context);
                    refreshWeatherService(context, null, addressKey);
                }
            }
        }
        super.onReceive(context, intent);
    }

    /**
     * An inner, non-static class, so the task can reach repository, loadUnitPreferences and
     * populateViews on the provider that started it.
     */
    private class WidgetRefreshTask extends AsyncTask<String, Void, WeatherEntity> {

        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private String addressKey;
        private Address address;
        private RemoteViews views;
        private Context context;

        public WidgetRefreshTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String addressKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.addressKey = addressKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Units are loaded here, before onPostExecute calls populateViews, which reads
            // temperatureUnit and timeFormat.
            loadUnitPreferences(context);
            // A null result sends populateViews into its placeholder-and-fetch branch.
            return repository.loadWeather(context, addressKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            showWeather(weatherEntity);
        }

        protected void showWeather(WeatherEntity weatherEntity) {
            populateViews(context, appWidgetManager, widgetId, views,
                    address, addressKey, weatherEntity);
        }
    }
}
