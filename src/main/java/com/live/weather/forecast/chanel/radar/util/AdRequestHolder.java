/*
 * Builds one AdRequest without options when the class loads, and hands that same instance to every
 * caller.
 */
package com.live.weather.forecast.chanel.radar.util;

import com.google.android.gms.ads.AdRequest;

/**
 * One request without targeting, shared by every interstitial reload.
 */
public class AdRequestHolder {
    public static final AdRequest defaultRequest = new AdRequest.Builder().build();
}
