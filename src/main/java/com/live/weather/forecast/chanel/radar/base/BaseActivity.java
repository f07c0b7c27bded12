/*
 * Base for activities: it hides the soft keyboard when a touch ends outside the focused text
 * field, passes activity results to every attached fragment, and creates one dialog in onCreate.
 * It registers with the shared temperature and distance refreshers in onCreate and unregisters in
 * onDestroy. Subclasses that override these must call super to keep the registrations paired. The
 * unit-change hooks and onActivityReady are empty here so subclasses can override them.
 */
package com.live.weather.forecast.chanel.radar.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.live.weather.forecast.chanel.radar.weather.WeatherAdHolder;
import com.live.weather.forecast.chanel.radar.weather.callback.alert.TemperatureUnitListener;
import com.live.weather.forecast.chanel.radar.weather.callback.page.DistanceUnitListener;

/**
 * The base Activity which should be used to all activities.
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseView, DistanceUnitListener, TemperatureUnitListener {

    private ProgressDialog progressDialog;

    private MaterialDialog dialog;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is read before the event is dispatched, so the check applies to the field that was
        // focused when the touch arrived.
        View currentFocus = getCurrentFocus();

        boolean returnVal = super.dispatchTouchEvent(event);

        if (currentFocus instanceof EditText) {
            View view = getCurrentFocus();
            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);
            // Turns raw screen coordinates into the frame that getLeft and getRight use. Example:
            // a view at screen x 100 with left 20, touched at raw x 90, gives 90 + 20 − 100 = 10,
            // which is below 20, so the touch is outside.
            float x = event.getRawX() + view.getLeft() - scrcoords[0];
            float y = event.getRawY() + view.getTop() - scrcoords[1];

            // Hide the keyboard when a touch ends outside the focused EditText
            if ((event.getAction() == MotionEvent.ACTION_UP) && ((x < view.getLeft()) || (x >= view.getRight()) || (y < view.getTop()) || (y > view.getBottom())) && event.getAction() == MotionEvent.ACTION_UP) {
                // Any exception from hiding the keyboard is ignored, and the dispatch result is
                // still returned.
                try {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ignored) {
                }

            }
        }

        return returnVal;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createDialog();
        WeatherAdHolder.temperatureRefresher.register(this);
        WeatherAdHolder.distanceRefresher.register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forward the result to every attached fragment
        for (Fragment fragment: this.getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        // Fragments receive the result before the superclass handler runs.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void createDialog() {
        dialog = WeatherUtils.createDialog(this);
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ep) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        dismissDialog();

        // Both dialogs are dismissed before their references are dropped and the refreshers are
        // released. The superclass teardown runs last.
        dialog = null;
        progressDialog = null;
        WeatherAdHolder.temperatureRefresher.unregister(this);
        WeatherAdHolder.distanceRefresher.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDistanceUnitChanged() {

    }

    public void onActivityReady() {

    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    public Context getActivityContext() {
        return this;
    }
}
