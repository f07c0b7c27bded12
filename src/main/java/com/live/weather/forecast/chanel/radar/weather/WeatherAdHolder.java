/*
 * Process-wide static state shared between screens. The three Refresher instances are broadcast
 * lists: a screen registers itself, a settings change calls refresh, and refresh calls that
 * screen's callback on every registered listener in registration order. A listener stays
 * referenced by these static fields until unregister is called, so a screen that never unregisters
 * stays reachable. clockUpdater holds a single listener rather than a list.
 */
package com.live.weather.forecast.chanel.radar.weather;

import android.app.AlarmManager;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.live.weather.forecast.chanel.radar.weather.callback.alert.TemperatureUnitListener;
import com.live.weather.forecast.chanel.radar.weather.callback.data.ClockListener;
import com.live.weather.forecast.chanel.radar.weather.callback.page.DistanceUnitListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared state of the screens: the ad views, fixed settings, and the refreshers that tell every
 * registered screen when a unit setting changes. The ad fields stay null until an ad screen sets
 * them, so readers check them first.
 */
public class WeatherAdHolder {
    public static AdView adView;
    public static ViewGroup topBannerContainer;
    public static ViewGroup midBannerContainer;
    public static ViewGroup bottomBannerContainer;
    public static ViewGroup sideBannerContainer;
    public static InterstitialAd giftInterstitial;

    /**
     * Ad unit of the exit dialog; empty, as no ad unit is configured.
     */
    public static String exitAdId = "";
    public static String supportEmail = "support@weather-radar.example";
    /**
     * Repeat interval of the daily notification alarm.
     */
    public static long alarmInterval = AlarmManager.INTERVAL_DAY;
    public static boolean lockStateChanged = false;

    /**
     * Told on every clock tick of the home screen; set by the screen that shows the clock.
     */
    public static ClockListener clockUpdater;

    /**
     * Told when the temperature unit changes.
     */
    public static final Refresher<TemperatureUnitListener> temperatureRefresher = new Refresher<TemperatureUnitListener>() {
        @Override
        void deliver(TemperatureUnitListener listener) {
            listener.onTemperatureUnitChanged();
        }
    };

    /**
     * Told when the distance unit changes.
     */
    public static final Refresher<DistanceUnitListener> distanceRefresher = new Refresher<DistanceUnitListener>() {
        @Override
        void deliver(DistanceUnitListener listener) {
            listener.onDistanceUnitChanged();
        }
    };

    /**
     * Told when the 12/24-hour setting changes.
     */
    public static final Refresher<ClockListener> timeFormatRefresher = new Refresher<ClockListener>() {
        @Override
        void deliver(ClockListener listener) {
            listener.onTimeFormatChanged();
        }
    };

    /**
     * A listener registers once; registering it again is ignored. The list is copied on write, so
     * a listener may unregister while a refresh runs.
     */
    public abstract static class Refresher<T> {
        /**
         * CopyOnWriteArrayList gives refresh a snapshot: a register or unregister during a refresh
         * changes a new copy, so a listener removed mid-refresh may still get that round's call.
         */
        private final List<T> listeners = new CopyOnWriteArrayList<>();

        public void register(T listener) {
            // contains compares with equals, so two listeners that are equal count as one.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void unregister(T listener) {
            // Removing a listener that was never registered does nothing.
            listeners.remove(listener);
        }

        public void refresh() {
            for (T listener : listeners) {
                deliver(listener);
            }
        }

        /**
         * Each subclass picks which callback of T to call; the method is package-private, so a
         * concrete Refresher can only be written inside this package.
         */
        abstract void deliver(T listener);
    }
}
