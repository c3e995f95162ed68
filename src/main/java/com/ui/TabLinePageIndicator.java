/*
 * Draws one tab-wide bar, with the view width split by the page count, at position plus offset.
 * Both values come from its own page-change callbacks, which it also passes on to the client
 * listener. It binds through the pager's single setOnPageChangeListener slot, replacing whatever
 * listener was set there. Other code therefore sets its listener on this class.
 */
package com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A line under the tabs of a ViewPager: one page wide, it follows the pager's scroll.
 */
public class TabLinePageIndicator extends View implements PageIndicator {

    private final Paint paint = new Paint();
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int position;
    private float offset;

    public TabLinePageIndicator(Context context) {
        this(context, null);
    }

    public TabLinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    @Override
    public void setViewPager(ViewPager view) {
        viewPager = view;
        // Takes the pager's one legacy listener slot, replacing any listener set there before.
        view.setOnPageChangeListener(this);
        position = view.getCurrentItem();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Requires a bound pager, since viewPager is used without a check.
        viewPager.setCurrentItem(item);
        position = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = (viewPager == null || viewPager.getAdapter() == null) ? 0 : viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        float tabWidth = (float) getWidth() / count;
        // With width 300 and 3 pages, a tab is 100 px; position 1 with offset 0.4 puts the bar's
        // left edge at 140.
        float left = (position + offset) * tabWidth;
        canvas.drawRect(left, 0, left + tabWidth, getHeight(), paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While scrolling, position is the left-hand page and offset is the fraction moved toward
        // the next one.
        this.position = position;
        offset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        this.position = position;
        // Resetting the offset snaps the bar to the selected tab.
        offset = 0;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
