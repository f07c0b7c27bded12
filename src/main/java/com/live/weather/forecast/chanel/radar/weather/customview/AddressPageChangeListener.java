/*
 * Pager listener that keeps the wrap-around of the address pages working. onPageSelected asks the
 * adapter to refresh that page's fragment, and onPageScrollStateChanged moves off a mirror page
 * once scrolling stops. It relies on the adapter having size + 2 pages and on getRealPosition
 * mapping a page to its address index.
 */
package com.live.weather.forecast.chanel.radar.weather.customview;

import android.support.v4.view.ViewPager;

import com.live.weather.forecast.chanel.radar.adapters.LocationPagerAdapter;
import com.live.weather.forecast.chanel.radar.models.location.Address;

import java.util.ArrayList;

/**
 * Makes the address pages wrap around. With two or more addresses the adapter adds a mirror page
 * at each end (page 0 shows the last address, page size + 1 the first); once the pager settles on
 * one, it jumps without animation to the real page of the same address, so the swipe can go on.
 */
public class AddressPageChangeListener implements ViewPager.OnPageChangeListener {
    private final ViewPager viewPager;
    private final LocationPagerAdapter adapter;
    private final ArrayList<Address> addresses;

    public AddressPageChangeListener(ViewPager viewPager, LocationPagerAdapter adapter, ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.adapter = adapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The selected real page loads its place and shows it in the title; mirror pages wait for the jump.
        adapter.refreshFragment(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Jumping only when idle avoids cutting into a running swipe; with fewer than two
        // addresses there are no mirror pages, and a null list is treated the same way.
        if (state != ViewPager.SCROLL_STATE_IDLE || addresses == null || addresses.size() < 2) {
            return;
        }
        int page = viewPager.getCurrentItem();
        // e.g. with 3 addresses, page 0 jumps to page 3 and page 4 to page 1.
        if (page == 0 || page == addresses.size() + 1) {
            viewPager.setCurrentItem(adapter.getRealPosition(page) + 1, false);
        }
    }
}
