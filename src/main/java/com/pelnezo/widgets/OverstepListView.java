package com.pelnezo.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that reports drags past its top or bottom edge, and the finger's release, to an
 * OverstepListener. A listener that returns true takes the move from the list.
 */
public class OverstepListView extends ListView {

	public interface OverstepListener {
		/** Finger pulls down while the first row is fully shown; distance in pixels, > 0. */
		boolean onOverstepTop(int distance);

		/** Any other move; distance in pixels, < 0 when the finger goes up. */
		boolean onScroll(int distance);

		/** Finger pulls up while the last row is fully shown; distance in pixels, < 0. */
		boolean onOverstepBottom(int distance);

		/** Any other move while the last row is shown. */
		boolean onScrollBottom(int distance);

		boolean onRelease(MotionEvent ev);
	}

	private OverstepListener listener;
	private float lastY;

	public OverstepListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOverStepListener(OverstepListener listener) {
		this.listener = listener;
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	private boolean atBottom() {
		int count = getChildCount();
		return count == 0 || (getLastVisiblePosition() == getCount() - 1
				&& getChildAt(count - 1).getBottom() <= getHeight() - getListPaddingBottom());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (listener != null) {
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				int distance = (int) (ev.getY() - lastY);
				lastY = ev.getY();
				boolean handled;
				if (distance > 0 && atTop()) {
					handled = listener.onOverstepTop(distance);
				} else if (distance < 0 && atBottom() && !atTop()) {
					handled = listener.onOverstepBottom(distance);
				} else {
					handled = atBottom() ? listener.onScrollBottom(distance) | listener.onScroll(distance)
							: listener.onScroll(distance);
				}
				if (handled) {
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (listener.onRelease(ev)) {
					return true;
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
