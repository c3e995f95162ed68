/*
 * A collage cell that crops its bitmap to fill the cell, supports panning and pinch or
 * double-click zoom, and logs rotations and flips. updateMartrix fits and centres the image,
 * saving the result as smallestMatrix and savedMatrix. Each move or zoom restarts from savedMatrix
 * and is clamped by adjustMatrix. Zoom is capped at 8 times the fitted scale. Zooming below the
 * fitted scale snaps back to smallestMatrix, with a short scale animation on pointer-up. The
 * rotation log cancels adjacent inverse actions, and copyRotateRecords replays it into rotateVal
 * and flipH.
 */
package milero.activity.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.torvavio.ExifHelper;
import com.utils.BitmapHelper;

import java.util.ArrayList;

public class CollageCellTemplate extends CollageCellBase implements
		View.OnTouchListener {
	/**
	 * Rotation angles plus the flip codes -1 and -2. Only -1 toggles flipH when the log is
	 * replayed.
	 */
	private ArrayList<Float> rotateRecords = new ArrayList<Float>();
	private boolean scaleAnim;
	private float animScale;
	private Bitmap tmpBmp;
	private Canvas canvas2;

	public CollageCellTemplate(Context context) {
		super(context);
		this.context = context;
		dstRect = new Rect();
	}

	public void addRotateRecords(float action) {
		int index = 0;
		float actionLast = 0;
		if (!rotateRecords.isEmpty()) {
			index = rotateRecords.size() - 1;
			actionLast = rotateRecords.get(index);
		}
		// Adjacent inverses cancel: [-1] plus -1 leaves [], and [90] plus -90 leaves []. Anything
		// else is appended.
		if (action == -1 || action == -2) { // 翻转动作记录上次动作，如果有两个翻转动作抵消掉
			if (action == actionLast) {
				rotateRecords.remove(index);
			} else {
				rotateRecords.add(action);
			}
		} else if (action + actionLast == 0) {
			rotateRecords.remove(index);
		} else {
			rotateRecords.add(action);
		}
	}

	public ArrayList<Float> getRotateRecords() {
		return new ArrayList<Float>(rotateRecords);
	}

	public void clearRotateRecords() {
		flipH = false;
		rotateVal = 0;
		rotateRecords.clear();
	}

	/**
	 * Adds onto the current rotateVal and flipH instead of resetting them. -2 entries stay in the
	 * list but change no state here.
	 */
	public void copyRotateRecords(ArrayList<Float> records) {
		rotateRecords = new ArrayList<Float>(records);

		for (float action : records) {
			if (action == -1 || action == -2) {
				if(action == -1)
					flipH = !flipH;
				continue;
			}
			setRotate((int) action);
		}
	}

	public int getRotate() {
		return rotateVal;
	}

	private void setRotate(int rotate) {
		this.rotateVal += rotate;
		// Keeps rotateVal within (-360, 360): 270 plus 180 gives 90.
		this.rotateVal %= 360;
	}

	@Override
	public void setDrawable(String path, Bitmap bitmap) {
		if (path != null) {
			this.path = path;
		}
		thumbBitmap = bitmap;

		if (dst_height * dst_width != 0) {
			setImageBitmap(bitmap);
			if (bitmap == null) {
				// With no bitmap, the current matrix is stored so a later keepState load can
				// restore it.
				savedMatrix.set(matrix);
			} else if (thumbFlag)
				setScaleType(ImageView.ScaleType.CENTER_CROP);
			else {
				setScaleType(ImageView.ScaleType.MATRIX);
				thumb_width = bitmap.getWidth();
				thumb_height = bitmap.getHeight();

				if (!keepState) {
					clearRotateRecords();
					updateMartrix(bitmap);
				} else {
					// The stored transform is restored and clamped to the current cell before it
					// is shown.
					matrix.set(savedMatrix);
					updateLocation();
					adjustMatrix(2);
					adjustMatrix(1);
					setImageMatrix(matrix);
					updateSmallestMatrix();
				}
			}
		}
	}

	private void updateMartrix(Bitmap bitmap) {
		if (bitmap == null || thumb_width * thumb_height == 0)
			return;
		BitmapHelper.Size srcSize = BitmapHelper.getImageSize(path);
		int degree = ExifHelper.getOrientationValue(path);
		if ((degree % 180) != 0)
			srcSize = new BitmapHelper.Size(srcSize.height, srcSize.width);
		if ((rotateVal % 180) != 0)
			srcSize = new BitmapHelper.Size(srcSize.height, srcSize.width);
		srcSize = PuzzleCommon.getRealSize(srcSize);

		// Cover-fit and centring. A 100x200 thumb in a 300x300 cell gives scale_smallest 3,
		// max_trans_x 0 and max_trans_y -100. Translating by (0, -50) and then scaling puts the
		// 600 px image at y -150, centred vertically.
		if (thumb_width * dst_height < thumb_height * dst_width) {
			scale_smallest = dst_width * 1.0f / thumb_width;
			thumb_scale = thumb_width * 1.0f / srcSize.width;
			if ((rotateVal % 180) != 0)
				thumb_scale = thumb_width * 1.0f / srcSize.height;
		} else {
			scale_smallest = dst_height * 1.0f / thumb_height;
			thumb_scale = thumb_height * 1.0f / srcSize.height;
			if ((rotateVal % 180) != 0)
				thumb_scale = thumb_height * 1.0f / srcSize.width;
		}
		max_trans_x = -thumb_width + dst_width / scale_smallest;
		max_trans_y = -thumb_height + dst_height / scale_smallest;

		matrix.reset();
		matrix.setTranslate(max_trans_x / 2, max_trans_y / 2);
		matrix.postScale(scale_smallest, scale_smallest);
		adjustMatrix(2);
		setImageMatrix(matrix);

		// The fitted matrix becomes the zoom-out floor and the base for the next gesture. Setting
		// zoom to true makes the next double click zoom in.
		smallestMatrix.set(matrix);
		savedMatrix.set(matrix);
		updateDstRect();
		matrixVal.scale_now_x = matrixVal.scale_now_y = scale_smallest;
		zoom = true;
	}

	@Override
	public void moveViewAction(MotionEvent event) {
		super.moveViewAction(event);
		float move_x = event.getRawX() - startPoint.x;
		float move_y = event.getRawY() - startPoint.y;
		if (mode == 1 || mode == 5) {
			mode = 1;
			// Starts from savedMatrix on every event, so the offset from startPoint is applied
			// once rather than summed.
			matrix.set(savedMatrix);
			matrix.postTranslate(move_x, move_y);
			adjustMatrix(mode);
		} else if (mode == 2) {
			float newZoom = spacing(event);
			if (newZoom > 10f) {
				float scaleTmp = newZoom / oldZoom;
				zoomMatrix(scaleTmp);
				if (!zoom)
					zoom = !zoom;
			}
			adjustMatrix(mode);
		} else if (mode == 3 &&  puzzleCellListener != null) {
			puzzleCellListener.dragView(event.getX(), event.getY(), move_x, move_y);
		}
		if(puzzleCellListener != null)
			puzzleCellListener.moveAction(this);
}

	@Override
	protected void longClickAction() {
		super.longClickAction();
		mode = 3;
		if(puzzleCellListener != null)
			puzzleCellListener.longClick(this);
	}

	@Override
	public void doubleClickAction() {
		doubleClick = true;
		touchHandler.sendEmptyMessageDelayed(1, 400);
		isChange = true;

		float scale;
		// Doubles the scale when zoom is set and halves it otherwise, then flips the flag and
		// re-clamps.
		if (zoom)
			scale = 2;
		else
			scale = 0.5f;
		zoom = !zoom;
		zoomMatrix(scale);
		adjustMatrix(2);
		adjustMatrix(1);
	}

	@Override
	public void touchPointerUp(MotionEvent event) {
		super.touchPointerUp(event);

		if (scaleAnim) {
			scaleAnim = false;
			scaleAnim(animScale);
		}
		adjustMatrix(1);

	}

	@Override
	protected void zoomMatrix(float dCaling) {
		animScale = dCaling;
		// The factor applies to savedMatrix. Beyond 8 times scale_smallest the call returns with
		// neither scale nor listener call: with scale_smallest 3, 20 times 1.5 is 30 > 24, so it
		// is rejected.
		matrix.set(savedMatrix);
		updateMatrixVal();
		if (Math.abs(matrixVal.scale_now_x * dCaling) > scale_smallest * 8
				|| Math.abs(matrixVal.scale_now_y * dCaling) > scale_smallest * 8)
			return;
		// Shrinking below the fitted scale is allowed but flagged. A double click snaps at once to
		// smallestMatrix, while a pinch snaps on pointer-up.
		if (Math.abs(matrixVal.scale_now_x * dCaling) < scale_smallest
				|| Math.abs(matrixVal.scale_now_y * dCaling) < scale_smallest)
			scaleAnim = true;
		matrix.postScale(dCaling, dCaling, middlePiont.x,
				middlePiont.y);

		if (doubleClick && scaleAnim) {
			scaleAnim = false;
			matrix.set(smallestMatrix);
			adjustMatrix(2);
		}
		if(puzzleCellListener != null)
			puzzleCellListener.scaleAction(this, dCaling);
	}

	private void scaleAnim(float scale) {
		matrix.set(smallestMatrix);
		adjustMatrix(2);
		clearAnimation();
		// The matrix is already at the floor, so the view animates from the last factor up to 1
		// about the pinch middle: 0.8 grows to full size over 200 ms.
		Animation animation = new ScaleAnimation(scale, 1, scale, 1,
				middlePiont.x, middlePiont.y);
		animation.setDuration(200);
		startAnimation(animation);
	}

	private void createTmp(int width, int height) {
		tmpBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas2 = new Canvas(tmpBmp);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (roundRate == 0) {
			super.onDraw(canvas);
		} else {
			if(paint == null) {
				paint = new Paint();
				paint.setColor(Color.WHITE);
				paint.setAntiAlias(true);
				PorterDuffXfermode xfermode = new PorterDuffXfermode(
						PorterDuff.Mode.DST_OUT);
				paint.setXfermode(xfermode);
				paint2 = new Paint();
				paint2.setXfermode(null);
			}
			
			int width = getWidth();
			int height = getHeight();
			if (width <= 0 || height <= 0) {
				return;
			}
			// A fresh offscreen bitmap per frame keeps the corner erasing inside this cell's
			// image. It is copied to the view canvas and then recycled.
			createTmp(width, height);
			super.onDraw(canvas2);
			drawLeftUp(canvas2);
			drawRightUp(canvas2);
			drawLeftDown(canvas2);
			drawRightDown(canvas2);
			canvas.drawBitmap(tmpBmp, 0, 0,paint2);
			tmpBmp.recycle();
		}
	}
}
