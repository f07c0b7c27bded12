package com.live.weather.forecast.chanel.radar;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.live.weather.forecast.chanel.radar.database.Preference;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.service.ServiceLockScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import weatherproxy.WeatherProxyServer;

import static com.live.weather.forecast.chanel.radar.StandInProxy.launch;
import static com.live.weather.forecast.chanel.radar.StandInProxy.launcherTap;
import static com.live.weather.forecast.chanel.radar.StandInProxy.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private WeatherProxyServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = StandInProxy.start("New York");
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launchShowsTheCurrentPlaceBeforeTheSavedOnesEachFilledFromTheProxy() throws Exception {
        Preference.addDataBase(context, place("Paris, France", 48.8566, 2.3522));
        Preference.addDataBase(context, place("Tokyo, Japan", 35.6762, 139.6503));
        new PreferenceHelper().saveBooleanSPR("KEY_LOCK_SCREEN", true, context);

        MainActivity activity = launch();

        assertEquals("New York,United States", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        // The current place, the two saved places and the advertisement entry, between two mirror pages.
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        View page = StartApp.currentPage(activity);
        assertTrue(((TextView) page.findViewById(R.id.tvSummary)).getText().length() > 0);
        RecyclerView hourly = page.findViewById(R.id.rvHour);
        RecyclerView daily = page.findViewById(R.id.rvDay);
        assertEquals(25, hourly.getAdapter().getItemCount());
        assertEquals(8, daily.getAdapter().getItemCount());
        // The lock screen chosen earlier stays on, its service running.
        assertTrue(((ToggleButton) MainActivity.drawerFragment.getView().findViewById(R.id.tg_lock_screen)).isChecked());
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void launchWithoutNetworkShowsTheNetworkDialog() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Robolectric.buildActivity(MainActivity.class, launcherTap()).setup();
        StandInProxy.idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(context.getString(R.string.network_not_found), title.getText().toString());
    }
}
