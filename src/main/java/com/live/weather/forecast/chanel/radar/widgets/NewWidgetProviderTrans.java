/*
 * Draws a home-screen weather widget that shows the time, date, a saved location and that
 * location's current conditions, and handles the widget's next, previous and refresh taps.
 * onUpdate reads the clock and temperature-unit preferences, then calls updateWidget for each
 * widget id. updateWidget resolves the widget's address: with no address it shows an empty layout,
 * otherwise a WeatherFetchTask loads weather on a worker thread and bindWeatherViews fills the
 * layout on the main thread. Button taps come back to this same provider as broadcasts, tagged by
 * an extra that onReceive reads. Reloads go through WidgetService via requestWidgetRefresh, and
 * per-widget state such as address position and refreshing flags is kept in WidgetState.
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

import java.util.Calendar;
import java.util.TimeZone;

/**
 * temperatureUnit and timeFormat hold the defaults "C" and "12h" until loadPreferences runs, and
 * only onUpdate calls it, so paths that reach drawing any other way use whatever values this
 * instance already holds.
 */
public class NewWidgetProviderTrans extends AppWidgetProvider {

    /**
     * Created lazily in both updateWidget and onReceive, because either can be the first entry
     * point on this instance.
     */
    private WidgetAddressManager addressManager;
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    /**
     * Holds only the most recently started task; each widget id processed by onUpdate replaces it.
     */
    private WeatherFetchTask fetchTask = null;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Returns before the weather is drawn: the real layout is pushed later from
     * WeatherFetchTask.onPostExecute, or right away with the empty layout when no address
     * resolves.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId) {
        if (addressManager == null) {
            addressManager = new WidgetAddressManager();
        }
        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // The widget's stored address position is turned into an Address here; a null result means
        // the widget has nothing to show and takes the empty-layout branch.
        Address widget_address = addressManager.resolveAddress(context, WidgetState.getAddressPosition(context, appWidgetId), appWidgetId);
        RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                R.layout.view_widget_new_trans);
        if (widget_address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context,appWidgetId));
        } else {
            // The latitude/longitude key identifies the location both for the cached weather
            // lookup and in refreshingAddressIds.
            String widget_key = WeatherUtils.coordinatesKey(widget_address.getGeometry().getLocation().getLat(), widget_address.getGeometry().getLocation().getLng());
            fetchTask = new WeatherFetchTask(context, appWidgetManager, appWidgetId, updateViews, widget_address, widget_key);
            // The single empty-string argument is ignored, because loadWeather reads only the
            // captured cityKey.
            fetchTask.execute(new String[]{""});
        }
    }

    /**
     * Picks what to show in order: the current reading if it falls in the current clock hour,
     * otherwise the hourly entry for that hour, otherwise nothing new for summary, icon and
     * temperature. Null weather shows placeholders and may queue a reload. Buttons, the spinner
     * and the tap target are set on every path before the views are pushed.
     */
    private void bindWeatherViews(Context context,
                                  AppWidgetManager appWidgetManager,
                                  int appWidgetId,
                                  RemoteViews updateViews,
                                  Address widget_address,
                                  String widget_key,
                                  WeatherEntity weather) {
        String date = DateTimeUtils.formatCurrentTime(context,"EEE") + " " + DateTimeUtils.formatMonthDay(context);
        // Raw offset plus DST savings when DST is in effect, in milliseconds; for example a zone
        // one hour ahead of UTC during daylight time gives 3600000 + 3600000 = 7200000.
        int deviceOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            deviceOffset += TimeZone.getDefault().getDSTSavings();
        }
        String mainTime = DateTimeUtils.formatNow(deviceOffset, "HH:mm");
        if (timeFormat.equals("12h"))
            mainTime = DateTimeUtils.formatNow(deviceOffset, "hh:mm a");

        updateViews.setTextViewText(R.id.tv_date_time, mainTime);
        updateViews.setTextViewText(R.id.tv_day_widget, date);
        updateViews.setTextViewText(R.id.tv_address_widget, widget_address.getFormatted_address());

        boolean needLoadMore = false;
        if (weather != null) {
            int time_zone_offset = deviceOffset;
            try {
                // The stored offset is in hours, so "5.5" becomes 5.5 × 3600000 = 19800000 ms; a
                // value that cannot be parsed drops to 0 before the check below.
                time_zone_offset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
                time_zone_offset = 0;
            }
            // The device time zone is always used in the end
            if (time_zone_offset != deviceOffset)
                time_zone_offset = deviceOffset;
            String currTime = DateTimeUtils.formatNow(time_zone_offset, "HH:mm");
            if (timeFormat.equals("12h"))
                currTime = DateTimeUtils.formatNow(time_zone_offset, "hh:mm a");
            // currTime ends up as a year, month, day and hour key, so two times match whenever
            // they fall in the same clock hour, no matter which display format was chosen above.
            currTime = DateTimeUtils.formatNow(time_zone_offset, "yyMMddHH");
            // The weather timestamp is in seconds and is scaled to milliseconds before being
            // formatted with the same offset and pattern.
            String weatherTime = DateTimeUtils.formatTime(weather.getCurrently().getTime() * 1000,
                    time_zone_offset, "yyMMddHH");
            // A null weatherTime or a different hour falls through to the hourly search.
            if (weatherTime != null && currTime.equals(weatherTime)) {
                updateViews.setTextViewText(R.id.tv_address_widget, widget_address.getFormatted_address());
                updateViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
                updateViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(weather.getCurrently().getIcon()));
                // The stored temperature is shown as-is under the "O F" label, and is passed
                // through fahrenheitToCelsius after a first rounding for the "O C" label.
                if (temperatureUnit.equals("C")) {
                    updateViews.setTextViewText(R.id.tv_temperature_widget, ""
                            + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(
                            weather.getCurrently().getTemperature()))));
                    updateViews.setTextViewText(R.id.tv_temperature_type,"O C");
                } else {
                    updateViews.setTextViewText(R.id.tv_temperature_widget, ""
                            + Math.round(weather.getCurrently().getTemperature()));
                    updateViews.setTextViewText(R.id.tv_temperature_type,"O F");
                }
            } else {
                // item is reused after the loop; it is only read when hasData is true, which means
                // it holds the matching hourly entry.
                boolean hasData = false;
                DataHour item = null;
                // An empty hourly list leaves hasData false, so the summary, icon and temperature
                // keep whatever the layout already shows.
                for(int i = 0; i < weather.getHourly().getData().size();i++) {
                    item = weather.getHourly().getData().get(i);
                    if(item != null) {
                        String hourTime = DateTimeUtils.formatTime(item.getTime() * 1000, time_zone_offset, "yyMMddHH");
                        if(currTime.equals(hourTime)){
                            hasData = true;
                            break;
                        }
                    }
                }
                if(hasData) {
                    updateViews.setTextViewText(R.id.tv_address_widget, widget_address.getFormatted_address());
                    updateViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(item.getSummary(), context));
                    updateViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(item.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        updateViews.setTextViewText(R.id.tv_temperature_widget, ""
                                + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(
                                item.getTemperature()))));
                        updateViews.setTextViewText(R.id.tv_temperature_type,"O C");
                    } else {
                        updateViews.setTextViewText(R.id.tv_temperature_widget, ""
                                + Math.round(item.getTemperature()));
                        updateViews.setTextViewText(R.id.tv_temperature_type,"O F");
                    }
                }
                // getUpdatedTime is compared with System.currentTimeMillis, so it is taken as
                // epoch milliseconds.
                long timeDiff = System.currentTimeMillis() - weather.getUpdatedTime();
                // 7200000 ms is two hours. Data older than that is still shown if an hour
                // matches, and a background refresh is requested either way.
                if (timeDiff >= 7200000L) {
                    requestWidgetRefresh(context, widget_address, null);
                }
            }
        } else {
            // refreshingAddressIds holds keys that already have a refresh pending, so redraws
            // don't queue duplicate requests for the same location.
            if (!WidgetState.refreshingAddressIds.contains(widget_key)) {
                // Forces the spinner on below even when WidgetState does not mark this widget as
                // refreshing.
                needLoadMore = true;
                requestWidgetRefresh(context, widget_address, null);
            }
            // The address text is replaced by "--" here, overriding the formatted address set
            // earlier.
            updateViews.setTextViewText(R.id.tv_address_widget, "--");
            updateViews.setTextViewText(R.id.tv_summary_widget,"--");
            updateViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(""));
            updateViews.setTextViewText(R.id.tv_temperature_widget, "");
            updateViews.setTextViewText(R.id.tv_temperature_type,"");
        }

        // Each of the three intents carries its action name and the widget id; see
        // createActionIntent for how they stay distinct.
        PendingIntent pendingIntent_next = createActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent pendingIntent_back = createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingIntent_refresh = createActionIntent(context, appWidgetId, "WIDGET_REFRESH");
        updateViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntent_next);
        updateViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntent_back);
        updateViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntent_refresh);
        // Next and previous are hidden here even though their click intents are attached just
        // above.
        updateViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
        updateViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        DebugLog.loge("isWidgetRefreshing: " + WidgetState.isRefreshing(appWidgetId));
        // The refresh icon and its animation view are shown one at a time; the needLoadMore check
        // after this can turn the animation on even if this check turned it off.
        if (WidgetState.isRefreshing(appWidgetId)) {
            updateViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            updateViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        if (needLoadMore) {
            updateViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent configIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's settings PendingIntent a separate
        // one, since all use request code 0 and intents that differ only in extras would share a
        // PendingIntent.
        configIntent.setAction(String.valueOf(appWidgetId));
        // The address text is passed to SettingActivity; buildEmptyViews passes the widget id
        // extra instead.
        configIntent.putExtra("KEY_LOCATION_WIDGET",widget_address.getFormatted_address());
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.ll_widget, configPendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
    }

    /**
     * Both flags are stored as strings and read with Boolean.parseBoolean, so anything other than
     * a case-insensitive "true", including a missing value, selects the 24h clock and Celsius.
     */
    public void loadPreferences(Context context) {
        boolean is12h = Boolean.parseBoolean(PreferenceHelper.getStringKey(
                "KEY_FORMAT_TIME_12H", context));
        if (is12h) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        boolean isF = Boolean.parseBoolean(PreferenceHelper.getStringKey(
                "KEY_FAHRENHEIT_TEMPERATURE", context));
        if (isF) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Used when the widget has no address; the time comes from UtilsLib.getDateTime rather than
     * the device-offset formatting used in bindWeatherViews, and a tap opens SettingActivity with
     * this widget's id.
     */
    public RemoteViews buildEmptyViews(Context context,int appWidgetId) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        String date = DateTimeUtils.formatCurrentTime(context,"EEE") + " " + DateTimeUtils.formatMonthDay(context);
        updateViews.setTextViewText(R.id.tv_day_widget_empty, date);
        if (timeFormat.equals("12h")) {
            updateViews.setTextViewText(R.id.tv_time_widget_empty,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            updateViews.setTextViewText(R.id.tv_time_widget_empty,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0,
                configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.ll_widget_empty, configPendingIntent);
        return updateViews;
    }

    /**
     * Builds a broadcast back to this provider class. The action is the action name plus the
     * widget id, for example "WIDGET_NEXT" + 7 gives "WIDGET_NEXT7", so every button of every
     * widget gets its own PendingIntent despite request code 0. onReceive ignores the action and
     * reads the extra instead.
     */
    private PendingIntent createActionIntent(Context context, int appWidgetId, String actionId) {
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.live.weather.forecast.chanel.radarWIDGET_ACTION", actionId);
        intent.setAction(actionId + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The two callers use different arguments: bindWeatherViews passes an address with a null key,
     * and the refresh tap in onReceive passes a key with a null address.
     */
    public void requestWidgetRefresh(Context context, Address address, String key) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", key);
        WidgetService.startWidgetWork(context,intent);
    }

    /**
     * Runs when the first instance of this widget is placed; starts WidgetService work, and any
     * exception from starting it is dropped.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            Intent intent = new Intent(context, WidgetService.class);
            WidgetService.startWidgetWork(context,intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs when the last instance is removed: clears WidgetState and stops the service if it is
     * running, before calling the superclass.
     */
    @Override
    public void onDisabled(Context context) {
        try {
            WidgetState.clearAll(context);
            if(WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                Intent intent = new Intent(context, WidgetService.class);
                context.stopService(intent);
            }
        } catch (Exception ignored) {
        }
        super.onDisabled(context);
    }

    /**
     * Each widget is updated inside its own try block, so an exception for one id is logged and
     * the loop goes on to the rest.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        loadPreferences(context);
        for (int widgetID : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, widgetID);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call runs first, so standard widget broadcasts still reach onUpdate,
        // onEnabled and onDisabled; the code below handles only this widget's own button
        // broadcasts.
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle b = intent.getExtras();
            String action = "";
            // Stays -1 when the extra is missing, and that value is passed on to the address
            // manager and WidgetState unchanged.
            int appWidgetId = -1;
            if (b.containsKey("com.live.weather.forecast.chanel.radarWIDGET_ACTION")) {
                action = String.valueOf(b.getString("com.live.weather.forecast.chanel.radarWIDGET_ACTION", ""));
            }
            if (b.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            // Broadcasts without the action extra, such as the system's own widget updates, stop
            // here.
            if (!action .isEmpty()) {
                DebugLog.loge("["+appWidgetId +"]: " + action);
                if (addressManager == null) {
                    addressManager = new WidgetAddressManager();
                }
                if(action.equals("WIDGET_NEXT")) {
                    // Only the address manager is called here; this method does no redrawing of
                    // its own for next or previous.
                    addressManager.showNextAddress(context, appWidgetId);
                }
                if(action.equals("WIDGET_PREVIOUS")) {
                    addressManager.showPreviousAddress(context, appWidgetId);
                }
                if(action.equals("WIDGET_REFRESH")) {
                    // The key is removed from refreshingAddressIds so an explicit refresh is never
                    // suppressed. The widget is then marked refreshing and all widgets are redrawn
                    // to show the spinner before the service is asked to reload.
                    String key = WidgetState.getAddressId(context, appWidgetId);
                    if (WidgetState.refreshingAddressIds.contains(key)) {
                        WidgetState.refreshingAddressIds.remove(key);
                    }
                    WidgetState.markRefreshing(appWidgetId, key);
                    WeatherUtils.refreshWidgets(context);
                    requestWidgetRefresh(context, null, key);
                }
            }
        }
    }

    /**
     * An inner class, so it reaches the outer instance's addressManager and bindWeatherViews.
     * doInBackground runs loadWeather on a worker thread, and onPostExecute runs showWeather on
     * the main thread, where RemoteViews are pushed.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String cityKey;

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            showWeather(weather);
        }

        /**
         * Captures everything bindWeatherViews needs, so the task can finish drawing after
         * updateWidget has returned.
         */
        public WeatherFetchTask(Context context,
                                AppWidgetManager manager,
                                int appWidgetId,
                                RemoteViews views,
                                Address address,
                                String key) {
            this.context = context;
            this.manager = manager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.cityKey = key;
        }

        /**
         * Looks up weather by the coordinates key alone and may return null, which
         * bindWeatherViews treats as "no data yet".
         */
        protected WeatherEntity loadWeather(String... params) {
            return addressManager.loadWeather(context,cityKey);
        }

        protected void showWeather(WeatherEntity weather) {
            bindWeatherViews(context,manager,appWidgetId,views,address,cityKey,weather);
        }
    }
}
