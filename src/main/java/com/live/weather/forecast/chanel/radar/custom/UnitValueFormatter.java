/*
 * Implements the charting library's value formatter so that each plotted point is labelled without
 * decimals.
 */
package com.live.weather.forecast.chanel.radar.custom;

import android.content.Context;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Labels a chart point with its rounded value and a unit, e.g. 21.6 with "%" gives "22%".
 */
public class UnitValueFormatter implements IValueFormatter {
    private final String unit;

    /**
     * The context is not kept; only the unit suffix is stored.
     */
    public UnitValueFormatter(Context context, String unit) {
        this.unit = unit;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // Math.round rounds halves up, so 2.5 shows as 3 and -2.5 as -2.
        return Math.round(value) + unit;
    }
}
