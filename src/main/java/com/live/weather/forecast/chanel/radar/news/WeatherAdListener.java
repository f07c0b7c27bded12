/*
 * Forwards ad results to the news dialog held by a GetDataService: a loaded ad makes the service's
 * ad layout visible and passes it to the dialog, and a failed one makes the dialog size itself
 * with no ad height.
 */
package com.live.weather.forecast.chanel.radar.news;

import android.view.View;

import com.google.android.gms.ads.AdListener;

class WeatherAdListener extends AdListener {
    final GetDataService service;

    WeatherAdListener(GetDataService service) {
        this.service = service;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        if (service.mAdLayout != null) {
            service.mAdLayout.setVisibility(View.VISIBLE);
            if (service.newsDialog != null) {
                service.newsDialog.showAdView(service.mAdLayout);
            }
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        if (service.newsDialog != null) {
            service.newsDialog.adjustAdHeight(0);
        }
    }
}
