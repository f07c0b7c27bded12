/*
 * Keeps a runtime registration of LockScreenReceiver for ACTION_SCREEN_ON for the whole life of
 * this started service. onCreate registers it, onDestroy releases it, and onStartCommand only asks
 * to be recreated after a kill.
 */
package com.live.weather.forecast.chanel.radar.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps LockScreenReceiver registered while the lock screen setting is on. SCREEN_ON is delivered
 * only to receivers registered at run time, so this service lives as long as the setting and the
 * system restarts it after killing it.
 */
public class ServiceLockScreen extends Service {
    private LockScreenReceiver lockScreenReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        lockScreenReceiver = new LockScreenReceiver();
        // Registering here happens once per service instance, however often the service is
        // started, so it matches the single unregister in onDestroy.
        registerReceiver(lockScreenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is never read, so a null one after a restart does no harm.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Paired with the registration in onCreate.
        unregisterReceiver(lockScreenReceiver);
        super.onDestroy();
    }
}
