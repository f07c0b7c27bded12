/*
 * Holds widget state in two places. Each widget's address choice is kept in preferences as a
 * single JSON text keyed by widget id, e.g. {"42":{"address_id":"k","address_position":1}}, and
 * every save reads, changes and rewrites that whole text. Which widgets and addresses are
 * refreshing lives in static fields, which last only as long as the process. A single static clock
 * receiver is registered for minute ticks and locale changes and later unregistered.
 */
package com.live.weather.forecast.chanel.radar.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Log;

import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.receiver.ClockReceiver;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetState {

    /**
     * Only emptied by clearAll.
     */
    private static Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    /**
     * Maps a widget id to the address key it is refreshing; an empty string means finished, so
     * isRefreshing treats a missing or empty value as not refreshing.
     */
    private static Map<Integer, String> refreshingWidgets = new HashMap<Integer, String>();
    /**
     * Shared directly with WidgetProviderTrans, which reads it and removes keys from it.
     */
    public static List<String> refreshingAddressIds = new ArrayList<String>();
    /**
     * The same instance must be passed to both register and unregister, so it is kept static.
     */
    private static ClockReceiver mClockReceiver = new ClockReceiver();

    public static boolean isRefreshing(int appWidgetId) {
        return refreshingWidgets.containsKey(appWidgetId) && !refreshingWidgets.get(appWidgetId).isEmpty();
    }

    /**
     * Clears at most one widget per call and tells whether it did. Other widgets showing the same
     * address keep their mark.
     */
    public static boolean clearRefreshing(String addressId) {
        // Which matching widget gets cleared is left to HashMap order. Replacing the value of an
        // existing key is not a structural change, and the loop returns right after it.
        for (Map.Entry<Integer, String> entry : refreshingWidgets.entrySet()) {
            int appWidgetId = entry.getKey();
            if (entry.getValue().equals(addressId)) {
                refreshingWidgets.put(appWidgetId, "");
                return true;
            }
        }
        return false;
    }

    public static void markRefreshing(int appWidgetId, String addressId) {
        refreshingWidgets.put(appWidgetId, addressId);
    }

    /**
     * Writing an empty string resets the saved choices, since every reader treats empty as "{}".
     * Exceptions are swallowed.
     */
    public static void clearAll(Context context) {
        try {
            PreferenceHelper.saveWidgetIDUpdateDate(context, "");
            bitmapCache.clear();
            refreshingWidgets.clear();
        }catch (Exception ex){

        }
    }

    /**
     * Replaces this widget's whole entry and keeps the other widgets' entries. Any failure is
     * swallowed, and nothing is saved.
     */
    public static void saveWidgetAddress(Context context, int appWidgetId, String addressId, int addressPosition) {
        try {
            String widgetLocations = PreferenceHelper.getWidgetIDUpdateDate(context);
            // An empty stored value means no widget has been saved yet, so parsing starts from an
            // empty object.
            if(widgetLocations.isEmpty()) {
                widgetLocations = "{}";
            }
            JSONObject jsonWidgetLocations = new JSONObject(widgetLocations);
            JSONObject jsonWidgetLocation = new JSONObject();
            jsonWidgetLocation.put("address_id", addressId);
            jsonWidgetLocation.put("address_position", addressPosition);
            jsonWidgetLocations.put(String.valueOf(appWidgetId), jsonWidgetLocation);
            PreferenceHelper.saveWidgetIDUpdateDate(context, jsonWidgetLocations.toString());
        }catch (Exception ex){

        }
    }

    /**
     * getJSONObject throws when the widget has no entry, so an unsaved widget and unreadable JSON
     * both return "".
     */
    public static String getAddressId(Context context, int appWidgetId) {
        try {
            String widgetLocations = PreferenceHelper.getWidgetIDUpdateDate(context);
            if(widgetLocations.isEmpty()) {
                widgetLocations = "{}";
            }
            JSONObject jsonWidgetLocations = new JSONObject(widgetLocations);
            JSONObject jsonWidgetLocation = jsonWidgetLocations.getJSONObject(String.valueOf(appWidgetId));
            return jsonWidgetLocation.getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    /**
     * -1 marks "no saved entry": resolveAddress pulls it to 0, and showPreviousAddress treats it
     * as a wrap to the last address.
     */
    public static int getAddressPosition(Context context, int appWidgetId) {
        try {
            String widgetLocations = PreferenceHelper.getWidgetIDUpdateDate(context);
            if(widgetLocations.isEmpty()) {
                widgetLocations = "{}";
            }
            JSONObject jsonWidgetLocations = new JSONObject(widgetLocations);
            JSONObject jsonWidgetLocation = jsonWidgetLocations.getJSONObject(String.valueOf(appWidgetId));
            return jsonWidgetLocation.getInt("address_position");
        } catch (Exception e) {
            return -1;
        }
    }

    public static void registerClockReceiver(Context context) {
        Log.d("ClockReceiverReg", "Reg");
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            context.registerReceiver(mClockReceiver, filter);
        }catch (Exception ex){
            Log.d("ClockReceiverReg", "Reg");
            ex.printStackTrace();
        }
    }
    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * caught and printed here.
     */
    public static void unregisterClockReceiver(Context context) {
        Log.d("ClockReceiverReg", "UnReg");
        try {
            context.unregisterReceiver(mClockReceiver);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
