/*
 * Reads the height of the status bar by looking up a framework dimension resource by its name.
 */
package com.live.weather.forecast.chanel.radar.util;

import android.content.Context;

public class DisplayUtils {

    /**
     * Height in pixels of the system status bar, read from the framework's status_bar_height
     * dimension. 0 when the platform does not define it.
     */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when no resource matches, and the check below turns that into a
        // height of 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }
}
