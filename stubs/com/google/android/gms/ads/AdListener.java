// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads; play-services-ads is not
// served). An ad service: this stand-in loads no ad, so no callback is ever fired.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
