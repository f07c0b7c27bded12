/*
 * Robolectric tests drive MainActivity end to end against a local WeatherProxyServer. They cover
 * the offline dialog, the first-run GPS prompt, pager paging and wrap-around, unit formatting,
 * refresh of stale data, detail screens, the auto background switch and outgoing intents. setUp
 * starts the server and seeds two saved places before any activity exists, so every launch sees
 * three real pages, and tearDown stops the server. Because loading is asynchronous, tests poll
 * with StandInProxy.idleUntil until a page is filled. Private fields of MainActivity and
 * CirclePageIndicator are read or set by reflection where no accessor is used.
 */
package com.live.weather.forecast.chanel.radar;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.live.weather.forecast.chanel.radar.adapters.LocationPagerAdapter;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.database.Preference;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.fragments.ForecastFragment;
import com.live.weather.forecast.chanel.radar.fragments.HomeWeatherFragment;
import com.live.weather.forecast.chanel.radar.fragments.RadarFragment;
import com.live.weather.forecast.chanel.radar.fragments.SettingsFragment;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.util.DateTimeUtils;
import com.live.weather.forecast.chanel.radar.weather.CirclePageIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TimeZone;

import weatherproxy.WeatherProxyServer;

import static com.live.weather.forecast.chanel.radar.StandInProxy.launch;
import static com.live.weather.forecast.chanel.radar.StandInProxy.place;
import static com.live.weather.forecast.chanel.radar.StandInProxy.text;
import static com.live.weather.forecast.chanel.radar.StandInProxy.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen as a user meets it, on the current place (New York, from the stand-in's
 * IP lookup) and two saved places. Pages: 0 mirror, 1 New York, 2 Paris, 3 Tokyo, 4 advertisement, 5 mirror.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Title the current place's page is expected to show; tests compare it with title(activity)
     * after loading, paging back and reloading.
     */
    private static final String NEW_YORK = "New York,United States";

    /**
     * A fresh server per test, created in setUp and always stopped in tearDown.
     */
    private WeatherProxyServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The server is started before any activity is built, so the first fetch of every test
        // already has somewhere to go; the name passed here matches the NEW_YORK title asserted
        // later.
        server = StandInProxy.start("New York");
        context = RuntimeEnvironment.getApplication();
        // Saved places go in before launch, and in this order, so the pager shows Paris at item 2
        // and Tokyo at item 3.
        Preference.addDataBase(context, place("Paris, France", 48.8566, 2.3522));
        Preference.addDataBase(context, place("Tokyo, Japan", 35.6762, 139.6503));
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the server never outlives its test.
        server.stop();
    }

    /**
     * Asks the adapter for the fragment at the pager's current item; the cast to
     * HomeWeatherFragment holds only on place pages, so callers use it while a real place is
     * shown.
     */
    static HomeWeatherFragment page(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        return (HomeWeatherFragment) ((LocationPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    /**
     * Online installs a connected Wi-Fi NetworkInfo on the shadow ConnectivityManager; offline
     * sets the active network to null, so getActiveNetworkInfo returns null.
     */
    private void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void offlineStartShowsTheNetworkDialogWhoseSettingsOpensWifiAndBackOnlineThePagesLoad() throws Exception {
        // Going offline before the activity is built means the very first connectivity check
        // during setup sees no network.
        setOnline(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog may be shown from posted work, so the looper is idled until one exists before
        // it is cast and checked.
        StandInProxy.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the network dialog is up, the splash view must already be gone.
        assertEquals(View.GONE, activity.findViewById(R.id.rl_splash).getVisibility());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any work the positive button posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult wifi = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.intent.getAction());
        assertEquals(115, wifi.requestCode);

        setOnline(true);
        // After the shadow state flips to online, the connectivity broadcast is sent by hand, and
        // the first place's page must then load and show its title.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(StandInProxy.idleUntil(() -> StartApp.pageFilled(activity)));
        assertEquals(NEW_YORK, title(activity));
    }

    @Test
    public void firstRunGpsPromptStillComesAfterTheSplashWhenTheLaunchWasOffline() throws Exception {
        // Granted location permissions plus a disabled GPS provider steer the first run towards
        // the GPS settings prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        setOnline(false);
        // Only create runs while offline; the network comes back before start, so the prompt must
        // still appear once the splash is done.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        setOnline(true);
        controller.start().postCreate(null).resume().visible();
        String gpsSettings = context.getString(R.string.title_gps_settings);
        // Several dialogs may have been shown, so each one is matched by its title view text; the
        // null check skips dialogs without an alertTitle view.
        assertTrue(StandInProxy.idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(android.support.v7.appcompat.R.id.alertTitle) != null
                && gpsSettings.equals(((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString()))));
        // The default passed is true, so the check fails both when the first-run flag was never
        // written and when it was written as true.
        assertFalse(new PreferenceHelper().getBooleanSPR("KEY_FIRT_SETTINGS", context, true));
    }

    @Test
    public void onlyTheLocationUpdateAfterAskingForTheCurrentPlaceJumpsToIt() throws Exception {
        MainActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Permission granted and GPS off: the settings dialog waits while the request stays pending.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity.findViewById(R.id.ivLocation).performClick();

        // Moving to Paris before the update shows the jump: the first location broadcast after the
        // request returns the pager to item 1, the current place (item 0 is only its mirror).
        pager.setCurrentItem(2, false);
        activity.sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());

        // A second broadcast leaves the pager on item 2, so only the first update after asking for
        // the current place moves it.
        pager.setCurrentItem(2, false);
        activity.sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void aPageShowsItsWeatherInTheUsersUnitsAndPullToRefreshFetchesDataOlderThan15Minutes() throws Exception {
        // The unit indices are saved before launch; the assertions below expect 1, 0 and 1 to
        // print mph, mmHg and inch respectively.
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, context);
        PreferenceHelper.saveIntSPR("key_pressure_unit", 0, context);
        PreferenceHelper.saveIntSPR("key_precipitation_unit", 1, context);
        MainActivity activity = launch();
        View page = StartApp.currentPage(activity);

        // No temperature unit is saved, and the page is expected to show Celsius.
        assertEquals("°" + context.getString(R.string.C), text(page, R.id.current_temp_unit_symbol));
        assertTrue(text(page, R.id.tvWindSpeed).endsWith(context.getString(R.string.MPH)));
        assertTrue(text(page, R.id.tv_wind_force).endsWith(context.getString(R.string.beaufort)));
        assertTrue(text(page, R.id.tv_pressure_sub).endsWith(context.getString(R.string.mmhg_str)));
        assertTrue(text(page, R.id.tv_precipitation_sub).endsWith(context.getString(R.string.inch_str)));
        assertTrue(text(page, R.id.tv_sunrise_top).matches("\\d\\d:\\d\\d"));
        assertEquals(8, ((RecyclerView) page.findViewById(R.id.rvDay)).getAdapter().getItemCount());
        // Without a measure and layout pass the RecyclerView has no laid-out children. A second
        // hourly cell starting left of 1080 means at least two hours fit across the screen width.
        layOut(page);
        assertTrue(((RecyclerView) page.findViewById(R.id.rvHour)).getChildAt(1).getLeft() < 1080);

        // The cache entry is keyed by the current address's id, the same key the page refresh
        // writes to.
        String key = ApplicationModules.getAddressId(ApplicationModules.getInstants().getCurrentAddress(context));
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(context, key);
        // Twenty minutes is past the 15-minute limit in the test name, so the backdated entry
        // counts as stale.
        long twentyMinutesAgo = System.currentTimeMillis() - 20 * 60 * 1000;
        cached.setUpdatedTime(twentyMinutesAgo);
        ApplicationModules.getInstants().saveWeatherData(context, key, cached);

        page(activity).onRefresh();
        // An updated time newer than the backdated one can only come from a fetch that rewrote the
        // cache.
        assertTrue(StandInProxy.idleUntil(() ->
                ApplicationModules.getInstants().getWeatherData(context, key).getUpdatedTime() > twentyMinutesAgo));

        // Offline, stale data is not fetched: the page says why.
        cached.setUpdatedTime(twentyMinutesAgo);
        // The stale copy is saved again so that, offline, refresh has a reason to fetch and must
        // instead toast that no network was found.
        ApplicationModules.getInstants().saveWeatherData(context, key, cached);
        setOnline(false);
        page(activity).onRefresh();
        assertTrue(StandInProxy.idleUntil(() -> context.getString(R.string.network_not_found).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void pagingLoadsEachPlaceAndWrapsAroundWithTitleAndDotOnTheRealPlaceAndAResumeAfterAMinuteReloads() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Once the first page is filled, dot 0 marks the first real place, which is pager item 1.
        assertTrue(StandInProxy.idleUntil(() -> StartApp.pageFilled(activity)));
        ViewPager pager = activity.findViewById(R.id.pager);
        CirclePageIndicator dots = activity.findViewById(R.id.indicatorHome);
        assertEquals(0, dot(dots));

        // Item 2 is Paris and its dot is 1: for real places the dot index is the pager item minus
        // one.
        pager.setCurrentItem(2, false);
        assertTrue(StandInProxy.idleUntil(() -> StartApp.pageFilled(activity)));
        assertEquals("Paris, France", title(activity));
        assertEquals(1, dot(dots));

        // A swipe past the advertisement lands on the mirror of the first place, then jumps to it.
        pager.setCurrentItem(5);
        // A smooth scroll advances only when time passes and computeScroll is called, so each
        // frame idles the looper 100 ms and drives the scroller. There are at most 20 frames (2
        // s), stopping as soon as the pager has jumped to item 1.
        for (int frame = 0; frame < 20 && pager.getCurrentItem() != 1; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pager.computeScroll();
        }
        assertEquals(1, pager.getCurrentItem());
        assertEquals(NEW_YORK, title(activity));
        assertEquals(0, dot(dots));

        // The last reload was 61 s ago (the page's own clock is the wall clock).
        activity.setTitleText("");
        Field lastResume = MainActivity.class.getDeclaredField("lastResumeTime");
        lastResume.setAccessible(true);
        // Backdating lastResumeTime by 61 s puts the last resume more than a minute ago, which is
        // what makes pause and resume reload.
        lastResume.setLong(activity, System.currentTimeMillis() - 61 * 1000);
        controller.pause().resume();
        assertEquals(NEW_YORK, title(activity));
    }

    @Test
    public void withSnapOnTheFilledDotIsTheSelectedPlacesDot() throws Exception {
        MainActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.pager);
        CirclePageIndicator dots = activity.findViewById(R.id.indicatorHome);
        // With snap on, the selected dot follows the selected page: Tokyo at item 3 gives
        // selectedPage 2, again item minus one.
        dots.setSnap(true);
        pager.setCurrentItem(3, false);
        Field selectedPage = CirclePageIndicator.class.getDeclaredField("selectedPage");
        selectedPage.setAccessible(true);
        assertEquals(2, selectedPage.getInt(dots));
    }

    @Test
    public void theSystemDateFormatPrintsTheDayAtThePlacesOffset() {
        TimeZone device = TimeZone.getDefault();
        // UTC as the default zone leaves the printed day depending only on the offset argument;
        // the finally block restores the device zone so later tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // 23:30 on 3 June 2024 in UTC is already 4 June at UTC+9.
            assertEquals("Jun 4, 2024", DateTimeUtils.formatUserDate(context, 1717457400000L, 9 * 3600000));
        } finally {
            TimeZone.setDefault(device);
        }
    }

    /**
     * Reads the indicator's private currentPage, the dot currently drawn as filled.
     */
    private static int dot(CirclePageIndicator dots) throws Exception {
        Field currentPage = CirclePageIndicator.class.getDeclaredField("currentPage");
        currentPage.setAccessible(true);
        return currentPage.getInt(dots);
    }

    @Test
    public void detailScreensOpenFromThePageAndBackReturnsToIt() throws Exception {
        MainActivity activity = launch();
        View page = StartApp.currentPage(activity);

        // The more-days row replaces the pager with a ForecastFragment in fragment_container.
        page.findViewById(R.id.llMoreDay).performClick();
        assertTrue(detail(activity) instanceof ForecastFragment);
        // Back through onKeyDown must pop the detail screen and bring back the pager with the
        // place title.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, detail(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals(NEW_YORK, title(activity));

        // The more-hours row opens a RadarFragment, closed this time through the toolbar's
        // navigation button instead of the back key.
        page.findViewById(R.id.llMoreHour).performClick();
        assertTrue(detail(activity) instanceof RadarFragment);
        navigationButton(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, detail(activity));

        RecyclerView days = page.findViewById(R.id.rvDay);
        // Laying out the day list creates its view holders; the row at adapter position 1 (the
        // second day) opens a SettingsFragment whose hourly list should hold 24 rows starting at
        // 00:00.
        layOut(days);
        days.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rl_day_of_week).performClick();
        assertTrue(detail(activity) instanceof SettingsFragment);
        RecyclerView dayHours = activity.findViewById(R.id.rv_day_detail_hours);
        // That list's adapter is set asynchronously, so the test waits for it before counting
        // rows.
        assertTrue(StandInProxy.idleUntil(() -> dayHours.getAdapter() != null));
        assertEquals(24, dayHours.getAdapter().getItemCount());
        assertEquals("00:00", text(StandInProxy.row(dayHours, 0), R.id.tvHourItem));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();

        // The more-detail row shows a dialog rather than a fragment, with a non-empty weather
        // summary.
        page.findViewById(R.id.llMoreDetail).performClick();
        Dialog today = ShadowDialog.getLatestDialog();
        assertTrue(today.isShowing());
        assertTrue(((TextView) today.findViewById(R.id.tv_weather_summary)).getText().length() > 0);
    }

    /**
     * Returns the first ImageButton child of the toolbar, taken as its navigation button; it
     * returns null if there is none, and the caller's click would then fail.
     */
    static View navigationButton(MainActivity activity) {
        android.support.v7.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) return toolbar.getChildAt(i);
        }
        return null;
    }

    /**
     * Idling first lets pending fragment transactions commit, so the result is whatever occupies
     * fragment_container now, or null after a pop.
     */
    private static Fragment detail(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The view is measured exactly 1080 wide and at most 1920 tall, then laid out at its measured
     * height; this is enough for child positions such as getLeft to be real.
     */
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    @Test
    public void autoBackgroundFollowsTheWeatherIconAndTheDrawerToggleStaysInStep() throws Exception {
        MainActivity activity = launch();
        View background = StartApp.currentPage(activity).findViewById(R.id.ll_weather_background);
        ToggleButton drawerToggle = activity.findViewById(R.id.tg_backround_by_weather);
        // Auto background starts on: the page background is not a plain ColorDrawable and the
        // drawer toggle is checked.
        assertFalse(background.getBackground() instanceof ColorDrawable);
        assertTrue(drawerToggle.isChecked());

        // Turning it off from the menu item sets a ColorDrawable of color 0 on the page and
        // unchecks the drawer toggle, keeping the two controls in step.
        activity.findViewById(R.id.auto_change_bg).performClick();
        assertTrue(background.getBackground() instanceof ColorDrawable);
        assertEquals(0, ((ColorDrawable) background.getBackground()).getColor());
        assertFalse(drawerToggle.isChecked());

        // Switching back on from the drawer toggle restores the weather background and stores true
        // under key_auto_change_bg.
        drawerToggle.performClick();
        assertFalse(background.getBackground() instanceof ColorDrawable);
        assertTrue(new PreferenceHelper().getBooleanSPR("key_auto_change_bg", context));
    }

    @Test
    public void shareRateAndWebsiteButtonsSendTheirIntents() throws Exception {
        // A registered resolve info for plain-text sends gives the share button a target package,
        // and the chooser's wrapped intent is expected to name exactly that package.
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new android.content.pm.ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.Composer";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        MainActivity activity = launch();
        View page = StartApp.currentPage(activity);

        page.findViewById(R.id.iv_share_home).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", share.getPackage());

        page.findViewById(R.id.iv_rate_home).performClick();
        // The rate intent is read from the application's shadow rather than the activity's, and
        // its data must be the market details URI for this package.
        Intent rate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.live.weather.forecast.chanel.radar", rate.getDataString());

        page.findViewById(R.id.ll_website).performClick();
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        // Only the scheme prefix of the website address is checked, not the full address.
        assertTrue(website.getDataString().startsWith("http"));
    }
}
