/*
 * Shows a full-screen weather lock screen as a system overlay window, run by a service rather than
 * an activity. On creation it checks overlay permission, adds its views to the WindowManager,
 * shows cached weather from preferences, and then fetches fresh weather for the first saved
 * address. A two-page pager decides which edge of the swipe layout can be dragged, and finishing
 * that swipe or certain buttons stops the service and removes the overlay. Network replies return
 * through the WeatherListener callbacks and rebuild the pager adapter.
 */
package com.live.weather.forecast.chanel.radar.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.reflect.TypeToken;
import com.live.weather.forecast.chanel.radar.MainActivity;
import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.adapters.LockScreenPagerAdapter;
import com.live.weather.forecast.chanel.radar.util.NotificationChecker;
import com.live.weather.forecast.chanel.radar.util.StoreIntentHelper;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.database.ApplicationModules;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.models.weather.WeatherEntity;
import com.live.weather.forecast.chanel.radar.network.BaseApplication;
import com.live.weather.forecast.chanel.radar.network.WeatherDataFetcher;
import com.live.weather.forecast.chanel.radar.network.WeatherListener;
import com.live.weather.forecast.chanel.radar.network.RequestType;
import com.live.weather.forecast.chanel.radar.weather.CirclePageIndicator;
import com.live.weather.forecast.chanel.radar.weather.ViewClickListener;
import com.live.weather.forecast.chanel.radar.weather.PageActionListener;
import com.live.weather.forecast.chanel.radar.weather.kenburnsview.KenBurnsView;
import com.utility.DebugLog;

import java.util.List;

/**
 * The adapter, click and page-action callbacks all point back at this instance, so closing the
 * screen and unlocking share the same stopSelf-then-onDestroy path.
 */
public class LockScreen extends Service implements LockScreenPagerAdapter.PageListener, WeatherListener, ViewClickListener,
        PageActionListener, Response.ErrorListener {

    private WindowManager windowManager;
    private View rootView, overlayView;
    private ViewPager pager;
    private SwipeRefreshLayout refreshLayout;
    private KenBurnsView backgroundView;
    private WeatherEntity weather;
    private Context context;
    private CirclePageIndicator pageIndicator;
    private LockScreenPagerAdapter adapter;
    private NotificationChecker notificationChecker;
    private SwipeLayout swipeLayout;
    /**
     * Starts as an empty Address and is replaced by the first saved address on each refresh;
     * onRequestSuccess uses it to label and key the saved weather.
     */
    private Address address = new Address();
    private PreferenceHelper preferences = new PreferenceHelper();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * Returns false after opening the overlay settings screen when permission is missing on API 23
     * and above; onCreate then stops the service without binding views.
     */
    public boolean checkOverlayPermissionAndShow() {
        if (Build.VERSION.SDK_INT >= 23) {
            // FLAG_ACTIVITY_NEW_TASK on the intent below is needed because startActivity is called
            // from a service, not an activity.
            if (!Settings.canDrawOverlays(this)) {
                Intent overlaySettings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                overlaySettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(overlaySettings);
                return false;
            } else {
                addOverlayViews();
                return true;
            }
        } else {
            addOverlayViews();
            return true;
        }
    }

    public void addOverlayViews() {
        // A zero-sized, non-focusable window is added first, and the full-screen rootView window
        // follows below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // This uses a local WindowManager, while rootView goes through the field; onDestroy
        // removes both views through the field.
        windowManager.addView(overlayView, params);


        // set the layout parameters of the window
        WindowManager.LayoutParams rootParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                // Display it on top of other application windows; from API 26 overlays must use
                // TYPE_APPLICATION_OVERLAY.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        // FLAG_NOT_TOUCH_MODAL lets touches outside this window reach windows behind it, and
        // FLAG_WATCH_OUTSIDE_TOUCH still reports them as ACTION_OUTSIDE.
        this.windowManager.addView(rootView, rootParams);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        notificationChecker = new NotificationChecker(context);
        // Both views are created before checkOverlayPermissionAndShow, because that method adds
        // them to the window at once.
        overlayView = new View(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.activity_lock_screen, null);
        // The cached weather is bound first so something shows at once, then refreshWeather
        // replaces it when the network reply arrives.
        if (checkOverlayPermissionAndShow()) {
            bindViews();
            // The value may be null when nothing is cached; bindWeather then installs an empty
            // adapter.
            weather = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", new TypeToken<WeatherEntity>() {
            }.getType(), context);
            bindWeather(weather);
            refreshWeather();
            int currentApiVersion = android.os.Build.VERSION.SDK_INT;
            // API 11 to 13 can only hide the status bar. From API 14 the immersive flags below
            // also hide the navigation bar.
            if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB && currentApiVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rootView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
            } else if (currentApiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                // hide navigation bar for API > 14
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);


            }
        } else {
            // Stopping here leaves the views unattached, so onDestroy's removeView throws and is
            // caught.
            stopSelf();
        }
    }

    // --------------------------------------------------------------
    // Binding Views
    // --------------------------------------------------------------
    private void bindViews() {
        swipeLayout = rootView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = rootView.findViewById(R.id.swipe_refresh_lock_screen);
        pager = rootView.findViewById(R.id.viewpager_lock_screen);
        backgroundView = rootView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = rootView.findViewById(R.id.indicator_lock);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts the 5 dp indicator radius to pixels; for example, density 3.0 gives 15 px.
        float density = displayMetrics.density;
        pageIndicator.setRadius(5 * density);
        // Pull-to-refresh is disabled, so the spinner only appears when refreshWeather turns it on
        // directly.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWeather();
            }
        });
        // Consuming every touch keeps taps on the indicator dots from changing pages.
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        enableLeftSwipe();
    }

    private void enableLeftSwipe() {

        // On page 0 only the left edge can be dragged; enableRightSwipe mirrors this for page 1.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    private void enableRightSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    /**
     * Pages other than 0 and 1 leave the current drag edge unchanged.
     */
    private void onPageChanged() {
        if (pager.getCurrentItem() == 0) {
            enableLeftSwipe();

        } else if (pager.getCurrentItem() == 1) {
            enableRightSwipe();
        }
    }

    // --------------------------------------------------------------
    // Refresh Weather / Background
    // --------------------------------------------------------------
    private void refreshWeather() {
        // The spinner stays on until onRequestSuccess, onErrorResponse or onError turns it off.
        refreshLayout.setRefreshing(true);
        // With no saved addresses, the address from the previous call is reused; at first this is
        // the empty one from the field.
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList != null && !addressList.isEmpty()) {
            address = addressList.get(0);
        }
        // A request is only made when the address has coordinates; otherwise no callback arrives.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            new WeatherDataFetcher(RequestType.LOCK_WEATHER, this).getWeatherData(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), 0);

            // The request has already been made at this point; the toast only tells the user that
            // it will probably fail.
            if (!WeatherUtils.isNetworkAvailable(this))
                Toast.makeText(this, getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        }
    }

    // --------------------------------------------------------------
    // Click Actions
    // --------------------------------------------------------------
    @Override
    public void onItemClick(View view, boolean longClick) {
        switch (view.getId()) {
            case R.id.tvDoneLock:
                // The Done button closes only when the KEY_LOCK_SCREEN preference is off, and then
                // it broadcasts the unlock action.
                if (!preferences.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    onDestroy();
                    sendBroadcast(new Intent("com.chanel.weather.forecast.accu.unlock"));
                }
                break;
            case R.id.iv_camera_lock:

                // If the app is not running, it is started from its launch intent. If it is
                // running and there is no network, MainActivity is finished and restarted in a
                // cleared task.
                if (!WeatherUtils.isAppRunning(context,"com.live.weather.forecast.chanel.radar")) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.live.weather.forecast.chanel.radar");
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                    }

                } else {
                    if (!BaseApplication.isNetworkEnabled()){
                        MainActivity mainActivity= MainActivity.getInstance();
                        mainActivity.finish();
                        Intent i = new Intent(LockScreen.this, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                }
                // Every branch of the camera action closes the lock screen afterwards.
                stopSelf();
                onDestroy();

                break;
            case R.id.iv_rate_details_lock:
                stopSelf();
                onDestroy();
                // The overlay is removed before the store page or share sheet opens, so it does
                // not cover them.
                StoreIntentHelper.openInMarket(context);
                break;
            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                StoreIntentHelper.shareApp(context);
                break;
            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Wrapped because the views may never have been added (permission refused), and
            // removeView then throws.
            if (rootView != null && windowManager != null) {
                windowManager.removeView(rootView);
                windowManager.removeView(overlayView);

            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Kept separate from the first try block so a missing adapter or receiver still lets the
        // view removal above run. Because buttons call onDestroy themselves and the system may
        // call it again, a second pass can throw here; that error is caught and logged.
        try {
            adapter.unregisterTimeReceiver();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    // --------------------------------------------------------------
    // Listener Callbacks
    // --------------------------------------------------------------
    @Override
    public void onRequestSuccess(RequestType requestType, String json, String loadType) {
        // The spinner is turned off here and again below, so it stops even when parsing yields
        // null.
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            refreshLayout.setRefreshing(false);
            weather = WeatherUtils.parseWeatherEntity(json);
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    try {
                        // Weather is saved under a "lat,lng" id, for example "40.71,-74.0"; a
                        // missing geometry throws and skips only the save.
                        String id = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(this, id, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                bindWeather(weather);
            }
            // Turns the spinner off a second time after binding, covering the case where parsing
            // produced null.
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String mes) {
        refreshLayout.setRefreshing(false);
    }

    private void bindWeather(WeatherEntity weather) {
        // Only the first bind, from onCreate, adds the page and swipe listeners below.
        boolean firstBind = adapter == null;
        if (weather != null) {
            // The background image is chosen from the current conditions icon.
            backgroundView.setImageResource(WeatherUtils.getBackgroundImage(weather.getCurrently().getIcon()));
            String address = weather.getAddressFormatted();
            // New weather gets a new adapter; the old one's clock receiver is released first.
            if (adapter != null) {
                adapter.unregisterTimeReceiver();
            }
            adapter = new LockScreenPagerAdapter(this, weather, address, this, this, this, notificationChecker, pager);
            pager.setAdapter(adapter);
            pageIndicator.setViewPager(pager);
        } else if (adapter == null) {
            // With no weather and no adapter yet, an empty adapter is installed so the pager still
            // has pages; if an adapter already exists, the old data stays on screen.
            adapter = new LockScreenPagerAdapter(this, null, null, this, this, this, notificationChecker, pager);
            pager.setAdapter(adapter);
            pageIndicator.setViewPager(pager);
        }
        // Runs on every bind, including when null weather keeps the old adapter.
        adapter.notifyDataSetChanged();
        if (!firstBind) return;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onPageChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {

            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                // Fades the pager as the drag grows; for example, an offset of 150 px gives alpha
                // 150 / 300 = 0.5, and 300 px makes it fully transparent.
                int alpha = 300 - Math.abs(leftOffset);
                pager.setAlpha(alpha / 300.0F);
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float leftRatio, float topRatio) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {
                // A fully opened swipe counts as unlocking.
                onUnlock();
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onClose(SwipeLayout layout) {
                pager.setAlpha(1.0f);
            }
        });
    }

    @Override
    public void onUnlockTouch() {
        // Stops the pager's parents, such as the swipe layout, from taking over the current
        // gesture while the unlock control is being dragged.
        pager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onUnlock() {
        // onDestroy is called directly so the overlay windows disappear at once, without waiting
        // for the system to destroy the stopped service.
        stopSelf();
        onDestroy();
    }
}
