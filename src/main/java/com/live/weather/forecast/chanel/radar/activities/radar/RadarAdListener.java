/*
 * Shows or hides the shared banner view held in WeatherAdHolder.adView as ad loads finish: GONE on
 * failure, VISIBLE on success, and nothing when the holder has no view.
 */
package com.live.weather.forecast.chanel.radar.activities.radar;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.live.weather.forecast.chanel.radar.weather.WeatherAdHolder;

class RadarAdListener extends AdListener {

    final RadarActivity activity;

    RadarAdListener(RadarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);

        if (WeatherAdHolder.adView != null) {
            WeatherAdHolder.adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();

        if (WeatherAdHolder.adView != null) {
            WeatherAdHolder.adView.setVisibility(View.VISIBLE);
        }
    }

}
