/*
 * Plain holder for one bar's value and bounds; progressMax stays 0 unless a caller sets it.
 */
package com.live.weather.forecast.chanel.radar.models;

public class BarChartItem {
    public int progress = 0;
    public int progressMax = 0;
    public int min = 0;
    public int max = 0;

    public BarChartItem(int progress, int min, int max) {
        this.progress = progress;
        this.min = min;
        this.max = max;
    }
}
