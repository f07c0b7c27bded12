/*
 * Checks and requests runtime permissions through the support library: phone state can be checked
 * and requested, while location can only be checked. One instance is created on the first
 * getInstance call and reused after that.
 */
package com.live.weather.forecast.chanel.radar.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {
    /**
     * Request code sent with the phone-state request, so the activity's permission result callback
     * can recognise the answer.
     */
    public static final int REQUEST_PERMISSIONS = 1010;

    private static PermissionHelper instance;

    public static PermissionHelper getInstance(){
        if(instance == null){
            instance = new PermissionHelper();
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasPhoneStatePermission(Context context){
        int hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if(hasPermission == PackageManager.PERMISSION_GRANTED){
            return true;
        }else{
            return false;
        }
    }

    public void requestPhoneStatePermission(Context context){
        // With a non-Activity context, no request is made and nothing is reported.
        if(context instanceof Activity){
            ActivityCompat.requestPermissions((Activity)context, new String[] {Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSIONS);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermissions(Context context){
        int accessFineLocation = ContextCompat
                .checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        int accessCoarseLocation = ContextCompat
                .checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        // True only when both fine and coarse location are granted; either one alone gives false.
        return accessFineLocation == PackageManager.PERMISSION_GRANTED
                && accessCoarseLocation == PackageManager.PERMISSION_GRANTED;
    }
}
