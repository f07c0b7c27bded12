/*
 * Picks which saved address each home-screen widget shows and steps through the address list,
 * saving the choice per widget id through WidgetState as a coordinate key plus a list index.
 * resolveAddress pulls a stored index back into range before using it. showNextAddress and
 * showPreviousAddress move the index by one with wrap-around and then call
 * WeatherUtils.refreshWidgets. The address list is reread from ApplicationModules on every call,
 * so a saved index is a position in whatever list exists at that moment.
 */
package com.live.weather.forecast.chanel.radar.widgets;

import android.content.Context;

import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetAddressManager {

    /**
     * Reads weather for an address by its coordinate key, the same key this class saves, so
     * callers can pass the saved id straight through.
     */
    public WeatherEntity loadWeather(Context context, String addressId){
        return ApplicationModules.getInstants().getWeatherData(context, addressId);
    }

    /**
     * Pulls the index into range and saves it back, so the stored position is corrected too: -1
     * (no saved entry) becomes 0, and 5 with three addresses becomes 2. An empty list stores an
     * empty key with position 0 and returns null, which updateWidget takes as the cue to draw the
     * empty layout.
     */
    public Address resolveAddress(Context context, int index, int appWidgetId){
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if(!addresses.isEmpty()) {
            if(index < 0) {
                index = 0;
            }
            if(index >= addresses.size()) {
                index = addresses.size() - 1;
            }
            Address address = addresses.get(index);
            WidgetState.saveWidgetAddress(context, appWidgetId, WeatherUtils.coordinatesKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), index);
            return address;
        } else {
            WidgetState.saveWidgetAddress(context, appWidgetId, "", 0);
            return null;
        }
    }

    public void showNextAddress(Context context, int appWidgetId){
        List<Address> addresses = ApplicationModules.getAddressList(context);
        int index = WidgetState.getAddressPosition(context, appWidgetId);
        DebugLog.logd("["+appWidgetId+"]: "+ index);
        if(!addresses.isEmpty()) {
            // The last position, or anything past it, wraps to the first address; with three
            // addresses, 2 goes to 0 and 0 goes to 1. An unsaved position of -1 fails this test
            // and lands on index 0 through the else branch.
            if (index >= addresses.size() - 1) {
                Address address = addresses.get(0);
                WidgetState.saveWidgetAddress(context, appWidgetId, WeatherUtils.coordinatesKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), 0);
            } else {
                Address address = addresses.get(index + 1);
                WidgetState.saveWidgetAddress(context, appWidgetId, WeatherUtils.coordinatesKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), (index + 1));
            }
        }
        // Runs even when the list is empty, so the widgets still redraw after a tap.
        WeatherUtils.refreshWidgets(context);
        DebugLog.logd("-> ["+appWidgetId+"]: "+ WidgetState.getAddressPosition(context, appWidgetId));
    }

    public void showPreviousAddress(Context context, int appWidgetId){
        List<Address> addresses = ApplicationModules.getAddressList(context);
        int index = WidgetState.getAddressPosition(context, appWidgetId);
        DebugLog.logd("["+appWidgetId+"]: "+ index);
        if(!addresses.isEmpty()) {
            // Position 0, the unsaved -1, and any stale position past the end all wrap to the last
            // address; with three addresses, 0 and 7 both go to 2, while 2 goes to 1.
            if (index <= 0 || index > addresses.size() - 1) {
                Address address = addresses.get(addresses.size() - 1);
                WidgetState.saveWidgetAddress(context, appWidgetId, WeatherUtils.coordinatesKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), (addresses.size() - 1));
            } else {
                Address address = addresses.get(index - 1);
                WidgetState.saveWidgetAddress(context, appWidgetId, WeatherUtils.coordinatesKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), (index - 1));
            }
        }
        WeatherUtils.refreshWidgets(context);
        DebugLog.logd("-> ["+appWidgetId+"]: "+ WidgetState.getAddressPosition(context, appWidgetId));
    }
}
