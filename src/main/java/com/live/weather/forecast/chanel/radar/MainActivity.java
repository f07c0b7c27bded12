/*
 * Runs the home screen: a pager of saved addresses kept ending with an advertisement entry, two
 * navigation drawers, a lock-screen toggle, a splash countdown and the back and exit flow.
 * onCreate registers five broadcast receivers, checks network and location permission to start
 * LocationService or prompt for GPS settings, and posts the first address load. Addresses flow
 * from ApplicationModules into the shared addresses list and LocationPagerAdapter, refilled by
 * broadcasts, IP lookups in onRequestSuccess, resumes and activity results keyed by request code.
 * Flags such as gpsFallbackPending and locationRetryPending carry state across dialogs and
 * callbacks, and every receiver must be unregistered in onDestroy.
 */
package com.live.weather.forecast.chanel.radar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.accu.lib.AccuExitHelper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.chanel.radar.adapters.LocationPagerAdapter;
import com.live.weather.forecast.chanel.radar.activities.BaseActivity;
import com.live.weather.forecast.chanel.radar.activities.MyLocationActivity;
import com.live.weather.forecast.chanel.radar.activities.radar.RadarActivity;
import com.live.weather.forecast.chanel.radar.util.DisplayUtils;
import com.live.weather.forecast.chanel.radar.util.FamousCitiesLoader;
import com.live.weather.forecast.chanel.radar.util.PermissionHelper;
import com.live.weather.forecast.chanel.radar.util.StoreIntentHelper;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.custom.CustomViewPager;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.database.Preference;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.fragments.ForecastFragment;
import com.live.weather.forecast.chanel.radar.fragments.HomeWeatherFragment;
import com.live.weather.forecast.chanel.radar.fragments.NaviDrawerFragmentRight;
import com.live.weather.forecast.chanel.radar.fragments.NavigationDrawerFragment;
import com.live.weather.forecast.chanel.radar.fragments.RadarFragment;
import com.live.weather.forecast.chanel.radar.fragments.SettingsFragment;
import com.live.weather.forecast.chanel.radar.models.LocationNetwork;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.location.Geometry;
import com.live.weather.forecast.chanel.radar.models.location.Location;
import com.live.weather.forecast.chanel.radar.network.BaseApplication;
import com.live.weather.forecast.chanel.radar.network.LocationDetector;
import com.live.weather.forecast.chanel.radar.network.RequestType;
import com.live.weather.forecast.chanel.radar.news.WeatherNewsPrefs;
import com.live.weather.forecast.chanel.radar.service.LocationService;
import com.live.weather.forecast.chanel.radar.service.NotificationService;
import com.live.weather.forecast.chanel.radar.service.ServiceLockScreen;
import com.live.weather.forecast.chanel.radar.weather.CirclePageIndicator;
import com.live.weather.forecast.chanel.radar.weather.LockStateListener;
import com.live.weather.forecast.chanel.radar.weather.SafeClickListener;
import com.live.weather.forecast.chanel.radar.weather.WeatherAdHolder;
import com.live.weather.forecast.chanel.radar.weather.customview.AddressPageChangeListener;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, NavigationDrawerFragment.NavigationDrawerCallbacks, LockStateListener {

    /**
     * Assigned this near the end of onCreate and returned by getInstance.
     */
    public static MainActivity instance = null;
    /**
     * Static handles to the two drawers, looked up in initViews; lockStateReceiver and
     * refreshAutoBackground null-check drawerFragment because the receiver is registered, and
     * refreshAutoBackground is first called, before initViews assigns it.
     */
    public static NavigationDrawerFragment drawerFragment;
    public static NaviDrawerFragmentRight rightDrawerFragment;
    /**
     * Null until setupPagerAdapter first runs from a posted task; addressReceiver and
     * onRequestSuccess create it when still null instead of notifying it.
     */
    private LocationPagerAdapter pagerAdapter;
    /**
     * At most one progress dialog is tracked: showProgress dismisses the previous one first, and
     * dismissProgress nulls the field so a later dismiss finds nothing to close.
     */
    private ProgressDialog progressDialog;
    private CirclePageIndicator pageIndicator;
    private Toolbar toolbar;
    private LinearLayout titleLayout;
    private ImageView locationButton;
    /**
     * Package-private so GiftButtonAdListener can show it when a gift ad loads and hide it when
     * one fails or closes.
     */
    ImageView giftButton;
    private ImageView lockButton;
    private LinearLayout locationLayout;
    private boolean lockScreenEnabled, currentLocationEnabled;
    private CustomViewPager viewPager;
    /**
     * Set unconditionally by hideForBackground but by setBackgroundIndex only while
     * key_auto_change_bg is on; read back through getBackgroundIndex.
     */
    private int backgroundIndex;
    private TextView titleText;
    /**
     * Title from the last setTitleText call, restored by handleBackPress and toggleDrawer when the
     * fragment back stack returns to the home pager.
     */
    private String lastTitle;
    private AlertDialog exitDialog, networkDialog;
    private LockStateListener lockListener;
    /**
     * Shared address list behind the pager; every reload refills it in place with clear and addAll
     * followed by addAdItem, and this same object is passed to LocationPagerAdapter and
     * AddressPageChangeListener.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private LinearLayout lockLayout;
    private TextView lockText;
    private RelativeLayout optionLayout;
    /**
     * Address name and flag from the launch intent; while the flag is set, the initial load,
     * onAddressesLoaded and onRequestSuccess scroll the pager to the matching formatted address,
     * until the location button clears the flag.
     */
    private String widgetLocation;
    private boolean hasWidgetExtra;
    /**
     * Loaded from KEY_FIRT_SETTINGS with default true; the startup paths clear it and persist
     * false the first time they show the GPS settings dialog, so that automatic prompt appears
     * once.
     */
    private boolean firstSettingsPending = false;
    /**
     * Set by the location button and cleared by the accuracy dialog's cancel or a denied
     * permission; while set, a GPS dialog cancel falls back to an IP lookup, and the next address
     * update with two or more entries moves the pager to page 1 and clears it.
     */
    private boolean gpsFallbackPending = false;
    private int retryCount = 0;
    /**
     * Set by localeReceiver; onRestoreInstanceState restarts the activity while it is true.
     */
    public volatile boolean localeChanged = false;
    /**
     * Starts true and only onDestroy clears it; onError and onRequestSuccess test it.
     */
    public volatile boolean active = true;
    /**
     * Main-thread handler used by exitAfterDelay and exitRunnable for the exit poll; exitRunnable
     * nulls it once the exit proceeds.
     */
    private Handler uiHandler = new Handler();
    /**
     * Created on the first startMarquee call and reused, so each call can cancel the
     * marqueeRunnable posted by the previous one.
     */
    private Handler handler;
    /**
     * Sampled once in onCreate; it gates ad loading, the startup location checks and whether
     * reloadAddressesAndLocation shows the network dialog, and connectivity changes do not update
     * it.
     */
    private boolean networkAvailable = false;
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Zero until the first onResume; onResume then refreshes the current page at most once per 60
     * seconds measured from this value.
     */
    private long lastResumeTime = 0;
    private CountDownTimer splashTimer;
    private MaterialDialog overlayDialog;
    private LocationDetector locationIpRequester;
    InterstitialAd interstitialAd;
    public RadarFragment radarFragment;
    public ForecastFragment forecastFragment;
    public SettingsFragment settingsFragment;
    FrameLayout loadingLayout;
    private int adImpressions = 0;
    private int adCounter = 0;
    /**
     * Base splash length in milliseconds; startSplashTimer adds 5000 when flagOne is off.
     */
    private static int splashDurationMs = 2000;
    /**
     * Posted by startMarquee three seconds after a title change; a repeat limit of -1 makes the
     * marquee scroll indefinitely, and the title has to be single-line and focusable for it to
     * scroll.
     */
    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleText.setMarqueeRepeatLimit(-1);
            titleText.setSingleLine(true);
            titleText.setFocusable(true);
        }
    };
    // Polls until the exit helper reports it is done, then closes the activity
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            // AccuExitHelper reports readiness through a static flag, which is reset to false
            // before finishing so a later exit starts polling from a not-ready state.
            if (AccuExitHelper.isExitReady()) {
                AccuExitHelper.setExitReady(false);
                uiHandler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                uiHandler = null;
                finish();
            } else {
                // Not ready yet: check again in 100 ms, repeating until the helper reports ready.
                uiHandler.postDelayed(this, 100);
            }
        }
    };
    /**
     * Rebuilds pages from ApplicationModules when the custom address action arrives: the list gets
     * its ad entry, the adapter is created or notified, and the page of the first list entry is
     * refreshed when it is showing.
     */
    private BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgress();
            List<Address> addressList = ApplicationModules.getInstants().getAddressList(context);
            addresses.clear();
            addresses.addAll(addressList);
            addAdItem(addresses);
            if (pagerAdapter == null) {
                setupPagerAdapter();
            } else {
                pagerAdapter.notifyDataSetChanged();
            }
            // With gpsFallbackPending set by the location button, a list of at least two entries,
            // for example one address plus the ad entry, moves the pager to page 1 once and clears
            // the flag.
            if (viewPager != null && addresses.size() >= 2 && gpsFallbackPending) {
                gpsFallbackPending = false;
                viewPager.setCurrentItem(1);
            }
            // Page 1 holds the first list entry; when it is on screen it is asked to refresh
            // directly, in addition to the adapter notification.
            if (viewPager.getCurrentItem() == 1) {
                pagerAdapter.refreshFragment(1);
            }
        }
    };
    /**
     * Only records the change; the restart happens later in onRestoreInstanceState.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            localeChanged = true;
        }
    };
    /**
     * Set when a connectivity change arrives while BaseApplication networking is disabled, which
     * onPause does; onResume then runs checkLocationOnResume to repeat the work the receiver
     * skipped.
     */
    boolean locationRetryPending = false;
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state
            // at once; that first delivery is skipped because onCreate already ran the startup
            // checks.
            if (isInitialStickyBroadcast()) {
                return;
            }

            boolean isOnline = false;

            // An exception here leaves isOnline false, which takes the offline branch below.
            try {
                isOnline = WeatherUtils.isNetworkAvailable(MainActivity.this);
            } catch (Exception e) {
            }

            try {
                // Between onPause and onResume networking is disabled, so the change is deferred
                // by marking a retry instead of loading now.
                if (!BaseApplication.isNetworkEnabled()) {
                    locationRetryPending = true;
                    return;
                }

                if (isOnline) {
                    locationRetryPending = false;
                    if (networkDialog != null && networkDialog.isShowing()) {
                        networkDialog.dismiss();
                    }
                    boolean currentLocationOn = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    Context ctx = MainActivity.this.asContext();
                    Address addr = ApplicationModules.getInstants().getCurrentAddress(ctx);

                    // With the current-location feature on but no current address stored, an IP
                    // lookup with a progress dialog finds one; otherwise the stored list goes into
                    // a fresh adapter through onAddressesLoaded.
                    if (addr == null && currentLocationOn) {
                        requestLocationIp(true);
                    } else {
                        // Wrapped in a new ArrayList because onAddressesLoaded takes an ArrayList
                        // while getAddressList returns a List; that new list also receives the ad
                        // entry.
                        ArrayList<Address> addresses = new ArrayList<Address>(ApplicationModules.getInstants().getAddressList(asContext()));
                        onAddressesLoaded(addresses);
                    }
                } else {
                    // Offline: any detection progress dialog is closed and a long toast reports
                    // that no network was found.
                    dismissProgress();
                    Toast.makeText(asContext(), asContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Keeps the home lock icon in step with the KEY_LOCK_SCREEN preference when the unlock action
     * is broadcast, then calls the left drawer fragment's onResume directly when that fragment
     * exists.
     */
    private BroadcastReceiver lockStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isLocked = preferences.getBooleanSPR("KEY_LOCK_SCREEN", context);
            if (isLocked) {
                lockButton.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockButton.setImageResource(R.drawable.ic_unlock_home);
            }
            if (drawerFragment != null) {
                drawerFragment.onResume();
            }
        }
    };

    /**
     * ACTION_TIME_TICK arrives once a minute and is delivered only to receivers registered at
     * runtime; each tick updates the clock held by WeatherAdHolder.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WeatherAdHolder.clockUpdater.updateTime();
        }
    };

    /**
     * Handoff flags read by the interstitial listener: pendingExitOnAd makes onAdOpened show the
     * exit dialog, pendingCloseAd makes onAdClosed hide the loading layout and finish startup, and
     * each is cleared when consumed.
     */
    private volatile boolean pendingExitOnAd = false;
    private volatile boolean pendingCloseAd = false;
    private boolean gpsPromptPending = false;
    public volatile boolean adLoaded = false;
    private volatile boolean adShown = false;
    /**
     * Set by scheduleOpenSettings when the launch intent carries OPEN_APP_SETTINGS;
     * openAppSettings then toggles the drawer.
     */
    public boolean openSettingsRequested = false;

    /**
     * The listener gets updateLockIcon calls from the home lock toggle, its confirmation dialog
     * and the overlay permission result; it has to be set before any of those run, since they call
     * it without a null check.
     */
    public void setLockListener(LockStateListener lockListener) {
        this.lockListener = lockListener;
    }

    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }

        return instance;
    }

    /**
     * Order matters here: layout and splash come first, the IP requester exists before any lookup,
     * receivers are registered before location work can report back, and instance,
     * connectivityManager and the views are set before the posted tasks use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        // Passing null instead of savedInstanceState means the framework restores no fragments
        // from a previous instance, so every launch builds its pages fresh.
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        // The splash stays visible until onSplashFinished, driven by startSplashTimer below.
        splashView = findViewById(R.id.rl_splash);
        splashView.setVisibility(View.VISIBLE);
        loadingLayout = findViewById(R.id.progress_loading);
        networkAvailable = WeatherUtils.isNetworkAvailable(this);

        // The interstitial load is posted to run after onCreate returns, and only with flagFour
        // on, flagOne off and the onCreate snapshot online.
        if (FeatureFlags.flagFour) {
            if (!FeatureFlags.flagOne) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (networkAvailable) {
                            loadInterstitialAd();
                        }
                    }
                }, 0);
            }
        }

        startSplashTimer();

        try {
            // From API 21 the window may draw under the system bars, so the main view is padded by
            // the status bar height; the second setPadding replaces the first, leaving only the
            // top inset.
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                FrameLayout view = findViewById(R.id.main_view);
                view.setPadding(0, DisplayUtils.getStatusBarHeight(this), 0, DisplayUtils.getStatusBarHeight(this));
                view.setPadding(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        UtilsLib.preventCrashError(this);
        // Must exist before requestLocationIp runs, since that method calls isLocating on it
        // without a null check.
        locationIpRequester = new LocationDetector(this);
        if (PreferenceHelper.getStringKey("KEY_CURRENT_LOCATION", this) == null) {
            // First run: the current-location feature starts on.
            preferences.saveBooleanSPR("KEY_CURRENT_LOCATION", true, this);
        }
        firstSettingsPending = preferences.getBooleanSPR("KEY_FIRT_SETTINGS", this, true);
        // All five receivers registered here are unregistered in onDestroy; a new registration
        // needs a matching unregister there.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        // addressReceiver and lockStateReceiver listen on custom action strings that must match
        // what their senders broadcast.
        registerReceiver(addressReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockStateReceiver, new IntentFilter("com.chanel.weather.forecast.accu.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // Startup location flow, only when the snapshot says online: with permission and GPS off,
        // the first run shows the GPS settings dialog and later runs start tracking anyway;
        // without permission it is requested and the answer arrives in onRequestPermissionsResult.
        if (networkAvailable) {
            if (RuntimePermissions.checkAccessLocationPermission(asContext())) {
                if (!isGpsEnabled()) {
                    if (firstSettingsPending) {
                        firstSettingsPending = false;
                        preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", false, asContext());
                        showGpsSettingsDialog();
                    } else {
                        startLocationTracking();
                    }
                } else {
                    startLocationTracking();
                }
            } else {
                RuntimePermissions.requestLocationPermission(asContext());
            }
        }

        // Starts or stops the lock screen service to match the saved preference.
        updateLockScreenService();
        instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Needs setContentView done; it finds every view and posts the first address load and
        // pager setup.
        initViews();
        scheduleClearOldData();
        // Static flag, cleared again in onStop and set again in onStart.
        isVisible = true;

        // Ads load after onCreate returns, and only if the onCreate snapshot was online.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (networkAvailable) {
                    loadAllAds();
                }
            }
        }, 0);
    }

    /**
     * Counts calls in GET_PRO_APP_VERSION and shows the pro dialog on the 3rd call, then every
     * 5th: at 3 the stored count jumps to 5, so later calls reach 10, 15 and so on, which are
     * calls 8, 13 and so on. It runs 500 ms after being called and does nothing once
     * GET_PRO_APP_VERSION_DISABLE is set.
     */
    private void showProDialogIfDue() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean enabled = !SharedPreference.getBoolean(asContext(), "GET_PRO_APP_VERSION_DISABLE", false);
                if (enabled) {
                    int version = SharedPreference.getInt(asContext(), "GET_PRO_APP_VERSION", 0) + 1;
                    SharedPreference.setInt(asContext(), "GET_PRO_APP_VERSION", version);
                    if (version > 0) {
                        if (version == 3 || version % 5 == 0) {
                            if (version == 3) {
                                SharedPreference.setInt(asContext(), "GET_PRO_APP_VERSION", 5);
                            }

                            showGetProDialog();
                        }
                    }
                }
            }
        }, 500);
    }

    /**
     * OK and No thanks both set GET_PRO_APP_VERSION_DISABLE, stopping future prompts, and OK also
     * calls StoreIntentHelper.openProVersion; Later has no callback, so the counter keeps running.
     * A failure to build or show the dialog is only printed.
     */
    public void showGetProDialog() {
        try {
            final MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.lbl_get_pro_version_title)
                    .neutralText(getString(R.string.lbl_later))
                    .positiveText(getString(R.string.lbl_ok))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                            SharedPreference.setBoolean(asContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                            StoreIntentHelper.openProVersion(asContext());
                        }
                    })
                    .negativeText(getString(R.string.lbl_no_thanks))
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                            SharedPreference.setBoolean(asContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                        }
                    })
                    .build();

            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Warns first when GPS is on but the location mode is not high accuracy, then enqueues
     * LocationService whether or not the warning appears, and returns true in every case.
     */
    public boolean startLocationTracking() {
        if (!isLocationEnabled() && isGpsEnabled()) {
            showLocationAccuracyDialog();
        }

        Intent intent = new Intent(this, LocationService.class);
        LocationService.enqueue(this, intent);
        return true;
    }

    private void clearOldWeatherData() {
        ApplicationModules.getInstants().clearOldDataOfHourlyWeather(asContext());
    }

    /**
     * Posted with no delay so clearing old hourly weather runs on the main looper after onCreate
     * has returned.
     */
    private void scheduleClearOldData() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clearOldWeatherData();
            }
        }, 0);
    }

    /**
     * From API 19 only LOCATION_MODE_HIGH_ACCURACY counts: battery-saving or device-only mode
     * returns false, and a missing setting leaves mode 0, which is LOCATION_MODE_OFF, so false
     * too. Older versions count any non-empty list of allowed providers.
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= 19) {
            int mode = 0;

            try {
                Context context = asContext();
                mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return mode != Settings.Secure.LOCATION_MODE_OFF && mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            String locationProviders = Settings.Secure.getString(
                    asContext().getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Non-cancelable warning from startLocationTracking. Cancel drops gpsFallbackPending and
     * closes any progress dialog; Settings opens location settings with code 116, whose result
     * starts tracking when GPS is on or falls back to an IP lookup.
     */
    private void showLocationAccuracyDialog() {
        try {
            final MaterialDialog dialog = new MaterialDialog.Builder(asContext())
                    .content(R.string.lbl_alert_gps_low_accuracy_mode)
                    .cancelable(false)
                    .negativeText(R.string.button_cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                            gpsFallbackPending = false;
                            dismissProgress();
                        }
                    })
                    .positiveText(R.string.settings)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 116);
                        }
                    })
                    .build();
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts the refresh clock at the first resume only.
        if (lastResumeTime == 0) {
            lastResumeTime = System.currentTimeMillis();
        }

        // This runs before enableNetwork, so after a pause networking still reads as disabled and
        // this branch handles what happened meanwhile: a deferred connectivity retry, and a
        // refresh of the current page once more than 60 s have passed, e.g. a resume 90 s after
        // the last refresh updates the page and restarts the count.
        if (!BaseApplication.isNetworkEnabled()) {
            if (locationRetryPending) {
                checkLocationOnResume();
            }

            if ((System.currentTimeMillis() - lastResumeTime) > (60 * 1000) && pagerAdapter != null) {
                lastResumeTime = System.currentTimeMillis();
                pagerAdapter.updateFragment(viewPager.getCurrentItem());
            }
        }

        BaseApplication.enableNetwork();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disables shared networking until the next onResume; connectivityReceiver and onResume
        // read this state through isNetworkEnabled.
        BaseApplication.disableNetwork();
    }

    @Override
    protected void onStop() {
        // Marks the detail screen closed and clears isVisible while the activity is not shown.
        WeatherUtils.setDetailScreenOpen(this, false);
        isVisible = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cleared first so late IP lookup callbacks in onError and onRequestSuccess stop touching views.
        active = false;
        // These five calls mirror the registrations in onCreate; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        unregisterReceiver(addressReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockStateReceiver);
        unregisterReceiver(timeTickReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true;
        // The alarm is rescheduled on every start, and a failure here is only printed.
        try {
            startNotificationAlarm();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With KEY_NOTIFICATION_ONGOING on, schedules NotificationService about every half hour from
     * now with RTC_WAKEUP, which can wake the device, and also starts the service at once. Setting
     * the alarm again for the same service intent replaces the earlier alarm instead of adding
     * one. With the preference off nothing is cancelled here.
     */
    public void startNotificationAlarm() {
        boolean isEnable = preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (isEnable) {
            Intent myIntent = new Intent(this, NotificationService.class);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            Calendar calendar = Calendar.getInstance();

            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
            startService(new Intent(this, NotificationService.class));
        }
    }

    /**
     * After a locale change, restarts the activity in a new, cleared task so the UI is rebuilt
     * with the new language resources; otherwise nothing is restored here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (localeChanged) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Runs only with flagFour on and a connected network; the gift button is hidden here until a
     * gift ad load shows it again.
     */
    private void loadAllAds() {
        if (FeatureFlags.flagFour) {
            if (UtilsLib.isNetworkConnect(asContext())) {
                loadTopBannerAd();
                hideGiftButton();
                loadBottomBannerAd();
                loadMidAd();
                checkNetworkForAds();
                loadSideBannerAd();
            }
        }
    }

    private void loadSideBannerAd() {
        if (FeatureFlags.flagFour) {
            if (UtilsLib.isNetworkConnect(asContext())) {
                final AdListener listener = new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        if (WeatherAdHolder.sideBannerContainer != null) {
                            WeatherAdHolder.sideBannerContainer.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (WeatherAdHolder.sideBannerContainer != null) {
                            WeatherAdHolder.sideBannerContainer.setVisibility(View.VISIBLE);
                        }
                    }
                };
            }
        }
    }

    private void loadTopBannerAd() {
        final AdListener listener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                WeatherAdHolder.topBannerContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                WeatherAdHolder.topBannerContainer.setVisibility(View.VISIBLE);
            }
        };
    }

    private void loadMidAd() {
        final AdListener listener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                WeatherAdHolder.midBannerContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                WeatherAdHolder.midBannerContainer.setVisibility(View.VISIBLE);
                // The forecast and radar fragments are told about a loaded banner only if they
                // have been created.
                if (forecastFragment != null)
                    forecastFragment.onBannerAdLoaded();

                if (radarFragment != null)
                    radarFragment.onBannerAdLoaded();
            }
        };
    }

    private void hideGiftButton() {
        giftButton.setVisibility(View.GONE);
    }

    private void checkNetworkForAds() {
        if (FeatureFlags.flagFour) {
            if (UtilsLib.isNetworkConnect(asContext())) {
            }
        }
    }

    /**
     * Checks only the GPS provider; network-based location being on does not count, and the result
     * is also logged.
     */
    public boolean isGpsEnabled() {
        boolean enabled;
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + enabled);
        return enabled;
    }

    /**
     * Non-cancelable prompt. Settings opens location settings with code 116, handled in
     * onActivityResult. Cancel runs an IP lookup with progress if the location button started this
     * flow, and otherwise queues LocationService anyway.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 116);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (gpsFallbackPending) {
                    requestLocationIp(true);
                } else {
                    Intent locationService = new Intent(MainActivity.this, LocationService.class);
                    LocationService.enqueue(MainActivity.this, locationService);
                }
                dialogInterface.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Under code 1004, granted with GPS on starts tracking and granted with GPS off shows the
        // GPS dialog and saves KEY_FIRT_SETTINGS as false; denied, or an empty result from a
        // cancelled request, clears gpsFallbackPending and falls back to an IP lookup.
        switch (requestCode) {
            case 1004:
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    final boolean enabled = isGpsEnabled();
                    if (enabled) {
                        startLocationTracking();
                    } else {
                        showGpsSettingsDialog();
                        preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", false, asContext());
                    }
                } else {
                    gpsFallbackPending = false;
                    requestLocationIp(true);
                }
                break;

            // A denial under PermissionHelper.REQUEST_PERMISSIONS only shows the phone-state
            // toast; nothing else is undone.
            case PermissionHelper.REQUEST_PERMISSIONS:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (!granted) {
                    String msg = getString(R.string.lbl_alert_phone_state_permission_denied);
                    UtilsLib.showToast(this, msg);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Opens Wi-Fi settings with code 115 and returns true only when there is no connected active
     * network; onActivityResult re-checks the network for 115. Relies on connectivityManager,
     * which onCreate sets.
     */
    public boolean openWifiSettingsIfOffline() {
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 115);
            return true;
        }

        return false;
    }

    /**
     * Reads KEY_LOCK_SCREEN and starts or stops ServiceLockScreen to match; called at launch and
     * again when startup finishes.
     */
    private void updateLockScreenService() {
        boolean lockScreenEnabled = preferences.getBooleanSPR("KEY_LOCK_SCREEN", this);

        if (lockScreenEnabled) {
            startLockScreenService();
        } else {
            stopLockScreenService();
        }
    }

    /**
     * The service is started before the phone-state check, so it runs whatever the permission
     * answer; the permission is requested only when missing.
     */
    private void startLockScreenService() {
        startService(new Intent(this, ServiceLockScreen.class));
        PermissionHelper helper = PermissionHelper.getInstance();
        Context ctx = asContext();
        if (!helper.hasPhoneStatePermission(ctx)) {
            helper.requestPhoneStatePermission(ctx);
        }
    }

    private void stopLockScreenService() {
        stopService(new Intent(this, ServiceLockScreen.class));
    }

    public ViewPager getPager() {
        return viewPager;
    }

    /**
     * Replaces any showing progress dialog with a non-cancelable one, so it closes only through
     * dismissProgress, which the receivers, the IP lookup callbacks and the accuracy dialog's
     * cancel call. Failures while showing are only printed.
     */
    private void showProgress(String message) {
        try {
            dismissProgress();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the network dialog when offline. Online, with the current-location feature on, a
     * missing current address, or one without coordinates, triggers an IP lookup.
     */
    private void reloadAddressesAndLocation() {

        List<Address> addressList = ApplicationModules.getInstants().getAddressList(asContext());

        addresses.clear();
        addresses.addAll(addressList);
        // The ad entry is appended before anything else reads the list, keeping it last.
        addAdItem(addresses);
        currentLocationEnabled = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
        // networkAvailable is the onCreate snapshot, so this branch reflects connectivity at
        // launch.
        if (!networkAvailable) {
            showNetworkSettingsDialog();
        } else if (currentLocationEnabled) {
            Address addr = ApplicationModules.getInstants().getCurrentAddress(asContext());
            if (addr == null || addr.getGeometry() == null) {
                requestLocationIp(true);
            }
        }
    }

    /**
     * Does nothing while a lookup is running or when offline, and then no progress dialog is
     * shown. Results arrive in onRequestSuccess or onError.
     */
    private void requestLocationIp(boolean showProgress) {
        if (locationIpRequester.isLocating()) {
            return;
        }

        if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
            DebugLog.loge("requestLocationIP");
            if (showProgress) {
                showProgress(getString(R.string.alert_detecting_data));
            }
            locationIpRequester.detectLocation(asContext());
        }
    }

    /**
     * Each call builds a new non-cancelable dialog and stores it in networkDialog, replacing the
     * earlier reference; connectivityReceiver, checkLocationOnResume and result 115 dismiss the
     * stored one once online. Settings opens Wi-Fi settings only if still offline.
     */
    private void showNetworkSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openWifiSettingsIfOffline();
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

            }
        });
        builder.setCancelable(false);
        networkDialog = builder.create();
        networkDialog.show();
    }

    /**
     * Builds a new adapter over the shared addresses list on every call, replacing the old one. Up
     * to four pages on each side of the current one stay alive, and the indicator dot radius is 5
     * dp in pixels, e.g. 10 px at density 2. With two or more entries the pager starts on page 1,
     * the first list entry; exceptions are swallowed.
     */
    private void setupPagerAdapter() {
        try {
            pagerAdapter = new LocationPagerAdapter(getSupportFragmentManager(), addresses);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(4);
            pageIndicator.setViewPager(viewPager);
            pageIndicator.setRadius(5 * getResources().getDisplayMetrics().density);
            pageChangeListener = new AddressPageChangeListener(viewPager, pagerAdapter, addresses);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            if (addresses.size() >= 2) {
                viewPager.setCurrentItem(1);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Finds the first entry whose formatted address matches ignoring case and shows page i + 1 for
     * list index i, the same offset that puts the first entry on page 1. No match leaves the pager
     * where it is; any exception, such as a null formatted address, is printed and ends the
     * search.
     */
    private void scrollToAddress(String formattedAddress) {
        try {
            if (viewPager == null) {
                return;
            }

            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).getFormatted_address().equalsIgnoreCase(formattedAddress)) {
                    viewPager.setCurrentItem(i + 1);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the ad entry to result before copying it into addresses, so the caller's list is
     * changed too; a null result leaves everything as it was. The adapter is rebuilt from scratch,
     * then the pager scrolls to the widget address when a widget launched the activity.
     */
    public void onAddressesLoaded(ArrayList<Address> result) {
        {
            addAdItem(result);
            if (result != null) {
                addresses.clear();
                addresses.addAll(result);
                setupPagerAdapter();
                if (hasWidgetExtra) {
                    scrollToAddress(widgetLocation);
                }
            }
        }
    }

    private ConnectivityManager connectivityManager;

    /**
     * Wires every view and listener; the first address load and pager setup are posted so they run
     * after onCreate finishes, once all fields used by them are assigned.
     */
    private void initViews() {

        boolean isCurrentAddress = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Widget launch extras: the target address name and whether a widget started the activity.
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidgetExtra = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);

        viewPager = findViewById(R.id.pager);
        pageIndicator = findViewById(R.id.indicatorHome);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadAddressesAndLocation();
                setupPagerAdapter();
                if (hasWidgetExtra) {
                    scrollToAddress(widgetLocation);
                }
            }
        }, 0);
        locationLayout = findViewById(R.id.llLocation);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        View navigationDrawer = findViewById(R.id.navigation_drawer);
        optionLayout = findViewById(R.id.rl_option_home);
        titleLayout = findViewById(R.id.llTitleToolbar);
        locationButton = findViewById(R.id.ivLocation);
        giftButton = findViewById(R.id.iv_gift_home);
        lockButton = findViewById(R.id.iv_lock_home);
        lockLayout = findViewById(R.id.ll_lock_home);
        lockText = findViewById(R.id.tv_lock_home);
        // A TextView scrolls as a marquee only while selected, so the lock text is selected up
        // front.
        lockText.setSelected(true);
        lockText.setHorizontalFadingEdgeEnabled(false);
        toolbar = findViewById(R.id.toolbar);
        autoBgButton = findViewById(R.id.auto_change_bg);
        // Sets the auto-background icon from the preference before the click listener can toggle
        // it.
        refreshAutoBackground();
        // Toggles key_auto_change_bg, which defaults to true: on goes off through
        // disableAutoBackground, off goes on, and either way refreshAutoBackground updates icon
        // and background.
        autoBgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean enabled = preferences.getBooleanSPR("key_auto_change_bg", MainActivity.this, true);
                if (enabled) {
                    disableAutoBackground();
                } else {
                    preferences.saveBooleanSPR("key_auto_change_bg", true, MainActivity.this);
                    refreshAutoBackground();
                }
            }
        });
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleText = toolbar.findViewById(R.id.tvTitle);
        // The toolbar shows the advertisement label until a page calls setTitleText.
        titleText.setText(getString(R.string.txt_advertisement));
        titleText.setSelected(true);
        giftButton.setVisibility(View.GONE);
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // This activity receives the drawer's lock changes through updateLockIcon.
        drawerFragment.setLockListener(this);
        rightDrawerFragment = (NaviDrawerFragmentRight) getSupportFragmentManager().findFragmentById(R.id.nav_drawer_right);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        assert navigationDrawer != null;
        // The left drawer takes 80% of the screen width, e.g. 1080 px gives 864 px; multiplying
        // before dividing keeps integer precision.
        navigationDrawer.getLayoutParams().width = width * 8 / 10;

        if (isCurrentAddress) {
            locationButton.setVisibility(View.VISIBLE);
        } else {
            locationButton.setVisibility(View.GONE);
        }

        drawerFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);

        rightDrawerFragment.setUp(R.id.nav_drawer_right, drawerLayout, toolbar);
        rightDrawerButton = findViewById(R.id.img_right_drawer);
        rightDrawerButton.setOnClickListener(rightDrawerClickListener);

        // The default title is hidden so the custom tvTitle view inside the toolbar is the only
        // title shown.
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // while a drawer is open the pager does not take clicks
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {

                viewPager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        // The menu icon either pops one fragment or toggles the left drawer, as toggleDrawer
        // decides.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();

            }

        });

        // Taps are ignored while the left drawer is open. Online, MyLocationActivity opens with
        // code 110 and the left drawer is locked closed until onActivityResult unlocks it for 110
        // whatever the result; offline, the network dialog appears.
        titleLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    return;
                }
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkSettingsDialog();
                }

            }
        }); // trigger clicked title
        assert locationLayout != null;


        // Clears the widget target so reloads stop scrolling to it, and sets gpsFallbackPending so
        // the next address update jumps to page 1 and a GPS dialog cancel uses an IP lookup.
        // Online with permission and GPS on, tracking starts under a progress dialog; GPS off
        // shows the GPS dialog; no permission requests it; offline shows the network dialog.
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hasWidgetExtra = false;
                gpsFallbackPending = true;
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    if (RuntimePermissions.checkAccessLocationPermission(MainActivity.this.asContext())) {
                        boolean enabled = isGpsEnabled();
                        if (enabled) {
                            showProgress(getString(R.string.alert_detecting_data));
                            startLocationTracking();
                        } else {
                            showGpsSettingsDialog();
                        }
                    } else {
                        RuntimePermissions.requestLocationPermission(MainActivity.this.asContext());
                    }
                } else {
                    showNetworkSettingsDialog();
                }

            }
        }); // trigger clicked location

        // Online, the gift button is hidden through refreshGiftButton; offline, Wi-Fi settings
        // open.
        giftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final boolean netConnect = WeatherUtils.isNetworkAvailable(asContext());
                if (netConnect)
                    refreshGiftButton();
                else
                    openWifiSettingsIfOffline();
            }
        });

        // Hidden from the start; the click handler below only takes effect if something shows the
        // layout again.
        lockLayout.setVisibility(View.GONE);
        lockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference is re-read on every tap instead of relying on the field's
                // previous value.
                lockScreenEnabled = preferences.getBooleanSPR("KEY_LOCK_SCREEN", asContext());
                WeatherAdHolder.lockStateChanged = false;
                if (!lockScreenEnabled) {
                    // Enabling needs overlay permission; without it the permission screen opens
                    // and the REQUEST_OVERLAY_PERMISSION branch of onActivityResult finishes
                    // enabling when granted.
                    if (WeatherUtils.canDrawOverlays(MainActivity.this)) {
                        preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, asContext());
                        lockButton.setImageResource(R.drawable.ic_lock_home);

                        lockListener.updateLockIcon(true, "LOCK_HOME");
                        Toast.makeText(asContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                        startLockScreenService();
                    } else {
                        WeatherUtils.requestOverlayPermission(MainActivity.this);
                    }
                } else {
                    // Turning off goes through a confirmation dialog.
                    confirmTurnOffLock();
                }
            }
        });
    }

    public TextView getLockText() {
        return lockText;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Toolbar up acts as a back press, then the base class still reports its own result.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Non-cancelable: Turn off saves the preference false, swaps the icon, tells lockListener and
     * stops the service; Keep changes nothing.
     */
    private void confirmTurnOffLock() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, asContext());
                lockButton.setImageResource(R.drawable.ic_unlock_home);
                lockListener.updateLockIcon(false, "LOCK_HOME");
                stopLockScreenService();
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Enables or disables taps on the location row and the title together.
     */
    public void setLocationClickable(boolean isClickable) {
        locationLayout.setClickable(isClickable);
        titleLayout.setClickable(isClickable);
    }

    public void setNavIcon(Drawable drawable) {
        toolbar.setNavigationIcon(drawable);
    }

    /**
     * Restarts the marquee delay for the new text and remembers it as lastTitle for restoring once
     * the back stack empties.
     */
    public void setTitleText(String titleText) {
        this.titleText.setText(titleText);
        startMarquee();
        this.lastTitle = titleText;
    }

    // Shows the title ellipsized first and switches it to a marquee after 3 seconds
    public void startMarquee() {
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);
        if (handler == null) handler = new Handler();
        // Cancelling the pending runnable first means rapid title changes restart the three-second
        // wait rather than queueing several switches.
        handler.removeCallbacks(marqueeRunnable);
        handler.postDelayed(marqueeRunnable, 3000);
    }

    /**
     * Stores the index in every case but hides the location button, pager and option row only
     * while key_auto_change_bg is on, which defaults to true.
     */
    @TargetApi(16)
    public void hideForBackground(int index) {
        this.backgroundIndex = index;
        boolean isChange = preferences.getBooleanSPR("key_auto_change_bg", this, true);
        if (isChange) {
            locationButton.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            optionLayout.setVisibility(View.GONE);
        }
    }

    public void updateBackgroundState(boolean show) {
        if (!show) {
            int index = backgroundIndex;
        }
    }

    /**
     * Ignored while automatic background change is off, so the previous index stays.
     */
    public void setBackgroundIndex(int backgroundIndex) {
        boolean enabled = preferences.getBooleanSPR("key_auto_change_bg", this, true);
        if (enabled) {
            this.backgroundIndex = backgroundIndex;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isCurrentAddress = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Back from Wi-Fi settings with code 115. Offline shows the network dialog again; online
        // closes the stored network dialog, may show the GPS dialog on a first run, then decides
        // whether data can be refreshed.
        if (requestCode == 115) {
            Address currentAddress = ApplicationModules.getInstants().getCurrentAddress(this);
            if (WeatherUtils.isNetworkAvailable(this)) {
                if (networkDialog != null && networkDialog.isShowing()) {
                    networkDialog.dismiss();
                }
                if (RuntimePermissions.checkAccessLocationPermission(asContext())) {
                    if (isCurrentAddress) {
                        boolean enabled = isGpsEnabled();
                        if (!enabled && firstSettingsPending) {
                            showGpsSettingsDialog();
                        }
                    }
                }

                // && binds tighter than ||, so the current page refreshes when the current address
                // has coordinates or the current-location feature is off; otherwise location
                // starts again, by tracking when location is on and permitted, else by an IP
                // lookup.
                if (currentAddress != null && currentAddress.getGeometry() != null || !isCurrentAddress) {
                    if (pagerAdapter != null) {
                        pagerAdapter.refreshFragment(viewPager.getCurrentItem());
                    }
                } else {
                    if (WeatherUtils.isLocationOn(asContext()) && RuntimePermissions.checkAccessLocationPermission(asContext()))
                        startLocationTracking();
                    else requestLocationIp(true);
                }

            } else {
                showNetworkSettingsDialog();

            }
        }
        // Unlocks the left drawer for any result of code 110, including a cancel, undoing the lock
        // set when the picker opened.
        if (requestCode == 110) {
            NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        // On success the picker's extras say what changed: a changed list rebuilds addresses and
        // the pager and notifies others through WeatherUtils, and a formatted address scrolls to
        // that page.
        if (resultCode == Activity.RESULT_OK && requestCode == 110) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                refreshAddresses();
                setupPagerAdapter();
                WeatherUtils.notifyAddressListChanged(this);
            }

            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                scrollToAddress(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }

        // Code 116 returns from location settings; resultCode is not checked and GPS state is read
        // again: on starts tracking under a progress dialog, off falls back to an IP lookup.
        if (requestCode == 116) {
            final boolean enabled = isGpsEnabled();
            if (enabled) {
                showProgress(getString(R.string.alert_detecting_data));
                startLocationTracking();
            } else {
                requestLocationIp(true);
            }
        }

        // Finishes the lock-screen enable begun from the lock toggle when overlay permission was
        // granted; otherwise lockListener is told the lock is off.
        if (requestCode == WeatherUtils.REQUEST_OVERLAY_PERMISSION) {
            boolean grantedOverlay = WeatherUtils.canDrawOverlays(this);
            if (grantedOverlay) {
                preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, asContext());
                lockButton.setImageResource(R.drawable.ic_lock_home);
                lockListener.updateLockIcon(true, "LOCK_HOME");
                Toast.makeText(asContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
            } else {
                lockListener.updateLockIcon(false, "LOCK_HOME");
            }

        }
        // Code 888 comes back from the radar screen opened by openRadarForCurrentPage; a returned
        // ADDRESS_NAME scrolls to that address, after a list rebuild when the list changed.
        if (resultCode == Activity.RESULT_OK && requestCode == 888) {
            if (data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
                if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    refreshAddresses();
                    setupPagerAdapter();
                    WeatherUtils.notifyAddressListChanged(this);
                }

                scrollToAddress(data.getExtras().getString("ADDRESS_NAME"));
            }
        }
        // Code 1002 only acts when overlay drawing is now permitted.
        if (requestCode == 1002) {
            boolean grantedOverlay = WeatherUtils.canDrawOverlays(this);
            if (grantedOverlay) {
                WeatherUtils.onOverlayPermissionGranted(this);
            }
        }
        // super runs for every code, so results for requests started by fragments still reach
        // those fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads the shared list from ApplicationModules with its ad entry; callers rebuild the pager
     * afterwards. A current-location first entry without coordinates triggers an IP lookup, the
     * location button follows KEY_CURRENT_LOCATION, and the right drawer reloads its locations.
     */
    private void refreshAddresses() {
        List<Address> addressList = ApplicationModules.getInstants().getAddressList(asContext());
        addresses.clear();
        addresses.addAll(addressList);
        addAdItem(addresses);

        if (!addresses.isEmpty() && addresses.get(0).isCurrentAddress && addresses.get(0).getGeometry() == null) {
            requestLocationIp(true);
        }

        if (preferences.getBooleanSPR("KEY_CURRENT_LOCATION", asContext())) {
            locationButton.setVisibility(View.VISIBLE);
        } else {
            locationButton.setVisibility(View.GONE);
        }

        rightDrawerFragment.refreshLocations();
    }

    private void dismissProgress() {
        // Can be called when no dialog exists; it closes a showing dialog, drops the reference and
        // only prints failures.
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback after a failed IP lookup: loads addresses from Preference, keeping the current list
     * when that returns null, then appends the ad entry and rebuilds the pager; errors are
     * swallowed.
     */
    private void loadSavedAddresses() {
        try {
            dismissProgress();
            ArrayList<Address> addresses = Preference.getAddressList(this);
            if (addresses != null) {
                this.addresses.clear();
                this.addresses.addAll(addresses);
            }

            addAdItem(this.addresses);
            setupPagerAdapter();
        } catch (Exception e) {

        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Any Volley error closes the progress dialog after the base class handles it.
        super.onErrorResponse(error);
        dismissProgress();
    }


    @Override
    public void onError(RequestType requestType, int errorCode, String errorDetail) {
        super.onError(requestType, errorCode, errorDetail);
        // Only IP lookup failures are handled. When the stored KEY_OBJECT_ADDRESS has coordinates
        // only the progress dialog closes; without them, or with nothing stored, the saved
        // addresses load and the error detail is shown as a toast.
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (active) {
                dismissProgress();
                Address addr = (Address) PreferenceHelper.getObjectSPR(
                        "KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
                        }.getType(), asContext());
                if (addr == null || addr.getGeometry() == null) {
                    loadSavedAddresses();
                    UtilsLib.showToast(this, errorDetail);
                }
            }
        }
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String response, String tag) {
        super.onRequestSuccess(requestType, response, tag);
        try {
            if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // A response is used only when it contains country_code; any other text is
                // ignored, as is any result after onDestroy.
                if (active && response.contains("country_code")) {
                    locationButton.setVisibility(View.VISIBLE);
                    LocationNetwork location = parseLocationNetwork(response);
                    Address address = ApplicationModules.getInstants().getCurrentAddress(asContext());
                    // With no current address yet, a new one is filled in and stored.
                    if (address == null) {
                        address = new Address();
                    }

                    try {
                        // The name is city and country joined by a comma, e.g. Paris,France. If
                        // reading the parsed fields throws, the catch keeps any existing name,
                        // uses the current-location label when there is none, and still saves the
                        // address.
                        address.setFormatted_address(location.getCity() + "," + location.getCountry());
                        address.setGeometry(new Geometry(new Location(location.getLatitude(), location.getLongitude())));
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", asContext());
                    } catch (Exception ex) {
                        if (address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) {
                            String current = getString(R.string.txt_current_location);
                            address.setFormatted_address(current);
                        }

                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", asContext());
                    }

                    // Stores ApplicationModules.IS_NEED_UPDATE_CURRENT for the current-weather
                    // data after the address changed.
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(asContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);

                    // From here it mirrors addressReceiver: refill with the ad entry, create or
                    // notify the adapter, jump to page 1 for a pending location-button request and
                    // refresh page 1 when visible, plus a scroll to the widget address.
                    List<Address> addressList = ApplicationModules.getInstants().getAddressList(asContext());
                    addresses.clear();
                    addresses.addAll(addressList);
                    addAdItem(addresses);

                    {
                        dismissProgress();
                        if (pagerAdapter == null) {
                            setupPagerAdapter();
                        } else {
                            pagerAdapter.notifyDataSetChanged();
                        }

                        if (viewPager != null && addresses.size() >= 2 && gpsFallbackPending) {
                            gpsFallbackPending = false;
                            viewPager.setCurrentItem(1);
                        }

                        if (viewPager.getCurrentItem() == 1) {
                            pagerAdapter.refreshFragment(1);
                        }

                        if (hasWidgetExtra) {
                            scrollToAddress(widgetLocation);
                        }
                    }

                    // Famous cities for the detected country load last, after the pager is
                    // updated.
                    FamousCitiesLoader.load(this, location.getCountry());
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Parses in two steps, text to JsonObject and then to LocationNetwork through a TypeToken;
     * malformed JSON is printed and gives null.
     */
    private LocationNetwork parseLocationNetwork(String response) {
        try {
            Gson gson = new Gson();
            JsonObject object = gson.fromJson(response, JsonObject.class);
            LocationNetwork locationNetwork = gson.fromJson(object,
                    new TypeToken<LocationNetwork>() {
                    }.getType());
            return locationNetwork;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private AddressPageChangeListener pageChangeListener;

    /**
     * Replaces what is in fragment_container using custom enter, exit and pop animations; a
     * back-stack entry lets handleBackPress and toggleDrawer return to the pager. Any exception
     * from commit, such as committing after state was saved, is swallowed.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.enter_anim, R.anim.exit_anim, R.anim.slide_out_left, R.anim.slide_out_left);
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception ex) {

        }
    }

    private void countAdShow() {
        if (FeatureFlags.flagFour && 0 != 0 && 0 != 0) {
            if (adCounter == 0 || adCounter % 3 == 0) {
                adShown = true;
            }

            adCounter++;
        }
    }

    @Override
    public synchronized void finishOnce() {
        handleBackPress();
    }

    /**
     * popBackStack is asynchronous, so the count read afterwards still includes the entry being
     * popped: 1 or less means the pager is about to be the only screen, and home state is
     * restored. With an empty stack and both drawers closed, an exit ad is tried, then the
     * never-show-again preference, then the exit dialog; an open drawer is closed instead.
     */
    public void handleBackPress() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                countAdShow();
                WeatherUtils.setDetailScreenOpen(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    NaviDrawerFragmentRight.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    updateBackgroundState(false);
                    setTitleText(lastTitle);
                    setNavIcon(getResources().getDrawable(R.drawable.ic_menu));
                    restoreLocationButton();
                    optionLayout.setVisibility(View.VISIBLE);
                    setAddressClickable(false);
                }
            } else {
                if (!NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START) && !NaviDrawerFragmentRight.drawerLayout.isDrawerOpen(Gravity.END)) {
                    // When the helper shows an exit ad, the activity polls until the helper
                    // reports ready before finishing.
                    if (AccuExitHelper.showExitAd(this, 1,
                            WeatherAdHolder.exitAdId,
                            getString(R.string.app_name) + " bggraph" + getString(R.string.version_code))) {
                        exitAfterDelay();
                    } else {
                        // EXIT_APP_SEL is saved by the exit dialog's never-show-again checkbox;
                        // when set, back on the home screen finishes straight away.
                        SharedPreferences exitAppPref = getSharedPreferences("com.chanel.weather.forecast.accu.EXIT_APP_PREF", MODE_PRIVATE);
                        boolean confirm = exitAppPref.getBoolean("EXIT_APP_SEL", false);

                        if (!confirm) {
                            exitOrShowAd();
                        } else {
                            finish();
                        }
                    }
                } else {
                    // Both drawers are closed even if only one was open.
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                    NaviDrawerFragmentRight.drawerLayout.closeDrawer(NaviDrawerFragmentRight.drawerView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First readiness check 100 ms after the exit ad is shown.
     */
    private void exitAfterDelay() {
        uiHandler.postDelayed(exitRunnable, 100);
    }

    /**
     * Re-enables the title, and shows and enables the location button only while the
     * current-location feature is on.
     */
    private void restoreLocationButton() {
        titleLayout.setEnabled(true);
        if (preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            locationButton.setEnabled(true);
            locationButton.setVisibility(View.VISIBLE);
        } else {
            locationButton.setVisibility(View.GONE);
        }
    }

    private void loadBottomBannerAd() {
        if (FeatureFlags.flagFour) {
            if (UtilsLib.isNetworkConnect(asContext())) {
                final AdListener listener = new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        if (WeatherAdHolder.bottomBannerContainer != null) {
                            WeatherAdHolder.bottomBannerContainer.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (WeatherAdHolder.bottomBannerContainer != null) {
                            WeatherAdHolder.bottomBannerContainer.setVisibility(View.VISIBLE);
                        }
                    }
                };
            }
        }
    }

    /**
     * Checking never show again saves EXIT_APP_SEL at once, even if No is pressed afterwards, so
     * later back presses on the home screen finish without asking. Yes closes the dialog and
     * finishes after 150 ms.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.msg_exit_app);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);
        CheckBox neverShowCb = dialogView.findViewById(R.id.cb_never_show_again);
        neverShowCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences exitAppPref = getSharedPreferences("com.chanel.weather.forecast.accu.EXIT_APP_PREF",
                        MODE_PRIVATE);
                SharedPreferences.Editor editor = exitAppPref.edit();
                editor.putBoolean("EXIT_APP_SEL", isChecked);
                editor.apply();
            }
        });
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                exitDialog.dismiss();
                finishAfterDelay();
            }
        });
        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        exitDialog = builder.create();
        exitDialog.show();
    }

    public void refreshGiftButton() {
        if (FeatureFlags.flagFour && UtilsLib.isNetworkConnect(asContext()) && (0 == 0 || 0 == 0)) {
            hideGiftButton();
        }
    }

    /**
     * Finishes 150 ms later through a new main-thread Handler.
     */
    private void finishAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 150);
    }

    /**
     * Mirrors handleBackPress: because the pop is asynchronous, a count above 1 after popping
     * means deeper screens remain and the back arrow stays; otherwise home state returns. With
     * nothing to pop, the left drawer toggles and is unlocked when opening.
     */
    public void toggleDrawer() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                WeatherUtils.setDetailScreenOpen(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    updateBackgroundState(false);
                    setNavIcon(getResources().getDrawable(R.drawable.ic_menu));
                    restoreLocationButton();
                    setTitleText(lastTitle);
                    setAddressClickable(false);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // back to home, open or close left drawer
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNavigationItemSelected(final int position) {
        // Position 0 opens the location picker with code 110 when online, locking the drawer until
        // the result; position 1 jumps to page 1, the first address; other positions do nothing.
        switch (position) {
            case 0:
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    Intent intent = new Intent(this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkSettingsDialog();
                }
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
        }
    }


    /**
     * Same as the title tap but without the network check.
     */
    public void openLocationPicker() {
        Intent intent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(intent, 110);
        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Passing true disables taps on the location row and title; false enables them, as the return
     * to the home screen does.
     */
    public void setAddressClickable(boolean open) {
        if (open) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

    // Moves the advertisement entry to the end of the list, adding one if missing
    private void addAdItem(ArrayList<Address> list) {
        // A null list becomes a new local list, so the caller sees no change. Only the first ad
        // entry is moved, e.g. [ad, A, B] becomes [A, B, ad]; with none, a new advertisement entry
        // is added, so [A] becomes [A, ad].
        try {
            if (list == null) {
                list = new ArrayList<>();
            }
            Address adItem = null;
            for (int i = 0; i < list.size(); i++) {
                Address address = list.get(i);
                if (address.isAdView()) {
                    // Breaking right after the removal keeps the shifted indices from mattering.
                    list.remove(i);
                    adItem = address;
                    break;
                }
            }

            if (adItem != null) {
                list.add(adItem);
            } else {
                list.add(new Address(getString(R.string.txt_advertisement),
                        true));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void updateLockIcon(boolean lock, String tag) {
        // Only the home lock icon changes; the tag is not used.
        if (lock) {
            lockButton.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockButton.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Maps the current page to a list index through getRealPosition, reloading the list first if
     * it is empty. The last entry, which addAdItem makes the ad entry, or any ad entry when there
     * are at least two, is swapped for the first entry; missing coordinates become 0.0, 0.0.
     * RadarActivity opens with code 888 and single-top, and errors are only logged.
     */
    public void openRadarForCurrentPage() {
        if (pagerAdapter != null) {
            try {
                int curr = pagerAdapter.getRealPosition(viewPager.getCurrentItem());
                if (addresses != null && addresses.size() == 0) {
                    List<Address> addressList = ApplicationModules.getInstants().getAddressList(asContext());
                    addresses.clear();
                    addresses.addAll(addressList);
                    addAdItem(addresses);
                }

                Address address = addresses.get(curr);
                String name = "";
                try {
                    name = addresses.get(curr).getFormatted_address();
                    if (curr == addresses.size() - 1 || (address.isAdView() && addresses.size() >= 2)) {
                        address = addresses.get(0);
                        name = addresses.get(0).getFormatted_address();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                    if (address == null) {
                        address = new Address();
                    }
                    Location location = new Location(0.0, 0.0);
                    Geometry geometry = new Geometry(location);
                    address.setGeometry(geometry);
                }

                Intent intent = new Intent(asContext(), RadarActivity.class);
                intent.putExtra("ADDRESS_NAME", name);
                intent.putExtra("ADDRESS_LAT", address.getGeometry().getLocation().getLat());
                intent.putExtra("ADDRESS_LNG", address.getGeometry().getLocation().getLng());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 888);
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        }
    }

    /**
     * Same checks as connectivityReceiver, run on resume; locationRetryPending is cleared only
     * when online, so an offline resume keeps the retry for the next one.
     */
    private void checkLocationOnResume() {
        boolean isOnline = false;
        try {
            isOnline = WeatherUtils.isNetworkAvailable(MainActivity.this);
        } catch (Exception e) {
        }
        if (isOnline) {
            if (networkDialog != null && networkDialog.isShowing()) {
                networkDialog.dismiss();
            }
            boolean currentLocationOn = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
            Context ctx = MainActivity.this.asContext();
            Address addr = ApplicationModules.getInstants().getCurrentAddress(ctx);
            if (addr == null && currentLocationOn) {
                requestLocationIp(true);
            } else {
                ArrayList<Address> addresses = new ArrayList<Address>(ApplicationModules.getInstants().getAddressList(asContext()));
                onAddressesLoaded(addresses);
            }

            locationRetryPending = false;
        } else {
            dismissProgress();
        }
    }

    /**
     * The icon follows key_auto_change_bg, default true: on, the current HomeWeatherFragment gets
     * updateBackgroundFromIcon; off, its background is cleared, with errors printed. The left
     * drawer's auto-change listener is reset either way when the drawer exists.
     */
    public void refreshAutoBackground() {
        if (autoBgButton != null) {
            boolean isAutoChange = preferences.getBooleanSPR("key_auto_change_bg", this, true);
            if (isAutoChange) {
                autoBgButton.setImageResource(R.drawable.ic_auto_change_bg);
                if (pagerAdapter != null && pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof HomeWeatherFragment) {
                    try {
                        HomeWeatherFragment weatherFragment = (HomeWeatherFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
                        weatherFragment.updateBackgroundFromIcon();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                autoBgButton.setImageResource(R.drawable.ic_auto_change_bg_on);
                try {
                    HomeWeatherFragment weatherFragment = (HomeWeatherFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
                    weatherFragment.clearBackground();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        NavigationDrawerFragment drawer = MainActivity.drawerFragment;
        if (drawer != null) drawer.resetAutoChangeBgListener();
    }

    private void disableAutoBackground() {
        preferences.saveBooleanSPR("key_auto_change_bg", false, this);
        refreshAutoBackground();
    }

    private ImageView autoBgButton, rightDrawerButton;
    private View splashView;

    public int getBackgroundIndex() {
        return backgroundIndex;
    }

    private void loadInterstitialAd() {
        if (FeatureFlags.flagFour) {
            if (UtilsLib.isNetworkConnect(asContext())) {
                new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        if (pendingExitOnAd) {
                            pendingExitOnAd = false;
                            showExitDialog();
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        if (pendingCloseAd) {
                            pendingCloseAd = false;
                            loadingLayout.setVisibility(View.GONE);
                            onStartupFinished();
                        }
                    }
                };
            }
        }
    }

    /**
     * Either defers startup to the interstitial's close through pendingCloseAd, or runs
     * onStartupFinished and hides the loading layout; in both cases the splash view is hidden.
     */
    private void onSplashFinished() {
        if (!adLoaded && 0 != 0 && 0 != 0) {
            pendingCloseAd = true;
        } else {
            onStartupFinished();
            loadingLayout.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.GONE);
    }

    /**
     * Counts down splashDurationMs plus 5000 ms when flagOne is off, so 2000 or 7000 ms, ticking
     * every 100 ms; a tick can cut the splash short, and onFinish ends it otherwise.
     */
    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);

        long duration = splashDurationMs;
        final long start = duration + (FeatureFlags.flagOne ? 0 : 5000);
        splashTimer = new CountDownTimer(start, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                boolean adLoading = 0 != 0 &&
                        (0 == 0 || 0 == 0
                                || !BaseApplication.isNetworkEnabled());

                if (adLoading) {
                    if ((start - millisUntilFinished) >= duration) {
                        splashView.setVisibility(View.GONE);
                    }
                } else {
                    // Cancelling first keeps onFinish from calling onSplashFinished a second time.
                    splashTimer.cancel();
                    onSplashFinished();
                }
            }

            @Override
            public void onFinish() {
                onSplashFinished();
            }
        };
        splashTimer.start();
    }

    public void exitOrShowAd() {
        if (0 != 0 && 0 != 0 && !adShown) {
            pendingExitOnAd = true;
        } else {
            showExitDialog();
        }
    }

    /**
     * Repeats the launch-time location checks: permission and GPS on start tracking, GPS off shows
     * the GPS dialog only while firstSettingsPending is still set and otherwise starts tracking,
     * and missing permission is requested. Then the lock service is synced, a settings open is
     * scheduled, and the pro prompt counter runs when flagOne is off and flagTwo is on.
     */
    private void onStartupFinished() {
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(asContext())) {
                if (isGpsEnabled()) {
                    startLocationTracking();
                } else if (firstSettingsPending) {
                    firstSettingsPending = false;
                    preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", false, asContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationTracking();
                }
            } else {
                RuntimePermissions.requestLocationPermission(asContext());
            }
        }

        updateLockScreenService();
        scheduleOpenSettings();
        if (!FeatureFlags.flagOne && FeatureFlags.flagTwo) {
            showProDialogIfDue();
        }
    }

    /**
     * Reads OPEN_APP_SETTINGS from the launch intent and, 200 ms later, toggles the drawer if this
     * or any earlier caller set openSettingsRequested; with an empty back stack that opens the
     * left drawer.
     */
    public void scheduleOpenSettings() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
            openSettingsRequested = true;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openAppSettings();
            }
        }, 200);
    }

    private void openAppSettings() {
        if (openSettingsRequested) {
            toggleDrawer();
        }
    }

    /**
     * Runs only while weather news is on and overlay permission is missing, and never stacks a
     * second dialog. After two cancels, a call with bypass true turns weather news off instead of
     * asking. Grant opens the overlay permission request; Cancel raises the cancel count.
     */
    public void showOverlayPermissionPrompt(boolean bypass) {
        boolean newsEnabled = WeatherNewsPrefs.isWeatherNewsEnabled(asContext());
        if (newsEnabled) {
            boolean granted = WeatherUtils.canDrawOverlays(this);
            if (!granted) {
                if (overlayDialog != null && overlayDialog.isShowing()) {
                    return;
                }
                boolean skip = shouldSkipOverlayPrompt();
                if (skip && bypass) {
                    WeatherNewsPrefs.setWeatherNewsEnabled(asContext(), false);
                    return;
                }

                overlayDialog = new MaterialDialog.Builder(asContext())
                        .title(R.string.lbl_today_weather_news)
                        .content(R.string.lbl_description_today_weather_news_permission)
                        .negativeText(R.string.button_cancel)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                onOverlayCancelled(dialog, which);
                            }
                        })
                        .positiveText(R.string.lbl_grant)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                onOverlayAccepted(dialog, which);
                            }
                        })
                        .build();
                overlayDialog.show();
            }
        }
    }

    private void onOverlayCancelled(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        incrementOverlayCancelCount();
    }

    private void onOverlayAccepted(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        RuntimePermissions.requestOverlayPermission(this);
    }

    /**
     * Counts 0 and 1 still prompt; 2 or more let showOverlayPermissionPrompt skip the dialog.
     */
    private boolean shouldSkipOverlayPrompt() {
        String key = "com.live.weather.forecast.chanel.radarCOUNT_CANCEL_OVERLAY_PERMISSION";
        int count = SharedPreference.getInt(this, key, 0);
        return count >= 2;
    }

    private void incrementOverlayCancelCount() {
        String key = "com.live.weather.forecast.chanel.radarCOUNT_CANCEL_OVERLAY_PERMISSION";
        int count = SharedPreference.getInt(this, key, 0);
        count++;
        SharedPreference.setInt(this, key, count);
    }

    public static boolean isVisible = false;

    /**
     * Toggles the right drawer from its toolbar button, unlocking it when opening.
     */
    private View.OnClickListener rightDrawerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NaviDrawerFragmentRight.drawerLayout.isDrawerOpen(Gravity.END)) {
                NaviDrawerFragmentRight.drawerLayout.closeDrawer(NaviDrawerFragmentRight.drawerView);
            } else {
                NaviDrawerFragmentRight.drawerLayout.openDrawer(Gravity.END);
                NaviDrawerFragmentRight.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    };

}
