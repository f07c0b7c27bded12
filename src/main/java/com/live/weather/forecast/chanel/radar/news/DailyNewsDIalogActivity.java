/*
 * Shows a weather card for the first saved address as a floating window added to the WindowManager
 * instead of as the activity's own content, so it can appear over other apps and the lock screen.
 * onCreate gives up when the main screen is in front; otherwise it inflates the card, adds it if
 * overlay drawing is allowed, wires the buttons and prepares the settings link and turn-off
 * section. onResume then fills the card from stored address and weather data. The overlay lives as
 * long as the activity: onDestroy removes the added view, and each button, like the double tap on
 * the background, ends in finish.
 */
package com.live.weather.forecast.chanel.radar.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.live.weather.forecast.chanel.radar.FeatureFlags;
import com.live.weather.forecast.chanel.radar.MainActivity;
import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.util.DateTimeUtils;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.weather.Currently;
import com.live.weather.forecast.chanel.radar.models.weather.DataDay;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.weather.customview.TextViewIos;
import com.text.html.builder.HtmlBuilder;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DailyNewsDIalogActivity extends Activity {

    View rootView;
    TextView addressNameText, dateText,
            summaryText, windText, rainProbabilityText, hourText, hourTypeText,
            temperatureUnitText, maxTemperatureText, minTemperatureText;

    private TextViewIos temperatureText;
    ImageView backgroundImage, precipIcon;
    TextView appSettingsLink;
    LinearLayout adsLayout, turnOffLayout, newsContentLayout;
    TextView gotItButton, moreDetailsButton;
    private Context context;
    private Address address;
    private WeatherEntity weatherEntity;
    private Currently currently;
    WindowManager windowManager;
    private static ArrayList<Activity> activities = new ArrayList<>();
    /**
     * Offset of the shown location's time zone from UTC in milliseconds, daylight saving included;
     * set in updateWeatherViews and passed to the date and time formatting.
     */
    private int timeOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the main screen already in front the card is not wanted, so the activity leaves
        // before inflating or adding any overlay.
        if (MainActivity.isVisible) {
            finish();
            return;
        }
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        context = this;
        rootView = inflater.inflate(R.layout.view_weather_news, null);
        int LAYOUT_FLAG;
        // From Android O, apps can no longer place overlays with TYPE_PHONE and must use
        // TYPE_APPLICATION_OVERLAY instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // The window wraps its content and never takes focus. Touches outside it pass through to
        // the windows beneath while it is still told of them, it stays visible over the lock
        // screen, and translucent pixels blend with what lies below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);

        // The overlay permission is a runtime setting only from API 23; earlier it is granted at
        // install. Without it there is no card to show, so the activity closes at once.
        if (Build.VERSION.SDK_INT >= 23) {
            canDrawOverlay = Settings.canDrawOverlays(this);
        } else {
            canDrawOverlay = true;
        }
        if (canDrawOverlay) {
            windowManager.addView(rootView, params);
        } else {
            finish();
        }
        bindViews();

        // The settings hint is built as HTML: the description in white, a space, a line break,
        // then the settings label in light blue so it stands apart from the description.
        HtmlBuilder htmlBuilder = new HtmlBuilder();
        htmlBuilder.font().color(Color.WHITE).text(context.getString(R.string.lbl_turn_off_feature_description)).close().append(" ");
        htmlBuilder.lineBreak().font().color(Color.parseColor("#42A8D0")).text(context.getString(R.string.lbl_app_settings)).close();
        // Load HTML code into a TextView
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // From API N, fromHtml takes a mode flag and the one-argument form is deprecated;
            // FROM_HTML_MODE_LEGACY keeps the older parsing, so both branches render alike.
            appSettingsLink.setText(Html.fromHtml(htmlBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            appSettingsLink.setText(Html.fromHtml(htmlBuilder.toString()));
        }
        // adjustAdHeight reads the same preference to choose between the full and compact card
        // height, so the section's visibility and the card size stay in step.
        if (WeatherNewsPrefs.shouldShowTurnOffFeature(context)) {
            turnOffLayout.setVisibility(View.VISIBLE);
        } else {
            turnOffLayout.setVisibility(View.GONE);
        }


        loadAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateWeatherViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A view added through WindowManager is not torn down with the activity, so it is removed
        // here. If it was never added, for example because overlay permission was missing, removal
        // throws and the exception is only printed.
        try {
            windowManager.removeView(rootView);
            windowManager.removeViewImmediate(rootView);
            rootView = null;
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                //ignore
            }
        }
    }

    /**
     * Back presses are swallowed, so the card closes only through its buttons, the double tap on
     * the background or a failed data load.
     */
    @Override
    public void onBackPressed() {
    }

    boolean canDrawOverlay;

    final int bigCardHeight = 326;
    /**
     * Card heights in dp: cardHeight when the turn-off section is shown, compactCardHeight when it
     * is hidden.
     */
    final int cardHeight = 285;
    final int compactCardHeight = 255;

    final int iconWidth = 160;
    final int iconHeight = 180;

    final int cardSpacing = 103;

    /**
     * Runs only when flagFour is set and the device is online. The listener built here reveals the
     * ad area on a load and, on a load or a failure alike, sizes the card with no extra ad height.
     */
    private void loadAds() {
        if (FeatureFlags.flagFour) {
            if (UtilsLib.isNetworkConnect(context)) {
                AdListener adListener = new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (adsLayout != null) {
                            adsLayout.setVisibility(View.VISIBLE);
                            adjustAdHeight(0);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        adjustAdHeight(0);
                    }
                };
            }
        }
    }

    /**
     * The background image's height becomes the base card height plus adHeight in dp, converted to
     * pixels. For example, with the turn-off section shown and no ad this is 285 + 0 = 285 dp;
     * with the section hidden it is 255 dp. The image's parent must supply
     * FrameLayout.LayoutParams, or the cast throws.
     */
    public void adjustAdHeight(int adHeight) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) backgroundImage.getLayoutParams();
        int baseHeight = cardHeight;
        if (!WeatherNewsPrefs.shouldShowTurnOffFeature(context)) {
            baseHeight = compactCardHeight;
        }
        layoutParams.height = UtilsLib.convertDPtoPixel(context, baseHeight + adHeight);
        backgroundImage.setLayoutParams(layoutParams);
    }

    /**
     * Must run after rootView is inflated, because every view is looked up inside that overlay
     * view rather than in the activity's content before the click handlers are attached.
     */
    public void bindViews() {
        backgroundImage = rootView.findViewById(R.id.iv_background_weather_news);
        addressNameText = rootView.findViewById(R.id.tv_address_name);
        dateText = rootView.findViewById(R.id.tvDate);
        hourText = rootView.findViewById(R.id.tvHour);
        hourTypeText = rootView.findViewById(R.id.tvHourType);
        temperatureText = rootView.findViewById(R.id.tvTemperature);
        temperatureUnitText = rootView.findViewById(R.id.tvTypeTemperature);
        precipIcon = rootView.findViewById(R.id.ivPrecipType);
        summaryText = rootView.findViewById(R.id.tvSummary);
        windText = rootView.findViewById(R.id.tvWind);
        rainProbabilityText = rootView.findViewById(R.id.tv_rain_probability);
        maxTemperatureText = rootView.findViewById(R.id.tvMaxTemperature);
        minTemperatureText = rootView.findViewById(R.id.tvMinTemperature);
        appSettingsLink = rootView.findViewById(R.id.tv_link_app_settings);
        adsLayout = rootView.findViewById(R.id.ll_ads_weather_news);
        turnOffLayout = rootView.findViewById(R.id.ll_turn_off_feature);
        newsContentLayout = rootView.findViewById(R.id.ll_content_news);
        gotItButton = rootView.findViewById(R.id.btn_got_it);
        moreDetailsButton = rootView.findViewById(R.id.btn_more_details);

        backgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // tapCount is never reset, so the second tap on the background, however long after
                // the first, opens the main screen and closes the card.
                tapCount++;
                if (tapCount >= 2) {
                    openMainActivity();
                    finish();
                }
            }
        });
        appSettingsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main screen is opened with OPEN_APP_SETTINGS unless it is already in front.
                if (!MainActivity.isVisible){
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }

                finish();
            }
        });
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        moreDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is taken down through onDestroy before finish, and the main screen
                // then starts in a new, cleared task.
                onDestroy();
                finish();
                openMainActivity();
            }
        });
    }

    int tapCount = 0;

    private void updateWeatherViews() {
        final List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList == null || addressList.isEmpty()) {
            finish();
            return;
        }

        try {
            // Only the first saved address is used. Its coordinates, joined as "lat,lng", are what
            // getWeatherData receives to return the weather entity.
            address = addressList.get(0);
            final String location = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, location);

            currently = weatherEntity.getCurrently();
            // Today is taken as the first element of the daily list; an empty list throws, and the
            // catch below closes the card.
            DataDay dailyData = weatherEntity.getDaily().getData().get(0);

            try {
                // The offset field holds hours as text, so "5.5" gives 5.5 × 3,600,000 =
                // 19,800,000 ms. Unparsable text leaves the previous value in place.
                timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0f * 60.0f * 1000);
            } catch (NumberFormatException ignore) {
            }
            // Either branch then replaces that value with the zone's current offset, daylight
            // saving included: the device zone for the current-location address, otherwise the
            // zone named in the weather data. For example, a zone at +1 h during summer time gives
            // 3,600,000 + 3,600,000 = 7,200,000 ms. An unrecognised zone ID makes getTimeZone
            // return GMT, so the offset is 0.
            if (address.isCurrentAddress) {
                int rawOffset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    rawOffset += TimeZone.getDefault().getDSTSavings();
                }
                if (timeOffset != rawOffset) timeOffset = rawOffset;
            } else {
                TimeZone timezoneTemp = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int rawOffset = timezoneTemp.getRawOffset();
                if (timezoneTemp.inDaylightTime(Calendar.getInstance().getTime())) {
                    rawOffset += timezoneTemp.getDSTSavings();
                }
                if (timeOffset != rawOffset) timeOffset = rawOffset;
            }

            // The background always follows the icon, even when the precipitation image is swapped
            // for the humidity one below.
            int precipDrawableRes = WeatherUtils.getIconResource(currently.getIcon());
            //Humid use icon humid
            if (currently.getSummary().contains("Humid")) {
                precipDrawableRes = R.drawable.humidity;
            }

            backgroundImage.setImageResource(WeatherUtils.getBackgroundImage((currently.getIcon())));
            precipIcon.setImageResource(precipDrawableRes);

            dateText.setText(DateTimeUtils.formatDateHeader(context, timeOffset));
            // The 24-hour time with an empty AM/PM marker is the default. In 12-hour mode both are
            // overwritten, so 14:05 becomes "02:05" with "PM".
            hourText.setText(DateTimeUtils.formatNow(timeOffset, "HH:mm"));
            hourTypeText.setText("");

            if (WeatherUtils.is12HourFormat(context)) {
                hourText.setText(DateTimeUtils.formatNow(timeOffset, "hh:mm"));
                hourTypeText.setText(DateTimeUtils.formatNow(timeOffset, "a"));
            }

            summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            addressNameText.setText(address.getFormatted_address());

            // Stored temperatures are in Fahrenheit. They are rounded as they are, or converted to
            // Celsius before rounding, so 71.6 °F shows as 22 °C.
            if (WeatherUtils.isFahrenheit(context)) {
                temperatureText.setText(Math.round(currently.getTemperature()) + "");
                minTemperatureText.setText(Math.round(dailyData.getTemperatureMin()) + "");
                maxTemperatureText.setText(Math.round(dailyData.getTemperatureMax()) + "");
                temperatureUnitText.setText("F");
            } else {
                //chuyển nhiệt độ
                temperatureText.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                minTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dailyData.getTemperatureMin())) + "");
                maxTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dailyData.getTemperatureMax())) + "");

                temperatureUnitText.setText("C");
            }

            String speedWind = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
            String windDirection = WeatherUtils.getWindDirection(currently.getWindBearing(), context);
            windText.setText(speedWind + ", " + windDirection);
            // Example: a precip type named "Rain" at 40% gives "(Rain)40%", and an empty type "40%".
            StringBuilder tempRainString = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType())) {
                tempRainString.append("(");
                tempRainString.append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()));
                tempRainString.append(")");
            }
            tempRainString.append(Math.round(currently.getPrecipProbability() * 100));
            tempRainString.append("%");
            rainProbabilityText.setText(tempRainString.toString().trim());

        } catch (Exception e) {
            // Any missing piece of the stored data, such as a null current block or absent
            // geometry, closes the card rather than leaving it half filled.
            finish();
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * CLEAR_TASK only takes effect together with NEW_TASK, so the main screen starts as the root
     * of a fresh task that replaces any earlier one.
     */
    private void openMainActivity() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
