/*
 * Restarts the LockScreen service on screen-on and boot broadcasts, unless a call is ringing or in
 * progress or the lock-screen preference is off. onReceive first refreshes the two call flags from
 * TelephonyManager when phone-state permission is granted. It then uses those flags in the launch
 * check. Every broadcast that fails the check is passed to WeatherUtils.onLockScreenSkipped
 * instead.
 */
package com.live.weather.forecast.chanel.radar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.util.PermissionHelper;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.utility.DebugLog;

public class LockScreenReceiver extends BroadcastReceiver {

    /**
     * Without phone-state permission these flags are not refreshed, so they keep whatever this
     * instance last set, starting from false.
     */
    public volatile boolean isRinging = false;
    public volatile boolean isOffHook = false;
    private PreferenceHelper preferences = new PreferenceHelper();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (PermissionHelper.getInstance()
                .hasPhoneStatePermission(context)) {

            TelephonyManager tm = (TelephonyManager)(context.getSystemService(
                    Context.TELEPHONY_SERVICE));

            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Phone is idle (disconnected)
                    DebugLog.loge("CALL_STATE_IDLE");
                    isRinging = false;
                    isOffHook = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Phone call is in progress (dialing, ringback, etc.)
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    isOffHook = true;
                    isRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // Phone is ringing, call is waiting
                    DebugLog.loge("CALL_STATE_RINGING");
                    // Ringing leaves isOffHook unchanged, so a call waiting during an active call
                    // keeps both flags true and blocks the lock screen.
                    isRinging = true;
                    break;
            }
        }

        if (WeatherUtils.isLockScreenAvailable(context)
                && (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(
                    Intent.ACTION_BOOT_COMPLETED))
                && !isOffHook && !isRinging
                && preferences.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            try {
                Intent locker = new Intent(context, LockScreen.class);
                // Stopping first means an already running LockScreen service is torn down and
                // started anew, rather than only receiving another start command.
                context.stopService(locker);
                locker.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startService(locker);
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        } else {
            WeatherUtils.onLockScreenSkipped(context);
        }
    }
}
