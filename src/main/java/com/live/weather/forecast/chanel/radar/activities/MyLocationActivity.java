/*
 * Shows the addresses saved in Preference and lets the user edit them. The activity owns one
 * ArrayList and hands it to SavedLocationAdapter. When the adapter reports a change through
 * onAddressListChanged, or the search returns RESULT_OK, the list is read again from storage, the
 * changed flag is set and selection mode is dropped. Every exit, by a row tap or by back, goes
 * through returnResult, so the caller always gets RESULT_OK and learns what happened from the
 * extras rather than the result code.
 */
package com.live.weather.forecast.chanel.radar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.adapters.SavedLocationAdapter;
import com.live.weather.forecast.chanel.radar.database.Preference;
import com.live.weather.forecast.chanel.radar.models.location.Address;
import com.live.weather.forecast.chanel.radar.weather.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved places. A tap returns that place to the caller (KEY_FORMATTED_ADDRESS); the add button
 * opens the search; places are deleted one at a time after confirming, or several at once in
 * selection mode. Any change is reported back with KEY_ADDRESS_LIST_BE_CHANGED.
 */
public class MyLocationActivity extends BaseActivity implements ItemClickListener, SavedLocationAdapter.OnAddressChangeListener {

    /**
     * Request code checked in onActivityResult; results for any other code are ignored here.
     */
    private static final int REQUEST_SEARCH_LOCATION = 111;

    private ArrayList<Address> addresses = new ArrayList<>();
    private SavedLocationAdapter locationAdapter;
    private ImageView deleteSelectedButton;
    /**
     * Mirrors the adapter's mode and is kept in step only through setSelectionMode.
     */
    private boolean selectionMode = false;
    /**
     * Set on the first change seen and never cleared, so the change is still reported even if
     * later edits undo it.
     */
    private boolean addressListChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);

        Toolbar toolbar = findViewById(R.id.toolbar_my_location);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        deleteSelectedButton = findViewById(R.id.iv_delete_selected_location);
        RecyclerView locationList = findViewById(R.id.rv_my_location);

        loadAddresses();
        // The adapter keeps this same list, so reloading it in place is enough for the rows.
        locationAdapter = new SavedLocationAdapter(this, addresses, false, this, this);
        locationList.setLayoutManager(new LinearLayoutManager(this));
        locationList.setAdapter(locationAdapter);

        findViewById(R.id.iv_add_location).setOnClickListener(v -> {
            startActivityForResult(new Intent(this, SearchLocationActivity.class), REQUEST_SEARCH_LOCATION);
            overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
        });
        findViewById(R.id.iv_select_location).setOnClickListener(v -> setSelectionMode(!selectionMode));
        deleteSelectedButton.setOnClickListener(v -> {
            // In selection mode the adapter deletes every selected place and ignores the position.
            if (locationAdapter.isNoneSelected()) {
                Toast.makeText(this, R.string.lbl_no_location_selected, Toast.LENGTH_SHORT).show();
            } else {
                locationAdapter.confirmDelete(-1);
            }
        });
        // Starts with selection mode off, so the delete button is hidden and the adapter knows its
        // mode before any tap.
        setSelectionMode(false);
    }

    private void loadAddresses() {
        // The adapter removes stored entries by list index, so the list is read from the same store.
        addresses.clear();
        List<Address> saved = Preference.getAddressList(this);
        if (saved != null) {
            addresses.addAll(saved);
        }
    }

    private void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        locationAdapter.setSelectionMode(selectionMode);
        deleteSelectedButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(View view, int position, boolean isChecked) {
        // The position indexes the activity's own list, which lines up with the adapter's rows
        // because both share it; only the formatted address goes back, not the coordinates.
        returnResult(addresses.get(position).getFormatted_address());
    }

    @Override
    public void onAddressListChanged() {
        addressListChanged = true;
        loadAddresses();
        // In selection mode, leaving it is the only update made here; otherwise
        // notifyDataSetChanged redraws the rows for the reloaded list.
        if (selectionMode) {
            setSelectionMode(false);
        } else {
            locationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The search screen has already saved the place it returns.
        if (requestCode == REQUEST_SEARCH_LOCATION && resultCode == RESULT_OK) {
            onAddressListChanged();
        }
    }

    /**
     * Back leaves selection mode first; otherwise the screen closes and reports whether the list
     * changed.
     */
    @Override
    protected synchronized void finishOnce() {
        if (selectionMode) {
            setSelectionMode(false);
        } else {
            returnResult(null);
        }
    }

    @Override
    public void onBackPressed() {
        finishOnce();
    }

    private void returnResult(String formattedAddress) {
        Intent intent = new Intent();
        // The flag is added only when true, so its absence means nothing changed.
        if (addressListChanged) {
            intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true);
        }
        if (formattedAddress != null) {
            intent.putExtra("KEY_FORMATTED_ADDRESS", formattedAddress);
        }
        // RESULT_OK is sent even when nothing was picked or changed; the extras carry the outcome.
        setResult(RESULT_OK, intent);
        finish();
        // Called after finish so the closing animation replaces the default one.
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }
}
