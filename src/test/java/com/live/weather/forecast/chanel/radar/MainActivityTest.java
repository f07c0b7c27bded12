/*
 * Tests MainActivity's launch under Robolectric against a local WeatherProxyServer that answers
 * for New York. It checks the page order and contents and that a saved lock-screen choice restarts
 * ServiceLockScreen. It also checks the network dialog when offline and its absence when the
 * current place is off. A last test makes sure BaseActivity survives a touch whose handler removes
 * the focused view.
 */
package com.live.weather.forecast.chanel.radar;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.live.weather.forecast.chanel.radar.activities.BaseActivity;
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
import static org.junit.Assert.assertFalse;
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
        // Two places are saved before launch, so the pager is built with them.
        Preference.addDataBase(context, place("Paris, France", 48.8566, 2.3522));
        Preference.addDataBase(context, place("Tokyo, Japan", 35.6762, 139.6503));
        // Saved as on, so the launch must start ServiceLockScreen and must not stop it.
        new PreferenceHelper().saveBooleanSPR("KEY_LOCK_SCREEN", true, context);

        MainActivity activity = launch();

        // The title is the current place's address as the server resolves it, ahead of the saved
        // places.
        assertEquals("New York,United States", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        // The current place, the two saved places and the advertisement entry, between two mirror pages.
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        View page = StartApp.currentPage(activity);
        assertTrue(((TextView) page.findViewById(R.id.tvSummary)).getText().length() > 0);
        RecyclerView hourly = page.findViewById(R.id.rvHour);
        RecyclerView daily = page.findViewById(R.id.rvDay);
        // The filled page shows 25 hourly and 8 daily entries for the server's answer.
        assertEquals(25, hourly.getAdapter().getItemCount());
        assertEquals(8, daily.getAdapter().getItemCount());
        // The lock screen chosen earlier stays on, its service running.
        assertTrue(((ToggleButton) MainActivity.drawerFragment.getView().findViewById(R.id.tg_lock_screen)).isChecked());
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // No stop is recorded, so the launch did not stop the service after starting it.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void launchWithoutNetworkShowsTheNetworkDialog() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Robolectric.buildActivity(MainActivity.class, launcherTap()).setup();
        // The wait's result is not asserted; the checks below fail if no dialog appeared.
        StandInProxy.idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The AlertDialog's title view uses appcompat's alertTitle id.
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(context.getString(R.string.network_not_found), title.getText().toString());
    }

    @Test
    public void onlineWithTheCurrentPlaceOffNoNetworkDialogShowsAndTheOnlyPageTakesItsRefresh() throws Exception {
        // With the current place off and no saved places, no page for a place is built.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherTap()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Searches all shown dialogs, not only the latest, so any visible network dialog fails the
        // test.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(android.support.v7.appcompat.R.id.alertTitle) != null
                && context.getString(R.string.network_not_found).equals(
                ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString())));

        // The advertisement entry is the only page; back from the Wi-Fi settings it is refreshed.
        activity.setTitleText("");
        // Request code 115 with result 0 is delivered directly, as on the return from Wi-Fi
        // settings. The title was cleared first, so its reappearance shows the refresh set it.
        activity.onActivityResult(115, 0, null);
        assertEquals(context.getString(R.string.txt_advertisement), ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void aTouchThatTakesTheFocusedFieldAwayIsHandledWithoutACrash() {
        // A bare BaseActivity is enough, because its dispatchTouchEvent is what is under test.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        EditText field = new EditText(activity);
        root.addView(field, new LinearLayout.LayoutParams(400, 200));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's activity reports as focused the view it is told.
        assertTrue(field.requestFocus());
        shadowOf(activity).setCurrentFocus(field);
        // The listener detaches the field and clears focus during dispatch, so any use of the
        // focused view after the event finds it gone.
        field.setOnTouchListener((v, e) -> {
            root.removeView(field);
            shadowOf(activity).setCurrentFocus(null);
            return true;
        });
        // Returning true means the listener consumed the down at (10, 10), inside the 400 by 200
        // field, and no exception escaped.
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }
}
