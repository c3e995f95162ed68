/*
 * Base for the touch-driven shape overlays. It holds the view size, the last saved ShapeState and
 * the touch anchors, turns touch events into the subclass's dragBy and scaleBy calls, and calls
 * commit when a gesture ends. commit takes the state from computeState, hands it to the listener
 * and stores it. setSize either reapplies that stored state or calls reset, so the shape survives
 * layout changes. Subclasses provide the geometry through applyState, reset, computeState and
 * draw.
 */
package milero.activity.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import app.util.MotionEventCompat;

public abstract class ShapeOverlay {
	private ShapeState state;
	protected OnStateChangeListener listener;
	private float touchX, touchY;
	private float secondTouchX, secondTouchY;
	private boolean multiTouch;
	private View view;
	/**
	 * Set by the subclass constructor. When true, commit skips the fade, and setSize applies the
	 * stored state only on its first call.
	 */
	private boolean fitToView = false;
	private boolean sized = false;

	protected int width, height;
	protected Paint paint;

	public interface OnStateChangeListener {
		void onStateChanged(ShapeState state);
	}

	public ShapeOverlay(boolean fitToView) {
		super();
		paint = new Paint();
		paint.setColor(0xDDDDDDDD);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);
		this.fitToView = fitToView;
	}

	public abstract void draw(Canvas canvas);

	public void setView(View view	) {
		this.view = view;
	}
	
	/**
	 * Only stored here; it takes effect at the next setSize.
	 */
	public void setState(ShapeState state) {
		this.state = state;
	}

	abstract void applyState(ShapeState state);

	protected void commit() {
		// Without fitToView, the view fades out over two seconds after a commit. setFillAfter
		// keeps it faded until the next ACTION_DOWN clears the animation.
		if (view != null && view.getVisibility() == View.VISIBLE && !fitToView) {
			Animation fade = new AlphaAnimation(1,0);
			fade.setDuration(2000);
			fade.setFillAfter(true);
			view.startAnimation(fade);
		}

		ShapeState state = computeState();

		if (listener != null && state != null) {
			listener.onStateChanged(state);
		}

		if (state == null || !state.equals(this.state)) {
			this.state = state;
		}
	}

	protected void invalidateView() {
		if (view != null) {
			view.invalidate();
		}
	}

	protected void cancelAnimation() {
		if (view != null) {
			view.clearAnimation();
		}
	}

	abstract boolean dragBy(float x1, float y1, float x2, float y2);

	abstract boolean scaleBy(float x1, float y1, float x2, float y2, float x3,
			float y3, float x4, float y4);

	public void setListener(OnStateChangeListener listener) {
		this.listener = listener;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;

		// With fitToView, a known state is applied on the first size only. Later resizes keep the
		// current geometry.
		if (fitToView) {
			if (state == null) {
				reset();
			} else if (!sized) {
				applyState(state);
			}
		} else {
			if (state == null) {
				reset();
			} else {
				applyState(state);
			}
		}
		sized = true;

		commit();
	}

	public abstract ShapeState computeState();

	abstract void reset();

	public final boolean onTouchEvent(MotionEvent e) {
		int action = e.getAction();

		switch (action & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			cancelAnimation();
			touchX = e.getX();
			touchY = e.getY();
			break;

		case MotionEvent.ACTION_MOVE: {
			int pointerCount = MotionEventCompat.getPointerCount(e);

			// Once a second finger has gone down, multiTouch stays set until ACTION_UP. A finger
			// left on its own after a pinch therefore neither drags nor scales.
			if (multiTouch || pointerCount != 1) {
				if (pointerCount == 2) {
					float x1 = MotionEventCompat.getX(e, 0);
					float y1 = MotionEventCompat.getY(e, 0);
					float x2 = MotionEventCompat.getX(e, 1);
					float y2 = MotionEventCompat.getY(e, 1);

					// Anchors move only when the subclass accepts the step, so moves below its
					// threshold add up.
					if (scaleBy(touchX, touchY, x1, y1, secondTouchX,
							secondTouchY, x2, y2)) {
						touchX = x1;
						touchY = y1;
						secondTouchX = x2;
						secondTouchY = y2;
					}
				}
			} else {
				float x = e.getX(), y = e.getY();
				if (dragBy(touchX, touchY, x, y)) {
					touchX = x;
					touchY = y;
				}
			}
			break;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			multiTouch = false;
			// Commits once the gesture is down to at most one pointer.
			if (MotionEventCompat.getPointerCount(e) <= 1)
				commit();
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			multiTouch = true;
			// The pointer index is read from the action bits; only indexes 0 and 1 refresh an
			// anchor.
			int p = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

			if (p == 1) {
				secondTouchX = MotionEventCompat.getX(e, p);
				secondTouchY = MotionEventCompat.getY(e, p);
			} else if (p == 0) {
				touchX = MotionEventCompat.getX(e, p);
				touchY = MotionEventCompat.getY(e, p);
			}
			onSecondPointerDown();
			break;

		case MotionEvent.ACTION_POINTER_UP:
			onPointerUp();
			// During ACTION_POINTER_UP the count still includes the pointer being lifted, so with
			// two fingers the commit waits for the final ACTION_UP.
			if (MotionEventCompat.getPointerCount(e) <= 1)
				commit();
			break;
		}

		// Every event is reported as consumed.
		return true;
	}

	protected void onPointerUp() {
	}

	protected void onSecondPointerDown() {
	}
	
	public void onOrientationChanged(int orientation,
			int rotation, int lastOrientation) {
	}
}
