/*
 * Background job that makes sure the first saved address has recent weather data and then shows
 * the weather news dialog. onHandleWork reuses the stored entity when it is less than 15 minutes
 * old, turning it back into JSON and calling onRequestSuccess itself; otherwise it starts an
 * asynchronous fetch with the service as listener. Both paths meet in onRequestSuccess, which
 * parses, stores, signals the update through WeatherUtils and shows the dialog. The service stops
 * itself when there is no address, an error or empty data, and otherwise when the dialog is
 * dismissed.
 */
package com.live.weather.forecast.chanel.radar.news;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.SafeJobIntentService;
import android.view.View;

import com.google.gson.Gson;
import com.live.weather.forecast.chanel.radar.util.JsonUtils;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.FeatureFlags;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.network.WeatherDataFetcher;
import com.live.weather.forecast.chanel.radar.network.WeatherListener;
import com.live.weather.forecast.chanel.radar.network.RequestType;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class GetDataService extends SafeJobIntentService implements DialogInterface.OnDismissListener, WeatherListener {
    /**
     * Identifies this service's work when it is enqueued; JobIntentService expects one fixed ID
     * per service class.
     */
    public static int JOB_ID = 1048764;
    private Context context;
    private Address currentAddress;
    private WeatherEntity weatherEntity;
    private WeatherDataFetcher weatherRequest;
    WeatherNewsDialog newsDialog;
    /**
     * Read by WeatherAdListener, which passes it to the dialog once an ad has loaded.
     */
    View mAdLayout;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    private void showWeatherNews(){
        DebugLog.loge("showWeatherNews");
        if (newsDialog != null && newsDialog.isShowing()) {
            //da show roi, bo qua
            return;
        }
        // The service itself is passed as the dismiss listener, so closing the dialog leads to
        // onDismiss, which releases it and stops the service.
        newsDialog = new WeatherNewsDialog();
        newsDialog.show(context, this);
    }

    private void loadAdsIfOnline() {
        if (FeatureFlags.flagFour && UtilsLib.isNetworkConnect(context)) {
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (newsDialog != null) {
            newsDialog.release();
            newsDialog = null;
        }
        GetDataService.this.stopSelf();
    }


    @Override
    protected void onHandleWork(Intent intent) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList == null || addressList.isEmpty()) {
            stopSelf();
            return;
        }
        try {
            currentAddress = addressList.get(0);
            // The stored entity is looked up by the address's id, and onRequestSuccess saves under
            // the same id.
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context,
                    ApplicationModules.getAddressId(currentAddress));
            // Cached data older than 15 minutes is fetched again
            if (weatherEntity == null || System.currentTimeMillis() - weatherEntity.getUpdatedTime() > 60 * 60 * 1000 / 4) {
                weatherRequest = new WeatherDataFetcher(RequestType.WEATHER_REQUEST, this);
                // Asynchronous; the result arrives in onRequestSuccess or onError on this listener.
                weatherRequest.getWeatherData(currentAddress.getGeometry().getLocation().getLat(), currentAddress.getGeometry().getLocation().getLng(), 0);
            } else {
                // Cached data takes the same route as fresh data, so onRequestSuccess stays the
                // one place that stores the entity and shows the dialog.
                String weatherStr = new Gson().toJson(weatherEntity);
                onRequestSuccess(RequestType.WEATHER_REQUEST, weatherStr, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
            return;
        }

        loadAdsIfOnline();
    }
    @Override
    public void onRequestSuccess(RequestType requestType, String data, String tag) {
        if (context == null){
            return;
        }

        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if(data != null && !data.isEmpty()){
                try {
                    WeatherEntity weatherEntity = JsonUtils.fromJson(data, WeatherEntity.class);
                    if (weatherEntity != null) {
                        weatherEntity.setAddressFormatted(currentAddress.getFormatted_address());
                        // The save time stamp is what the 15-minute check in onHandleWork compares
                        // against; cached data passed back through here keeps its own.
                        if (weatherEntity.getUpdatedTime() == 0) {
                            weatherEntity.setUpdatedTime(System.currentTimeMillis());
                        }
                        if (currentAddress != null) {
                            ApplicationModules.getInstants().saveWeatherData(context, ApplicationModules.getAddressId(currentAddress), weatherEntity);
                        }
                        new Thread(() -> {
                            refreshNewsData();
                        }).run();
                    }

                    showWeatherNews();
                } catch (Exception e) {
                    e.printStackTrace();
                    stopSelf();
                }
            } else {
                stopSelf();
            }
        }
    }

    private void refreshNewsData() {
        WeatherUtils.notifyWeatherUpdated(context);
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        // Any fetch error ends the job without showing the card.
        stopSelf();
    }
}
