package com.ui;

import androidx.viewpager.widget.ViewPager;

/**
 * Page indicator bound to a ViewPager. It receives page-change events itself and can pass them on
 * to a listener set by the caller.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /**
     * Binds the indicator to the given ViewPager.
     */
    public void setViewPager(ViewPager view);

    /**
     * Binds the indicator to the given ViewPager, starting at the given page.
     */
    public void setViewPager(ViewPager view, int initialPosition);

    /**
     * Sets the current page.
     */
    public void setCurrentItem(int item);

    /**
     * Sets a listener for page change events.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Notifies the indicator that the page data has changed.
     */
    public void notifyDataSetChanged();

}
