/*
 * Pages between FrameView items and lets the selected one be zoomed and panned when it reports
 * itself zoomable. Touches pass through a two-finger pinch listener, a GestureDetector for taps,
 * and Gallery's scroll and fling handling as overridden here. A drag or fling pans an image that
 * is larger than its view, and the gallery pages only when the image can move no further. Lifting
 * the finger starts a loop on handler that applies fling momentum and springs the image back to
 * its edges or center. A double tap starts a second loop that steps the scale. The loops share
 * moveSpeedX, moveSpeedY, autoMove and autoZoom, and zeroing a flag ends its loop.
 */
package com.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.melrolin.MotionEventHelper;
import com.tools.WeakHandler;

public class FrameGallery extends Gallery implements Handler.Callback {
	private GestureDetector gestureScanner;
	/**
	 * Nonzero while the spring-back loop runs. It is cleared when the image settles, or by a new
	 * touch, a pinch or a zoom.
	 */
	private int autoMove;
	/**
	 * Pointer count of the latest touch event. onScroll and onFling read it to ignore gestures
	 * made during a pinch.
	 */
	private int pointerCount;
	private static final int KMessageAutoMove = 100, KMessageAutoZoom = 101;
	private Handler handler;
	/**
	 * Fling momentum in pixels per step, which imageAutoMove decays.
	 */
	private float moveSpeedX, moveSpeedY;
	/**
	 * Direction of the running double-tap zoom: 1 zooms in, -1 zooms out, 0 is idle.
	 */
	private int autoZoom;
	/**
	 * maxMoveError is in pixels and maxZoomError in scale units; a motion below them counts as
	 * done.
	 */
	private static final float maxMoveError = 1.0f, maxZoomError = 0.01f;
	/**
	 * Times of the latest ACTION_MOVE and ACTION_UP, compared in onFling.
	 */
	private long lastMoveTime = 0, lastUpTime = 0;

	private void logv(String message) {
	}

	public FrameGallery(Context context) {
		super(context);
		init();
	}

	public FrameGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FrameGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// A zero duration makes page changes immediate.
		setAnimationDuration(0);
		gestureScanner = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				pointerCount = MotionEventHelper.getPointerCount(e);
				if (pointerCount < 2) {
					FrameView frameView = getSelectFrameView();
					if (frameView != null && frameView.getZoomable()) {
						// A double tap made while a zoom is running is ignored.
						if (autoZoom == 0) {
							float s = frameView.getScale();
							float maxS = frameView.getMaxScale();
							// Zooms in unless the scale is already within 0.01 of the max scale,
							// in which case it zooms back out.
							if (Math.abs(maxS - s) > maxZoomError) {
								autoZoom = 1;
							} else {
								autoZoom = -1;
							}
							moveSpeedY = moveSpeedX = autoMove = 0;
							handler.sendEmptyMessage(KMessageAutoZoom);
						}
					}
				}
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				OnItemClickListener listener = getOnItemClickListener();
				if (listener != null) {
					View v = getSelectedView();
					int position = getSelectedItemPosition();
					long id = Long.MIN_VALUE;
					listener.onItemClick(FrameGallery.this, v, position, id);
				}
				return true;
			}
		});
		setOnTouchListener(new OnTouchListener() {
			float baseValue;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				pointerCount = MotionEventHelper.getPointerCount(event);
				FrameView frameView = getSelectFrameView();
				if (frameView != null) {
					if (frameView.getZoomable()) {
						// ACTION_DOWN stops any momentum and clears the pinch baseline.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							moveSpeedY = moveSpeedX = autoMove = 0;
							baseValue = 0;
						} else if (event.getAction() == MotionEvent.ACTION_MOVE
								&& pointerCount == 2) {
							moveSpeedY = moveSpeedX = autoMove = 0;
							float x = MotionEventHelper.getX(event, 0)
									- MotionEventHelper.getX(event, 1);
							float y = MotionEventHelper.getY(event, 0)
									- MotionEventHelper.getY(event, 1);
							float value = FloatMath.sqrt(x * x + y * y);
							// The first two-finger move only records the distance. Later moves
							// zoom by the ratio to the previous event, centered on the midpoint of
							// the two pointers: going from 100 to 110 pixels gives scale 1.1.
							if (baseValue == 0) {
								baseValue = value;
							} else {
								float scale = value / baseValue;
								baseValue = value;
								frameView.imageZoom(x / 2
										+ MotionEventHelper.getX(event, 1), y
										/ 2 + MotionEventHelper.getY(event, 1),
										scale, scale);
							}
						} else {
							// Any other action, such as a pointer going up, resets the baseline so
							// the next pinch starts fresh.
							baseValue = 0;
						}
					} else {
						moveSpeedY = moveSpeedX = autoMove = 0;
					}
				}
				// Returns false so the Gallery still processes the event.
				return false;
			}
		});
		handler = new WeakHandler(this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Each case re-posts itself while its flag stays nonzero, which gives a step every 30 ms
		// for moving and every 10 ms for zooming.
		switch (msg.what) {
		case KMessageAutoMove:
			if (autoMove != 0) {
				imageAutoMove();
				handler.sendEmptyMessageDelayed(KMessageAutoMove, 30);
			}
			break;
		case KMessageAutoZoom:
			if (autoZoom != 0) {
				// Clearing autoMove stops the move loop at its next message while the zoom runs.
				autoMove = 0;
				imageAutoZoom(autoZoom);
				handler.sendEmptyMessageDelayed(KMessageAutoZoom, 10);
			}
			break;
		}
		return true;
	}

	/**
	 * A horizontal drag longer than min(width, height) / 12 pixels, capped at 40, counts as a page
	 * turn; a 300 pixel high gallery needs 25. The method returns 1 for a drag to the right, -1
	 * for a drag to the left and 0 otherwise.
	 */
	private int isScrolling(MotionEvent e1, MotionEvent e2) {
		int span = Math.min(getWidth(), getHeight()) / 12;
		if (span > 40) {
			span = 40;
		}
		float dX = e2.getX() - e1.getX();
		if (dX > span) {
			return 1;
		} else if (dX < -span) {
			return -1;
		} else {
			return 0;
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// If the finger rested more than 100 ms after its last move before lifting, the fling is
		// swallowed.
		if (lastUpTime > lastMoveTime + 100) {
			return true;
		}
		FrameView frameView = getSelectFrameView();
		if (frameView != null && frameView.getZoomable()) {
			Rect rect = frameView.getImageRect();
			logv(String.format("Rect = (%d, %d, %d, %d)", rect.left, rect.top,
					rect.right, rect.bottom));
			int w = frameView.getWidth();
			int h = frameView.getHeight();
			if ((rect.width() > w || rect.height() > h) && pointerCount < 2) {
				// Speed grows as the absolute velocity to the power 0.6, with the sign kept: 1000
				// px/s gives about 63 pixels per step.
				moveSpeedX = (float) Math.pow(Math.abs(velocityX), 0.6f);
				if (velocityX < 0) {
					moveSpeedX = -moveSpeedX;
				}
				moveSpeedY = (float) Math.pow(Math.abs(velocityY), 0.6f);
				if (velocityY < 0) {
					moveSpeedY = -moveSpeedY;
				}
				// scale fling speed relative to an 800x600 frame
				float mul = FloatMath.sqrt(1.0f * w * h / (800 * 600));

				// A 400 by 300 view gives mul = sqrt(120000 / 480000) = 0.5, which halves the
				// speed.
				moveSpeedX *= mul;
				moveSpeedY *= mul;
				return true;
			} else {
				// When the image fits, the fling is treated as a page turn in the drag direction.
				return onFling(e1, e2);
			}
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2) {
		int direction = isScrolling(e1, e2);
		if (direction > 0) {
			// A drag to the right shows the previous item and a drag to the left the next one,
			// through Gallery's key handling.
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		} else if (direction < 0) {
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// During a pinch the scroll is consumed, so the image neither pans nor pages.
		if (pointerCount > 1) {
			return true;
		}
		FrameView frameView = getSelectFrameView();
		if (frameView != null && frameView.getZoomable()) {
			Rect rect = frameView.getImageRect();
			logv(String.format("Rect = (%d, %d, %d, %d)", rect.left, rect.top,
					rect.right, rect.bottom));
			int w = frameView.getWidth();
			int h = frameView.getHeight();
			if (rect.width() > w || rect.height() > h) {
				if (pointerCount < 2) {
					// A positive distanceX means the finger moved left. The image moves left by at
					// most rect.right - w + 1, which brings its right edge just inside the view,
					// so the next drag falls through to Gallery and pages.
					if (distanceX > 0) {
						if (rect.right > w) {
							float xMove = -Math.min(rect.right - w + 1,
									distanceX);
							float yMove = -distanceY;
							frameView.imageMove(xMove, yMove);
						} else if (Math.abs(distanceX) < Math.abs(distanceY)
								&& (rect.bottom > h || rect.top < 0)) {// 仅Y方向有移动
							frameView.imageMove(0, -distanceY);
						} else {
							return super.onScroll(e1, e2, distanceX, distanceY);
						}
					} else if (distanceX < 0) {
						if (rect.left < 0) {
							// This is the mirror case: the image moves right by at most 1 -
							// rect.left, so its left edge ends just inside the view.
							float xMove = -Math.max(rect.left - 1, distanceX);
							float yMove = -distanceY;
							frameView.imageMove(xMove, yMove);
						} else if (Math.abs(distanceX) < Math.abs(distanceY)
								&& (rect.bottom > h || rect.top < 0)) {// 仅Y方向有移动
							frameView.imageMove(0, -distanceY);
						} else {
							return super.onScroll(e1, e2, distanceX, distanceY);
						}
					} else {
						// A purely vertical drag pans the image only vertically.
						frameView.imageMove(0, -distanceY);
					}
				}
			} else {
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
		} else {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
		// Returns false after the image has been panned here.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so taps are found alongside Gallery's own handling.
		gestureScanner.onTouchEvent(event);
		FrameView frameView;
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			lastMoveTime = System.currentTimeMillis();
			break;
		case MotionEvent.ACTION_UP:
			lastUpTime = System.currentTimeMillis();
			frameView = getSelectFrameView();
			if (frameView != null && frameView.getZoomable()) {
				logv("MotionEvent.ACTION_UP");
				// The 30 ms delay lets onFling, which runs inside super.onTouchEvent below, set
				// the momentum before the loop's first step.
				autoMove = 1;
				handler.sendEmptyMessageDelayed(KMessageAutoMove, 30);
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	private void imageAutoZoom(int autoZoom) {
		FrameView frameView = getSelectFrameView();
		boolean animating = false;
		if (frameView != null) {
			float s = frameView.getScale();
			float maxS = frameView.getMaxScale();
			float minS = frameView.getMinScale();
			// Each step changes the scale by a quarter of its current value, then clamps it to the
			// min and max scale. Going in, 1.0 becomes 1.25; going out, it becomes 0.75.
			s += autoZoom * s / 4.0f;
			if (s < minS) {
				s = minS;
			} else if (s > maxS) {
				s = maxS;
			}
			float d = s / frameView.getScale();
			int w = frameView.getWidth();
			int h = frameView.getHeight();
			Rect rect = frameView.getImageRect();
			// These are the offsets of the image center from the view center. Each step moves half
			// of the offset, or all of it once it is within one pixel.
			float x_offset = w / 2 - rect.centerX();
			float y_offset = h / 2 - rect.centerY();
			// 图片的中心点移动到指定坐标
			float imgWidth = d * rect.width();
			float imgHeight = d * rect.height();
			float distanceX, distanceY;
			if (Math.abs(x_offset) > maxMoveError
					|| Math.abs(y_offset) > maxMoveError) {
				distanceX = x_offset * 0.5f;
				distanceY = y_offset * 0.5f;
			} else {
				distanceX = x_offset;
				distanceY = y_offset;
			}
			distanceX = Math.round(distanceX);
			distanceY = Math.round(distanceY);
			imgWidth = Math.round(imgWidth);
			imgHeight = Math.round(imgHeight);
			// The loop ends once the rounded move and the size change are both within one pixel.
			// That happens at a scale limit with the image centered.
			if (Math.abs(distanceX) > maxMoveError
					|| Math.abs(distanceY) > maxMoveError
					|| Math.abs(imgWidth - rect.width()) > maxMoveError
					|| Math.abs(imgHeight - rect.height()) > maxMoveError) {
				frameView.imageMove(distanceX, distanceY,
						imgWidth, imgHeight);
				animating = true;
			}
		}
		// With autoZoom cleared, handleMessage posts no further step. When no FrameView is
		// selected, the zoom also ends here.
		if (!animating) {
			this.autoZoom = 0;
		}
	}

	private void imageAutoMove() {
		boolean animating = false;
		float distanceX = 0, distanceY = 0;
		FrameView frameView = getSelectFrameView();
		if (frameView != null) {
			int w = frameView.getWidth();
			int h = frameView.getHeight();
			Rect rect = frameView.getImageRect();
			if (rect.width() > w && rect.height() > h) {
				// Math.max picks the smaller shift. For w 100, left 20 and right 150, the move is
				// max(-20, -50) = -20, which aligns the left edge without exposing the right.
				if (rect.left > 0 && rect.right > w) {// 左侧是空白，回弹至左边界
					distanceX = Math.max(-rect.left, w - rect.right);
				} else if (rect.right < w && rect.left < 0) {// 右侧是空白，回弹至右边界
					distanceX = Math.min(-rect.left, w - rect.right);
				}
				if (rect.top > 0 && rect.bottom > h) {// 上方是空白，回弹至上边界
					distanceY = Math.max(-rect.top, h - rect.bottom);
				} else if (rect.bottom < h && rect.top < 0) {// 下方是空白，回弹至下边界
					distanceY = Math.min(-rect.top, h - rect.bottom);
				}
			} else if (rect.width() > w) {
				if (rect.left > 0 && rect.right > w) {// 左侧是空白，回弹至最左边
					distanceX = Math.max(-rect.left, w - rect.right);
				} else if (rect.right < w && rect.left < 0) {// 右侧是空白，回弹至右边界
					distanceX = Math.min(-rect.left, w - rect.right);
				}
				// The height fits, so the image is centered vertically.
				distanceY = h / 2 - (rect.bottom + rect.top) / 2;
			} else if (rect.height() > h) {
				if (rect.top > 0 && rect.bottom > h) {// 上方是空白，回弹至上边界
					distanceY = Math.max(-rect.top, h - rect.bottom);
				} else if (rect.bottom < h && rect.top < 0) {// 下方是空白，回弹至下边界
					distanceY = Math.min(-rect.top, h - rect.bottom);
				}
				// The width fits, so the image is centered horizontally.
				distanceX = w / 2 - (rect.right + rect.left) / 2;
			} else {
				// The image fits both ways, so it is centered on both axes.
				distanceX = w / 2 - (rect.right + rect.left) / 2;
				distanceY = h / 2 - (rect.bottom + rect.top) / 2;
			}
			float moveX, moveY;
			// While the image is out of place, each step applies half of the remaining correction
			// and halves the momentum, so the image eases in.
			if (Math.abs(distanceX) > maxMoveError) {
				moveSpeedX *= 0.5f;
				moveX = distanceX * 0.5f;
			} else {
				moveX = distanceX;
			}
			if (Math.abs(distanceY) > maxMoveError) {
				moveSpeedY *= 0.5f;
				moveY = distanceY * 0.5f;
			} else {
				moveY = distanceY;
			}
			// Momentum above 4 pixels loses 4 per step, and smaller momentum halves. A speed of 10
			// goes 10, 6, 2, 1, then stops counting.
			if (Math.abs(moveSpeedX) > maxMoveError) {
				moveX += moveSpeedX;
				if (moveSpeedX > 4.0f) {
					moveSpeedX -= 4.0f;
				} else if (moveSpeedX < -4.0f) {
					moveSpeedX += 4.0f;
				} else {
					moveSpeedX *= 0.5f;
				}
			}
			if (Math.abs(moveSpeedY) > maxMoveError) {
				moveY += moveSpeedY;
				if (moveSpeedY > 4.0f) {
					moveSpeedY -= 4.0f;
				} else if (moveSpeedY < -4.0f) {
					moveSpeedY += 4.0f;
				} else {
					moveSpeedY *= 0.5f;
				}
			}
			frameView.imageMove(moveX, moveY);
			if (Math.abs(distanceX) > maxMoveError
					|| Math.abs(distanceY) > maxMoveError
					|| Math.abs(moveSpeedX) > maxMoveError
					|| Math.abs(moveSpeedY) > maxMoveError) {
				animating = true;
			}
		}
		// Once settled, the flag and speeds are zeroed so the next touch starts from rest.
		if (!animating) {
			this.autoMove = 0;
			moveSpeedY = moveSpeedX = 0;
		}
	}

	/**
	 * Returns null when nothing is selected or the selected view is not a FrameView, and every
	 * caller checks for that.
	 */
	private FrameView getSelectFrameView() {
		View v = getSelectedView();
		FrameView frameView = null;
		if (v instanceof FrameView) {
			frameView = (FrameView) v;
		}
		return frameView;
	}
}
