package com.live.weather.forecast.chanel.radar;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import weatherproxy.WeatherProxyServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the weather-proxy stand-in on a free port of 127.0.0.1 and points the app's settings at it.
 */
public class StandInProxy {

    public static WeatherProxyServer start(String place) throws Exception {
        WeatherProxyServer server = WeatherProxyServer.start(0, null, place);
        System.setProperty("weather.proxy.url", server.proxyUrl());
        System.setProperty("weather.ipfind.url", server.ipFindUrl());
        return server;
    }

    /** Runs the paused main looper, where Volley delivers its replies, until done or 15 s pass. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }
}
