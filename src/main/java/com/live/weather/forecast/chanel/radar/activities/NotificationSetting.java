/*
 * Lets the user view and change the daily notification settings: the morning, afternoon and night
 * notification times read from preferences, and a toggle for the daily notification. Tapping a
 * time row opens TimePickerActivity for that slot, and when any result comes back the times and
 * toggle are reread from preferences and redrawn. The toggle stores its state as the string "true"
 * or "false" under KEY_DAILY_NOTIFICATION and shows or hides the time info block to match.
 */
package com.live.weather.forecast.chanel.radar.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.b.a.b_2;
import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.util.DisplayUtils;
import com.live.weather.forecast.chanel.radar.util.NotificationChecker;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;

public class NotificationSetting extends AppCompatActivity {

    private Toolbar toolbar;
    private LinearLayout morningLayout;
    private LinearLayout afternoonLayout;
    private LinearLayout nightLayout;
    private TextView morningTimeText;
    private TextView afternoonTimeText;
    private TextView nightTimeText;
    private ToggleButton notificationToggle;
    private NotificationChecker notificationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        b_2.a(this, 0);
        setContentView(R.layout.activity_notification_setting);
        // Gives the overlay view the height of the system status bar as reported by DisplayUtils.
        LinearLayout statusBar = findViewById(R.id.status_bar_overlay);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBar.getLayoutParams();
        layoutParams.height = DisplayUtils.getStatusBarHeight(this);
        statusBar.setLayoutParams(layoutParams);
        // Must be created before initViews, which calls isNotificationEnabled on it.
        notificationHelper = new NotificationChecker(getApplicationContext());
        initViews();

    }

    private void initViews() {
        morningLayout = findViewById(R.id.layout_morning_notify);
        afternoonLayout = findViewById(R.id.layout_afternoon_notify);
        nightLayout = findViewById(R.id.layout_night_notify);
        morningTimeText = findViewById(R.id.tv_morning_time);
        afternoonTimeText = findViewById(R.id.tv_afternoon_time);
        nightTimeText = findViewById(R.id.tv_night_time);
        notificationToggle = findViewById(R.id.toggle_notiff_show);

        // Runs before the toggle listener is set, so the initial setChecked from stored
        // preferences does not write the value back.
        updateTimeTexts();

        morningLayout.setOnClickListener(v -> {
            openTimePickerActivity(0);
        });
        afternoonLayout.setOnClickListener(v -> {
            openTimePickerActivity(1);
        });
        nightLayout.setOnClickListener(v -> {
            openTimePickerActivity(2);
        });
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> {
            onBackPressed();
        });
        // The listener is attached only when NotificationChecker reports notifications enabled;
        // otherwise toggling changes neither the stored preference nor the info block's
        // visibility.
        if (notificationHelper.isNotificationEnabled()) {
            notificationToggle.setOnCheckedChangeListener((button, isChecked) -> {
                Context context = NotificationSetting.this;
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", isChecked + "", context);
                if(isChecked)
                {
                    findViewById(R.id.notif_time_info).setVisibility(View.VISIBLE);
                }
                else
                {
                    findViewById(R.id.notif_time_info).setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * Shows each slot's saved hour (defaults 5, 11 and 17) in 12-hour form: hours from 12 get PM
     * and are taken mod 12, and hour 0 shows as 12, so 17 with minute 0 shows "5:00 PM".
     */
    private void updateTimeTexts() {
        int morningHour = PreferenceHelper.getIntSPR("key_notiff_hour_morning", this, 5);
        int morningMinute = PreferenceHelper.getIntSPR("key_notiff_minutes_morning", this, 0);
        // Minutes below 10 are padded to two digits.
        String morningM = morningMinute < 10 ? "0" + morningMinute : morningMinute + "";
        String morningA = "AM";
        if (morningHour >= 12) {
            morningA = "PM";
            morningHour = morningHour % 12;
        }
        // Hour 12 with minute 5 becomes PM and 12 % 12 = 0, which prints as 12, giving "12:05 PM";
        // the morning default of hour 5 and minute 0 gives "5:00 AM".
        morningTimeText.setText((morningHour == 0 ? 12 : morningHour) + ":" + morningM + " " + morningA);
        int afternoonHour = PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", this, 11);
        int afternoonMinute = PreferenceHelper.getIntSPR("key_notiff_minutes_afternoon", this, 0);
        String afternoonM = afternoonMinute < 10 ? "0" + afternoonMinute : afternoonMinute + "";
        String afternoonA = "AM";
        if (afternoonHour >= 12) {
            afternoonA = "PM";
            afternoonHour = afternoonHour % 12;
        }
        afternoonTimeText.setText((afternoonHour == 0 ? 12 : afternoonHour) + ":" + afternoonM + " " + afternoonA);
        int nightHour = PreferenceHelper.getIntSPR("key_notiff_hour_night", this, 17);
        int nightMinute = PreferenceHelper.getIntSPR("key_notiff_minutes_night", this, 0);
        String nightM = nightMinute < 10 ? "0" + nightMinute : nightMinute + "";
        String nightA = "AM";
        if (nightHour >= 12) {
            nightA = "PM";
            nightHour = nightHour % 12;
        }
        nightTimeText.setText((nightHour == 0 ? 12 : nightHour) + ":" + nightM + " " + nightA);
        // The toggle is only ever made clickable here, never set unclickable.
        if (notificationHelper.isNotificationEnabled()) {
            notificationToggle.setClickable(true);
        }
        // parseBoolean yields false for a missing key or for any text other than "true" in any
        // letter case, so the toggle starts off unless true was saved.
        boolean enableDailyNotif = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this));
        notificationToggle.setChecked(enableDailyNotif);
        if(enableDailyNotif)
        {
            findViewById(R.id.notif_time_info).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.notif_time_info).setVisibility(View.GONE);
        }
    }

    private void openTimePickerActivity(int timeType) {
        Intent intent = new Intent(this, TimePickerActivity.class);
        intent.putExtra("key_time_type_notify", timeType); // 0: Morning, 1: Afternoon, 2: Night
        // Request code 1990 is not checked in onActivityResult, which refreshes on any returning
        // result.
        startActivityForResult(intent, 1990);
        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes regardless of request or result code, so a cancelled picker simply redraws the
        // saved times.
        updateTimeTexts();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default closing animation with the left_to_right and right_to_left
        // animations.
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }


}
