/*
 * Robolectric tests of MainActivity's left and right drawers and its app-level actions. Each test
 * launches the activity against a local server answering for New York, with Paris and Tokyo saved
 * first. Drawer views are reached through the static MainActivity.drawerFragment and
 * rightDrawerFragment. Started activities, broadcasts, alarms, notifications, services and dialogs
 * are read back from Robolectric shadows. After clicks the main Looper is idled or advanced by
 * hand, and weather that loads asynchronously is awaited with idleUntil.
 */
package com.live.weather.forecast.chanel.radar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.live.weather.forecast.chanel.radar.activities.MyLocationActivity;
import com.live.weather.forecast.chanel.radar.activities.NotificationSetting;
import com.live.weather.forecast.chanel.radar.activities.SettingActivity;
import com.live.weather.forecast.chanel.radar.activities.radar.RadarActivity;
import com.live.weather.forecast.chanel.radar.database.Preference;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.fragments.ForecastFragment;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.news.WeatherNewsPrefs;
import com.live.weather.forecast.chanel.radar.receiver.ClockReceiver;
import com.live.weather.forecast.chanel.radar.service.NotificationService;
import com.live.weather.forecast.chanel.radar.service.ServiceLockScreen;
import com.live.weather.forecast.chanel.radar.weather.WeatherAdHolder;
import com.live.weather.forecast.chanel.radar.widgets.WidgetProvider;
import com.utility.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Method;
import java.time.Duration;

import weatherproxy.WeatherProxyServer;

import static com.live.weather.forecast.chanel.radar.StandInProxy.launch;
import static com.live.weather.forecast.chanel.radar.StandInProxy.place;
import static com.live.weather.forecast.chanel.radar.StandInProxy.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The left and right drawers and the app-level actions of MainActivity, on the current
 * place (New York) and two saved places.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private WeatherProxyServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = StandInProxy.start("New York");
        context = RuntimeEnvironment.getApplication();
        // Two saved places plus the current one give the right drawer three rows, and row 1 is
        // Paris.
        Preference.addDataBase(context, place("Paris, France", 48.8566, 2.3522));
        Preference.addDataBase(context, place("Tokyo, Japan", 35.6762, 139.6503));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static View drawer(int id) {
        // Looks views up in the left drawer fragment's view, which exists only after launch has
        // created it.
        return MainActivity.drawerFragment.getView().findViewById(id);
    }

    /** Clicks the view and answers the activity it started. */
    private Intent started(View view) {
        // Clearing first makes getNextStartedActivity return what this click started, not an
        // earlier start; Robolectric returns null when nothing was started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        view.performClick();
        // Idles the main Looper so starts posted by the click run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void leftDrawerRowsOpenTheirScreensAndIntents() throws Exception {
        MainActivity activity = launch();
        // Moves off page 1 first, so the Home row's jump back to page 1 can be seen.
        activity.getPager().setCurrentItem(2, false);

        drawer(R.id.llHome).performClick();
        assertEquals(1, activity.getPager().getCurrentItem());
        assertEquals(MyLocationActivity.class.getName(), started(drawer(R.id.llLocation)).getComponent().getClassName());
        assertEquals(RadarActivity.class.getName(), started(drawer(R.id.llWeatherRadar)).getComponent().getClassName());
        // Feedback and Report Problem both address a mail to supportEmail through ACTION_SENDTO.
        Intent feedback = started(drawer(R.id.llfeedback));
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:" + WeatherAdHolder.supportEmail, feedback.getDataString());
        assertEquals("mailto:" + WeatherAdHolder.supportEmail, started(drawer(R.id.llReportProblem)).getDataString());
        assertEquals("market://details?id=com.live.weather.forecast.chanel.radar", started(drawer(R.id.llRate)).getDataString());
        assertTrue(started(drawer(R.id.llMoreApp)).getDataString().startsWith("market://developer"));
        assertEquals(Intent.ACTION_VIEW, started(drawer(R.id.ll_website)).getAction());
        assertEquals(NotificationSetting.class.getName(), started(drawer(R.id.ll_notifi)).getComponent().getClassName());
        Intent units = started(drawer(R.id.ll_unit_settings));
        assertEquals(SettingActivity.class.getName(), units.getComponent().getClassName());
        assertTrue(units.getBooleanExtra("key_resetting_unit", false));

        // Remove Ads shows the pro-version dialog rather than starting anything; the dialog's
        // positive button opens the pro app's store page.
        drawer(R.id.llRemoveAds).performClick();
        MaterialDialog pro = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.lbl_get_pro_version_title), pro.getTitleView().getText().toString());
        assertEquals("market://details?id=com.live.weather.forecast.chanel.radar.pro",
                started(pro.getActionButton(DialogAction.POSITIVE)).getDataString());
        assertFalse(FeatureFlags.flagOne);
    }

    @Test
    public void unitTogglesSaveTheirSettingAndTheOpenPagesAndRightDrawerRedraw() throws Exception {
        MainActivity activity = launch();
        View page = StartApp.currentPage(activity);
        String celsius = text(page, R.id.tvTemperature);
        // A widget created before the toggle must appear in the update broadcast, so it redraws in
        // the new unit.
        int widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider.class, R.layout.view_widget);
        // Cleared so the filter below sees only broadcasts sent by the toggle.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

        // The checks after each toggle run with no Looper idling, so saving the preference,
        // sending the widget broadcast and redrawing the page all happen inside performClick.
        drawer(R.id.tgTemperature).performClick();
        Intent redraw = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())).findFirst().get();
        assertEquals(widget, redraw.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        assertEquals("°" + context.getString(R.string.F), text(page, R.id.current_temp_unit_symbol));
        // The number must rise going from Celsius to Fahrenheit, which holds for any temperature
        // above -40.
        assertTrue(Integer.parseInt(text(page, R.id.tvTemperature)) > Integer.parseInt(celsius));
        // The min-max line is rebuilt from the two top values, joined by " ~ ".
        assertEquals(text(page, R.id.min_temp_top) + " ~ " + text(page, R.id.max_temp_top), text(page, R.id.tv_minmax_temp));

        drawer(R.id.tgDistance).performClick();
        // The distance toggle moves the wind unit from 0 (km/h) to 1 (mph).
        assertEquals(1, PreferenceHelper.getIntSPR("key_wind_speed_unit", context));
        assertTrue(text(page, R.id.tvWindSpeed).endsWith(context.getString(R.string.MPH)));

        drawer(R.id.tg_time_format_menu).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        // 12-hour times show two-digit hours and minutes and an AM or PM suffix.
        assertTrue(text(page, R.id.current_time_top).matches("\\d\\d:\\d\\d [AP]M"));
        assertTrue((text(page, R.id.tv_sunrise_top) + text(page, R.id.tv_sunset_top)).matches("(\\d\\d:\\d\\d [AP]M){2}"));

        ListView places = MainActivity.rightDrawerFragment.getView().findViewById(R.id.lv_address_right);
        // Right drawer rows load their weather asynchronously, so the test waits for row 1's unit
        // text before reading it.
        assertTrue(StandInProxy.idleUntil(() -> text(places.getAdapter().getView(1, null, places),
                R.id.tv_temperature_type).length() > 0));
        // Row 1 is Paris, and its unit label follows the Fahrenheit switch made above.
        assertEquals("° F", text(places.getAdapter().getView(1, null, places), R.id.tv_temperature_type));
    }

    @Test
    public void notificationNewsAndLockScreenTogglesScheduleCancelAskOrStartTheirParts() throws Exception {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Set before launch, so the activity starts with the network location provider enabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity activity = launch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        drawer(R.id.tg_alarm).performClick();
        // Turning the daily notification on schedules three ClockReceiver alarms; turning it off
        // cancels them all and saves "false".
        assertEquals(3, alarmsOf(alarms, ClockReceiver.class).length);
        drawer(R.id.tg_alarm).performClick();
        assertEquals("false", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
        assertEquals(0, alarmsOf(alarms, ClockReceiver.class).length);

        ToggleButton ongoing = (ToggleButton) drawer(R.id.tg_notifi_ongoing);
        // The ongoing toggle may already be checked, so it is only clicked when off; on means a
        // NotificationService alarm repeating every half hour.
        if (!ongoing.isChecked()) ongoing.performClick();
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarmsOf(alarms, NotificationService.class)[0].interval);
        // A notification posted under id 1122 must be gone after ongoing is turned off, with no
        // notification left at all.
        notifications.notify(1122, new Notification());
        ongoing.performClick();
        assertEquals("false", PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", context));
        assertEquals(0, shadowOf(notifications).size());

        ToggleButton news = (ToggleButton) drawer(R.id.tg_daily_weather_news);
        // The first click turns news on at once and shows its dialog; the second asks for
        // confirmation and keeps the toggle checked until the negative button turns news off.
        news.performClick();
        assertTrue(WeatherNewsPrefs.isWeatherNewsEnabled(context));
        MaterialDialog overlay = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.lbl_today_weather_news), overlay.getTitleView().getText().toString());
        news.performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(news.isChecked());
        confirm.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(WeatherNewsPrefs.isWeatherNewsEnabled(context));
        assertFalse(news.isChecked());

        // Without the draw-over-apps permission the lock toggle opens its page; granted there, request 1102 turns the lock on.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        drawer(R.id.tg_lock_screen).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The lock turns on even with RESULT_CANCELED, so the activity goes by the permission now
        // granted, not by the result code.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(new PreferenceHelper().getBooleanSPR("KEY_LOCK_SCREEN", context));
        assertTrue(((ToggleButton) drawer(R.id.tg_lock_screen)).isChecked());
        // Turning the lock on also starts ServiceLockScreen.
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    private static ShadowAlarmManager.ScheduledAlarm[] alarmsOf(ShadowAlarmManager alarms, Class<?> service) {
        // Keeps the scheduled alarms whose PendingIntent targets the given class, read from the
        // intent Robolectric saved for that PendingIntent.
        return alarms.getScheduledAlarms().stream().filter(a -> service.getName()
                .equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .toArray(ShadowAlarmManager.ScheduledAlarm[]::new);
    }

    @Test
    public void rightDrawerListsThePlacesWithWeatherAndARowOpensItsDailyDetail() throws Exception {
        MainActivity activity = launch();
        DrawerLayout drawers = activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so the list is laid out at once.
        drawers.openDrawer(GravityCompat.END, false);
        ListView places = MainActivity.rightDrawerFragment.getView().findViewById(R.id.lv_address_right);
        // Three rows, the current place and the two saved ones, and row 1 must also have its
        // temperature loaded.
        assertTrue(StandInProxy.idleUntil(() -> places.getAdapter().getCount() == 3
                && text(places.getAdapter().getView(1, null, places), R.id.tv_temperature_widget).length() > 0));
        View paris = places.getAdapter().getView(1, null, places);
        assertEquals("Paris, France", text(paris, R.id.tv_address_widget));
        // Humidity shows as one to three digits and a percent sign.
        assertTrue(text(paris, R.id.hudimity).matches("\\d{1,3}%"));

        activity.findViewById(R.id.img_right_drawer).performClick();
        // The close is animated, so the loop advances time in 100 ms steps and calls computeScroll
        // to move the drawer, for at most 20 frames (2 s).
        for (int frame = 0; frame < 20 && drawers.isDrawerOpen(GravityCompat.END); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawers.computeScroll();
        }
        assertFalse(drawers.isDrawerOpen(GravityCompat.END));

        // The row view was taken before the drawer closed; clicking it opens ForecastFragment for
        // that place, with the Address passed under key_address.
        paris.findViewById(R.id.main_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ForecastFragment detail = (ForecastFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("Paris, France", ((Address) detail.getArguments().getSerializable("key_address")).getFormatted_address());
    }

    @Test
    public void backOnTheHomePageAsksToExitAndYesFinishes() throws Exception {
        MainActivity activity = launch();

        // Back on the home page shows the exit dialog instead of finishing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        android.support.v7.app.AlertDialog exit = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        ((CheckBox) exit.findViewById(R.id.cb_never_show_again)).setChecked(true);
        // Never show again is ticked before yes is pressed; the 200 ms advance lets any posted
        // finishing step run.
        exit.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());

        // A second launch reads the saved choice: back finishes at once, and the last dialog is
        // the same object as before, so no new one appeared.
        MainActivity again = launch();
        Dialog before = ShadowDialog.getLatestDialog();
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void proPromptComesOnTheThirdCountAndEveryFifthAfterUntilNoThanks() throws Exception {
        MainActivity activity = launch();
        // The launches count only when the flags allow the prompt (this build's do not), so the
        // count is driven here as onStartupFinished would.
        SharedPreference.setInt(context, "GET_PRO_APP_VERSION", 0);
        // showProDialogIfDue is private, so it is called through reflection, once per simulated
        // launch.
        Method due = MainActivity.class.getDeclaredMethod("showProDialogIfDue");
        due.setAccessible(true);
        for (int launch = 1; launch <= 3; launch++) {
            due.invoke(activity);
            // Each call gets 600 ms of Looper time, so a posted dialog can show before the next
            // call.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        MaterialDialog pro = (MaterialDialog) ShadowDialog.getLatestDialog();
        // From 0, three calls show the prompt and leave the count at 5.
        assertEquals(5, SharedPreference.getInt(context, "GET_PRO_APP_VERSION", 0));
        // The negative button is "no thanks".
        pro.getActionButton(DialogAction.NEGATIVE).performClick();

        for (int launch = 6; launch <= 10; launch++) {
            due.invoke(activity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        // Five more calls show no new dialog and leave the count at 5, so the refusal stops both
        // the prompt and the counting.
        assertTrue(ShadowDialog.getLatestDialog() == pro);
        assertEquals(5, SharedPreference.getInt(context, "GET_PRO_APP_VERSION", 0));
    }
}
