/*
 * Backs a list view of address search results, showing each formatted address and forwarding row
 * taps with their position to the ItemClickListener. getView inflates a row only when no recycled
 * view is passed in, and caches the row's two views in a holder stored as the view's tag.
 */
package com.live.weather.forecast.chanel.radar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.weather.ItemClickListener;

import java.util.ArrayList;

public class SearchResultAdapter extends BaseAdapter {

  public class SearchViewHolder {
    LinearLayout row;
    TextView label;
  }

  private Context context;
  private ArrayList<Address> addresses;
  private ItemClickListener clickListener;

  public SearchResultAdapter(Context context, ArrayList<Address> addresses, ItemClickListener clickListener) {
    this.context = context;
    this.addresses = addresses;
    this.clickListener = clickListener;
  }

  @Override public int getCount() {
    return addresses.size();
  }

  /**
   * Returns the Address itself; item ids are just positions, so they are not stable when the list
   * changes.
   */
  @Override public Object getItem(int position) {
    return addresses.get(position);
  }

  @Override public long getItemId(int position) {
    return position;
  }

  @Override public View getView(final int position, View convertView, ViewGroup parent) {
    SearchViewHolder holder;
    if (convertView == null){
      holder = new SearchViewHolder();
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);

      // Inflated without a parent, so layout parameters from the row's root element are not
      // applied.
      convertView = inflater.inflate(R.layout.item_search_location, null);
      holder.label = convertView.findViewById(R.id.tv_info_location_search);
      holder.row = convertView.findViewById(R.id.ll_item_search);
      convertView.setTag(holder);
    }
    else {
      // A recycled row reuses its cached views instead of calling findViewById again.
      holder = (SearchViewHolder) convertView.getTag();
    }

    Address address = addresses.get(position);
    holder.label.setText(address.getFormatted_address());
    // Replaced on every call so a reused row reports the position it now shows.
    holder.row.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        clickListener.onItemClick(v, position, false);
      }
    });
    return convertView;
  }
}
