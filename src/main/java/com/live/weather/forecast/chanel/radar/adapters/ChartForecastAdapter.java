/*
 * Binds a list of forecast days into RecyclerView rows that show the weekday, condition icon,
 * precipitation chance and min/max temperature, plus a bar whose padding places it on a
 * temperature scale shared by all rows. The constructor reads the unit preference and computes the
 * Celsius minimum and maximum over all days once. Each bind then uses those extremes and
 * chartScale to pad the row's chart wrapper. Row clicks are forwarded to the ItemClickListener
 * with the row position. The day list must be non-empty when the adapter is built, because both
 * range scans start from the first element.
 */
package com.live.weather.forecast.chanel.radar.adapters;

import android.annotation.SuppressLint;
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
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.weather.DataDay;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.weather.ItemClickListener;

import java.util.ArrayList;

public class ChartForecastAdapter extends RecyclerView.Adapter {

  /**
   * Rebuilt on every bind with the unit letter appended, so its initial value is only a default.
   */
  private String degreeSymbol = "\u00B0";
  private Context context;
  private ArrayList<DataDay> days;
  private String timeZone;
  private ItemClickListener clickListener;
  /**
   * Parsed from a stored string; Boolean.parseBoolean yields false for null or any text other than
   * "true" (ignoring case), so Celsius is the default.
   */
  boolean fahrenheit;
  /**
   * Lowest rounded Celsius minimum across all days; it is the zero point of the bar scale.
   */
  private int minTemp = 0;
  private int maxTemp = 0;
  /**
   * Span in whole Celsius degrees between minTemp and maxTemp; it is never zero after construction
   * because it divides the bar height.
   */
  private int chartScale = 1;

  @Override public int getItemCount() {
    return days.size();
  }

  public class ChartViewHolder extends RecyclerView.ViewHolder {
    public TextView dayOfWeek;
    public ImageView summaryIcon;
    public RelativeLayout row;
    public TextView rainChanceValue;
    public ImageView rainChanceIcon;
    public TextView tempMax;
    public TextView tempMin;
    public LinearLayout rainChanceLayout;
    public LinearLayout chartWrapper;
    public ImageView chartIcon;
    public View rightLine;

    public ChartViewHolder(final View v) {
      super(v);
      dayOfWeek = v.findViewById(R.id.tv_day_of_week);
      summaryIcon = v.findViewById(R.id.iv_summary);
      row = v.findViewById(R.id.rl_day_of_week);
      rainChanceValue = v.findViewById(R.id.tvRainChanceValue);
      rainChanceIcon = v.findViewById(R.id.ivIconRainChance);
      tempMax = v.findViewById(R.id.tv_temp_max);
      tempMin = v.findViewById(R.id.tv_temp_min);
      rainChanceLayout = v.findViewById(R.id.llRainChance);
      chartWrapper = v.findViewById(R.id.layout_chart_wrapper);
      chartIcon = v.findViewById(R.id.iv_chart_item_daily);
      rightLine = v.findViewById(R.id.right_line);
    }
  }

  public ChartForecastAdapter(Context context, ArrayList<DataDay> days, String timeZone, ItemClickListener clickListener) {
    this.context = context;
    this.days = days;
    this.timeZone = timeZone;
    this.clickListener = clickListener;
    fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    minTemp = computeMinTemp(days);
    maxTemp = computeMaxTemp(days);
    // For example, minima of 50°F and 59°F and maxima of 68°F give minTemp 10, maxTemp 20 and
    // chartScale 10.
    chartScale = maxTemp - minTemp;
    // Equal extremes would give zero and a division by zero in updateChartBar, so the scale falls
    // back to 1.
    if(chartScale == 0)
      chartScale = 1;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createChartHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindChartHolder((ChartViewHolder)holder, position);
  }

  public ChartViewHolder createChartHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(context).inflate(R.layout.item_daily_chart, parent, false);
    return new ChartViewHolder(v);
  }

  @SuppressLint("SetTextI18n")
  public void bindChartHolder(ChartViewHolder holder, final int position) {
    DataDay dataDay = days.get(position);
    // getTime is in seconds; multiplying by 1000 gives the milliseconds passed to formatTime, and
    // "EEE" yields the short weekday name.
    String day = WeatherUtils.formatTime(((long) dataDay.getTime()) * 1000L, timeZone, "EEE");
    holder.dayOfWeek.setText(day);
    holder.summaryIcon.setImageResource(WeatherUtils.getIconResource(dataDay.getIcon()));
    // The right-hand divider is hidden only on the last row, so the strip ends without a trailing
    // line.
    if (position == days.size() - 1) {
      holder.rightLine.setVisibility(View.GONE);
    } else {
      holder.rightLine.setVisibility(View.VISIBLE);
    }
    // Any exception while filling the precipitation views hides that whole block instead of
    // failing the bind.
    try {
      holder.rainChanceValue.setText(Math.round((dataDay.getPrecipProbability() * 100)) + "%");
      // The type is compared ignoring case; a null type or any other type falls back to the rain
      // icon.
      if (dataDay.getPrecipType() != null && dataDay.getPrecipType().toLowerCase().equals("snow")) {
        holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
      } else {
        holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
      }
      holder.rainChanceLayout.setVisibility(View.VISIBLE);
    }catch (Exception e){
      holder.rainChanceLayout.setVisibility(View.GONE);
    }
    // Stored temperatures are shown as they are in Fahrenheit mode and converted to Celsius
    // otherwise.
    if (fahrenheit) {
      degreeSymbol = "\u00B0" + context.getString(R.string.F);
      holder.tempMin.setText(Math.round(dataDay.getTemperatureMin()) + degreeSymbol);
      holder.tempMax.setText(Math.round(dataDay.getTemperatureMax()) + degreeSymbol);
    } else {
      degreeSymbol = "\u00B0" + context.getString(R.string.C);
      holder.tempMin.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + degreeSymbol);
      holder.tempMax.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + degreeSymbol);
    }
    // The position is captured at bind time; a new listener is set on every bind so a recycled row
    // reports its current index.
    holder.row.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if(clickListener != null)
          clickListener.onItemClick(v, position, false);
      }
    });
    updateChartBar(holder.chartWrapper, dataDay);
  }


  /**
   * Scans in Celsius whatever the display unit is, using <= so a tie simply keeps the same value;
   * days.get(0) throws on an empty list.
   */
  private int computeMinTemp(final ArrayList<DataDay> days) {
    int minTemp = (int) Math.round(WeatherUtils.fahrenheitToCelsius(days.get(0).getTemperatureMin()));
    for (DataDay dataDay : days) {
      if ((int) Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) <= minTemp) {
        minTemp = (int) Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()));
      }
    }

    return minTemp;
  }

  /**
   * Mirrors computeMinTemp, finding the largest rounded Celsius maximum.
   */
  private int computeMaxTemp(final ArrayList<DataDay> days) {
    int maxTemp = (int) Math.round(WeatherUtils.fahrenheitToCelsius(days.get(0).getTemperatureMax()));
    for (DataDay dataDay : days) {
      if ((int) Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) >= maxTemp) {
        maxTemp = (int) Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()));
      }
    }
    return maxTemp;
  }

  /**
   * Pads the wrapper in proportion to how far the day's range sits from the overall extremes. With
   * a measured height of 100 and chartScale 10, chartResult is (int)(150 / 10) = 15. A day with
   * min 12 and max 18, against minTemp 10 and maxTemp 20, gets bottom padding 15*2 = 30 and top
   * padding 15*2 = 30, which is applied as 60 at the top.
   */
  private void updateChartBar(final LinearLayout chartWrapper, final DataDay dataDay) {
    int height = measureHeight(chartWrapper);
    // Integer truncation means a small height or a large scale can round the step down to zero,
    // which leaves the bar with no padding.
    int chartResult = (int) ((height * 1.5 ) / chartScale);
    int paddingBottom = chartResult * ((int) Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) - minTemp);
    int paddingTop = chartResult * (maxTemp - (int) Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())));
    if (paddingTop < 0) {
      paddingTop = 0;
    }
    if (paddingBottom < 0) {
      paddingBottom = 0;
    }
    // The top value is doubled while the bottom is not. Each degree below the overall maximum
    // therefore pushes the bar down twice as far as each degree above the minimum raises it.
    chartWrapper.setPadding(0, paddingTop * 2, 0, paddingBottom);
  }

  /**
   * measure(0, 0) passes UNSPECIFIED specs, so the result is the view's wrap-content height rather
   * than its laid-out height, and no prior layout pass is needed.
   */
  private int measureHeight(View v) {
    v.measure(0, 0);
    return v.getMeasuredHeight();
  }
}
