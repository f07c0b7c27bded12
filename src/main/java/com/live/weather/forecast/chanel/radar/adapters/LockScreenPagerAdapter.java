/*
 * Builds the two pages of a lock screen shown from a Service: a home page with a clock, current
 * conditions, an hourly strip, an unlock bar and a settings menu, and a detail page with extended
 * readings plus hourly and daily lists. The constructor stores the weather data, registers for
 * unit and time-format callbacks and for the per-minute time tick, and fixes the millisecond
 * offset used for hour and sun times. instantiateItem inflates a page and hands it to a binder,
 * which reads the unit preferences at bind time. updateTime refreshes the two clock views that the
 * home binder saves into fields. The owner must call unregisterTimeReceiver once the lock screen
 * is gone.
 */
package com.live.weather.forecast.chanel.radar.adapters;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.live.weather.forecast.chanel.radar.FeatureFlags;
import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.weather.Currently;
import com.live.weather.forecast.chanel.radar.models.weather.DataDay;
import com.live.weather.forecast.chanel.radar.models.weather.DataHour;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.service.ServiceLockScreen;
import com.live.weather.forecast.chanel.radar.util.DateTimeUtils;
import com.live.weather.forecast.chanel.radar.util.NotificationChecker;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.weather.ViewClickListener;
import com.live.weather.forecast.chanel.radar.weather.ItemTouchListener;
import com.live.weather.forecast.chanel.radar.weather.PageActionListener;
import com.live.weather.forecast.chanel.radar.weather.UnlockBar;
import com.live.weather.forecast.chanel.radar.weather.WeatherAdHolder;
import com.live.weather.forecast.chanel.radar.weather.callback.page.DistanceUnitListener;
import com.live.weather.forecast.chanel.radar.weather.callback.alert.TemperatureUnitListener;
import com.live.weather.forecast.chanel.radar.weather.callback.data.ClockListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Acts as its own listener for the unit and clock callbacks and for touches on hourly items. The
 * unit callbacks are empty, so only the clock path and the touch path do any work.
 */
public class LockScreenPagerAdapter extends PagerAdapter implements
        DistanceUnitListener, TemperatureUnitListener, ClockListener, ItemTouchListener {

    /**
     * The Service passed to the constructor; it is used for inflation, preference access, receiver
     * registration, toasts and starting or stopping the lock service.
     */
    private Context context;
    /**
     * May be null; each binder checks it before reading any weather data.
     */
    private WeatherEntity weather;
    private ViewClickListener clickListener;
    private PageListener pageListener;
    private PageActionListener unlockListener;
    private String cityName;
    private NotificationChecker notificationChecker;
    /**
     * Milliseconds added to UTC when hour and sun times are formatted; once the constructor
     * returns it holds the device's current offset.
     */
    private int timeOffset = 0;
    /**
     * Used only for the boolean lock-screen key; every other preference goes through the static
     * helpers.
     */
    private PreferenceHelper preferences = new PreferenceHelper();


    /**
     * Set from the home page in bindHomeViews so the tick receiver can reach the clock; while
     * these are null, updateTime does nothing.
     */
    private TextView timeText;
    private TextView amPmText;
    /**
     * Kept only so onItemTouch can stop the pager from taking over a drag.
     */
    private ViewPager viewPager;

    public LockScreenPagerAdapter(Service context, WeatherEntity weather, String cityName,
                                  ViewClickListener clickListener, PageListener pageListener,
                                  PageActionListener unlockListener,
                                  NotificationChecker notificationChecker, ViewPager viewPager) {
        this.context = context;
        this.weather = weather;
        this.clickListener = clickListener;
        this.pageListener = pageListener;
        this.unlockListener = unlockListener;
        this.cityName = cityName;

        // Registration happens only here, but destroyItem unregisters on every page removal. After
        // any page is destroyed, no further unit or format callbacks arrive, even if pages are
        // built again.
        WeatherAdHolder.temperatureRefresher.register(this);
        WeatherAdHolder.distanceRefresher.register(this);
        WeatherAdHolder.timeFormatRefresher.register(this);
        this.notificationChecker = notificationChecker;
        this.viewPager = viewPager;

        // ACTION_TIME_TICK is delivered once a minute and only to receivers registered in code, so
        // this registration drives the clock; it stays active until unregisterTimeReceiver runs.
        this.context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        boolean flag = FeatureFlags.flagFour;
        if (weather != null) {
            try {
                // Converts an hour offset string to milliseconds, e.g. "7" gives 7 × 60 × 60 ×
                // 1000 = 25,200,000 and "5.5" gives 19,800,000. A non-numeric string leaves the
                // value at 0.
                timeOffset = (int) (Float.parseFloat(weather.getOffset()) * 60f * 60f * 1000f);
            } catch (NumberFormatException ignore) {
            }
        }

        // the device's current UTC offset (including DST) replaces the location's offset
        int offset = TimeZone.getDefault().getRawOffset();
        // Example: a raw offset of 3,600,000 ms plus DST savings of 3,600,000 ms gives 7,200,000
        // ms while daylight time is in effect.
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            offset += TimeZone.getDefault().getDSTSavings();
        }

        if (timeOffset != offset) {
            timeOffset = offset;
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so a second
     * call only logs the error instead of crashing the service.
     */
    public void unregisterTimeReceiver() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * This adapter is passed as the last argument to each HourlyTemperatureAdapter. Telling the
     * pager not to intercept lets a drag on the horizontal hour list scroll the list rather than
     * switch pages, for the current gesture.
     */
    @Override
    public void onItemTouch(View view, int position) {
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public int getCount() {
        // Matches the two cases in instantiateItem; for any other position, instantiateItem
        // returns a blank View that is never added to the container.
        return 2;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // This placeholder is returned only when the position matches no case.
        View itemView = new View(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LockScreenViews views = new LockScreenViews();

        switch (position) {
            case 0:
                // Position 0 inflates the home layout and binds it through bindHomeViews.
                // Position 1 inflates the banner layout and binds it through bindBannerViews. Any
                // change to layouts must keep the ids each binder looks up.
                itemView = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                assert itemView != null;
                container.addView(itemView, 0);
                bindHomeViews(itemView, views);
                break;
            case 1:
                itemView = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                assert itemView != null;
                container.addView(itemView, 1);
                bindBannerViews(itemView, views);
                break;
        }

        // The page view itself is the key object, which is why isViewFromObject can compare by
        // identity and destroyItem can cast it back to a View.
        return itemView;
    }

     /**
      * Does nothing, so bound pages keep the temperature unit they were drawn with until they are
      * instantiated again.
      */
     @Override
    public void onTemperatureUnitChanged() {
    }

    /**
     * Looks up every detail-page view into the holder, then fills them from current conditions,
     * today's forecast and the unit preferences read once at the top. It returns before any lookup
     * when weather is null, which leaves the inflated layout with its default contents. The daily
     * data must hold at least one entry, because entry 0 is treated as today.
     */
    private void bindBannerViews(final View itemView, LockScreenViews views) {
        if (weather == null) {
            return;
        }
        // Both flags are stored as strings; Boolean.parseBoolean returns false for null or for
        // anything but "true" in any case, so a missing key means Celsius and 24-hour time.
        boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        boolean isTime12H = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

        // lock detail
        views.topAdLayout = (LinearLayout) itemView.findViewById(R.id.ll_native_adview_lock_top);
        views.bottomAdLayout = (LinearLayout) itemView.findViewById(R.id.ll_native_adview_lock_botton);
        views.bannerTemperatureText = (TextView) itemView.findViewById(R.id.tv_temperature_lock_details);
        views.bannerTemperatureUnit = (TextView) itemView.findViewById(R.id.tv_type_temperature_details);
        views.bannerMaxTempText = (TextView) itemView.findViewById(R.id.tv_temperature_max_lock_details);
        views.bannerMinTempText = (TextView) itemView.findViewById(R.id.tv_temperature_min_lock_details);
        views.bannerWindText = (TextView) itemView.findViewById(R.id.tv_wind_details);
        views.bannerWindSpeedText = (TextView) itemView.findViewById(R.id.tv_wind_speed_details);
        views.bannerSummaryText = (TextView) itemView.findViewById(R.id.tv_summary_details);
        views.precipIcon = (ImageView) itemView.findViewById(R.id.iv_precip_type_lock_details);
        views.dayList = (RecyclerView) itemView.findViewById(R.id.rv_day_lock_details);
        views.hourList = (RecyclerView) itemView.findViewById(R.id.rv_hour_lock_details);

        //more detail
        views.nameText = (TextView) itemView.findViewById(R.id.tv_name_lock);
        views.humidityText = (TextView) itemView.findViewById(R.id.tvHumidityLock);
        views.precipText = (TextView) itemView.findViewById(R.id.tvPrecipitationLock);
        views.windChillText = (TextView) itemView.findViewById(R.id.tvWindChillLock);
        views.sunriseText = (TextView) itemView.findViewById(R.id.tvSunriseLock);
        views.dewPointText = (TextView) itemView.findViewById(R.id.tvDewPointLock);
        views.cloudCoverText = (TextView) itemView.findViewById(R.id.tvCloudCoverLock);
        views.pressureText = (TextView) itemView.findViewById(R.id.tvPressureLock);
        views.sunsetText = (TextView) itemView.findViewById(R.id.tvSunsetLock);
        views.weatherIcon = (ImageView) itemView.findViewById(R.id.iv_weather_details_lock);
        views.shareButton = (ImageView) itemView.findViewById(R.id.iv_share_details_lock);
        views.rateButton = (ImageView) itemView.findViewById(R.id.iv_rate_details_lock);

        Currently currently = weather.getCurrently();
        ArrayList<DataDay> listDataDays = weather.getDaily().getData();
        ArrayList<DataHour> dataHourList = weather.getHourly().getData();
        DataDay dataToday = weather.getDaily().getData().get(0);

        String timeZoneId = weather.getTimezone();
        views.nameText.setText(cityName);
        views.nameText.setSelected(true);
        // Share and rate both report through the same callback with true; the receiver tells them
        // apart by the view passed in.
        views.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(v, true);
            }
        });
        views.rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(v, true);
            }
        });

        // Cloud cover and humidity are fractions, so 0.47 × 100 rounds to 47 and shows as "47 %".
        views.cloudCoverText.setText(Math.round(currently.getCloudCover() * 100.0) + " %");
        views.precipIcon.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));
        views.weatherIcon.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));
        views.humidityText.setText(Math.round(currently.getHumidity() * 100.0) + " %");

        // The default is 1, which shows the stored value rounded with the hPa label, e.g. 1013.4
        // becomes "1013". A value of 0 converts to mmHg, 2 to atm, and any other value falls
        // through to mbar.
        int typePressure = PreferenceHelper.getIntSPR("key_pressure_unit", context, 1);
        if (typePressure == 0) {
            views.pressureText.setText(WeatherUtils.toMmHg(currently.getPressure()) + context.getString(R.string.mmhg_str));
        } else if (typePressure == 1) {
            views.pressureText.setText(Math.round(currently.getPressure()) + context.getString(R.string.hpa_str));
        } else if (typePressure == 2) {
            views.pressureText.setText(WeatherUtils.toAtm(currently.getPressure()) + context.getString(R.string.atm_str));
        } else {
            views.pressureText.setText(WeatherUtils.toMbar(currently.getPressure()) + context.getString(R.string.mbar_str));
        }
        // Dew point gets no unit suffix; it is converted only when Celsius is selected.
        views.dewPointText.setText("" + Math.round(isFahrenheit ? currently.getDewPoint() : WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())));
        views.bannerSummaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
        views.bannerWindText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));

        if (!isTime12H) {
            // Times in the data are in seconds, so they are multiplied by 1000L into milliseconds
            // as a long; e.g. 1,500,000,000 s becomes 1,500,000,000,000 ms.
            views.sunriseText.setText(DateTimeUtils.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
            views.sunsetText.setText(DateTimeUtils.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
        } else {
            views.sunriseText.setText(DateTimeUtils.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
            views.sunsetText.setText(DateTimeUtils.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
        }
        // The default is 0, which converts the stored speed from mph to km/h; 1 shows the stored
        // value as miles; any other value converts to metres per second. Every branch therefore
        // treats the source value as mph.
        int typeSpeed = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
        if (typeSpeed == 0) {
            views.bannerWindSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + context.getString(R.string.distance_km));
        } else if (typeSpeed == 1) {
            views.bannerWindSpeedText.setText(Math.round(currently.getWindSpeed()) + context.getString(R.string.distance_mi));
        } else {
            views.bannerWindSpeedText.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + context.getString(R.string.distance_mpers));
        }
        // The default 0 converts inches to millimetres and prints up to six decimals with trailing
        // zeros dropped. Any other value prints inches with exactly four decimals, e.g. 0.02
        // becomes "0.0200". String.format follows the default locale, so the decimal separator can
        // be a comma.
        int typePrecip = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);
        if (typePrecip == 0) {
            DecimalFormat decimalFormat = new DecimalFormat("#.######");
            views.precipText.setText(decimalFormat.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + context.getString(R.string.mm_str));
        } else {
            views.precipText.setText(String.format("%.4f", currently.getPrecipIntensity()) + context.getString(R.string.inch_str));
        }

        // The Fahrenheit branch shows stored values unconverted, while every Celsius path converts
        // them, so the data is treated as Fahrenheit throughout.
        if (isFahrenheit) {
            views.windChillText.setText("" + Math.round(currently.getApparentTemperature()));
            views.bannerTemperatureUnit.setText("f");
            views.bannerTemperatureText.setText("" + Math.round(currently.getTemperature()));
            views.bannerMinTempText.setText("" + Math.round(dataToday.getTemperatureMin()));
            views.bannerMaxTempText.setText("" + Math.round(dataToday.getTemperatureMax()));
        } else {
            views.windChillText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
            views.bannerTemperatureUnit.setText("c");

            // Pads a rounded Celsius value from 1 to 9 with a leading zero, so 5 shows as "05",
            // while 0, 10 and -3 show as they are.
            boolean isSingle = (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10) & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0);
            if (isSingle) {
                views.bannerTemperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            } else {
                views.bannerTemperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            }
            views.bannerMinTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(dataToday.getTemperatureMin())));
            views.bannerMaxTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(dataToday.getTemperatureMax())));
        }

        //recyclerview (hour and day)
        HourlyTemperatureAdapter hourlyTemperatureAdapter = new HourlyTemperatureAdapter(context, dataHourList, timeOffset, isFahrenheit, isTime12H, null, this);
        RecyclerView.LayoutManager lManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        views.hourList.setLayoutManager(lManager);
        views.hourList.setItemAnimator(new DefaultItemAnimator());
        views.hourList.setAdapter(hourlyTemperatureAdapter);

        hourlyTemperatureAdapter.notifyDataSetChanged();
        DayItemAdapter dayItemAdapter = new DayItemAdapter(context, listDataDays, timeZoneId, isFahrenheit, null, null);
        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        views.dayList.setLayoutManager(manager);
        views.dayList.setItemAnimator(new DefaultItemAnimator());
        views.dayList.setNestedScrollingEnabled(true);
        // The 600-pixel minimum height is applied only on API 23 and above.
        if (Build.VERSION.SDK_INT >= 23) {
            views.dayList.setMinimumHeight(600);
        }
        views.dayList.setAdapter(dayItemAdapter);
        dayItemAdapter.notifyDataSetChanged();
    }

    /**
     * Binds the home page. It looks up the views, saves the two clock views into fields, wires the
     * unlock bar and the setting and camera buttons, and fills the weather fields only when
     * weather exists. Listeners are wired before the weather check, so unlocking and the menu
     * still work without data. Any exception stops binding at that point and leaves the later
     * views unfilled.
     */
    private void bindHomeViews(final View itemView, final LockScreenViews views) {
        try {
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean isTime12H = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
            views.leftAdLayout = (LinearLayout) itemView.findViewById(R.id.ll_native_lock_left);
            views.summaryText = (TextView) itemView.findViewById(R.id.tv_summary_lock);
            views.temperatureTypeText = (TextView) itemView.findViewById(R.id.tv_type_temperate_lock);
            views.timeHourText = (TextView) itemView.findViewById(R.id.tv_time_hour_lock);
            views.timeHomeTypeText = (TextView) itemView.findViewById(R.id.tv_type_time_lock_home);
            views.dayText = (TextView) itemView.findViewById(R.id.tv_time_day_lock);
            views.temperatureText = (TextView) itemView.findViewById(R.id.tv_temperature_lock);
            views.maxTempText = (TextView) itemView.findViewById(R.id.tv_temperature_max_lock);
            views.minTempText = (TextView) itemView.findViewById(R.id.tv_temperature_min_lock);
            views.windSpeedText = (TextView) itemView.findViewById(R.id.tv_wind_speed);
            views.thumbnailIcon = (ImageView) itemView.findViewById(R.id.iv_thumbnail_weather);
            views.homeHourList = (RecyclerView) itemView.findViewById(R.id.rv_hour_weather);
            views.settingIcon = (ImageView) itemView.findViewById(R.id.iv_setting_lock);
            views.cameraIcon = (ImageView) itemView.findViewById(R.id.iv_camera_lock);
            views.addressText = (TextView) itemView.findViewById(R.id.tv_address_lock);
            views.unlockBar = (UnlockBar) itemView.findViewById(R.id.iv_unlock);

            // Each bind overwrites these fields, so only the most recently bound home page
            // receives clock updates.
            timeText = views.timeHourText;
            amPmText = views.timeHomeTypeText;

            views.unlockBar.init();
            views.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {
                @Override
                public void onUnlock() {
                    // The unlock callback is optional; a null listener makes unlocking a no-op.
                    if (unlockListener != null) {
                        unlockListener.onUnlock();
                    }
                }
            });
            views.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Runs for every touch event, not only the first. Returning false lets
                    // UnlockBar's own touch handling still see the event.
                    unlockListener.onUnlockTouch();
                    return false;
                }
            });
            views.settingIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(v, true);
                    // The click is reported first, then the settings dialog opens for this page's
                    // holder.
                    showLockMenu(views, v);
                }
            });
            views.cameraIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(v, true);
                }
            });
            if (weather != null) {
                Currently currently = weather.getCurrently();
                DataDay dataToday = weather.getDaily().getData().get(0);
                views.unlockBar.setContentDescription("Gif");
                views.addressText.setText(cityName);
                views.dayText.setText(DateTimeUtils.getCurrentDay(context));
                views.summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
                views.thumbnailIcon.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));
                // Filling the clock here shows the time at once instead of waiting up to a minute
                // for the next tick.
                updateTime();

                // Uses the same unit codes as the detail page, but the miles branch appends the
                // literal " mi/h" instead of the string resource.
                int typeSpeed = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
                if (typeSpeed == 0) {
                    views.windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + context.getString(R.string.distance_km));
                } else if (typeSpeed == 1) {
                    views.windSpeedText.setText(Math.round(currently.getWindSpeed()) + " mi/h");
                } else {
                    views.windSpeedText.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + context.getString(R.string.distance_mpers));
                }

                if (isFahrenheit) {
                    views.temperatureText.setText("" + Math.round(currently.getTemperature()));
                    // Max and min values are prefixed with their string resources here, unlike the
                    // detail page, which shows bare numbers.
                    views.maxTempText.setText(context.getString(R.string.max_temperature) + Math.round(dataToday.getTemperatureMax()));
                    views.minTempText.setText(context.getString(R.string.min_temperature) + Math.round(dataToday.getTemperatureMin()));
                    views.temperatureTypeText.setText("f");
                } else {
                    views.temperatureTypeText.setText("c");
                    boolean isSingle = (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10) & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0);
                    if (isSingle) {
                        views.temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                    } else {
                        views.temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                    }
                    views.maxTempText.setText(context.getString(R.string.max_temperature) + Math.round(WeatherUtils.fahrenheitToCelsius(dataToday.getTemperatureMax())));
                    views.minTempText.setText(context.getString(R.string.min_temperature) + Math.round(WeatherUtils.fahrenheitToCelsius(dataToday.getTemperatureMin())));
                }
                //recyclerview and list hour item
                ArrayList<DataHour> dataHourList = weather.getHourly().getData();
                HourlyTemperatureAdapter hourlyTemperatureAdapter = new HourlyTemperatureAdapter(context, dataHourList, timeOffset, isFahrenheit, isTime12H, null, this);
                RecyclerView.LayoutManager lManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                views.homeHourList.setLayoutManager(lManager);
                views.homeHourList.setItemAnimator(new DefaultItemAnimator());
                views.homeHourList.setAdapter(hourlyTemperatureAdapter);
                hourlyTemperatureAdapter.notifyDataSetChanged();
            }
        } catch (Exception ignore) {
            // binding errors are ignored
        }
    }

    /**
     * Builds the settings dialog once per view holder and caches it in views.menuDialog. Every
     * call then syncs both toggles from preferences, installs fresh listeners and shows the
     * dialog.
     */
    private void showLockMenu(final LockScreenViews views, View itemView) {
        if (views.menuDialog == null) {
            views.menuDialog = new Dialog(context);
            // An overlay window type is needed because the context is a Service with no activity
            // window to attach to.
            views.menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_rename, null);
            // Window features must be requested before any content is set, or Android throws
            // AndroidRuntimeException, so this call has to stay ahead of setContentView.
            views.menuDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // From API 26, apps must use TYPE_APPLICATION_OVERLAY instead of TYPE_SYSTEM_ALERT;
            // either type needs the overlay permission to be granted.
            views.menuDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            views.menuDialog.setContentView(view);
            views.menuDialog.setCancelable(true);
            WeatherUtils.resizeDialog(context, view, 90, WindowManager.LayoutParams.MATCH_PARENT);
        }
        ToggleButton btnLoadNotification = (ToggleButton) views.menuDialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton btnDailyNotify = (ToggleButton) views.menuDialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView tvDoneLock = (TextView) views.menuDialog.findViewById(R.id.tvDoneLock);
        // The daily flag is stored as the string "true" or "false" and read with parseBoolean,
        // while the lock flag goes through the boolean helper; each key must be read and written
        // with the same helper.
        btnDailyNotify.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        btnLoadNotification.setChecked(preferences.getBooleanSPR("KEY_LOCK_SCREEN", context));
        // While notifications are off, the daily toggle cannot be clicked.
        if (notificationChecker.isNotificationEnabled()) {
            btnDailyNotify.setClickable(true);
        } else {
            btnDailyNotify.setClickable(false);
        }

        btnLoadNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Starts or stops ServiceLockScreen first, then saves the flag that records the
                // choice.
                if (isChecked) {
                    startLockService();
                    preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
                } else {
                    stopLockService();
                    preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                }
            }
        });

        btnDailyNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checks again at change time, because the clickable state was set only when the
                // dialog opened. If notifications are off, a toast is shown and nothing is saved.
                if (notificationChecker.isNotificationEnabled()) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", context);
                    }
                } else {
                    Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        tvDoneLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the click with false, closes the dialog, then sends the unlock
                // broadcast.
                clickListener.onItemClick(v, false);
                views.menuDialog.dismiss();
                sendUnlockBroadcast();
            }
        });
        views.menuDialog.show();
    }

    private void startLockService() {
        context.startService(new Intent(context, ServiceLockScreen.class));
    }

    private void stopLockService() {
        context.stopService(new Intent(context, ServiceLockScreen.class));
    }

    private void sendUnlockBroadcast() {
        // An implicit broadcast with a custom action; only receivers registered for exactly this
        // action string get it.
        context.sendBroadcast(new Intent("com.chanel.weather.forecast.accu.unlock"));
    }

    /**
     * Removing either page unregisters the adapter from all three refreshers.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        WeatherAdHolder.temperatureRefresher.unregister(this);
        WeatherAdHolder.distanceRefresher.unregister(this);
        WeatherAdHolder.timeFormatRefresher.unregister(this);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This identity check works because instantiateItem returns the page view itself as the
        // key.
        return (view == object);
    }

    /**
     * Does nothing, so wind speeds on bound pages keep their unit until the page is instantiated
     * again.
     */
    @Override
    public void onDistanceUnitChanged() {
    }

    /**
     * Empty, yet the clock still follows a format change, because updateTime rereads the 12-hour
     * flag on every tick.
     */
    @Override
    public void onTimeFormatChanged() {
    }

    /**
     * Each instantiateItem call creates a fresh holder, so only the fields of the page being bound
     * are filled; the others stay null. The cached menu dialog also lives here, so each home page
     * instance builds its own dialog once.
     */
    private class LockScreenViews {
        LinearLayout topAdLayout;
        LinearLayout bottomAdLayout;
        TextView windChillText;
        TextView sunriseText;
        TextView dewPointText;
        TextView cloudCoverText;
        TextView pressureText;
        TextView sunsetText;
        ImageView precipIcon;
        ImageView weatherIcon;
        ImageView shareButton;
        ImageView rateButton;
        RecyclerView hourList;
        RecyclerView dayList;

        TextView nameText;
        TextView timeHourText;
        TextView timeHomeTypeText;
        TextView dayText;
        TextView temperatureTypeText;
        TextView temperatureText;
        TextView maxTempText;
        TextView minTempText;
        TextView windSpeedText;
        TextView addressText;
        TextView summaryText;
        ImageView thumbnailIcon;
        UnlockBar unlockBar;
        ImageView settingIcon;
        ImageView cameraIcon;
        RecyclerView homeHourList;
        LinearLayout leftAdLayout;
        TextView bannerTemperatureText;
        TextView bannerTemperatureUnit;
        TextView bannerMaxTempText;
        TextView bannerMinTempText;
        TextView bannerWindSpeedText;
        TextView bannerWindText;
        TextView bannerSummaryText;
        TextView humidityText;
        TextView precipText;
        private Dialog menuDialog;
    }

    /**
     * Field initializers run before the constructor body, so this receiver already exists when the
     * constructor registers it.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    /**
     * Uses the device clock through System.currentTimeMillis, not timeOffset. In 12-hour mode the
     * time and marker are formatted separately, e.g. 14:05 shows "02:05" with a marker such as
     * "PM", which depends on the locale. Errors are logged so a tick never crashes the service.
     */
    @Override
    public void updateTime() {
        if (timeText != null && amPmText != null) {
            try {
                // False shows HH:mm with an empty AM/PM field.
                boolean isTime12H = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
                if (!isTime12H) {
                    timeText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    amPmText.setText("");
                } else {
                    String time12H = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String amPm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    timeText.setText(time12H);
                    amPmText.setText(amPm);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Declares no methods; the constructor only stores the instance it is given.
     */
    public interface PageListener {

    }
}
