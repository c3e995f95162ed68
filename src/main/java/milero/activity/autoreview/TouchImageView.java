/*
 * Shows a bitmap through a Matrix-driven ImageView with one-finger drag, two-finger pinch zoom,
 * double-tap reset and fling. Touch events reach onTouch, which changes the shared matrix through
 * drag or zoom and then passes the event to a GestureDetector for double tap and fling.
 * imageBounds is the rectangle the image is kept inside: fitImage and zoom set it, and
 * handleTouchUp, fixTranslation, fixBounds and animateBounds compare the matrix against it. A
 * fling runs as a chain of handler messages that call fixBounds every 30 ms until the motion dies.
 * When blur is on, the bitmap is drawn shrunk over a copy of a separate background bitmap.
 */
package milero.activity.autoreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import app.util.BitmapHelper;
import com.melrolin.MotionEventHelper;
import app.handler.ActivityHandler;

/**
 * 拖动后缩放实现
 * 
 */
public class TouchImageView extends ImageView implements
		View.OnTouchListener, Handler.Callback {
	// 动画时间
	private long animDuration = 200;
	// 控件矩阵
	private Matrix matrix = new Matrix();
	// 图片在自由拉伸后所占的区域
	private RectF imageBounds = new RectF();
	// 图片适应控件大小的缩放比例
	private float scale = 1;
	// 显示图片用的高、宽
	private int fallbackHeight = Integer.MIN_VALUE, fallbackWidth = Integer.MIN_VALUE;
	// 图片Bitmap
	private Bitmap bitmap;
	// 未模糊的原图
	private Bitmap sourceBitmap;

	private int imageWidth, imageHeight;
	// 是否模糊化
	private boolean isBlur = false;
	// 是否做动画
	private boolean isAnimation = false;
	// 模糊图片
	private Bitmap blurSource;
	// 模糊度
	private int blurLevel;
	// 是否缩略图
	private boolean isThumb = false;

	/**
	 * Delivers the fling loop's messages to handleMessage; only message 0 is used.
	 */
	private Handler handler = new ActivityHandler(this);

	private GestureDetector gestureDetector = new GestureDetector(getContext(),
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {

					// Returning true from onDown lets the detector receive the rest of the
					// gesture, which double tap and fling need.
					return true;
				}

				// 处理双击
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					touchMode = NONE;
					// The state is captured before and after fitImage so animateZoom can start
					// from the old scale and end at the fitted one.
					MatrixState current = new MatrixState(matrix);
					fitImage();
					MatrixState later = new MatrixState(matrix);
					animateZoom(current, later);
					return true;
				}

				// 处理惯性滑动
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					if (Math.abs(velocityX) > 500
							|| Math.abs(velocityY) > 500)
						isFlinging = true;

					// Each velocity is compressed by a power of 0.6 and keeps its sign; 1000 px/s
					// becomes about 63 px per step.
					flingVelocityX = (float) Math.pow(Math.abs(velocityX), 0.6f);
					if (velocityX < 0)
						flingVelocityX = -flingVelocityX;

					flingVelocityY = (float) Math.pow(Math.abs(velocityY), 0.6f);
					if (velocityY < 0)
						flingVelocityY = -flingVelocityY;

					// Scales the step by the view size against 800x600: a 1600x1200 view gives
					// sqrt(4) = 2, so the 63 above becomes about 126.
					float scale = (float) Math.sqrt(1.0f * getViewWidth()
							* getViewHeight() / (800 * 600));
					flingVelocityX = flingVelocityX * scale;
					flingVelocityY = flingVelocityY * scale;
					return true;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					return true;
				}
			});

	public TouchImageView(Context context, AttributeSet attr) {
		super(context, attr);
		setOnTouchListener(this);
	}

	/**
	 * Uses fallbackHeight only when the view has no size yet and a fallback has been set;
	 * otherwise the measured height is returned as is.
	 */
	private int getViewHeight() {
		int height = super.getHeight();
		if (height <= 0 && fallbackHeight != Integer.MIN_VALUE)
			height = fallbackHeight;
		return height;
	}

	private int getViewWidth() {
		int width = super.getWidth();
		if (width <= 0 && fallbackWidth != Integer.MIN_VALUE)
			width = fallbackWidth;
		return width;
	}

	// 处理惯性滑动
	@Override
	public boolean handleMessage(Message msg) {
		// Each tick runs one fixBounds step and schedules the next; the loop ends once fixBounds
		// clears isFlinging.
		if (isFlinging) {
			fixBounds();
			handler.sendEmptyMessageDelayed(0, 30);
		}
		return true;
	}

	class MatrixState {
		private float[] matrixValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		public float scaleX, scaleY, transX, transY;

		public MatrixState(Matrix m) {
			// Index 2 and 5 hold the translation and index 0 and 4 the scale; when a scale entry
			// is 0, the skew entry 1 or 3 stands in for it.
			m.getValues(matrixValues);
			transX = matrixValues[2];
			transY = matrixValues[5];
			scaleX = matrixValues[0];
			scaleY = matrixValues[4];
			if (scaleX == 0) {
				scaleX = matrixValues[1];
			}
			if (scaleY == 0) {
				scaleY = matrixValues[3];
			}
		}

		/**
		 * True when the image's left or top edge lies before the bounds or its scaled right or
		 * bottom edge lies past them.
		 */
		public boolean isOutside(int width, int height, RectF bounds) {
			return transX < bounds.left || transY < bounds.top
					|| transX + scaleX * width > bounds.right
					|| transY + scaleY * height > bounds.bottom;
		}

		@Override
		public String toString() {
			return scaleX + "," + scaleY + " / " + transX + "," + transY;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		// Each size change resets the matrix to the fitted layout, which discards any zoom or pan.
		fitImage();
	}

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int touchMode = NONE;

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// ACTION_MASK strips the pointer index, so second-finger events match ACTION_POINTER_DOWN
		// and ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops a running fling: handleMessage stops rescheduling once isFlinging
			// is false.
			isFlinging = false;
			touchMode = DRAG;
			lastPoint.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == DRAG) {
				drag(event);
			} else if (touchMode == ZOOM) {
				zoom(event);
			}
			break;
		case MotionEvent.ACTION_UP:
			handleTouchUp(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 较慢恢复
			MatrixState current = new MatrixState(matrix);
			// After a pinch, a scale below 1 snaps back to the fitted matrix, and the animation
			// eases the image from its pinched size.
			if (current.scaleX < 1) {
				fitImage();
				MatrixState later = new MatrixState(matrix);
				animateZoomBack(current, later);
			}
			touchMode = NONE;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			midPoint(midPoint, event);
			oldDistance = MotionEventHelper.getDistance(event);
			touchMode = ZOOM;
			break;
		}

		// The matrix is applied after every event, so drag and zoom only need to change the
		// matrix.
		setImageMatrix(matrix);
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// The unblurred input is kept so setBlur can blur it again later.
		sourceBitmap = bm;
		if (bm != null && !bm.isRecycled()) {
			if (isBlur) {
				bm = applyBlur(bm);
			}
			// A thumbnail is laid out by FIT_CENTER and skips fitImage, so the matrix is not reset
			// for it.
			if (!isThumb) {
				setScaleType(ScaleType.MATRIX);
				imageWidth = bm.getWidth();
				imageHeight = bm.getHeight();
				fitImage();
			} else {
				setScaleType(ScaleType.FIT_CENTER);
				imageWidth = bm.getWidth();
				imageHeight = bm.getHeight();
			}
		}
		super.setImageBitmap(bm);
		// The previous bitmap is recycled unless it is the same object, so callers must not reuse
		// a bitmap once it has been replaced.
		if (this.bitmap != bm) {
			BitmapHelper.recycleBitmap(bitmap);
		}
		bitmap = bm;
		// The thumbnail flag lasts for one call only; setThumb sets it just before delegating
		// here.
		isThumb = false;
	}

	public void setThumb(Bitmap bm) {
		isThumb = true;
		setImageBitmap(bm);
	}

	public void setmIsAnimation(boolean animation) {
		this.isAnimation = animation;
	}

	public void setmIsBlur(boolean blur) {
		this.isBlur = blur;

		// Turning blur on or off drops the current background, so applyBlur returns the plain
		// image until setBlur supplies a new one.
		if (blurSource != null) {
			blurSource.recycle();
			blurSource = null;
		}
	}

	private float oldDistance = 1f;

	private void zoom(MotionEvent event) {

		MatrixState current = new MatrixState(matrix);
		float newDist = MotionEventHelper.getDistance(event);
		// Ratio of the current finger spread to the last one; 100 px growing to 150 px gives 1.5.
		float scale = newDist / oldDistance;
		// Zoom is held between 0.3 and 6 on the X scale; further pinching past a limit is ignored.
		if ((current.scaleX > 6 && scale > 1)
				|| (current.scaleX < 0.3f && scale < 1)) {
			return;
		}
		// For example, at scaleX 5 a step of 1.5 would reach 7.5, so it is cut to 6 / 5 = 1.2.
		if (current.scaleX * scale > 6) {
			scale = 6 / current.scaleX;
		} else if (current.scaleX * scale < 0.3f) {
			scale = 6 / current.scaleX;
			if (scale > 1) {
				scale = 1;
			}
		}
		// Storing the new spread makes each move event apply only the change since the previous
		// one.
		oldDistance = newDist;

		matrix.postScale(scale, scale, midPoint.x, midPoint.y);

		// Works out the allowed area after scaling. On an axis where the image is smaller than the
		// view, the gap is split evenly: a 600 px wide image in a 1000 px view gives left 200 and
		// right 800. Where it is larger, left becomes negative, e.g. -500 for a 1500 px image, and
		// right equals the scaled width.
		float freeSpaceOnLeft = getViewWidth() - current.scaleX
				* imageWidth * scale;
		float freeSpaceOnTop = getViewHeight() - current.scaleY
				* imageHeight * scale;
		float freeSpaceOnRight = imageWidth * current.scaleX
				* scale;
		float freeSpaceOnBottom = imageHeight * current.scaleY
				* scale;
		if (freeSpaceOnLeft > 0) {
			freeSpaceOnLeft /= 2;
			freeSpaceOnRight += freeSpaceOnLeft;
		}
		if (freeSpaceOnTop > 0) {
			freeSpaceOnTop /= 2;
			freeSpaceOnBottom += freeSpaceOnTop;
		}
		imageBounds.set(freeSpaceOnLeft, freeSpaceOnTop, freeSpaceOnRight,
				freeSpaceOnBottom);
	}

	private void fitImage() {
		matrix.reset();
		float scaleX = 1;
		float scaleY = 1;
		// An image 2000x1000 in a 1000x1000 view gives scaleX 0.5 and scaleY 1, so it is shown at
		// 0.5.
		if (imageWidth > getViewWidth()) {
			scaleX = getViewWidth() * 1.0f / imageWidth;
		}
		if (imageHeight > getViewHeight()) {
			scaleY = 1.0f * getViewHeight() / imageHeight;
		}
		// 取两个方向中较小的缩放比例
		scale = scaleX < scaleY ? scaleX : scaleY;
		float transX = 0;
		float transY = 0;
		// Centres the scaled image: with the numbers above, transX is 0 and transY is (1000 - 500)
		// / 2 = 250, giving bounds (0, 250, 1000, 750).
		transX = (getViewWidth() - imageWidth * scale) / 2;
		transY = (getViewHeight() - imageHeight * scale) / 2;
		if (transX < 0)
			transX = 0;
		if (transY < 0) {
			transY = 0;

		}
		matrix.postScale(scale, scale);
		matrix.postTranslate(transX, transY);
		setImageMatrix(matrix);
		imageBounds.set(transX, transY, transX + imageWidth * scale,
				transY + imageHeight * scale);

	}

	private PointF lastPoint = new PointF();
	private PointF midPoint = new PointF();

	// 手指抬起后动作
	private void handleTouchUp(MotionEvent event) {
		// Lifting the finger after a drag either snaps back with a bounce animation when out of
		// bounds, or starts the fling loop.
		if (touchMode != ZOOM) {
			MatrixState current = new MatrixState(matrix);
			if (current.isOutside(imageWidth, imageHeight,
					imageBounds)) {
				fixTranslation();
				animateBounds(current);

			} else {
				handler.sendEmptyMessage(0);
			}
		}
	}

	public void recycle() {
		// This recycles the current bitmap through setImageBitmap. The touch listener, handler and
		// detector are then cleared, so the view must not receive touches or messages after this
		// call.
		setImageBitmap(null);
		BitmapHelper.recycleBitmap(bitmap);
		bitmap = null;
		// 释放handler
		setOnTouchListener(null);
		handler.removeMessages(0);
		handler = null;
		// 释放gestureDetector
		gestureDetector.setOnDoubleTapListener(null);
		gestureDetector = null;
		matrix = null;
		imageBounds = null;
		lastPoint = null;
		midPoint = null;
		this.clearAnimation();
	}

	private void fixTranslation() {
		MatrixState current = new MatrixState(matrix);
		// Each check reads the state from before any shift, so an image that overflows both sides
		// gets both corrections.
		if (current.transX < imageBounds.left) {
			float scaleX = imageBounds.left - current.transX;
			matrix.postTranslate(scaleX, 0);
		}
		if (current.transX + current.scaleX * imageWidth > imageBounds.right) {
			float scaleX = imageBounds.right - current.scaleX
					* imageWidth - current.transX;
			matrix.postTranslate(scaleX, 0);
		}
		if (current.transY < imageBounds.top) {
			float scaleY = imageBounds.top - current.transY;
			matrix.postTranslate(0, scaleY);
		}
		if (current.transY + current.scaleY * imageHeight > imageBounds.bottom) {
			float scaleY = imageBounds.bottom - current.scaleY
					* imageHeight - current.transY;
			matrix.postTranslate(0, scaleY);
		}
		setImageMatrix(matrix);
		getViewWidth();
	}

	private boolean isFlinging;

	private float flingVelocityX, flingVelocityY;

	// 惯性滑动时修正图片位置
	private void fixBounds() {
		// Guards against a message arriving after recycle has cleared the bounds.
		if (imageBounds == null)
			return;
		int vwidth = getViewWidth();
		int vheight = getViewHeight();
		// deltaX\deltaY记录图片需要移动到边界范围之内所移动的距离
		float deltaX = 0, deltaY = 0;
		RectF bounds = imageBounds;
		// 情况1：当图片的长宽同时 「超出」 屏幕的时候
		if (imageBounds.width() > vwidth && imageBounds.height() > vheight) {
			// 先处理水平，并且保证水平不能移出边界
			if (bounds.left > 0 && bounds.right > vwidth) {
				deltaX = Math.max(-bounds.left, vwidth - bounds.right);
			} else if (bounds.right < vwidth && bounds.left < 0) {
				deltaX = Math.min(-bounds.left, vwidth - bounds.right);
			}
			// 在处理垂直
			if (bounds.top > 0 && bounds.bottom > vheight) {
				deltaY = Math.max(-bounds.top, vheight - bounds.bottom);
			} else if (bounds.bottom < vheight && bounds.top < 0) {
				deltaY = Math.min(-bounds.top, vheight - bounds.bottom);
			}
		} // end 情况1
			// 情况2：当图片的长宽任意一个 「不超出」 屏幕时
		else {
			// 判断图片的水平部分是否超出屏幕，如果超出需要让图片不能移动出边界
			if (bounds.width() > vwidth) {
				// 和情况1处理水平是一样的
				if (bounds.left > 0 && bounds.right > vwidth) {
					deltaX = Math.max(-bounds.left, vwidth - bounds.right);
				} else if (bounds.right < vwidth && bounds.left < 0) {
					deltaX = Math.min(-bounds.left, vwidth - bounds.right);
				}
				// 垂直方向移到屏幕中间
				deltaY = vheight / 2 - (bounds.bottom + bounds.top) / 2;
			}
			// 垂直同理
			else if (bounds.height() > vheight) {
				deltaX = vwidth / 2 - (bounds.right + bounds.left) / 2;
				if (bounds.top > 0 && bounds.bottom > vheight) {
					deltaY = Math.max(-bounds.top, vheight - bounds.bottom);
				} else if (bounds.bottom < vheight && bounds.top < 0) {
					deltaY = Math.min(-bounds.top, vheight - bounds.bottom);
				}
			}
			// 长宽都在边界之内的情况
			else {
				deltaX = vwidth / 2 - (bounds.right + bounds.left) / 2;
				deltaY = vheight / 2 - (bounds.bottom + bounds.top) / 2;
			}
		}
		// end 情况2
		float moveX = deltaX, moveY = deltaY;
		// Corrections above 1 px are passed through easeOut, which limits the step to 0..1 and
		// resets the fling speed on that axis to the same range.
		if (Math.abs(deltaX) > 1) {
			flingVelocityX = easeOut(flingVelocityX);
			moveX = easeOut(deltaX);
		}
		if (Math.abs(deltaY) > 1) {
			flingVelocityY = easeOut(flingVelocityY);
			moveY = easeOut(deltaY);
		}
		// 处理惯性滑动的速度，每次移动后速度逐渐降低
		if (Math.abs(flingVelocityX) > 1) {
			moveX += flingVelocityX;
			if (flingVelocityX > 10) {
				flingVelocityX = flingVelocityX - 10;
			} else if (flingVelocityX < -10) {
				flingVelocityX = flingVelocityX + 10;
			} else {
				flingVelocityX = flingVelocityX * 0.2f;
			}
		}

		if (Math.abs(flingVelocityY) > 1) {
			moveY += flingVelocityY;
			if (flingVelocityY > 10) {
				flingVelocityY = flingVelocityY - 10;
			} else if (flingVelocityY < -10) {
				flingVelocityY = flingVelocityY + 10;
			} else {
				flingVelocityY = flingVelocityY * 0.2f;
			}

		}

		boolean hasMore = false;

		MatrixState current = new MatrixState(matrix);
		// The image is moved only while the matrix is inside the bounds. Once nothing is left to
		// move, or it is outside, the loop stops and a bounce brings it back.
		if (!current.isOutside(imageWidth, imageHeight,
				bounds)) {
			matrix.postTranslate(moveX, moveY);
			setImageMatrix(matrix);
			hasMore = Math.abs(deltaX) > 1 || Math.abs(deltaY) > 1
					|| Math.abs(flingVelocityX) > 1
					|| Math.abs(flingVelocityY) > 1;
		}

		if (!hasMore) {
			flingVelocityX = flingVelocityY = 0;
			isFlinging = false;
			MatrixState afterMove = new MatrixState(matrix);
			if (afterMove.isOutside(imageWidth,
					imageHeight, bounds)) {
				fixTranslation();
				animateBounds(afterMove);
			}
		}
	}

	public void setBlur(Bitmap src, int level) {
		// The old background is recycled unless the same bitmap is passed again; the source is
		// then run through setImageBitmap again to apply the new blur.
		if (blurSource != null && blurSource != src)
			blurSource.recycle();
		blurSource = src;
		blurLevel = level;
		setImageBitmap(sourceBitmap);
	}

	private void animateZoom(MatrixState current, MatrixState later) {
		// The pivot is the view centre expressed as a fraction of the displayed image, measured
		// from its current origin.
		float transX = getViewWidth() / 2 - current.transX;
		float transY = getViewHeight() / 2 - current.transY;
		float pivotPointX = transX
				/ (imageWidth * current.scaleX);
		float pivotPointY = transY
				/ (imageHeight * current.scaleY);

		// The animation runs from old/new scale to 1 on top of the new matrix; going from scale 2
		// to 0.5 starts at 4, so the image first appears at its old size.
		Animation animation = new ScaleAnimation(
				current.scaleX * 1 / later.scaleX, 1, current.scaleY
						* 1 / later.scaleY, 1,
				Animation.RELATIVE_TO_SELF, pivotPointX, Animation.RELATIVE_TO_SELF,
				pivotPointY);
		animation.setDuration(animDuration);
		this.clearAnimation();
		this.startAnimation(animation);
	}

	public Bitmap applyBlur(Bitmap src) {
		if (src == null) {
			return src;
		}
		if (blurSource == null || blurSource.isRecycled()) {
			return src;
		}
		Bitmap out;
		try {
			// Draws on a mutable ARGB_8888 copy so the background stays untouched; if memory runs
			// out, the unblurred source is returned.
			out = blurSource.copy(Bitmap.Config.ARGB_8888, true);
		} catch (OutOfMemoryError e) {
			return src;
		}

		if (out == null || out.isRecycled()) {
			return out;
		}
		Canvas c = new Canvas(out);
		// While animating, only the background copy is returned, without the image drawn on it.
		if (!isAnimation) {
			// 绘制图片
			int w = out.getWidth(), h = out.getHeight();
			// 获取缩边比例
			int percent = (int) (40 + blurLevel * 0.6);
			int width, height;
			// For a 1000x1000 output and an 800x400 source at 70 percent: width 700, height 400 *
			// 1000 / 800 * 70 / 100 = 350, so it is drawn at left 150 and top 325. Both branches
			// size the image from the output width w.
			if (src.getWidth() > src.getHeight()) {
				width = (w * percent) / 100;
				height = src.getHeight() * w / src.getWidth() * percent / 100;
			} else {
				height = (w * percent) / 100;
				width = src.getWidth() * w / src.getHeight() * percent / 100;

			}
			if (src != null) {

				int l = (w - width) / 2, t = (h - height) / 2;
				Matrix matrix1 = new Matrix();
				matrix1.postScale(1.0f * width / src.getWidth(), 1.0f
						* height / src.getHeight());
				matrix1.postTranslate(l, t);
				c.drawBitmap(src, matrix1, null);
			}
		}
		return out;
	}

	// 取两个触点的中点
	private void midPoint(PointF point, MotionEvent event) {
		// Averages the first two pointers; ACTION_POINTER_DOWN always has at least two.
		float x = (MotionEventHelper.getX(event, 0) + MotionEventHelper
				.getX(event, 1)) / 2;
		float y = (MotionEventHelper.getY(event, 0) + MotionEventHelper
				.getY(event, 1)) / 2;
		point.set(x, y);
	}

	private void drag(MotionEvent event) {
		// Moves by the change since the last event, then stores the new point so the offsets add
		// up.
		float transX = event.getX() - lastPoint.x;
		float transY = event.getY() - lastPoint.y;
		matrix.postTranslate(transX, transY);
		lastPoint.set(event.getX(), event.getY());
	}

	private void animateBounds(MatrixState current) {
		float transX = current.transX;
		float transY = current.transY;
		// 水平bounce
		if (transX < imageBounds.left) {
			// The offset is how far the old position overshot the bounds, e.g. -50 for transX -50
			// with left 0. fixTranslation has already moved the matrix, so the animation starts at
			// that offset and returns to 0.
			transX = transX - imageBounds.left;
		} else if (transX + current.scaleX * imageWidth > imageBounds.right) {
			transX = (transX + current.scaleX * imageWidth) - imageBounds.right;
		} else {
			transX = 0;
		}

		// 垂直bounce
		if (transY < imageBounds.top) {
			transY = transY - imageBounds.top;
		} else if (transY + current.scaleY * imageHeight > imageBounds.bottom) {
			transY = (transY + current.scaleY * imageHeight) - imageBounds.bottom;
		} else {
			transY = 0;
		}

		// The offsets are divided by the view size because RELATIVE_TO_SELF multiplies by it
		// again: -50 / 1000 becomes -50 px.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				1.0f * transX / getWidth(), Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f * transY / getHeight(),
				Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(animDuration);
		this.clearAnimation();
		this.startAnimation(animation);
	}

	private void animateZoomBack(MatrixState current, MatrixState later) {
		// Same start ratio as animateZoom, but the pivot is fixed at the view centre.
		Animation animation = new ScaleAnimation(
				current.scaleX * 1 / later.scaleX, 1, current.scaleY
						* 1 / later.scaleY, 1,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(animDuration);
		this.clearAnimation();
		this.startAnimation(animation);
	}

	// 缓动函数
	private float easeOut(float value) {
		// Equals (1 - cos(value * pi)) / 2, so 0 maps to 0, 1 maps to 1, and every result lies
		// between 0 and 1.
		return (float) (Math.cos((value + 1) * Math.PI) / 2.0f) + 0.5f;
	}
}
