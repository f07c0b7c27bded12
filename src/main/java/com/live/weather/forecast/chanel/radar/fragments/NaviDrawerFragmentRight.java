/*
 * Keeps its newest instance behind a static getter set in onCreate, so other screens can ask it to
 * reload without holding a reference. setUp must run once the activity's views exist; it adds a
 * drawer listener that reloads the places whenever this drawer, and not the other one, opens. A
 * settings change takes two steps: reloadData rereads the preferences at once on the calling
 * thread, and updateList posts the redraw, so the redraw always runs after the reread.
 */
package com.live.weather.forecast.chanel.radar.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.adapters.AddressAdapter;

/**
 * Right drawer: the saved places, each with its weather (AddressAdapter). A row opens that
 * place's daily detail. The weather pages call reloadData and updateList from background tasks,
 * so every change to the list is posted to the main thread.
 */
public class NaviDrawerFragmentRight extends BaseDrawerFragment {

    /**
     * Static like the left drawer's, and set in setUp.
     */
    public static View drawerView;
    public static DrawerLayout drawerLayout;

    /**
     * The last instance created; null until the first onCreate.
     */
    private static NaviDrawerFragmentRight instance;

    /**
     * Made in onCreateView and null before that, which every method below checks.
     */
    private AddressAdapter addressAdapter;
    /**
     * Bound to the main looper, so work posted from any thread runs on the UI thread, where
     * adapter changes must happen.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static NaviDrawerFragmentRight getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_navi_drawer_right, viewGroup, false);
        addressAdapter = new AddressAdapter(getContext());
        ((ListView) rootView.findViewById(R.id.lv_address_right)).setAdapter(addressAdapter);
        return rootView;
    }

    /**
     * drawerView is looked up in the activity, as the left drawer does. The list is reloaded each
     * time this drawer opens.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // getActivity() must be non-null, so setUp works only after this fragment is attached.
        drawerView = getActivity().findViewById(fragmentId);
        NaviDrawerFragmentRight.drawerLayout = drawerLayout;
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View openedView) {
                // DrawerLayout reports both drawers to the same listener, so only this drawer's
                // view triggers a reload.
                if (openedView == drawerView) {
                    refreshLocations();
                }
            }
        });
    }

    /**
     * Reads the unit settings again; the rows show them on their next draw.
     */
    public void reloadData() {
        // Runs on the caller's thread, unlike updateList and refreshLocations, which post their
        // work.
        if (addressAdapter != null) {
            addressAdapter.applyPreferences(getContext());
        }
    }

    /**
     * Redraws the rows, which read the stored weather again.
     */
    public void updateList() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the post runs, so a call made before onCreateView posts nothing but
                // a no-op.
                if (addressAdapter != null) {
                    addressAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Reloads the saved places after the list changed.
     */
    public void refreshLocations() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (addressAdapter != null) {
                    addressAdapter.refresh();
                }
            }
        });
    }

    @Override
    public void refreshTemperatureUnits() {
        // Temperature and time-format changes reread the preferences before the redraw; a distance
        // change below only redraws.
        reloadData();
        updateList();
    }

    @Override
    public void refreshWindAndPrecipUnits() {
        updateList();
    }

    @Override
    public void refreshTimeAndLists() {
        reloadData();
        updateList();
    }
}
