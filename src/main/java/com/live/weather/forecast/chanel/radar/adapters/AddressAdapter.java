/*
 * Backs a list of saved addresses, one row per address, each showing that place's current weather,
 * today's range and a horizontal strip of daily forecasts. The address list is loaded from
 * ApplicationModules at construction and reloaded by refresh. For each row getView builds a
 * "lat,lng" key and looks up cached weather. On a miss it starts a WeatherDataFetcher request
 * whose success callback parses the response, stores it under the same key and calls refresh, so
 * the next getView pass finds the cached entity. The unit and clock fields set by applyPreferences
 * are read both by bindView and by the nested DayForecastAdapter at bind time.
 */
package com.live.weather.forecast.chanel.radar.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.fragments.HomeWeatherFragment;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.weather.DataDay;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.network.RequestType;
import com.live.weather.forecast.chanel.radar.network.WeatherDataFetcher;
import com.live.weather.forecast.chanel.radar.network.WeatherListener;
import com.live.weather.forecast.chanel.radar.util.DateTimeUtils;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class AddressAdapter extends BaseAdapter {

    /**
     * Reloaded wholesale from ApplicationModules by the constructor and by refresh; row positions
     * index directly into it.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private Context context;
    /**
     * Holds only the fetcher most recently started by getView; each cache miss replaces it.
     */
    WeatherDataFetcher weatherRequest;
    /**
     * Defaults that applyPreferences overwrites in the constructor; binding compares them as exact
     * strings ("C"/"F", "12h"/"24h").
     */
    private String temperatureUnit = "C", timeFormat = "12h";

    public AddressAdapter(Context context) {
        this.context = context;
        // With a null context the list stays empty, but applyPreferences is still called with that
        // context.
        if (this.context != null) {
            addresses.addAll(ApplicationModules.getAddressList(this.context));
        }
        applyPreferences(this.context);
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    public Address getAddress(int index) {
        return addresses.get(index);
    }

    @Override
    public Object getItem(int i) {
        return getAddress(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they shift whenever refresh reloads a reordered list.
        return i;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the recycled view is ignored, so each pass
        // rebuilds the row and its nested forecast list from scratch.
        view = LayoutInflater.from(this.context).inflate(R.layout.item_list_address_weather, viewGroup, false);


        final Address address = getAddress(i);
        if (address != null && address.getGeometry() != null) {


            // The cache key is latitude and longitude joined by a comma, e.g. 10.5,106.7; the
            // callback below must build the identical string or the stored weather is never found.
            String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            WeatherEntity weatherEntity = ApplicationModules.getInstants().getWeatherData(context, key);
            // On a cache miss the fetch runs in the background while the row is still bound now
            // with a null entity, so it shows placeholders until the callback refreshes the list.
            if (weatherEntity == null) {

                weatherRequest = new WeatherDataFetcher(new WeatherListener() {
                    @Override
                    public void onRequestSuccess(RequestType requestType, String response, String extra) {



                        WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(response);
                        // Rebuilt from the captured address so the entry is saved under exactly
                        // the key getView looks up.
                        String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(context, key, weatherEntity);
                        // Reloads addresses and notifies observers, which reruns getView; that
                        // pass hits the cache and binds real data.
                        refresh();
                    }

                    @Override
                    public void onError(RequestType requestType, int errorCode, String message) {

                    }
                });

                // Coordinates come from the same geometry used to build the key.
                weatherRequest.getWeatherData(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), 0);


            }

            bindView(view, address, weatherEntity);

        } else {
            // Rows with no geometry cannot form a cache key and are bound without weather.
            bindView(view, address, null);
        }
        return view;
    }

    /**
     * Fills one row from an address and an entity that may be null; the null branch sets only the
     * address, summary and temperature views to placeholders and leaves the others as inflated.
     */
    private void bindView(View view, final Address address, final WeatherEntity weatherEntity) {

        TextView tvAddress = (TextView) view.findViewById(R.id.tv_address_widget);
        TextView tvDay = (TextView) view.findViewById(R.id.tv_day_widget);

        TextView tvHudimity = (TextView) view.findViewById(R.id.hudimity);
        TextView tvPrecipitation = (TextView) view.findViewById(R.id.precipitation);
        TextView tvUpdateTime = (TextView) view.findViewById(R.id.updated_time);

        TextView tvDescription = (TextView) view.findViewById(R.id.tv_summary_widget);
        TextView tvTemperature = (TextView) view.findViewById(R.id.tv_temperature_widget);
        TextView tvTemperatureType = (TextView) view.findViewById(R.id.tv_temperature_type);


        TextView tvMaxTemperature = (TextView) view.findViewById(R.id.max_temp);
        TextView tvMinTemperature = (TextView) view.findViewById(R.id.min_temp);

        TextView tvUVIndex = (TextView) view.findViewById(R.id.uv_index);

        ImageView imvWeatherIcon = (ImageView) view.findViewById(R.id.img_weather_icon);
        LinearLayout llMain = (LinearLayout) view.findViewById(R.id.main_view);

        RecyclerView dayRecycleView = (RecyclerView) view.findViewById(R.id.nav_recycler_day);
        // Daily forecasts scroll sideways; with a null entity the nested adapter has no items.
        dayRecycleView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        dayRecycleView.setAdapter(new DayForecastAdapter(weatherEntity));

        // Device offset in milliseconds, including daylight saving when it applies now: a raw +1h
        // (3,600,000) plus 3,600,000 of DST gives 7,200,000.
        int timeOffSet = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
            timeOffSet += TimeZone.getDefault().getDSTSavings();



        tvAddress.setText(address.getFormatted_address());
        // The click passes the same entity the row was bound with, which is null when the weather
        // was not cached yet.
        llMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeWeatherFragment.getInstance().openDailyDetail(address, weatherEntity);
            }
        });

        if (weatherEntity != null) {

            // Humidity is a fraction: 0.634 becomes Math.round(63.4) = 63 and shows as 63%.
            tvHudimity.setText(Math.round(weatherEntity.getCurrently().getHumidity() * 100) + "%");
            imvWeatherIcon.setImageResource(WeatherUtils.getIconResource(weatherEntity.getCurrently().getIcon()));
            // Precipitation unit preference 0, the default, converts the stored inch intensity to
            // millimetres with at most six decimals and no trailing zeros; any other value shows
            // the raw intensity in inches.
            if (PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 0) {
                tvPrecipitation.setText(new DecimalFormat("#.######").format(WeatherUtils.inchToMm(weatherEntity.getCurrently().getPrecipIntensity())) + context.getString(R.string.mm_str));
            } else {
                tvPrecipitation.setText(weatherEntity.getCurrently().getPrecipIntensity() + context.getString(R.string.inch_str));
            }


            int timeZone = 0;
            try {
                // The entity offset is hours held as text, converted to milliseconds: "5.5" gives
                // 5.5 × 3,600,000 = 19,800,000. Unparsable text is logged and leaves 0.
                timeZone = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // For the device's current location the device offset replaces the server offset
            // whenever they differ.
            if (address.isCurrentAddress && timeZone != timeOffSet) {
                timeZone = timeOffSet;
            }
            // The 12-hour pattern is upper-cased, so the time reads e.g. 03:45 PM.
            if (this.timeFormat.equals("12h")) {
                tvUpdateTime.setText(UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "hh:mm a").toUpperCase());
            } else {
                tvUpdateTime.setText(UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "HH:mm").toUpperCase());
            }



            // Weather times are in seconds, hence the ×1000; the label joins a short weekday and
            // the date, both shifted by timeZone.
            tvDay.setText(DateTimeUtils.formatLocalized(weatherEntity.getCurrently().getTime() * 1000, timeZone, "EEE", context) + ", " + DateTimeUtils.formatLocalized(weatherEntity.getCurrently().getTime() * 1000, timeZone, "dd MMM YYYY", context));
            DateTimeUtils.formatNow(timeZone, "yyMMddHH");
            DateTimeUtils.formatTime(weatherEntity.getCurrently().getTime() * 1000, timeZone, "yyMMddHH");

            tvAddress.setText(address.getFormatted_address());
            String summary = WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context);
            tvDescription.setText(summary);

            // Stored temperatures are treated as Fahrenheit: Celsius mode rounds, converts, then
            // rounds again, while Fahrenheit mode only rounds.
            if (temperatureUnit.equals("C")) {

                tvTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))) + "");
                tvTemperatureType.setText("° C");

                // Today is the first daily entry, so the daily list must be non-empty here.
                DataDay today = weatherEntity.getDaily().getData().get(0);

                tvMinTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(today.getTemperatureMin()))) + "°C");
                tvMaxTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(today.getTemperatureMax()))) + "°C");


            } else {

                tvTemperature.setText(Math.round(weatherEntity.getCurrently().getTemperature()) + "");
                tvTemperatureType.setText("° F");

                DataDay today = weatherEntity.getDaily().getData().get(0);
                tvMinTemperature.setText(Math.round(today.getTemperatureMin()) + "°F");
                tvMaxTemperature.setText(Math.round(today.getTemperatureMax()) + "°F");
            }


            tvUVIndex.setText(weatherEntity.getCurrently().getUvIndex());

        } else {
            // Overwrites the address text set above with a placeholder.
            tvAddress.setText("--");
            tvDescription.setText("--");
            tvTemperature.setText("");
            tvTemperatureType.setText("");
        }
    }

    /**
     * Both preferences are stored as strings. Boolean.parseBoolean treats anything but "true"
     * (ignoring case), including null, as false, which gives 24h and C.
     */
    public void applyPreferences(Context context) {

        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Replaces the in-memory list with the stored one and tells the list to redraw; each fetch
     * success calls it, so rows update as their weather arrives.
     */
    public void refresh() {
        addresses.clear();
        addresses.addAll(ApplicationModules.getAddressList(context));
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }


    /**
     * Feeds a row's horizontal strip with one item per daily entry, reading the outer adapter's
     * temperatureUnit when each item binds.
     */
    private class DayForecastAdapter extends RecyclerView.Adapter {

        ArrayList<DataDay> days = new ArrayList<>();
        /**
         * Empty when the entity is null; otherwise the entity's timezone string is used to name
         * days.
         */
        String timeZone = "";

        DayForecastAdapter(WeatherEntity entity) {
            if (entity != null) {
                days = entity.getDaily().getData();
                timeZone = entity.getTimezone();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nav_list_hour, parent, false);
            return new HourHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            HourHolder hourHolder = (HourHolder) holder;

            DataDay dataDay = days.get(i);

            hourHolder.icon.setImageResource(WeatherUtils.getIconResource(dataDay.getIcon()));
            // Converts seconds to milliseconds and formats a short weekday in the entity's
            // timezone.
            String dayName = WeatherUtils.formatTime(dataDay.getTime() * 1000, timeZone, "EEE");
            // The first entry is always labelled with the today string instead of its weekday.
            if (i == 0) {
                hourHolder.timeLabel.setText(R.string.time_today);
            } else
                hourHolder.timeLabel.setText(dayName);

            // Same Fahrenheit-based rounding and conversion as the row header.
            if (temperatureUnit.equals("C")) {
                hourHolder.minTempLabel.setText(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(dataDay.getTemperatureMin()))) + "°C");
                hourHolder.maxTempLabel.setText(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(dataDay.getTemperatureMax()))) + "°C");
            } else {
                hourHolder.minTempLabel.setText(Math.round(dataDay.getTemperatureMin()) + "°F");
                hourHolder.maxTempLabel.setText(Math.round(dataDay.getTemperatureMax()) + "°F");
            }
        }

        @Override
        public int getItemCount() {
            return days.size();
        }

        /**
         * Looks up the four child views once at creation, so binding does no further lookups.
         */
        public class HourHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView timeLabel, minTempLabel, maxTempLabel;

            public HourHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.img_weather_icon);
                timeLabel = (TextView) itemView.findViewById(R.id.tv_time);
                minTempLabel = (TextView) itemView.findViewById(R.id.tv_temperature_min);
                maxTempLabel = (TextView) itemView.findViewById(R.id.tv_temperature_max);

            }
        }


    }
}
