// Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads; play-services-ads is
// not served). An ad service: this stand-in loads and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    /**
     * Loads nothing.
     */
    public void loadAd(AdRequest request) {
    }

    /**
     * Always false; the library's becomes true once an ad loads.
     */
    public boolean isLoaded() {
        return false;
    }
}
