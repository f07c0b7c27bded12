/*
 * Holds the address and coordinates passed in by RadarActivity, and on start works out the display
 * units and pushes them and the address to the attached RadarView. start runs loadUnits first,
 * which picks F or C and reads the wind speed unit from shared preferences, then pushAddress. With
 * no attached view, loadUnits skips its callback and the exception from pushAddress is caught and
 * logged.
 */
package com.live.weather.forecast.chanel.radar.activities.radar;

import android.content.Context;

import com.live.weather.forecast.chanel.radar.base.MvpPresenter;
import com.live.weather.forecast.chanel.radar.models.AppSettings;
import com.live.weather.forecast.chanel.radar.models.WindSpeed;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class RadarPresenter extends MvpPresenter<RadarView> {

    private String addressName = "";
    private double lat = 0;
    private double lng = 0;
    private Context context;
    private int unitCode = 0;
    private String temperatureUnit = "";
    private String windSpeedUnit = "";
    private AppSettings settings;

    /**
     * The coordinates arrive as boxed Double values, autoboxed from the activity's primitives, and
     * are unboxed into the double fields.
     */
    RadarPresenter(Context context, String addressName, Double lat, Double lng) {
        this.context = context;
        this.addressName = addressName;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    void start() {
        loadUnits();
        pushAddress();
    }

    private void pushAddress() {
        try {
            // A null name, which happens when the intent had no ADDRESS_NAME, means showAddress is
            // not called.
            if (addressName != null) {
                getView().showAddress(addressName);
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    private void loadUnits() {
        if (WeatherUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }

        // Falls back to WindSpeed.Kmh.toString() when no wind speed unit has been stored.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());

        settings = new AppSettings(temperatureUnit, windSpeedUnit);

        if (getView() != null) {
            getView().onSettingsLoaded(settings);
        }
    }

}
