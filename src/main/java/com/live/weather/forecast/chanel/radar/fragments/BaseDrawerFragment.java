/*
 * Gives every screen one lifecycle for settings changes: onCreate joins three refresher lists and
 * onDestroy leaves them, so a screen hears changes only while the fragment exists. Each callback
 * checks for a view, then runs two overridable steps in a fixed order, the redraw first and the
 * toggle second, which subclasses fill in. WeatherAdHolder.clockUpdater is one shared field that
 * the most recently shown page claims. Detail screens call showAsDetailScreen after building their
 * view, and onBannerAdLoaded moves the single shared banner into whichever screen asks for it.
 */
package com.live.weather.forecast.chanel.radar.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.live.weather.forecast.chanel.radar.MainActivity;
import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.network.RequestType;
import com.live.weather.forecast.chanel.radar.network.WeatherListener;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.weather.WeatherAdHolder;
import com.live.weather.forecast.chanel.radar.weather.callback.alert.TemperatureUnitListener;
import com.live.weather.forecast.chanel.radar.weather.callback.data.ClockListener;
import com.live.weather.forecast.chanel.radar.weather.callback.page.DistanceUnitListener;

/**
 * Base of the screens shown in MainActivity. It keeps the host activity, reads the unit settings,
 * and registers with the WeatherAdHolder refreshers from onCreate to onDestroy, turning each
 * refresh into the matching hook below. Network callbacks are empty for subclasses to override.
 */
public class BaseDrawerFragment extends Fragment implements WeatherListener, Response.ErrorListener,
        TemperatureUnitListener, DistanceUnitListener, ClockListener {

    /**
     * Set only when the host is a MainActivity and stays null otherwise, which is why
     * showAsDetailScreen returns early on null.
     */
    protected MainActivity mainActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Joining here rather than in onCreateView keeps a screen on the back stack registered
        // while it has no view, so each hook below must check getView() before drawing.
        WeatherAdHolder.temperatureRefresher.register(this);
        WeatherAdHolder.distanceRefresher.register(this);
        WeatherAdHolder.timeFormatRefresher.register(this);
        // The clock tick calls clockUpdater without a check, so it is set as soon as a screen exists.
        // The page the user sees takes it over in setUserVisibleHint.
        if (WeatherAdHolder.clockUpdater == null) {
            WeatherAdHolder.clockUpdater = this;
        }
    }

    @Override
    public void onDestroy() {
        // Every list joined in onCreate is left here, before super.onDestroy, so the register and
        // unregister calls stay paired.
        WeatherAdHolder.temperatureRefresher.unregister(this);
        WeatherAdHolder.distanceRefresher.unregister(this);
        WeatherAdHolder.timeFormatRefresher.unregister(this);
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a true hint claims the clock; hiding a page leaves clockUpdater alone, so the last
        // page shown keeps the ticks until another page becomes visible.
        if (isVisibleToUser) {
            WeatherAdHolder.clockUpdater = this;
        }
    }

    /**
     * Reads the stored setting on every call instead of caching it, so an adapter rebuilt after a
     * unit change picks up the new value.
     */
    public boolean isFahrenheit() {
        return WeatherUtils.isFahrenheit(getContext());
    }

    public boolean isTwelveHourFormat() {
        return WeatherUtils.is12HourFormat(getContext());
    }

    /**
     * Network callbacks can arrive after the screen is detached; with no context the message is
     * dropped.
     */
    public void showErrorMessage(String message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows this fragment as a detail screen over the home pager: the pager steps aside, the nav
     * icon turns into back, and the header stops opening the place picker. MainActivity's back
     * handling undoes each of these.
     */
    protected void showAsDetailScreen() {
        if (mainActivity == null) {
            return;
        }
        mainActivity.hideForBackground(mainActivity.getBackgroundIndex());
        mainActivity.setNavIcon(getResources().getDrawable(R.drawable.ic_back));
        mainActivity.setAddressClickable(true);
        WeatherUtils.setDetailScreenOpen(mainActivity, true);
    }

    /**
     * Moves the loaded middle banner into this detail screen's banner slot (ll_detail_banner).
     */
    public void onBannerAdLoaded() {
        ViewGroup banner = WeatherAdHolder.midBannerContainer;
        // Looked up on every call because the view may not exist yet or may have been rebuilt; a
        // layout without ll_detail_banner gives null and nothing moves.
        ViewGroup slot = getView() == null ? null : getView().findViewById(R.id.ll_detail_banner);
        // If the banner is already in this slot there is nothing to do, and adding it again would
        // throw, because a view can have only one parent.
        if (banner == null || slot == null || banner.getParent() == slot) {
            return;
        }
        // The one banner view is shared by all screens, so it is taken out of whichever container
        // holds it before it goes in here.
        if (banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        slot.addView(banner);
        // Made visible explicitly, so the slot shows whatever visibility its layout gave it.
        slot.setVisibility(View.VISIBLE);
    }

    /**
     * Views exist only between onCreateView and onDestroyView; a screen without one has nothing to
     * redraw and reads the settings again when its view is made.
     */
    @Override
    public void onTemperatureUnitChanged() {
        if (getView() != null) {
            refreshTemperatureUnits();
            updateTemperatureToggle();
        }
    }

    @Override
    public void onDistanceUnitChanged() {
        if (getView() != null) {
            refreshWindAndPrecipUnits();
            updateDistanceToggle();
        }
    }

    @Override
    public void onTimeFormatChanged() {
        if (getView() != null) {
            refreshTimeAndLists();
            updateTimeFormatToggle();
        }
    }

    /**
     * Runs on each clock tick for the screen held in clockUpdater; with no view the tick is
     * skipped.
     */
    @Override
    public void updateTime() {
        if (getView() != null) {
            updateTimeLabel();
        }
    }

    /**
     * All seven hooks below do nothing here; each screen overrides only the ones it draws.
     */
    public void refreshTemperatureUnits() {
    }

    public void refreshWindAndPrecipUnits() {
    }

    public void refreshTimeAndLists() {
    }

    public void updateTimeLabel() {
    }

    public void updateTemperatureToggle() {
    }

    public void updateDistanceToggle() {
    }

    public void updateTimeFormatToggle() {
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String response, String tag) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
