/*
 * Reloads the activity's interstitial with the shared default request each time it closes, so one
 * can load for the next showing; an exception from that reload is only printed, and load results
 * are otherwise ignored.
 */
package com.live.weather.forecast.chanel.radar;

import com.google.android.gms.ads.AdListener;
import com.live.weather.forecast.chanel.radar.util.AdRequestHolder;

class InterstitialAdListener extends AdListener {
    final MainActivity activity;
    InterstitialAdListener(MainActivity mainActivity) {
        super();
        this.activity = mainActivity;
    }
    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
    }

    @Override
    public void onAdClosed() {
        try {
            activity.interstitialAd.loadAd(AdRequestHolder.defaultRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
    }
}
