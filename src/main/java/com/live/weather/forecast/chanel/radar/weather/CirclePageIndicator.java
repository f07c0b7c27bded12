/*
 * Draws a row or column of page dots for a bound ViewPager, with a circle per page and a filled
 * dot at the current page, and forwards pager events to an optional listener. With a
 * LocationPagerAdapter the pager holds a wrap-around copy of the last page before the first and of
 * the first after the last. For that case getRealCount counts addresses and the callbacks map
 * pager positions to dot indexes. onPageScrolled keeps currentPage and pageOffset for a sliding
 * dot, onPageSelected sets selectedPage for snap mode, and onDraw, onMeasure and the saved state
 * read them. setViewPager must come before setCurrentItem, which throws otherwise.
 */
package com.live.weather.forecast.chanel.radar.weather;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.live.weather.forecast.chanel.radar.R;
import com.live.weather.forecast.chanel.radar.adapters.LocationPagerAdapter;

public class CirclePageIndicator extends View implements IndicatorPageListener {
    private final Paint pageColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Last scroll state reported by the pager, read by onPageScrolled and onPageSelected.
     */
    private int scrollState;
    private float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private int currentPage;
    /**
     * Dot index of the last selected page, where the filled dot is drawn when snap is on.
     */
    private int selectedPage;
    /**
     * Fraction of the swipe toward the next page, added to the filled dot's position when snap is
     * off.
     */
    private float pageOffset;
    /**
     * The pageOffset applied by the previous onPageScrolled call, used to keep the last dot's
     * offset from growing while settling.
     */
    private float previousOffset;
    private int orientation;
    private boolean centered;
    private boolean snap;
    private int touchSlop;
    private float lastMotionX;
    private int activePointerId;
    /**
     * Dot count: the adapter's page count, or its address count for a LocationPagerAdapter, which
     * leaves out the two wrap copies; 0 when no pager is bound.
     */
    private int getRealCount() {
        int count = 0;
        if (this.viewPager != null) {
            count = this.viewPager.getAdapter().getCount();
            if (this.viewPager.getAdapter() instanceof LocationPagerAdapter) {
                LocationPagerAdapter adapter = (LocationPagerAdapter) this.viewPager.getAdapter();
                count = adapter.getAddressCount();
            }
        }
        return count;
    }
    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
    }
    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.lastMotionX = -1.0F;
        this.activePointerId = -1;
        // In the layout editor no attributes are read, so the paints keep their defaults and the
        // radius stays 0.
        if (isInEditMode()) {
            return;
        }
        Resources res = getResources();
        int defaultPageColor =
                res.getColor(R.color.default_circle_indicator_page_color);
        int defaultFillColor =
                res.getColor(R.color.default_circle_indicator_fill_color);
        int defaultOrientation =
                res.getInteger(R.integer.default_circle_indicator_orientation);
        int defaultStrokeColor =
                res.getColor(R.color.default_circle_indicator_stroke_color);
        float defaultStrokeWidth = res.getDimension(R.dimen.default_circle_indicator_stroke_width);
        float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
        boolean defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
        boolean defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap);
        Drawable background;
        // Each attribute falls back to the resource default read above when the layout leaves it
        // out.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);
        this.centered = a.getBoolean(R.styleable.CirclePageIndicator_centered, defaultCentered);
        this.orientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation, defaultOrientation);
        this.pageColorPaint.setStyle(Paint.Style.FILL);
        this.pageColorPaint.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor, defaultPageColor));
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor, defaultStrokeColor));
        this.strokePaint.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth, defaultStrokeWidth));
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor, defaultFillColor));
        this.radius = a.getDimension(R.styleable.CirclePageIndicator_radius, defaultRadius);
        this.snap = a.getBoolean(R.styleable.CirclePageIndicator_snap, defaultSnap);
        background = a.getDrawable(R.styleable.CirclePageIndicator_android_background);
        if (background != null) {
            setBackgroundDrawable(background);
        }
        // The TypedArray must be recycled once all attributes are read.
        a.recycle();
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Paging touch slop, scaled for the display density.
        this.touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    }
    public void setCentered(boolean centered) {
        this.centered = centered;
        invalidate();
    }
    public void setPageColor(int pageColor) {
        this.pageColorPaint.setColor(pageColor);
        invalidate();
    }
    public int getPageColor() {
        return this.pageColorPaint.getColor();
    }
    public void setFillColor(int fillColor) {
        this.fillPaint.setColor(fillColor);
        invalidate();
    }
    public int getFillColor() {
        return this.fillPaint.getColor();
    }
    /**
     * Only horizontal and vertical are accepted; a change alters the measured size, so it requests
     * layout rather than just a redraw.
     */
    public void setOrientation(int orientation) {
        switch (orientation) {
            case LinearLayout.HORIZONTAL:
            case LinearLayout.VERTICAL:
                this.orientation = orientation;
                requestLayout();
                break;
            default:
                throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }
    public int getOrientation() {
        return this.orientation;
    }
    public void setStrokeColor(int strokeColor) {
        this.strokePaint.setColor(strokeColor);
        invalidate();
    }
    public int getStrokeColor() {
        return this.strokePaint.getColor();
    }
    public void setStrokeWidth(float strokeWidth) {
        this.strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }
    public float getStrokeWidth() {
        return this.strokePaint.getStrokeWidth();
    }
    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }
    public float getRadius() {
        return this.radius;
    }
    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.viewPager == null) {
            return;
        }
        int count = getRealCount();
        if (count == 0) {
            return;
        }
        // A current page past the end, e.g. after addresses were removed, is moved to the last
        // dot; setCurrentItem redraws, so this pass draws nothing.
        if (this.currentPage >= count) {
            setCurrentItem(count - 1);
            return;
        }
        float longSize;
        float longPaddingBefore;
        float longPaddingAfter;
        float shortPaddingBefore;
        if (this.orientation == LinearLayout.HORIZONTAL) {
            longSize = getWidth();
            longPaddingBefore = getPaddingLeft();
            longPaddingAfter = getPaddingRight();
            shortPaddingBefore = getPaddingTop();
        } else {
            longSize = getHeight();
            longPaddingBefore = getPaddingTop();
            longPaddingAfter = getPaddingBottom();
            shortPaddingBefore = getPaddingLeft();
        }
        // Dot centres are three radii apart: one diameter plus a one-radius gap.
        float threeRadius = this.radius * 3.0F;
        float shortOffset = shortPaddingBefore + radius;
        float longOffset = longPaddingBefore + radius;
        // Centering shifts the first centre by half the free space minus half of count times 3r.
        // For example, width 300, no padding, radius 10 and 3 dots give 10 + 150 - 45 = 115, so
        // the centres fall at 115, 145 and 175.
        if (centered) {
            longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0F - count * threeRadius / 2.0F);
        }
        // Draw stroked circles
        float pageFillRadius = radius;
        // The page fill is shrunk by half the stroke width so it sits inside the outline; e.g.
        // radius 10 and stroke 2 give a fill radius of 9.
        if (strokePaint.getStrokeWidth() > 0) {
            pageFillRadius -= strokePaint.getStrokeWidth() / 2.0F;
        }
        for (int iLoop = 0; iLoop < count; iLoop++) {
            float drawLong = longOffset + (iLoop * threeRadius);
            float drawShort = shortOffset;
            if (pageColorPaint.getAlpha() > 0) {
                if (orientation == LinearLayout.HORIZONTAL) {
                    canvas.drawCircle(drawLong, drawShort, pageFillRadius, pageColorPaint);
                } else {
                    canvas.drawCircle(drawShort, drawLong, pageFillRadius, pageColorPaint);
                }
            }
            // An outline is drawn only when there is a stroke width, which is exactly when the
            // fill radius was shrunk.
            if (pageFillRadius != radius) {
                if (orientation == LinearLayout.HORIZONTAL) {
                    canvas.drawCircle(drawLong, drawShort, radius, strokePaint);
                } else {
                    canvas.drawCircle(drawShort, drawLong, radius, strokePaint);
                }
            }
        }
        float cx = 0;
        // Snap puts the filled dot on the selected page; otherwise it slides with the swipe, e.g.
        // page 1 at offset 0.5 with radius 10 sits 30 + 15 = 45 past the first centre.
        if (snap) {
            cx = (selectedPage) * threeRadius;
        } else {
            cx = (currentPage) * threeRadius;
        }
        if (!snap) {
            cx += pageOffset * threeRadius;
        }
        if (orientation == LinearLayout.HORIZONTAL) {
            canvas.drawCircle(longOffset + cx, shortOffset, radius, fillPaint);
        } else {
            canvas.drawCircle(shortOffset, longOffset + cx, radius, fillPaint);
        }
    }
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed whenever a pager with pages is bound, though they do not change
        // pages here.
        if (super.onTouchEvent(event)) {
            return true;
        }
        int count = getRealCount();
        if ((viewPager == null) || (count == 0)) {
            return false;
        }
        return true;
    }
    // Bind the indicator to a ViewPager.
    public void setViewPager(ViewPager view) {
        // Rebinding the same pager does nothing, and a previously bound pager stops sending
        // callbacks to this view.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        invalidate();
    }
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        // With a LocationPagerAdapter and more than one address, dot n is pager item n + 1 because
        // item 0 is the wrap copy, e.g. dot 0 selects item 1; with one address the index is used
        // as is.
        viewPager.setCurrentItem(viewPager.getAdapter() instanceof LocationPagerAdapter && getRealCount() > 1 ? item + 1 : item);
        currentPage = item;
        requestLayout();
        invalidate();
    }
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        int count = getRealCount();
        // With a LocationPagerAdapter, pager position 0 is the copy of the last page and count + 1
        // the copy of the first. e.g. with 3 addresses, positions 0 to 4 map to dots 2, 0, 1, 2, 0.
        if (!(viewPager.getAdapter() instanceof LocationPagerAdapter)) {
            currentPage = position;
        } else if (position == 0) {
            currentPage = count - 1;
        } else if (position == count + 1) {
            currentPage = 0;
        } else {
            currentPage = position - 1;
        }
        if (currentPage != getRealCount() - 1) {
            // Away from the last dot the filled dot follows the swipe offset directly.
            pageOffset = positionOffset;
        } else {
            // On the last dot the offset stays frozen while dragging. While settling it may only
            // shrink, so the dot doesn't slide past the end toward the wrapped page.
            if (currentPage == getRealCount() - 1 && scrollState == ViewPager.SCROLL_STATE_SETTLING) {
                pageOffset = positionOffset;
            }
            if (currentPage == getRealCount() - 1) {
                if (previousOffset < positionOffset && scrollState == ViewPager.SCROLL_STATE_SETTLING) {
                    pageOffset = previousOffset;
                }
            }
        }
        invalidate();
        // Recorded after the branch, so the frozen or clamped value is what the next call compares
        // against.
        previousOffset = pageOffset;
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }
    public void onPageSelected(int position) {
        // While dragging without snap, the dot follows onPageScrolled instead. e.g. position 4
        // with 3 addresses (the mirror of the first) selects dot 0.
        if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            if (viewPager.getAdapter() instanceof LocationPagerAdapter) {
                LocationPagerAdapter adapter = (LocationPagerAdapter) viewPager.getAdapter();
                // For example, with 3 addresses position 0, the copy of the last page, gives (0 +
                // 3 - 1) % 3 = 2, and position 1 gives dot 0.
                currentPage = (position + adapter.getAddressCount() - 1) % adapter.getAddressCount();
            }
            // selectedPage changes only here and on restore, so snap mode ignores in-between
            // scroll positions.
            selectedPage = currentPage;
            invalidate();
        }
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (orientation == LinearLayout.HORIZONTAL) {
            // For a vertical indicator the long side is the height, so the two measure helpers
            // swap specs.
            setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        } else {
            setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
        }
    }
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // Without a bound pager the spec size is used whatever its mode.
        if (specMode == MeasureSpec.EXACTLY || viewPager == null) {
            // We were told how big to be, or there is nothing to count yet
            result = specSize;
        } else {
            // Calculate the width according the views count
            int count = getRealCount();
            // Each dot takes 2r and each gap r, plus 1 for rounding; e.g. 3 dots of radius 10 with
            // no padding need 60 + 20 + 1 = 81.
            result = (int) (getPaddingLeft() + getPaddingRight()
                    + (count * 2 * radius) + (count - 1) * radius + 1);
            // Respect AT_MOST value if that was what is called for by
            // measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // Unless the exact size is given, the height is one dot diameter plus padding and 1 for
        // rounding, e.g. 21 for radius 10, capped by an AT_MOST limit.
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the height
            result = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
            // Respect AT_MOST value if that was what is called for by
            // measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
    public void onRestoreInstanceState(Parcelable state) {
        // Both current and selected page take the saved dot index, so a snapping indicator also
        // draws at the saved dot.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPage = savedState.scrollPosition;
        selectedPage = savedState.scrollPosition;
        requestLayout();
    }
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        // Only currentPage is saved; snap, colors and sizes come back from the layout attributes.
        savedState.scrollPosition = currentPage;
        return savedState;
    }
    static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        /**
         * Saved dot index, written and read as one int after the parent's state, in the same order
         * both ways.
         */
        int scrollPosition;
        public SavedState(Parcelable superState) {
            super(superState);
        }
        private SavedState(Parcel in) {
            super(in);
            scrollPosition = in.readInt();
        }
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(scrollPosition);
        }
    }
}
