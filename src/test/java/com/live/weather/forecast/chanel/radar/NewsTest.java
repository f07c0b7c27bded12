/*
 * Drives the daily news card from the setting to dismissal. turnNewsOnAndLeave enables news in the
 * drawer, grants overlay permission through the settings round trip and sends MainActivity to the
 * background. showCard fires the morning tick, runs the GetDataService job, waits for the card
 * activity's intent and builds that activity. card then finds the card view among the shadow
 * window manager's views. showCard sets cardActivity and tap uses it, so tap always acts on the
 * latest card.
 */
package com.live.weather.forecast.chanel.radar;

import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.database.Preference;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.fragments.NavigationDrawerFragment;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.weather.Currently;
import com.live.weather.forecast.chanel.radar.models.weather.DataDay;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.network.BaseApplication;
import com.live.weather.forecast.chanel.radar.news.DailyNewsDIalogActivity;
import com.live.weather.forecast.chanel.radar.news.GetDataService;
import com.live.weather.forecast.chanel.radar.news.WeatherNewsPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import weatherproxy.WeatherProxyServer;

import static com.live.weather.forecast.chanel.radar.StandInProxy.ageCachedWeather;
import static com.live.weather.forecast.chanel.radar.StandInProxy.forgetEarlierApplications;
import static com.live.weather.forecast.chanel.radar.StandInProxy.launchController;
import static com.live.weather.forecast.chanel.radar.StandInProxy.launcherTap;
import static com.live.weather.forecast.chanel.radar.StandInProxy.place;
import static com.live.weather.forecast.chanel.radar.StandInProxy.runJob;
import static com.live.weather.forecast.chanel.radar.StandInProxy.text;
import static com.live.weather.forecast.chanel.radar.StandInProxy.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issues 12 and 17: the daily weather news card (DailyNewsDIalogActivity), its start from the news
 * setting, and turning it off.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private WeatherProxyServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = StandInProxy.start("New York");
        context = RuntimeEnvironment.getApplication();
        forgetEarlierApplications();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The card on screen (a view added to the window manager), or null. */
    private View card() {
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        // The card is matched by its Got it button rather than by position, so other added windows
        // do not confuse the search.
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.btn_got_it) != null) return view;
        }
        return null;
    }

    /** The next activity started for the class, skipping others (the permission requests of the launch). */
    private Intent started(Class<?> activityClass) {
        Intent intent;
        // The search consumes the queue, so a matching intent is returned only once and the
        // skipped ones are gone.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents without a component, such as the settings actions, are skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Draws a second of frames, as the screen would: the drawer slides while it is drawn. */
    private static void drawFrames(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // A bitmap the size of the decor gives draw a real target. The decor must already have a
        // size, because createBitmap throws on a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty frames 16 ms apart, about a second, with the looper advanced between draws so the
        // drawer animation moves on.
        for (int frame = 0; frame < 60; frame++) {
            decor.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Launches the app, turns the news on in the drawer, grants the overlay and leaves the app. */
    private ActivityController<MainActivity> turnNewsOnAndLeave() throws Exception {
        ActivityController<MainActivity> controller = launchController(launcherTap());
        MainActivity main = controller.get();
        // The news row must be visible before its toggle is clicked.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_daily_weather_news).getVisibility());
        main.findViewById(R.id.tg_daily_weather_news).performClick();
        // Turning news on first asks in a MaterialDialog, and its positive action leads to the
        // overlay request.
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The request is made for a result, so the grant comes back through receiveResult below.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // Permission is granted before the result is delivered, so the check on return finds it
        // allowed.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(request.intent, android.app.Activity.RESULT_OK, null);
        assertTrue(WeatherNewsPrefs.isWeatherNewsEnabled(context));
        // Pausing and stopping puts the app in the background. The controller is returned so a
        // test can bring the app back to the front.
        controller.pause().stop();
        return controller;
    }

    /**
     * The latest card activity, set by showCard and read by tap.
     */
    private ActivityController<DailyNewsDIalogActivity> cardActivity;

    /** The morning tick's work starts the card's activity as a new task; the card is its overlay. */
    private View showCard() throws Exception {
        // Minute 0 of the morning hour is the tick that schedules the news job.
        tick(context, "key_notiff_hour_morning", 0);
        runJob(context, GetDataService.JOB_ID, GetDataService.class);
        Intent[] start = new Intent[1];
        // The one-element array lets the lambda keep the intent once found. started consumes the
        // queue, so a second call would return null.
        assertTrue(StandInProxy.idleUntil(() -> start[0] != null || (start[0] = started(DailyNewsDIalogActivity.class)) != null));
        // The card is started from a job, outside any activity, so its intent carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((start[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        cardActivity = Robolectric.buildActivity(DailyNewsDIalogActivity.class, start[0]).setup();
        // The view is read from the window manager only after the activity is set up.
        return card();
    }

    /** Taps a view of the card; an activity that finishes is then destroyed, as the system would. */
    private void tap(View card, int id) {
        card.findViewById(id).performClick();
        // Only a finishing activity is torn down, so a tap that does not finish leaves the card
        // running; the background-tap case relies on this.
        if (cardActivity.get().isFinishing()) cardActivity.pause().stop().destroy();
    }

    @Test
    public void theNewsSettingBringsTheCardAtTheMorningTimeWithFreshWeather() throws Exception {
        // Off: the morning tick starts nothing.
        tick(context, "key_notiff_hour_morning", 0);
        // No job is pending, so the morning tick does nothing while news is off.
        assertNull(context.getSystemService(JobScheduler.class).getPendingJob(GetDataService.JOB_ID));

        turnNewsOnAndLeave();
        Address current = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
        String key = ApplicationModules.getAddressId(current);
        // The cached weather is aged so the next check can tell a fresh fetch from the cache.
        ageCachedWeather(context, key);
        View card = showCard();
        // Updated within the last 60 000 ms, so the job fetched again before the card showed.
        assertTrue(System.currentTimeMillis() - ApplicationModules.getInstants().getWeatherData(context, key).getUpdatedTime() < 60000);
        assertEquals("New York,United States", text(card, R.id.tv_address_name));
        // The card activity's theme has windowIsTranslucent set.
        assertTrue(cardActivity.get().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent}).getBoolean(0, false));
        // Only the shape is checked: an integer, possibly negative.
        assertTrue(text(card, R.id.tvTemperature).matches("-?\\d+"));
    }

    @Test
    public void theCardShowsTheFirstPlaceInTheUsersUnitsAndItsButtonsCloseItOrOpenTheApp() throws Exception {
        Preference.addDataBase(context, place("Paris, France", 48.8566, 2.3522));
        turnNewsOnAndLeave();
        // Current location off makes Paris the first place. Fahrenheit and 12-hour time are set
        // after the app has left, so the card must read them when it is shown.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);

        View card = showCard();
        // Expected values come from the cache entry for Paris, keyed by its "lat,lng".
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, "48.8566,2.3522");
        Currently now = weather.getCurrently();
        DataDay today = weather.getDaily().getData().get(0);
        assertEquals("Paris, France", text(card, R.id.tv_address_name));
        assertFalse(text(card, R.id.tvDate).isEmpty());
        assertTrue(text(card, R.id.tvHour).matches("\\d\\d:\\d\\d"));
        assertTrue(text(card, R.id.tvHourType).matches("(?i)[ap]m"));
        // No conversion is applied, so with Fahrenheit on the card shows the stored value rounded;
        // for example, 53.6 shows as "54".
        assertEquals(Math.round(now.getTemperature()) + "", text(card, R.id.tvTemperature));
        assertEquals("F", text(card, R.id.tvTypeTemperature));
        assertEquals(Math.round(today.getTemperatureMin()) + "", text(card, R.id.tvMinTemperature));
        assertEquals(Math.round(today.getTemperatureMax()) + "", text(card, R.id.tvMaxTemperature));
        assertTrue(text(card, R.id.tvWind).contains(", "));
        // Precipitation probability is a fraction: 0.07 gives 7, and the text ends in "7%".
        assertTrue(text(card, R.id.tv_rain_probability).endsWith(Math.round(now.getPrecipProbability() * 100) + "%"));
        assertFalse(text(card, R.id.tvSummary).isEmpty());

        // Got it closes the card without opening the app.
        tap(card, R.id.btn_got_it);
        assertNull(card());
        assertNull(started(MainActivity.class));

        card = showCard();
        // The first tap on the background leaves the card up; the second closes it and opens
        // MainActivity.
        tap(card, R.id.iv_background_weather_news);
        assertNotNull(card());
        tap(card, R.id.iv_background_weather_news);
        assertNull(card());
        assertNotNull(started(MainActivity.class));

        card = showCard();
        // More details closes the card and opens the app in one tap.
        tap(card, R.id.btn_more_details);
        assertNull(card());
        assertNotNull(started(MainActivity.class));
    }

    @Test
    public void theCardsSettingsLinkOpensTheDrawerOnTheNewsToggleAndTurningItOffStopsTheCard() throws Exception {
        turnNewsOnAndLeave();
        View card = showCard();
        tap(card, R.id.tv_link_app_settings);
        assertNull(card());
        Intent open = started(MainActivity.class);
        // The intent carries OPEN_APP_SETTINGS, which makes MainActivity open its drawer.
        assertTrue(open.hasExtra("OPEN_APP_SETTINGS"));

        MainActivity main = launchController(open).get();
        // Waits 300 ms for the drawer to be asked to open, then draws frames so its slide finishes
        // and isDrawerOpen becomes true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        drawFrames(main);
        assertTrue(NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START));
        ToggleButton news = main.findViewById(R.id.tg_daily_weather_news);
        assertTrue(news.isShown());
        assertTrue(news.isChecked());
        // Come from the card's link, it turns off without the confirm dialog (openSettingsRequested).
        Dialog before = ShadowDialog.getLatestDialog();
        news.performClick();
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertFalse(news.isChecked());
        assertFalse(WeatherNewsPrefs.isWeatherNewsEnabled(context));

        // With news off, the morning tick no longer schedules the job.
        tick(context, "key_notiff_hour_morning", 0);
        assertNull(context.getSystemService(JobScheduler.class).getPendingJob(GetDataService.JOB_ID));
    }

    @Test
    public void theSettingsLinkOpensTheAppInANewProcessAndTheCardCannotStayWithoutTheOverlay() throws Exception {
        turnNewsOnAndLeave();
        // As in a new process that the clock started: MainActivity has not run, the flag is at its start value.
        BaseApplication.enableNetwork();
        // Even in this state, tapping the settings link on the card must start MainActivity with
        // OPEN_APP_SETTINGS.
        tap(showCard(), R.id.tv_link_app_settings);
        assertTrue(started(MainActivity.class).hasExtra("OPEN_APP_SETTINGS"));

        // Without the overlay permission there is no card, and its activity closes at once.
        ShadowSettings.setCanDrawOverlays(false);
        // Built without an intent. With overlays refused, the activity finishes during setup and
        // adds no window.
        assertTrue(Robolectric.buildActivity(DailyNewsDIalogActivity.class).setup().get().isFinishing());
        assertNull(card());
    }

    @Test
    public void theCardDoesNotShowWhileTheAppIsBackInFront() throws Exception {
        ActivityController<MainActivity> main = turnNewsOnAndLeave();
        // restart, start and resume bring the app back to the front.
        main.restart().start().resume();
        // An activity that finishes in onCreate goes on to no other step.
        assertTrue(Robolectric.buildActivity(DailyNewsDIalogActivity.class).create().get().isFinishing());
        // No card was added while the app is in the foreground.
        assertNull(card());
        // Returns the app to the background, as it was after turnNewsOnAndLeave.
        main.pause().stop();
    }
}
