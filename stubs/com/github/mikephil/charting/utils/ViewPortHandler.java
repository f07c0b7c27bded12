// Stand-in for MPAndroidChart (com.github.mikephil.charting), a chart library that no registry
// serves. Only the members the app calls, under the library's own names; not its code.
package com.github.mikephil.charting.utils;

/**
 * The chart's drawing area, handed to IValueFormatter; the stand-in keeps none of its state.
 */
public class ViewPortHandler {
}
