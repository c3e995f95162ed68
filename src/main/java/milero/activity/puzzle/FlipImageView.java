/*
 * Shows one picture cell whose placement is held in the inherited curMatrix. loadImage scales the
 * bitmap so it covers the view, and the flip methods mirror that matrix about the view's centre
 * lines. The flipX and flipY flags are kept apart from the matrix: the flip methods do not change
 * them, and loadImage only reads them back to replay mirrors when keepState is set after the first
 * load. With a nonzero cornerRadius, each frame is drawn into a fresh offscreen bitmap before it
 * reaches the screen. A cancelled drag becomes a cell drag, and moves are reported to
 * cellListener.
 */
package milero.activity.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ScrollView;
import app.util.BitmapHelper;

public class FlipImageView extends CropImageView {
	private ScrollView scrollView;
	private Bitmap bufferBitmap;
	private Canvas bufferCanvas;
	/**
	 * Mirror flags changed from outside; getScaleState packs them into one code.
	 */
	private boolean flipX = false;
	private boolean flipY = false;
	/**
	 * Stays true until a load takes the reset branch, so the first load never replays old flips.
	 */
	private boolean firstLoad = true;
	/**
	 * Applies curMatrix and redraws on the looper of the thread that built the view, once for each
	 * flip message.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			FlipImageView.this.setImageMatrix(curMatrix);
			FlipImageView.this.invalidate();
			return false;
		}
	});

	public FlipImageView(Context context) {
		super(context);
		offsetRect = new Rect();
	}

	@Override
	public void loadImage(String imagePath, final Bitmap bitmap) {
		// A null path keeps the previous imagePath.
		if (imagePath != null)
			this.imagePath = imagePath;
		this.bitmap = bitmap;
		setImageBitmap(bitmap);
		if (bitmap == null) {
			setImageMatrix(null);
			return;
		}
		// Without a measured size the fit scale cannot be computed, so the matrix is left as it is
		// until a later load.
		if (viewHeight * viewWidth == 0)
			return;
		if (this.thumbFlag) {
			setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			setScaleType(ImageView.ScaleType.MATRIX);
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
			fitToView(bitmap);
			// Each postScale below mirrors about a centre line, so replaying the stored flags on
			// the freshly fitted matrix restores the earlier orientation.
			if (keepState && (!firstLoad)) {
				if (flipX) {
					curMatrix.postScale(-1, 1, viewWidth * 1.0f / 2, 0);
					setImageMatrix(curMatrix);
				}
				if (flipY) {
					curMatrix.postScale(1, -1, 0, viewHeight * 1.0f / 2);
					setImageMatrix(curMatrix);
				}
			} else {
				firstLoad = false;
				flipX = false;
				flipY = false;
				float[] vals = new float[9];
				curMatrix.getValues(vals);
				// vals[0] is the matrix's x scale; a negative value means a horizontal mirror is
				// still in place, and one more mirror cancels it.
				if (vals[0] < 0) {// 左右翻转
					curMatrix.postScale(-1, 1, viewWidth * 1.0f / 2, 0);
					setImageMatrix(curMatrix);
				}
			}
		}
	}

	@Override
	public void flipHorizontal() {
		// Mirrors about the line x = viewWidth/2: with viewWidth 400, a point at x 100 moves to x
		// 300, and a second call restores it.
		curMatrix.postScale(-1, 1, viewWidth * 1.0f / 2, 0);
		// The matrix change reaches the view through the handler, not within this call.
		handler.sendEmptyMessageDelayed(0, 0);
	}

	@Override
	public void flipVertical() {
		curMatrix.postScale(1, -1, 0, viewHeight * 1.0f / 2);
		handler.sendEmptyMessageDelayed(0, 0);
	}

	@Override
	protected void cancelDrag() {
		super.cancelDrag();
		// Mode 3 is the mode in which onMove reports drag movement to cellListener.
		touchMode = 3;
		if (scrollView != null) {
			scrollView.requestDisallowInterceptTouchEvent(true);// 禁止scrollview截断
		}
		if (cellListener != null) {
			cellListener.onCellPicked(FlipImageView.this);
		}
	}

	@Override
	public Rect getDstRect() {
		offsetRect.left = 0;
		offsetRect.top = 0;
		offsetRect.right = getWidth();
		offsetRect.bottom = getHeight();
		// A copy is returned so callers cannot alter offsetRect.
		return new Rect(offsetRect);
	}

	/**
	 * Codes: 0 none, 1 only X, 2 only Y, 3 both; setscaleState decodes the same values.
	 */
	public int getScaleState() {
		if (flipX && !flipY)
			return 1;
		else if (!flipX && flipY)
			return 2;
		else if (flipX && flipY)
			return 3;
		else
			return 0;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// With no rounding the parent draws directly and no buffer is made.
		if (cornerRadius == 0) {
			super.onDraw(canvas);
		} else {
			if (paint == null) {
				paint = new Paint();
				paint.setColor(Color.WHITE);
				paint.setAntiAlias(true);
				// DST_OUT clears destination pixels wherever this paint draws, so shapes painted
				// with it cut the buffer away rather than adding colour.
				paint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.DST_OUT));
				borderPaint = new Paint();
				borderPaint.setXfermode(null);
			}
			int w = getWidth();
			int h = getHeight();
			if (w > 0 && h > 0) {
				// A new buffer is allocated every frame and recycled once copied, so no bitmap is
				// kept between frames.
				createBuffer(w, h);
				// If allocation failed, this frame draws nothing.
				if (bufferCanvas != null) {
					super.onDraw(bufferCanvas);
					drawTopLeftCorner(bufferCanvas);
					drawTopRightCorner(bufferCanvas);
					drawBottomLeftCorner(bufferCanvas);
					drawBottomRightCorner(bufferCanvas);
					canvas.drawBitmap(bufferBitmap, 0, 0, borderPaint);
					bufferBitmap.recycle();
				}
			}
		}
	}

	public boolean isFlipX() {
		return flipX;
	}

	public boolean isFlipY() {
		return flipY;
	}

	public void toggleFlipX() {
		flipX = !flipX;
	}

	public void toggleFlipY() {
		flipY = !flipY;
	}

	public void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
	}

	/**
	 * Values outside 0 to 3 leave both flags unchanged.
	 */
	public void setscaleState(int scaleState) {
		if (scaleState == 0) {
			flipX = false;
			flipY = false;
		} else if (scaleState == 1) {
			flipX = true;
			flipY = false;
		} else if (scaleState == 2) {
			flipX = false;
			flipY = true;
		} else if (scaleState == 3) {
			flipX = true;
			flipY = true;
		}
	}

	private void createBuffer(int bufferWidth, int bufferHeight) {
		try {
			bufferBitmap = Bitmap.createBitmap(bufferWidth, bufferHeight,
					Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(bufferBitmap);
		} catch (OutOfMemoryError e) {
			// A failed allocation leaves bufferCanvas null, which onDraw checks before drawing.
			bufferCanvas = null;
		}
	}

	private void fitToView(Bitmap bitmap) {
		BitmapHelper.ImageSize size = BitmapHelper.getImageSize(imagePath);
		if (rotation % 180 != 0) {
			size = new BitmapHelper.ImageSize(size.height, size.width);
		}
		setImageSize(imageWidth, imageHeight);
		// Picks the larger of the two ratios so the image covers the view: a 200x400 image in a
		// 400x400 view gives 80000 < 160000, so scale = 400/200 = 2 and the image becomes 400x800.
		float scale = imageWidth * viewHeight < imageHeight * viewWidth ? viewWidth
				/ (float) imageWidth : viewHeight / (float) imageHeight;
		if (bitmap == null)
			return;
		if ((imageWidth * imageHeight) == 0)
			return;
		// Reset drops any earlier flips and translations, leaving a pure scale from the origin.
		curMatrix.reset();
		curMatrix.postScale(scale, scale);
		setImageMatrix(curMatrix);
		updateDrawRect();
	}

	@Override
	public void onMove(MotionEvent event) {
		super.onMove(event);
		// The gap is measured in raw screen coordinates against downPoint.
		float moveGapX = event.getRawX() - downPoint.x;
		float moveGapY = event.getRawY() - downPoint.y;
		// Mode 5 becomes mode 1 on the first move.
		if (touchMode == 5 || touchMode == 1) {
			touchMode = 1;
		} else if (touchMode == 3) {
			if (cellListener != null) {
				cellListener.onDragMove(event.getX(), event.getY(), moveGapX,
						moveGapY);
			}
		}
		// Sent on every move, whatever the mode.
		if (cellListener != null)
			cellListener.onCellMoved(this);
	}
}
