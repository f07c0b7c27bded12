/*
 * Implements DialogInterface so GetDataService can treat the card like a dialog. show may start an
 * activity and then always calls the listener at once, whether or not the activity started. Every
 * other member does nothing or reports that nothing is showing, because once started the activity
 * owns the card's views and ads.
 */
package com.live.weather.forecast.chanel.radar.news;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.live.weather.forecast.chanel.radar.util.WeatherUtils;

/**
 * What GetDataService holds of the daily weather card: it hands the card on to
 * DailyNewsDIalogActivity, started from the service as a new task, which shows and closes it.
 * The card is the activity's from then on, so the listener hears at once that this part is done,
 * and nothing is left here to show, dismiss or release.
 */
public class WeatherNewsDialog implements DialogInterface {

    /**
     * Starts the card's activity; without the overlay permission there is no card to show.
     */
    public void show(Context context, OnDismissListener listener) {
        if (WeatherUtils.canDrawOverlays(context)) {
            Intent intent = new Intent(context, DailyNewsDIalogActivity.class);
            // Needed because the context may be a service, and a non-activity context can start an
            // activity only in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        // Called even when the permission check fails, so the caller never waits on a card that
        // was not started; listener must not be null.
        listener.onDismiss(this);
    }

    /**
     * Always false: once show returns, the card belongs to the activity.
     */
    public boolean isShowing() {
        return false;
    }

    /**
     * The card's ad area is the activity's, which loads its own ad (DailyNewsDIalogActivity.loadAds).
     */
    public void showAdView(View adView) {
    }

    public void adjustAdHeight(int adHeight) {
    }

    @Override
    public void cancel() {
    }

    @Override
    public void dismiss() {
    }

    public void release() {
    }
}
