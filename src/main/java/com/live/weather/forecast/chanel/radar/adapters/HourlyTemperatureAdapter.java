/*
 * Binds hourly forecast entries into RecyclerView rows that show the hour, a weather icon, a
 * temperature with its degree symbol and the chance of rain. onCreateViewHolder inflates
 * item_hour_view into an HourViewHolder, and onBindViewHolder fills it from the DataHour at that
 * position. Binding uses the unit flag, the 12/24-hour flag and the time offset fixed at
 * construction. The second constructor adds a flag that hides the temperature and degree symbol
 * while leaving the rain chance visible. Clicks and touches on each row are forwarded to the
 * listeners given to the constructor.
 */
package com.live.weather.forecast.chanel.radar.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.models.weather.DataHour;
import com.live.weather.forecast.chanel.radar.util.DateTimeUtils;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.weather.ViewClickListener;
import com.live.weather.forecast.chanel.radar.weather.ItemTouchListener;

import java.util.ArrayList;

public class HourlyTemperatureAdapter extends RecyclerView.Adapter {
    protected Context context;
    private int timeOffset = 0;
    private ArrayList<DataHour> hours;
    private boolean is12Hour;
    private boolean isFahrenheit;
    private ViewClickListener clickListener;
    private ItemTouchListener touchListener;
    /**
     * Defaults to false, so the seven-argument constructor always shows temperatures.
     */
    private boolean hideTemperature = false;

    public HourlyTemperatureAdapter(Context context, ArrayList<DataHour> arrayList, int timeOffset, boolean isFahrenheit, boolean is12Hour, ViewClickListener itemClickListener, ItemTouchListener itemTouchListener) {
        this.context = context;
        this.timeOffset = timeOffset;
        hours = arrayList;
        this.is12Hour = is12Hour;
        this.isFahrenheit = isFahrenheit;
        this.clickListener = itemClickListener;
        this.touchListener = itemTouchListener;
    }

    /**
     * Takes the same arguments as the first constructor plus the flag that hides the temperature
     * and degree symbol in every row.
     */
    public HourlyTemperatureAdapter(Context context, ArrayList<DataHour> arrayList, int timeOffset, boolean isFahrenheit, boolean is12Hour, ViewClickListener itemClickListener, ItemTouchListener itemTouchListener, boolean hideTemperature) {
        this.context = context;
        this.timeOffset = timeOffset;
        hours = arrayList;
        this.is12Hour = is12Hour;
        this.isFahrenheit = isFahrenheit;
        this.clickListener = itemClickListener;
        this.touchListener = itemTouchListener;
        this.hideTemperature = hideTemperature;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only builds HourViewHolder instances through
        // createHolder.
        bindHourItem((HourViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public HourlyTemperatureAdapter.HourViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hour_view, parent, false);
        return new HourlyTemperatureAdapter.HourViewHolder(view);
    }

    /**
     * Sets the icon, temperature, rain chance, visibility and time, and attaches the listeners, on
     * every call, so a recycled holder carries nothing over from its previous item.
     */
    public void bindHourItem(HourViewHolder holder, final int position) {
        DataHour dataHour = hours.get(position);
        holder.iconView.setImageResource(WeatherUtils.getIconResource(dataHour.getIcon()));
            // In Fahrenheit mode the stored temperature is shown as is. Otherwise it is converted,
            // then rounded.
            if(isFahrenheit) {
                // Math.round gives a whole number, so 71.6 is shown as "72".
                holder.temperatureText.setText(String.valueOf(Math.round(dataHour.getTemperature())));
            }else{
                holder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getTemperature()))));
            }
        // The rain chance is always written and is never hidden by the flag: 0.2 × 100 = 20.0,
        // shown as "20%".
        holder.chanceOfRainText.setText(Math.round(dataHour.getPrecipProbability() * 100.0) + "%");
            // Both branches set visibility explicitly, because a recycled holder keeps whatever
            // state its previous bind left.
            if(hideTemperature){
                holder.temperatureText.setVisibility(View.GONE);
                holder.degreeText.setVisibility(View.GONE);
            } else {
                holder.temperatureText.setVisibility(View.VISIBLE);
                holder.degreeText.setVisibility(View.VISIBLE);
            }
        if (!is12Hour) {
            // getTime is multiplied by 1000L to get a long count of milliseconds before formatting
            // with the stored offset.
            holder.timeText.setText(DateTimeUtils.formatTime(dataHour.getTime() * 1000L, this.timeOffset, "HH:mm"));
        } else {
            // Only dots are removed and case is kept, so "03:00 P.M." becomes "03:00 PM", unlike
            // HourlyRainChanceAdapter, which also lowercases the text.
            holder.timeText.setText(DateTimeUtils.formatTime(dataHour.getTime() * 1000L, this.timeOffset, "hh:mm a").replaceAll("\\.",""));
        }
        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (HourlyTemperatureAdapter.this.clickListener != null) {
                    HourlyTemperatureAdapter.this.clickListener.onItemClick(view, false);
                }
            }
        });

        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The listener is checked for null before use. Returning false leaves the touch
                // unconsumed, so the click listener above still receives the tap.
                if (HourlyTemperatureAdapter.this.touchListener != null) {
                    HourlyTemperatureAdapter.this.touchListener.onItemTouch(view, position);
                }
                return false;
            }
        });
    }

    public int getItemCount() {
        return hours.size();
    }

    /**
     * Caches the row's child views; the temperature, degree symbol and rain-chance views are the
     * ones bindHourItem changes per item.
     */
    public class HourViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView temperatureText;
        public ImageView iconView;
        private LinearLayout hourLayout;
        private TextView degreeText;
        private TextView chanceOfRainText;

        public HourViewHolder(View view) {
            super(view);
            timeText = (TextView) view.findViewById(R.id.tvHourItem);
            temperatureText = (TextView) view.findViewById(R.id.tvTemperature);
            iconView = (ImageView) view.findViewById(R.id.ivIconHourly);
            hourLayout = (LinearLayout) view.findViewById(R.id.ll_hour);
            degreeText = (TextView) view.findViewById(R.id.degree_symbol);
            chanceOfRainText = (TextView) view.findViewById(R.id.tv_chance_of_rain);
        }
    }
}
