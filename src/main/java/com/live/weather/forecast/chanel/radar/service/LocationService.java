/*
 * Finds the device's current location and turns it into a saved address that the rest of the app
 * reads. A queued job connects a Play services location client, asks for one fix, and hands that
 * fix to FetchAddressIntentService. If that lookup returns no address, it falls back to a web
 * geocoding request and parses the JSON reply. The fields pending and lastLocation are shared
 * between the callbacks and the background tasks. Finished and failed attempts both send the
 * location-service broadcast, and a success also refreshes widgets and the ongoing notification.
 */
package com.live.weather.forecast.chanel.radar.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.SafeJobIntentService;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.chanel.radar.util.FamousCitiesLoader;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.GeoPlace;
import com.live.weather.forecast.chanel.radar.models.address.AddressLocation;
import com.live.weather.forecast.chanel.radar.models.address.Components;
import com.live.weather.forecast.chanel.radar.models.address.CurrentLocation;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.location.Geometry;
import com.live.weather.forecast.chanel.radar.network.UrlBuilder;
import com.live.weather.forecast.chanel.radar.network.WeatherListener;
import com.live.weather.forecast.chanel.radar.network.RequestType;
import com.live.weather.forecast.chanel.radar.network.WeatherRequestHelper;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Every callback this class implements (Play services connection, fused location, Volley and
 * WeatherListener) is routed back into the same instance, so the lookup steps are chained through
 * these overrides, not through return values.
 */
public class LocationService extends SafeJobIntentService implements WeatherListener,Response.ErrorListener,
        GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,
        LocationListener,LocationSource.OnLocationChangedListener {

    /**
     * Stays null when Play services are unavailable; the connect helpers check for that before
     * using it.
     */
    private GoogleApiClient apiClient;
    // set when an address fetch has been requested
    protected boolean pending = false;
    // the geo coordinates of our current location
    protected Location lastLocation;
    // Receiver for intents sent by FetchAddressIntentService
    private AddressResultReceiver resultReceiver;
    /**
     * Holds the running task so a newer result can cancel it; a cancelled AsyncTask skips
     * onPostExecute.
     */
    private LocationResultTask resultTask;
    /**
     * Holds the running geocode-parse task for the same reason: a newer reply cancels the older
     * parse before starting its own.
     */
    private AddressParseTask addressTask;
    private Context appContext;
    private PreferenceHelper preferenceHelper=new PreferenceHelper();

    /**
     * Every piece of work uses the fixed job id 104654, which JobIntentService requires to stay
     * constant for one service class. Exceptions from enqueueing are printed and swallowed, so
     * callers get no failure signal.
     */
    public static void enqueue(Context context, Intent work) {
        try {
            Log.d("LocationService","enqueueWork");
            enqueueWork(context, LocationService.class, 104654, work);
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("LocationService","onCreate");
        // appContext must be set before buildApiClient, because the availability check and the
        // client builder read it. The Handler created next binds to the thread running onCreate,
        // so AddressResultReceiver callbacks arrive there.
        this.appContext = this;
        // ResultReceiver for the Address lookup Task
        resultReceiver = new AddressResultReceiver(new Handler());
        // Build API Client
        buildApiClient();
        // Register for GPS change
        registerReceiver(providersReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    // --------------------------------------------------------------
    // API Client
    // --------------------------------------------------------------
    protected synchronized void buildApiClient() {
        // Any exception while checking for or building the client is reported with the same
        // broadcast used for other failures, so listeners stop waiting.
        try {
            // When Play services are missing or out of date, no client is built and later connect
            // attempts do nothing.
            if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext)== ConnectionResult.SUCCESS){
                apiClient = new GoogleApiClient.Builder(appContext)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();

            }

        }catch (Exception e){
            sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        }

    }
    private void connectGoogleApiClient() {
        // Disconnecting first means each new piece of work restarts the connection, so onConnected
        // runs again and issues a fresh location request.
        disconnectGoogleApiClient();
        if (apiClient == null)
            buildApiClient();
        if (apiClient != null) {
            // Connection is asynchronous: the result arrives later in onConnected or
            // onConnectionFailed.
            apiClient.connect();
        }
    }
    private void disconnectGoogleApiClient() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    // --------------------------------------------------------------
    // Location Service Handling
    // --------------------------------------------------------------
    @Override
    protected void onHandleWork(Intent intent) {
        Log.d("LocationService","connectGoogleApiClient");
        // Returns as soon as the connection has been started; the location and address results are
        // delivered later through the callbacks.
        connectGoogleApiClient();
    }

    @Override
    public void onDestroy() {
        // Unregisters the providers receiver registered in onCreate, because that receiver would
        // otherwise reconnect a client belonging to a destroyed service.
        unregisterReceiver(providersReceiver);
        // Disconnect Google API Client
        disconnectGoogleApiClient();
        super.onDestroy();
    }

    // --------------------------------------------------------------
    // Connection Callbacks
    // --------------------------------------------------------------
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d("LocationService","onConnected");
         // Guards against a callback arriving before onCreate has set appContext.
         if(appContext==null){
            return;
        }
        try {
            if (hasLocationPermission(appContext)){
                // High accuracy with setNumUpdates(1) asks for a single fix and then stops. The
                // 10000 ms interval and the 1000 ms fastest interval only bound how soon that one
                // fix may arrive.
                LocationRequest request = LocationRequest.create();
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                request.setInterval(10000);
                request.setFastestInterval(1000);
                request.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
            }else {
                DebugLog.loge("Location permission not granted");
            }
            // If an address fetch was already requested, it starts now from whatever lastLocation
            // holds, which may still be null before the new fix arrives.
            if (pending) startFetch("1");
        }catch (Exception e){

        }

    }

    @TargetApi(23)
    public boolean hasLocationPermission(Context context) {
        int fineStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both fine and coarse permission must be granted; having only one of them counts as not
        // permitted.
        if (fineStatus == PackageManager.PERMISSION_GRANTED && coarseStatus == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }




    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects straight away; onConnected will then request a fresh fix.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection ends the attempt, and the broadcast tells listeners that no new
        // location is coming.
        disconnectGoogleApiClient();
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {

            // This is the only place a new fix is stored; the address tasks and the providers
            // receiver read this field later.
            lastLocation = location;
            startFetch("2");

        }
    }

    private void fetchAddressIfLocated() {
        // Used when GPS is switched off: it redoes the address lookup from the last fix instead of
        // requesting a new one.
        if (lastLocation != null)
            startFetch("3");
    }


    public boolean isGpsEnabled() {
        try {
            // Any failure reading the provider state, such as a missing system service, reports
            // GPS as off.
            LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    private void requestAddressForLatLng(double lat, double lng) {
        try {
            // When there is no network, no request is made and nothing is broadcast, so this
            // attempt simply ends.
            if(WeatherUtils.isNetworkAvailable(this)){
                WeatherRequestHelper requestHelper=new WeatherRequestHelper();
                // The reply comes back through onRequestSuccess or onError with type
                // ADDRESS_DETAILS, and Volley errors go to onErrorResponse.
                requestHelper.requestWithListener(UrlBuilder.buildGeocodeUrl(lat, lng),
                        "GET_ADDRESS_FROM_LAT_LNG",
                        true,
                        this,
                        RequestType.ADDRESS_DETAILS);
            }

        }catch (Exception e){

        }

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // alert connection error
        broadcastLocationUpdate();


    }

    @Override
    public void onRequestSuccess(RequestType type, String json, String loadType) {
        // Empty or null bodies are ignored without a broadcast, so only parseable replies go on to
        // AddressParseTask.
        if (type == RequestType.ADDRESS_DETAILS && json != null && !json.isEmpty()) {
            // A reply that arrives while an older parse is still running cancels that parse so the
            // newer reply wins.
            if (addressTask != null) {
                addressTask.cancel(true);
                addressTask = null;
            }
            addressTask = new AddressParseTask(this, json);
            addressTask.execute("");
        }

    }

    /**
     * Builds a short "region, country" label from the first geocode result. For example,
     * components for a city, "Ontario" (administrative_area_level_1) and "Canada" (country) give
     * "Ontario, Canada". If neither type is present, the result is "".
     */
    private String formatAddress(AddressLocation result) {
        if (result == null)
            return "";
        String finalAddress = "";
        try {
            StringBuilder address = new StringBuilder();
            ArrayList<Components> address_components = result.address_components;
            // Components are joined in the order the reply lists them, with ", " placed only
            // between entries that are already in the builder.
            for (int i = 0; i < address_components.size(); i++) {
                if (address_components.get(i).types.contains("administrative_area_level_1"))
                    address.append(address.length() > 0 ? ", " : "").append(address_components.get(i).long_name);
                if (address_components.get(i).types.contains("country")) {
                    if (address.length() > 0) address.append(", ");
                    address.append(address_components.get(i).long_name);
                }
            }
            finalAddress = address.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            // If reading the components throws, for example because the list is null, the full
            // formatted address is used instead.
            finalAddress = result.getFormatted_address();
        }

        return finalAddress;
    }

    @Override
    public void onError(RequestType type, int errorCode, String errorMsg) {
        if (type == RequestType.ADDRESS_DETAILS) {
            broadcastLocationUpdate();
        }

    }


    /**
     * Sends the same action used after a success, so receivers reload whatever address is stored,
     * whether it is new or old.
     */
    private void broadcastLocationUpdate() {
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }
    /**
     * Parses the geocode JSON off the main thread, then stores the address and notifies the app,
     * widgets and notification. It reads lastLocation for the coordinates saved with the address.
     */
    private class AddressParseTask extends AsyncTask<String, Void, Boolean> {
        private String addressJson;

        private Context context;

        AddressParseTask(Context context, String json) {
            this.addressJson = json;
            this.context = context;
        }

        protected Boolean doInBackground(String... args) {
            Boolean isSuccess = true;
            // An unparsable body or a result list with no entries ends the attempt with the
            // failure broadcast.
            CurrentLocation result = parseAddressJson(addressJson);
            // Only the first geocode result is used; the short form from formatAddress replaces
            // the full text unless the full-address setting is on.
            if (result == null || result.getResults().isEmpty()) {
                broadcastLocationUpdate();
                return false;
            } else {

                try {
                    String finalAddress = result.getResults().get(0).getFormatted_address();
                    String shortAddress = formatAddress(result.getResults().get(0));
                    // Only the first geocode result is used; the short form from formatAddress
                    // replaces the full text unless the full-address setting is on.
                    if (!WeatherUtils.useFullAddress(context))
                        finalAddress = shortAddress;
                    Address address = new Address();
                    Geometry g = new Geometry(new com.live.weather.forecast.chanel.radar.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                    address.setFormatted_address(finalAddress);
                    address.setGeometry(g);
                    // Stores the chosen address text with lastLocation's coordinates under
                    // KEY_OBJECT_ADDRESS, and marks current weather as needing an update before
                    // listeners are told.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                    Intent intent = new Intent("com.droidteam.weather.location.service");
                    sendBroadcast(intent);
                    updateOngoingNotification();
                    WeatherUtils.refreshWidgets(context);
                    // Stores the place with coordinates rounded to four decimals, for example
                    // 51.507351 becomes "51.5074", along with both the full and the short address
                    // names.
                    DecimalFormat df=new DecimalFormat("#.####");
                    GeoPlace place= new GeoPlace();
                    place.latitude = df.format(lastLocation.getLatitude());
                    place.longitude = df.format(lastLocation.getLongitude());
                    place.full_address_name = finalAddress;
                    place.short_address_name = shortAddress;
                    FamousCitiesLoader.saveGeoPlace(context,place);


                } catch (Exception e) {

                }
            }
            // Stays true even when the save steps throw, because the catch leaves isSuccess
            // unchanged.
            return isSuccess;

        }

        protected void onPostExecute(Boolean success) {
            onParsed(success);
        }

        /**
         * Empty here; it is only reached through onPostExecute.
         */
        protected void onParsed(Boolean success) {
        }
    }



    // --------------------------------------------------------------
    // Result Receiver for Address Lookup Service
    // --------------------------------------------------------------
    class AddressResultReceiver extends ResultReceiver {

        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Each result from FetchAddressIntentService replaces any task still handling an
            // earlier result.
            if (resultTask != null) {
                resultTask.cancel(true);
                resultTask = null;
            }
            resultTask = new LocationResultTask(resultCode, resultData);
            resultTask.execute("");
        }
    }

    /**
     * Decides whether the lookup service's answer can be stored directly or whether the web
     * geocoder is needed.
     */
    private class LocationResultTask extends AsyncTask<String, Void, Boolean> {
        int resultCode;
        Bundle resultData;
        LocationResultTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }
        protected Boolean doInBackground(String... args) {
            Boolean isSuccess = true;
            // Clearing pending means a later onConnected will not start another fetch for this
            // request.
            pending = false;
            String address = resultData.getString("com.live.weather.forecast.chanel.radar.RESULT_DATA_KEY");
            if (lastLocation != null) {

                // Result code 0 with a non-empty address saves that text directly. Code 0 with an
                // empty address, or any other code, falls back to requestAddressForLatLng. Nothing
                // happens at all when lastLocation is null.
                if (resultCode == 0) {

                    if (address == null || address.isEmpty()) {
                        // Fetch address from google service
                        requestAddressForLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    } else {
                        // Same save-and-notify steps as AddressParseTask, but without the widget
                        // refresh done there and without saving a GeoPlace.
                        Address customAddress = new Address();
                        customAddress.setFormatted_address(address);
                        Geometry g = new Geometry(new com.live.weather.forecast.chanel.radar.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                        customAddress.setGeometry(g);
                        PreferenceHelper.saveObjectSPR(customAddress, "KEY_OBJECT_ADDRESS", appContext);
                        PreferenceHelper.saveKeyWeatherDataCurAllChange(appContext, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                        Intent intent = new Intent("com.droidteam.weather.location.service");
                        sendBroadcast(intent);
                        updateOngoingNotification();
                    }

                } else {
                    // On a non-zero code the receiver's address string is logged as the error
                    // text, and the web geocoder is tried instead.
                    DebugLog.loge("ERROR: " + address);
                    requestAddressForLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
            return isSuccess;

        }

        protected void onPostExecute(Boolean success) {
            onResult(success);
        }

        protected void onResult(Boolean success) {
        }
    }

    // --------------------------------------------------------------
    // Broadcast Receiver
    // --------------------------------------------------------------
    BroadcastReceiver providersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When providers change, GPS being on triggers a full reconnect for a new fix; GPS
            // being off only reruns the address lookup from the last known fix.
            if(isGpsEnabled()){
                connectGoogleApiClient();
            }else {
                fetchAddressIfLocated();
            }

        }
    };

    private CurrentLocation parseAddressJson(String json) {
        try {
            Gson gson = new Gson();
            // Any parse or mapping exception yields null, which the caller treats as "no results".
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            return gson.fromJson(jsonObject, new TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception e) {
        }
        return null;
    }

    // --------------------------------------------------------------
    // Start service
    // --------------------------------------------------------------
    public void startFetch(String callIdKey) {
        // Marking the fetch as pending lets onConnected restart it if the client reconnects before
        // a result clears the flag.
        pending = true;
        startFetchAddressService();
    }

    protected void startFetchAddressService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            // The service replies through this ResultReceiver, and lastLocation, possibly null, is
            // passed as the location to resolve.
            intent.putExtra("com.live.weather.forecast.chanel.radar.RECEIVER", resultReceiver);
            intent.putExtra("com.live.weather.forecast.chanel.radar.LOCATION_DATA_EXTRA", lastLocation);
           // From API 26 the lookup service is started as a foreground service.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
               appContext.startForegroundService(intent);
           }else {
               appContext.startService(intent);

           }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void updateOngoingNotification(){
        WeatherUtils.refreshWidgets(this);
        // The alarm is only scheduled when the ongoing-notification setting is on; widgets are
        // refreshed regardless.
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING",this)){
            scheduleNotificationAlarm();
        }

    }
    private void scheduleNotificationAlarm() {
        Intent myIntent = new Intent(LocationService.this,
                NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so repeated
        // calls keep a single alarm instead of stacking them.
        PendingIntent pendingIntent = PendingIntent.getService(LocationService.this, 0,
                myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Repeats every 3600000 / 2 = 1800000 ms, or 30 minutes, starting now. The service is also
        // started at once, so the notification does not wait for the first alarm.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis(), (3600000/2), pendingIntent);
        // 3600000 mean 1 hour
        startService(new Intent(LocationService.this, NotificationService.class));

    }

}
