/*
 * Runs on every broadcast it receives: it sets up the weather helpers, redraws the widgets, then
 * compares the current hour and minute with three stored notification times. When the daily
 * notification setting is on and a time matches, or the intent carries an HOUR_OF_DAY extra, it
 * queues AlarmService to fetch weather and post the notification. A match with the morning time
 * alone also queues GetDataService when weather news is enabled, whether or not daily
 * notifications are on. A static counter kept across broadcasts feeds the debug log.
 */
package com.live.weather.forecast.chanel.radar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.news.GetDataService;
import com.live.weather.forecast.chanel.radar.news.WeatherNewsPrefs;
import com.live.weather.forecast.chanel.radar.service.AlarmService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

/**
 * On each tick redraws the widgets, whose clocks show the time, and checks whether a daily weather
 * notification or the weather news is due and starts its service.
 */
public class ClockReceiver extends BroadcastReceiver {
    /**
     * Counts broadcasts for the debug log; being static it lives as long as the process, and it
     * wraps back to 1 once it has reached 3000.
     */
    private static int tickCount = 0;
    public ClockReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logd("ON_TICKK: " + tickCount);

        WeatherUtils.init(context);
        WeatherUtils.refreshWidgets(context);
        // Each reading is parsed to an int, so an hour of "07" becomes 7; "HH" gives 0–23, so
        // stored hours are on a 24-hour clock.
        int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
        int currentMinute = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));


        // Defaults apply when nothing is saved: 5:00, 11:00 and 17:00. A match needs both hour and
        // minute equal, so a slot is due only during its one minute of the day.
        int hourMorning = PreferenceHelper.getIntSPR("key_notiff_hour_morning", context, 5);
        int minutesMorning = PreferenceHelper.getIntSPR("key_notiff_minutes_morning", context, 0);
        int hourAfternoon = PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", context, 11);
        int minutesAfternoon = PreferenceHelper.getIntSPR("key_notiff_minutes_afternoon", context, 0);
        int hourNight = PreferenceHelper.getIntSPR("key_notiff_hour_night", context, 17);
        int minutesNight = PreferenceHelper.getIntSPR("key_notiff_minutes_night", context, 0);

        // The flag is stored as text; parseBoolean gives false for null or anything other than
        // "true" (any case), so an unset key leaves alarms off.
        boolean onAlarm = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));

        // Computed outside the onAlarm check because the news job below also keys off the morning
        // time.
        boolean isMorning = (currentHour == hourMorning && currentMinute == minutesMorning);
        if (onAlarm) {
            boolean isAfternoon = (currentHour == hourAfternoon && currentMinute == minutesAfternoon);
            boolean isNight = (currentHour == hourNight && currentMinute == minutesNight);
            // The drawer's daily alarms (HOUR_OF_DAY) are due whenever they arrive.
            if (isMorning || isAfternoon || isNight || intent.hasExtra("HOUR_OF_DAY")) {
                Intent myIntent = new Intent(context, AlarmService.class);
                // The intent carries no extras; AlarmService finds the location and weather
                // itself.
                AlarmService.enqueueAlarm(context, myIntent);
            }
        }
        // The daily weather news card comes up once a day, at the morning time.
        if (isMorning && WeatherNewsPrefs.isWeatherNewsEnabled(context)) {
            GetDataService.enqueueWork(context, GetDataService.class, GetDataService.JOB_ID, new Intent(context, GetDataService.class));
        }
        if (tickCount >= 3000) {
            tickCount = 0;
        }
        tickCount++;
    }
}
