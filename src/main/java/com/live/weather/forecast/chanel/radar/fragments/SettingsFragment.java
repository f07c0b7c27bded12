/*
 * Loads one day on demand and keeps it in dayWeather across view rebuilds, so the network is asked
 * only while no reply has been parsed. The fragment is its own fetch listener: onRequestSuccess
 * parses and stores the reply even when there is no view and binds it only when there is one, and
 * onError reports only when visible. bindDay works out the time offset from the reply, draws the
 * first daily entry through the daily adapter's row view and sets the hourly list. Settings
 * changes redraw through bindDay whenever a day is held.
 */
package com.live.weather.forecast.chanel.radar.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.adapters.HourlyTemperatureAdapter;
import com.live.weather.forecast.chanel.radar.adapters.WeatherDetailsAdapter;
import com.live.weather.forecast.chanel.radar.models.weather.DataDay;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.network.RequestType;
import com.live.weather.forecast.chanel.radar.network.WeatherDataFetcher;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;

import java.util.ArrayList;

/**
 * Detail of one day at one place. The forecast for that day (time in seconds) is requested through
 * WeatherDataFetcher.fetchWeatherHourly; the day is shown as a detail row and its hours as a list.
 */
public class SettingsFragment extends BaseDrawerFragment {

    /**
     * Shown while a request is pending; bindDay and onError hide it.
     */
    private ProgressBar progressBar;
    private LinearLayout dayLayout;
    private RecyclerView hourList;
    /**
     * The parsed reply; it lives on the fragment, not on the view, so it survives onDestroyView.
     */
    private WeatherEntity dayWeather;

    /**
     * Packs the arguments that onCreateView reads back; dayTime goes to the fetcher unchanged.
     */
    public static SettingsFragment newInstance(String addressName, String timezone, double latitude, double longitude, long dayTime) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString("KEY_ADDRESS_NAME", addressName);
        args.putString("KEY_TIMEZONE", timezone);
        args.putDouble("KEY_LATITUDE", latitude);
        args.putDouble("KEY_LONGITUDE", longitude);
        args.putLong("KEY_DAY_TIME", dayTime);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_settings, viewGroup, false);
        progressBar = rootView.findViewById(R.id.progress_day_detail);
        dayLayout = rootView.findViewById(R.id.ll_day_detail);
        hourList = rootView.findViewById(R.id.rv_day_detail_hours);
        hourList.setLayoutManager(new LinearLayoutManager(getContext()));
        ((TextView) rootView.findViewById(R.id.tv_day_detail_address)).setText(getArguments().getString("KEY_ADDRESS_NAME"));
        showAsDetailScreen();

        // Coming back from a later screen redraws the day already loaded.
        if (dayWeather != null) {
            bindDay();
        } else {
            // A fetch starts on every view creation while no reply is held, so a view rebuilt
            // before the first reply arrives asks again.
            progressBar.setVisibility(View.VISIBLE);
            Bundle args = getArguments();
            new WeatherDataFetcher(this).fetchWeatherHourly(args.getDouble("KEY_LATITUDE"), args.getDouble("KEY_LONGITUDE"), args.getLong("KEY_DAY_TIME"));
        }
        return rootView;
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String response, String tag) {
        // Stored before the view check, so a reply that arrives while the view is gone is drawn
        // when the view is made again.
        dayWeather = WeatherUtils.parseWeatherEntity(response);
        if (getView() != null) {
            bindDay();
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        // With no view the failure is dropped; dayWeather stays null, so the next view creation
        // fetches again.
        if (getView() != null) {
            progressBar.setVisibility(View.GONE);
            showErrorMessage(getString(R.string.lbl_day_detail_not_loaded));
        }
    }

    private void bindDay() {
        progressBar.setVisibility(View.GONE);
        // A missing daily block or an empty day list ends here with the message, after the spinner
        // is hidden.
        if (dayWeather == null || dayWeather.getDaily() == null || dayWeather.getDaily().getData().isEmpty()) {
            showErrorMessage(getString(R.string.lbl_day_detail_not_loaded));
            return;
        }
        // Stays 0 when the offset is missing or not a number: Float.parseFloat throws on null and
        // on bad text, and the empty catch keeps the default.
        int timezoneOffset = 0;
        try {
            // The offset comes in hours, e.g. "5.5" gives 19800000 ms.
            timezoneOffset = (int) (Float.parseFloat(dayWeather.getOffset()) * 3600000f);
        } catch (Exception e) {
        }
        // One detail row, drawn by the daily detail list's adapter.
        ArrayList<DataDay> day = new ArrayList<>(dayWeather.getDaily().getData().subList(0, 1));
        // The same offset goes to the daily adapter here and to the hourly adapter below, so the
        // day and its hours use one clock.
        WeatherDetailsAdapter dayAdapter = new WeatherDetailsAdapter(getActivity(), day, getArguments().getString("KEY_TIMEZONE"), timezoneOffset, isFahrenheit(), false, false);
        // Cleared first, so each redraw replaces the row instead of adding another one.
        dayLayout.removeAllViews();
        // A null convertView makes the adapter build a fresh row for position 0, the only entry in
        // day.
        dayLayout.addView(dayAdapter.getView(0, null, dayLayout));
        // Without an hourly block the list keeps its earlier adapter, or none.
        if (dayWeather.getHourly() != null) {
            hourList.setAdapter(new HourlyTemperatureAdapter(getContext(), dayWeather.getHourly().getData(), timezoneOffset, isFahrenheit(), isTwelveHourFormat(), null, null));
        }
    }

    @Override
    public void refreshTemperatureUnits() {
        // Before the reply arrives there is nothing to redraw, and the first bindDay reads the new
        // setting anyway.
        if (dayWeather != null) {
            bindDay();
        }
    }

    @Override
    public void refreshWindAndPrecipUnits() {
        if (dayWeather != null) {
            bindDay();
        }
    }

    @Override
    public void refreshTimeAndLists() {
        if (dayWeather != null) {
            bindDay();
        }
    }
}
