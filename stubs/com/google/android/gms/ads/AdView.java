// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads; play-services-ads is not
// served). An ad service: this banner view stays empty and loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
