/*
 * Tests the notification and unit settings screens and the notifications they lead to, against a
 * local WeatherProxyServer for New York. Robolectric only records starts, so each activity is
 * built by hand from the intent the previous step started, found with started, and results are fed
 * back with receiveResult. Alarms are fired through the shadow alarm manager and the job they
 * enqueue is run with runJob. The test then polls with idleUntil until a notification with the
 * expected id is posted. notifications is read in setUp and shared by all the tests.
 */
package com.live.weather.forecast.chanel.radar;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.live.weather.forecast.chanel.radar.activities.NotificationSetting;
import com.live.weather.forecast.chanel.radar.activities.SettingActivity;
import com.live.weather.forecast.chanel.radar.activities.TimePickerActivity;
import com.live.weather.forecast.chanel.radar.adapters.LocationPagerAdapter;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.database.Preference;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.service.AlarmService;
import com.live.weather.forecast.chanel.radar.service.NotificationService;
import com.live.weather.forecast.chanel.radar.util.NotificationChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import weatherproxy.WeatherProxyServer;

import static com.live.weather.forecast.chanel.radar.StandInProxy.ageCachedWeather;
import static com.live.weather.forecast.chanel.radar.StandInProxy.forgetEarlierApplications;
import static com.live.weather.forecast.chanel.radar.StandInProxy.launch;
import static com.live.weather.forecast.chanel.radar.StandInProxy.place;
import static com.live.weather.forecast.chanel.radar.StandInProxy.runJob;
import static com.live.weather.forecast.chanel.radar.StandInProxy.text;
import static com.live.weather.forecast.chanel.radar.StandInProxy.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The daily notification, the ongoing notification and the notification and unit settings.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private WeatherProxyServer server;
    private Context context;
    /**
     * Its shadow holds the posted notifications by id, which is how the tests read them back.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = StandInProxy.start("New York");
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        forgetEarlierApplications();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The next activity started for the class, skipping others (the permission requests of the launch). */
    private static Intent started(Activity activity, Class<?> activityClass) {
        Intent intent;
        // Reads the given activity's shadow. The search consumes the queue, so a match is returned
        // only once.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void notificationSettingsShowThePickedTimesAndTheToggleSavesTheDailyNotification() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.ll_notifi).performClick();
        Intent open = started(main, NotificationSetting.class);
        NotificationSetting settings = Robolectric.buildActivity(NotificationSetting.class, open).setup().get();
        // Before any change the rows show 5:00 AM, 11:00 AM and 5:00 PM, and the times stay hidden
        // while the daily notification is off.
        assertEquals("5:00 AM", text(settings, R.id.tv_morning_time));
        assertEquals("11:00 AM", text(settings, R.id.tv_afternoon_time));
        assertEquals("5:00 PM", text(settings, R.id.tv_night_time));
        assertEquals(View.GONE, settings.findViewById(R.id.notif_time_info).getVisibility());

        // The click saves the string "true" and reveals the times.
        settings.findViewById(R.id.toggle_notiff_show).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.notif_time_info).getVisibility());

        // The rows open the picker: afternoon 12:30 and morning 0:15 are saved and shown, each with its own minute.
        for (int[] row : new int[][]{{R.id.layout_afternoon_notify, 12, 30}, {R.id.layout_morning_notify, 0, 15}}) {
            settings.findViewById(row[0]).performClick();
            // Each row starts TimePickerActivity for a result with request code 1990.
            ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
            assertEquals(1990, pick.requestCode);
            TimePickerActivity picker = Robolectric.buildActivity(TimePickerActivity.class, pick.intent).setup().get();
            TimePicker timePicker = picker.findViewById(R.id.time_picker_notify);
            timePicker.setCurrentHour(row[1]);
            timePicker.setCurrentMinute(row[2]);
            picker.findViewById(R.id.btn_time_picker_ok).performClick();
            assertTrue(picker.isFinishing());
            // The picker's own result code and intent are delivered to the settings, as the system
            // would deliver them after the picker finishes.
            shadowOf(settings).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        }
        // Hour 0 shows as 12 in 12-hour form, so morning 0:15 reads "12:15 AM". Afternoon 12:30
        // reads "12:30 PM", and night is unchanged.
        assertEquals("12:15 AM", text(settings, R.id.tv_morning_time));
        assertEquals("12:30 PM", text(settings, R.id.tv_afternoon_time));
        assertEquals("5:00 PM", text(settings, R.id.tv_night_time));

        // A second click saves "false" and hides the times again.
        settings.findViewById(R.id.toggle_notiff_show).performClick();
        assertEquals("false", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
        assertEquals(View.GONE, settings.findViewById(R.id.notif_time_info).getVisibility());
    }

    @Test
    public void dailyNotificationComesFromTheDrawerAlarmsAndTheClockForTheCurrentOrFirstPlace() throws Exception {
        MainActivity main = launch();

        // Drawer toggle on: three daily alarms; one fires and the notification shows the current place.
        main.findViewById(R.id.tg_alarm).performClick();
        // The drawer toggle writes the same KEY_DAILY_NOTIFICATION as the settings screen.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Three alarms are scheduled, matching the three times the settings rows show.
        assertEquals(3, alarms.getScheduledAlarms().size());
        // Firing delivers the alarm on the main looper, and idling runs its handling. Job 1990,
        // which runJob then runs, is what produces the notification.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        runJob(context, 1990, AlarmService.class);
        // The daily notification has id 1100; polling waits for the job's fetch from the server to
        // post it.
        assertTrue(StandInProxy.idleUntil(() -> shadowOf(notifications).getNotification(1100) != null));
        Notification daily = shadowOf(notifications).getNotification(1100);
        assertEquals("New York,United States", daily.extras.getString(Notification.EXTRA_TITLE));
        // The text is a signed integer followed by °C, a space and a non-empty part in brackets.
        assertTrue(daily.extras.getString(Notification.EXTRA_TEXT).matches("-?\\d+°C \\(.+\\)"));

        // At the night time, current location off, Fahrenheit: the clock tick shows the first saved place,
        // which has no cached weather yet, once fetched.
        Preference.addDataBase(context, place("Paris, France", 48.8566, 2.3522));
        // Paris has no cached weather yet, so the job must fetch it before posting.
        assertNull(ApplicationModules.getInstants().getWeatherData(context, "48.8566,2.3522"));
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        // Minute 0 of the night hour enqueues the job.
        tick(context, "key_notiff_hour_night", 0);
        runJob(context, 1990, AlarmService.class);
        assertTrue(StandInProxy.idleUntil(() -> "Paris, France".equals(
                shadowOf(notifications).getNotification(1100).extras.getString(Notification.EXTRA_TITLE))));
        // The unit follows the Fahrenheit preference set above.
        assertTrue(shadowOf(notifications).getNotification(1100).extras.getString(Notification.EXTRA_TEXT).matches("-?\\d+°F \\(.+\\)"));

        // A tick in another minute enqueues nothing; with no place left the notification goes.
        tick(context, "key_notiff_hour_night", 2);
        // A tick at minute 2 enqueues no job, while minute 0 did.
        assertNull(context.getSystemService(JobScheduler.class).getPendingJob(1990));
        // Removing index 0 leaves no saved place, and the current place is off, so the job removes
        // notification 1100.
        Preference.removeDataBase(context, 0);
        tick(context, "key_notiff_hour_night", 0);
        runJob(context, 1990, AlarmService.class);
        assertNull(shadowOf(notifications).getNotification(1100));
    }

    @Test
    public void ongoingNotificationShowsThePlaceAndTemperatureUntilTurnedOff() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.tg_notifi_ongoing).performClick();
        // The toggle starts NotificationService and schedules exactly one alarm.
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());
        assertEquals(1, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // The cached weather is old: the service fetches, saves and shows it.
        Address current = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
        // The cache key is "lat,lng", built from the saved current address.
        String key = current.getGeometry().getLocation().getLat() + "," + current.getGeometry().getLocation().getLng();
        ageCachedWeather(context, key);
        // The recorded intent is run by hand: create, then startCommand with flags 0 and start id
        // 1.
        Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
        // Waits both for notification 1122 and for the cached weather to be updated within 60 000
        // ms, so the notification comes from a fresh fetch.
        assertTrue(StandInProxy.idleUntil(() -> shadowOf(notifications).getNotification(1122) != null
                && System.currentTimeMillis() - ApplicationModules.getInstants().getWeatherData(context, key).getUpdatedTime() < 60000));
        Notification ongoing = shadowOf(notifications).getNotification(1122);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue((ongoing.flags & Notification.FLAG_NO_CLEAR) != 0);
        // The custom content view is inflated so its texts can be read.
        View shown = ongoing.contentView.apply(context, null);
        assertEquals("New York,United States", ((TextView) shown.findViewById(R.id.tv_address_second)).getText().toString());
        String degrees = ((TextView) shown.findViewById(R.id.tv_temperature_second)).getText().toString();
        assertTrue(degrees, degrees.matches("-?\\d+°C \\(.+\\)"));
        // Parses the number before the ° sign; for example, "-4°C (...)" gives -4.
        int celsius = Integer.parseInt(degrees.substring(0, degrees.indexOf('°')));
        // Negative temperatures use icon index 60 - celsius, so -4 maps to 64 while 12 maps to 12.
        assertEquals(NotificationChecker.getCelsiusIcon(celsius < 0 ? 60 - celsius : celsius), ongoing.getSmallIcon().getResId());

        // A second click removes the notification and cancels its alarm.
        main.findViewById(R.id.tg_notifi_ongoing).performClick();
        assertNull(shadowOf(notifications).getNotification(1122));
        assertEquals(0, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void unitSettingsSaveTheUnitsAndAWidgetTapLeadsHomeToItsPlace() throws Exception {
        Preference.addDataBase(context, place("Paris, France", 48.8566, 2.3522));
        // Wind unit 1 is saved before launch. The test changes it to 2, and the drawer's distance
        // toggle later sets it back to 1.
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, context);
        MainActivity main = launch();
        TextView temperature = StartApp.currentPage(main).findViewById(R.id.tvTemperature);
        TextView windSpeed = StartApp.currentPage(main).findViewById(R.id.tvWindSpeed);
        // Keeps only digits and the minus sign; for example, "21°" gives 21.
        int celsius = Integer.parseInt(temperature.getText().toString().replaceAll("[^-0-9]", ""));

        main.findViewById(R.id.ll_unit_settings).performClick();
        Intent open = started(main, SettingActivity.class);
        // The drawer opens SettingActivity with key_resetting_unit set.
        assertTrue(open.getBooleanExtra("key_resetting_unit", false));
        SettingActivity units = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
        RadioGroup group = units.findViewById(R.id.rg_unit_temperature);
        // The second temperature option is the one that saves KEY_FAHRENHEIT_TEMPERATURE as
        // "true", as checked below.
        group.check(group.getChildAt(1).getId());
        RadioGroup wind = units.findViewById(R.id.rg_unit_wind_speed);
        wind.getChildAt(2).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        assertEquals(2, PreferenceHelper.getIntSPR("key_wind_speed_unit", context));
        // Idled so the home page redraws with the new units.
        shadowOf(Looper.getMainLooper()).idle();
        int fahrenheit = Integer.parseInt(temperature.getText().toString().replaceAll("[^-0-9]", ""));
        // Both values are rounded, so a difference of 1 is allowed. For example, 21 gives 21 * 9 /
        // 5.0 + 32 = 69.8, which rounds to 70.
        assertEquals(Math.round(celsius * 9 / 5.0 + 32), fahrenheit, 1);
        units.findViewById(R.id.btn_setting_done).performClick();
        assertTrue(units.isFinishing());
        // Done only finishes the activity; when opened from the drawer it starts no new
        // MainActivity.
        assertNull(started(units, MainActivity.class));
        // The home wind text now ends with the distance_mpers string for unit 2.
        assertTrue(windSpeed.getText().toString().endsWith(context.getString(R.string.distance_mpers)));
        // The drawer's distance toggle sets the wind unit back to 1.
        main.findViewById(R.id.tgDistance).performClick();
        assertEquals(1, PreferenceHelper.getIntSPR("key_wind_speed_unit", context));

        // A widget tap: the settings, then home at the widget's place.
        Intent widgetTap = new Intent(context, SettingActivity.class).putExtra("KEY_LOCATION_WIDGET", "Paris, France");
        // Opened as a widget tap would open it; pressing back leads to MainActivity with
        // KEY_HAS_WIDGET set.
        SettingActivity fromWidget = Robolectric.buildActivity(SettingActivity.class, widgetTap).setup().get();
        fromWidget.onBackPressed();
        Intent home = started(fromWidget, MainActivity.class);
        assertTrue(home.getBooleanExtra("KEY_HAS_WIDGET", false));
        MainActivity atWidget = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        ViewPager pager = atWidget.findViewById(R.id.pager);
        // The current place, Paris and the advertisement entry, between two mirror pages.
        StandInProxy.idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5);
        // The current item is the widget's place, read from the page fragment's Address argument.
        Fragment page = ((LocationPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        assertEquals("Paris, France", ((Address) page.getArguments().getSerializable("Address")).getFormatted_address());
    }
}
