/*
 * Wraps a GestureDetector around one view, forwarding raw touches plus single taps, flings and
 * double taps to a Listener. The constructor installs this object as the view's touch and click
 * listener and as the detector's double-tap listener. pause and resume detach and reattach those
 * view listeners. setView and setListener swap the targets.
 */
package milero.activity.capture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class MyGestureDetector implements GestureDetector.OnGestureListener, View.OnTouchListener, View.OnClickListener, GestureDetector.OnDoubleTapListener {

	/**
	 * Callback set; the gesture callbacks pass the view currently held in the view field, not
	 * necessarily the view that produced the event.
	 */
	public interface Listener {
		public boolean onSingleTapUp(MotionEvent e, View v);

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, View v);

		public boolean onDoubleTap(MotionEvent e);

		public boolean onTouch(MotionEvent event, View v);
	}

	private View view;
	private Listener listener;
	private GestureDetector detector = new GestureDetector(this);

	public MyGestureDetector(View view, Listener listener) {
		this.listener = listener;
		this.view = view;
		this.view.setOnTouchListener(this);
		this.view.setOnClickListener(this);
		detector.setOnDoubleTapListener(this);
	}

	/**
	 * The previous view keeps this object as its listener; its touches still reach onTouch but
	 * skip the detector because v no longer equals view.
	 */
	public void setView(View v) {
		view = v;
		view.setOnTouchListener(this);
		view.setOnClickListener(this);
	}

	public void setListener(Listener l) {
		listener = l;
	}

	public void pause() {
		if (view != null) {
			view.setOnTouchListener(null);
			view.setOnClickListener(null);
		}
	}

	public void resume() {
		if (view != null) {
			view.setOnTouchListener(this);
			view.setOnClickListener(this);
		}
	}

	public void release() {
		detector = null;
		listener = null;
		listener = null;
		view = null;
	}

	/**
	 * Every touch goes to listener.onTouch first, and that return value is ignored. Only touches
	 * from the current view feed the detector, whose result decides whether the event is consumed.
	 * Other views always get true.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (listener != null) {
			listener.onTouch(event, v);
		}
		if (v == view) {
			return detector.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * onDown returns false, so detector.onTouchEvent returns false on ACTION_DOWN unless
	 * double-tap handling claims the event.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (listener != null) {
			return listener.onSingleTapUp(e, view);
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (listener != null) {
			return listener.onFling(e1, e2, velocityX, velocityY, view);
		}
		return false;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (listener != null) {
			return listener.onDoubleTap(e);
		}
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}
}
