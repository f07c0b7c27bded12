/*
 * Checks whether notifications are allowed for a given context, and maps an encoded temperature to
 * the id of a status-bar drawable. Negative temperatures arrive shifted above the positive range.
 * getCelsiusIcon and getFahrenheitIcon undo that shift, then getTemperatureIcon clamps the value
 * and finds the drawable by its name through reflection.
 */
package com.live.weather.forecast.chanel.radar.util;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.live.weather.forecast.chanel.radar.R;

/**
 * Whether the system lets this app post notifications, and the status-bar icons that show the
 * temperature as a number.
 */
public class NotificationChecker {
    private Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    /**
     * False when the user has blocked this app's notifications in the system settings.
     */
    public boolean isNotificationEnabled() {
        // The answer is read from the system on every call and is not cached.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * temperature as NotificationService passes it: 0..60 as it is, -60..-1 moved onto 61..120.
     */
    public static int getCelsiusIcon(int temperature) {
        if (temperature > 60) {
            // This reverses the shift, for example 65 gives -5 and 120 gives -60.
            temperature = 60 - temperature;
        }
        return getTemperatureIcon(temperature);
    }

    /**
     * temperature as NotificationService passes it: 0..130 as it is, -130..-1 moved onto 141..270.
     */
    public static int getFahrenheitIcon(int temperature) {
        if (temperature > 140) {
            // For example 141 gives -1 and 145 gives -5.
            temperature = 140 - temperature;
        }
        return getTemperatureIcon(temperature);
    }

    /**
     * The drawable ic_temp_N, or ic_temp_minus_N below zero. Values are kept within -130..130,
     * the range the drawables cover.
     */
    private static int getTemperatureIcon(int temperature) {
        // Clamping keeps the drawable name within the range the drawables cover, for example -150
        // becomes -130.
        temperature = Math.max(-130, Math.min(130, temperature));
        String name = temperature < 0 ? "ic_temp_minus_" + (-temperature) : "ic_temp_" + temperature;
        try {
            // getField finds the field named name on the drawable class, and getInt(null) reads it
            // as a static field.
            return R.drawable.class.getField(name).getInt(null);
        } catch (Exception e) {
            // Any failure, such as a name with no matching field, falls back to the zero icon
            // instead of throwing.
            return R.drawable.ic_temp_0;
        }
    }
}
