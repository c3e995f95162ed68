package com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: the track runs from the bottom (0) to the top (max). Its listener
 * gets the same three callbacks as SeekBar's, typed with this view.
 */
public class VerticalSeekBar extends SeekBar {
	private SeekBarChangeListener listener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSeekBarChangeListener(SeekBarChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		changeProgress(progress, false);
	}

	/** As SeekBar does, the listener hears of each change, whether or not a touch made it. */
	private void changeProgress(int progress, boolean fromUser) {
		int old = getProgress();
		super.setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		if (listener != null && getProgress() != old) {
			listener.onProgressChanged(this, getProgress(), fromUser);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (listener != null) {
				listener.onStartTrackingTouch2(this);
			}
			// fall through: the touch point sets the progress at once
		case MotionEvent.ACTION_MOVE:
			setFromTouch(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setFromTouch(event);
			if (listener != null) {
				listener.onStopTrackingTouch2(this);
			}
			break;
		}
		return true;
	}

	private void setFromTouch(MotionEvent event) {
		int h = getHeight();
		if (h <= 0) {
			return;
		}
		int progress = getMax() - (int) (getMax() * event.getY() / h);
		progress = Math.max(0, Math.min(getMax(), progress));
		changeProgress(progress, true);
	}

	public interface SeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch2(VerticalSeekBar seekBar);

		void onStopTrackingTouch2(VerticalSeekBar seekBar);
	}
}
