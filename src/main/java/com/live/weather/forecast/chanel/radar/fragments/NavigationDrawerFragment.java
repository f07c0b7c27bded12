/*
 * Runs the app's side drawer: it builds the drawer's views, sends row taps to navigation, mail,
 * store and dialog actions, and keeps a set of toggles in step with stored preferences. The unit
 * toggles (temperature, distance, time format) write their keys, then refresh in-app views and
 * home screen widgets. The notification toggles set or clear AlarmManager alarms, and the lock
 * screen toggle starts or stops a service. onCreate must run before onCreateView, because it
 * stores the host as MainActivity and registers the unlock receiver that onDestroy removes.
 * onResume, the unlock receiver and updateLockIcon copy stored state back onto the toggles when it
 * may have changed elsewhere.
 */
package com.live.weather.forecast.chanel.radar.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.accu.lib.AccuExitHelper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.chanel.radar.FeatureFlags;
import com.live.weather.forecast.chanel.radar.MainActivity;
import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.activities.NotificationSetting;
import com.live.weather.forecast.chanel.radar.activities.SettingActivity;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.Settings;
import com.live.weather.forecast.chanel.radar.news.WeatherNewsPrefs;
import com.live.weather.forecast.chanel.radar.receiver.ClockReceiver;
import com.live.weather.forecast.chanel.radar.service.NotificationService;
import com.live.weather.forecast.chanel.radar.service.ServiceLockScreen;
import com.live.weather.forecast.chanel.radar.util.NotificationChecker;
import com.live.weather.forecast.chanel.radar.util.PermissionHelper;
import com.live.weather.forecast.chanel.radar.util.StoreIntentHelper;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.weather.LockStateListener;
import com.live.weather.forecast.chanel.radar.weather.WeatherAdHolder;
import com.live.weather.forecast.chanel.radar.widgets.KWidgetProvider;
import com.live.weather.forecast.chanel.radar.widgets.NewWidgetProviderTrans;
import com.live.weather.forecast.chanel.radar.widgets.WidgetProvider;
import com.live.weather.forecast.chanel.radar.widgets.WidgetProviderTrans;
import com.utility.SharedPreference;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class NavigationDrawerFragment extends BaseDrawerFragment implements View.OnClickListener, LockStateListener {

    /**
     * Static, so it is shared by every instance of this fragment. setUp fills it, and closeDrawer
     * and selectItem pass it to closeDrawer().
     */
    public static View drawerView;
    /**
     * Set only by setUp. Until then closeDrawer and selectItem skip closing, but the llLocation
     * branch of onClick uses it without a null check.
     */
    public static DrawerLayout drawerLayout;
    /**
     * Created in setUp, and onOptionsItemSelected reads it without a null check. setUp must
     * therefore run before the first options item is delivered.
     */
    private static ActionBarDrawerToggle drawerToggle;

    /**
     * Mirrors the "navigation_drawer_learned" preference. onDrawerOpened writes it to true once,
     * on the first open.
     */
    private boolean learned;
    private NavigationDrawerCallbacks callbacks;
    /**
     * Position 1 is what the home row selects. It survives recreation through onSaveInstanceState
     * and onCreate.
     */
    private int selectedPosition = 1;

    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private ToggleButton lockScreenToggle;
    /**
     * Guard read only by the lock screen listener. When set, that listener clears it and returns,
     * so code can move the lock toggle without opening the dialog or starting the service. It only
     * takes effect if the setChecked call really changes the state; otherwise no event arrives and
     * the code that set it clears it.
     */
    private boolean ignoreToggleEvents = false;

    /**
     * Set by the host through setLockListener. The lock toggle listener and the turn-off dialog
     * call it without a null check, so it must be set before the user touches the lock toggle.
     */
    private LockStateListener lockListener;
    private String lockSource;
    private MainActivity mainActivity;

    private ToggleButton dailyNotificationToggle;
    private ToggleButton ongoingNotificationToggle;
    /**
     * Created in onCreate. It gates the daily and ongoing notification toggles on whether the app
     * may post notifications at all.
     */
    private NotificationChecker notificationChecker;
    private LinearLayout notificationLayout;
    private LinearLayout unitSettingsLayout;
    private TextView changeBgText;
    private ToggleButton autoChangeBgToggle;
    private ToggleButton temperatureToggle;
    private ToggleButton distanceToggle;
    private ToggleButton timeFormatToggle;
    private View rootView;
    private TextView weatherNewsText;
    private LinearLayout dailyWeatherNewsLayout;
    private ToggleButton weatherNewsToggle;

    public void setLockListener(LockStateListener lockListener) {
        this.lockListener = lockListener;
    }

    @Override
    public void onResume() {
        // Settings may have changed in other screens while this one was hidden, so the toggles are
        // re-read from storage here.
        super.onResume();
        // Only the lock toggle's listener checks this flag. The daily and ongoing setChecked calls
        // below still run their listeners when the value changes.
        ignoreToggleEvents = true;
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        // The weather news listener takes no action when the toggle already matches the stored
        // flag. For example, a stored true with the toggle set to true just re-checks the flag and
        // returns.
        weatherNewsToggle.setChecked(WeatherNewsPrefs.isWeatherNewsEnabled(getContext()));
        // Resyncs the auto background toggle with its listener detached, so this resync writes
        // nothing.
        resetAutoChangeBgListener();
        ignoreToggleEvents = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationChecker = new NotificationChecker(getContext());
        // Read once here. After that the field is the working copy, so the drawer-open handler
        // does not hit preferences on every open.
        learned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        // The fragment assumes MainActivity as its host. Any other activity makes this cast throw
        // before the receiver is registered.
        mainActivity = (MainActivity) getActivity();
        // This registration is paired with unregisterReceiver in onDestroy. The receiver resyncs
        // the lock and daily toggles when the unlock action is broadcast.
        mainActivity.registerReceiver(unlockReceiver, new IntentFilter("com.chanel.weather.forecast.accu.unlock"));
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate, which stops the activity from holding a receiver
        // that points at this destroyed fragment.
        mainActivity.unregisterReceiver(unlockReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.fragment_navigation_drawer, viewGroup,
                false);

        setHasOptionsMenu(true);

        setupViews();

        // Points MainActivity's lock listener at this fragment, so lock changes made elsewhere
        // reach updateLockIcon and move the toggle.
        mainActivity.setLockListener(this);

        return rootView;
    }

    public void setupViews() {
        TextView textViewVersion = rootView.findViewById(R.id.tv_version);
        // If the package lookup fails, the version text is left as the layout defines it.
        try{
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            textViewVersion.setText(getResources().getString(R.string.app_version) + " " + packageInfo.versionName);
        } catch (Exception e){
            // ignore exception
        }

        LinearLayout llNavigation = rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = rootView.findViewById(R.id.llHome);
        LinearLayout llShare = rootView.findViewById(R.id.llShare);
        LinearLayout llfeedback = rootView.findViewById(R.id.llfeedback);
        LinearLayout llReportProblem = rootView.findViewById(R.id.llReportProblem);
        LinearLayout llRate = rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = rootView.findViewById(R.id.llLocation);
        LinearLayout llRemoveAds = rootView.findViewById(R.id.llRemoveAds);
        LinearLayout llWeatherRadar = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llWebsite = rootView.findViewById(R.id.ll_website);

        temperatureToggle = rootView.findViewById(R.id.tgTemperature);
        distanceToggle = rootView.findViewById(R.id.tgDistance);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);

        dailyNotificationToggle = rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = rootView.findViewById(R.id.tg_notifi_ongoing);

        weatherNewsText = rootView.findViewById(R.id.tv_weather_news);
        dailyWeatherNewsLayout = rootView.findViewById(R.id.ll_daily_weather_news);


        changeBgText = rootView.findViewById(R.id.tv_change_bg);
        // Selected state is what lets a single-line TextView with marquee ellipsizing scroll.
        changeBgText.setSelected(true);
        weatherNewsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
        autoChangeBgToggle = rootView.findViewById(R.id.tg_backround_by_weather);
        // Unlike the other toggles, this listener is attached before the initial setChecked below.
        // That call can therefore fire it, but each branch only writes back the value that was
        // just read.
        autoChangeBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    try {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        // The activity can be gone if the change arrives after detach, and then
                        // nothing is saved.
                        if (mainActivity == null){
                            return;
                        }
                        preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, mainActivity);
                        mainActivity.refreshAutoBackground();
                    } catch (Exception e){}
                } else {
                    disableAutoChangeBg();
                }
            }
        });

        notificationLayout = rootView.findViewById(R.id.ll_notifi);
        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NotificationSetting.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        unitSettingsLayout = rootView.findViewById(R.id.ll_unit_settings);
        unitSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                // The extra tells SettingActivity to open in unit resetting mode.
                intent.putExtra("key_resetting_unit", true);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        llWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the language code, such as "fr", is appended to the site address, so
                // regional variants such as fr-CA share one page.
                String language = Locale.getDefault().getLanguage();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://brand.example/" + language));
                startActivity(intent);
            }
        });

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llfeedback.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llRemoveAds.setOnClickListener(this);

        // The remove-ads row is shown only when flagFour is true and flagFive is false.
        if (FeatureFlags.flagFive || !FeatureFlags.flagFour) {
            llRemoveAds.setVisibility(View.GONE);
        }

        llWeatherRadar.setOnClickListener(this);

        // A missing or unreadable stored Settings object yields null, and the defaults of a fresh
        // Settings are used instead.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {}.getType(), getContext());
        if (settings == null) {
            settings = new Settings();
        }
        // Decides where the toggles start from: individual stored keys when true (unless
        // KEY_REMEMBER is "false"), the Settings object otherwise.
        boolean isRemember = preferenceHelper.getBooleanSPR("KEY_REMEMBER", getActivity(), true);

        // With notifications blocked at the system level, the daily toggle cannot be tapped. The
        // ongoing state set here is then overwritten by the isRemember branch below.
        if (notificationChecker.isNotificationEnabled()){
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }


        // All of these setChecked calls run before the unit and notification listeners are
        // attached, so filling in the initial state saves nothing and schedules nothing.
        if (isRemember) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            // The toggle is on for any stored unit except 1. For example, stored 0 gives checked,
            // stored 1 gives unchecked, and a missing key defaults to 0, which gives checked.
            distanceToggle.setChecked(PreferenceHelper.getIntSPR("key_wind_speed_unit", getActivity(), 0) != 1);

            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
            ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            autoChangeBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        } else {
            timeFormatToggle.setChecked(settings.isTimeFormat12);
            temperatureToggle.setChecked(settings.isTemperatureF);
            distanceToggle.setChecked(settings.isDistanceKm);

            dailyNotificationToggle.setChecked(settings.isDailyNotification);
            ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }

        // isRemember is captured once when the views are set up. When it is false, every unit
        // toggle only changes its look and stores nothing.
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isRemember){
                    if (isChecked){
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                    }
                    // The ongoing notification shows a temperature, so its alarm is cancelled and
                    // set again. The service then runs at once and redraws it in the new unit.
                    if (ongoingNotificationToggle.isChecked()){
                        cancelNotifications();
                        scheduleNotifications();
                    }
                    // Static refreshers on WeatherAdHolder let the screens that show temperatures
                    // redraw without this fragment holding them.
                    WeatherAdHolder.temperatureRefresher.refresh();
                    refreshWidgets();
                }
            }
        });

        distanceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a change away from the stored unit is saved: updateDistanceToggle's
                // setChecked() matches it, so a unit chosen in unit settings (m/s) stays.
                if (isRemember && isChecked != (PreferenceHelper.getIntSPR("key_wind_speed_unit", getActivity(), 0) != 1)){
                    if (isChecked){
                        // Checked stores unit 0 and unchecked stores unit 1. This is the same
                        // mapping the != 1 test reads back.
                        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, getActivity());
                    } else {
                        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, getActivity());
                    }
                    WeatherAdHolder.distanceRefresher.refresh();
                    refreshWidgets();
                }
            }
        });

        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isRemember){
                    if (isChecked){
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                    }
                    WeatherAdHolder.timeFormatRefresher.refresh();
                    refreshWidgets();
                    // scheduleNotifications also starts the service right away, so the ongoing
                    // notification picks up the new clock format without waiting for the next
                    // alarm.
                    if (ongoingNotificationToggle.isChecked()){
                        scheduleNotifications();
                    }
                }
            }
        });

        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Consumes the one-shot skip set by onResume, updateLockIcon, the unlock receiver
                // or the Keep button.
                if (ignoreToggleEvents) {
                    ignoreToggleEvents = false;
                    return;
                }
                // Turning the lock screen off is not applied here. It waits for the user's choice
                // in the dialog, and Keep puts the toggle back.
                if (!isChecked) {
                    showLockScreenOffDialog();
                } else {
                    // Enabling needs the draw-over-apps permission and location on. Without the
                    // permission its settings page opens as from the home lock button, and
                    // MainActivity's request 1102 turns the lock screen on once it is granted.
                    // Without location, location settings open and nothing is saved, and
                    // onResume() resets the toggle from the stored value.
                    if (!WeatherUtils.canDrawOverlays(getActivity())) {
                        WeatherUtils.requestOverlayPermission(getActivity());
                    } else if (WeatherUtils.isLocationOn(getActivity())) {
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                        // Tells the host the lock state changed from settings, so its own lock
                        // icon matches the toggle.
                        lockListener.updateLockIcon(true, "LOCK_SETTINGS");
                        startLockScreen();
                    } else {
                        WeatherUtils.openLocationSettings(getActivity());
                    }
                }
            }
        });

        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When notifications are blocked, the toggle keeps its new look but nothing is
                // saved or scheduled. onResume later puts back the stored value.
                if (notificationChecker.isNotificationEnabled()) {
                    if (isChecked) {
                        // Daily news is stored as the string "true" or "false", not as a boolean.
                        // onResume and the unlock receiver parse it the same way.
                        scheduleDailyNews();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
                    } else {
                        cancelDailyNews();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The ongoing path follows the same rule as the daily one: with notifications
                // blocked, only a toast appears and onResume restores the stored state.
                if (notificationChecker.isNotificationEnabled()){
                    if (isChecked){
                        scheduleNotifications();
                        preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                    } else {
                        cancelNotifications();
                        preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });
        weatherNewsToggle.setOnCheckedChangeListener(this::onWeatherNewsToggled);
    }

    /**
     * Checking turns news on and asks MainActivity for overlay permission with false. Unchecking
     * needs either MainActivity's openSettingsRequested flag or the user's confirmation in a
     * dialog. The pref tests make the programmatic setChecked calls in the dialog path do nothing.
     * For example, the Keep path re-checks the toggle, the listener sees news still enabled, and
     * it returns.
     */
    private void onWeatherNewsToggled(CompoundButton button, boolean isChecked) {
        if (isChecked) {
            // Skipping when already enabled keeps the onResume sync from prompting again.
            if (!WeatherNewsPrefs.isWeatherNewsEnabled(getContext())) {
                WeatherNewsPrefs.setWeatherNewsEnabled(getContext(),true);
                ((MainActivity) getContext()).showOverlayPermissionPrompt(false);
            }
        } else {
            if (WeatherNewsPrefs.isWeatherNewsEnabled(getContext())) {
                // MainActivity sets openSettingsRequested when the user went to settings. News is
                // then turned off without asking, and the flag is cleared so the next uncheck asks
                // again.
                if (((MainActivity) getContext()).openSettingsRequested) {
                    WeatherNewsPrefs.setWeatherNewsEnabled(getContext(),false);
                    // The toggle is already unchecked here, so this call fires no event.
                    weatherNewsToggle.setChecked(false);
                    ((MainActivity) getContext()).openSettingsRequested = false;
                } else {
                    showWeatherNewsDialog();
                }
            }
        }
    }

    public void showWeatherNewsDialog() {
        // The toggle is shown as on while the dialog is up. Only the Turn off button unchecks it,
        // and any other way out leaves news enabled.
        weatherNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative(this::onWeatherNewsTurnOffConfirmed)
                .positiveText(R.string.txt_keep)
                .build()
                .show();
    }

    private void onWeatherNewsTurnOffConfirmed(MaterialDialog dialog, DialogAction which) {
        // The pref is cleared before the toggle moves, so the listener that fires next finds news
        // disabled and does nothing.
        WeatherNewsPrefs.setWeatherNewsEnabled(getContext(),false);
        weatherNewsToggle.setChecked(false);
    }

    private void startLockScreen() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), ServiceLockScreen.class);
        // The service is started after KEY_LOCK_SCREEN is saved by the caller, so it starts with
        // the flag already stored.
        getActivity().startService(intent);
        // The phone state permission is asked for after the service starts, so the lock screen
        // runs even if the request is refused.
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    private void showLockScreenOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The service is stopped before the pref is cleared. Both happen only on this
                // button.
                getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                lockListener.updateLockIcon(false, "LOCK_SETTINGS");
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Arms the skip so that putting the toggle back on is not taken as a new enable
                // request.
                ignoreToggleEvents = true;
                lockScreenToggle.setChecked(true);
            }
        });
        // Not cancelable: with no back or outside-tap dismissal, the toggle cannot stay off while
        // the service keeps running.
        builder.setCancelable(false);
        builder.show();
    }

    private void disableAutoChangeBg() {
        preferenceHelper.saveBooleanSPR("key_auto_change_bg", false, getActivity());
        // The toggle is set from what was just stored, which is false. It is already unchecked
        // when this is reached from its own listener, so no new event is fired.
        autoChangeBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        ((MainActivity) getActivity()).refreshAutoBackground();
    }

    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * Redraws every placed widget in the new units. Every widget provider shares the
     * adapter_view_flipper id. A provider with no placed widgets yields an empty id array.
     */
    private void refreshWidgets() {
        // Runs the app's own widget refresh first, then tells each of the four widget providers
        // that the data behind their flipper changed.
        WeatherUtils.refreshWidgets(getContext());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), WidgetProvider.class)), R.id.adapter_view_flipper);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), NewWidgetProviderTrans.class)), R.id.adapter_view_flipper);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), KWidgetProvider.class)), R.id.adapter_view_flipper);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), WidgetProviderTrans.class)), R.id.adapter_view_flipper);
    }

    @Override
    public void onClick(View v) {

        // Most rows close the drawer before acting, so it is not left open behind the activity or
        // dialog they start.
        switch (v.getId()) {

            case R.id.llfeedback:
                closeDrawer();
                // The subject joins the feedback label, the literal " bggraph" and the
                // version_code string resource. The report row below differs only in its label and
                // hint.
                String subject = getString(R.string.feedback_mail_sub_str) +  " bggraph" + getString(R.string.version_code);
                String hint = getString(R.string.feedback_hint_str);
                AccuExitHelper.sendEmail(getContext(), WeatherAdHolder.supportEmail, subject, hint);
                break;
            case R.id.llReportProblem:
                closeDrawer();
                String reportSubject = getString(R.string.report_incorrect_st) + " bggraph" + getString(R.string.version_code);
                String reportHint = getString(R.string.report_hint_str);
                AccuExitHelper.sendEmail(getContext(), WeatherAdHolder.supportEmail, reportSubject, reportHint);
                break;
            case R.id.llMoreApp:
                closeDrawer();
                StoreIntentHelper.openDeveloperPage(getContext());
                break;
            case R.id.llShare:
                closeDrawer();
                StoreIntentHelper.shareApp(getActivity());
                break;

            case R.id.llHome:
                // selectItem closes the drawer itself; the closeDrawer after it is a second call
                // on a drawer that is already closing.
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llLocation:
                closeDrawer();
                // The drawer is locked shut while position 0 is shown. Whatever shows the home
                // page again has to unlock it.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.llRate:
                closeDrawer();
                StoreIntentHelper.openInMarket(getContext());
                break;
            case R.id.llRemoveAds:
                closeDrawer();
                showProDialog();
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                // The radar is opened only when the context is MainActivity; for any other context
                // the tap just closes the drawer.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarForCurrentPage();
                }
                break;
        }
    }

    /**
     * OK and No thanks both set GET_PRO_APP_VERSION_DISABLE. Only Later leaves it unset, and only
     * OK opens the pro version.
     */
    public void showProDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_get_pro_version_title)
                .neutralText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                        StoreIntentHelper.openProVersion(getContext());
                    }
                })
                .negativeText(getString(R.string.lbl_no_thanks))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    }
                })
                .build().show();
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // The drawer view is looked up in the activity's layout by the id passed in, so this must
        // run after the activity's content view is set.
        drawerView = getActivity().findViewById(fragmentId);
        // The parameter is assigned to a static field, so the last setUp call wins for every
        // instance.
        this.drawerLayout = drawerLayout;

        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,
                toolbar, /* Toolbar object used in the UI */
                R.string.navigation_drawer_open, /* "open drawer" description
                                                          * for accessibility */
                R.string.navigation_drawer_close /* "close drawer" description
                                                          * for accessibility */
                ) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // The close event can arrive after the fragment is detached, when getActivity()
                // would be null.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); // calls
                                                                        // onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!isAdded()) {
                    return;
                }

                // On the first open the flag is set and written with apply(), which saves in the
                // background.
                if (!learned) {
                    learned = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls
                                                                        // onPrepareOptionsMenu()
            }
        };

        // Posted so it runs after the DrawerLayout has been laid out. The hamburger indicator is
        // hidden, and the toggle still tracks the drawer state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement NavigationDrawerCallbacks. The cast failure is thrown again
            // with a message that names the interface.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem stops reporting to an activity that is detached.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the item, so the home button can open and
        // close the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The position is recorded even when no callbacks are attached, and it is saved with the
     * instance state.
     */
    public void selectItem(int position, boolean closeDrawer) {
        selectedPosition = position;
        if (drawerLayout != null && closeDrawer) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationItemSelected(position);
        }

    }

    @Override
    public void updateLockIcon(boolean isLocked, String source) {
        // Set, apply, then clear: if the state changes, the listener consumes the flag; if it does
        // not, the next line clears it.
        ignoreToggleEvents = true;
        lockScreenToggle.setChecked(isLocked);
        ignoreToggleEvents = false;
        // Records the source passed with the latest lock state update.
        lockSource = source;
    }

    /**
     * setChecked() here fires the unit listener when the value changes; it finds the toggle
     * matching the stored unit and writes nothing.
     */
    @Override
    public void updateDistanceToggle() {
        super.updateDistanceToggle();
        distanceToggle.setChecked(PreferenceHelper.getIntSPR("key_wind_speed_unit", getActivity(), 0) != 1);
    }

    @Override
    public void updateTemperatureToggle() {
        super.updateTemperatureToggle();
        // A missing key parses as false, which is Celsius. The temperature listener then stores
        // the same value back as "true" or "false".
        temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    @Override
    public void updateTimeFormatToggle() {
        super.updateTimeFormatToggle();
        // Like the temperature sync, this fires the time format listener when the value changes.
        // It saves the same string and refreshes views, widgets and, if on, the ongoing
        // notification.
        timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

    /**
     * Implemented by the host activity. It receives the position selected from the drawer: 0 for
     * the location row and 1 for home.
     */
    public static interface NavigationDrawerCallbacks {
        void onNavigationItemSelected(int position);
    }

    /**
     * Syncs the lock and daily toggles when the unlock broadcast arrives. The flag is set around
     * the lock toggle's setChecked so the lock listener skips the change.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ignoreToggleEvents = true;
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            ignoreToggleEvents = false;
            // Only the lock toggle is guarded. A change here runs the daily listener, which sets
            // or clears the daily alarms again from the stored value.
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        }
    };

    /**
     * Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this service.
     * The alarm repeats about every 30 minutes starting now, and the service is also started at
     * once so the notification appears without waiting.
     */
    private void scheduleNotifications(){
        Intent intentAlarm = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 0, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
        // Half of INTERVAL_HOUR is 30 minutes. setInexactRepeating lets the system shift each run
        // to batch it with other alarms.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
                AlarmManager.INTERVAL_HOUR/2, pendingIntent);

        getActivity().startService(new Intent(getActivity(), NotificationService.class));
    }

    private void cancelNotifications(){
        Intent intentAlarm = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.cancel matches by Intent.filterEquals, so a newly built PendingIntent for
        // the same service and request code 0 removes the alarm set by scheduleNotifications.
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 0, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);

        // Also removes the notification already shown under id 1122, since stopping the alarm
        // alone would leave it on screen.
        NotificationManagerCompat.from(getContext()).cancel(1122);
    }

    /**
     * Clears the three earlier alarms, then sets new ones near 5:00, 11:00 and 17:00. The minute
     * is 59 - minuteOffset with minuteOffset in 0..4, giving 55..59, and the seconds are 0..59. All
     * three share the same offset, e.g. minuteOffset=3 and second=20 gives 05:56:20, 11:56:20
     * and 17:56:20.
     */
    private void scheduleDailyNews(){
        // Clearing first means a second enable replaces the three alarms instead of adding to
        // them.
        cancelDailyNews();
        Random rand = new Random();
        int minuteOffset = rand.nextInt(5);
        // A second Random is used for the seconds. It is independent of the one used for the
        // minute offset.
        int second = new Random().nextInt(60);
        scheduleAlarm(111, 5, 59 - minuteOffset, second); // 5 AM
        scheduleAlarm(112, 11, 59 - minuteOffset, second); // 11 AM
        scheduleAlarm(113, 17, 59 - minuteOffset, second); // 5 PM
    }

    /**
     * Each alarm gets its own request code, because Intent.filterEquals ignores extras. Without
     * distinct codes, the three intents would collapse into one PendingIntent. For example, with
     * hour 11, min 56 and seconds 20, the first trigger is today at 11:56:20 local time, even if
     * that time has passed, and it repeats every WeatherAdHolder.alarmInterval.
     */
    private void scheduleAlarm(int requestCode, int hourOfDay, int min, int seconds) {
        Intent intentAlarm = new Intent(getActivity(), ClockReceiver.class);
        // ClockReceiver gets the scheduled hour, 5, 11 or 17, so each run knows which slot fired
        // it.
        intentAlarm.putExtra("HOUR_OF_DAY", hourOfDay);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(getActivity(), requestCode, intentAlarm,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        // Only hour, minute and second are changed. The date and the current milliseconds are kept
        // from now.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, seconds);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), WeatherAdHolder.alarmInterval, pendingIntent);
    }

    private void cancelDailyNews(){
        // The intent has no HOUR_OF_DAY extra, but filterEquals ignores extras, so with request
        // codes 111 to 113 it still matches the alarms set by scheduleAlarm.
        Intent intentAlarm = new Intent(getActivity(), ClockReceiver.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getBroadcast(getActivity(), 111, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getBroadcast(getActivity(), 112, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getBroadcast(getActivity(), 113, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    public void resetAutoChangeBgListener(){
        Context context = getContext();
        // Returns when the fragment is not attached, such as an onResume-time call made after
        // detach.
        if (context == null){
            return;
        }
        // The listener is detached so that syncing from storage writes nothing and does not
        // refresh the background.
        autoChangeBgToggle.setOnCheckedChangeListener(null);
        autoChangeBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", context, true));
        autoChangeBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    // Unlike the listener set in setupViews, this one does not null-check the
                    // activity. It relies on the fragment being attached whenever the user can tap
                    // the toggle.
                    preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, getActivity());
                    ((MainActivity) getActivity()).refreshAutoBackground();
                } else {
                    disableAutoChangeBg();
                }
            }
        });
    }

}
