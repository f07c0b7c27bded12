/*
 * Robolectric tests of the data layer against a local proxy server that answers for Paris, started
 * before each test and stopped after it. They cover forecast fetching, parsing and caching, the
 * fetch timeout and the freshness check, address geocoding, IP location, local search, saved
 * places, unit conversion, and refusal of a reply that is not a forecast. Requests answer
 * asynchronously, so most tests wait with idleUntil on an Answer before asserting. Some tests
 * point requests elsewhere through the weather.proxy.url system property.
 */
package com.live.weather.forecast.chanel.radar;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.database.Preference;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.LocationNetwork;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.location.ResultSearch;
import com.live.weather.forecast.chanel.radar.models.search.SearchAddress;
import com.live.weather.forecast.chanel.radar.models.search.SearchAddressEntity;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.network.LocationDetector;
import com.live.weather.forecast.chanel.radar.network.RequestType;
import com.live.weather.forecast.chanel.radar.network.UrlBuilder;
import com.live.weather.forecast.chanel.radar.network.WeatherDataFetcher;
import com.live.weather.forecast.chanel.radar.network.WeatherListener;
import com.live.weather.forecast.chanel.radar.network.WeatherRequestHelper;
import com.live.weather.forecast.chanel.radar.util.FamousCitiesLoader;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import weatherproxy.WeatherProxyServer;

import static com.live.weather.forecast.chanel.radar.StandInProxy.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private WeatherProxyServer server;
    private Context context;

    /** Records the one answer a WeatherListener gets. */
    static class Answer implements WeatherListener {
        /**
         * Only the last answer of each kind is kept; done turns true once either field is set.
         */
        String result;
        Integer errorCode;

        boolean done() {
            return result != null || errorCode != null;
        }

        @Override
        public void onError(RequestType type, int code, String description) {
            errorCode = code;
        }

        @Override
        public void onRequestSuccess(RequestType type, String result, String tag) {
            this.result = result;
        }
    }

    @Before
    public void setUp() throws Exception {
        // @After runs even when a test fails, so the server started here is always stopped.
        server = StandInProxy.start("Paris");
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void forecastIsFetchedParsedAndCachedUnderThePlaceKey() throws Exception {
        Answer answer = new Answer();
        // A last-update time of 0 is far older than fifteen minutes, so the request is sent.
        new WeatherDataFetcher(answer).getWeatherData(48.8566, 2.3522, 0L);
        assertTrue(StandInProxy.idleUntil(answer::done));

        WeatherEntity weather = WeatherUtils.parseWeatherEntity(answer.result);
        // The hourly and daily counts check that the whole reply was parsed, not just the current
        // conditions.
        assertEquals(48, weather.getHourly().getData().size());
        assertEquals(8, weather.getDaily().getData().size());
        String key = ApplicationModules.getAddressId(place("Paris", 48.8566, 2.3522));
        // The place key is latitude and longitude joined by a comma, and an Address and raw
        // coordinates must give the same key, so cached data is found from either.
        assertEquals("48.8566,2.3522", key);
        assertEquals(key, WeatherUtils.coordinatesKey(48.8566, 2.3522));

        ApplicationModules.getInstants().saveWeatherData(context, key, weather);
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(context, key);
        // A tolerance of 0 means the cached temperature must survive saving and loading exactly.
        assertEquals(weather.getCurrently().getTemperature(), cached.getCurrently().getTemperature(), 0);
        assertEquals(weather.getTimezone(), cached.getTimezone());
        assertNull(ApplicationModules.getInstants().getWeatherData(context, "1.0,1.0"));
    }

    @Test
    public void aForecastThatGetsNoAnswerReportsAnErrorAfterTenSeconds() throws Exception {
        // A bound socket that nobody reads from completes the connection but never replies;
        // try-with-resources closes it at the end.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Points requests at the silent socket instead of the proxy server.
            System.setProperty("weather.proxy.url", "http://127.0.0.1:" + silent.getLocalPort() + "/api.php");
            Answer answer = new Answer();
            new WeatherDataFetcher(answer).getWeatherData(48.8566, 2.3522, 0L);
            // Advancing the main Looper by ten seconds lets the fetch timeout fire; the code
            // asserted is the one the freshness and refusal tests also expect.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
            assertEquals(Integer.valueOf(-101), answer.errorCode);
        }
    }

    @Test
    public void dataUnderFifteenMinutesOldIsNotFetchedAgain() {
        Answer answer = new Answer();
        // A last update one minute ago falls inside fifteen minutes, so the fetcher answers with
        // the error at once, with no Looper idling needed.
        new WeatherDataFetcher(answer).getWeatherData(48.8566, 2.3522, System.currentTimeMillis() - 60000);
        assertEquals(Integer.valueOf(-101), answer.errorCode);
    }

    @Test
    public void addressSearchOnTheServerFindsThePlace() throws Exception {
        Answer answer = new Answer();
        new WeatherRequestHelper().requestWithListener(UrlBuilder.buildAddressGeocodeUrl("tokyo"),
                "SEARCH", true, answer, RequestType.LOCATION_REQUEST);
        assertTrue(StandInProxy.idleUntil(answer::done));

        // The geocode reply arrives as raw JSON in Answer.result and is parsed here with Gson.
        ResultSearch found = new Gson().fromJson(answer.result, ResultSearch.class);
        Address tokyo = found.getResults().get(0);
        assertTrue(tokyo.getFormatted_address().contains("Tokyo"));
        assertEquals(35.7, tokyo.getGeometry().getLocation().getLat(), 0.1);
    }

    @Test
    public void ipLocationAsksForAKeyThenForThePlace() throws Exception {
        Answer answer = new Answer();
        // detectLocation makes two requests in turn: the first gets a key, saved through
        // PreferenceHelper, and the second looks up the place and answers the listener.
        new LocationDetector(answer).detectLocation(context);
        assertTrue(StandInProxy.idleUntil(answer::done));

        // The saved key shows the first request ran before the answer came.
        assertFalse(PreferenceHelper.getApiKeyFindLocation(context).isEmpty());
        LocationNetwork location = new Gson().fromJson(answer.result, LocationNetwork.class);
        assertEquals("Paris", location.getCity());
        assertEquals(48.86, location.getLatitude(), 0.1);
    }

    @Test
    public void localSearchFindsFamousCitiesAndSavedSearchesByPartialName() throws Exception {
        // Loads the bundled Famous_Cities asset into the local store, so searchLocal can match
        // city names.
        FamousCitiesLoader.saveFamousCities(context, WeatherUtils.readAsset(context, "Famous_Cities"));
        SearchAddress searched = new SearchAddress();
        // The saved search is stored under the key toSearchKey makes, so the partial lower-case
        // query "springf" can find it.
        searched.key = WeatherUtils.toSearchKey("Springfield");
        SearchAddressEntity springfield = new SearchAddressEntity();
        springfield.address_name = "Springfield, USA";
        searched.results = new ArrayList<>();
        searched.results.add(springfield);
        ApplicationModules.getInstants().saveAddressSearched(context, searched);

        final Map<String, List<Address>> found = new HashMap<>();
        // Answers are stored by query text, so the three searches can be told apart whatever order
        // they finish in.
        ApplicationModules.SearchLocalListener listener = found::put;
        ApplicationModules.getInstants().searchLocal(context, "LOND", listener);
        ApplicationModules.getInstants().searchLocal(context, "springf", listener);
        // An empty query still answers, with an empty list.
        ApplicationModules.getInstants().searchLocal(context, "", listener);
        assertTrue(StandInProxy.idleUntil(() -> found.size() == 3));

        assertTrue(found.get("LOND").get(0).getFormatted_address().startsWith("London"));
        assertEquals("Springfield, USA", found.get("springf").get(0).getFormatted_address());
        assertTrue(found.get("").isEmpty());
    }

    @Test
    public void savedPlacesAreAddedListedAndRemovedByPositionAndByName() {
        // Places keep insertion order; removing index 0 drops Paris and removing by name drops
        // Sydney, leaving Tokyo.
        Preference.addDataBase(context, place("Paris", 48.85, 2.35));
        Preference.addDataBase(context, place("Tokyo", 35.68, 139.69));
        Preference.addDataBase(context, place("Sydney", -33.87, 151.21));
        assertEquals(3, Preference.getAddressList(context).size());

        Preference.removeDataBase(context, 0);
        Preference.removeAddressInDB(context, "Sydney");
        List<Address> left = Preference.getAddressList(context);
        assertEquals(1, left.size());
        assertEquals("Tokyo", left.get(0).getFormatted_address());
    }

    @Test
    public void unitConversionsAndTheirNames() {
        // Known pairs: 212 °F is 100 °C, 10 mph is about 16.09 km/h and 4.47 m/s, 1 inch is 25.4
        // mm, and 1013.25 hPa is 760 mmHg.
        assertEquals(100, WeatherUtils.fahrenheitToCelsius(212), 1e-9);
        assertEquals(16.09, WeatherUtils.mphToKmh(10), 0.01);
        assertEquals(4.47, WeatherUtils.mphToMps(10), 0.01);
        assertEquals(25.4, WeatherUtils.inchToMm(1), 1e-9);
        assertEquals(760, WeatherUtils.toMmHg(1013.25));
        // 1000 hPa is 0.98692 atm, so the tight tolerance shows toAtm rounds to three decimal
        // places.
        assertEquals(0.987, WeatherUtils.toAtm(1000), 1e-9);
        // With the default wind unit 0, 10 mph shows as a rounded 16 with the km label; after unit
        // 2 is saved it shows as 4 with the m/s label.
        assertEquals("16" + context.getString(R.string.distance_km), WeatherUtils.formatWindSpeed(context, 10));
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context);
        assertEquals("4" + context.getString(R.string.distance_mpers), WeatherUtils.formatWindSpeed(context, 10));
    }

    @Test
    public void aReplyThatIsNotAForecastIsRefused() throws Exception {
        // A JSON error object and plain text both parse to null rather than to an empty forecast.
        assertNull(WeatherUtils.parseWeatherEntity("{\"error\":\"no data\"}"));
        assertNull(WeatherUtils.parseWeatherEntity("Server busy"));
        // Sends the forecast request to the server's IP-location endpoint, whose reply is valid
        // but is no forecast, so the fetcher reports the error instead of a success.
        System.setProperty("weather.proxy.url", server.ipFindUrl());
        Answer answer = new Answer();
        new WeatherDataFetcher(answer).getWeatherData(48.8566, 2.3522, 0L);
        assertTrue(StandInProxy.idleUntil(answer::done));
        assertEquals(Integer.valueOf(-101), answer.errorCode);
    }
}
