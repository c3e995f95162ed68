/*
 * Turns raw touch events into drag, fling and scale callbacks on one OnGestureListener. create
 * picks one of three nested detectors by platform level and stores the listener, which each
 * detector dereferences, so instances must come from create. The detectors stack: the scale
 * wrapper feeds its ScaleGestureDetector and then delegates, the pointer detector resolves the
 * active pointer index and then delegates, and the basic detector does the drag and fling work.
 * The basic detector reads coordinates through getActiveX and getActiveY, so the pointer detector
 * can switch which finger is tracked.
 */
package uk.co.senab.photoview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public abstract class VersionedGestureDetector {
	public interface OnGestureListener {
		public void onDrag(float dx, float dy);

		public void onFling(float startX, float startY, float velocityX, float velocityY);

		public void onScale(float scaleFactor, float focusX, float focusY);
	}

	/**
	 * Single-pointer drag and fling detection; lastX and lastY hold the position the next drag
	 * delta is measured from.
	 */
	private static class BasicGestureDetector extends VersionedGestureDetector {
		private boolean isDragging;
		float lastX, lastY;
		final float minFlingVelocity, touchSlop;
		private VelocityTracker velocityTracker;

		public BasicGestureDetector(Context context) {
			final ViewConfiguration configuration = ViewConfiguration
					.get(context);
			minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
			touchSlop = configuration.getScaledTouchSlop();
		}

		float getActiveX(MotionEvent ev) {
			return ev.getX();
		}

		float getActiveY(MotionEvent ev) {
			return ev.getY();
		}

		@Override
		public boolean isInProgress() {
			return false;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// The action is not masked here, so multi-touch pointer down and up events match no
			// case and only return true.
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(ev);
				lastX = getActiveX(ev);
				lastY = getActiveY(ev);
				isDragging = false;
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				final float x = getActiveX(ev);
				final float y = getActiveY(ev);
				final float dx = x - lastX, dy = y - lastY;

				// Until dragging starts, lastX and lastY stay at the down point, so the distance
				// is total travel. With a slop of 8, a move to (3,4) gives 5 and no drag, then a
				// move to (6,8) gives 10, which starts the drag with onDrag(6, 8).
				if (!isDragging) {
					// Use Pythagoras to see if drag length is larger than
					// touch slop
					isDragging = FloatMath.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
				}

				if (isDragging) {
					listener.onDrag(dx, dy);
					lastX = x;
					lastY = y;

					if (velocityTracker != null)
						velocityTracker.addMovement(ev);
				}
				break;
			}

			case MotionEvent.ACTION_CANCEL:
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;

			case MotionEvent.ACTION_UP:
				if (isDragging) {
					if (velocityTracker != null) {
						lastX = getActiveX(ev);
						lastY = getActiveY(ev);

						velocityTracker.addMovement(ev);
						// 1000 gives velocities in pixels per second, the unit of
						// minFlingVelocity.
						velocityTracker.computeCurrentVelocity(1000);

						final float vX = velocityTracker.getXVelocity(), vY = velocityTracker
								.getYVelocity();
						// Flings only if the faster axis reaches the minimum, and passes the
						// velocities negated: vX = -1200, vY = 300 becomes onFling(x, y, 1200,
						// -300).
						if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
							listener.onFling(lastX, lastY, -vX, -vY);
						}
					}
				}
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			}
			return true;
		}
	}

	/**
	 * Follows one pointer by id, so adding a finger or lifting the first one does not make the
	 * drag jump.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private static class PointerGestureDetector extends BasicGestureDetector {
		private int activePointerId = MotionEvent.INVALID_POINTER_ID;
		private int activePointerIndex = 0;

		public PointerGestureDetector(Context context) {
			super(context);
		}

		@Override
		float getActiveX(MotionEvent ev) {
			// If activePointerIndex is -1 or out of range, the indexed read can fail, and the
			// catch falls back to the event's default coordinate.
			try {
				return ev.getX(activePointerIndex);
			} catch (Exception e) {
				return ev.getX();
			}
		}

		@Override
		float getActiveY(MotionEvent ev) {
			try {
				return ev.getY(activePointerIndex);
			} catch (Exception e) {
				return ev.getY();
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				activePointerId = ev.getPointerId(0);
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				activePointerId = MotionEvent.INVALID_POINTER_ID;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int pointerId = ev.getPointerId(pointerIndex);
				if (pointerId == activePointerId) {
					// This was our active pointer going up. Choose a new
					// active pointer and adjust accordingly.
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					activePointerId = ev.getPointerId(newPointerIndex);
					lastX = ev.getX(newPointerIndex);
					lastY = ev.getY(newPointerIndex);
				}
				break;
			}

			// This must run before super.onTouchEvent, which reads coordinates through this index;
			// with no active pointer, pointer id 0 is looked up.
			activePointerIndex = ev
					.findPointerIndex(activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId
							: 0);
			return super.onTouchEvent(ev);
		}
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	private static class ScaleGestureDetectorWrapper extends
			PointerGestureDetector {

		/**
		 * Returning true from onScale makes each reported factor relative to the previous call,
		 * and onScaleBegin returning true lets the pinch start.
		 */
		private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				listener.onScale(detector.getScaleFactor(),
						detector.getFocusX(), detector.getFocusY());
				return true;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// NO-OP
			}
		};
		private final ScaleGestureDetector scaleDetector;

		public ScaleGestureDetectorWrapper(Context context) {
			super(context);
			scaleDetector = new ScaleGestureDetector(context, scaleListener);
		}

		@Override
		public boolean isInProgress() {
			return scaleDetector.isInProgress();
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// The scale detector sees every event first, and drag and fling handling still runs on
			// the same events.
			scaleDetector.onTouchEvent(ev);
			return super.onTouchEvent(ev);
		}
	}

	public static VersionedGestureDetector create(Context context,
			OnGestureListener listener) {
		final int sdkVersion = Build.VERSION.SDK_INT;
		VersionedGestureDetector detector;
		if (sdkVersion < Build.VERSION_CODES.ECLAIR) {
			detector = new BasicGestureDetector(context);
		} else if (sdkVersion < Build.VERSION_CODES.FROYO) {
			detector = new PointerGestureDetector(context);
		} else {
			detector = new ScaleGestureDetectorWrapper(context);
		}
		detector.listener = listener;
		return detector;
	}

	/**
	 * Set only by create; an instance built any other way has null here and fails on its first
	 * callback.
	 */
	OnGestureListener listener;

	public abstract boolean isInProgress();

	public abstract boolean onTouchEvent(MotionEvent ev);
}
