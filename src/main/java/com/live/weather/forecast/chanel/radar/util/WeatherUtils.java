/*
 * Holds static helpers used across screens, services and widgets. They cover unit conversion and
 * formatting, picking icons and backgrounds by forecast icon name, time formatting in a place's
 * zone, query encoding and asset reading, address lookup, widget and notification refresh, system
 * state checks and one shared loading dialog. Settings are read through PreferenceHelper on every
 * call, so a changed setting takes effect on the next call. The only shared state is the static
 * context set by init and the static loadingDialog, which showLoading and hideLoading manage
 * together.
 */
package com.live.weather.forecast.chanel.radar.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.Precipitation;
import com.live.weather.forecast.chanel.radar.models.Pressure;
import com.live.weather.forecast.chanel.radar.models.WindSpeed;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.news.WeatherNewsPrefs;
import com.live.weather.forecast.chanel.radar.service.NotificationService;
import com.live.weather.forecast.chanel.radar.widgets.KWidgetProvider;
import com.live.weather.forecast.chanel.radar.widgets.NewWidgetProviderTrans;
import com.live.weather.forecast.chanel.radar.widgets.WidgetProvider;
import com.live.weather.forecast.chanel.radar.widgets.WidgetProviderTrans;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by screens, services and widgets. The forecast arrives in °F, mph, in/h
 * and hPa, with times in seconds; the conversions below turn those into the units the settings
 * choose.
 */
public class WeatherUtils {

    /** Request code of the lock screen's overlay permission; MainActivity checks it on return. */
    public static final int REQUEST_OVERLAY_PERMISSION = 1102;

    /**
     * Set only by init. It is the application context, so keeping it does not hold an activity
     * alive.
     */
    private static Context appContext;
    /**
     * The one progress dialog that showLoading opened and hideLoading closes. It is static, so
     * every screen shares it.
     */
    private static MaterialDialog loadingDialog;

    /**
     * Keeps the application context, so the helpers hold no activity or receiver context.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    // --------------------------------------------------------------
    // Units
    // --------------------------------------------------------------

    public static double fahrenheitToCelsius(double fahrenheit) {
        // For example 212 °F gives (180 × 5) / 9 = 100 °C, and 32 °F gives 0.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double mphToKmh(double mph) {
        // 1.609344 km per mile, so 10 mph gives 16.09 km/h.
        return mph * 1.609344;
    }

    public static double mphToMps(double mph) {
        // 0.44704 m/s per mph, so 10 mph gives about 4.47 m/s.
        return mph * 0.44704;
    }

    public static double inchToMm(double inch) {
        // 25.4 mm per inch, so 0.1 in/h gives 2.54 mm/h.
        return inch * 25.4;
    }

    /**
     * Whole millimetres of mercury, for example 1013.25 hPa gives 760.
     */
    public static long toMmHg(double hPa) {
        // 0.750062 mmHg per hPa. Math.round rounds to the nearest whole number, with halves going
        // up.
        return Math.round(hPa * 0.750062);
    }

    /**
     * Atmospheres to three decimals, for example 1000 hPa gives 0.987.
     */
    public static double toAtm(double hPa) {
        // Scaling by 1000 before rounding keeps three decimals: 1000 / 1013.25 = 0.98692, which
        // becomes 986.92, rounds to 987 and gives 0.987. The 1000.0 keeps the division in floating
        // point, where a division by the long 1000 would give 0.
        return Math.round(hPa / 1013.25 * 1000) / 1000.0;
    }

    /**
     * One millibar is one hectopascal, so the value is unchanged.
     */
    public static double toMbar(double hPa) {
        return hPa;
    }

    public static boolean isFahrenheit(Context context) {
        // parseBoolean gives false for null and for any text other than "true", ignoring case, so
        // an unset value means Celsius.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    public static boolean is12HourFormat(Context context) {
        // As with isFahrenheit, an unset value means the 24-hour format.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    public static String formatTemperature(long temperature) {
        return String.valueOf(temperature);
    }

    /**
     * Rounded speed with its unit, from the "key_wind_speed_unit" setting: 0 (the default) km/h,
     * 1 mph, anything else m/s. For example 10 mph gives "16 km/h".
     */
    public static String formatWindSpeed(Context context, double mph) {
        // The third argument is the default used while the setting has not been saved, which gives
        // km/h.
        int unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
        if (unit == 0) {
            // The unit string is appended straight after the number, so any spacing between them
            // comes from the string resource.
            return Math.round(mphToKmh(mph)) + context.getString(R.string.distance_km);
        } else if (unit == 1) {
            return Math.round(mph) + context.getString(R.string.MPH);
        }
        return Math.round(mphToMps(mph)) + context.getString(R.string.distance_mpers);
    }

    public static String getUnitName(Context context, WindSpeed unit) {
        // A null unit throws NullPointerException at the switch. The default branch covers every
        // constant not named above.
        switch (unit) {
            case Mph:
                return context.getString(R.string.MPH).trim();
            case Kmh:
                return context.getString(R.string.distance_km).trim();
            case Ms:
                return context.getString(R.string.distance_mpers).trim();
            case Knot:
                return context.getString(R.string.unit_knot).trim();
            default:
                return context.getString(R.string.unit_fts).trim();
        }
    }

    public static String getUnitName(Context context, Precipitation unit) {
        // Every value other than mm, null included, gives the inch label.
        if (unit == Precipitation.mm) {
            return context.getString(R.string.mm_str).trim();
        }
        return context.getString(R.string.inch_str).trim();
    }

    public static String getUnitName(Context context, Pressure unit) {
        // The default branch gives millibars for every constant not named above.
        switch (unit) {
            case mmHg:
                return context.getString(R.string.mmhg_str).trim();
            case inHg:
                return context.getString(R.string.unit_inhg).trim();
            case hPa:
                return context.getString(R.string.hpa_str).trim();
            default:
                return context.getString(R.string.mbar_str).trim();
        }
    }

    // --------------------------------------------------------------
    // Weather texts and pictures
    // --------------------------------------------------------------

    /**
     * The forecast's summary in the text the app shows; the reply already carries it readable,
     * so it is returned as it came.
     */
    public static String translateSummary(String summary, Context context) {
        return summary;
    }

    /**
     * Bearing in degrees (0 is north, clockwise) to one of 16 compass points, e.g. 45 gives "NE".
     */
    public static String getWindDirection(double bearing, Context context) {
        // The array must hold at least 16 entries in clockwise order starting at north, because
        // compassPoint indexes it from 0 to 15.
        String[] points = context.getResources().getStringArray(R.array.wind_directions);
        return points[compassPoint(bearing)];
    }

    /**
     * The same compass point spelt out, e.g. 45 gives "Northeast".
     */
    public static String getWindDescription(double bearing, Context context) {
        String[] names = context.getResources().getStringArray(R.array.wind_direction_names);
        return names[compassPoint(bearing)];
    }

    private static int compassPoint(double bearing) {
        // Java's % keeps the sign of the dividend, so -45 % 360 is -45; adding 360 and taking %
        // again gives 315.
        double degrees = ((bearing % 360) + 360) % 360;
        // Each point covers 22.5°, centred on its bearing. 350° gives 15.56, which rounds to 16,
        // and % 16 wraps that to 0, which is north. 45° gives 2.
        return (int) Math.round(degrees / 22.5) % 16;
    }

    public static boolean isPrecipTypeEmpty(Context context, String precipType) {
        // null, "" and whitespace-only text all count as empty.
        return precipType == null || precipType.trim().isEmpty();
    }

    /**
     * "rain", "snow" and "sleet" give their label; another type is shown as it came.
     */
    public static String getPrecipTypeName(Context context, String precipType) {
        // A null precipType throws here, so callers check isPrecipTypeEmpty first. Locale.ROOT
        // keeps lowercasing the same on every device language.
        switch (precipType.toLowerCase(Locale.ROOT)) {
            case "rain":
                return context.getString(R.string.precip_type_rain);
            case "snow":
                return context.getString(R.string.precip_type_snow);
            case "sleet":
                return context.getString(R.string.precip_type_sleet);
            default:
                return precipType;
        }
    }

    /**
     * The picture for a forecast icon name. An empty, null or unknown name gets the
     * partly-cloudy-day picture, like the widgets' default background.
     */
    public static int getIconResource(String icon) {
        // A switch on a null String throws NullPointerException, so null is handled before it.
        if (icon == null) {
            return R.drawable.ic_weather_partly_cloudy_day;
        }
        // Matching is case-sensitive, so "Rain", "" and "partly-cloudy-day" all fall to the
        // default.
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_weather_clear_day;
            case "clear-night":
                return R.drawable.ic_weather_clear_night;
            case "rain":
                return R.drawable.ic_weather_rain;
            case "snow":
                return R.drawable.ic_weather_snow;
            case "sleet":
                return R.drawable.ic_weather_sleet;
            case "wind":
                return R.drawable.ic_weather_wind;
            case "fog":
                return R.drawable.ic_weather_fog;
            case "cloudy":
                return R.drawable.ic_weather_cloudy;
            case "partly-cloudy-night":
                return R.drawable.ic_weather_partly_cloudy_night;
            default:
                return R.drawable.ic_weather_partly_cloudy_day;
        }
    }

    /**
     * Full-screen background for a forecast icon name; unknown and null names get clear day.
     */
    public static int getBackgroundImage(String icon) {
        // null is handled before the switch, which would otherwise throw on it.
        if (icon == null) {
            return R.drawable.bg_clear_day;
        }
        switch (icon) {
            case "clear-night":
                return R.drawable.bg_clear_night;
            case "rain":
                return R.drawable.bg_rainy;
            case "snow":
            // Snow and sleet share one background.
            case "sleet":
                return R.drawable.bg_snow;
            case "wind":
                return R.drawable.bg_windy;
            case "fog":
                return R.drawable.bg_foggy;
            case "cloudy":
                return R.drawable.bg_cloudy;
            case "partly-cloudy-day":
                return R.drawable.bg_partly_cloudy;
            case "partly-cloudy-night":
                return R.drawable.bg_partly_cloudy_night;
            default:
                return R.drawable.bg_clear_day;
        }
    }

    /**
     * Widget background: the weather's background, or the widgets' default one while no icon is
     * known (null or "").
     */
    public static int getWidgetBackground(String icon) {
        // Without this check "" would reach getBackgroundImage and get bg_clear_day instead of the
        // widgets' own default.
        if (icon == null || icon.isEmpty()) {
            return R.drawable.partly_cloudy_day_widget_bg;
        }
        return getBackgroundImage(icon);
    }

    // --------------------------------------------------------------
    // Time
    // --------------------------------------------------------------

    /**
     * timeMillis in the device's zone, with a SimpleDateFormat pattern, e.g. "HH:mm:ss".
     */
    public static String formatTime(long timeMillis, String pattern) {
        return formatTime(timeMillis, null, pattern);
    }

    /**
     * timeMillis in the place's zone id (e.g. "Asia/Tokyo"); a null or empty id uses the device's
     * zone, an unknown id GMT.
     */
    public static String formatTime(long timeMillis, String timeZoneId, String pattern) {
        // SimpleDateFormat is not thread-safe, so a new one is built per call. The default locale
        // gives weekday and month names in the device's language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        if (timeZoneId != null && !timeZoneId.isEmpty()) {
            // Without setTimeZone the format uses the device's default zone.
            format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        return format.format(new Date(timeMillis));
    }

    /**
     * Short weekday of a forecast time in seconds, in the place's zone, e.g. "Mon".
     */
    public static String formatDay(long timeSeconds, String timeZoneId, Context context) {
        // Forecast times are in seconds while Date takes milliseconds, hence the factor of 1000.
        return formatTime(timeSeconds * 1000L, timeZoneId, "EEE");
    }

    /**
     * Weekday and date of a forecast time in seconds, in the place's zone, e.g. "Mon, 05 Feb".
     */
    public static String getDateString(long timeSeconds, String timeZoneId, Context context) {
        return formatTime(timeSeconds * 1000L, timeZoneId, "EEE, dd MMM");
    }

    public static String getLanguage(Context context) {
        // Gives the two- or three-letter language code of the current configuration, such as "en".
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    // --------------------------------------------------------------
    // Requests and replies
    // --------------------------------------------------------------

    public static boolean isNetworkAvailable(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    /**
     * Percent-encodes one query value as UTF-8, e.g. "a b&c" gives "a+b%26c".
     */
    public static String urlEncode(String value) {
        try {
            // This is form encoding: letters, digits and ". - * _" stay as they are, a space
            // becomes '+', and every other character becomes %XX for each of its UTF-8 bytes.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Packs a proxy request into the single "param" query value: the proxy reads it URL-decoded.
     */
    public static String encodeParam(String param) {
        return urlEncode(param);
    }

    /**
     * The proxy answers with the plain reply body, so it is passed on unchanged (null stays null).
     */
    public static String processResponse(String response) {
        return response;
    }

    /**
     * Key a search is saved and looked up under: trimmed and lower case.
     */
    public static String toSearchKey(String query) {
        // Locale.ROOT gives the same key on every device language. A null query throws
        // NullPointerException.
        return query.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The text of an asset read as UTF-8, or null when it cannot be read.
     */
    public static String readAsset(Context context, String name) {
        try {
            InputStream input = context.getAssets().open(name);
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // read fills at most 8192 bytes per call and returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                // The bytes are decoded only once all have been read, so a multi-byte UTF-8
                // character split across two reads still decodes correctly.
                return output.toString("UTF-8");
            } finally {
                // The finally block closes the stream even when reading or decoding throws.
                input.close();
            }
        } catch (Exception e) {
            // Any failure, including a missing asset, is logged and turned into null, so callers
            // must handle a null result.
            DebugLog.loge(e);
            return null;
        }
    }

    /**
     * A forecast reply as a WeatherEntity, or null when the text is not a forecast (not JSON, or
     * JSON without current conditions, such as an error reply).
     */
    public static WeatherEntity parseWeatherEntity(String json) {
        WeatherEntity weatherEntity = JsonUtils.fromJson(json, WeatherEntity.class);
        if (weatherEntity == null || weatherEntity.getCurrently() == null) {
            return null;
        }
        return weatherEntity;
    }

    // --------------------------------------------------------------
    // Addresses
    // --------------------------------------------------------------

    /**
     * The "lat,lng" key weather is saved under, e.g. 21.03 and 105.85 give "21.03,105.85".
     */
    public static String coordinatesKey(double latitude, double longitude) {
        // String.valueOf(double) writes 21.0 as "21.0", not "21", so keys only match when both
        // sides are built by this method from double values.
        return String.valueOf(latitude) + "," + String.valueOf(longitude);
    }

    /**
     * The address in the app's list (the current place first while that is on, then the saved
     * ones) whose "lat,lng" key is addressId; null when none has it.
     */
    public static Address getAddressById(Context context, String addressId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses != null) {
            for (Address address : addresses) {
                // Entries with a null address, geometry or location are skipped, so getAddressId
                // is only called on addresses with a location. The first match in list order wins.
                if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null
                        && ApplicationModules.getAddressId(address).equals(addressId)) {
                    return address;
                }
            }
        }
        return null;
    }

    /**
     * The address setting "KEY_FULL_ADDRESS": true shows the full formatted address, false (the
     * default) the short region, country form.
     */
    public static boolean useFullAddress(Context context) {
        // false is the default returned while the setting is unset.
        return new PreferenceHelper().getBooleanSPR("KEY_FULL_ADDRESS", context, false);
    }

    /**
     * The widgets and the ongoing notification show the saved addresses, so both are redrawn.
     */
    public static void notifyAddressListChanged(Context context) {
        notifyWeatherUpdated(context);
    }

    /**
     * Redraws what shows saved weather outside the app: the widgets, and the ongoing notification
     * while it is switched on. Safe to call from a background thread.
     */
    public static void notifyWeatherUpdated(Context context) {
        refreshWidgets(context);
        // NotificationService is started only while the ongoing-notification setting is on;
        // otherwise only the widgets are redrawn.
        if (new PreferenceHelper().getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
            context.startService(new Intent(context, NotificationService.class));
        }
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE to each of the four widget providers that has widgets placed.
     */
    public static void refreshWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A widget provider missing from this array is never refreshed by this method.
        Class<?>[] providers = {WidgetProvider.class, WidgetProviderTrans.class, NewWidgetProviderTrans.class,
                KWidgetProvider.class};
        for (Class<?> provider : providers) {
            // Providers with no placed widgets are skipped, so no broadcast is sent to them.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            if (ids != null && ids.length > 0) {
                // The explicit intent reaches only that provider, and it carries every placed id
                // so each of its widgets is updated.
                Intent intent = new Intent(context, provider);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        }
    }

    // --------------------------------------------------------------
    // System state
    // --------------------------------------------------------------

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Services are matched by full class name. From API 26 this call lists only the caller's
        // own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while a task of packageName holds an activity; a process kept alive only by a service
     * does not count.
     */
    @SuppressWarnings("deprecation")
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only tasks whose base activity belongs to packageName count. From API 21 the list is
        // limited to the caller's own tasks.
        for (ActivityManager.RunningTaskInfo task : manager.getRunningTasks(Integer.MAX_VALUE)) {
            if (task.baseActivity != null && packageName.equals(task.baseActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLocationOn(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS provider or the network provider being on counts as location on.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static void openLocationSettings(Context context) {
        // The intent has no FLAG_ACTIVITY_NEW_TASK, so context must be an activity; a non-activity
        // context makes startActivity throw.
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Drawing over other apps is granted at install time below API 23.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.canDrawOverlays exists only from API 23, hence the version check.
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Opens the system's draw-over-apps screen for this app; the answer comes back to the
     * activity's onActivityResult with REQUEST_OVERLAY_PERMISSION (1102).
     */
    public static void requestOverlayPermission(Activity activity) {
        // The "package:" URI opens this app's own entry directly. The action exists only from API
        // 23; below that canDrawOverlays is already true.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
    }

    /**
     * The daily weather news shows over other apps; once that is allowed the news stays on.
     */
    public static void onOverlayPermissionGranted(Context context) {
        WeatherNewsPrefs.setWeatherNewsEnabled(context, true);
    }

    /**
     * The lock screen is a window over other apps, so it needs that permission.
     */
    public static boolean isLockScreenAvailable(Context context) {
        return canDrawOverlays(context);
    }

    public static void onLockScreenSkipped(Context context) {
        // Only logs; no setting changes.
        DebugLog.logd("Lock screen skipped");
    }

    /**
     * Records whether a detail screen covers the home pager ("KEY_DETAIL_SCREEN_OPEN").
     */
    public static void setDetailScreenOpen(Context context, boolean open) {
        // Saved through PreferenceHelper, so other screens read the same flag.
        new PreferenceHelper().saveBooleanSPR("KEY_DETAIL_SCREEN_OPEN", open, context);
    }

    // --------------------------------------------------------------
    // Dialogs
    // --------------------------------------------------------------

    /**
     * A built, not yet shown, indeterminate progress dialog that the user cannot cancel.
     */
    public static MaterialDialog createDialog(Context context) {
        // progress(true, 0) makes the spinner indeterminate, so the 0 maximum is ignored.
        // showLoading replaces the placeholder content text.
        return new MaterialDialog.Builder(context)
                .content(R.string.alert_loading_data)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    /**
     * Shows one progress dialog with message; a dialog still showing from before is closed first.
     */
    public static void showLoading(Context context, String message) {
        // Closing the earlier dialog first means a new call never leaves an unreferenced dialog on
        // screen.
        hideLoading();
        // Showing the dialog needs a context that can show windows, such as an activity.
        loadingDialog = createDialog(context);
        loadingDialog.setContent(message);
        loadingDialog.show();
    }

    public static void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // The reference is cleared even when the dialog was no longer showing, so a dialog from a
        // finished screen is not kept.
        loadingDialog = null;
    }

    /**
     * Sizes a dialog's content view: widthPercent of the screen's width, and height in pixels or
     * a LayoutParams constant such as MATCH_PARENT.
     */
    public static void resizeDialog(Context context, View view, int widthPercent, int height) {
        // Multiplying before dividing keeps the integer result exact enough: 1080 × 90 / 100 =
        // 972, whereas 90 / 100 alone would be 0.
        int width = context.getResources().getDisplayMetrics().widthPixels * widthPercent / 100;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view not yet attached to a parent has no layout params, so new ones are made.
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        // Setting the params again applies the new size and requests a new layout.
        view.setLayoutParams(params);
    }
}
