// Stand-in for ViewPagerIndicator's com.viewpagerindicator.PageIndicator: the served build
// (fr.avianey.com.viewpagerindicator:library 2.4.1.1) is bound to the old support-v4 ViewPager, and
// XmlFeedFragment pages with androidx.viewpager.widget.ViewPager. Only what XmlFeedFragment calls.
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * A page indicator for a ViewPager. It listens to the pager's page changes and passes them on to
 * the listener set with {@link #setOnPageChangeListener}.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /**
     * Bind the indicator to a pager whose adapter gives the page count.
     */
    void setViewPager(ViewPager view);

    /**
     * Set a listener that hears the pager's page changes through the indicator.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Redraw after the pager's adapter changed its page count.
     */
    void notifyDataSetChanged();
}
