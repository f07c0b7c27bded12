/*
 * Runs the app under Robolectric against a local weather server that answers as a named city, and
 * checks how the current place is found and how places are listed, deleted, searched and added.
 * Each test launches the screens it needs and feeds them location fixes, permission results,
 * dialog clicks or typed text by hand. It then idles the main looper until the expected title,
 * list or saved preference appears. Where a test needs another IP location, the server is replaced
 * partway through. The result is read back through Preference and MainActivity's pager.
 */
package com.live.weather.forecast.chanel.radar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.live.weather.forecast.chanel.radar.activities.MyLocationActivity;
import com.live.weather.forecast.chanel.radar.activities.SearchLocationActivity;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.database.Preference;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.fragments.NavigationDrawerFragment;
import com.live.weather.forecast.chanel.radar.models.FamousCity;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.service.FetchAddressIntentService;
import com.live.weather.forecast.chanel.radar.service.LocationService;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import weatherproxy.WeatherProxyServer;

import static com.live.weather.forecast.chanel.radar.StandInProxy.launch;
import static com.live.weather.forecast.chanel.radar.StandInProxy.place;
import static com.live.weather.forecast.chanel.radar.StandInProxy.row;
import static com.live.weather.forecast.chanel.radar.StandInProxy.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Places: the current place from a location fix and from the IP lookup, the location
 * button, my locations, and the search that adds a place.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    /**
     * Replaced in tests that restart with another city. tearDown stops whatever instance this
     * field holds, so a restarted server must be stored back here or it stays running.
     */
    private WeatherProxyServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Every test starts with a server answering as New York. Tests that need another city stop
        // this one first.
        server = StandInProxy.start("New York");
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Collects the formatted address of each saved place, in the order Preference returns them, so
     * the saved list can be compared with a plain list of names.
     */
    private static List<String> savedNames(Context context) {
        List<String> names = new ArrayList<>();
        for (Address address : Preference.getAddressList(context)) names.add(address.getFormatted_address());
        return names;
    }

    /** The device's geocoder: names every spot with the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class NamingGeocoder {
        /**
         * Static, so it is shared by the shadow and the test, and it is set before launch.
         * Whatever it holds is returned for every coordinate and maxResults is ignored.
         */
        static List<android.location.Address> addresses;

        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    @Test
    @Config(shadows = NamingGeocoder.class)
    public void aFixNamedByTheGeocoderInOneLineBecomesTheCurrentPlaceOnTheHomePager() throws Exception {
        // Location permissions are granted before launch because the fix below goes through the
        // app's location path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Sets the full-address preference before launch. The test then expects the geocoder's
        // whole address line as the title.
        new PreferenceHelper().saveBooleanSPR("KEY_FULL_ADDRESS", true, context);
        android.location.Address named = new android.location.Address(Locale.FRANCE);
        named.setAddressLine(0, "5 Avenue Anatole France, Paris");
        NamingGeocoder.addresses = Collections.singletonList(named);
        MainActivity activity = launch();

        // The fused provider's answer; with no play services here, it is handed over directly.
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // The fix's latitude of 48.8584 must survive into the saved current address to within
        // 1e-6.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        service.onLocationChanged(fix);
        // onLocationChanged starts FetchAddressIntentService rather than naming the place itself.
        // The started intent is taken from the shadow application and run synchronously with
        // handleIntent, which reaches the shadowed geocoder.
        Intent fetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(FetchAddressIntentService.class, fetch).create().handleIntent();

        // The title changes asynchronously, so the looper is idled until it matches.
        assertTrue(StandInProxy.idleUntil(() -> title(activity).equals("5 Avenue Anatole France, Paris")));
        Address current = ApplicationModules.getInstants().getCurrentAddress(context);
        assertEquals("5 Avenue Anatole France, Paris", current.getFormatted_address());
        assertEquals(48.8584, current.getGeometry().getLocation().getLat(), 1e-6);
    }

    @Test
    public void theIpLookupBecomesTheCurrentPlaceAndSeedsThatCountrysFamousCities() throws Exception {
        // Restarted as Seoul before launch so the first IP lookup places the device there. The new
        // server is stored back in the field so tearDown stops it.
        server.stop();
        server = StandInProxy.start("Seoul");
        MainActivity activity = launch();

        // The title joins city and country with a comma and no space, unlike the formatted names
        // of saved places.
        assertEquals("Seoul,South Korea", title(activity));
        Address current = ApplicationModules.getInstants().getCurrentAddress(context);
        // The tolerance here is 1e-3, looser than the geocoder test, because the coordinate comes
        // from the IP lookup answer.
        assertEquals(37.5665, current.getGeometry().getLocation().getLat(), 1e-3);
        List<String> famous = new ArrayList<>();
        for (FamousCity city : ApplicationModules.getInstants().getFamousCities(context)) famous.add(city.city_name);
        // Checked in order: Seoul, then Busan, then Incheon.
        assertEquals(Arrays.asList("Seoul", "Busan", "Incheon"), famous);
    }

    @Test
    public void theLocationButtonAsksPermissionThenOffersGpsSettingsThenFallsBackToTheIpLookup() throws Exception {
        // No permissions are granted yet, so the click must request them before any location is
        // read.
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.ivLocation).performClick();
        assertEquals(1004, shadow.getLastRequestedPermission().requestCode);
        // Drains the activity started alongside the permission request, so that the later
        // getNextStartedActivityForResult returns the settings intent.
        shadow.getNextStartedActivityForResult();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched off after the grant, so the permission result leads to the dialog
        // offering location settings rather than to a fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The permission result is delivered by hand with the same request code asserted for the
        // request above.
        activity.onRequestPermissionsResult(1004, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets any work posted by the button click run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        // The settings screen is opened for result with this code. Delivering the result later
        // with the same intent is what triggers the fallback.
        assertEquals(116, settings.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // Back from the settings with GPS still off, somewhere else.
        server.stop();
        // The server moves to London before the result comes back, so the title proves the place
        // came from a new IP lookup and not from the one made at launch.
        server = StandInProxy.start("London");
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(StandInProxy.idleUntil(() -> title(activity).equals("London,United Kingdom")));
        // The pager must end on item 1 once the fallback place is shown.
        assertEquals(1, activity.getPager().getCurrentItem());
    }

    @Test
    public void myLocationsDeletesAfterConfirmingAndATapTakesHomeToThatPlace() throws Exception {
        // Two places are saved before launch. The first, Paris, is deleted below, which leaves
        // Tokyo at row 0.
        Preference.addDataBase(context, place("Paris, France", 48.8566, 2.3522));
        Preference.addDataBase(context, place("Tokyo, Japan", 35.6762, 139.6503));
        MainActivity activity = launch();
        // Tapping the toolbar title opens my locations for result. The started intent is replayed
        // into a real MyLocationActivity so that its result can be fed back.
        activity.findViewById(R.id.llTitleToolbar).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        MyLocationActivity myLocations = Robolectric.buildActivity(MyLocationActivity.class, picker.intent).setup().get();
        RecyclerView list = myLocations.findViewById(R.id.rv_my_location);

        // Deleting needs the dialog's positive button. The looper is then idled so the removal
        // reaches Preference before it is read.
        row(list, 0).findViewById(R.id.ivDelete).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Tokyo, Japan"), savedNames(context));
        // After the delete, row 0 is Tokyo. Tapping it finishes the picker, and its result code
        // and intent are passed back to the home activity by hand.
        row(list, 0).findViewById(R.id.ll_my_location).performClick();
        assertTrue(myLocations.isFinishing());
        shadowOf(activity).receiveResult(picker.intent, shadowOf(myLocations).getResultCode(),
                shadowOf(myLocations).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The current place, Tokyo and the advertisement entry between two mirror pages; Tokyo on screen.
        assertEquals(5, activity.getPager().getAdapter().getCount());
        assertEquals(2, activity.getPager().getCurrentItem());
        // Coming back home leaves the navigation drawer unlocked at the start edge.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, NavigationDrawerFragment.drawerLayout.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void theSearchKeyAsksTheServerForTheTrimmedTextAndATapAddsThePlace() throws Exception {
        // Built without an intent from MainActivity, so my locations starts empty and the search
        // result becomes its only entry.
        MyLocationActivity myLocations = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        myLocations.findViewById(R.id.iv_add_location).performClick();
        ShadowActivity.IntentForResult search = shadowOf(myLocations).getNextStartedActivityForResult();
        SearchLocationActivity activity = Robolectric.buildActivity(SearchLocationActivity.class, search.intent).setup().get();
        EditText text = activity.findViewById(R.id.et_search_location);
        ListView results = activity.findViewById(R.id.lv_search_location);
        View progress = activity.findViewById(R.id.progressBar);

        // The trailing space is typed on purpose. Typing alone fills the list, and the search key
        // then has to send the trimmed text.
        text.setText("Lyon ");
        assertTrue(StandInProxy.idleUntil(() -> results.getCount() > 0));
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The progress bar shows as soon as the search key is pressed, and it hides once the
        // server's reply is shown.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The reply ends the wait well before the 10 s timeout (the looper's clock stands still).
        assertTrue(StandInProxy.idleUntil(() -> progress.getVisibility() == View.GONE));
        assertEquals("Lyon, France", ((Address) results.getItemAtPosition(0)).getFormatted_address());

        // The click goes to the row view the adapter builds. It finishes the search screen, whose
        // result is then delivered to my locations by hand, which saves the place and lists it.
        results.getAdapter().getView(0, null, results).performClick();
        assertTrue(activity.isFinishing());
        shadowOf(myLocations).receiveResult(search.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertEquals(Collections.singletonList("Lyon, France"), savedNames(context));
        assertEquals(1, ((RecyclerView) myLocations.findViewById(R.id.rv_my_location)).getAdapter().getItemCount());
    }

    @Test
    public void whenTheServerDoesNotAnswerTheSearchFallsBackToTheLocalListAfterTenSeconds() throws Exception {
        // With the server stopped, the search request never gets a reply.
        server.stop();
        SearchLocationActivity activity = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        EditText text = activity.findViewById(R.id.et_search_location);
        ListView results = activity.findViewById(R.id.lv_search_location);

        text.setText("Lyon");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The typed text's own local search, 400 ms on, waits for the server.
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, results.getCount());

        // Moving the looper's clock on by 10 s reaches the timeout, after which the local list
        // supplies Lyon, France.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertTrue(StandInProxy.idleUntil(() -> results.getCount() > 0));
        assertEquals("Lyon, France", ((Address) results.getItemAtPosition(0)).getFormatted_address());
    }
}
