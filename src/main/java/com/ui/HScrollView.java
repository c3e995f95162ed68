package com.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HScrollView extends HorizontalScrollView {

    private OnScrollChangeListener onScrollChangeListener;

    public HScrollView(Context context) {
        super(context);
    }

    public HScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Keeps the scroll position one pixel away from both ends. Below 1 it snaps to 1; at or
        // past the maximum it snaps to range-1 when the range exceeds 1. A clamped position reaches neither super nor the
        // listener, because scrollTo comes back here with the clamped value.
        int range = computeHorizontalScrollRange() - getWidth();
        if (l < 1) {
            scrollTo(1, 0);
        } else if (l >= range && range > 1) {
            scrollTo(range - 1, 0);
        } else {
            super.onScrollChanged(l, t, oldl, oldt);
            if (onScrollChangeListener != null) {
                onScrollChangeListener.onScroll(l, t, oldl, oldt);
            }
        }
    }

    public interface OnScrollChangeListener {
        void onScroll(int x, int y, int oldX, int oldY);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
        this.onScrollChangeListener = onScrollChangeListener;
    }

}
