/*
 * Fills a ListView with one row of daily weather details per DataDay: dates, icon, minimum and
 * maximum temperatures, wind, precipitation, humidity, cloud cover, UV index and pressure. getView
 * inflates item_list_details_wethear only when no recycled view is offered, caches its child views
 * in a DetailsViewHolder stored as the view's tag, and reads that holder back when a view is
 * reused. Each bind resets the row's visibility and rewrites every text it sets. The temperature
 * unit comes from the constructor flag, while the wind, precipitation and pressure units are read
 * from PreferenceHelper on every bind, so a settings change appears on the next redraw without
 * rebuilding the adapter.
 */
package com.live.weather.forecast.chanel.radar.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.fragments.HomeWeatherFragment;
import com.live.weather.forecast.chanel.radar.models.weather.DataDay;
import com.live.weather.forecast.chanel.radar.util.DateTimeUtils;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WeatherDetailsAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<DataDay> days;
    private String timeZoneId = "";
    private int timeOffset = 0;
    private boolean isFahrenheit;
    private boolean isExpanded;
    private boolean isCompact;

    /**
     * Holds references to a row's child views so that getView looks each one up only once per
     * inflated layout and not on every reuse.
     */
    public class DetailsViewHolder {
        TextView timeHourText;
        TextView humidityText;
        TextView windSpeedText;
        TextView precipitationText;
        TextView precipProbabilityText;
        TextView uvIndexText;
        TextView windChillText;
        TextView dewPointText;
        TextView cloudCoverText;
        TextView pressureText;
        TextView typeLabel;
        TextView temperatureText;
        TextView minTemperatureText;
        TextView maxTemperatureText;
        ImageView weatherIcon;
        TextView dateText;
        TextView dayText;
        TextView windDirectionText;
        LinearLayout temperatureLayout;
        LinearLayout minMaxTemperatureLayout;
        View blurView;
    }

    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Every row reports type 0, so any convertView the list hands back has this same layout with a
     * DetailsViewHolder in its tag.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Stores the list by reference; timeZoneId feeds the date label and timeOffset feeds the long
     * date text.
     */
    public WeatherDetailsAdapter(Activity activity, ArrayList<DataDay> days, String timeZoneId, int timeOffset, boolean isFahrenheit, boolean isCompact, boolean isExpanded) {
        this.activity = activity;
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.timeOffset = timeOffset;
        this.isFahrenheit = isFahrenheit;
        this.isCompact = isCompact;
        this.isExpanded = isExpanded;
    }

    public int getCount() {
        return this.days.size();
    }

    public Object getItem(int i) {
        return this.days.get(i);
    }

    public long getItemId(int i) {
        // The row id is simply the position.
        return i;
    }

    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, ViewGroup parent) {
        DetailsViewHolder viewHolder;
        View view;
        // A null convertView means there is no row to recycle, so a fresh layout is inflated and
        // its views are looked up here.
        if (convertView == null) {
            viewHolder = new DetailsViewHolder();
            view = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_list_details_wethear, null);
            viewHolder.timeHourText = (TextView) view.findViewById(R.id.tvTimeHour);
            viewHolder.dateText = (TextView) view.findViewById(R.id.tvDateHourly);
            viewHolder.humidityText = (TextView) view.findViewById(R.id.tvHumidity);
            viewHolder.precipitationText = (TextView) view.findViewById(R.id.tvPrecipitation);
            viewHolder.windSpeedText = (TextView) view.findViewById(R.id.tvWidSpeed);
            viewHolder.precipProbabilityText = (TextView) view.findViewById(R.id.tvPrecipProbability);
            viewHolder.uvIndexText = (TextView) view.findViewById(R.id.tvUvIndex);
            viewHolder.windChillText = (TextView) view.findViewById(R.id.tvWillChill);
            viewHolder.dewPointText = (TextView) view.findViewById(R.id.tvDewPoint);
            viewHolder.cloudCoverText = (TextView) view.findViewById(R.id.tvCloudCover);
            viewHolder.pressureText = (TextView) view.findViewById(R.id.tvPressure);
            viewHolder.weatherIcon = (ImageView) view.findViewById(R.id.ivWeather);
            viewHolder.temperatureText = (TextView) view.findViewById(R.id.tvTemperature);
            viewHolder.minTemperatureText = (TextView) view.findViewById(R.id.tvMinTemperature);
            viewHolder.maxTemperatureText = (TextView) view.findViewById(R.id.tvMaxTemperature);
            viewHolder.windDirectionText = (TextView) view.findViewById(R.id.tvWindDrect);
            viewHolder.dayText = (TextView) view.findViewById(R.id.tvDay);
            viewHolder.typeLabel = (TextView) view.findViewById(R.id.tvTypeTemperature);
            viewHolder.temperatureLayout = (LinearLayout) view.findViewById(R.id.llTemperature);
            viewHolder.minMaxTemperatureLayout = (LinearLayout) view.findViewById(R.id.llMinMaxTemperature);
            viewHolder.blurView = view.findViewById(R.id.img_blur);
            // Storing the holder as the tag lets the reuse branch below skip every findViewById
            // call.
            view.setTag(viewHolder);
        } else {
            viewHolder = (DetailsViewHolder) convertView.getTag();
            view = convertView;
        }
        // These visibilities are set on each bind because a recycled view may arrive in another
        // state. Every row hides the blur view and the single temperature, and shows the date, the
        // day text and the min/max pair.
        viewHolder.blurView.setVisibility(View.GONE);
        viewHolder.dateText.setVisibility(View.VISIBLE);
        DataDay dataDay = (DataDay) this.getItem(position);

        viewHolder.dayText.setVisibility(View.VISIBLE);
        viewHolder.temperatureLayout.setVisibility(View.GONE);
        viewHolder.minMaxTemperatureLayout.setVisibility(View.VISIBLE);

        // In Fahrenheit mode the model values are shown unchanged. Otherwise each value goes through
        // fahrenheitToCelsius. Math.round rounds halves up, so 21.5 shows 22 and -2.5 shows -2.
        if(isFahrenheit){
            // The wind-chill text is built from the day's maximum apparent temperature, not from a
            // separate wind-chill value.
            viewHolder.windChillText.setText(this.activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(dataDay.getApparentTemperatureMax())));
            viewHolder.dewPointText.setText(this.activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(dataDay.getDewPoint())));
            viewHolder.maxTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
            viewHolder.minTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
        }else{
            viewHolder.windChillText.setText(this.activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getApparentTemperatureMax()))));
            viewHolder.dewPointText.setText(this.activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getDewPoint()))));
            viewHolder.maxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
            viewHolder.minTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
        }

        // The preference defaults to 0 when unset. With 0 the speed goes through mphToKmh and gets
        // the distance_km string; with 1 it is shown as stored with distance_mi; any other value
        // uses mphToMps with distance_mpers. Each result is rounded to a whole number.
        int windUnitIndex = PreferenceHelper.getIntSPR("key_wind_speed_unit", this.activity, 0);
        if (windUnitIndex == 0) {
            viewHolder.windSpeedText.setText(this.activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToKmh(dataDay.getWindSpeed())) + this.activity.getString(R.string.distance_km));
        } else if (windUnitIndex == 1) {
            viewHolder.windSpeedText.setText(this.activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(dataDay.getWindSpeed()) + this.activity.getString(R.string.distance_mi));
        } else {
            viewHolder.windSpeedText.setText(this.activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToMps(dataDay.getWindSpeed())) + this.activity.getString(R.string.distance_mpers));
        }
        // The preference defaults to 0, which passes the intensity through inchToMm and formats it
        // with "#.######", dropping trailing zeros, so 2.5400 prints as "2.54" and 0 prints as
        // "0".
        if (PreferenceHelper.getIntSPR("key_precipitation_unit", this.activity, 0) == 0) {
            DecimalFormat decimalFormat = new DecimalFormat("#.######");
            viewHolder.precipitationText.setText(this.activity.getString(R.string.details_weather_precipitation) + " " + decimalFormat.format(WeatherUtils.inchToMm(dataDay.getPrecipIntensity())) + this.activity.getString(R.string.mm_str));
        } else {
            // Any other setting prints the stored intensity with exactly four decimals in the
            // default locale, so 0.1 becomes "0.1000".
            viewHolder.precipitationText.setText(this.activity.getString(R.string.details_weather_precipitation) + " " + String.format("%.4f", new Object[]{Double.valueOf(dataDay.getPrecipIntensity())}) + this.activity.getString(R.string.inch_str));
        }
        // The fraction becomes a percentage: 0.456 × 100 = 45.6, which rounds to "46%".
        viewHolder.cloudCoverText.setText(this.activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(dataDay.getCloudCover() * 100.0d) + "%");
        // The date label uses the zone id, while the long date below uses the numeric offset.
        // dayText is emptied so that a recycled row shows no leftover text.
        String toDay = WeatherUtils.getDateString(dataDay.getTime(), this.timeZoneId, this.activity);
        viewHolder.dayText.setText("");
        viewHolder.dateText.setText(toDay);
        // Day time in seconds is turned into milliseconds as a long before formatting.
        viewHolder.timeHourText.setText(DateTimeUtils.formatLongDate(dataDay.getTime() * 1000L, this.timeOffset, this.activity));
        viewHolder.humidityText.setText(this.activity.getString(R.string.details_weather_humidity) + " " + Math.round(dataDay.getHumidity() * 100.0d) + "%");
        // If building the snow or rain label throws, the catch writes the generic
        // precip_probability_str label with the same rounded percentage instead.
        try {
            // The match ignores case; the snow and rain labels come from static fields of
            // HomeWeatherFragment, and a null type gets the rain label.
            if (dataDay.getPrecipType() != null && dataDay.getPrecipType().toLowerCase().equals("snow")) {
                viewHolder.precipProbabilityText.setText(HomeWeatherFragment.chanceOfSnowLabel + ": " + Math.round(dataDay.getPrecipProbability() * 100.0d) + "%");
            } else {
                viewHolder.precipProbabilityText.setText(HomeWeatherFragment.chanceOfRainLabel + ": " + Math.round(dataDay.getPrecipProbability() * 100.0d) + "%");
            }
        } catch (Exception e) {
            viewHolder.precipProbabilityText.setText(this.activity.getText(R.string.precip_probability_str) + " " + Math.round(dataDay.getPrecipProbability() * 100.0d) + "%");
        }
        // The UV index is appended exactly as the model returns it, without rounding.
        viewHolder.uvIndexText.setText(this.activity.getString(R.string.uv_index_str) + " " + dataDay.getUvIndex());

        // 0: mmHg, 1: hPa, 2: atm, otherwise mbar
        final int pressureUnitIndex = PreferenceHelper.getIntSPR("key_pressure_unit", this.activity, 1);
        if (pressureUnitIndex == 0) {
            viewHolder.pressureText.setText(this.activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.toMmHg(dataDay.getPressure()) + this.activity.getString(R.string.mmhg_str));
        } else if (pressureUnitIndex == 1) {
            viewHolder.pressureText.setText(this.activity.getString(R.string.details_weather_pressure) + " " + Math.round(dataDay.getPressure()) + this.activity.getString(R.string.hpa_str));
        } else if (pressureUnitIndex == 2) {
            viewHolder.pressureText.setText(this.activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.toAtm(dataDay.getPressure()) + this.activity.getString(R.string.atm_str));
        } else {
            viewHolder.pressureText.setText(this.activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.toMbar(dataDay.getPressure()) + this.activity.getString(R.string.mbar_str));
        }
        viewHolder.temperatureText.setVisibility(View.GONE);
        // The icon resource is chosen from the day's icon value on every bind, so a recycled row
        // never keeps its previous image.
        viewHolder.weatherIcon.setImageResource(WeatherUtils.getIconResource(dataDay.getIcon()));
        // The bearing and the activity go to getWindDirection, and its text follows the
        // wind-direction label.
        viewHolder.windDirectionText.setText(this.activity.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.getWindDirection(dataDay.getWindBearing(), this.activity));
        return view;
    }
}
