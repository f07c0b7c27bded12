/*
 * Shows a weather radar map in a WebView for one location and lets the user switch the map's
 * overlay layer. onCreate reads the stored overlay type and the location extras, hands the address
 * to a RadarPresenter that calls back showAddress and onSettingsLoaded, and then loads the map
 * page with lat, lng and overlay in its query string. After that first load, changes to the
 * overlay and position are sent into the page as javascript: URLs, so the page is never reloaded.
 * A WebViewClient keeps the page hidden behind a progress view until it finishes, and a 90 second
 * timeout, on a Handler shared with the finish callback, covers pages that never do.
 */
package com.live.weather.forecast.chanel.radar.activities.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.live.weather.forecast.chanel.radar.FeatureFlags;
import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.activities.radar.dropmenu.RadarTypeMenuView;
import com.live.weather.forecast.chanel.radar.base.BaseActivity;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.AppSettings;
import com.live.weather.forecast.chanel.radar.models.radar.RadarType;
import com.live.weather.forecast.chanel.radar.util.radar.RadarUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView {


    @BindView(R.id.btn_radar_gift)
    ImageView btnRadarGift;
    @BindView(R.id.btn_back_radar)
    LinearLayout btnBackRadar;
    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;
    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;
    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;
    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;
    @BindView(R.id.btn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;
    @BindView(R.id.view_title_radar)
    LinearLayout viewTitleRadar;
    @BindView(R.id.web_view_radar)
    WebView webViewRadar;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;
    @BindView(R.id.btn_radar_reload)
    ImageView btnRadarReload;

    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;
    @BindView(R.id.rl_content_radar)
    RelativeLayout rlContentRadar;
    @BindView(R.id.ll_ads_radar)
    LinearLayout llAdsRadar;


    /**
     * Set to this activity in onCreate and used wherever a Context is needed.
     */
    private Context context;
    /**
     * True while the overlay menu is showing. toggleDropMenu flips it, and onRadarTypeSelected
     * clears it.
     */
    private boolean dropMenuOpen = false;
    /**
     * Becomes true when a page finishes and false again when the next one starts, so showWebView
     * is posted once per page.
     */
    private boolean pageLoaded = false;
    private RadarPresenter presenter;
    /**
     * lat and lng stay 0 when the intent has no ADDRESS_NAME extra. reloadMap overwrites both, so
     * onReload uses the last position it was given.
     */
    private double lat = 0;
    private double lng = 0;
    private String addressName;
    /**
     * The default is replaced in onCreate by the stored preference and updated on each menu
     * selection, so reloadMap reapplies the current layer.
     */
    private String overlayType = RadarUtils.DEFAULT_OVERLAY;
    private RadarTypeMenuView overlayView;
    /**
     * Created lazily by startLoadTimeout or onPageFinished. Both run on the main thread, so the
     * Handler posts to the main looper.
     */
    private Handler handler;
    // Gives up on a page that takes too long to load and hides the progress view.
    Runnable loadTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (webViewRadar != null) {
                // The progress overlay is hidden along with the stop, so the screen is not left
                // showing a spinner.
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);
        context = this;

        // Must be read before setupWebView, which puts overlayType into the initial URL.
        overlayType = PreferenceHelper.getRadarType(context);


        readIntentExtras();
        // Built after readIntentExtras so the presenter receives the address and coordinates from
        // the intent, or null and 0 when they are absent.
        presenter = new RadarPresenter(context, addressName, lat, lng);
        presenter.attachView(this);
        // start reports through the attached view right away, so it has to come after attachView.
        presenter.start();

        hideGiftButton();
        setupWebView();


        // This sets the same title showAddress already set, because both come from the stored
        // radar type. It is also the only place the title is set when there is no address.
        tvTypeRadar.setText(RadarUtils.overlayTitle(context, overlayType));

    }

    /**
     * Coordinates are read only when ADDRESS_NAME is present. Otherwise addressName stays null,
     * lat and lng stay 0, and the presenter shows no address.
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            if (bundle.containsKey("ADDRESS_NAME")) {
                addressName = getIntent().getStringExtra("ADDRESS_NAME");
                lat = getIntent().getDoubleExtra("ADDRESS_LAT", 0);
                lng = getIntent().getDoubleExtra("ADDRESS_LNG", 0);
            }
        }
    }

    /**
     * Opening the menu requires a network connection, but closing never does. For example, with
     * the menu closed and no connection, a toast is shown and dropMenuOpen stays false.
     */
    private void toggleDropMenu() {
        if (!dropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    /**
     * A new RadarTypeMenuView is built on each open. hideDropMenu removes all children, so menus
     * do not pile up in the frame.
     */
    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);

        if (frDropMenuRadar != null) {
            // The activity is passed in as the RadarTypeListener, and the user's pick comes back
            // through onRadarTypeSelected.
            overlayView = new RadarTypeMenuView(getActivityContext(), this);
            frDropMenuRadar.addView(overlayView);
        }
    }

    /**
     * Does not touch dropMenuOpen; callers keep that flag in step themselves.
     */
    private void hideDropMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btn_back_radar)
    void onBack() {
        onBackPressed();
    }

    @OnClick(R.id.btn_radar_reload)
    void onReload() {
        // Re-centres the map on the stored coordinates and reapplies the overlay inside the loaded
        // page, without a new page load.
        reloadMap(lat, lng);
    }

    @OnClick({R.id.iv_drop_menu, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    @OnClick(R.id.btn_radar_gift)
    void onShowGift() {
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // Cleared here because hideDropMenu leaves the flag alone. Without this, the next tap on
        // the menu icon would try to close a menu that is already hidden.
        dropMenuOpen = false;
        tvTypeRadar.setText(radarType.title);
        hideDropMenu();

        overlayType = radarType.type;

        changeOverlayLayer(radarType.type);
    }

    /**
     * Builds a script such as W.store.set('overlay', '<param>') from RadarUtils.overlayParam and
     * runs it in the current page as a javascript: URL, then sets the matching metric. The script
     * refers to W in the page, so it acts on the map page that is already loaded.
     */
    void changeOverlayLayer(String overlayType) {
        StringBuilder str = new StringBuilder();
        str.append("W.store.set('overlay', '");
        str.append(RadarUtils.overlayParam(overlayType));
        str.append("')");

        webViewRadar.loadUrl("javascript:" + str.toString());
        DebugLog.loge("changeLayer\n" + str.toString());
        changeOverlayMetric(overlayType);
    }

    /**
     * An empty metric from RadarUtils.overlayMetric means no setMetric call is made and the layer
     * keeps whatever metric the page already has. Otherwise the script has the form
     * W.overlays.<param>.setMetric('<metric>').
     */
    void changeOverlayMetric(String typeLayer) {
        String metric = RadarUtils.overlayMetric(getActivityContext(), typeLayer);
        if (metric.isEmpty()) {
            return;
        }
        StringBuilder str = new StringBuilder();
        str.append("W.overlays." + RadarUtils.overlayParam(typeLayer) + ".setMetric('");
        str.append(metric);
        str.append("')");

        webViewRadar.loadUrl("javascript:" + str.toString());
        DebugLog.loge("changeMetric:\n" + str.toString());
    }

    @Override
    public void showAddress(String address) {
        tvAddressRadar.setText(address);
        // The title comes from the stored preference, not from the overlayType field.
        tvTypeRadar.setText(RadarUtils.overlayTitle(context, PreferenceHelper.getRadarType(context)));
    }

    /**
     * The coordinates are stored before any script runs, so a later onReload uses them. Any
     * exception is printed and swallowed, and the overlay step is skipped if setView fails.
     */
    public void reloadMap(double lat, double lng) {
        try {
            this.lat = lat;
            this.lng = lng;
            StringBuilder str = new StringBuilder();

            str.append("javascript:");
            // Doubles are concatenated with Java's default formatting; for example, 21.03 and
            // 105.85 give W.maps.setView([21.03,105.85]).
            str.append("W.maps.setView([" + lat + "," + lng + "])");

            webViewRadar.loadUrl(str.toString());
            changeOverlayLayer(overlayType);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView() {

        // With the defaults, the query starts lat=0.0&lng=0.0. The string from
        // RadarUtils.overlayUrlParam is appended as is, after the overlay value.
        String url = "http://weather-maps.example/en/radar-mobile?lat=" + lat
                + "&lng=" + lng
                + "&overlay=" + RadarUtils.overlayParam(overlayType)
                + RadarUtils.overlayUrlParam(getActivityContext(), overlayType);

        WebSettings settings = webViewRadar.getSettings();
        // The map page and every later javascript: call depend on this.
        settings.setJavaScriptEnabled(true);

        webViewRadar.loadUrl(url);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);

        try {
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        webViewRadar.setWebChromeClient(new WebChromeClient() {

            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // %% writes a literal percent sign, so 45 is shown as "45%". Any exception is
                    // ignored.
                    tvProgress.setText(String.format("%d%%", newProgress));
                } catch (Exception e) {
                }
            }
        });


        webViewRadar.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The page stays hidden behind the progress view until it finishes. Every page
                // start rearms the timeout.
                pageLoaded = false;
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);

                startLoadTimeout();
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);

                // The page finished, so the pending timeout for it is cancelled.
                try {
                    if (handler == null) handler = new Handler();
                    handler.removeCallbacks(loadTimeoutTask);
                } catch (Exception ex) {
                }

                if (!pageLoaded) {
                    pageLoaded = true;
                    // A zero delay still queues showWebView on the main looper, so it runs after
                    // this callback returns.
                    handler.postDelayed(this::showWebView, 0);
                }

            }

            // Swaps the progress overlay for the page. It does nothing once rlProgress is null.
            private void showWebView() {
                if (rlProgress != null) {
                    rlProgress.setVisibility(View.GONE);
                    webViewRadar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // cancel() makes the WebView abandon the request that had the certificate error.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }
        });
    }

    /**
     * Removing the callback first keeps at most one timeout pending. Each page start pushes the
     * deadline to 90000 ms, or 90 s, from that moment.
     */
    private void startLoadTimeout() {
        if (handler == null) handler = new Handler();
        handler.removeCallbacks(loadTimeoutTask);
        handler.postDelayed(loadTimeoutTask, 90000);
    }

    public void hideGiftButton() {
        // The gift button is always hidden, whatever the flag and network check below.
        btnRadarGift.setVisibility(View.GONE);

        if (FeatureFlags.flagThree && UtilsLib.isNetworkConnect(context)) {

        }
    }

    @Override
    public void onSettingsLoaded(AppSettings settings) {

    }

    /**
     * Stops the page, detaches the presenter and removes the timeout so loadTimeoutTask cannot run
     * after this point, then destroys the WebView. Any exception is ignored so that
     * super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        try {
            webViewRadar.stopLoading();
            presenter.detachView();
            if (handler != null) handler.removeCallbacks(loadTimeoutTask);
            webViewRadar.destroy();
        } catch (Exception ex) { }

        super.onDestroy();
    }

}
