/*
 * Builds one radio group per unit and gives each a UnitSaver lambda through bindUnit. The lambda
 * writes the new index to its preference and asks the matching refresher to redraw. Temperature
 * and time format are kept as "true"/"false" text flags, and the other units as ints. Leaving
 * always goes through finishOnce, which also passes the new units to the widgets and the
 * notification before it decides where to go.
 */
package com.live.weather.forecast.chanel.radar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.live.weather.forecast.chanel.radar.MainActivity;
import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.weather.WeatherAdHolder;

/**
 * Unit settings: temperature, wind speed, pressure, precipitation and time format. Each choice is
 * saved at once under the key the screens read, and the open screens are told through the
 * WeatherAdHolder refreshers; the choice's index in its group is the stored unit number. Opened
 * from the drawer (key_resetting_unit) it returns there; opened from a widget it goes on to the
 * home screen, at the widget's place (KEY_LOCATION_WIDGET) when it names one.
 */
public class SettingActivity extends BaseActivity {

    /**
     * Receives the position of the newly checked button within its group.
     */
    private interface UnitSaver {
        void save(int index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = findViewById(R.id.toolbar_setting);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        findViewById(R.id.btn_setting_done).setOnClickListener(v -> onBackPressed());

        // 0 °C, 1 °F
        bindUnit(R.id.rg_unit_temperature, WeatherUtils.isFahrenheit(this) ? 1 : 0, index -> {
            // Only index 1 stores true, so index 0 or any other index stores false.
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(index == 1), this);
            WeatherAdHolder.temperatureRefresher.refresh();
        });
        // 0 km/h, 1 mph, 2 m/s
        bindUnit(R.id.rg_unit_wind_speed, PreferenceHelper.getIntSPR("key_wind_speed_unit", this, 0), index -> {
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", index, this);
            WeatherAdHolder.distanceRefresher.refresh();
        });
        // 0 mmHg, 1 hPa, 2 atm, 3 mbar
        bindUnit(R.id.rg_unit_pressure, PreferenceHelper.getIntSPR("key_pressure_unit", this, 1), index -> {
            PreferenceHelper.saveIntSPR("key_pressure_unit", index, this);
            WeatherAdHolder.distanceRefresher.refresh();
        });
        // 0 mm, 1 in
        bindUnit(R.id.rg_unit_precipitation, PreferenceHelper.getIntSPR("key_precipitation_unit", this, 0), index -> {
            PreferenceHelper.saveIntSPR("key_precipitation_unit", index, this);
            WeatherAdHolder.distanceRefresher.refresh();
        });
        // 0 24-hour, 1 12-hour
        bindUnit(R.id.rg_unit_time_format, WeatherUtils.is12HourFormat(this) ? 1 : 0, index -> {
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(index == 1), this);
            WeatherAdHolder.timeFormatRefresher.refresh();
        });
    }

    /**
     * Checks the stored choice before the listener is set, so showing it saves nothing.
     */
    private void bindUnit(int groupId, int checkedIndex, final UnitSaver saver) {
        RadioGroup group = findViewById(groupId);
        // A stored index out of range leaves the group with nothing checked instead of failing.
        if (checkedIndex >= 0 && checkedIndex < group.getChildCount()) {
            ((RadioButton) group.getChildAt(checkedIndex)).setChecked(true);
        }
        // The checked id is mapped back to a position, so the saved number follows the button
        // order in the layout; reordering the buttons in XML changes what each stored number
        // means.
        group.setOnCheckedChangeListener((radioGroup, checkedId) ->
                saver.save(radioGroup.indexOfChild(radioGroup.findViewById(checkedId))));
    }

    @Override
    public void onBackPressed() {
        finishOnce();
    }

    @Override
    protected synchronized void finishOnce() {
        // Stops a second back press or done tap after finish from notifying again and opening the
        // home screen twice.
        if (isFinishing()) {
            return;
        }
        // The widgets and the ongoing notification show the units too.
        WeatherUtils.notifyWeatherUpdated(this);
        // A missing extra counts as false, so screens that don't set it go on to MainActivity.
        if (!getIntent().getBooleanExtra("key_resetting_unit", false)) {
            Intent intent = new Intent(this, MainActivity.class);
            String widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
            if (widgetLocation != null) {
                intent.putExtra("KEY_LOCATION_WIDGET", widgetLocation);
                // KEY_HAS_WIDGET is set only together with a location.
                intent.putExtra("KEY_HAS_WIDGET", true);
            }
            startActivity(intent);
        }
        finish();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }
}
