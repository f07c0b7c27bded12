/*
 * Home-screen widget provider that draws one saved address's weather into a RemoteViews layout and
 * handles the next, previous and refresh buttons. onUpdate first loads the time-format and unit
 * preferences, then for each widget id updateWidget resolves the address through
 * WidgetAddressManager. It starts a WeatherLoadTask that reads stored weather off the main thread
 * and passes it to bindWidgetViews, which fills in text, icons and click intents and pushes them
 * to AppWidgetManager. Button taps return to onReceive as broadcasts carrying an action extra and
 * the widget id. A refresh tap marks the widget in WidgetState, redraws so the spinner shows, and
 * enqueues work on WidgetTransService.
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
import com.live.weather.forecast.chanel.radar.service.WidgetTransService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProviderTrans extends AppWidgetProvider {

    /**
     * Starts as Celsius and 12-hour until loadPreferences overwrites both; any unit other than
     * TEMP_UNIT_C is drawn as Fahrenheit.
     */
    private String temperatureUnit = Constants.TEMP_UNIT_C;
    private String timeFormat = Constants.CURRENT_FORMAT_TIME_12H;
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Holds only the most recently started task; each updateWidget call replaces it.
     */
    private WeatherLoadTask loadTask = null;

    /**
     * Captures everything bindWidgetViews needs, so the load runs in doInBackground and the views
     * are bound and pushed in onPostExecute on the main thread.
     */
    private class WeatherLoadTask extends AsyncTask<String, String, WeatherEntity> {
        private Context context;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private AppWidgetManager appWidgetManager;
        private String addressId;

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return loadWeatherData(strings);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            applyWeather(result);
        }

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String addressId) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.addressId = addressId;
        }

        /**
         * Ignores its string arguments; the address key comes from the value captured in the
         * constructor.
         */
        protected WeatherEntity loadWeatherData(String... strings) {
            return addressManager.loadWeather(context, addressId);
        }

        protected void applyWeather(WeatherEntity weatherEntity) {
            bindWidgetViews(context, appWidgetManager, widgetId, views, address, addressId, weatherEntity);
        }
    }

    /**
     * Binds the widget's saved address. With no saved addresses it pushes the empty layout at once;
     * otherwise the views are pushed when the weather load finishes.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The field is declared without an initializer, so whichever entry point runs first (this
        // or onReceive) creates the manager.
        if(addressManager == null) {
            addressManager = new WidgetAddressManager();
        }
        boolean isCurrentAddressEnable = preferences.getBooleanSPR(Constants.KEY_CURRENT_LOCATION, context);
        // Is -1 when this widget has no saved entry; resolveAddress pulls that to the first
        // address.
        int updateLocationIndex = WidgetState.getAddressPosition(context, appWidgetId);
        Address address = addressManager.resolveAddress(context, updateLocationIndex, appWidgetId);

        // This layout is handed to the task and filled in later; it is thrown away when there is
        // no address and the empty layout is pushed instead.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans);
        if(address == null) {
            views = createEmptyViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } else {
            // Built the same way WidgetAddressManager saves it, so the weather lookup,
            // WidgetState.refreshingAddressIds and the refresh service all use the same key.
            final String addressId = WeatherUtils.coordinatesKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, addressId);
            loadTask.execute("");
        }
    }

    /**
     * Fills the header with device-local time and date, then shows current conditions if their
     * timestamp falls in the current hour, otherwise the matching hourly entry. With no weather at
     * all it shows placeholders and asks for a load. It always finishes by wiring the buttons and
     * pushing the views, so every path ends in exactly one updateAppWidget call.
     */
    private void bindWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String addressId, WeatherEntity weatherEntity) {
        String text_date_show = DateTimeUtils.formatCurrentTime(context, "EEE") + " " + DateTimeUtils.formatMonthDay(context);
        // Device offset in milliseconds, plus the daylight-saving shift when it is in effect: a
        // raw offset of 3,600,000 in summer becomes 7,200,000.
        int uiCurrentOffset = TimeZone.getDefault().getRawOffset();
        if(TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())){
            uiCurrentOffset += TimeZone.getDefault().getDSTSavings();
        }
        String time_24h_no_sec = DateTimeUtils.formatNow(uiCurrentOffset, "HH:mm");
        String timeShow = timeFormat.equals(Constants.CURRENT_FORMAT_TIME_12H) ? DateTimeUtils.formatNow(uiCurrentOffset, "hh:mm a") : time_24h_no_sec;
        views.setTextViewText(R.id.tv_date_time, timeShow);
        views.setTextViewText(R.id.tv_day_widget, text_date_show);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

        boolean isNeedLoadData = false;
        int currentTimeStampOffset = uiCurrentOffset;
        if(weatherEntity != null) {
            try {
                // The entity's offset is a number of hours held as text, so "5.5" becomes
                // 19,800,000 ms. Any value that differs is replaced by the device offset, and a
                // parse failure leaves the device offset in place, so every path uses the device
                // offset.
                int weatherTimeStampOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                if(weatherTimeStampOffset != uiCurrentOffset){
                    weatherTimeStampOffset = uiCurrentOffset;
                }
                currentTimeStampOffset = weatherTimeStampOffset;
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            DateTimeUtils.formatNow(currentTimeStampOffset, "HH:mm");
            if (timeFormat.equals(Constants.CURRENT_FORMAT_TIME_12H)) {
                DateTimeUtils.formatNow(currentTimeStampOffset, "hh:mm a");
            }
            // Keys at hour resolution, so 14:05 and 14:55 on the same day both match a record
            // stamped at any time in hour 14; record times are in seconds, hence the
            // multiplication by 1000.
            String currentTimeHourlyStr = DateTimeUtils.formatNow(currentTimeStampOffset, "yyMMddHH");
            long timeCurrentlyWeatherStamp = weatherEntity.getCurrently().getTime() * 1000L;
            String timeDetailWeatherStr = DateTimeUtils.formatTime(timeCurrentlyWeatherStamp, currentTimeStampOffset, "yyMMddHH");

            if(timeDetailWeatherStr != null && currentTimeHourlyStr != null && currentTimeHourlyStr.equals(timeDetailWeatherStr)){
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(weatherEntity.getCurrently().getIcon()));
                if(temperatureUnit.equals(Constants.TEMP_UNIT_C)){
                    // The stored temperature is rounded to a whole number before the unit
                    // conversion and rounded again after it; 71.6 becomes 72 before converting.
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                }else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                views.setImageViewBitmap(R.id.iv_background_widget, null);
            }
            else {
                // Takes the first hourly entry whose hour key matches, skipping null entries. If
                // none matches, the weather fields are not set and keep the layout's own content.
                DataHour currentDataHour = null;
                boolean hasDataHourCurrently = false;
                ArrayList<DataHour> dataHours = weatherEntity.getHourly().getData();
                for (int j = 0; j < dataHours.size(); j++){
                    DataHour dataHour = dataHours.get(j);
                    if(dataHour != null) {
                        String timeDetailStr = DateTimeUtils.formatTime(dataHour.getTime() * 1000L, currentTimeStampOffset, "yyMMddHH");
                        if(currentTimeHourlyStr.equals(timeDetailStr)) {
                            hasDataHourCurrently = true;
                            currentDataHour = dataHour;
                            break;
                        }
                    }
                }
                if (hasDataHourCurrently) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(currentDataHour.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(currentDataHour.getIcon()));
                    if(temperatureUnit.equals(Constants.TEMP_UNIT_C)){
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(currentDataHour.getTemperature()))));
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    }else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(currentDataHour.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    views.setImageViewBitmap(R.id.iv_background_widget, null);
                }
                // Data older than two hours is refreshed in the background, matched or not
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 2 * 60 * 60 * 1000L) {
                    requestRefresh(context, address, null);
                }
            }

        } else {
            // Requests a load only if the address is not already listed as refreshing, so repeated
            // redraws of a widget with no data do not queue duplicate loads.
            if(!WidgetState.refreshingAddressIds.contains(addressId)) {
                isNeedLoadData = true;
                requestRefresh(context, address, null);
            }
            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getWidgetBackground(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }

        // Each button gets its own broadcast, made distinct per widget by createActionIntent, so
        // taps on one widget never fire another's intent.
        PendingIntent pendingNextIntent = createActionIntent(context, appWidgetId, WidgetProviderTrans.Constants.ACTION_NEXT);
        PendingIntent pendingPreviousIntent = createActionIntent(context, appWidgetId, WidgetProviderTrans.Constants.ACTION_PREVIOUS);
        PendingIntent pendingRefreshIntent = createActionIntent(context, appWidgetId, WidgetProviderTrans.Constants.ACTION_REFRESH);
        views.setOnClickPendingIntent(R.id.iv_next_widget, pendingNextIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPreviousIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefreshIntent);
        // Spinner shows instead of the refresh button while WidgetState holds a non-empty address
        // for this widget.
        boolean isWidgetRefreshing = WidgetState.isRefreshing(appWidgetId);
        DebugLog.loge("isWidgetRefreshing: " + isWidgetRefreshing);
        if(isWidgetRefreshing){
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Also shows the spinner when this pass has just requested a load, even if the widget was
        // never marked as refreshing.
        if(isNeedLoadData) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // The widget id as the action keeps each widget's settings PendingIntent distinct. With
        // request code 0 and FLAG_UPDATE_CURRENT, intents that differ only in extras would share
        // one PendingIntent and overwrite each other's address.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(Constants.KEY_LOCATION_WIDGET, address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingSettingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget, pendingSettingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private WidgetAddressManager addressManager;

    /**
     * Both preferences are stored as text, and anything other than "true" (in any case) gives
     * 24-hour time and Celsius.
     */
    public void loadPreferences(Context context){
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey(Constants.KEY_FORMAT_TIME_12H,context)))
            this.timeFormat = Constants.CURRENT_FORMAT_TIME_12H;
        else
            this.timeFormat = Constants.CURRENT_FORMAT_TIME_24H;
        if(Boolean.parseBoolean(PreferenceHelper.getStringKey(Constants.KEY_FAHRENHEIT_TEMPERATURE,context)))
            this.temperatureUnit = Constants.TEMP_UNIT_F;
        else
            this.temperatureUnit = Constants.TEMP_UNIT_C;
    }

    /**
     * Layout for when no address is saved: it shows the date and the time from the system clock,
     * and tapping anywhere opens SettingActivity with the widget id.
     */
    public RemoteViews createEmptyViews(Context context, int appWidgetId){
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        views.setTextViewText(R.id.tv_day_widget_empty, DateTimeUtils.formatCurrentTime(context, "EEE") + " " + DateTimeUtils.formatMonthDay(context));
        if (timeFormat.equals(Constants.CURRENT_FORMAT_TIME_12H))
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(),"hh:mm a"));
        else
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(),"HH:mm"));
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Same target and action as the settings intent in bindWidgetViews, so under
        // FLAG_UPDATE_CURRENT the most recently built one sets the extras for both.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingSettingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pendingSettingIntent);
        return views;
    }

    /**
     * Broadcasts back to this provider class. The action name gets the widget id appended, e.g.
     * "WIDGET_NEXT42", so each widget's button is a separate PendingIntent; onReceive reads the
     * plain action from EXTRA_ACTION and ignores getAction.
     */
    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra(Constants.EXTRA_ACTION, action);
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers pass either an address object (bindWidgetViews) or an address key (onReceive), and
     * the other argument is null; the service gets both extras and the REFRESH flag.
     */
    public void requestRefresh(Context context, Address entity, String entityId){
        Intent serviceIntent = new Intent(context, WidgetTransService.class);
        serviceIntent.putExtra(WidgetProviderTrans.Constants.ACTION_REFRESH, WidgetProviderTrans.Constants.ACTION_REFRESH);
        serviceIntent.putExtra(Constants.ADDRESS_ENTITY, entity);
        serviceIntent.putExtra(Constants.ADDRESS_ENTITY_ID, entityId);
        WidgetTransService.enqueueRefresh(context, serviceIntent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            Intent serviceIntent = new Intent(context, WidgetTransService.class);
            WidgetTransService.enqueueRefresh(context, serviceIntent);
        } catch (Exception e){
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDisabled(Context context) {
        try {
            WidgetState.clearAll(context);
            if(WeatherUtils.isServiceRunning(context, WidgetTransService.class)) {
                Intent serviceIntent = new Intent(context, WidgetTransService.class);
                context.stopService(serviceIntent);
            }
        } catch (Exception e){
            DebugLog.loge(e);
        }
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        loadPreferences(context);
        for(int appWidgetId : appWidgetIds) {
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
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            String action = "";
            int appWidgetId = -1;
            if (extras.containsKey(Constants.EXTRA_ACTION)) {
                action = String.valueOf(extras.getString(Constants.EXTRA_ACTION, ""));
            }
            if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            if (!action.isEmpty()) {
                DebugLog.loge("["+appWidgetId+"]: "+ action);
                if(addressManager == null) {
                    addressManager = new WidgetAddressManager();
                }
                if(action.equals(Constants.ACTION_NEXT)) {
                    addressManager.showNextAddress(context, appWidgetId);
                }
                if(action.equals(Constants.ACTION_PREVIOUS)) {
                    addressManager.showPreviousAddress(context, appWidgetId);
                }
                if(action.equals(Constants.ACTION_REFRESH)) {
                    // Removing the key from refreshingAddressIds lets a redraw that finds no data
                    // request a load again. The widget is marked before the redraw so that redraw
                    // already shows the spinner, and then the service is asked to reload by key.
                    String addressId = WidgetState.getAddressId(context, appWidgetId);
                    if(WidgetState.refreshingAddressIds.contains(addressId)) {
                        WidgetState.refreshingAddressIds.remove(addressId);
                    }
                    WidgetState.markRefreshing(appWidgetId, addressId);
                    WeatherUtils.refreshWidgets(context);
                    requestRefresh(context, null, addressId);
                }
            }
        }
    }

    /**
     * The action values are shared by every widget; per-widget uniqueness comes only from the
     * widget id appended in createActionIntent.
     */
    private static class Constants {
        private static final String EXTRA_ACTION = "com.live.weather.forecast.chanel.radarWIDGET_ACTION";
        private static final String ACTION_NEXT = "WIDGET_NEXT";
        private static final String ACTION_PREVIOUS = "WIDGET_PREVIOUS";
        private static final String ACTION_REFRESH = "WIDGET_REFRESH";
        private static final String KEY_CURRENT_LOCATION = "KEY_CURRENT_LOCATION";
        private static final String KEY_FORMAT_TIME_12H = "KEY_FORMAT_TIME_12H";
        private static final String KEY_FAHRENHEIT_TEMPERATURE = "KEY_FAHRENHEIT_TEMPERATURE";
        private static final String KEY_LOCATION_WIDGET = "KEY_LOCATION_WIDGET";
        private static final String CURRENT_FORMAT_TIME_12H = "12h";
        private static final String CURRENT_FORMAT_TIME_24H = "24h";
        private static final String TEMP_UNIT_C = "C";
        private static final String TEMP_UNIT_F = "F";
        private static final String ADDRESS_ENTITY = "ADDRESS_ENTITY";
        private static final String ADDRESS_ENTITY_ID = "ADDRESS_ENTITY_ID";
    }
}
