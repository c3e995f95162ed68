/*
 * A ScrollView whose scrolling can be switched off with setScroll; scrolling is on by default.
 */
package com.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
    private boolean scrollEnabled = true;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // When disabled, both methods return false: touches are neither intercepted from children
        // nor consumed here, so the scroll position stays put.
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

    public void setScroll(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }
}
