/*
 * Ties the activity's gift button to the gift interstitial: the button shows once an ad loads and
 * hides when a load fails or the ad closes, and closing at once requests the next gift ad so the
 * button can reappear.
 */
package com.live.weather.forecast.chanel.radar;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.live.weather.forecast.chanel.radar.util.AdRequestHolder;
import com.live.weather.forecast.chanel.radar.weather.WeatherAdHolder;

class GiftButtonAdListener extends AdListener {
    final MainActivity activity;
    GiftButtonAdListener(MainActivity mainActivity) {
        super();
        this.activity = mainActivity;
    }

    @Override
    public void onAdLoaded() {
        activity.giftButton.setVisibility(View.VISIBLE);
        super.onAdLoaded();
    }

    @Override
    public void onAdClosed() {
        activity.giftButton.setVisibility(View.GONE);
        WeatherAdHolder.giftInterstitial.loadAd(AdRequestHolder.defaultRequest);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        activity.giftButton.setVisibility(View.GONE);
    }
}
