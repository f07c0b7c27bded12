/*
 * Tests the lock-screen feature end to end under Robolectric. Each test starts a local
 * WeatherProxyServer that answers for New York and launches MainActivity, which saves the home
 * weather to preferences. It then builds LockScreen services and reads their overlay window from
 * the shadow window manager, laid out at 1080 by 1920. The helpers launch, homeWeather, window and
 * slide are shared by the tests. window must be called only after a LockScreen is created, because
 * it reads the last view added. setUp grants overlay permission, so a test that needs it refused
 * must revoke it itself, as the first test does.
 */
package com.live.weather.forecast.chanel.radar;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.live.weather.forecast.chanel.radar.database.Preference;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.weather.DataDay;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.network.WeatherDataFetcher;
import com.live.weather.forecast.chanel.radar.service.LockScreen;
import com.live.weather.forecast.chanel.radar.service.ServiceLockScreen;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.weather.UnlockBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import weatherproxy.WeatherProxyServer;

import static com.live.weather.forecast.chanel.radar.StandInProxy.launcherTap;
import static com.live.weather.forecast.chanel.radar.StandInProxy.place;
import static com.live.weather.forecast.chanel.radar.StandInProxy.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lock screen: the host service, the screen-on receiver, the overlay and its two
 * pages, with the weather-proxy stand-in serving weather.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    /**
     * A new server is started in every setUp and stopped in tearDown, so no test sees another
     * test's server.
     */
    private WeatherProxyServer server;
    private Application context;

    @Before
    public void setUp() throws Exception {
        // The server starts before anything launches, so the app's first fetch for the current
        // place is answered by it.
        server = StandInProxy.start("New York");
        context = RuntimeEnvironment.getApplication();
        // Granted by default because LockScreen, when overlays are refused, opens the permission
        // settings and stops itself instead of showing a window.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Launches the app as a launcher tap does and waits for the home page, which the overlay reads. */
    private MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherTap()).setup().get();
        // Both conditions are needed. The page being filled is not enough, because the overlay
        // reads KEY_ADD_DATABASE_WEATHER rather than the page. The assertion fails at once if
        // idleUntil gives up.
        assertTrue(StandInProxy.idleUntil(() -> StartApp.pageFilled(activity)
                && PreferenceHelper.getStringKey("KEY_ADD_DATABASE_WEATHER", context) != null));
        return activity;
    }

    private static WeatherEntity homeWeather(Context context) {
        // Reads back the JSON saved under KEY_ADD_DATABASE_WEATHER as a WeatherEntity, so it is
        // only meaningful after launch has waited for that key.
        return (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", WeatherEntity.class, context);
    }

    /** The overlay's window (the last view its service added), laid out at phone size. */
    private static View window(LockScreen lock) {
        // The shadow keeps every view added through the service's window manager in order, so the
        // newest overlay is the last element. An empty list throws here.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(lock.getSystemService(Context.WINDOW_SERVICE))).getViews();
        View root = views.get(views.size() - 1);
        // Views added to the window manager are not laid out by Robolectric. Exact 1080 by 1920
        // specs give the children real sizes; without them getWidth and getHeight stay zero and
        // slide would not move.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    private static void slide(UnlockBar bar) {
        // All four events share one down time t and are 50 ms apart, as the events of a single
        // gesture are.
        long t = SystemClock.uptimeMillis();
        // The touch runs along the vertical middle of the bar, so every point falls inside it.
        float y = bar.getHeight() / 2f;
        // The drag starts at the left padding, moves to half the width, then to the full width,
        // and lifts there. On a 1080-wide bar that is x = paddingLeft, 540, 1080.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, bar.getWidth(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
    }

    /**
     * Follows the chain from the drawer toggle to ServiceLockScreen and from its screen-on
     * receiver to LockScreen. It then checks that LockScreen exits when overlays are refused, and
     * that a second toggle click, confirmed in the dialog, turns it all off.
     */
    @Test
    public void theDrawerToggleStartsTheHostWhoseReceiverStartsTheOverlayOnScreenOn() throws Exception {
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = launch();
        ToggleButton toggle = activity.findViewById(R.id.tg_lock_screen);
        while (shadowOf(context).getNextStartedService() != null) ;

        // The started-service queue was drained just above, so the next service read after the
        // click is the one this toggle started.
        toggle.performClick();
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        // Robolectric only records the started intent; creating the service here is what lets the
        // screen-on broadcast below reach its receiver.
        Robolectric.buildService(ServiceLockScreen.class).create();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Broadcasts are delivered on the main looper, so it is idled before the started-service
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockScreen.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());

        // Overlays are refused from here on. The started-activity queue is drained next, so the
        // settings request is the first activity read.
        ShadowSettings.setCanDrawOverlays(false);
        while (shadowOf(context).getNextStartedActivity() != null) ;
        LockScreen lock = Robolectric.buildService(LockScreen.class).create().get();
        // Without overlay permission, creating LockScreen opens the manage-overlay settings and
        // stops itself.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(context).getNextStartedActivity().getAction());
        assertTrue(shadowOf(lock).isStoppedBySelf());

        while (shadowOf(context).getNextStoppedService() != null) ;
        // The first click left the toggle on, so this click turns it off. That path shows an
        // AlertDialog, and its positive button confirms the change.
        toggle.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so the work posted by the confirm runs before the stopped-service queue, drained
        // above, is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        // KEY_LOCK_SCREEN is false as well, the flag MainActivityTest shows a launch reads to
        // start the host service again.
        assertFalse(new PreferenceHelper().getBooleanSPR("KEY_LOCK_SCREEN", context));
    }

    /**
     * Checks each field of the overlay against the saved home weather, then checks both unlock
     * gestures.
     */
    @Test
    public void theOverlayShowsTheHomeWeatherOnTwoPagesAndTheSlideOrASidewaysSwipeUnlocks() throws Exception {
        launch();
        // Pressure unit 0 is the one whose text the assertion below builds with toMmHg and
        // mmhg_str.
        PreferenceHelper.saveIntSPR("key_pressure_unit", 0, context);
        WeatherEntity weather = homeWeather(context);
        // Entry 0 of the daily data is today, whose minimum and maximum the overlay shows.
        DataDay today = weather.getDaily().getData().get(0);

        LockScreen lock = Robolectric.buildService(LockScreen.class).create().get();
        // Read after create, because creating the service is what adds the overlay view.
        View root = window(lock);

        assertEquals(weather.getAddressFormatted(), text(root, R.id.tv_address_lock));
        // The clock is checked only for its HH:mm shape, because its value depends on when the
        // test runs.
        assertTrue(text(root, R.id.tv_time_hour_lock).matches("\\d\\d:\\d\\d"));
        assertEquals(weather.getCurrently().getSummary(), text(root, R.id.tv_summary_lock));
        // The saved values are in Fahrenheit and the overlay shows Celsius rounded. For example, a
        // minimum of 50.0 F becomes 10 and the text reads "Min 10".
        assertEquals("Min " + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())), text(root, R.id.tv_temperature_min_lock));
        assertEquals("Max " + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())), text(root, R.id.tv_temperature_max_lock));
        // The hourly list shows every hourly entry, while the daily list below always holds 8
        // items.
        assertEquals(weather.getHourly().getData().size(), ((RecyclerView) root.findViewById(R.id.rv_hour_weather)).getAdapter().getItemCount());
        // Humidity is stored as a fraction: 0.634 gives round(63.4) = 63 and the text "63 %".
        assertEquals(Math.round(weather.getCurrently().getHumidity() * 100) + " %", text(root, R.id.tvHumidityLock));
        assertEquals("" + Math.round(WeatherUtils.fahrenheitToCelsius(weather.getCurrently().getDewPoint())), text(root, R.id.tvDewPointLock));
        assertEquals(WeatherUtils.toMmHg(weather.getCurrently().getPressure()) + context.getString(R.string.mmhg_str), text(root, R.id.tvPressureLock));
        assertEquals(8, ((RecyclerView) root.findViewById(R.id.rv_day_lock_details)).getAdapter().getItemCount());

        // Sliding to the end unlocks: the service stops itself and its root is no longer among the
        // window manager's views.
        slide(root.findViewById(R.id.iv_unlock));
        assertTrue(shadowOf(lock).isStoppedBySelf());
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(lock.getSystemService(Context.WINDOW_SERVICE))).getViews().contains(root));

        // A second LockScreen tests the other way out, opening the SwipeLayout sideways, which
        // also stops the service.
        LockScreen again = Robolectric.buildService(LockScreen.class).create().get();
        ((SwipeLayout) window(again).findViewById(R.id.view_main_lock_screen)).open(false, true);
        assertTrue(shadowOf(again).isStoppedBySelf());
    }

    /**
     * Checks that the overlay fetches on create instead of showing the saved weather as it is.
     */
    @Test
    public void theOverlayRefreshAsksTheStandInAndShowsTheFreshWeather() throws Exception {
        // Paris is stored as the saved place, with the same coordinates as the fetch below.
        Preference.addDataBase(context, place("Paris, France", 48.8566, 2.3522));
        // What the home page last saved: Paris, with a summary the stand-in never gives.
        DataLayerTest.Answer answer = new DataLayerTest.Answer();
        // Fetches Paris from the local server through the same fetcher the app uses; the Answer
        // holds the JSON once done becomes true.
        new WeatherDataFetcher(answer).getWeatherData(48.8566, 2.3522, 0);
        assertTrue(StandInProxy.idleUntil(answer::done));
        JsonObject stale = new Gson().fromJson(answer.result, JsonObject.class);
        // "Yesterday" replaces the summary because the server never returns it, so seeing it later
        // would mean the overlay kept the saved copy.
        stale.getAsJsonObject("currently").addProperty("summary", "Yesterday");
        stale.addProperty("addressFormatted", "Paris, France");
        // Saved under the key the overlay reads, as the home page would save it.
        PreferenceHelper.saveStringSPR("KEY_ADD_DATABASE_WEATHER", stale.toString(), context);

        LockScreen lock = Robolectric.buildService(LockScreen.class).create().get();
        // The spinner is looked up once, and the lambda below polls that same instance until the
        // refresh ends.
        SwipeRefreshLayout spinner = window(lock).findViewById(R.id.swipe_refresh_lock_screen);

        // Refreshing ends only after the fetch answers, so waiting on it waits for the new data.
        assertTrue(StandInProxy.idleUntil(() -> !spinner.isRefreshing()));
        // The window is laid out again so the refreshed texts can be read.
        View root = window(lock);
        assertNotEquals("Yesterday", text(root, R.id.tv_summary_lock));
        // The address stays the saved one while the weather itself is replaced.
        assertEquals("Paris, France", text(root, R.id.tv_address_lock));
    }

    /**
     * Covers the overlay's settings menu, its Done and camera buttons, and how the home screen
     * reflects the lock flag afterwards.
     */
    @Test
    public void theMenuSavesItsTogglesAndItsDoneUnlocksAndTheHomeScreenFollows() throws Exception {
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = launch();
        ToggleButton drawerToggle = activity.findViewById(R.id.tg_lock_screen);
        // Turning the lock screen on from the drawer sets the home lock icon to ic_lock_home,
        // which the assertion records as the starting state.
        drawerToggle.performClick();
        ImageView lockIcon = activity.findViewById(R.id.iv_lock_home);
        assertEquals(R.drawable.ic_lock_home, shadowOf(lockIcon.getDrawable()).getCreatedFromResId());
        LockScreen lock = Robolectric.buildService(LockScreen.class).create().get();
        View root = window(lock);

        root.findViewById(R.id.iv_setting_lock).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ToggleButton daily = menu.findViewById(R.id.tg_notifi_screen_menu);
        // Turning the daily toggle on saves the string "true", not a boolean.
        daily.setChecked(true);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
        // Once notifications are disabled for the app, switching the toggle off keeps "true" and
        // shows the enable-notification toast instead.
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        daily.setChecked(false);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
        assertEquals(context.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());

        ((ToggleButton) menu.findViewById(R.id.tg_lock_screen_menu)).setChecked(false);
        // Unchecking the menu's lock toggle clears KEY_LOCK_SCREEN right away, before Done is
        // pressed.
        assertFalse(new PreferenceHelper().getBooleanSPR("KEY_LOCK_SCREEN", context));
        // Done stops the overlay. After idling, the home lock icon and the drawer toggle both
        // follow the cleared flag.
        menu.findViewById(R.id.tvDoneLock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(lock).isStoppedBySelf());
        assertEquals(R.drawable.ic_unlock_home, shadowOf(lockIcon.getDrawable()).getCreatedFromResId());
        assertFalse(drawerToggle.isChecked());

        // A new overlay tests the camera button, which opens MainActivity and stops the service.
        // The activity queue is drained first, so the next started activity is the camera
        // button's.
        LockScreen again = Robolectric.buildService(LockScreen.class).create().get();
        while (shadowOf(context).getNextStartedActivity() != null) ;
        window(again).findViewById(R.id.iv_camera_lock).performClick();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(new ComponentName(context, MainActivity.class), opened.getComponent());
        assertTrue(shadowOf(again).isStoppedBySelf());
    }
}
