/*
 * Reads the reminder index once from the intent and uses it to pick the title, the stored keys and
 * the default hour from index-aligned arrays. The picker opens at the saved time, or at the
 * default hour with minute 0, in 24-hour or 12-hour view as the time-format setting says. Cancel
 * closes without saving or setting a result.
 */
package com.live.weather.forecast.chanel.radar.activities;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.TimePicker;

import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;

/**
 * Picks the time of one daily reminder. The extra key_time_type_notify names it (0 morning,
 * 1 afternoon, 2 night); OK saves the hour and the minute under that reminder's keys, the keys
 * NotificationSetting and ClockReceiver read.
 */
public class TimePickerActivity extends BaseActivity {

    private static final String[] HOUR_KEYS = {"key_notiff_hour_morning", "key_notiff_hour_afternoon", "key_notiff_hour_night"};
    private static final String[] MINUTE_KEYS = {"key_notiff_minutes_morning", "key_notiff_minutes_afternoon", "key_notiff_minutes_night"};
    /**
     * Index-aligned with HOUR_KEYS: 5, 11 and 17 are the hours shown until a reminder has been
     * saved.
     */
    private static final int[] DEFAULT_HOURS = {5, 11, 17};
    private static final int[] TITLES = {R.string.lbl_morning_notify, R.string.lbl_afternoon_notify, R.string.lbl_night_notify};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_picker);
        // Must be 0, 1 or 2, because any other value throws when the arrays are read; a missing
        // extra means the morning reminder.
        final int timeType = getIntent().getIntExtra("key_time_type_notify", 0);

        ((TextView) findViewById(R.id.tv_time_picker_title)).setText(TITLES[timeType]);
        final TimePicker timePicker = findViewById(R.id.time_picker_notify);
        timePicker.setIs24HourView(!WeatherUtils.is12HourFormat(this));
        timePicker.setCurrentHour(PreferenceHelper.getIntSPR(HOUR_KEYS[timeType], this, DEFAULT_HOURS[timeType]));
        timePicker.setCurrentMinute(PreferenceHelper.getIntSPR(MINUTE_KEYS[timeType], this, 0));

        findViewById(R.id.btn_time_picker_ok).setOnClickListener(v -> {
            // The picker reports the hour as 0 to 23 in either view, so the stored hour doesn't
            // depend on the format.
            PreferenceHelper.saveIntSPR(HOUR_KEYS[timeType], timePicker.getCurrentHour(), this);
            PreferenceHelper.saveIntSPR(MINUTE_KEYS[timeType], timePicker.getCurrentMinute(), this);
            setResult(RESULT_OK);
            finish();
        });
        findViewById(R.id.btn_time_picker_cancel).setOnClickListener(v -> finish());
    }
}
