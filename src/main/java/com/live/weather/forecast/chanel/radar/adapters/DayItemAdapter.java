/*
 * Binds forecast days into rows that show a formatted day label, a condition icon and min/max
 * temperatures, in the stored Fahrenheit values or converted to Celsius as the caller chooses.
 * Single-digit non-negative temperatures are padded with a leading zero. Taps are split between
 * two listeners: a tap on the whole row goes to the ViewClickListener with no position, and a tap
 * on the day label goes to the ItemClickListener with the row position. The label is underlined
 * only when an ItemClickListener is present.
 */
package com.live.weather.forecast.chanel.radar.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.models.weather.DataDay;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.weather.ItemClickListener;
import com.live.weather.forecast.chanel.radar.weather.ViewClickListener;

import java.util.ArrayList;

public class DayItemAdapter extends RecyclerView.Adapter {

  protected Context context;
  private ArrayList<DataDay> days;
  /**
   * Supplied by the caller rather than read from preferences here.
   */
  private boolean fahrenheit;
  private ItemClickListener clickListener;
  /**
   * Receives taps on the whole row, without a position.
   */
  private ViewClickListener toggleListener;
  private String timeZone;

  @Override public int getItemCount() {
    return days.size();
  }

  public class DayItemViewHolder extends RecyclerView.ViewHolder {
    public TextView dayText;
    public TextView minTempText;
    public TextView maxTempText;
    public ImageView icon;
    public RelativeLayout row;
    public DayItemViewHolder(final View v) {
      super(v);
      dayText = v.findViewById(R.id.tvDayItem);
      minTempText = v.findViewById(R.id.tvMinTemperature);
      maxTempText = v.findViewById(R.id.tvMaxTemperature);
      icon = v.findViewById(R.id.ivIconDay);
      row = v.findViewById(R.id.rl_day);
    }
  }

  public DayItemAdapter(Context context, ArrayList<DataDay> days, String timeZone, boolean fahrenheit, ViewClickListener toggleListener, ItemClickListener clickListener) {
    this.context = context;
    this.days = days;
    this.timeZone = timeZone;
    this.fahrenheit = fahrenheit;
    this.toggleListener = toggleListener;
    this.clickListener = clickListener;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createDayItemHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindDayItemHolder((DayItemViewHolder)holder, position);
  }

  public DayItemViewHolder createDayItemHolder(ViewGroup parent, int viewType) {
    // Inflates with the parent's context; the stored context is used only to format the day label.
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false);
    return new DayItemViewHolder(v);
  }

  public void bindDayItemHolder(DayItemViewHolder holder, final int position) {
    DataDay day = days.get(position);
    String dayOfWeek = WeatherUtils.formatDay(day.getTime(), timeZone, context);
    // The underline appears only when there is a listener to receive taps on the label.
    if(clickListener != null){
      // From API 24 the overload with a flag is used, because the single-argument fromHtml is
      // deprecated there; older versions have only the single-argument form.
      if(Build.VERSION.SDK_INT >= 24)
        holder.dayText.setText(Html.fromHtml("<u>" + dayOfWeek + "</u>", Html.FROM_HTML_MODE_LEGACY));
      else
        holder.dayText.setText(Html.fromHtml("<u>" + dayOfWeek + "</u>"));
    }
    else{
      holder.dayText.setText(dayOfWeek);
    }

    holder.icon.setImageResource(WeatherUtils.getIconResource(day.getIcon()));
    // Rounded once here for the zero-padding checks; the setText calls below round again and get
    // the same result.
    long valueTempMax = Math.round(day.getTemperatureMax());
    long valueTempMin = Math.round(day.getTemperatureMin());
    long valueTempMaxCelsius = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
    long valueTempMinCelsius = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));

    // Values from 0 to 9 get a leading zero, so 5 becomes "05", while 12 stays "12" and -3 stays
    // "-3".
    if(fahrenheit){
      if(valueTempMin < 10 && valueTempMin >=0){
        holder.minTempText.setText("0" + Math.round(day.getTemperatureMin()));
      }else {
        holder.minTempText.setText("" + Math.round(day.getTemperatureMin()));
      }

      if(valueTempMax < 10 && valueTempMax >=0){
        holder.maxTempText.setText("0" + Math.round(day.getTemperatureMax()));
      }else {
        holder.maxTempText.setText("" + Math.round(day.getTemperatureMax()));
      }

    }else{
      // The Celsius branch pads based on the converted value, so 41°F gives 5 and shows as "05".
      if(valueTempMaxCelsius < 10 && valueTempMaxCelsius >=0){
        holder.maxTempText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
      }else {
        holder.maxTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
      }

      if(valueTempMinCelsius < 10 && valueTempMinCelsius >=0){
        holder.minTempText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
      }else {
        holder.minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
      }
    }

    // Row taps and label taps go to different listeners; the label consumes its own click, so a
    // tap on it reaches only the label's listener.
    holder.row.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if(toggleListener != null)
          toggleListener.onItemClick(v, false);
      }
    });

    // The position is captured at bind time, and rebinding on recycle keeps it current.
    holder.dayText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if(clickListener != null)
          clickListener.onItemClick(v, position, false);
      }
    });

  }

}
