/*
 * Starts the local weather proxy server and gathers the helpers that the Robolectric tests share.
 * The server's two URLs are published only as JVM system properties, so tests call start before
 * the application is created and stop the returned server themselves. Everything else works by
 * driving the paused main looper by hand: idleUntil is the waiting primitive under
 * launchController. The other helpers write app state straight into preferences, the weather cache
 * or JobScheduler and then act as the system would, by sending the clock tick or running a job's
 * onHandleWork.
 */
package com.live.weather.forecast.chanel.radar;

import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.location.Geometry;
import com.live.weather.forecast.chanel.radar.models.location.Location;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Map;
import java.util.function.BooleanSupplier;

import weatherproxy.WeatherProxyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the weather-proxy stand-in on a free port of 127.0.0.1 and points the app's settings at it;
 * also holds the helpers the tests share.
 */
public class StandInProxy {

    public static WeatherProxyServer start(String place) throws Exception {
        // Port 0 lets the operating system pick any free port, so runs never clash on a fixed one.
        // The caller owns the server and must stop it, as StartApp does in finally and WidgetTest
        // does in tearDown.
        WeatherProxyServer server = WeatherProxyServer.start(0, null, place);
        // System properties are global to the JVM, so these values outlive the server; the next
        // start overwrites them.
        System.setProperty("weather.proxy.url", server.proxyUrl());
        System.setProperty("weather.ipfind.url", server.ipFindUrl());
        return server;
    }

    /** Runs the paused main looper, where Volley delivers its replies, until done or 15 s pass. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each pass, so a condition that already holds never idles
        // the looper. Each pass sleeps 5 ms so background threads can post their replies, then
        // runs whatever the main looper holds.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This checks once more at the end, so a reply that lands in the last pass still counts.
        // Callers assert on the result.
        return done.getAsBoolean();
    }

    /** The intent a tap on the launcher icon sends. */
    static Intent launcherTap() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Starts MainActivity with the intent and runs the main looper until its first weather page is filled. */
    static ActivityController<MainActivity> launchController(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible. The assert fails
        // the test if no temperature shows within the 15 s of idleUntil.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertTrue(idleUntil(() -> StartApp.pageFilled(controller.get())));
        return controller;
    }

    /** Launches the app as a launcher tap does and waits for the first weather page. */
    static MainActivity launch() throws InterruptedException {
        return launchController(launcherTap()).get();
    }

    /**
     * WidgetTest reads the cached weather under "48.8566,2.3522", the same lat and lng it passes
     * here for Paris.
     */
    static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    static String text(View root, int id) {
        // This throws a NullPointerException if the id is not in the tree and a ClassCastException
        // if the view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** A row of a list laid out at a phone's size. */
    static View row(ViewGroup list, int index) {
        // Rows are only created by measuring and laying out. Exact 1080×1920 specs give the list a
        // phone-sized box, so getChildAt returns null for an index past the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(index);
    }

    /** Makes the cached weather of the place 20 minutes old. */
    static void ageCachedWeather(Context context, String key) {
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, key);
        // 20 × 60 × 1000 = 1,200,000 ms. If nothing is cached under the key, getWeatherData's
        // result is used unchecked.
        weather.setUpdatedTime(System.currentTimeMillis() - 20 * 60 * 1000L);
        ApplicationModules.getInstants().saveWeatherData(context, key, weather);
    }

    /**
     * Lets the clock tick in the minute of the reminder under hourKey, set to the current hour and
     * minute (plus minutesLater) as the time picker saves it.
     */
    static void tick(Context context, String hourKey, int minutesLater) {
        // The loop repeats if a minute boundary passed between saving the time and the tick. Once
        // minutesLater is taken off again, now holds the minute that was saved. For example, with
        // 0 minutes later, saving 09:59 at 09:59:59.9 and ticking at 10:00 gives 59 ≠ 0, so the
        // loop runs again with 10:00.
        Calendar now;
        do {
            now = Calendar.getInstance();
            now.add(Calendar.MINUTE, minutesLater);
            PreferenceHelper.saveIntSPR(hourKey, now.get(Calendar.HOUR_OF_DAY), context);
            // The minutes key is the hour key with "hour" replaced. A key without "hour" gets both
            // values, and the minute overwrites the hour.
            PreferenceHelper.saveIntSPR(hourKey.replace("hour", "minutes"), now.get(Calendar.MINUTE), context);
            context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            shadowOf(Looper.getMainLooper()).idle();
            now.add(Calendar.MINUTE, -minutesLater);
        } while (now.get(Calendar.MINUTE) != Calendar.getInstance().get(Calendar.MINUTE));
    }

    /**
     * Plays the system: runs the work enqueued for the job id in its job service, as JobScheduler would.
     */
    static void runJob(Context context, int jobId, Class<? extends Service> serviceClass) throws Exception {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        JobInfo job = jobs.getPendingJob(jobId);
        assertNotNull("no work enqueued for " + serviceClass.getSimpleName(), job);
        assertEquals(serviceClass.getName(), job.getService().getClassName());
        // Cancelling removes the pending job, so a second runJob for the same id fails the
        // assertNotNull unless new work was enqueued.
        jobs.cancel(jobId);
        // onHandleWork is protected, so it is called by reflection on the test thread. It gets a
        // new bare intent, not the enqueued work's intent, so extras on the enqueued work are not
        // seen.
        Service service = Robolectric.buildService(serviceClass).create().get();
        Method onHandleWork = serviceClass.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, new Intent(context, serviceClass));
    }

    /**
     * JobIntentService keeps one enqueuer per service in a static map, holding the JobScheduler of
     * the application that first enqueued; each test has a new application, so the map is emptied.
     */
    static void forgetEarlierApplications() throws Exception {
        // This relies on the support library's private field name; if the name differs,
        // getDeclaredField throws NoSuchFieldException. Call it before the test's first enqueue.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }
}
