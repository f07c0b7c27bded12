/*
 * Reads the days and the place from its arguments each time its view is made, then fills both
 * lists from the same days, so chart positions and detail rows match. A tap on a chart day opens a
 * one-day screen built from the place's coordinates and that day's time, or, with no coordinates,
 * scrolls the detail list to the same position. Unit changes rebuild both adapters from the kept
 * fields, because the unit goes into the adapters' constructors.
 */
package com.live.weather.forecast.chanel.radar.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.adapters.ChartForecastAdapter;
import com.live.weather.forecast.chanel.radar.adapters.WeatherDetailsAdapter;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.weather.DataDay;
import com.live.weather.forecast.chanel.radar.weather.ItemClickListener;

import java.util.ArrayList;

/**
 * Daily detail of one place: the days as a temperature bar chart (ChartForecastAdapter) above one
 * detail row per day (WeatherDetailsAdapter). Arguments: KEY_DAY, KEY_TIMEZONE, KEY_OFFSET,
 * KEY_ADDRESS_NAME, and key_address when the place is known; a tapped day then opens that day's
 * detail.
 */
public class ForecastFragment extends BaseDrawerFragment implements ItemClickListener {

    /**
     * Filled from the arguments in onCreateView and kept for rebuilds; null when KEY_DAY is
     * absent, and then bindLists leaves both lists empty.
     */
    private ArrayList<DataDay> days;
    private String timezone;
    private int timezoneOffset;
    private String addressName;
    /**
     * Null when key_address was not passed; a tap then only scrolls the details.
     */
    private Address address;

    private RecyclerView chartList;
    private ListView detailsList;

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_forecast, viewGroup, false);
        // Must be non-null: the screen is usable only when it is created with its argument bundle.
        Bundle args = getArguments();
        days = (ArrayList<DataDay>) args.getSerializable("KEY_DAY");
        timezone = args.getString("KEY_TIMEZONE");
        // getInt gives 0 when KEY_OFFSET is absent.
        timezoneOffset = args.getInt("KEY_OFFSET");
        addressName = args.getString("KEY_ADDRESS_NAME");
        address = (Address) args.getSerializable("key_address");

        ((TextView) rootView.findViewById(R.id.tv_forecast_address)).setText(addressName);
        chartList = rootView.findViewById(R.id.rv_forecast_chart);
        chartList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        detailsList = rootView.findViewById(R.id.lv_forecast_details);
        bindLists();
        // Runs after the lists are bound, on every view creation, so coming back to this screen
        // applies the detail state again.
        showAsDetailScreen();
        return rootView;
    }

    private void bindLists() {
        // The chart adapter reads the first day when it is built.
        if (days == null || days.isEmpty()) {
            return;
        }
        chartList.setAdapter(new ChartForecastAdapter(getContext(), days, timezone, this));
        // The details adapter takes the offset as its hour format and shows stored values unchanged
        // when its isCelsius flag is set, converting them otherwise, so it gets isFahrenheit().
        detailsList.setAdapter(new WeatherDetailsAdapter(getActivity(), days, timezone, timezoneOffset, isFahrenheit(), false, false));
    }

    @Override
    public void onItemClick(View view, int position, boolean isChecked) {
        // The chart position can index the details and days directly because both adapters were
        // given the same days list.
        if (address == null || address.getGeometry() == null) {
            detailsList.setSelection(position);
            return;
        }
        double latitude = address.getGeometry().getLocation().getLat();
        double longitude = address.getGeometry().getLocation().getLng();
        // The new screen is stored on mainActivity.settingsFragment before it is shown, and the
        // day is passed by its time in seconds.
        mainActivity.settingsFragment = SettingsFragment.newInstance(addressName, timezone, latitude, longitude, days.get(position).getTime());
        mainActivity.showFragment(mainActivity.settingsFragment, true);
    }

    @Override
    public void refreshTemperatureUnits() {
        // A temperature change and a distance change both rebuild the two lists from the kept
        // days; the adapters are replaced, not changed in place.
        bindLists();
    }

    @Override
    public void refreshWindAndPrecipUnits() {
        bindLists();
    }
}
