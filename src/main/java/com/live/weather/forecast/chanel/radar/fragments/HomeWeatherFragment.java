/*
 * Shows the weather for one saved address as a pager page: current conditions, today's sun and
 * temperature range, a 25-hour list with temperature and precipitation charts, a daily list with a
 * range bar chart, an embedded radar web page and a detail dialog. Data enters through
 * updateAddress, which starts CachedWeatherLoadTask; stale or missing data goes through
 * requestWeather to WeatherDbLoadTask, which may ask WeatherDataFetcher for fresh data, and
 * onRequestSuccess hands that to WeatherFetchTask to parse, store under a "lat,lng" key and show
 * through updateUI. updateUI fills the fields that the unit, time and list refresh methods reuse,
 * so those methods only show real data after it has run once. The radar load is guarded by the
 * radarLoading and radarPageFinished flags, which the page-finished callback, the 15-second
 * timeout task and onDestroy set or clear.
 */
package com.live.weather.forecast.chanel.radar.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.live.weather.forecast.chanel.radar.FeatureFlags;
import com.live.weather.forecast.chanel.radar.MainActivity;
import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.adapters.BarChartAdapter;
import com.live.weather.forecast.chanel.radar.adapters.DailyForecastAdapter;
import com.live.weather.forecast.chanel.radar.adapters.HourlyRainChanceAdapter;
import com.live.weather.forecast.chanel.radar.custom.UnitValueFormatter;
import com.live.weather.forecast.chanel.radar.custom.view.CircularSeekBar;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.database.Preference;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.BarChartItem;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.weather.Currently;
import com.live.weather.forecast.chanel.radar.models.weather.DataDay;
import com.live.weather.forecast.chanel.radar.models.weather.DataHour;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.network.RequestType;
import com.live.weather.forecast.chanel.radar.network.WeatherDataFetcher;
import com.live.weather.forecast.chanel.radar.util.DateTimeUtils;
import com.live.weather.forecast.chanel.radar.util.StoreIntentHelper;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.util.radar.RadarUtils;
import com.live.weather.forecast.chanel.radar.weather.ItemClickListener;
import com.live.weather.forecast.chanel.radar.weather.ViewClickListener;
import com.live.weather.forecast.chanel.radar.weather.ItemTouchListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hosted by MainActivity through the inherited mainActivity field; it listens for pull-to-refresh,
 * for clicks on its own views, and for item clicks and touches from the hour and day adapters,
 * which get this fragment as their listener.
 */
public class HomeWeatherFragment extends BaseDrawerFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,ItemClickListener, ViewClickListener, ItemTouchListener {

    /**
     * Shared by every instance and overwritten in onCreateView with the localized string minus its
     * "{rain}" placeholder, so the literal here only holds until the first view is created.
     */
    public static String chanceOfRainLabel = "Chance of Rain";
    public static String chanceOfSnowLabel = "Chance of Snow";

    /**
     * Holds the bare "°" between calls: updateUI puts the unit letter after it just long enough to
     * set tempUnitSymbol and then resets it, so showMinMax and the detail dialog append only the
     * degree sign.
     */
    private String degreeSymbol = "°";

    /**
     * Replaced from the "Address" argument in onCreateView and again by each updateAddress call.
     */
    private Address address = new Address();
    private Currently currently = new Currently();
    /**
     * Zone name from the last shown entity; refreshTimeAndLists treats null as "nothing shown yet"
     * and skips its work.
     */
    private String timezone;
    /**
     * First entry of the daily list, set in updateUI; showMinMax, showSunTimes, the pressure texts
     * and the detail dialog all read today's values from it.
     */
    private DataDay today = new DataDay();
    private ArrayList<DataHour> hourlyList = new ArrayList<>();
    private ArrayList<DataDay> dailyList = new ArrayList<>();

    private View rootView;
    private TextView dateText;
    private ImageView precipIcon;
    private TextView temperatureText;
    private TextView windSpeedText;
    private TextView windDirectionText;
    private TextView summaryText;
    private RecyclerView hourRecycler;
    private RecyclerView dayRecycler;
    private RecyclerView dailyChartRecycler;
    private ImageView rateButton;
    private ImageView shareButton;
    private TextView humidityText;
    private SwipeRefreshLayout swipeRefresh;
    private HourlyRainChanceAdapter hourlyAdapter;
    private DailyForecastAdapter dailyAdapter;
    private WeatherEntity weatherEntity;
    private ScrollView scrollWeather;
    private ScrollView scrollAds;
    private RelativeLayout adsLayout;
    private LinearLayout homeWeatherLayout;
    private LinearLayout websiteLayout;
    private LinearLayout radarBgLayout;
    private LinearLayout radarWebContainer;
    private ProgressBar radarProgress;
    private ImageView fakeRadarImage;
    private TextView radarTitle;
    private TextView radarOverlayText;
    private ImageView radarAddressButton;
    private LineChart hourlyChart;
    /**
     * Static, so the first radar load of any instance sets it and later loads leave it unchanged.
     */
    static String radarCoords = null;
    private FrameLayout radarMapFrame;
    private ImageView mapTypeButton;

    /**
     * Set at the end of onCreateView, so getInstance returns the page whose view was created most
     * recently, or null before any.
     */
    private static HomeWeatherFragment instance;

    /**
     * Created on first use by scheduleRadarTimeout or onPageFinished, both reached on the UI
     * thread, so the timeout task runs on the main looper.
     */
    private Handler radarHandler;
    // Gives up on the radar page if it has not finished loading in time
    private Runnable radarTimeoutTask = new Runnable() {
        @Override
        public void run() {

            // Nothing to do when the page already finished, no load is running or the view is
            // gone; otherwise both flags are cleared first so that a later updateUI or
            // setUserVisibleHint call passes its guard and may try the radar again.
            if(radarPageFinished || radarLoading == false || radarWebView == null)
            {
                return;
            }
            else
            {
                radarLoading = false;
                radarPageFinished = false;
            }

            // The view is stopped, removed from its container and destroyed before the field is
            // cleared, so onPause, onResume and onDestroy find null and skip it afterwards.
            radarWebView.stopLoading();
            radarWebView.clearCache(true);
            radarWebContainer.removeView(radarWebView);
            radarWebView.destroy();
            radarWebView = null;

            // The static placeholder image stays in place of the live map, and the spinner shown
            // by onPageStarted is hidden.
            fakeRadarImage.setVisibility(View.VISIBLE);
            radarProgress.setVisibility(View.GONE);
        }
    };
    private LinearLayout nativeAdLayout;
    private LinearLayout adViewBottomLayout;
    private LinearLayout nativeHomeLayout;
    private LinearLayout adsTwoLayout;
    private LinearLayout clickLocationLayout;
    private LinearLayout nativeAdBottomLayout;
    boolean hasRadarPending = false;
    boolean hasRadarError = false;
    private boolean destroyed = false;
    /**
     * True once onPageFinished has run for the current radar view; it blocks every guarded radar
     * load for this page until onDestroy clears it, since the timeout task returns early when it
     * is set.
     */
    private boolean radarPageFinished = false;
    /**
     * True from the start of loadRadarWebView until the page finishes, the timeout fires or
     * onDestroy runs; while it is set the guards in updateUI and setUserVisibleHint refuse a
     * second load.
     */
    private boolean radarLoading = false;

    /**
     * The arguments are read back in onCreateView: "Address" becomes the page's address and
     * "IsPageCount" becomes pageIndex, which decides whether the radar map is embedded.
     */
    public static HomeWeatherFragment newInstance(Address address, boolean isAutoload, int pageIndex) {
        HomeWeatherFragment homeFragment = new HomeWeatherFragment();

        Bundle args = new Bundle();
        args.putBoolean("Load", isAutoload);
        args.putSerializable("Address", address);
        args.putInt("IsPageCount", pageIndex);

        homeFragment.setArguments(args);
        return homeFragment;
    }

    private WeatherDataFetcher weatherRequest;
    /**
     * Offset of the page's zone in milliseconds, passed to the time formatting calls; for an
     * entity offset of "5.5" updateUI sets 5.5 × 3,600,000 = 19,800,000.
     */
    private int timezoneOffset = 0;
    /**
     * Position passed to newInstance; a value of 4 or more hides the radar map and keeps every
     * guarded radar load from running.
     */
    int pageIndex = 0;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // initViews needs rootView set first, because it looks up every child view from it.
        rootView = layoutInflater.inflate(R.layout.fragment_home, viewGroup, false);
        initViews();

        // The activity's lock label is hidden once more than three addresses are saved and shown
        // for three or fewer, including when the list is null; updateAddress repeats the same
        // check.
        List<Address> listAddress = Preference.getAddressList(getContext());
        if(listAddress != null && listAddress.size() > 3) {
            mainActivity.getLockText().setVisibility(View.GONE);
        } else {
            mainActivity.getLockText().setVisibility(View.VISIBLE);
        }

        address = (Address) getArguments().getSerializable("Address");

        pageIndex = getArguments().getInt("IsPageCount");
        // Pages with pageIndex 4 or more never embed the radar map. Only the underlined title
        // stays, and tapping it opens the radar screen through onClick.
        if(pageIndex >= 4) {
            try {
                radarMapFrame.setVisibility(View.GONE);
                radarTitle.setText(Html.fromHtml("<u><i>" + "Radar" + "</i></u>"));
                //change margin
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(10,20,10,20);
                radarBgLayout.setLayoutParams(layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        weatherRequest = new WeatherDataFetcher(this);
        TextView tvChanceOfRain = rootView.findViewById(R.id.tvRainChanceExplain);
        TextView tvChanceOfSnow = rootView.findViewById(R.id.tvSnowChanceExplain);

        // The localized strings carry a placeholder token that is cut out here, so a "{rain}" or
        // "{snow}" token becomes empty and only the label text is shown in the explanation views.
        chanceOfRainLabel = getString(R.string.ChanceRain);
        chanceOfSnowLabel = getString(R.string.ChanceSnow);

        if (chanceOfRainLabel != null & tvChanceOfRain != null) {
            chanceOfRainLabel = chanceOfRainLabel.replace("{rain}", "");
            tvChanceOfRain.setText(chanceOfRainLabel);
        }
        if (chanceOfSnowLabel != null & tvChanceOfSnow != null) {
            chanceOfSnowLabel = chanceOfSnowLabel.replace("{snow}", "");
            tvChanceOfSnow.setText(chanceOfSnowLabel);
        }

        instance = this;
        return rootView;
    }

    /**
     * Points the page at a new address and starts the cached load; save decides whether updateUI
     * later stores the entity and the device's time offset in preferences. Must run after
     * onCreateView, since it touches the layouts and scroll views it creates.
     */
    public void updateAddress(Address address, boolean save) {

        this.address = address;
        // Ad pages show the ad layout and load no weather here.
        boolean showAdView = this.address.isAdView();
        this.saveToDb = save;

        assert mainActivity != null;

        List<Address> listAddress = Preference.getAddressList(getContext());
        if(listAddress != null && listAddress.size() > 3) {
            mainActivity.getLockText().setVisibility(View.GONE);
        } else {
            mainActivity.getLockText().setVisibility(View.VISIBLE);
        }

        // A current-location address without a name gets the localized "current location" text,
        // which also becomes the page title set just below.
        if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) && this.address.isCurrentAddress) {
            this.address.setFormatted_address(getString(R.string.txt_current_location));
        }

        //set title of page
        mainActivity.setTitleText(this.address.getFormatted_address());

        // Each branch scrolls its own scroll view to the top so a reused page doesn't open halfway
        // down.
        if (showAdView) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            scrollAds.fullScroll(ScrollView.FOCUS_UP);
        } else {
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            scrollWeather.fullScroll(ScrollView.FOCUS_UP);

            // Any earlier cached load is cancelled first, and a cancelled AsyncTask skips
            // onPostExecute, so a slower result for the previous address cannot overwrite this
            // one.
            if (this.address != null && this.address.getGeometry() != null) {
                // The key is latitude and longitude as Java prints doubles, joined by a comma,
                // e.g. 21.03 and 105.85 give "21.03,105.85"; WeatherFetchTask saves under the same
                // format, so the two meet in the store.
                String latLng = this.address.getGeometry().getLocation().getLat() + "," + this.address.getGeometry().getLocation().getLng();
                if (cachedLoadTask != null) {
                    cachedLoadTask.cancel(true);
                }
                cachedLoadTask = new CachedWeatherLoadTask(getContext(), latLng);
                cachedLoadTask.execute("");
            }
        }
    }

    /**
     * Switches to the ad layout only when the feature flag is on, the network is up and the
     * address is an ad page; this method never switches back to the weather layout.
     */
    public void showAdView() {
        if(FeatureFlags.flagFour && UtilsLib.isNetworkConnect(getContext())) {
            if (address.isAdView()) {
                homeWeatherLayout.setVisibility(View.GONE);
                adsLayout.setVisibility(View.VISIBLE);
                scrollAds.fullScroll(ScrollView.FOCUS_UP);
            }
        }
    }

    /**
     * Set by updateAddress; when true, updateUI saves the entity to preferences and replaces the
     * zone offset with the device's current offset, which it also saves.
     */
    private boolean saveToDb;

    /**
     * Looks up the stored entity for the address through WeatherDbLoadTask, which then decides
     * between showing it and asking the network; an address without geometry or location does
     * nothing.
     */
    private void requestWeather() {
        if (this.address == null || this.address.getGeometry() == null || this.address.getGeometry().getLocation() == null) {
            return;
        }
        //call from database server
        double longitude = this.address.getGeometry().getLocation().getLng();
        double latitude = this.address.getGeometry().getLocation().getLat();
        DebugLog.loge("\nlatitude, longitude: " + latitude + "," + longitude);
        try {
            // Only one database load runs at a time; the previous one is cancelled so its result
            // is dropped.
            if(weatherLoadTask != null) {
                weatherLoadTask.cancel(true);
            }
            // Same "lat,lng" key format as the cached load and WeatherFetchTask use.
            String latLng = "" + latitude + "," + longitude;
            weatherLoadTask = new WeatherDbLoadTask(getContext(), latLng, longitude, latitude);
            weatherLoadTask.execute("");
        } catch (Exception ex) {
        }

    }

    @Override
    public void onRefresh() {
        // The spinner is shown at once; WeatherDbLoadTask, WeatherFetchTask or the error callbacks
        // stop it.
        swipeRefresh.setRefreshing(true);
        requestWeather();
        mainActivity.setLocationClickable(true);
    }

    /**
     * At most one of each task is kept: requestWeather and updateAddress cancel the previous one
     * before starting a new one.
     */
    WeatherDbLoadTask weatherLoadTask;
    CachedWeatherLoadTask cachedLoadTask;

    /**
     * Looks up every view from rootView and wires the click, touch and scroll listeners; must run
     * after rootView is inflated and before updateUI, which writes into these views.
     */
    public void initViews() {

        clickLocationLayout = rootView.findViewById(R.id.ll_click_location);
        clickLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mainActivity.openLocationPicker();
            }
        });

        nativeHomeLayout = rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = rootView.findViewById(R.id.ll_ads_two);
        nativeAdLayout = rootView.findViewById(R.id.ll_native_adview);
        adViewBottomLayout = rootView.findViewById(R.id.ll_AdView_Botton);
        nativeAdBottomLayout = rootView.findViewById(R.id.ll_native_adview_bottom);


        homeWeatherLayout = rootView.findViewById(R.id.ll_home_weather);
        adsLayout = rootView.findViewById(R.id.ll_adsview);

        homeWeatherLayout.setVisibility(View.VISIBLE);

        //Begin Radar

        websiteLayout = rootView.findViewById(R.id.ll_website);
        radarWebContainer = rootView.findViewById(R.id.web_radar_address);
        radarBgLayout = rootView.findViewById(R.id.ll_bg_map);
        radarMapFrame = rootView.findViewById(R.id.fr_radar_map);
        radarTitle = rootView.findViewById(R.id.tv_radar);
        // On API 19 the radar section is hidden and radarDisabled stops the radar loads started
        // from updateUI and setUserVisibleHint.
        if(android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            radarBgLayout.setVisibility(View.GONE);
            radarDisabled = true;
        }
        fakeRadarImage = rootView.findViewById(R.id.iv_fake_radar_map);
        radarProgress = rootView.findViewById(R.id.progress_bar_radar);
        radarAddressButton = rootView.findViewById(R.id.btn_radar_address);
        hourlyChart = rootView.findViewById(R.id.line_chart_hourly);
        dailyChartRecycler = rootView.findViewById(R.id.rvChartDaily);
        radarOverlayText = rootView.findViewById(R.id.tv_overlay_web_radar);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);
        scrollWeather = rootView.findViewById(R.id.scrollWeather);
        scrollAds = rootView.findViewById(R.id.scroll_page_ads);

        assert mainActivity != null;
        dateText = rootView.findViewById(R.id.tvDate);
        temperatureText = rootView.findViewById(R.id.tvTemperature);
        windSpeedText = rootView.findViewById(R.id.tvWindSpeed);
        windDirectionText = rootView.findViewById(R.id.tvWind);
        summaryText = rootView.findViewById(R.id.tvSummary);
        precipIcon = rootView.findViewById(R.id.ivPrecipType);
        rateButton = rootView.findViewById(R.id.iv_rate_home);
        shareButton = rootView.findViewById(R.id.iv_share_home);
        humidityText = rootView.findViewById(R.id.tvHumidity);
        mapTypeButton = rootView.findViewById(R.id.switch_map_type);
        dayRecycler = rootView.findViewById(R.id.rvDay);
        hourRecycler = rootView.findViewById(R.id.rvHour);
        //text view more
        TextView tvMoreDetailHour = rootView.findViewById(R.id.llMoreHour);
        TextView tvMoreDetailDay = rootView.findViewById(R.id.llMoreDay);
        sunriseTop = rootView.findViewById(R.id.tv_sunrise_top);
        sunsetTop = rootView.findViewById(R.id.tv_sunset_top);
        minTempTop = rootView.findViewById(R.id.min_temp_top);
        maxTempTop = rootView.findViewById(R.id.max_temp_top);
        tempUnitSymbol = rootView.findViewById(R.id.current_temp_unit_symbol);
        currentTimeTop = rootView.findViewById(R.id.current_time_top);
        sunProgress = rootView.findViewById(R.id.sun_progress);
        precipChart = rootView.findViewById(R.id.line_chart_precipitation);
        minMaxTempText = rootView.findViewById(R.id.tv_minmax_temp);
        summarySubText = rootView.findViewById(R.id.tvSummary_sub);
        chanceOfRainText = rootView.findViewById(R.id.tv_chance_of_rain);
        cloudCoverSubText = rootView.findViewById(R.id.tv_cloud_cover_sub);
        windChillSubText = rootView.findViewById(R.id.tv_wind_chill_sub);
        pressureSubText = rootView.findViewById(R.id.tv_pressure_sub);
        precipSubText = rootView.findViewById(R.id.tv_precipitation_sub);
        uvIndexSubText = rootView.findViewById(R.id.tv_uv_index_sub);

        aqiText = rootView.findViewById(R.id.tv_aqi);
        aqiSignText = rootView.findViewById(R.id.tv_aqi_sign);
        aqiSummaryText = rootView.findViewById(R.id.tv_aqi_summary);
        windFromText = rootView.findViewById(R.id.tv_wind_from);
        windSpeedSubText = rootView.findViewById(R.id.tv_wind_speed_sub);
        windForceText = rootView.findViewById(R.id.tv_wind_force);
        windPropellerImage = rootView.findViewById(R.id.img_wind_propeller);
        windPropellerSubImage = rootView.findViewById(R.id.img_wind_propeller_sub);
        detailLayout = rootView.findViewById(R.id.llMoreDetail);
        backgroundLayout = rootView.findViewById(R.id.ll_weather_background);

        todayLayout = rootView.findViewById(R.id.layout_today);

        // Tapping today's block acts like tapping the detail layout, which onClick answers by
        // opening the detail dialog.
        todayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                detailLayout.performClick();

            }
        });
        final FrameLayout parentLayout = rootView.findViewById(R.id.layout_parent);

        // Runs once after the first layout: the listener removes itself, then sets the frame's
        // height to its measured width so it becomes square, e.g. 1080 px wide gives 1080 px tall.
        // The width is only known after layout, which is why this isn't done directly.
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                //set height equal to width
                final int viewWidth = parentLayout.getMeasuredWidth();

                final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)parentLayout.getLayoutParams();
                layoutParams.height = viewWidth;
                parentLayout.setLayoutParams(layoutParams);
            }
        });

        // The ad containers and the radar spinner start hidden; onPageStarted shows the spinner
        // again when a radar page begins.
        nativeAdLayout.setVisibility(View.GONE);
        nativeAdBottomLayout.setVisibility(View.GONE);
        adViewBottomLayout.setVisibility(View.GONE);
        radarProgress.setVisibility(View.GONE);
        radarWebContainer.setBackgroundColor(Color.TRANSPARENT);
        // All of these views share onClick, which tells them apart by id.
        radarBgLayout.setOnClickListener(this);
        tvMoreDetailHour.setOnClickListener(this);
        tvMoreDetailDay.setOnClickListener(this);
        detailLayout.setOnClickListener(this);
        hourRecycler.setOnClickListener(this);
        dayRecycler.setOnClickListener(this);
        radarTitle.setOnClickListener(this);
        radarAddressButton.setOnClickListener(this);
        radarOverlayText.setOnClickListener(this);

        scrollWeather.fullScroll(ScrollView.FOCUS_UP);
        scrollAds.fullScroll(ScrollView.FOCUS_UP);
        // Returning false leaves the touch to the scroll view; updateUI later replaces this
        // listener with one that passes true instead.
        scrollWeather.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // Pull-to-refresh is enabled only while the scroll view is at its very top, so a downward
        // drag in the middle of the content scrolls instead of refreshing.
        scrollWeather.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                if (scrollWeather.getScrollY() == 0)
                    swipeRefresh.setEnabled(true);
                else
                    swipeRefresh.setEnabled(false);

            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreIntentHelper.shareApp(getActivity());
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreIntentHelper.openInMarket(getContext());
            }
        });

        // Opens a web page in the browser with the device's language code, e.g. "en", as the last
        // part of its path.
        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String currentLanguage = Locale.getDefault().getLanguage();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://home.example/" + currentLanguage));
                startActivity(intent);
            }
        });
    }


    /**
     * Gives the hourly line chart 16 dp side margins with the 12-hour clock and 7 dp with the
     * 24-hour clock, converted to pixels for the current screen.
     */
    public void updateHourlyChartMargins() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (isTwelveHourFormat()) {
            layoutParams.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            layoutParams.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            layoutParams.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            layoutParams.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(layoutParams);
    }

    /**
     * Only weather responses are handled here: any running parse is cancelled so an older response
     * cannot reach updateUI after a newer one. The base class receives every response afterwards.
     */
    @Override
    public void onRequestSuccess(RequestType requestType, String response, String tag) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + this.address.getFormatted_address());
        WeatherUtils.hideLoading();
        swipeRefresh.setRefreshing(false);

        if (requestType.equals(RequestType.WEATHER_REQUEST)) {

            if (fetchTask != null) {
                fetchTask.cancel(true);
                fetchTask = null;
            }
            fetchTask = new WeatherFetchTask(response);
            fetchTask.execute("");
        }
        super.onRequestSuccess(requestType, response, tag);

    }

    private WeatherFetchTask fetchTask;

    /**
     * Parses a response off the UI thread and saves it under the address's "lat,lng" key, then
     * shows it on the UI thread; a null parse leaves the screen as it was but still stops the
     * spinner and re-enables location picking.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {
        private WeatherEntity weatherEntity = null;
        private String response;

        WeatherFetchTask(String response) {
            this.response = response;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            weatherEntity = WeatherUtils.parseWeatherEntity(response);
            NaviDrawerFragmentRight.getInstance().reloadData();
            if (weatherEntity != null) {
                // The address name and the current time are stamped on the entity before it is
                // saved, so the freshness checks in the two load tasks measure age from this
                // moment.
                weatherEntity.setAddressFormatted(address.getFormatted_address());
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    try {
                        String latLng = "" + address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(getContext(), latLng, weatherEntity);
                        MainActivity.rightDrawerFragment.updateList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Only a successful parse triggers the update notice.
                WeatherUtils.notifyWeatherUpdated(getContext());
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (weatherEntity != null) {
                updateUI(weatherEntity);
            }
            swipeRefresh.setRefreshing(false);
            mainActivity.setLocationClickable(true);
        }
    }

    /**
     * Loads the stored entity for one key and decides whether the network must be asked; the
     * coordinates are kept for that request.
     */
    private class WeatherDbLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        double latitude, longitude;
        private String cacheKey;

        public WeatherDbLoadTask(Context context, String cacheKey, double longitude, double latitude) {
            this.context = context;
            this.cacheKey = cacheKey;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            WeatherEntity entity = ApplicationModules.getInstants().getWeatherData(context, cacheKey);
            NaviDrawerFragmentRight.getInstance().reloadData();
            return entity;
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Stored data younger than 15 minutes is used without a new request
            if (weatherEntity != null && System.currentTimeMillis() - weatherEntity.getUpdatedTime() < 1000 * 60 * 15) {
                // E.g. an entity saved 10 minutes ago passes the check, since 600,000 ms is below
                // 900,000 ms, while one saved 20 minutes ago goes to the network below.
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                if (HomeWeatherFragment.this.weatherEntity != null) {
                    updateUI(weatherEntity);
                }

                swipeRefresh.setRefreshing(false);
                mainActivity.setLocationClickable(true);
            } else {
                // With a connection a loading message is shown and the fetch starts, with its
                // answer arriving in onRequestSuccess or onError; without one the default
                // background is set, the spinner stops and a toast reports the missing network.
                if (WeatherUtils.isNetworkAvailable(context)) {
                    WeatherUtils.showLoading(context, context.getString(R.string.alert_loading_data));

                    weatherRequest.getWeatherData(latitude, longitude, 0L);
                } else {
                    mainActivity.setBackgroundIndex(R.drawable.bg1);
                    swipeRefresh.setRefreshing(false);
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
            }

        }
    }

    /**
     * First load after updateAddress: it sets the page background from any stored entity at once,
     * shows data up to 30 minutes old, and sends older or missing data through requestWeather.
     */
    private class CachedWeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String coords;

        public CachedWeatherLoadTask(Context context, String coords) {
            this.context = context;
            this.coords = coords;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            WeatherEntity entity = ApplicationModules.getInstants().getWeatherData(getContext(), coords);
            NaviDrawerFragmentRight.getInstance().reloadData();
            return entity;
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            if (weatherEntity != null) {
                mainActivity.setBackgroundIndex(WeatherUtils.getBackgroundImage(weatherEntity.getCurrently().getIcon()));
                // E.g. data 20 minutes old is shown here; at 40 minutes requestWeather runs, and
                // because WeatherDbLoadTask only accepts data younger than 15 minutes, that leads
                // on to a network fetch.
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() > 1000 * 60 * 30) {
                    requestWeather();
                } else {
                    updateUI(weatherEntity);
                }
            } else {
                requestWeather();
            }
        }
    }

    /**
     * Writes one entity into every view and chart and keeps its parts in fields for the refresh
     * methods; the three tasks are its callers and null returns early.
     */
    private void updateUI(WeatherEntity weatherEntity) {

        if (saveToDb) {
            PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER", getContext());
        }

        if (weatherEntity == null) {
            return;
        }
        DebugLog.loge("updateUI");
        this.weatherEntity = weatherEntity;
        try {
            // The offset arrives as hours in text and becomes milliseconds, e.g. "-4" gives
            // -14,400,000; text that doesn't parse as a number keeps the previous offset.
            timezoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 3600000f);
        } catch (NumberFormatException e) {
        }
        scrollWeather.fullScroll(ScrollView.FOCUS_UP);
        scrollAds.fullScroll(ScrollView.FOCUS_UP);

        currently = weatherEntity.getCurrently();
        timezone = weatherEntity.getTimezone();
        // For a saved page the zone offset is replaced by the device's, with daylight saving added
        // while in effect, e.g. a raw 3,600,000 plus 3,600,000 of summer savings gives 7,200,000,
        // which is also stored in preferences.
        if (saveToDb) {
            int offset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                offset += TimeZone.getDefault().getDSTSavings();
            }
            if (timezoneOffset != offset) {
                timezoneOffset = offset;
            }
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timezoneOffset, getContext());
        }

        // API times are in seconds, so they are multiplied by 1000 before formatting with the
        // page's offset.
        dateText.setText("" + DateTimeUtils.formatLocalized(currently.getTime() * 1000L, timezoneOffset, "EEE", getContext()) + " " + DateTimeUtils.formatLongDate(currently.getTime() * 1000L, timezoneOffset, getContext()));
        currentTimeTop.setText(DateTimeUtils.formatTime(currently.getTime() * 1000L, timezoneOffset, "HH:mm"));

        summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));
        summarySubText.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));

        summaryText.setSelected(true);

        hourlyList = weatherEntity.getHourly().getData();
        dailyList = weatherEntity.getDaily().getData();

        // The first daily entry is taken as today; an empty daily list throws here.
        today = dailyList.get(0);
        showSunTimes();

        updateTimeLabel();

        // Temperatures arrive in Fahrenheit and are converted only for display; degreeSymbol
        // carries the unit letter just for tempUnitSymbol and is reset right after.
        if (isFahrenheit()) {
            degreeSymbol = "°" + getContext().getString(R.string.F);
            temperatureText.setText("" + Math.round(currently.getTemperature()));
            tempUnitSymbol.setText(degreeSymbol);

            degreeSymbol = "°";
        } else {
            degreeSymbol = "°" + getContext().getString(R.string.C);
            temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            tempUnitSymbol.setText(degreeSymbol);

            degreeSymbol = "°";
        }
        showMinMax();

        // The wind force uses the raw mph value cut to an int, e.g. 30.9 mph becomes 30 and maps
        // to force 6.
        final int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        // Beaufort scale
        windForceText.setText(windSpeedToBeaufort((int) currently.getWindSpeed()) + getContext().getString(R.string.beaufort));
        // Wind unit preference: 0 (default) km/h, 1 mph, any other value m/s, all converted from
        // mph and rounded.
        if (windSpeedUnit == 0) {
            windSpeedText.setText("" + Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + getContext().getString(R.string.distance_km));
            windSpeedSubText.setText("" + Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + getContext().getString(R.string.distance_km));
        } else if (windSpeedUnit == 1) {
            windSpeedText.setText("" + Math.round(currently.getWindSpeed()) + getContext().getString(R.string.MPH));
            windSpeedSubText.setText("" + Math.round(currently.getWindSpeed()) + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))) + getContext().getString(R.string.distance_mpers));
            windSpeedSubText.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))) + getContext().getString(R.string.distance_mpers));
        }

        // Cloud cover and humidity arrive as fractions, e.g. 0.82 shows as "82%".
        cloudCoverSubText.setText("" + Math.round(currently.getCloudCover() * 100) + "%");
        humidityText.setText("" + Math.round(currently.getHumidity() * 100) + "%");

        // Pressure comes from today's daily entry: 0 mmHg, 1 hPa (default, shown as stored), 2
        // atm, 3 mbar; any other value leaves the previous text.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", getContext(), 1);

        if (pressureUnit == 0) { // mmHg
            pressureSubText.setText(WeatherUtils.toMmHg(today.getPressure()) + getContext().getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) { // hPa
            pressureSubText.setText(today.getPressure() + getContext().getString(R.string.hpa_str));
        } else if (pressureUnit == 2) { // atm
            pressureSubText.setText(WeatherUtils.toAtm(today.getPressure()) + getContext().getString(R.string.atm_str));
        } else if (pressureUnit == 3) { // mbar
            pressureSubText.setText(WeatherUtils.toMbar(today.getPressure()) + getContext().getString(R.string.mbar_str));
        }

        if (isFahrenheit()) {
            windChillSubText.setText("" + Math.round(currently.getApparentTemperature()));
        } else {
            windChillSubText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
        }


        // 0 (default) shows millimetres converted from inches, with up to six decimals and no
        // trailing zeros; any other value shows inches with four decimals.
        int precipUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);

        if (precipUnit == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            precipSubText.setText(String.valueOf(df.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + getContext().getString(R.string.mm_str)));
        } else {
            precipSubText.setText(String.format("%.4f", currently.getPrecipIntensity()) + getContext().getString(R.string.inch_str));
        }


        // The probability is a fraction, e.g. 0.35 shows as "35%".
        chanceOfRainText.setText(Math.round(currently.getPrecipProbability() * 100) + "%");

        uvIndexSubText.setText("" + currently.getUvIndex());

        try {
            if (currently.getPrecipType() != null) {
                if (currently.getPrecipType().toLowerCase().equals("snow")) {
                }
            }
        } catch (Exception ex) {
        }

        // The lists and charts read hourlyList, dailyList and timezoneOffset, so they must run
        // after those fields are set above.
        setupHourlyList();
        setupDailyList();
        windDirectionText.setText(WeatherUtils.getWindDescription(currently.getWindBearing(), getContext()));
        windFromText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
        WeatherUtils.getWindDirection(currently.getWindBearing(), getContext());
        precipIcon.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));

        mainActivity.setBackgroundIndex(WeatherUtils.getBackgroundImage(currently.getIcon()));

        // setOnTouchListener keeps only one listener, so the second one below, which passes true,
        // is the one in effect; each call of updateUI also adds another scroll listener with the
        // same top-only refresh rule as in initViews.
        scrollWeather.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        scrollWeather.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        scrollWeather.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                if (scrollWeather.getScrollY() == 0)
                    swipeRefresh.setEnabled(true);
                else
                    swipeRefresh.setEnabled(false);

            }
        });

        // Sun position as percent of the time between sunrise and sunset
        DataDay today = dailyList.get(0);
        // Times are in seconds; e.g. sunrise 21,600, sunset 64,800 and now 43,200 give a span of
        // 43,200 and (21,600 × 100) / 43,200 = 50. A zero span yields 0 instead of dividing.
        int totalTime = (int) (today.getSunsetTime() - today.getSunriseTime());
        long currentTime = weatherEntity.getCurrently().getTime();
        int sunPercent = 0;
        if (totalTime != 0) {
            sunPercent = (int) (((currentTime - today.getSunriseTime()) * 100) / totalTime);
        } else {
            sunPercent = 0;
        }
        sunProgress.setMax(100);
        // Before sunrise the raw value is negative and after sunset above 100, so it is clamped to
        // 0..100.
        if ((sunPercent >= 0) && (sunPercent <= 100)) {
            sunProgress.setProgress(sunPercent);
        } else {
            if (sunPercent > 100) {
                sunProgress.setProgress(100);
            }
            if (sunPercent < 0) {
                sunProgress.setProgress(0);
            }
        }

        // The radar loads at most once per page. It is skipped on pages with pageIndex 4 or more,
        // while a load is running, and after a page has finished. It is also skipped when
        // radarDisabled was set on API 19. A timed-out load clears both flags, so a later call
        // here can try again.
        if(pageIndex < 4 && !radarPageFinished && !radarLoading) {
            try {
                if(radarDisabled == false) {
                    loadRadarWebView();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The propeller speed comes from the same truncated mph value as the wind force.
        startWindPropellerAnimation((int) weatherEntity.getCurrently().getWindSpeed());

        // The "key_auto_change_bg" preference, default true, chooses between a background picked
        // from the current icon and a transparent one.
        PreferenceHelper pref = new PreferenceHelper();
        if (pref.getBooleanSPR("key_auto_change_bg", getContext(), true)) {
            updateBackgroundFromIcon();
        } else {
            clearBackground();
        }
        // The right drawer's list is refreshed last, after all of this page's views show the new
        // entity.
        NaviDrawerFragmentRight.getInstance().updateList();

    }


    @Override
    public void onResume() {
        super.onResume();
        // The radar WebView is resumed and paused together with the fragment while it exists.
        if (radarWebView != null) {
            radarWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (radarWebView != null) {
            radarWebView.onPause();
        }
        super.onPause();
    }

    /**
     * The current radar view or null; each load creates a new one, and the timeout task clears it.
     */
    WebView radarWebView;
    private boolean radarDisabled = false;
    /**
     * Builds a fresh WebView in the radar container and loads the radar page for the entity's
     * coordinates, with the overlay taken from the radar type preference. Without a network or
     * before any entity it does nothing. The coordinates are stored as strings, so text that
     * doesn't parse throws; updateUI and setUserVisibleHint catch that.
     */
    public void loadRadarWebView() {
        if(!UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        if(weatherEntity == null) {
            return;
        }
        double latitude = Double.parseDouble(weatherEntity.getLatitude());
        final double longitude = Double.parseDouble(weatherEntity.getLongitude());

        // The first call remembers the position
        if(radarCoords == null) {
            radarCoords = latitude + "," + longitude;
        }
        // The flag is raised before the view is built, so a second call through updateUI or
        // setUserVisibleHint is turned away while this one runs.
        radarLoading = true;
        radarWebView = null;
        radarWebView = new WebView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        radarWebView.setLayoutParams(layoutParams);
        // Any earlier view is removed so the container holds only the new map.
        radarWebContainer.removeAllViews();
        radarWebContainer.addView(radarWebView);

        WeatherUtils.getLanguage(getContext());
        String radarHomeType = PreferenceHelper.getRadarHomeScreenType(getContext()).toLowerCase();
        String radarOverlay = RadarUtils.overlayParam(radarHomeType);
        String radarColor = RadarUtils.overlayUrlParam(getContext(), radarHomeType);
        String url = "http://maps.example/en/radar-mobile?lat=" + latitude + "&lng=" + longitude + "&overlay=" + radarOverlay + radarColor;

        //show fake image
        fakeRadarImage.setVisibility(View.VISIBLE);

        // The timeout is armed before loading starts; if onPageFinished has not cancelled it
        // within 15 seconds, radarTimeoutTask tears the view down and keeps the placeholder.
        scheduleRadarTimeout();

        radarWebView.getSettings().setJavaScriptEnabled(true);
        radarWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        radarWebView.loadUrl(url);
        radarWebView.getSettings().setBuiltInZoomControls(true);
        radarWebView.getSettings().setSupportZoom(true);
        radarWebView.getSettings().setAllowContentAccess(true);

        radarWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                DebugLog.loge(progress + "%");
            }
        });

        radarWebView.setWebViewClient(new WebViewClient() {
            // Override the onPageStarted to show the progress bar when the page is loading
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view,url,favicon);
                radarProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Finishing cancels the timeout and marks the page done, which blocks every later
                // guarded load for this fragment until onDestroy; the placeholder image and
                // spinner are hidden.
                super.onPageFinished(view, url);
                if(radarHandler == null) {
                    radarHandler = new Handler();
                }
                radarHandler.removeCallbacks(radarTimeoutTask);
                radarPageFinished = true;
                radarLoading = false;
                fakeRadarImage.setVisibility(View.GONE);
                if(radarProgress != null) {
                    radarProgress.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * removeCallbacks runs first, so at most one timeout is pending and each new load starts a
     * full 15-second window.
     */
    private void scheduleRadarTimeout() {
        if(radarHandler == null) {
            radarHandler = new Handler();
        }
        radarHandler.removeCallbacks(radarTimeoutTask);
        radarHandler.postDelayed(radarTimeoutTask, 15000L);
    }

    private LineChart precipChart;

    /**
     * Builds one bar per day from the rounded low and high in the shown unit; each bar's length is
     * the day's range and all bars share the widest range as their maximum. E.g. days of 50–72 °F
     * and 60–70 °F give progress 22 and 10, both with progressMax 22. No entity or no days leaves
     * the chart untouched.
     */
    public void updateDailyBarChart() {

        if (weatherEntity == null || weatherEntity.getDaily() == null || weatherEntity.getDaily().getData().isEmpty()) {
            return;
        }
        ArrayList<BarChartItem> barChartItems = new ArrayList<>();

        double lowTemp, highTemp;
        int progress = 0, maxProgress = 0;
        for (DataDay dataDay : weatherEntity.getDaily().getData()) {
            lowTemp = Math.round(dataDay.getTemperatureMin());
            highTemp = Math.round(dataDay.getTemperatureMax());
            if (!isFahrenheit()) {
                // In Celsius the raw Fahrenheit values are converted before rounding, replacing
                // the values just set.
                lowTemp = Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()));
                highTemp = Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()));
            }

            progress = (int) Math.abs(highTemp - lowTemp);
            if (maxProgress < progress) {
                maxProgress = progress;
            }
            barChartItems.add(new BarChartItem(progress, (int) lowTemp, (int) highTemp));
        }
        // A second pass is needed because the widest range is only known after the whole list has
        // been seen.
        for (int i = 0; i < barChartItems.size(); i++) {
            barChartItems.get(i).progressMax = maxProgress;
        }
        setupDailyChart(barChartItems);
    }

    public void setupDailyChart(ArrayList<BarChartItem> barChartItems) {
        BarChartAdapter adapter = new BarChartAdapter(getContext(), barChartItems);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dailyChartRecycler.setLayoutManager(layoutManager);
        dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyChartRecycler.setAdapter(adapter);
        // On API 24 and up the chart gets a minimum width of 56 dp per day, e.g. 8 days need 448
        // dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dailyChartRecycler.setMinimumWidth(dailyList.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    /**
     * Rounds each hour's temperature in the shown unit and hands the list, in hour order, to the
     * hourly chart.
     */
    public void updateHourlyTemperatures(ArrayList<DataHour> hours) {
        ArrayList<Integer> temps = new ArrayList<>();
        for (DataHour h : hours) {
            int t = (int) Math.round(h.getTemperature());
            if (!isFahrenheit()) {
                t = (int) Math.round(WeatherUtils.fahrenheitToCelsius(h.getTemperature()));
            }
            temps.add(t);
        }

        setupHourlyChart(temps);

    }

    /**
     * Pads the Y range around the data, 2 above the highest and 5 below the lowest, e.g. 12, 18
     * and 15 give an axis from 7 to 20; an empty list leaves the axis as is. The copy is sorted so
     * the caller's list, which is the chart order, stays unchanged.
     */
    private void setChartAxisRange(ArrayList<Integer> temps, YAxis axis) {
        ArrayList<Integer> sorted = new ArrayList<>(temps);

        Collections.sort(sorted);
        if (sorted.isEmpty()) {
            return;
        }
        int max = sorted.get(sorted.size() - 1);
        int min = sorted.get(0);
        axis.setAxisMaximum(max + 2);
        axis.setAxisMinimum(min - 5);
    }


    /**
     * Sets up a static chart with touch, drag, zoom, legend and both axes off, so only the line,
     * its fill and the value labels show; a missing chart or empty list does nothing.
     */
    public void setupHourlyChart(ArrayList<Integer> temps) {
        if (hourlyChart == null) {
            return;
        }
        if (temps.isEmpty()) {
            return;
        }
        updateHourlyChartMargins();
        hourlyChart.getDescription().setEnabled(false);
        hourlyChart.setDragEnabled(false);
        hourlyChart.setScaleEnabled(false);
        hourlyChart.setPinchZoom(false);
        hourlyChart.setTouchEnabled(false);
        hourlyChart.setDrawGridBackground(false);
        hourlyChart.setDragDecelerationEnabled(false);

        // In RTL layouts the values are reversed, e.g. [10, 12, 15] becomes [15, 12, 10], so the
        // first hour is drawn at the right end.
        if (isRtl()) {
            ArrayList<Integer> reversed = new ArrayList<>();
            for (int i = temps.size() - 1; i >= 0; i--) {
                reversed.add(temps.get(i));
            }
            updateHourlyChartData(reversed);
        } else {
            updateHourlyChartData(temps);
        }
        hourlyChart.getLegend().setEnabled(false);
        XAxis x = hourlyChart.getXAxis();

        x.setDrawGridLines(false);
        x.setDrawAxisLine(false);
        x.setTextColor(Color.TRANSPARENT);
        hourlyChart.getXAxis().setEnabled(false);
    }


    /**
     * When the chart already has a data set only its values are replaced, which keeps the styling;
     * the first call creates and styles the set.
     */
    public void updateHourlyChartData(ArrayList<Integer> temps) {
        YAxis leftAxis = hourlyChart.getAxisLeft();
        setChartAxisRange(temps, leftAxis);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);

        hourlyChart.getAxisRight().setEnabled(false);

        ArrayList<Entry> values = new ArrayList<>();
        for (int i = 0; i < temps.size(); i++) {
            values.add(new Entry(i, temps.get(i), null));
        }

        if (hourlyChart.getData() != null && hourlyChart.getData().getDataSetCount() > 0) {
            ((LineDataSet) hourlyChart.getData().getDataSetByIndex(0)).setValues(values);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            LineDataSet set1;
            set1 = new LineDataSet(values, "");
            set1.setDrawCircles(false);
            set1.setDrawFilled(true);
            set1.setColor(Color.parseColor("#ead709"));
            set1.setLineWidth(2f);
            set1.setValueTextSize(14f);
            set1.setValueTextColor(Color.WHITE);
            set1.setValueFormatter(new UnitValueFormatter(getContext(), "ᵒ"));

            // Gradient drawable fills need API 18; older versions get a plain white fill.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                set1.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
            } else {
                set1.setFillColor(Color.WHITE);
            }
            // create a data object with the datasets
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            LineData data = new LineData(dataSets);
            data.setHighlightEnabled(false);

            // set data
            hourlyChart.setData(data);
        }
        hourlyChart.invalidate();
    }

    /**
     * Reads the layout direction from the current configuration, so it follows the locale's
     * writing direction.
     */
    public boolean isRtl() {
        return getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Shows the first 25 hours in the hour list and both hourly charts; with fewer than 25 entries
     * the get call throws, the catch logs it, and the list, charts and widths keep their previous
     * state.
     */
    public void setupHourlyList() {
    /* Setup hour grid. */
        try {

            ArrayList<DataHour> list = new ArrayList<>();
            for (int i = 0; i < 25; i++) {
                list.add(hourlyList.get(i));
            }
            // The adapter gets this fragment twice, as click and as touch listener, plus the
            // offset, the unit and the clock format so it can format each cell itself.
            hourlyAdapter = new HourlyRainChanceAdapter(getContext(), list, timezoneOffset, isFahrenheit(), isTwelveHourFormat(), this, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourRecycler.setLayoutManager(layoutManager);
            hourRecycler.setItemAnimator(new DefaultItemAnimator());
            hourRecycler.setAdapter(hourlyAdapter);
            updateHourlyTemperatures(list);
            setupPrecipitationChart(list);

            // On API 24 and up the list gets a minimum width per hour, e.g. 25 × 60 dp = 1500 dp
            // with the 12-hour clock, and the precipitation chart 40 or 30 dp per hour, which
            // overrides the width set in setupPrecipitationChart.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if(isTwelveHourFormat()) {
                    hourRecycler.setMinimumWidth(list.size() * UtilsLib.convertDPtoPixel(getContext(), 60));
                    precipChart.setMinimumWidth(list.size() * UtilsLib.convertDPtoPixel(getContext(), 40));
                } else {
                    hourRecycler.setMinimumWidth(list.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
                    precipChart.setMinimumWidth(list.size() * UtilsLib.convertDPtoPixel(getContext(), 30));
                }

            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }

        try {
            final HorizontalScrollView hv = rootView.findViewById(R.id.scroll_view24_hour);
            // In RTL the lists start at the right edge, so 100 ms later the scroll view is sent to
            // its right end; errors there are ignored.
            if (isRtl()) {
                hv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            hv.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception ex) {
                        }
                    }
                }, 100);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Fills the day list from dailyList, giving the adapter the zone name for its dates, then
     * rebuilds the range bar chart; any failure is logged and the scroll step still runs.
     */
    public void setupDailyList() {
        /* Setup day grid. */

        try {
            dailyAdapter = new DailyForecastAdapter(getContext(), dailyList, timezone, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dayRecycler.setLayoutManager(layoutManager);
            dayRecycler.setItemAnimator(new DefaultItemAnimator());
            dayRecycler.setAdapter(dailyAdapter);
            updateDailyBarChart();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dayRecycler.setMinimumWidth(dailyList.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        try {
            final HorizontalScrollView hv = rootView.findViewById(R.id.scroll_view7_day);
            if (isRtl()) {
                hv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            hv.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception ex) {
                        }
                    }
                }, 100);

            }
        } catch (Exception ex) {
        }
    }

    /**
     * Redraws every temperature in the unit now chosen and then rebuilds min/max and both lists;
     * before updateUI has run it works on the default Currently and DataDay objects set at field
     * declaration.
     */
    @Override
    public void refreshTemperatureUnits() {    /* Detect temperature units. */
        super.refreshTemperatureUnits();
        if (isFahrenheit()) {
            windChillSubText.setText("" + Math.round(currently.getApparentTemperature()));
            temperatureText.setText("" + Math.round(currently.getTemperature()));
            tempUnitSymbol.setText("°" + getContext().getString(R.string.F));
        } else {
            tempUnitSymbol.setText("°" + getContext().getString(R.string.C));
            windChillSubText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
            // In Celsius, values from 1 to 9 get a leading zero, e.g. 5 shows as "05", while 0,
            // negatives and 10 or more are shown plain; updateUI itself adds no zero.
            boolean isLowDegree = (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10) & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0);
            if (isLowDegree) {
                temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            } else {
                temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            }
        }
        showMinMax();
        setupHourlyList();
        setupDailyList();
    }

    /**
     * Today's min and max in the chosen unit, at the top and in the "min ~ max" line.
     */
    private void showMinMax() {
        // degreeSymbol is the bare degree sign here, so the line reads e.g. "18° ~ 27°".
        if (isFahrenheit()) {
            minTempTop.setText(Math.round(today.getTemperatureMin()) + degreeSymbol);
            maxTempTop.setText(Math.round(today.getTemperatureMax()) + degreeSymbol);
            minMaxTempText.setText(Math.round(today.getTemperatureMin()) + degreeSymbol + " ~ " + Math.round(today.getTemperatureMax()) + degreeSymbol);
        } else {
            minTempTop.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + degreeSymbol);
            maxTempTop.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + degreeSymbol);
            minMaxTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + degreeSymbol + " ~ " + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + degreeSymbol);
        }
    }

    /**
     * Today's sunrise and sunset in the page's zone, in the chosen 12 h or 24 h form.
     */
    private void showSunTimes() {
        String sunriseValue = "";
        String sunsetValue = "";

        // Both times use the page's offset, so they show the location's local time rather than the
        // device's.
        if (!isTwelveHourFormat()) {
            // 24h
            sunriseValue = DateTimeUtils.formatTime(today.getSunriseTime() * 1000L, timezoneOffset, "HH:mm");
            sunsetValue = DateTimeUtils.formatTime(today.getSunsetTime() * 1000L, timezoneOffset, "HH:mm");
            sunriseTop.setText(sunriseValue);
            sunsetTop.setText(sunsetValue);
        } else {
            // Only the sunrise text has dots removed from its marker; both texts are upper-cased.
            sunriseValue = DateTimeUtils.formatTime(today.getSunriseTime() * 1000L, timezoneOffset, "hh:mm a").replaceAll("\\.", "");
            sunsetValue = DateTimeUtils.formatTime(today.getSunsetTime() * 1000L, timezoneOffset, "hh:mm a");
            sunriseTop.setText(sunriseValue.toUpperCase());
            sunsetTop.setText(sunsetValue.toUpperCase());
        }
    }

    /**
     * Re-reads the precipitation and wind unit preferences and rewrites those texts from the
     * current conditions; unlike updateUI, the inch branch prints the raw double rather than four
     * decimals.
     */
    @Override
    public void refreshWindAndPrecipUnits() {
        /* Detect wind and precipitation units. */

        super.refreshWindAndPrecipUnits();
        int precipUnit = PreferenceHelper.getIntSPR("key_precipitation_unit",
                getContext(), 0);

        if (precipUnit == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            precipSubText.setText(String.valueOf(df.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + getContext().getString(R.string.mm_str)));
        } else {
            precipSubText.setText(currently.getPrecipIntensity() + getContext().getString(R.string.inch_str));
        }

        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (windSpeedUnit == 0) {
            windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + getContext().getString(R.string.distance_km));
            windSpeedSubText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + getContext().getString(R.string.distance_km));
        } else if (windSpeedUnit==1) {
            windSpeedText.setText(Math.round(currently.getWindSpeed()) + getContext().getString(R.string.MPH));
            windSpeedSubText.setText(Math.round(currently.getWindSpeed()) + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))) + getContext().getString(R.string.distance_mpers));
            windSpeedSubText.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))) + getContext().getString(R.string.distance_mpers));
        }
    }

    @Override
    public void refreshTimeAndLists() {
        // timezone stays null until updateUI has run, so before then nothing is redrawn.
        super.refreshTimeAndLists();
        if (timezone != null) {
            showSunTimes();
            updateTimeLabel();
            setupHourlyList();
        }
    }

    /**
     * Stops the loading message and spinner for any error; for weather requests it also clears the
     * fetcher's busy flag, lets the location be picked again and shows the message when it isn't
     * empty. Error code -101 keeps the current background, any other code sets the default one.
     */
    @Override
    public void onError(RequestType type, int errorCode, String message) {
        WeatherUtils.hideLoading();
        swipeRefresh.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + this.address.getFormatted_address());
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequest.setRequesting(false);
            mainActivity.setLocationClickable(true);
            if (errorCode != -101) {
                mainActivity.setBackgroundIndex(R.drawable.bg1);
            }
            swipeRefresh.setRefreshing(false);
            if (!message.isEmpty()) {
                showErrorMessage(message);
            }
        }
        super.onError(type, errorCode, message);
    }

    /**
     * After the base class handles a network failure, the default background is set and the
     * spinner stops.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mainActivity.setBackgroundIndex(R.drawable.bg1);
        swipeRefresh.setRefreshing(false);
    }

    private TextView sunriseTop, sunsetTop;
    private TextView minTempTop;
    private TextView maxTempTop;
    private TextView tempUnitSymbol;
    private CircularSeekBar sunProgress;
    private TextView minMaxTempText;
    private TextView summarySubText;
    private TextView chanceOfRainText;
    private TextView cloudCoverSubText;
    private TextView windChillSubText;
    private TextView pressureSubText;
    private TextView precipSubText;
    private TextView aqiText;
    private TextView aqiSignText;
    private TextView aqiSummaryText;
    private TextView uvIndexSubText;
    private TextView windFromText;
    private TextView windSpeedSubText;
    private TextView windForceText;
    private ImageView windPropellerImage;
    private ImageView windPropellerSubImage;
    private LinearLayout detailLayout;
    private LinearLayout backgroundLayout;
    private TextView currentTimeTop;

    private LinearLayout todayLayout;

    /**
     * The four radar views open the radar screen only when the host is MainActivity; the two
     * "more" links pass the stored hour or day list with the zone, offset and address name to a
     * new fragment after locking the left drawer closed; the detail layout opens the dialog. Other
     * ids, such as the two recyclers registered in initViews, do nothing.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_radar_address:
            case R.id.ll_bg_map:
            case R.id.tv_overlay_web_radar:
            case R.id.tv_radar:

                if (!(getContext() instanceof MainActivity)) {
                    return;
                }

                ((MainActivity) getContext()).openRadarForCurrentPage();

                break;
            case R.id.llMoreHour:
                // An empty list, as before any data arrives, leaves the tap without effect.
                if (hourlyList.size() != 0) {
                    mainActivity.radarFragment = new RadarFragment();

                    /*Send hourly data to radar fragment*/
                    Bundle bundleRadar = new Bundle();
                    bundleRadar.putSerializable("KEY_HOURLY", hourlyList);
                    bundleRadar.putString("KEY_TIMEZONE", timezone);
                    bundleRadar.putInt("KEY_OFFSET", timezoneOffset);
                    bundleRadar.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.radarFragment.setArguments(bundleRadar);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.radarFragment, true);
                }
                break;
            case R.id.llMoreDay:
                if (dailyList.size() != 0) {
                    mainActivity.forecastFragment = new ForecastFragment();
                    /*Send daily data to forecast fragment*/
                    Bundle bundleDay = new Bundle();
                    // The day screen also gets the whole entity and address here, which the day
                    // path in onItemClick does not pass.
                    bundleDay.putSerializable("KEY_DAY", dailyList);
                    bundleDay.putString("KEY_TIMEZONE", timezone);
                    bundleDay.putInt("KEY_OFFSET", timezoneOffset);
                    bundleDay.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    bundleDay.putSerializable("key_weather_entity", weatherEntity);
                    bundleDay.putSerializable("key_address", address);
                    mainActivity.forecastFragment.setArguments(bundleDay);
                    mainActivity.forecastFragment.setArguments(bundleDay);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.forecastFragment, true);
                }
                break;
            case R.id.llMoreDetail:
                showWeatherDetailDialog();
                break;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Taps on an hour or day cell from the adapters open the same screens as the "more" links, but
     * without the empty-list check, and the day screen gets only the list, zone, offset and name.
     */
    @Override
    public void onItemClick(View view, boolean isDailyView) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.ll_day:
                mainActivity.forecastFragment = new ForecastFragment();

                /*Send daily data to forecast fragment*/
                Bundle bundleDay = new Bundle();
                bundleDay.putSerializable("KEY_DAY", dailyList);
                bundleDay.putString("KEY_TIMEZONE", timezone);
                bundleDay.putInt("KEY_OFFSET", timezoneOffset);
                bundleDay.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.forecastFragment.setArguments(bundleDay);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.forecastFragment, true);
                break;
            case R.id.ll_hour:
                mainActivity.radarFragment = new RadarFragment();

                /*Send hourly data to radar fragment*/
                Bundle bundleRadar = new Bundle();
                bundleRadar.putSerializable("KEY_HOURLY", hourlyList);
                bundleRadar.putString("KEY_TIMEZONE", timezone);
                bundleRadar.putInt("KEY_OFFSET", timezoneOffset);
                bundleRadar.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.radarFragment.setArguments(bundleRadar);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.radarFragment, true);
                break;
        }

    }

    /**
     * A tap on a day row opens the fragment built by SettingsFragment.newInstance for that day's
     * time at this address; without an entity nothing happens, and an out-of-range index or
     * missing geometry is caught and logged.
     */
    @Override
    public void onItemClick(View view, int index, boolean isDailyView) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.rl_day_of_week:
                try {
                    if (weatherEntity != null) {
                        String addressName = address.getFormatted_address();
                        double latitude, longitude;
                        latitude = address.getGeometry().getLocation().getLat();
                        longitude = address.getGeometry().getLocation().getLng();
                        long time = weatherEntity.getDaily().getData().get(index).getTime();
                        mainActivity.settingsFragment = SettingsFragment.newInstance(addressName, timezone, latitude, longitude, time);
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        mainActivity.showFragment(mainActivity.settingsFragment, true);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                break;
        }
    }

    /**
     * Touching an hour or day cell stops the activity's pager from intercepting the gesture, so a
     * horizontal drag scrolls the list instead of turning the page.
     */
    @Override
    public void onItemTouch(View view, int index) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.ll_day:
                mainActivity.getPager().requestDisallowInterceptTouchEvent(true);
                break;
            case R.id.ll_hour:
                mainActivity.getPager().requestDisallowInterceptTouchEvent(true);
                break;
        }
    }

    /**
     * The WebView is only torn down when a load is running or has finished; the flags are cleared
     * either way, exceptions are printed and super still runs.
     */
    @Override
    public void onDestroy() {
        try {
            if(radarWebView != null) {
                if (radarLoading || radarPageFinished) {
                    radarWebView.stopLoading();
                    radarWebView.clearCache(true);
                    radarWebView.destroy();
                }
            }
            destroyed = true;
            radarLoading = false;
            radarPageFinished = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Shows the current wall-clock time in the page's zone; in 12-hour form the am/pm marker has
     * its dots removed and is upper-cased, e.g. "08:15 PM". Any error is ignored and the label
     * keeps its text.
     */
    @Override
    public void updateTimeLabel() {

        try {
            if (!isTwelveHourFormat()) {
                currentTimeTop.setText(DateTimeUtils.formatNow(timezoneOffset, "HH:mm"));
            } else {
                String amString = DateTimeUtils.formatNow(timezoneOffset, "a");
                amString = amString.replaceAll("\\.", "");
                currentTimeTop.setText(DateTimeUtils.formatNow(timezoneOffset, "hh:mm") + " " + amString.toUpperCase());
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Picks the background from the current icon, falling back to transparent when there is no
     * icon.
     */
    public void updateBackgroundFromIcon() {
        if (currently != null && currently.getIcon() != null) {
            int bgId = getBackgroundForIcon(currently.getIcon());
            backgroundLayout.setBackgroundResource(bgId);
        } else {
            backgroundLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void clearBackground() {
        backgroundLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    private boolean pageVisible = false;
    private boolean pageHidden = false;
    private boolean userVisibleSeen = false;

    /**
     * When the page becomes visible while resumed it may start the radar under the same guards as
     * updateUI; a visible hint before resume only marks the page hidden, and a later hidden hint
     * clears both visibility flags.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            pageVisible = true;
            pageHidden = false;
            userVisibleSeen = true;
            if(pageIndex < 4 && !radarPageFinished && !radarLoading) {
                try {
                    if(radarDisabled == false) {
                        loadRadarWebView();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (isVisibleToUser) {
            pageVisible = false;
            pageHidden = true;
            userVisibleSeen = true;
        } else if (!isVisibleToUser && userVisibleSeen) {
            pageHidden = false;
            pageVisible = false;
        }


    }

    /**
     * Draws each hour's precipitation probability as a 0..100 percent line with time labels; each
     * entry's X value is its list index, which the label formatter uses to find the hour. A
     * missing chart does nothing.
     */
    private void setupPrecipitationChart(final ArrayList<DataHour> hours) {

        if (precipChart == null) {
            return;
        }

        precipChart.getDescription().setEnabled(false);

        precipChart.setDragEnabled(false);
        precipChart.setScaleEnabled(false);
        precipChart.setPinchZoom(false);
        precipChart.setTouchEnabled(false);
        precipChart.setDrawGridBackground(false);
        precipChart.setDragDecelerationEnabled(false);

        precipChart.getLegend().setEnabled(false);


        XAxis xAxis = precipChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setTextColor(Color.RED);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawLabels(true);
        xAxis.setEnabled(true);
        xAxis.setGranularityEnabled(true);
        xAxis.setGranularity(1f);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(7f);

        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The float axis value is cast back to a list index, and granularity 1 keeps
                // labels on whole entries; 12-hour labels lose their dots and are upper-cased.
                if (!isTwelveHourFormat()) { // 24h clock
                    return DateTimeUtils.formatTime((hours.get((int) value).getTime()) * 1000L, timezoneOffset, "HH:mm").toUpperCase();
                } else {
                    return DateTimeUtils.formatTime((hours.get((int) value).getTime()) * 1000L, timezoneOffset, "hh:mma").replaceAll("\\.", "").toUpperCase();
                }
            }
        });
        YAxis leftAxis = precipChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(true);
        // The Y axis is fixed to 0..100 so every page shows probabilities on the same scale.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(100f);
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setGranularity(2f);

        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return new DecimalFormat("#").format(value) + "%";
            }
        });

        precipChart.getXAxis().setEnabled(true);
        precipChart.getAxisRight().setEnabled(false);

        // Each hour gets 30 dp, e.g. 25 hours need 750 dp; setupHourlyList may widen this
        // afterwards.
        precipChart.setMinimumWidth(hours.size() * UtilsLib.convertDPtoPixel(getContext(), 30));

        ArrayList<Entry> values = new ArrayList<>();
        for (int i = 0; i < hours.size(); i++) {
            // Probability fractions become percent, e.g. 0.35 gives 35.
            values.add(new Entry(i, ((float) hours.get(i).getPrecipProbability()) * 100, null));
        }

        // As in the hourly chart, an existing data set only gets new values and keeps its styling.
        if (precipChart.getData() != null && precipChart.getData().getDataSetCount() > 0) {
            ((LineDataSet) precipChart.getData().getDataSetByIndex(0)).setValues(values);
            precipChart.getData().notifyDataChanged();
            precipChart.notifyDataSetChanged();
        } else {
            LineDataSet set1;
            set1 = new LineDataSet(values, "");
            set1.setDrawCircles(false);
            set1.setDrawFilled(true);
            set1.setColor(Color.parseColor("#ead709"));
            set1.setLineWidth(1f);
            set1.setValueTextSize(7f);
            set1.setValueTextColor(Color.WHITE);
            set1.setValueFormatter(new UnitValueFormatter(getContext(), "%"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                set1.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
            } else {
                set1.setFillColor(Color.WHITE);
            }
            // create a data object with the datasets
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            LineData data = new LineData(dataSets);
            data.setHighlightEnabled(false);

            // set data
            precipChart.setData(data);

        }
        precipChart.invalidate();

    }

    /**
     * Spins both propeller images at a speed set by the wind: each half turn takes
     * windSpeedToAnimationSeconds seconds, e.g. 30 mph gives 7, so 7000 ms per 180° repeated
     * forever at constant speed through the linear interpolator.
     */
    private void startWindPropellerAnimation(int windSpeed) {
        int animationTime = windSpeedToAnimationSeconds(windSpeed);

        int width = measureWidth(windPropellerImage);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A negative bottom margin of half the natural width lets the next view overlap the
        // image's lower half, e.g. an 80 px wide image gets -40 px.
        layoutParams.setMargins(0, 0, 0, -width / 2);
        windPropellerImage.setLayoutParams(layoutParams);

        int widthSub = measureWidth(windPropellerSubImage);

        LinearLayout.LayoutParams layoutParamsSub = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsSub.setMargins(0, 0, 0, -widthSub / 2);
        windPropellerSubImage.setLayoutParams(layoutParamsSub);

        RotateAnimation rotate = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(animationTime * 1000);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(RotateAnimation.INFINITE);

        RotateAnimation rotateSub = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateSub.setDuration(animationTime * 1000);
        rotateSub.setInterpolator(new LinearInterpolator());
        rotateSub.setRepeatCount(RotateAnimation.INFINITE);

        windPropellerImage.startAnimation(rotate);
        windPropellerSubImage.startAnimation(rotateSub);
    }

    /**
     * Measures with UNSPECIFIED specs, which gives the natural width even before the view has been
     * laid out.
     */
    private int measureWidth(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }

    /**
     * Builds a new dialog on each call from currently and today, using the same unit preferences
     * as the page, and closes it on an outside touch. The sun times read the entity inside a try,
     * so a missing entity or empty daily list only leaves those two fields blank.
     */
    private void showWeatherDetailDialog() {
        final Dialog dialog = new Dialog(mainActivity);
        dialog.setContentView(R.layout.dialog_weather_detail);
        dialog.setCanceledOnTouchOutside(true);
        TextView tvDate = dialog.findViewById(R.id.tv_date);
        TextView tvMinMax = dialog.findViewById(R.id.tv_min_max_temp);
        ImageView imgWeather = dialog.findViewById(R.id.img_weather_icon);
        TextView tvSummary = dialog.findViewById(R.id.tv_weather_summary);
        TextView tvHumidity = dialog.findViewById(R.id.tv_humidity);
        TextView tvPrecipitation = dialog.findViewById(R.id.tv_precipitation);
        TextView tvChanceRain = dialog.findViewById(R.id.tv_chance_of_rain);
        TextView tvWindChill = dialog.findViewById(R.id.tv_wind_chill);
        TextView tvDewPoint = dialog.findViewById(R.id.tv_dew_point);
        TextView tvCloudCover = dialog.findViewById(R.id.tv_cloud_cover);
        TextView tvUvIndex = dialog.findViewById(R.id.tv_uv_index);
        //wind & pressure
        TextView tvWindSpeed = dialog.findViewById(R.id.tv_wind_speed);
        TextView tvPressure = dialog.findViewById(R.id.tv_pressure);
        TextView tvWindDirection = dialog.findViewById(R.id.tv_wind_direction);
        //sunrise
        TextView tvSunSet = dialog.findViewById(R.id.tv_sunset);
        TextView tvSunRise = dialog.findViewById(R.id.tv_sunrise);

        // set result value
        tvDate.setText("" + DateTimeUtils.formatLocalized(currently.getTime() * 1000L, timezoneOffset, "EEE", getContext()) + ", " + DateTimeUtils.formatLocalized(currently.getTime() * 1000L, timezoneOffset, "dd MMM YYYY", getContext()));
        imgWeather.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));
        tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));
        tvHumidity.setText("" + Math.round(currently.getHumidity() * 100) + "%");
        tvChanceRain.setText(Math.round(currently.getPrecipProbability() * 100) + "%");
        tvCloudCover.setText("" + Math.round(currently.getCloudCover() * 100) + "%");
        tvUvIndex.setText("" + currently.getUvIndex());
        tvWindDirection.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
        int precipUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);
        if (precipUnit == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            tvPrecipitation.setText(String.valueOf(df.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + getContext().getString(R.string.mm_str)));
        } else {
            tvPrecipitation.setText(String.format("%.4f", currently.getPrecipIntensity()) + getContext().getString(R.string.inch_str));
        }
        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (windSpeedUnit == 0) {
            tvWindSpeed.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + getContext().getString(R.string.distance_km));
        } else if (windSpeedUnit==1) {
            tvWindSpeed.setText(Math.round(currently.getWindSpeed()) + getContext().getString(R.string.MPH));
        } else {
            tvWindSpeed.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))) + getContext().getString(R.string.distance_mpers));
        }
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", getContext(), 1);
        if (pressureUnit == 0) { // mmHg
            tvPressure.setText(WeatherUtils.toMmHg(today.getPressure()) + getContext().getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) { // hPa
            tvPressure.setText(today.getPressure() + getContext().getString(R.string.hpa_str));
        } else if (pressureUnit == 2) { // atm
            tvPressure.setText(WeatherUtils.toAtm(today.getPressure()) + getContext().getString(R.string.atm_str));
        } else if (pressureUnit == 3) { // mbar
            tvPressure.setText(WeatherUtils.toMbar(today.getPressure()) + getContext().getString(R.string.mbar_str));
        }
        try {
            String sunriseValue = "";
            String sunsetValue = "";
            if (!isTwelveHourFormat()) {
                // 24h
                sunriseValue = DateTimeUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "HH:mm");
                sunsetValue = DateTimeUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "HH:mm");
                tvSunRise.setText(sunriseValue);
                tvSunSet.setText(sunsetValue);
            } else {
                sunriseValue = DateTimeUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "hh:mm a").replaceAll("\\.", "");
                sunsetValue = DateTimeUtils.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "hh:mm a");
                tvSunRise.setText(sunriseValue.toUpperCase());
                tvSunSet.setText(sunsetValue.toUpperCase());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (isFahrenheit()) {
            tvMinMax.setText(Math.round(today.getTemperatureMin()) + degreeSymbol + " ~ " + Math.round(today.getTemperatureMax()) + degreeSymbol);
            tvWindChill.setText("" + Math.round(currently.getApparentTemperature()));
            tvDewPoint.setText("" + Math.round(currently.getDewPoint()));
        } else {
            tvMinMax.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + degreeSymbol + " ~ " + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + degreeSymbol);
            tvWindChill.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
            tvDewPoint.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
        }
        dialog.show();
    }


    /**
     * Maps a condition icon name to a background; null and unknown names get the clear-day image,
     * "night" shares the clear-night image and "sleet" shares the snow image.
     */
    private int getBackgroundForIcon(String iconName) {
        int id = R.drawable.bg_clear_day;
        if (iconName == null) {
            return id;
        }

        switch (iconName) {
            case "clear-day":
                id = R.drawable.bg_clear_day;
                break;
            case "night":
                id = R.drawable.bg_clear_night;
                break;
            case "clear-night":
                id = R.drawable.bg_clear_night;
                break;
            case "rain":
                id = R.drawable.bg_rainy;
                break;
            case "snow":
                id = R.drawable.bg_snow;
                break;
            case "sleet":
                id = R.drawable.bg_snow;
                break;
            case "wind":
                id = R.drawable.bg_windy;
                break;
            case "fog":
                id = R.drawable.bg_foggy;
                break;
            case "cloudy":
                id = R.drawable.bg_cloudy;
                break;
            case "partly-cloudy-day":
                id = R.drawable.bg_partly_cloudy;
                break;
            case "partly-cloudy-night":
                id = R.drawable.bg_partly_cloudy_night;
                break;
        }

        return id;
    }


    /**
     * Opens the day screen for a given address and entity rather than this page's fields, turning
     * the entity's hour offset into milliseconds, e.g. "2" gives 7,200,000; a null address or
     * entity does nothing.
     */
    public void openDailyDetail(Address address, WeatherEntity weatherEntity) {

        if (address == null || weatherEntity == null) {
            return;
        }

        ArrayList<DataDay> days = weatherEntity.getDaily().getData();
        int timezoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 3600000f);
        String timezone = weatherEntity.getTimezone();
        mainActivity.forecastFragment = new ForecastFragment();
        Bundle bundleDay = new Bundle();
        bundleDay.putSerializable("KEY_DAY", days);
        bundleDay.putString("KEY_TIMEZONE", timezone);
        bundleDay.putInt("KEY_OFFSET", timezoneOffset);
        bundleDay.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
        bundleDay.putSerializable("key_weather_entity", weatherEntity);
        bundleDay.putSerializable("key_address", address);
        mainActivity.forecastFragment.setArguments(bundleDay);
        NaviDrawerFragmentRight.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mainActivity.showFragment(mainActivity.forecastFragment, true);
    }

    public static HomeWeatherFragment getInstance() {
        return instance;
    }

    /**
     * Maps a whole mph speed to a force number as text; every lower bound is exclusive except the
     * top one, e.g. 30 gives "6", 73 gives "12", 65 gives "11", and 1 or less gives "0".
     */
    private String windSpeedToBeaufort(int windSpeed) {
        String beaufort = "0";

        if (windSpeed >= 73)
            beaufort = "12";
        else if (windSpeed > 64)
            beaufort = "11";
        else if (windSpeed > 55)
            beaufort = "10";
        else if (windSpeed > 47)
            beaufort = "9";
        else if (windSpeed > 39)
            beaufort = "8";
        else if (windSpeed > 32)
            beaufort = "7";
        else if (windSpeed > 25)
            beaufort = "6";
        else if (windSpeed > 19)
            beaufort = "5";
        else if (windSpeed > 13)
            beaufort = "4";
        else if (windSpeed > 8)
            beaufort = "3";
        else if (windSpeed > 4)
            beaufort = "2";
        else if (windSpeed > 1)
            beaufort = "1";

        return beaufort;
    }

    /**
     * Uses the same thresholds as windSpeedToBeaufort to pick the seconds per half turn: force 12
     * takes 1 s and each lower force adds one, up to 12 s, which force 1 and calm air share.
     */
    private int windSpeedToAnimationSeconds(int windSpeed) {
        int seconds;
        if (windSpeed >= 73) //12
            seconds = 1;
        else if (windSpeed > 64) //11
            seconds = 2;
        else if (windSpeed > 55) //10
            seconds = 3;
        else if (windSpeed > 47) //9
            seconds = 4;
        else if (windSpeed > 39) //8
            seconds = 5;
        else if (windSpeed > 32) //7
            seconds = 6;
        else if (windSpeed > 25) //6
            seconds = 7;
        else if (windSpeed > 19) //5
            seconds = 8;
        else if (windSpeed > 13) //4
            seconds = 9;
        else if (windSpeed > 8) //3
            seconds = 10;
        else if (windSpeed > 4) //2
            seconds = 11;
        else if (windSpeed > 1) //1
            seconds = 12;
        else
            seconds = 12;

        return seconds;
    }

}
