/*
 * Binds a list of radar types to menu item views and highlights the one whose type matches
 * selectedType, ignoring case. A tap on an item's container goes to the RadarTypeListener with
 * that item. The adapter never changes the selection itself, so the owner must call
 * setSelectedType to move the highlight.
 */
package com.live.weather.forecast.chanel.radar.activities.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.activities.radar.dropmenu.RadarTypeListener;
import com.live.weather.forecast.chanel.radar.models.radar.RadarType;

import java.util.List;

public class RadarTypeAdapter extends RecyclerView.Adapter<RadarTypeAdapter.RadarTypeViewHolder> {
    private List<RadarType> types;
    private Context context;
    private RadarTypeListener listener;
    /**
     * An item is active only when its type equals this value, ignoring case. A null or unmatched
     * value leaves every row in the inactive style.
     */
    private String selectedType;

    public RadarTypeAdapter(Context context, List<RadarType> radarTypes, RadarTypeListener listener, String selectedType) {
        this.context = context;
        this.types = radarTypes;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        // Every row is rebound because both the previously selected row and the newly selected row
        // change style.
        this.notifyDataSetChanged();
    }

    @Override
    public RadarTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_menu_drop, parent, false);

        return new RadarTypeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RadarTypeViewHolder viewHolder, int position) {
        RadarType radarItem = types.get(position);
        viewHolder.titleView.setText(radarItem.title);
        // Both branches set the icon, background and text colour because a recycled holder keeps
        // the previous row's look. The active row gets the active icon, active background and
        // black text; the other rows get white text.
        if(radarItem.type.equalsIgnoreCase(selectedType)){
            viewHolder.iconView.setImageResource(radarItem.iconActive);
            viewHolder.container.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        }else{
            viewHolder.iconView.setImageResource(radarItem.icon);
            viewHolder.container.setBackgroundResource(R.drawable.bg_item_drop_radar);
            viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }
        // A new listener is set on every bind so a recycled container reports the item now at its
        // position, not the item it was first bound to.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRadarTypeSelected(radarItem);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    /**
     * Holds the title, icon and clickable container, found once when the item view is inflated.
     */
    public class RadarTypeViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView iconView;
        ViewGroup container;
        public RadarTypeViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.tv_type_map_radar);
            this.iconView = itemView.findViewById(R.id.iv_type_map_radar);
            this.container = itemView.findViewById(R.id.view_type_radar_item);
        }
    }
}
