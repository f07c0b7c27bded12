// Stand-in for MPAndroidChart (com.github.mikephil.charting), a chart library that no registry
// serves. Only the members the app calls, under the library's own names; not its code.
package com.github.mikephil.charting.components;

/**
 * The chart's description text.
 */
public class Description extends ComponentBase {
}
