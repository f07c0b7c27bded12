/*
 * Each change reads the whole list, edits it in memory and writes it all back, so two changes must
 * not interleave or one of them is lost.
 */
package com.live.weather.forecast.chanel.radar.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.chanel.radar.models.location.Address;

import java.util.ArrayList;

/**
 * The addresses the user saved, in the order they were added, kept as one JSON list in the
 * settings.
 */
public class Preference {

    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /**
     * Empty when none are saved.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> addresses = (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
        return addresses == null ? new ArrayList<Address>() : addresses;
    }

    public static void addDataBase(Context context, Address address) {
        ArrayList<Address> addresses = getAddressList(context);
        // Appended at the end with no duplicate check, so the same place can be saved twice.
        addresses.add(address);
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }

    public static void removeDataBase(Context context, int position) {
        ArrayList<Address> addresses = getAddressList(context);
        // The position counts saved addresses only, not a current-location entry shown before
        // them; a position outside 0..size-1 makes ArrayList throw IndexOutOfBoundsException.
        addresses.remove(position);
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }

    /**
     * Removes every saved address whose formatted address equals the given one.
     */
    public static void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> addresses = getAddressList(context);
        for (int i = addresses.size() - 1; i >= 0; i--) {
            // equals is called on the argument, so a null formattedAddress throws, while saved
            // addresses with a null name simply don't match.
            if (formattedAddress.equals(addresses.get(i).getFormatted_address())) {
                addresses.remove(i);
            }
        }
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }
}
