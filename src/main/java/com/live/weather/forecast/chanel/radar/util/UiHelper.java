/*
 * Puts a started service into the foreground on API 26 and later, then takes it out again. begin
 * makes sure the shared low-importance channel exists, builds a minimal notification and calls
 * startForeground. end calls stopForeground with removal of that notification. Calls go in
 * begin-then-end order on the same service.
 */
package com.live.weather.forecast.chanel.radar.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import com.live.weather.forecast.chanel.radar.R;

/**
 * Wraps the work of a service started with startForegroundService. From API 26 such a service must
 * call startForeground within a few seconds, so begin posts a minimal notification and end removes
 * it again. Below API 26 both do nothing.
 */
public class UiHelper {
    /**
     * The app keeps a single notification channel (AlarmService and NotificationService delete any
     * other), so the foreground notification uses the same id.
     */
    public static final String CHANNEL_ID = "com.live.weather.forecast.chanel.radar_Notification_weather_3.12.222";
    /**
     * Apart from 1100 (AlarmService) and 1122 (NotificationService).
     */
    private static final int NOTIFICATION_ID = 1133;

    public static void begin(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel and the builder below exist only from API 26, which is why everything
            // sits inside the version check.
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // Low importance posts without sound. Creating an existing channel again changes
            // nothing but its name.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            // The small icon is required for the notification to be valid for startForeground. The
            // title is the only text shown.
            Notification notification = new Notification.Builder(service, CHANNEL_ID)
                    .setContentTitle(service.getString(R.string.app_name))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build();
            // The id passed to startForeground must not be 0; NOTIFICATION_ID meets that.
            service.startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Leaves the foreground state begun in begin and removes its notification.
     */
    public static void end(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // true removes the notification as well. The service keeps running until it is stopped
            // separately.
            service.stopForeground(true);
        }
    }
}
