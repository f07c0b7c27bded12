// Stand-in for com.flurry.android.FlurryAgent.init(Context, String) (Flurry analytics; the served
// 12.13.0 has no such call). Analytics: this stand-in sends nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    public static void init(Context context, String apiKey) {
    }
}
