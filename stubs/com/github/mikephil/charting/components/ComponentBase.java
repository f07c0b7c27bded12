// Stand-in for MPAndroidChart (com.github.mikephil.charting), a chart library that no registry
// serves. Only the members the app calls, under the library's own names; not its code.
package com.github.mikephil.charting.components;

/**
 * Base of the chart's parts (axes, legend, description): whether it is shown, its text colour
 * and size.
 */
public abstract class ComponentBase {

    protected boolean mEnabled = true;
    protected int mTextColor = 0xFF000000;
    protected float mTextSize = 10f;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    /**
     * In dp.
     */
    public void setTextSize(float size) {
        // Kept as given; MPAndroidChart clamps it to 6–24 dp and stores pixels.
        mTextSize = size;
    }
}
