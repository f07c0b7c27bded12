/*
 * Pages one HomeWeatherFragment per saved address. With two or more addresses, it adds a copy of
 * the last address before the first page and a copy of the first address after the last, so paging
 * can wrap. getRealPosition maps pager positions to list indices. Fragments are cached by pager
 * position in a SparseArray, so refreshFragment and updateFragment can push a new address into
 * pages that already exist. With three addresses, positions 0 to 4 map to indices 2, 0, 1, 2, 0.
 */
package com.live.weather.forecast.chanel.radar.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.live.weather.forecast.chanel.radar.fragments.HomeWeatherFragment;
import com.live.weather.forecast.chanel.radar.models.location.Address;

import java.util.ArrayList;

public class LocationPagerAdapter extends FragmentStatePagerAdapter {
  /**
   * Replaced in the constructor, where a null argument becomes an empty list, so it is never null
   * afterwards.
   */
  private ArrayList<Address> addresses = new ArrayList<>();
  private boolean looping = true;
  SparseArray<Fragment> fragments = new SparseArray<>();


  public LocationPagerAdapter(FragmentManager fm, final ArrayList<Address> addresses) {
    super(fm);
    this.addresses = addresses;
    if (this.addresses == null)
      this.addresses = new ArrayList<>();
    resetFragments();
  }

  /**
   * Pre-fills one null slot per page so that getItem creates each fragment lazily on its first
   * request.
   */
  private void resetFragments(){
    fragments.clear();
    int count = addresses.size() > 1 ? addresses.size() + 2 : addresses.size();
    for(int i= 0; i< count ; i ++){
      fragments.put(i, null);
    }
  }

  @Override public Fragment getItem(int position) {
    int realPosition = getRealPosition(position);
    if(fragments.get(position) == null){
      // The second argument is false only for pager position 1, the first real address.
      fragments.put(position, HomeWeatherFragment.newInstance(addresses.get(realPosition), position != 1, realPosition));
    }
    return fragments.get(position);
  }

  /**
   * With a single address, position 0 maps to index 0; with no addresses, position 0 would give
   * -1.
   */
  public int getRealPosition(final int position){
    int listSize = addresses.size();
    if (position == 0)
      return listSize-1;
    if (position == listSize + 1)
      return 0;
    return position - 1;
  }


  /**
   * No pager state is saved through this method.
   */
  @Override public Parcelable saveState() {
    return null;
  }

  @Override public int getCount() {
    int listSize = addresses.size();
    int count = listSize;
    if (listSize > 1){
      count = listSize + 2;
    }
    return count;
  }

  public void refreshFragment(final int position){
    int realPosition;
    boolean refresh = false;
    int listSize = addresses.size();
    // The leading copy is refreshed only when a single address makes it the sole page; the
    // trailing copy is never refreshed, and every real page always is.
    if(position == 0) {
      realPosition = listSize - 1;
      refresh = listSize == 1;
    }
    else if(position == listSize + 1) {
      realPosition = 0;
      refresh = false;
    }
    else {
      realPosition = position - 1;
      refresh = true;
    }

    // Pages not yet created are skipped; getItem gives them the current address when it builds
    // them.
    if(refresh && fragments.get(position) != null){
      ((HomeWeatherFragment)fragments.get(position)).updateAddress(addresses.get(realPosition), realPosition == 0);
      ((HomeWeatherFragment)fragments.get(position)).showAdView();
    }
  }

  /**
   * Uses the same mapping as getRealPosition, but updates any cached page, wrap copies included,
   * and shows no ad view.
   */
  public void updateFragment(final int position){
    int realPosition;
    int listSize = addresses.size();
    if(position == 0)
      realPosition = listSize - 1;
    else if(position == listSize + 1)
      realPosition = 0;
    else
      realPosition = position - 1;

    if(fragments.get(position) != null){
      ((HomeWeatherFragment)fragments.get(position)).updateAddress(addresses.get(realPosition), realPosition == 0);
    }
  }


  public int getAddressCount(){
    if(addresses == null)
      return 0;
    return addresses.size();
  }


}
