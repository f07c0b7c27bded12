/*
 * Gathers the app's stored data behind one lazily created instance and a few static helpers. Small
 * values and lists go through PreferenceHelper as Gson JSON in the default settings. Forecasts
 * live in a preferences file of their own, so they can be listed and pruned without touching the
 * settings. getAddressList joins the current address with the list Preference keeps. searchLocal
 * reads only the searches and famous cities that saveAddressSearched and saveFamousCities stored
 * before.
 */
package com.live.weather.forecast.chanel.radar.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.chanel.radar.models.FamousCity;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.location.Geometry;
import com.live.weather.forecast.chanel.radar.models.location.Location;
import com.live.weather.forecast.chanel.radar.models.search.SearchAddress;
import com.live.weather.forecast.chanel.radar.models.search.SearchAddressEntity;
import com.live.weather.forecast.chanel.radar.models.weather.DataHour;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's stores: the address list (the current address first when current location is on,
 * then the saved ones), the weather cache keyed "lat,lng", the addresses found by server searches
 * and the famous cities.
 */
public class ApplicationModules {

    /**
     * The value saved by PreferenceHelper.saveKeyWeatherDataCurAllChange when the current address
     * changes.
     */
    public static final boolean IS_NEED_UPDATE_CURRENT = true;

    /**
     * A preferences file of its own, so clearOldDataOfHourlyWeather can go over all its entries
     * and treat each one as a forecast.
     */
    private static final String WEATHER_CACHE = "weather_cache";
    private static final String KEY_ADDRESS_SEARCHED = "KEY_ADDRESS_SEARCHED";
    private static final String KEY_FAMOUS_CITIES = "KEY_FAMOUS_CITIES";

    private static ApplicationModules instance;

    /**
     * Synchronized so that threads racing on first use, such as searchLocal's worker, share one
     * instance; the instance has no fields, and every call reads storage again.
     */
    public static synchronized ApplicationModules getInstants() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * The cache key of an address: "lat,lng", as the services build it.
     */
    public static String getAddressId(Address address) {
        // The key is built from the coordinates alone, so two addresses at the same point share
        // one cache entry.
        return WeatherUtils.coordinatesKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
    }

    /**
     * With current location on, the current address comes first (an empty one, without
     * coordinates, until it has been found), followed by the saved addresses.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> addresses = new ArrayList<>();
        // getBooleanSPR is an instance method, hence the new PreferenceHelper; an unset flag reads
        // as false, and then no current entry is added.
        if (new PreferenceHelper().getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = getInstants().getCurrentAddress(context);
            if (current == null) {
                current = new Address();
                // The placeholder is marked like a found address, so the first slot is always
                // flagged as current.
                current.isCurrentAddress = true;
            }
            addresses.add(current);
        }
        // Preference never returns null, so the saved addresses always follow in their stored
        // order.
        addresses.addAll(Preference.getAddressList(context));
        return addresses;
    }

    /**
     * The address last found for the device, or null before one is found.
     */
    public Address getCurrentAddress(Context context) {
        Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                new TypeToken<Address>() {
                }.getType(), context);
        if (address != null) {
            // The flag is set on every read, whatever the stored JSON holds.
            address.isCurrentAddress = true;
        }
        return address;
    }

    private SharedPreferences weatherCache(Context context) {
        return context.getSharedPreferences(WEATHER_CACHE, Context.MODE_PRIVATE);
    }

    /**
     * Null when nothing is cached under the key.
     */
    public WeatherEntity getWeatherData(Context context, String key) {
        String json = weatherCache(context).getString(key, null);
        // Each read parses the JSON again, so callers get a new object, and changing it alters
        // nothing stored until saveWeatherData is called.
        return json == null ? null : new Gson().fromJson(json, WeatherEntity.class);
    }

    public void saveWeatherData(Context context, String key, WeatherEntity weatherEntity) {
        // apply writes to disk in the background; reads made afterwards in this process already
        // see the new value.
        weatherCache(context).edit().putString(key, new Gson().toJson(weatherEntity)).apply();
    }

    /**
     * Drops every cached forecast whose hourly data lies wholly in the past.
     */
    public void clearOldDataOfHourlyWeather(Context context) {
        SharedPreferences cache = weatherCache(context);
        SharedPreferences.Editor editor = cache.edit();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : cache.getAll().entrySet()) {
            // Every entry is parsed, so the cost grows with the number of cached places.
            WeatherEntity weather = new Gson().fromJson(String.valueOf(entry.getValue()), WeatherEntity.class);
            List<DataHour> hours = weather == null || weather.getHourly() == null ? null : weather.getHourly().getData();
            // Hourly times are in seconds, hence the multiplication by 1000 before comparing with
            // the clock in milliseconds. An entry goes once its last hour began before now: a last
            // hour at 1000 s is dropped once now passes 1,000,000 ms. Entries without hourly data
            // are dropped too.
            if (hours == null || hours.isEmpty() || hours.get(hours.size() - 1).getTime() * 1000 < now) {
                editor.remove(entry.getKey());
            }
        }
        // All removals are written together, once, after the loop.
        editor.apply();
    }

    /**
     * Empty when no famous cities are stored.
     */
    public List<FamousCity> getFamousCities(Context context) {
        List<FamousCity> cities = (List<FamousCity>) PreferenceHelper.getObjectSPR(KEY_FAMOUS_CITIES,
                new TypeToken<ArrayList<FamousCity>>() {
                }.getType(), context);
        return cities == null ? new ArrayList<FamousCity>() : cities;
    }

    public void saveFamousCities(Context context, List<FamousCity> cities) {
        PreferenceHelper.saveObjectSPR(cities, KEY_FAMOUS_CITIES, context);
    }

    private List<SearchAddress> getAddressSearched(Context context) {
        List<SearchAddress> searched = (List<SearchAddress>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_SEARCHED,
                new TypeToken<ArrayList<SearchAddress>>() {
                }.getType(), context);
        return searched == null ? new ArrayList<SearchAddress>() : searched;
    }

    /**
     * Keeps the results of one server search; a search saved earlier under the same key is
     * replaced.
     */
    public void saveAddressSearched(Context context, SearchAddress searchAddress) {
        List<SearchAddress> searched = getAddressSearched(context);
        for (int i = searched.size() - 1; i >= 0; i--) {
            // Walks from the end so that removing by index doesn't shift entries not yet checked;
            // the new search is then appended and becomes the newest.
            if (searched.get(i).key.equals(searchAddress.key)) {
                searched.remove(i);
            }
        }
        searched.add(searchAddress);
        PreferenceHelper.saveObjectSPR(searched, KEY_ADDRESS_SEARCHED, context);
    }

    /**
     * Looks for the text, ignoring case, in the saved searches (newest first: their key or an
     * address name) and then in the famous cities' names. Runs on a worker thread and answers on
     * the main thread, once per call; an empty text finds nothing. An address found twice is
     * listed once.
     */
    public void searchLocal(final Context context, final String query, final SearchLocalListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Address> found = new ArrayList<>();
                // Trimmed and lowercased, so names match regardless of case and surrounding
                // spaces.
                String text = query == null ? "" : query.trim().toLowerCase();
                if (!text.isEmpty()) {
                    Set<String> names = new HashSet<>();
                    // Saved keys are matched against WeatherUtils.toSearchKey of the raw query,
                    // and names against the trimmed lowercase text.
                    String searchKey = WeatherUtils.toSearchKey(query);
                    List<SearchAddress> searched = getAddressSearched(context);
                    for (int i = searched.size() - 1; i >= 0; i--) {
                        SearchAddress search = searched.get(i);
                        // When a saved search's key matches, every result of that search is taken,
                        // even results whose names don't contain the text.
                        boolean keyMatches = search.key.contains(searchKey);
                        for (SearchAddressEntity entity : search.results) {
                            // names.add returns false for a name already seen, so duplicates by
                            // lowercase name are skipped and the newer search's coordinates win.
                            if ((keyMatches || entity.address_name.toLowerCase().contains(text))
                                    && names.add(entity.address_name.toLowerCase())) {
                                found.add(toAddress(entity.address_name, entity.latitude, entity.longitude));
                            }
                        }
                    }
                    // Famous cities come after all saved searches and also match on search_name; a
                    // city whose name was already found in a search is skipped.
                    for (FamousCity city : getFamousCities(context)) {
                        if ((city.address_name.toLowerCase().contains(text) || city.search_name.toLowerCase().contains(text))
                                && names.add(city.address_name.toLowerCase())) {
                            Address address = toAddress(city.address_name, city.latitude, city.longitude);
                            address.city = city.city_name;
                            address.country = city.country_name;
                            found.add(address);
                        }
                    }
                }
                // The listener is always called on the main thread, with an empty list when
                // nothing matched, and with the query exactly as given, untrimmed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(query, found);
                    }
                });
            }
        }).start();
    }

    /**
     * Builds a bare address holding only the name and the coordinates, with no city or country.
     */
    private static Address toAddress(String name, double latitude, double longitude) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(latitude, longitude)));
        return address;
    }

    public interface SearchLocalListener {
        void onSuccess(String query, List<Address> addressList);
    }
}
