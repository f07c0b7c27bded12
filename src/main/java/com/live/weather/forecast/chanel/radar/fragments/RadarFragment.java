/*
 * Takes its hours and offset from the arguments each time its view is made, then binds one
 * vertical list of hours. The adapter is built again whenever the temperature unit or time format
 * changes, because both go into its constructor. A distance change falls through to the empty base
 * hook.
 */
package com.live.weather.forecast.chanel.radar.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.adapters.HourlyTemperatureAdapter;
import com.live.weather.forecast.chanel.radar.models.weather.DataHour;

import java.util.ArrayList;

/**
 * Hourly detail of one place: every hour of KEY_HOURLY with its time, icon, temperature and
 * chance of rain. Arguments: KEY_HOURLY, KEY_TIMEZONE, KEY_OFFSET (ms), KEY_ADDRESS_NAME.
 */
public class RadarFragment extends BaseDrawerFragment {

    /**
     * Null when KEY_HOURLY is absent, and then the list stays without an adapter.
     */
    private ArrayList<DataHour> hours;
    private int timezoneOffset;
    private RecyclerView hourList;

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_radar, viewGroup, false);
        Bundle args = getArguments();
        hours = (ArrayList<DataHour>) args.getSerializable("KEY_HOURLY");
        // getInt gives 0 when KEY_OFFSET is absent.
        timezoneOffset = args.getInt("KEY_OFFSET");

        ((TextView) rootView.findViewById(R.id.tv_radar_address)).setText(args.getString("KEY_ADDRESS_NAME"));
        hourList = rootView.findViewById(R.id.rv_radar_hours);
        hourList.setLayoutManager(new LinearLayoutManager(getContext()));
        bindHours();
        // Runs after binding, on every view creation, so coming back to this screen applies the
        // detail state again.
        showAsDetailScreen();
        return rootView;
    }

    private void bindHours() {
        if (hours == null) {
            return;
        }
        // The adapter takes the offset as its time format and shows stored values unchanged when its
        // isCelsius flag is set, converting them otherwise, so it gets isFahrenheit().
        hourList.setAdapter(new HourlyTemperatureAdapter(getContext(), hours, timezoneOffset, isFahrenheit(), isTwelveHourFormat(), null, null));
    }

    @Override
    public void refreshTemperatureUnits() {
        // Both handlers build a new adapter from the current settings instead of changing the old
        // one.
        bindHours();
    }

    @Override
    public void refreshTimeAndLists() {
        bindHours();
    }
}
