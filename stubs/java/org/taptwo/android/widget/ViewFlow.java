package org.taptwo.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Stand-in for the view-flow library's horizontal pager: shows one page of its adapter at a time,
 * a swipe to the left or right turns the page, a swipe past the last page tells the reach-end
 * listener. Its indicator follows the page.
 */
public class ViewFlow extends FrameLayout {
	private Adapter adapter;
	private e reachEndListener;
	private CircleFlowIndicator indicator;
	private int current;
	private float downX;

	public ViewFlow(Context context) {
		super(context);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		showPage(0);
	}

	public void setReachEndListener(e listener) {
		reachEndListener = listener;
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		this.indicator = indicator;
		indicator.setPage(current, adapter == null ? 0 : adapter.getCount());
	}

	public int getSelectedItemPosition() {
		return current;
	}

	/** Turns to the next page, or tells the listener when the last page is showing. */
	public void showNext() {
		if (adapter == null) {
			return;
		}
		if (current + 1 < adapter.getCount()) {
			showPage(current + 1);
		} else if (reachEndListener != null) {
			reachEndListener.a();
		}
	}

	public void showPrevious() {
		if (current > 0) {
			showPage(current - 1);
		}
	}

	private void showPage(int page) {
		current = page;
		removeAllViews();
		if (adapter != null && page < adapter.getCount()) {
			addView(adapter.getView(page, null, this));
		}
		if (indicator != null) {
			indicator.setPage(current, adapter == null ? 0 : adapter.getCount());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		}
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > 24;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX;
			if (dx < -getWidth() / 4f) {
				showNext();
			} else if (dx > getWidth() / 4f) {
				showPrevious();
			}
			return true;
		default:
			return true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		showPage(current);
	}
}
