// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads; play-services-ads is not
// served). An ad service: a request carries nothing, since no ad is loaded.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
