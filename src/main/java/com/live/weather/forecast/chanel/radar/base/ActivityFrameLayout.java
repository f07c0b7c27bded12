/*
 * A FrameLayout that keeps the BaseActivity it is created from and calls that activity's
 * onActivityReady hook during construction. Subclasses must supply setupRecyclerView.
 */
package com.live.weather.forecast.chanel.radar.base;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A {@link FrameLayout} bound to the {@link BaseActivity} it is created in.
 */

public abstract class ActivityFrameLayout extends FrameLayout implements ActivityBoundView {
    private BaseActivity activity;

    public ActivityFrameLayout(Context context) {
        super(context);
        bindActivity(context);
    }

    /**
     * Any other kind of context leaves the activity null, so getBaseActivity can return null.
     */
    private void bindActivity(Context context) {
        if (context instanceof BaseActivity) {
            this.activity = (BaseActivity) context;
            this.activity.onActivityReady();
        }
    }

    public BaseActivity getBaseActivity() {
        return activity;
    }

    protected abstract void setupRecyclerView();
}
