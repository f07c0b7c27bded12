/*
 * Manages two lists through static methods. The famous-city list lives in ApplicationModules and
 * is filled from the Famous_Cities JSON asset, either all at once or country by country. The list
 * of GeoPlace is kept as JSON in preferences. load checks the country against CountryList, then
 * merges the asset cities whose country matches by word set and whose address_name is not yet
 * stored. saveGeoPlace replaces a place by its exact coordinate text, and findPlace scans every
 * saved place for the nearest one within 5 km. Each call reads and writes the whole list, and
 * nothing is cached between calls.
 */
package com.live.weather.forecast.chanel.radar.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.FamousCity;
import com.live.weather.forecast.chanel.radar.models.GeoPlace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fills the famous-city store from the "Famous_Cities" asset, and keeps the places the device was
 * found at, so an address can be given for a spot when the geocoder fails.
 */
public class FamousCitiesLoader {

    /**
     * The preference key that holds the saved GeoPlace list as JSON; saveGeoPlace and getGeoPlaces
     * must use the same key.
     */
    private static final String KEY_GEO_PLACES = "KEY_GEO_PLACES";
    /**
     * A saved place farther than this from the spot asked for is not used.
     */
    private static final double MAX_PLACE_DISTANCE_KM = 5;

    /**
     * The anonymous TypeToken subclass keeps the element type, so Gson builds FamousCity objects
     * rather than generic maps.
     */
    private static List<FamousCity> parseCities(String assetText) {
        return new Gson().fromJson(assetText, new TypeToken<ArrayList<FamousCity>>() {
        }.getType());
    }

    /**
     * Replaces the stored famous cities with those of the asset text (a JSON list of FamousCity).
     */
    public static void saveFamousCities(Context context, String assetText) {
        // The parsed list replaces the whole store, so cities added earlier by load are dropped.
        ApplicationModules.getInstants().saveFamousCities(context, parseCities(assetText));
    }

    /**
     * Adds to the store the asset's cities of the given country, when CountryList names it, that
     * the store lacks. Country names match ignoring case, word order and '_' ("Korea_South" is
     * "South Korea").
     */
    public static void load(Context context, String country) {
        // Returns before the asset is read or parsed when no CountryList entry names the country.
        if (!isListedCountry(country)) {
            return;
        }
        List<FamousCity> cities = ApplicationModules.getInstants().getFamousCities(context);
        // The names already stored are collected first, so the merge below adds a city only when
        // its address_name is new.
        Set<String> names = new HashSet<>();
        for (FamousCity city : cities) {
            names.add(city.address_name);
        }
        for (FamousCity city : parseCities(WeatherUtils.readAsset(context, "Famous_Cities"))) {
            // HashSet.add returns false for a name it already holds. A city is therefore skipped
            // when it is already stored and also when the asset repeats it, and the first
            // occurrence wins.
            if (sameCountry(city.country_name, country) && names.add(city.address_name)) {
                cities.add(city);
            }
        }
        // The store is written back even when nothing was added.
        ApplicationModules.getInstants().saveFamousCities(context, cities);
    }

    private static boolean isListedCountry(String country) {
        for (String listed : CountryList.countries) {
            if (sameCountry(listed, country)) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameCountry(String a, String b) {
        return countryWords(a).equals(countryWords(b));
    }

    private static Set<String> countryWords(String country) {
        // Splitting on runs of non-letters turns "Korea_South" into {korea, south}, which equals
        // the set for "South Korea". Repeated words collapse. A leading separator adds an empty
        // word, so " Korea" does not match "Korea".
        return new HashSet<>(Arrays.asList(country.toLowerCase().split("[^\\p{L}]+")));
    }

    private static List<GeoPlace> getGeoPlaces(Context context) {
        List<GeoPlace> places = (List<GeoPlace>) PreferenceHelper.getObjectSPR(KEY_GEO_PLACES,
                new TypeToken<ArrayList<GeoPlace>>() {
                }.getType(), context);
        // A null result becomes a new empty list, so saveGeoPlace can append to it and findPlace
        // finds nothing.
        return places == null ? new ArrayList<GeoPlace>() : places;
    }

    /**
     * Keeps a place found for the device; one saved before at the same coordinates is replaced.
     */
    public static void saveGeoPlace(Context context, GeoPlace place) {
        List<GeoPlace> places = getGeoPlaces(context);
        // The loop walks backwards so that a removal does not shift entries it has not visited
        // yet. Coordinates are compared as text, so "21.03" and "21,03" count as different places.
        for (int i = places.size() - 1; i >= 0; i--) {
            if (places.get(i).latitude.equals(place.latitude) && places.get(i).longitude.equals(place.longitude)) {
                places.remove(i);
            }
        }
        // The new place goes to the end of the list, and the whole list is saved again.
        places.add(place);
        PreferenceHelper.saveObjectSPR(places, KEY_GEO_PLACES, context);
    }

    /**
     * The saved place nearest to the coordinates (text as DecimalFormat writes it, with a '.' or a
     * ',' separator), or null when none lies within MAX_PLACE_DISTANCE_KM.
     */
    public static GeoPlace findPlace(Context context, String latitude, String longitude) {
        double lat = parseCoordinate(latitude);
        double lng = parseCoordinate(longitude);
        GeoPlace nearest = null;
        // Starting the best distance at the limit means even the first place must lie within 5 km
        // to be taken.
        double nearestKm = MAX_PLACE_DISTANCE_KM;
        for (GeoPlace place : getGeoPlaces(context)) {
            double km = distanceKm(lat, lng, parseCoordinate(place.latitude), parseCoordinate(place.longitude));
            // With <= a place exactly 5 km away still counts, and at equal distance the later
            // saved place replaces the earlier one.
            if (km <= nearestKm) {
                nearest = place;
                nearestKm = km;
            }
        }
        return nearest;
    }

    private static double parseCoordinate(String text) {
        // Replacing ',' with '.' lets text written with a comma separator parse, for example
        // "21,03" gives 21.03. Any other non-numeric text throws NumberFormatException, which is
        // not caught here.
        return Double.parseDouble(text.replace(',', '.'));
    }

    /**
     * Great-circle distance on a sphere of the Earth's mean radius.
     */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // This is the haversine formula with a 6371 km radius. For example, points one degree of
        // latitude apart on the same meridian come out about 111.2 km apart.
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
