/*
 * Shows a list of BarChartItem values as vertical bars, each row labelled with its min and max and
 * sized in proportion to its progress. RecyclerView calls the generic create and bind methods,
 * which delegate to typed versions that inflate the daily chart layout and fill a ChartViewHolder.
 * Bar height is set on each bind from a fixed 165dp maximum.
 */
package com.live.weather.forecast.chanel.radar.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.models.BarChartItem;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class BarChartAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<BarChartItem> items;

    public BarChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;

    }

    /**
     * Every holder comes from createChartViewHolder, so this cast holds and the call goes to the
     * typed overload below.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ChartViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChartViewHolder(parent, viewType);
    }

    public ChartViewHolder createChartViewHolder(ViewGroup parent, int viewType) {
        return new ChartViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false));
    }


    /**
     * Each label gets a leading space that trim removes again; on Lollipop and later a small ᵒ
     * sign is appended, so a min of 12 shows as 12ᵒ.
     */
    public void onBindViewHolder(final ChartViewHolder holder, final int position) {


        StringBuilder minTemp = new StringBuilder("");
        StringBuilder maxTemp = new StringBuilder("");
        minTemp.append(" ");
        minTemp.append(items.get(position).min);
        maxTemp.append(" ");
        maxTemp.append(items.get(position).max);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            minTemp.append("ᵒ");
            maxTemp.append("ᵒ");
        }

        holder.minTempView.setText(minTemp.toString().trim());
        holder.maxTempView.setText(maxTemp.toString().trim());

        setBarHeight(holder.chartView, items.get(position));
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    public class ChartViewHolder extends RecyclerView.ViewHolder {

        public TextView minTempView, maxTempView;
        public ImageView chartView;

        public ChartViewHolder(View itemView) {
            super(itemView);

            maxTempView = (TextView) itemView.findViewById(R.id.tv_temp_max);
            minTempView = (TextView) itemView.findViewById(R.id.tv_temp_min);
            chartView = (ImageView) itemView.findViewById(R.id.iv_chart_item_daily);
        }
    }

    // Set Height of bar
    private void setBarHeight(View barView, BarChartItem item) {

        try {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) barView.getLayoutParams();
            // Integer arithmetic divides before it multiplies: 165dp at 3x density is 495px, and
            // with progressMax 10 and progress 7 that gives 495/10 = 49, then 343px. A progressMax
            // of 0, or params that are not LinearLayout params, throws and is caught, leaving the
            // height as inflated.
            layoutParams.height = UtilsLib.convertDPtoPixel(context, 165) / item.progressMax * item.progress;
            barView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
