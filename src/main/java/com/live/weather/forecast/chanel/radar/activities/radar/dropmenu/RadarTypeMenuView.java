/*
 * Builds the drop-down radar type menu: it inflates the menu layout, loads the available types,
 * resolves the stored selection and shows the types in a two-column grid through RadarTypeAdapter.
 * It is also the adapter's listener. A tap is accepted only while the network is connected; the
 * choice is then saved to preferences, the adapter highlight is updated and RadarActivity is told.
 * The constructor runs initView, so the layout and list are ready once it returns.
 */
package com.live.weather.forecast.chanel.radar.activities.radar.dropmenu;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.activities.radar.RadarActivity;
import com.live.weather.forecast.chanel.radar.activities.radar.adapter.RadarTypeAdapter;
import com.live.weather.forecast.chanel.radar.base.ActivityFrameLayout;
import com.live.weather.forecast.chanel.radar.database.PreferenceHelper;
import com.live.weather.forecast.chanel.radar.models.radar.RadarType;
import com.live.weather.forecast.chanel.radar.util.radar.RadarTypeRepository;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class RadarTypeMenuView extends ActivityFrameLayout implements RadarTypeListener {
    private Context context;
    private RadarActivity activity;
    private RecyclerView recyclerView;
    private RadarTypeAdapter adapter;
    private View menuView;
    private List<RadarType> radarTypes = new ArrayList<>();
    private String selectedType = "";

    public RadarTypeMenuView(Context context, RadarActivity activity) {
        super(context);
        this.activity = activity;
        this.context = context;
        initView();
    }

    public void initView(){
        menuView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(menuView);
        loadRadarTypes();
        setupRecyclerView();
    }

    /**
     * At least one type is needed from the repository: when no type is stored, the first type
     * becomes the default and is written back to preferences.
     */
    private void loadRadarTypes(){
        radarTypes.clear();
        radarTypes.addAll(RadarTypeRepository.getRadarTypes(context));
        selectedType = PreferenceHelper.getRadarType(context);
        if(selectedType.isEmpty()){
            selectedType = radarTypes.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    @Override
    protected void setupRecyclerView() {
        // Runs after loadRadarTypes so the adapter starts with the resolved selection. The adapter
        // is given the same radarTypes list object.
        adapter = new RadarTypeAdapter(context, radarTypes, this, selectedType);
        recyclerView = menuView.findViewById(R.id.rv_drop_menu);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRadarTypeSelected(RadarType item) {
        // Without a network connection the tap only shows a toast. The selection, the stored
        // preference and the highlight stay unchanged.
        if(!UtilsLib.isNetworkConnect(context)){
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        selectedType = item.type;
        PreferenceHelper.setRadarType(context, selectedType);
        adapter.setSelectedType(selectedType);
        activity.onRadarTypeSelected(item);
    }
}
