/*
 * Lists saved addresses with a delete icon on each row. In selection mode the delete icon is
 * hidden and rows are instead toggled in and out of a set of selected addresses. Selection is
 * tracked by formatted address string rather than by position, and bind highlights any row whose
 * address is in that set. Deleting goes through a confirmation dialog, which removes either the
 * tapped address or every selected one from storage through Preference and then notifies the
 * OnAddressChangeListener. Outside selection mode, a row tap is forwarded with its position to the
 * ItemClickListener.
 */
package com.live.weather.forecast.chanel.radar.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.database.Preference;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.weather.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class SavedLocationAdapter extends RecyclerView.Adapter {

  private Context context;
  private boolean selectionMode =false;
  private ArrayList<Address> addresses = new ArrayList<>();
  /**
   * Keyed by formatted address, so two entries with the same text are selected or cleared
   * together.
   */
  private List<String> selectedAddresses = new ArrayList<>();
  private ItemClickListener itemClickListener;
  private OnAddressChangeListener changeListener;

  @Override public int getItemCount() {
    return addresses.size();
  }

  public static class LocationViewHolder extends RecyclerView.ViewHolder {
    private ImageView deleteIcon;
    private TextView addressText;
    private LinearLayout itemRow;

    public LocationViewHolder(final View v) {
      super(v);
      addressText = v.findViewById(R.id.tvInfoLocation);
      deleteIcon = v.findViewById(R.id.ivDelete);
      itemRow = v.findViewById(R.id.ll_my_location);
    }
  }

  public SavedLocationAdapter(Context context, ArrayList<Address> addresses, boolean selectionMode, ItemClickListener itemClickListener, OnAddressChangeListener changeListener) {
    this.context = context;
    this.addresses = addresses;
    this.selectionMode = selectionMode;
    this.itemClickListener = itemClickListener;
    this.changeListener = changeListener;
  }

  /**
   * Returns the live list, not a copy, so a caller that modifies it changes the adapter's
   * selection.
   */
  public List<String> getSelectedAddresses() {
    return this.selectedAddresses;
  }

  /**
   * Keeps the given list itself, so later changes the caller makes to it are seen by the adapter.
   */
  public void setSelectedAddresses(List<String> selectedAddresses) {
    this.selectedAddresses = selectedAddresses;
  }

  /**
   * Switching mode in either direction drops the current selection and redraws every row.
   */
  public void setSelectionMode(boolean selectionMode) {
    this.selectionMode = selectionMode;
    selectedAddresses.clear();
    notifyDataSetChanged();
  }

  public boolean isNoneSelected() {
    return this.selectedAddresses.isEmpty();
  }


  @Override public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
    return createLocationHolder(parent, viewType);
  }

  public LocationViewHolder createLocationHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_location, parent, false);
    LocationViewHolder locationViewHolder = new LocationViewHolder(v);
    return locationViewHolder;
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    bindLocationHolder((LocationViewHolder) holder, position);
  }

  public void bindLocationHolder(final LocationViewHolder holder, final int position){
    // Rows are recycled, so the background is reset to transparent first; otherwise an unselected
    // row could keep an earlier highlight.
    holder.itemRow.setBackgroundColor(Color.parseColor("#00000000"));
    if (selectionMode){
      holder.deleteIcon.setVisibility(View.GONE);
      if(selectedAddresses.contains(addresses.get(position).getFormatted_address())){
        // A highlight appears only in selection mode, where the delete icon is hidden.
        holder.itemRow.setBackgroundColor(Color.parseColor("#81BEF7"));
      }
    }
    else
      holder.deleteIcon.setVisibility(View.VISIBLE);
      // Sets the label in both modes.
      holder.addressText.setText(addresses.get(position).getFormatted_address());
    holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        confirmDelete(position);
      }
    });
    // In selection mode a tap toggles the row's address; otherwise the tap is forwarded with the
    // position.
    holder.itemRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(selectionMode){
          toggleSelection(addresses.get(position).getFormatted_address());
        }
        else{
          itemClickListener.onItemClick(v,position,false);
        }
      }
    });
  }

  /**
   * Redraws the whole list, because the changed row's position is not known here.
   */
  private void toggleSelection(String address)
  {
    if(selectedAddresses.contains(address))
    {
      selectedAddresses.remove(address);
    }
    else
    {
      selectedAddresses.add(address);
    }
    notifyDataSetChanged();
  }

  /**
   * In selection mode the positive button deletes all selected addresses and ignores position;
   * otherwise it deletes the address at position. Cancel does nothing beyond closing the dialog.
   */
  public void confirmDelete(final int position){
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.dialog_delete_address);
    builder.setMessage(R.string.dialog_msg_delete_address);
    builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        if(selectionMode){
          deleteSelectedAddresses();
        }else{
          deleteAddress(position);
        }
      }
    });
    builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {

      }
    });
    builder.show();
  }

  /**
   * Removes entries from storage by address text and clears the selection; the adapter's own list
   * and views are left to the change listener.
   */
  private void deleteSelectedAddresses(){
    for (int i = 0; i < selectedAddresses.size(); i++){
      Preference.removeAddressInDB(context, selectedAddresses.get(i));
    }
    selectedAddresses.clear();
    changeListener.onAddressListChanged();
  }

  private void deleteAddress(int position){
    // The in-memory list and storage are both removed at the same index, so the two must be in the
    // same order.
    addresses.remove(position);
    Preference.removeDataBase(context, position);
    notifyItemRemoved(position);
    // Rebinding the rows after the removed position is needed because each click listener captured
    // its position at bind time; without it, the shifted rows would report stale indices.
    notifyItemRangeChanged(position, addresses.size());
    changeListener.onAddressListChanged();
  }

  public interface OnAddressChangeListener{
    public void onAddressListChanged();
  }
}
