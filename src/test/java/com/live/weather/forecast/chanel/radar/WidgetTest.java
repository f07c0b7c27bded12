/*
 * Tests the four home-screen widget providers with a JobScheduler shadow that records each
 * enqueued work intent. setUp starts the proxy, clears static widget and job state, unregisters
 * the providers' receivers and marks the broadcasts already sent as delivered. pump then acts as
 * the system in passes: it runs the main looper, hands each new broadcast to the provider it names
 * and runs each recorded job's onHandleWork on the test thread. settle repeats pump until
 * AsyncTask's serial executor has drained and no pass finds work. Tests create widgets through
 * ShadowAppWidgetManager, click the views it inflated and compare their texts with the weather
 * cached under PARIS_KEY.
 */
package com.live.weather.forecast.chanel.radar;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.live.weather.forecast.chanel.radar.activities.SettingActivity;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.database.Preference;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.network.UrlBuilder;
import com.live.weather.forecast.chanel.radar.util.DateTimeUtils;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.widgets.KWidgetProvider;
import com.live.weather.forecast.chanel.radar.widgets.NewWidgetProviderTrans;
import com.live.weather.forecast.chanel.radar.widgets.WidgetProvider;
import com.live.weather.forecast.chanel.radar.widgets.WidgetProviderTrans;
import com.live.weather.forecast.chanel.radar.widgets.WidgetState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import weatherproxy.WeatherProxyServer;

import static com.live.weather.forecast.chanel.radar.StandInProxy.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widgets: the four providers, their buttons and the refresh services,
 * with the weather-proxy stand-in serving weather. The test plays the system: it delivers each
 * widget broadcast to the provider it names and runs each enqueued job in its service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.JobQueue.class)
public class WidgetTest {

    private static final String PARIS = "Paris, France";
    private static final String TOKYO = "Tokyo, Japan";
    /**
     * These are the lat and lng that addParisAndTokyo saves for Paris, written as "lat,lng".
     */
    private static final String PARIS_KEY = "48.8566,2.3522";

    private WeatherProxyServer server;
    private Application context;
    private ShadowAppWidgetManager widgets;
    /**
     * This is the index in getBroadcastIntents of the next broadcast pump delivers. It only grows,
     * so each broadcast is delivered once.
     */
    private int delivered;
    /**
     * This counts every piece of work pump found: a busy looper, a broadcast or a job. settle
     * compares it across a pass to detect progress.
     */
    private int handled;

    /** JobScheduler as JobIntentService meets it on the device: keeps each enqueued work intent. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * The list is static, so it outlives a test and setUp clears it. Each entry holds the
         * service class name, then the work intent. The list is synchronized because enqueue may
         * run on another thread than the test thread, which empties it.
         */
        static final List<Object[]> work = Collections.synchronizedList(new ArrayList<>());
        /**
         * This is not reset in setUp; a test that counts enqueues sets it to 0 itself.
         */
        static int enqueued;

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(new Object[]{job.getService().getClassName(), item.getIntent()});
            enqueued++;
            // Delegating keeps the base shadow's own record of the job as well.
            return super.enqueue(job, item);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StandInProxy.start("New York");
        // Robolectric gives each test a new application, so all per-application state starts
        // empty.
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        JobQueue.work.clear();
        WidgetState.refreshingAddressIds.clear();
        // WidgetState is static and would otherwise carry widget and refresh state from the
        // previous test.
        WidgetState.clearAll(context);
        // Robolectric hands an explicit broadcast to every receiver whose filter takes its action;
        // Android hands it to the named component only, as pump() does for the providers.
        for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowOf(context).getRegisteredReceivers())) {
            // The loop walks a copy, because unregistering changes the registered list.
            if (wrapper.broadcastReceiver instanceof AppWidgetProvider) {
                context.unregisterReceiver(wrapper.broadcastReceiver);
            }
        }
        // Broadcasts sent before this point, during application creation, are skipped rather than
        // delivered.
        delivered = shadowOf(context).getBroadcastIntents().size();
    }

    @After
    public void tearDown() throws Exception {
        // Settling first lets pending jobs and broadcasts run while the server is still up, so
        // they neither reach a stopped server nor spill into the next test.
        settle();
        server.stop();
    }

    private void addParisAndTokyo() {
        Preference.addDataBase(context, place(PARIS, 48.8566, 2.3522));
        Preference.addDataBase(context, place(TOKYO, 35.6762, 139.6503));
    }

    /**
     * Runs the main looper, delivers the widget broadcasts to their providers and runs the enqueued
     * jobs in their services, at least once and then until done or 15 s pass.
     */
    private boolean pump(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        // Unlike idleUntil, a pass always runs before the check. In each pass, broadcasts sent
        // while the looper ran are delivered in the same pass. Broadcasts and jobs started by
        // onHandleWork wait for the next pass, except jobs, which the job loop picks up at once.
        do {
            Thread.sleep(5);
            // Pending looper messages count as work so that settle sees progress.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) handled++;
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
            // The list is read live, so a broadcast sent by a provider's onReceive is delivered in
            // this same loop.
            while (delivered < broadcasts.size()) {
                Intent intent = broadcasts.get(delivered++);
                handled++;
                // Implicit broadcasts such as ACTION_TIME_TICK have no component and are left to
                // Robolectric's registered receivers. Each delivery builds a new provider
                // instance, so a provider keeps no fields between broadcasts.
                if (intent.getComponent() != null) {
                    Object receiver = Class.forName(intent.getComponent().getClassName()).newInstance();
                    if (receiver instanceof AppWidgetProvider) {
                        ((AppWidgetProvider) receiver).onReceive(context, intent);
                    }
                }
            }
            while (!JobQueue.work.isEmpty()) {
                // Jobs run first in, first out; jobs enqueued during onHandleWork are appended and
                // run in this loop.
                Object[] job = JobQueue.work.remove(0);
                handled++;
                Class<?> serviceClass = Class.forName((String) job[0]);
                // Each job gets a newly created service. onHandleWork is protected, so reflection
                // calls it directly with the recorded intent.
                Object service = Robolectric.buildService((Class) serviceClass).create().get();
                Method onHandleWork = serviceClass.getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                onHandleWork.invoke(service, job[1]);
            }
        } while (!done.getAsBoolean() && System.currentTimeMillis() < deadline);
        return done.getAsBoolean();
    }

    /**
     * Pumps until the weather tasks queued so far have run and what they started has landed, or
     * 15 s pass, so that no step's work (nor a test's before it) is counted in the next.
     */
    private void settle() throws Exception {
        // The serial executor runs tasks in order, so a countdown queued behind every earlier task
        // fires only after they have finished. The outer loop repeats while a pass found work or
        // left messages, because that work can queue more tasks. For example, a broadcast that
        // starts a task raises handled and forces another pass; the pass that finds nothing and an
        // idle looper ends the loop.
        long deadline = System.currentTimeMillis() + 15000;
        int before;
        do {
            before = handled;
            CountDownLatch drained = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
            pump(() -> drained.getCount() == 0);
        } while ((before != handled || !shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < deadline);
    }

    private View view(int widgetId, int viewId) {
        // getViewFor gives the view Robolectric inflated and updates from the widget's
        // RemoteViews. A missing id gives null; text passes that null on, while spinning throws on
        // it.
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    private String text(int widgetId, int viewId) {
        View view = view(widgetId, viewId);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private boolean shows(int widgetId, String place) {
        return place.equals(text(widgetId, R.id.tv_address_widget));
    }

    private boolean spinning(int widgetId) {
        return view(widgetId, R.id.iv_refresh_widget_animation).getVisibility() == View.VISIBLE;
    }

    private long parisTemperature() {
        // The cache holds Fahrenheit: tests compare this directly when the Fahrenheit preference
        // is set and convert it to Celsius otherwise. It is rounded before any conversion; for
        // example, 68.4 rounds to 68, which converts to 20.0 and then rounds to 20.
        return Math.round(ApplicationModules.getInstants().getWeatherData(context, PARIS_KEY).getCurrently().getTemperature());
    }

    /** Ages the cached weather of Paris by three hours. */
    private void ageParis() {
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, PARIS_KEY);
        // 3 × 60 × 60 × 1000 = 10,800,000 ms.
        weather.setUpdatedTime(System.currentTimeMillis() - 3 * 60 * 60 * 1000L);
        ApplicationModules.getInstants().saveWeatherData(context, PARIS_KEY, weather);
    }

    /** Paris weather as the forecast gave it the given number of seconds ago. */
    private WeatherEntity parisFrom(long secondsAgo) throws Exception {
        // time is in Unix seconds. The request goes straight to the running proxy, so the server
        // must be up. The updated time is set to that moment in milliseconds, so the cache looks
        // exactly that old.
        long time = System.currentTimeMillis() / 1000 - secondsAgo;
        try (InputStream in = new URL(UrlBuilder.buildHistoricalForecastUrl(48.8566, 2.3522, time)).openStream()) {
            WeatherEntity weather = WeatherUtils.parseWeatherEntity(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            weather.setUpdatedTime(time * 1000);
            return weather;
        }
    }

    private boolean parisFresh() {
        // Fresh means saved within the last 60 s, which only a new fetch during the test can give.
        return System.currentTimeMillis() - ApplicationModules.getInstants().getWeatherData(context, PARIS_KEY).getUpdatedTime() < 60 * 1000L;
    }

    @Test
    public void eachProviderDrawsTheEmptyWidgetThenItsPlaceInTheUsersUnitAndOpensSettingsOnATap() throws Exception {
        // The preference is saved before any widget exists, so every first draw already uses
        // Fahrenheit.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        int plain = widgets.createWidget(WidgetProvider.class, R.layout.view_widget);
        int trans = widgets.createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        int newTrans = widgets.createWidget(NewWidgetProviderTrans.class, R.layout.view_widget_new_trans);
        int k = widgets.createWidget(KWidgetProvider.class, R.layout.layout_kwidget);
        int[] all = {plain, trans, newTrans, k};
        for (int id : all) {
            // No place is saved yet, so each provider draws its empty state.
            assertTrue(text(id, R.id.tv_day_widget_empty).length() > 0);
        }

        addParisAndTokyo();
        WeatherUtils.refreshWidgets(context);
        assertTrue(pump(() -> shows(plain, PARIS) && shows(trans, PARIS) && shows(newTrans, PARIS) && shows(k, PARIS)));

        // With Fahrenheit on, the widgets show the cached value rounded, without conversion.
        String temperature = String.valueOf(parisTemperature());
        for (int id : all) {
            assertEquals(temperature, text(id, R.id.tv_temperature_widget));
            assertTrue(text(id, R.id.tv_summary_widget).length() > 0);
            assertTrue(text(id, R.id.tv_day_widget).length() > 0);
        }
        // The unit label differs per layout, so only the plain and K layouts are checked.
        assertEquals("O F", text(plain, R.id.tv_temperature_type));
        assertEquals("° F", text(k, R.id.tv_temperature_type));
        WeatherEntity paris = ApplicationModules.getInstants().getWeatherData(context, PARIS_KEY);
        // Humidity is a fraction, so 0.634 gives 63 and then "63%".
        assertEquals(Math.round(paris.getCurrently().getHumidity() * 100) + "%", text(k, R.id.hudimity));
        assertTrue(text(k, R.id.max_temp).endsWith("°F"));
        assertTrue(text(k, R.id.time_6).length() > 0);

        view(trans, R.id.ll_widget).performClick();
        // If the click starts nothing, this is null and the next line throws.
        Intent settings = shadowOf(context).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(PARIS, settings.getStringExtra("KEY_LOCATION_WIDGET"));
    }

    @Test
    public void theRefreshButtonFetchesFreshWeatherSavesItAndStopsTheSpinner() throws Exception {
        addParisAndTokyo();
        int id = widgets.createWidget(WidgetProvider.class, R.layout.view_widget);
        // Creating the widget runs its update, which draws Paris, the first saved place.
        assertTrue(pump(() -> shows(id, PARIS)));
        // Aged weather gives the refresh a reason to fetch.
        ageParis();

        view(id, R.id.iv_refresh_widget).performClick();
        // This waits for the spinner to show, then in a second pump for it to hide, so an instant
        // redraw that never showed it fails.
        assertTrue(pump(() -> spinning(id)));
        assertTrue(pump(() -> !spinning(id)));

        long age = System.currentTimeMillis() - ApplicationModules.getInstants().getWeatherData(context, PARIS_KEY).getUpdatedTime();
        assertTrue(age < 60 * 1000L);
        assertTrue(shows(id, PARIS));
    }

    @Test
    public void aRefreshThatFailsOrFindsNoNetworkRedrawsFromTheCacheAndStopsTheSpinner() throws Exception {
        addParisAndTokyo();
        int id = widgets.createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        assertTrue(pump(() -> shows(id, PARIS)));
        ageParis();
        // With the server stopped, the fetch fails and the widget must fall back to the cache.
        server.stop();

        view(id, R.id.iv_refresh_widget).performClick();
        assertTrue(pump(() -> spinning(id)));
        assertTrue(pump(() -> !spinning(id)));

        assertTrue(shows(id, PARIS));
        // With no Fahrenheit preference, the cached Fahrenheit value is drawn converted to
        // Celsius.
        assertEquals(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(parisTemperature()))),
                text(id, R.id.tv_temperature_widget));

        // A null active network makes the device look offline, which tests the second path without
        // any request.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        view(id, R.id.iv_refresh_widget).performClick();
        assertTrue(pump(() -> spinning(id)));
        assertTrue(pump(() -> !spinning(id)));
        assertTrue(shows(id, PARIS));
    }

    @Test
    public void nextAndPreviousShowTheOtherSavedPlaceAndWrapAround() throws Exception {
        addParisAndTokyo();
        int id = widgets.createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        assertTrue(pump(() -> shows(id, PARIS)));

        // With two places, next goes from Paris to Tokyo and then wraps to Paris; previous from
        // Paris wraps to Tokyo.
        view(id, R.id.iv_next_widget).performClick();
        assertTrue(pump(() -> shows(id, TOKYO)));
        view(id, R.id.iv_next_widget).performClick();
        assertTrue(pump(() -> shows(id, PARIS)));
        view(id, R.id.iv_previous_widget).performClick();
        assertTrue(pump(() -> shows(id, TOKYO)));
    }

    @Test
    public void severalWidgetsOfOneProviderAllDraw() throws Exception {
        addParisAndTokyo();
        // The three ids belong to one provider, so one provider must draw every id it is given.
        int[] ids = widgets.createWidgets(KWidgetProvider.class, R.layout.layout_kwidget, 3);

        assertTrue(pump(() -> shows(ids[0], PARIS) && shows(ids[1], PARIS) && shows(ids[2], PARIS)));
    }

    @Test
    public void eachProviderRefetchesWeatherSoOldThatNoHourMatchesAndShowsIt() throws Exception {
        addParisAndTokyo();
        AppWidgetProvider[] providers = {new WidgetProvider(), new WidgetProviderTrans(), new NewWidgetProviderTrans(), new KWidgetProvider()};
        int[] ids = {widgets.createWidget(WidgetProvider.class, R.layout.view_widget),
                widgets.createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans),
                widgets.createWidget(NewWidgetProviderTrans.class, R.layout.view_widget_new_trans),
                widgets.createWidget(KWidgetProvider.class, R.layout.layout_kwidget)};
        assertTrue(pump(() -> shows(ids[0], PARIS) && shows(ids[1], PARIS) && shows(ids[2], PARIS) && shows(ids[3], PARIS)));

        for (int i = 0; i < providers.length; i++) {
            // Weather 259,200 s (three days) old is saved again for each provider, so every
            // provider starts from the same stale cache.
            ApplicationModules.getInstants().saveWeatherData(context, PARIS_KEY, parisFrom(3 * 24 * 60 * 60));
            ((TextView) view(ids[i], R.id.tv_temperature_widget)).setText("");
            providers[i].onUpdate(context, AppWidgetManager.getInstance(context), new int[]{ids[i]});
            // This first waits for the refetch to be saved, then for the widget to show its
            // Celsius value.
            assertTrue(pump(this::parisFresh));
            int id = ids[i];
            String celsius = String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(parisTemperature())));
            assertTrue(pump(() -> celsius.equals(text(id, R.id.tv_temperature_widget))));
        }
    }

    @Test
    public void aFailedRefreshOfStaleWeatherIsNotAskedForAgainAtOnce() throws Exception {
        addParisAndTokyo();
        int plain = widgets.createWidget(WidgetProvider.class, R.layout.view_widget);
        int trans = widgets.createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        // This waits until neither widget is refreshing, so their first fetches do not count
        // below.
        assertTrue(pump(() -> shows(plain, PARIS) && shows(trans, PARIS)
                && !WidgetState.isRefreshing(plain) && !WidgetState.isRefreshing(trans)));
        // Settling here drains earlier work before the counter is reset.
        settle();
        // This saves weather 10,800 s (three hours) old and takes the network away, so every
        // refresh fails.
        ApplicationModules.getInstants().saveWeatherData(context, PARIS_KEY, parisFrom(3 * 60 * 60));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        JobQueue.enqueued = 0;
        WeatherUtils.refreshWidgets(context);
        settle();
        // With two widgets, after settle has let every consequence run, the count is two. A failed
        // refresh that enqueued again would raise it.
        assertEquals(2, JobQueue.enqueued);
    }

    @Test
    public void theClockTickAndTheHalfHourlyRedrawKeepTheWidgetTimeCurrent() throws Exception {
        addParisAndTokyo();
        int id = widgets.createWidget(NewWidgetProviderTrans.class, R.layout.view_widget_new_trans);
        assertTrue(pump(() -> shows(id, PARIS)));

        ((TextView) view(id, R.id.tv_date_time)).setText("");
        // The tick is implicit, so Robolectric's registered clock receiver takes it, not pump's
        // delivery by component.
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertTrue(pump(() -> now().equals(text(id, R.id.tv_date_time))));

        ((TextView) view(id, R.id.tv_date_time)).setText("");
        // This advances the main looper's clock 31 minutes and runs delayed messages due in that
        // time, so a half-hourly redraw fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertTrue(pump(() -> now().equals(text(id, R.id.tv_date_time))));
    }

    @Test
    public void theClockReceiverRegisteredOnceOrMoreIsGoneAfterOneUnregister() {
        WidgetState.registerClockReceiver(context);
        WidgetState.unregisterClockReceiver(context);
        // This counts every receiver whose filter takes ACTION_TIME_TICK; none may remain after
        // one unregister.
        assertEquals(0, shadowOf(context).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction(Intent.ACTION_TIME_TICK)).count());
    }

    private static String now() {
        TimeZone zone = TimeZone.getDefault();
        // The offset is for this instant, so it includes daylight saving; the result is formatted
        // as 24-hour HH:mm.
        return DateTimeUtils.formatNow(zone.getOffset(System.currentTimeMillis()), "HH:mm");
    }
}
