package com.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * A SlidingDrawer that is no wider than a set right edge (setDelRight) and sets its handle in
 * from the left (setHandleMarginLeft). Its layout names the handle and content as usual.
 */
public class WrapSlidingDrawer extends SlidingDrawer {
	private int delRight;
	private int handleMarginLeft;

	public WrapSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WrapSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDelRight(int right) {
		delRight = right;
		requestLayout();
	}

	public void setHandleMarginLeft(int margin) {
		handleMarginLeft = margin;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (delRight > 0 && getMeasuredWidth() > delRight) {
			setMeasuredDimension(delRight, getMeasuredHeight());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		View handle = getHandle();
		if (handle != null && handleMarginLeft > 0) {
			handle.offsetLeftAndRight(handleMarginLeft - handle.getLeft());
		}
	}
}
