/*
 * Every constructor runs init after super, so the thin face replaces whatever typeface the layout
 * set while keeping its bold or italic style.
 */
package com.live.weather.forecast.chanel.radar.weather.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the thin sans-serif face used for large numbers such as the temperature.
 */
public class TextViewIos extends TextView {
    public TextViewIos(Context context) {
        super(context);
        init();
    }

    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewIos(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Keeps a bold or italic style set in the layout.
     */
    private void init() {
        // getTypeface is null when no typeface was set, and NORMAL is used then; Typeface.create
        // falls back to the default family where sans-serif-thin is missing.
        int style = getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL;
        setTypeface(Typeface.create("sans-serif-thin", style));
    }
}
