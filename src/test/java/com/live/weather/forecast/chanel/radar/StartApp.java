/*
 * Run as a JUnit test, this prints the app's home screen for a place taken from the "place" system
 * property, with New York as the default. Once the launch is done, currentPage and pageFilled find
 * the pager's current page and report whether its temperature is visible and filled.
 * StandInProxy.launchController uses the same two checks. The printer walks the visible view tree,
 * and the screenshot lays out the decor view at phone size and draws it into a PNG; any failure
 * there is only reported.
 */
package com.live.weather.forecast.chanel.radar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.live.weather.forecast.chanel.radar.adapters.LocationPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import weatherproxy.WeatherProxyServer;

/**
 * The start command (README): plays the host. Starts the weather-proxy stand-in, points the app at
 * it, lets Robolectric create the application and launch MainActivity as a launcher tap does, runs
 * the main looper until the first weather page is filled, prints what the home screen shows and,
 * where native graphics load, writes target/home.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        WeatherProxyServer server = StandInProxy.start(System.getProperty("place", "New York"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, StandInProxy.launcherTap()).setup().get();
            // The result is ignored, unlike in launchController, so the output is printed even
            // when the page never fills. In that case print falls back to the whole decor view.
            StandInProxy.idleUntil(() -> pageFilled(activity));
            View decor = activity.getWindow().getDecorView();
            System.out.println("---- home screen: " + StandInProxy.title(activity) + " ----");
            View page = currentPage(activity);
            print(page != null ? page : decor, "");
            screenshot(decor);
        } finally {
            // Stopping in finally frees the port even when the launch throws.
            server.stop();
        }
    }

    /** The view of the pager's current weather page, or null before there is one. */
    static View currentPage(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Before the adapter is set, or with any other adapter type, there is no page. A page
        // whose view is not yet created gives null, which pageFilled treats as not filled.
        if (!(pager.getAdapter() instanceof LocationPagerAdapter)) return null;
        return ((LocationPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    static boolean pageFilled(MainActivity activity) {
        View page = currentPage(activity);
        TextView temperature = page == null ? null : page.findViewById(R.id.tvTemperature);
        // isShown needs the whole ancestor chain visible, so a filled view inside a hidden
        // container does not count.
        return temperature != null && temperature.isShown() && temperature.getText().length() > 0;
    }

    private static void print(View view, String indent) {
        // A hidden view prunes its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // The entry name has no package or type prefix, so a view with id tvTemperature
            // showing 21 prints as "tvTemperature: 21". The indent is passed down unchanged, so
            // the output is flat.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println(indent + id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }

    private static void screenshot(View decor) {
        // Throwable is caught because drawing without native graphics can fail with an Error as
        // well as an exception, and a missing target directory makes FileOutputStream throw. None
        // of these fail the run.
        try {
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File("target/home.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/home.png");
        } catch (Throwable e) {
            System.out.println("no screenshot: " + e);
        }
    }
}
