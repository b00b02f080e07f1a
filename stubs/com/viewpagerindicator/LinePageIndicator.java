// Stand-in for ViewPagerIndicator's com.viewpagerindicator.LinePageIndicator: the served build
// (fr.avianey.com.viewpagerindicator:library 2.4.1.1) is bound to the old support-v4 ViewPager, and
// XmlFeedFragment pages with androidx.viewpager.widget.ViewPager. Only what XmlFeedFragment and its
// layout (fragment_xml_feed) use: inflation, the two colors, and the PageIndicator calls.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Draws one short horizontal line per page, centered, the current page's line in the selected color.
 */
public class LinePageIndicator extends View implements PageIndicator {

    private final Paint _paintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _paintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float _lineWidth;
    private final float _gapWidth;
    private ViewPager _viewPager;
    private ViewPager.OnPageChangeListener _listener;
    private int _currentPage;

    public LinePageIndicator(Context context) {
        this(context, null);
    }

    /**
     * The layout's attributes go to View only, unlike the library's indicator, which also reads
     * its own styleable attributes (colors, line and gap widths, stroke width, centering); here
     * the sizes stay fixed and the colors change only through the two setters.
     */
    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        _lineWidth = 12 * density;
        _gapWidth = 4 * density;
        float strokeWidth = 2 * density;
        _paintUnselected.setStrokeWidth(strokeWidth);
        _paintUnselected.setColor(0xFFBBBBBB);
        _paintSelected.setStrokeWidth(strokeWidth);
        _paintSelected.setColor(0xFF33B5E5);
    }

    public void setSelectedColor(int selectedColor) {
        _paintSelected.setColor(selectedColor);
        invalidate();
    }

    public void setUnselectedColor(int unselectedColor) {
        _paintUnselected.setColor(unselectedColor);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view) {
        // The library throws IllegalStateException for a pager without an adapter; this accepts
        // one and draws nothing until its adapter has pages.
        if (_viewPager != null) {
            _viewPager.removeOnPageChangeListener(this);
        }
        _viewPager = view;
        _viewPager.addOnPageChangeListener(this);
        _currentPage = _viewPager.getCurrentItem();
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        _listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (_listener != null) {
            _listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        _currentPage = position;
        invalidate();
        if (_listener != null) {
            _listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (_listener != null) {
            _listener.onPageScrollStateChanged(state);
        }
    }

    /**
     * The width comes from the parent's measure spec; the library's indicator, when the width is
     * not exact, measures the lines' total width plus padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) Math.ceil(_paintSelected.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PagerAdapter adapter = _viewPager != null ? _viewPager.getAdapter() : null;
        int count = adapter != null ? adapter.getCount() : 0;
        if (count == 0) {
            return;
        }

        float totalWidth = count * _lineWidth + (count - 1) * _gapWidth;
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        float x = getPaddingLeft() + (available - totalWidth) / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawLine(x, y, x + _lineWidth, y, i == _currentPage ? _paintSelected : _paintUnselected);
            x += _lineWidth + _gapWidth;
        }
    }
}
