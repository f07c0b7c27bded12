/*
 * Checks the radar screen and the home page's radar preview without rendering any map. Instead, it
 * records every URL and javascript: command handed to a WebView. Tests open RadarActivity the way
 * the app does: they click a button on MainActivity and replay the started intent. They then drive
 * the WebViewClient callbacks, the type menu and connectivity by hand. The recorded list is static
 * and shared, so it is cleared in setUp and again just before the loads a test compares.
 */
package com.live.weather.forecast.chanel.radar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.live.weather.forecast.chanel.radar.activities.radar.RadarActivity;
import com.live.weather.forecast.chanel.radar.database.Preference;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.util.radar.RadarUtils;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import weatherproxy.WeatherProxyServer;

import static com.live.weather.forecast.chanel.radar.StandInProxy.launch;
import static com.live.weather.forecast.chanel.radar.StandInProxy.place;
import static com.live.weather.forecast.chanel.radar.StandInProxy.row;
import static com.live.weather.forecast.chanel.radar.StandInProxy.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radar screen, its type menu, and the radar preview on the home page. The
 * radar page itself is not rebuilt: each job is right when the WebView is asked for the right
 * address and scripts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadarTest.RecordingWebView.class)
public class RadarTest {

    /** Every address and script the app's web views are asked to load, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Only the tests clear this list, never the shadow itself, so its entries keep their load
         * order until a test resets them.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recorded before delegating, so the base shadow still tracks the URL that
            // getLastLoadedUrl returns.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    private WeatherProxyServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // New York's coordinates from this server appear in the expected URLs and scripts below.
        server = StandInProxy.start("New York");
        context = RuntimeEnvironment.getApplication();
        // Cleared for each test because the list is static and would otherwise carry loads from
        // the previous test.
        RecordingWebView.loaded.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The screen's buttons take one click a frame. */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted before the caller inspects any state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RadarActivity openRadar(MainActivity activity, View button) {
        button.performClick();
        ShadowActivity.IntentForResult radar = shadowOf(activity).getNextStartedActivityForResult();
        // Every path checked here opens the radar screen for result with this request code,
        // whichever button it starts from.
        assertEquals(888, radar.requestCode);
        return Robolectric.buildActivity(RadarActivity.class, radar.intent).setup().get();
    }

    @Test
    public void theHomeRadarButtonOpensThePlacesRadarPageWhichReloadsByScriptAndShowsProgressUntilLoaded() throws Exception {
        MainActivity activity = launch();
        // Launching MainActivity already loads the home preview's web view, so clearing here keeps
        // only the radar screen's loads.
        RecordingWebView.loaded.clear();
        RadarActivity radar = openRadar(activity, StartApp.currentPage(activity).findViewById(R.id.btn_radar_address));

        // First run: no type saved yet, the default overlay both in the address and in the title.
        assertEquals(Collections.singletonList("http://weather-maps.example/en/radar-mobile?lat=40.7128&lng=-74.006&overlay=radar"),
                RecordingWebView.loaded);
        assertEquals("New York,United States", text(radar, R.id.tv_address_radar));
        assertEquals("Radar", text(radar, R.id.tv_type_radar));

        WebView web = radar.findViewById(R.id.web_view_radar);
        View progress = radar.findViewById(R.id.rl_progress);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The page callbacks are called directly on the client the activity installed.
        // onPageStarted shows the progress overlay.
        client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        // A second page start, such as a redirect, hides the map only until that page finishes.
        client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        // The map is visible again after the second finish, so a redirect does not leave it
        // hidden.
        assertEquals(View.VISIBLE, web.getVisibility());

        RecordingWebView.loaded.clear();
        // Reload does not load the URL again. It sends two scripts, first centring on the place
        // and then reapplying the saved overlay.
        click(radar, R.id.btn_radar_reload);
        assertEquals(Arrays.asList("javascript:W.maps.setView([40.7128,-74.006])", "javascript:W.store.set('overlay', 'radar')"),
                RecordingWebView.loaded);
        click(radar, R.id.btn_back_radar);
        assertTrue(radar.isFinishing());
    }

    @Test
    public void aPageThatNeverFinishesHidesTheProgressAfterNinetySeconds() throws Exception {
        // Built directly from extras, so no home screen or server lookup takes part. The extras
        // give the place's name and coordinates.
        Intent intent = new Intent(context, RadarActivity.class).putExtra("ADDRESS_NAME", "Paris, France")
                .putExtra("ADDRESS_LAT", 48.8566).putExtra("ADDRESS_LNG", 2.3522);
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        WebView web = radar.findViewById(R.id.web_view_radar);
        View progress = radar.findViewById(R.id.rl_progress);
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);

        // At 89 s the progress still shows. One more second reaches the 90 s limit, which hides it
        // even though onPageFinished never came.
        shadowOf(Looper.getMainLooper()).idleFor(89, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void theTypeMenuMarksTheSavedTypeAndAChoiceSwitchesTheOverlayByScriptButNotOffline() throws Exception {
        Preference.addDataBase(context, place("Paris, France", 48.8566, 2.3522));
        MainActivity activity = launch();
        // Page 2 holds the saved Paris place, so the radar opened from this button uses Paris.
        activity.getPager().setCurrentItem(2);
        RadarActivity radar = openRadar(activity, activity.findViewById(R.id.llWeatherRadar));
        assertEquals("Paris, France", text(radar, R.id.tv_address_radar));
        View menu = radar.findViewById(R.id.fr_drop_menu_radar);

        click(radar, R.id.iv_drop_menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        RecyclerView types = menu.findViewById(R.id.rv_drop_menu);
        // Six types are listed. Row 0 is Radar, and it shows its active icon because no other type
        // has been saved.
        assertEquals(6, types.getAdapter().getItemCount());
        ImageView radarIcon = row(types, 0).findViewById(R.id.iv_type_map_radar);
        assertEquals(R.drawable.ic_radar_type_radar_active, shadowOf(radarIcon.getDrawable()).getCreatedFromResId());

        RecordingWebView.loaded.clear();
        // Row 2 is Temperature. Choosing it saves the type, changes the title and closes the menu.
        // It then sends two scripts: the overlay switch, then the metric in degrees Celsius.
        row(types, 2).findViewById(R.id.view_type_radar_item).performClick();
        assertEquals(RadarUtils.TEMPERATURE, PreferenceHelper.getRadarType(context));
        assertEquals("Temperature", text(radar, R.id.tv_type_radar));
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(Arrays.asList("javascript:W.store.set('overlay', 'temp')", "javascript:W.overlays.temp.setMetric('\u00b0C')"),
                RecordingWebView.loaded);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the menu stays closed and a toast appears instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(radar, R.id.iv_drop_menu);
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHomePagesRadarPreviewLoadsThePlacesRadarPageAndATapOpensTheRadarScreen() throws Exception {
        MainActivity activity = launch();
        View page = StartApp.currentPage(activity);

        ViewGroup preview = page.findViewById(R.id.web_radar_address);
        // The preview holds exactly one web view child, loaded with the place's radar page.
        assertEquals(1, preview.getChildCount());
        assertEquals("http://maps.example/en/radar-mobile?lat=40.7128&lng=-74.006&overlay=radar",
                shadowOf((WebView) preview.getChildAt(0)).getLastLoadedUrl());
        // Tapping the map background opens the same radar screen as the radar button.
        RadarActivity radar = openRadar(activity, page.findViewById(R.id.ll_bg_map));
        assertEquals("New York,United States", text(radar, R.id.tv_address_radar));
    }

    @Test
    public void fromTheAdPageTheRadarOpensAtTheFirstPlaceEvenBeforeTheCurrentPlaceIsFound() throws Exception {
        // Offline, the current place stays without coordinates: [current, ad], the ad on page 2.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Built from the launcher intent only after going offline, so the first lookup of the
        // current place cannot succeed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, StandInProxy.launcherTap()).setup().get();
        activity.getPager().setCurrentItem(2);
        RadarActivity radar = openRadar(activity, activity.findViewById(R.id.llWeatherRadar));
        // The default of 1 would come back if the extra were missing, so 0.0 shows the latitude
        // was sent from the current place before it had coordinates.
        assertEquals(0.0, radar.getIntent().getDoubleExtra("ADDRESS_LAT", 1), 0);
    }
}
