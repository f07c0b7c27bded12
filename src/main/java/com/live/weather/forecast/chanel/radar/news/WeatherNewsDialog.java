package com.live.weather.forecast.chanel.radar.news;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.live.weather.forecast.chanel.radar.MainActivity;
import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.weather.Currently;
import com.live.weather.forecast.chanel.radar.models.weather.DataDay;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.util.DateTimeUtils;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.text.html.builder.HtmlBuilder;
import com.utility.UtilsLib;

import java.util.List;
import java.util.TimeZone;

/**
 * The daily weather card of DailyNewsDIalogActivity, shown by GetDataService as a system overlay
 * window. It shows the first saved place's cached weather. The dismiss listener hears of every
 * close, also when the card cannot be shown at all.
 */
public class WeatherNewsDialog implements DialogInterface {
    /**
     * Background heights in dp with and without the turn-off section, as on the activity's card.
     */
    final int cardHeight = 285;
    final int compactCardHeight = 255;

    private Context context;
    private OnDismissListener dismissListener;
    private WindowManager windowManager;
    private View rootView;
    private boolean showing = false;
    private int tapCount = 0;

    ImageView backgroundImage, precipIcon;
    TextView addressNameText, dateText, hourText, hourTypeText, temperatureText, temperatureUnitText,
            summaryText, windText, rainProbabilityText, maxTemperatureText, minTemperatureText,
            appSettingsLink, gotItButton, moreDetailsButton;
    LinearLayout adsLayout, turnOffLayout;

    /**
     * Counts as showing from this call on. The window is added on the main thread, since the
     * service may call this from its worker thread.
     */
    public void show(Context context, OnDismissListener listener) {
        this.context = context;
        this.dismissListener = listener;
        showing = true;
        new Handler(Looper.getMainLooper()).post(this::addCard);
    }

    public boolean isShowing() {
        return showing;
    }

    private void addCard() {
        // Not shown over the app itself, nor without the overlay permission.
        if (!showing || MainActivity.isVisible || !WeatherUtils.canDrawOverlays(context)) {
            dismiss();
            return;
        }
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        rootView = LayoutInflater.from(context).inflate(R.layout.view_weather_news, null);
        bindViews();
        if (!updateWeatherViews()) {
            dismiss();
            return;
        }
        int layoutType;
        // From API 26 overlays must use TYPE_APPLICATION_OVERLAY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Touches outside the card go to whatever is behind it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(rootView, params);
    }

    private void bindViews() {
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
        gotItButton = rootView.findViewById(R.id.btn_got_it);
        moreDetailsButton = rootView.findViewById(R.id.btn_more_details);

        // White description, then the settings label on a new line as a link.
        HtmlBuilder htmlBuilder = new HtmlBuilder();
        htmlBuilder.font().color(Color.WHITE).text(context.getString(R.string.lbl_turn_off_feature_description)).close().append(" ");
        htmlBuilder.lineBreak().font().color(Color.parseColor("#42A8D0")).text(context.getString(R.string.lbl_app_settings)).close();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            appSettingsLink.setText(Html.fromHtml(htmlBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            appSettingsLink.setText(Html.fromHtml(htmlBuilder.toString()));
        }
        turnOffLayout.setVisibility(WeatherNewsPrefs.shouldShowTurnOffFeature(context) ? View.VISIBLE : View.GONE);
        adjustAdHeight(0);

        // The first tap on the background is ignored, the second opens the app.
        backgroundImage.setOnClickListener(v -> {
            tapCount++;
            if (tapCount >= 2) {
                openMainActivity(false);
                dismiss();
            }
        });
        gotItButton.setOnClickListener(v -> dismiss());
        moreDetailsButton.setOnClickListener(v -> {
            openMainActivity(false);
            dismiss();
        });
        // Opens the app with its drawer on the news setting.
        appSettingsLink.setOnClickListener(v -> {
            openMainActivity(true);
            dismiss();
        });
    }

    /**
     * Fills the card from the first saved place's cached weather. False when there is no place or
     * no weather for it.
     */
    private boolean updateWeatherViews() {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList == null || addressList.isEmpty()) {
            return false;
        }
        Address address = addressList.get(0);
        WeatherEntity weatherEntity = ApplicationModules.getInstants().getWeatherData(context,
                ApplicationModules.getAddressId(address));
        if (weatherEntity == null) {
            return false;
        }
        Currently currently = weatherEntity.getCurrently();
        DataDay today = weatherEntity.getDaily().getData().get(0);

        // The current place is shown in the device's zone, any other place in its own.
        TimeZone timeZone = address.isCurrentAddress ? TimeZone.getDefault() : TimeZone.getTimeZone(weatherEntity.getTimezone());
        int timeOffset = timeZone.getOffset(System.currentTimeMillis());

        int precipDrawableRes = WeatherUtils.getIconResource(currently.getIcon());
        if (currently.getSummary().contains("Humid")) {
            precipDrawableRes = R.drawable.humidity;
        }
        backgroundImage.setImageResource(WeatherUtils.getBackgroundImage(currently.getIcon()));
        precipIcon.setImageResource(precipDrawableRes);

        dateText.setText(DateTimeUtils.formatDateHeader(context, timeOffset));
        if (WeatherUtils.is12HourFormat(context)) {
            hourText.setText(DateTimeUtils.formatNow(timeOffset, "hh:mm"));
            hourTypeText.setText(DateTimeUtils.formatNow(timeOffset, "a"));
        } else {
            hourText.setText(DateTimeUtils.formatNow(timeOffset, "HH:mm"));
            hourTypeText.setText("");
        }
        addressNameText.setText(address.getFormatted_address());
        summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));

        // Stored temperatures are Fahrenheit.
        if (WeatherUtils.isFahrenheit(context)) {
            temperatureText.setText(Math.round(currently.getTemperature()) + "");
            minTemperatureText.setText(Math.round(today.getTemperatureMin()) + "");
            maxTemperatureText.setText(Math.round(today.getTemperatureMax()) + "");
            temperatureUnitText.setText("F");
        } else {
            temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            minTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
            maxTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
            temperatureUnitText.setText("C");
        }

        windText.setText(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed()) + ", "
                + WeatherUtils.getWindDirection(currently.getWindBearing(), context));
        // For example "(Rain) 40%", or "40%" without a precipitation type.
        StringBuilder rainText = new StringBuilder();
        if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType())) {
            rainText.append("(").append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType())).append(") ");
        }
        rainText.append(Math.round(currently.getPrecipProbability() * 100)).append("%");
        rainProbabilityText.setText(rainText.toString());
        return true;
    }

    private void openMainActivity(boolean openSettings) {
        Intent intent = new Intent(context, MainActivity.class);
        if (openSettings) {
            intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Puts a loaded ad into the card's ad area and makes the background tall enough for it.
     */
    public void showAdView(View adView) {
        if (adsLayout == null) {
            return;
        }
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adsLayout.removeAllViews();
        adsLayout.addView(adView);
        adsLayout.setVisibility(View.VISIBLE);
        adView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        adjustAdHeight(Math.round(adView.getMeasuredHeight() / context.getResources().getDisplayMetrics().density));
    }

    /**
     * Background height in dp: 285 with the turn-off section, 255 without, plus adHeight.
     */
    public void adjustAdHeight(int adHeight) {
        if (backgroundImage == null) {
            return;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) backgroundImage.getLayoutParams();
        int height = WeatherNewsPrefs.shouldShowTurnOffFeature(context) ? cardHeight : compactCardHeight;
        layoutParams.height = UtilsLib.convertDPtoPixel(context, height + adHeight);
        backgroundImage.setLayoutParams(layoutParams);
    }

    @Override
    public void cancel() {
        dismiss();
    }

    /**
     * Removes the card and tells the listener once.
     */
    @Override
    public void dismiss() {
        if (!showing) {
            return;
        }
        showing = false;
        removeCard();
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
    }

    /**
     * Removes the card if it is still on screen and drops the references; the listener is not
     * told.
     */
    public void release() {
        showing = false;
        removeCard();
        dismissListener = null;
        context = null;
    }

    private void removeCard() {
        if (rootView != null && rootView.getParent() != null) {
            windowManager.removeView(rootView);
        }
        rootView = null;
    }
}
