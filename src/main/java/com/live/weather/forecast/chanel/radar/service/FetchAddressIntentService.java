/*
 * Reverse-geocodes a Location passed in the intent and reports a place name to the ResultReceiver
 * also passed in it, with result code 0 for a name and 1 for none. A geocoder match is joined into
 * a full address and a short one built from its last two lines; a user setting picks which to
 * send, and both are saved with the coordinates rounded to four decimals. When the geocoder fails
 * or finds nothing, a saved place at those rounded coordinates is looked up instead.
 * UiHelper.begin runs on create and UiHelper.end just before a result is sent.
 */
package com.live.weather.forecast.chanel.radar.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.live.weather.forecast.chanel.radar.util.FamousCitiesLoader;
import com.live.weather.forecast.chanel.radar.util.UiHelper;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    /**
     * Set from each intent before any result is sent; deliverResult depends on it.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UiHelper.begin(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        try {
            // A missing location makes the getLatitude calls throw; the inner catch then calls
            // sendFallbackAddress, which throws too, and the outer catch swallows it, so no result
            // is sent.
            Location location = intent.getParcelableExtra("com.live.weather.forecast.chanel.radar.LOCATION_DATA_EXTRA");
            try {
                Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
                List<Address> matchedAddresses = null;
                // Read before geocoding so the fallback path can reply as well.
                resultReceiver = intent.getParcelableExtra("com.live.weather.forecast.chanel.radar.RECEIVER");
                try {
                    // At most one match is requested; I/O errors and invalid coordinates are
                    // ignored and handled like an empty result.
                    matchedAddresses = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException | IllegalArgumentException ignored) {
                }
                // Up to four decimals with trailing zeros dropped: 10.123456 becomes "10.1235" and
                // 10.5 becomes "10.5", the same form sendFallbackAddress looks up.
                DecimalFormat decimalFormat = new DecimalFormat("#.####");
                if (matchedAddresses == null || matchedAddresses.size() == 0) {
                    sendFallbackAddress(location);
                } else {
                    android.location.Address address = matchedAddresses.get(0);
                    ArrayList<String> addressList = new ArrayList<>();
                    ArrayList<String> addressFragments = new ArrayList<>();
                    try {
                        // getMaxAddressLineIndex is -1 when there are no lines, which leaves the
                        // list empty.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressList.add(address.getAddressLine(i));

                        }
                    } catch (Exception e) {
                    }
                    // The short name uses the last two lines only when there are at least three;
                    // lines a, b, c, d give "c, d", while one or two lines give an empty short
                    // name.
                    if (addressList.size() > 2) {

                        addressFragments.add(addressList.get(addressList.size() - 2));
                        addressFragments.add(addressList.get(addressList.size() - 1));
                    }

                    final String fullAddress = TextUtils.join(", ", addressList);
                    final String shortName = TextUtils.join(", ", addressFragments);
                    if (!WeatherUtils.useFullAddress(this)) {
                        deliverResult(0, shortName);
                    } else {
                        deliverResult(0, fullAddress);

                    }
                    // Saved after replying so a later failed lookup at the same rounded point can
                    // reuse these names.
                    GeoPlace place = new GeoPlace();
                    place.latitude = decimalFormat.format(location.getLatitude());
                    place.longitude = decimalFormat.format(location.getLongitude());
                    place.full_address_name = fullAddress;
                    place.short_address_name = shortName;
                    FamousCitiesLoader.saveGeoPlace(FetchAddressIntentService.this, place);
                }
            } catch (Exception e) {
                sendFallbackAddress(location);
            }
        } catch (Exception e) {

        }

    }

    private void sendFallbackAddress(Location location) {
        DecimalFormat decimalFormat = new DecimalFormat("#.####");
        // Coordinates are rounded the same way as when saving, so a point within the fourth
        // decimal of a saved place finds it.
        GeoPlace geoPlace = FamousCitiesLoader.findPlace(this, decimalFormat.format(location.getLatitude()),
                decimalFormat.format(location.getLongitude()));
        if (geoPlace != null) {
            if (!WeatherUtils.useFullAddress(this)) {
                deliverResult(0, geoPlace.short_address_name);
            } else {
                deliverResult(0, geoPlace.full_address_name);
            }
        } else {
            // Code 1 tells the receiver no name was found; the message is the only text it gets.
            deliverResult(1, "No address found");

        }
    }

    /**
     * Sends a resultCode and message to the receiver.
     */
    private void deliverResult(int resultCode, String message) {
        // Called before each send, so every result path pairs with the begin call in onCreate.
        UiHelper.end(this);
        Bundle bundle = new Bundle();
        bundle.putString("com.live.weather.forecast.chanel.radar.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }
}
