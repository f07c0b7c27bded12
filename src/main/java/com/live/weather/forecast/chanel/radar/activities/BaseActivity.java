/*
 * Serves as the shared activity base: it tracks the most recently created or resumed activity in a
 * static field, hides the soft keyboard when a tap lands outside the focused text field, passes
 * activity results on to attached fragments, and routes the back key through finishOnce so
 * repeated presses finish only once until the activity stops. It also implements the network and
 * Volley listener callbacks with empty bodies, so subclasses override only the ones they need.
 */
package com.live.weather.forecast.chanel.radar.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.live.weather.forecast.chanel.radar.network.RequestType;
import com.live.weather.forecast.chanel.radar.network.WeatherListener;
import com.utility.DebugLog;

import java.util.List;

public class BaseActivity extends AppCompatActivity implements WeatherListener, Response.ErrorListener {

    /**
     * Static: it holds the last activity created or resumed, until that activity is destroyed.
     */
    private static BaseActivity currentInstance;
    /**
     * Set by finishOnce and cleared in onStop, so at most one finish call goes through between
     * stops.
     */
    private boolean finishing = false;

    // Hides the soft keyboard when a touch ends outside the focused EditText
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch because the touch may move it; the keyboard is hidden only
        // if an EditText had focus first and some view still has focus after.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        if(v instanceof EditText && getCurrentFocus() != null){
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the focused view's parent coordinates so it can
            // be compared with getLeft and getRight. For example, a view at screen x 100 with left
            // 20 and a touch at raw x 90 gives x 10, which is left of 20 and so outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            if (ev.getAction() == MotionEvent.ACTION_UP &&
                    (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom()) ) {

                try {

                    InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(),0);
                }
                catch (Exception ignored) { }
            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the framework restores no saved
        // fragment state for any subclass.
        super.onCreate(null);
        currentInstance = this;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Forwards the result to every attached fragment before super; an exception from one
            // fragment is logged and the others still get the result.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    try {
                        fragment.onActivityResult(requestCode, resultCode,data);
                    } catch (Exception ex) {
                        DebugLog.loge(ex);
                    }
                }
            }
        }catch (Exception ex){
        }
        super.onActivityResult(requestCode, resultCode,data);
    }
    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        currentInstance = this;
    }

    @Override
    protected void onDestroy() {
        // The check keeps a newer activity that has already taken the slot from being cleared when
        // an older one is destroyed.
        if (currentInstance == this) currentInstance = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.finishing = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Every key other than back is handled normally.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        // Returning false after finishOnce reports the key as unhandled, and the default back
        // handling in super is not called.
        finishOnce();
        return false;
    }

    public static BaseActivity getCurrentInstance() {
        return currentInstance;
    }

    protected synchronized void finishOnce()
    {
        if(finishing){
            return;
        }
        finishing = true;
        super.finish();
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorDetail) {
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String data, String tag) {

    }

    public Context asContext()
    {
        return this;
    }
}
