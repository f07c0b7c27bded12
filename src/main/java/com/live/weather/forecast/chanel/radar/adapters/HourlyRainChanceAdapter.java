/*
 * Binds a list of hourly forecast entries into RecyclerView rows that show the hour, a weather
 * icon and the chance of precipitation. onCreateViewHolder inflates item_hourly, and
 * RainChanceViewHolder looks up its child views once. onBindViewHolder then fills a holder from
 * the DataHour at that position. The time text follows the 12/24-hour flag and the time offset
 * given to the constructor, and each row forwards clicks and touches to the listeners passed in.
 * The list is kept by reference, so getItemCount reports whatever size it has when the
 * RecyclerView asks.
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
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyRainChanceAdapter extends RecyclerView.Adapter {
    protected Context context;
    private int timeOffset = 0;
    private ArrayList<DataHour> hours;
    private boolean is12Hour;
    private boolean isFahrenheit;
    private ViewClickListener clickListener;
    private ItemTouchListener touchListener;
    public int hourIndex = 0;

    public HourlyRainChanceAdapter(Context context, ArrayList<DataHour> arrayList, int timeOffset, boolean isFahrenheit, boolean is12Hour, ViewClickListener itemClickListener, ItemTouchListener itemTouchListener) {
        this.context = context;
        this.timeOffset = timeOffset;
        hours = arrayList;
        this.isFahrenheit = isFahrenheit;
        this.is12Hour = is12Hour;
        this.clickListener = itemClickListener;
        this.touchListener = itemTouchListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever builds holders through createHolder,
        // so every holder here is a RainChanceViewHolder.
        bindRainChanceItem((RainChanceViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public RainChanceViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hourly, parent, false);
        return new RainChanceViewHolder(view);
    }

    /**
     * Fills one recycled row completely on each call, so no value from an earlier binding of the
     * same holder survives.
     */
    public void bindRainChanceItem(RainChanceViewHolder holder, final int position) {
        DataHour dataHour = hours.get(position);
        holder.iconView.setImageResource(WeatherUtils.getIconResource(dataHour.getIcon()));
        try {
                // The probability is a fraction: 0.37 × 100 = 37.0, which Math.round turns into 37
                // and shows as "37%"; 0.005 gives 0.5, which rounds up to "1%".
                holder.rainChanceText.setText(Math.round(dataHour.getPrecipProbability() *
                        100.0d) + "%");
                // The match ignores case, so "Snow" or "SNOW" selects the snow icon; a null or any
                // other type falls back to the rain icon.
                if (dataHour.getPrecipType() != null && dataHour.getPrecipType().toLowerCase().equals("snow")) {
                    holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
                } else {
                    holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
                }

                holder.rainChanceLayout.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            // Any exception thrown in the block above hides the whole rain-chance group rather
            // than leaving it half filled; the rest of the row still binds.
            holder.rainChanceLayout.setVisibility(View.GONE);
        }

        // The holder's own params object is edited in place, then set back below so that the new
        // width takes effect.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.timeText.getLayoutParams();
        if (!is12Hour) {
            params.width = UtilsLib.convertDPtoPixel(context, 50);
            // getTime is multiplied by 1000L so the product is a long count of milliseconds; the
            // offset is handed on to DateTimeUtils.
            holder.timeText.setText(DateTimeUtils.formatTime(dataHour.getTime() * 1000L, this.timeOffset, "HH:mm"));
        } else {
            // The 12-hour text carries an am/pm suffix, so its slot is 70dp instead of 50dp.
            params.width = UtilsLib.convertDPtoPixel(context, 70);
            // Lowercases the result and strips every dot, so a formatted "03:00 P.M." becomes
            // "03:00 pm".
            holder.timeText.setText(DateTimeUtils.formatTime(dataHour.getTime() * 1000L, this.timeOffset, "hh:mm a").toLowerCase().replaceAll("\\.",""));
        }
        holder.timeText.setLayoutParams(params);

        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (HourlyRainChanceAdapter.this.clickListener != null) {
                    // Only the view and false are reported; the row position is not passed on
                    // click.
                    HourlyRainChanceAdapter.this.clickListener.onItemClick(view, false);
                }
            }
        });

        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // position is the value captured when this row was bound. Returning false leaves
                // the event unconsumed, so the click listener set above still fires.
                touchListener.onItemTouch(view, position);
                return false;
            }
        });
    }

    public int getItemCount() {
        return hours.size();
    }

    /**
     * Holds the row's child views, looked up once when the holder is created so that binding never
     * searches the layout again.
     */
    public class RainChanceViewHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public ImageView iconView;
        public TextView rainChanceText;
        public ImageView rainChanceIcon;
        public LinearLayout rainChanceLayout;
        private LinearLayout hourLayout;

        public RainChanceViewHolder(View view) {
            super(view);
            timeText = (TextView) view.findViewById(R.id.tvHourItem);
            iconView = (ImageView) view.findViewById(R.id.ivIconHourly);
            rainChanceText = (TextView) view.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = (ImageView) view.findViewById(R.id.ivIconRainChance);
            hourLayout = (LinearLayout) view.findViewById(R.id.ll_hour);
            rainChanceLayout = (LinearLayout) view.findViewById(R.id.llRainChance);
        }
    }
}
