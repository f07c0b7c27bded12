/*
 * Fills RecyclerView rows for a list of forecast days with the short weekday name in the given
 * time zone, a condition icon and the precipitation chance. Row clicks are forwarded with their
 * position to an optional ItemClickListener. onCreateViewHolder and onBindViewHolder delegate to
 * createDailyHolder and bindDailyHolder, which are public so they can also be called directly. It
 * keeps no state beyond the list, the zone and the listener passed in.
 */
package com.live.weather.forecast.chanel.radar.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.models.weather.DataDay;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.weather.ItemClickListener;

import java.util.ArrayList;

public class DailyForecastAdapter extends RecyclerView.Adapter {

  private Context context;
  /**
   * Held by reference, so changes the caller makes to the list appear once the adapter is
   * notified.
   */
  private ArrayList<DataDay> days;
  private String timeZone;
  private ItemClickListener clickListener;

  @Override public int getItemCount() {
    return days.size();
  }

  public class DailyForecastViewHolder extends RecyclerView.ViewHolder {

    public TextView dayOfWeek;
    public ImageView summaryIcon;
    public RelativeLayout row;
    public TextView rainChanceValue;
    public LinearLayout rainChanceLayout;
    public ImageView rainChanceIcon;

    public DailyForecastViewHolder(final View v) {
      super(v);
      dayOfWeek = v.findViewById(R.id.tv_day_of_week);
      summaryIcon = v.findViewById(R.id.iv_summary);
      row = v.findViewById(R.id.rl_day_of_week);
      rainChanceValue = v.findViewById(R.id.tvRainChanceValue);
      rainChanceIcon = v.findViewById(R.id.ivIconRainChance);
      rainChanceLayout = v.findViewById(R.id.llRainChance);
    }
  }

  public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timeZone, ItemClickListener clickListener) {
    this.context = context;
    this.days = days;
    this.timeZone = timeZone;
    this.clickListener = clickListener;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createDailyHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The cast assumes every holder came from createDailyHolder; there is only one view type.
    bindDailyHolder((DailyForecastViewHolder)holder, position);
  }

  public DailyForecastAdapter.DailyForecastViewHolder createDailyHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false);
    return new DailyForecastAdapter.DailyForecastViewHolder(v);
  }

  public void bindDailyHolder(DailyForecastAdapter.DailyForecastViewHolder holder, final int position){
    DataDay dataDay = days.get(position);
    // Converts seconds to milliseconds for formatTime; "EEE" yields the short weekday name.
    String day = WeatherUtils.formatTime(((long) dataDay.getTime()) * 1000L, timeZone, "EEE");
    holder.dayOfWeek.setText(day);
    holder.summaryIcon.setImageResource(WeatherUtils.getIconResource(dataDay.getIcon()));
    // A failure anywhere in the precipitation block hides the block rather than aborting the bind.
    try {
      // A probability of 0.375 becomes Math.round(37.5) = 38, shown as "38%".
      holder.rainChanceValue.setText(Math.round((dataDay.getPrecipProbability() * 100)) + "%");
      // The match ignores case; a null type uses the rain icon.
      if (dataDay.getPrecipType() != null && dataDay.getPrecipType().toLowerCase().equals("snow")) {
        holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
      } else {
        holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
      }
      holder.rainChanceLayout.setVisibility(View.VISIBLE);
    }catch (Exception e){
      holder.rainChanceLayout.setVisibility(View.GONE);
    }
    // Set again on each bind so a recycled row reports its current position; with a null listener,
    // taps do nothing.
    holder.row.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if(clickListener != null)
          clickListener.onItemClick(v, position, false);
      }
    });
  }
}
