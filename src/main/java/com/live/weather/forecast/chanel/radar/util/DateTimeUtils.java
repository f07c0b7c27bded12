/*
 * Formats timestamps as strings with Joda-Time, either in a fixed zone built from a millisecond
 * offset or in the default zone, using the device configuration's first locale where a locale is
 * needed. formatUserDate chooses between a date format stored in shared preferences and the system
 * date format. formatDateHeader builds on formatUserDate and adds the weekday when that format
 * lacks one. Every method catches exceptions, logs them and returns an empty string.
 */
package com.live.weather.forecast.chanel.radar.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeUtils {
    /**
     * offset is in milliseconds east of UTC; for example, 3600000 means UTC+01:00. The pattern
     * prints in the formatter's default locale. An invalid pattern or an out-of-range offset makes
     * the method return "".
     */
    public static String formatTime(long timeMillis, int offset, String dateFormat) {
        try {
            DateTimeFormatter format = DateTimeFormat.forPattern(dateFormat);
            DateTimeZone zone = DateTimeZone.forOffsetMillis(offset);
            DateTime dateTime = new DateTime(timeMillis, zone);
            return format.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    /**
     * Same as formatTime, applied to the current instant.
     */
    public static String formatNow(int offset, String dateFormat) {
        try {
            DateTimeFormatter format = DateTimeFormat.forPattern(dateFormat);
            DateTimeZone zone = DateTimeZone.forOffsetMillis(offset);
            DateTime dateTime = new DateTime(System.currentTimeMillis(), zone);
            return format.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    public static String formatDateHeader(Context context, int timezoneOffset) {
        StringBuilder dateBuilder = new StringBuilder();
        // The weekday is taken in the same zone as the date so both refer to the same day.
        String todayDayOfWeek = formatTime(System.currentTimeMillis(), timezoneOffset, "EEE");
        String todayDateFormatted = DateTimeUtils.formatUserDate(context, System.currentTimeMillis(),
                timezoneOffset);
        // Avoids a doubled weekday: a date that already starts with the weekday is returned alone,
        // while "03/06/2024" becomes "Mon, 03/06/2024".
        if (todayDateFormatted.startsWith(todayDayOfWeek)) {
            return dateBuilder.append(todayDateFormatted).toString().trim();
        }
        dateBuilder.append(todayDayOfWeek).append(", ").append(todayDateFormatted);
        return dateBuilder.toString().trim();
    }

    public static String formatLongDate(long timeMillis, int offset, Context context) {
        try{
            Locale locale;
            // From API 24 the locale is the first entry of the configuration's locale list; before
            // that, it is the single locale field.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                locale = context.getResources().getConfiguration().getLocales().get(0);
            }else{
                locale = context.getResources().getConfiguration().locale;
            }
            DateTimeZone zone = DateTimeZone.forOffsetMillis(offset);
            DateTime dateTime = new DateTime(timeMillis, zone);
            // Joda's long date style, whose exact wording depends on the locale.
            return DateTimeFormat.longDate().withLocale(locale).print(dateTime);
        }catch (Exception e){
            DebugLog.loge(e);
        }
        return "";
    }

    public static String formatLocalized(long timeMillis, int offset, String format, Context context) {
        try {
            Locale locale;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                locale = context.getResources().getConfiguration().getLocales().get(0);
            }else{
                locale = context.getResources().getConfiguration().locale;
            }
            DateTimeFormatter formatter = DateTimeFormat.forPattern(format).withLocale(locale);
            DateTimeZone zone = DateTimeZone.forOffsetMillis(offset);
            DateTime dateTime = new DateTime(timeMillis, zone);
            return formatter.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    public static String formatMonthDay(Context context) {
        try {
            Locale locale;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                locale = context.getResources().getConfiguration().getLocales().get(0);
            }else{
                locale = context.getResources().getConfiguration().locale;
            }
            long currentTime = Calendar.getInstance().getTime().getTime();
            // Style "M-" means a medium date with no time part. print(long) uses the default time
            // zone.
            return DateTimeFormat.forStyle("M-").withLocale(locale).print(currentTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    public static String formatCurrentTime(Context context, String format) {
        try {
            Locale locale;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                locale = context.getResources().getConfiguration().getLocales().get(0);
            }else{
                locale = context.getResources().getConfiguration().locale;
            }
            long currentTime = Calendar.getInstance().getTime().getTime();
            // Prints the pattern for the current instant in the default time zone with the
            // configuration's locale.
            return DateTimeFormat.forPattern(format).withLocale(locale).print(currentTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    /**
     * Display the date by format user selected from settings
     */
    public static String formatUserDate(Context context, long timeMillis, int timezoneOffset) {
        try {
            String date;
            DateTimeZone zone = DateTimeZone.forOffsetMillis(timezoneOffset);
            DateTime dateTime = new DateTime(timeMillis, zone);
            // An empty value or "SYSTEM_DATE_FORMAT" selects the system date format; any other
            // value is treated as a Joda pattern.
            String userSelectedFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
            if (userSelectedFormat.isEmpty() ||
                    userSelectedFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                String systemDateFormat = Settings.System.getString(context.getContentResolver(),
                        Settings.System.DATE_FORMAT);
                java.text.DateFormat dateFormat;
                // When the system setting is empty, the platform's medium date format for the app
                // context is used. Otherwise the system pattern goes to SimpleDateFormat, so it
                // follows java.text pattern rules rather than Joda's.
                if (TextUtils.isEmpty(systemDateFormat)) {
                    dateFormat = android.text.format.DateFormat.getMediumDateFormat(
                                    context.getApplicationContext());
                } else {
                    dateFormat = new SimpleDateFormat(systemDateFormat);
                }
                // The java.text formatter is given timezoneOffset's zone, as the pattern branch uses.
                dateFormat.setTimeZone(zone.toTimeZone());
                date = dateFormat.format(dateTime.getMillis()).trim();
            } else {
                DateTimeFormatter format = DateTimeFormat.forPattern(userSelectedFormat);
                date = format.print(dateTime);
            }
            return date;
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    /**
     * Today's date header in the device's zone, as formatDateHeader prints it, for example
     * "Mon, Jun 3, 2024".
     */
    public static String getCurrentDay(Context context) {
        return formatDateHeader(context, TimeZone.getDefault().getOffset(System.currentTimeMillis()));
    }
}
