/*
 * A ViewPager whose paging by touch can be switched off with setScroll, plus an editMode flag that
 * is only stored and read back here.
 */
package com.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {

    private boolean scrollEnabled = true;
    private boolean editMode = false;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyViewPager(Context context) {
        super(context);
    }

    public boolean isEditMode() {
        return editMode;
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // When disabled, neither the intercept nor the touch handling of ViewPager runs, so swipes
        // never change the page. Both methods return false and leave the events to other views.
        if (scrollEnabled) {
            return super.onInterceptTouchEvent(e);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (scrollEnabled) {
            return super.onTouchEvent(e);
        }
        return false;
    }

    public void setEdit(boolean b) {
        this.editMode = b;
    }

    public void setScroll(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }
}
