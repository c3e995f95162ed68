/*
 * Shows a thumbnail bitmap scaled to cover a dst_width x dst_height area, lets the user drag and
 * pinch it, and reports the covered region in full-size source image coordinates. setLocation must
 * be called before setDrawable, which sets the starting scale, the centring and thumb_scale. Each
 * touch event rebuilds the matrix from savedMatrix, adjustMatrix pulls it back so the image still
 * covers the area, and updateDstRect turns the result into dstRect.
 */
package com.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.melrolin.MotionEventHelper;
import com.utils.BitmapHelper;
import app.util.Pair;

/**
 * 图片双向拖动，按比例缩放，用于已被剪切后图片的显示和编辑
 */
public class TouchView extends ImageView implements View.OnTouchListener {
	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_ZOOM = 2;
	private int mode = MODE_NONE;

	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();

	private PointF startPoint = new PointF();
	private PointF middlePiont = new PointF();
	/**
	 * Finger spacing at pointer down; it is the baseline of the zoom ratio.
	 */
	private float oldZoom;

	private float scaleStart = -1;// 图片在view显示时的缩放比例
	private float scale_now;// 当前缩放比例
	private float tran_x_now;
	private float tran_y_now;
	private int dst_width;
	private int dst_height;
	int thumb_width;
	int thumb_height;
	float thumb_scale = 0;
	/**
	 * max_trans_x and max_trans_y are the most negative allowed translations in bitmap pixels
	 * (matrix translation divided by scale); zero is the other limit.
	 */
	float max_trans_x;
	float max_trans_y;

	/**
	 * Buffer for Matrix.getValues: index 0 is the x scale, 2 the x translation and 5 the y
	 * translation.
	 */
	float[] val = new float[9];

	private Rect dstRect;
	private boolean isMoved;

	public TouchView(Context context) {
		super(context);
		this.setScaleType(ScaleType.MATRIX);
		this.setOnTouchListener(this);
		dstRect = new Rect();
	}

	public void setDrawable(String path, Bitmap bitmap) {
		// Nothing happens until setLocation has given a non-zero area.
		if (dst_height * dst_width == 0) {
			return;
		}
		BitmapHelper.Size size = BitmapHelper.getImageSize(path);
		setImageBitmap(bitmap);
		if (bitmap != null) {
			thumb_width = bitmap.getWidth();
			thumb_height = bitmap.getHeight();
			if (thumb_width * thumb_height == 0) {
				return;
			}

			// Chooses the scale that makes the thumbnail cover the area. A relatively narrower
			// thumbnail fits the width and overflows vertically; otherwise the height fits. For a
			// 400 x 300 thumbnail in a 200 x 200 area the height fits, so scaleStart is 2/3,
			// max_trans_x is -400 + 300 = -100 and max_trans_y is 0, and the translate of -50
			// centres the image.
			if (thumb_width * dst_height < thumb_height * dst_width) {
				scaleStart = (float) dst_width / thumb_width;
				// thumb_scale relates the thumbnail to the source size along the same axis;
				// updateDstRect divides by it.
				thumb_scale = (float) thumb_width / size.width;
			} else {
				scaleStart = (float) dst_height / thumb_height;
				thumb_scale = (float) thumb_height / size.height;
			}
			max_trans_x = -1 * thumb_width + dst_width / scaleStart;
			max_trans_y = -1 * thumb_height + dst_height / scaleStart;
			matrix.setTranslate(max_trans_x / 2, max_trans_y / 2);
			matrix.postScale(scaleStart, scaleStart); // 等比缩放
			setImageMatrix(matrix);
			updateDstRect();
			scale_now = scaleStart;
		}
	}

	/**
	 * 设置屏幕大小，所有操作为相对于屏幕操作
	 * 
	 * @param pair 宽和高
	 */
	protected void setLocation(Pair<Integer, Integer> pair) {
		this.dst_width = pair.first;
		this.dst_height = pair.second;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		TouchView view = (TouchView) v;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);// 记录ACTION_DOWN的matrix
			startPoint.set(event.getX(), event.getY());
			mode = MODE_DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldZoom = spacing(event);
			if (oldZoom > 10f) {
				savedMatrix.set(matrix);
				midPoint(middlePiont, event);
				mode = MODE_ZOOM;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			isMoved = true;
			if (mode == MODE_DRAG) {
				// The offset is measured from the down point and applied to the down-time matrix,
				// so drag steps never accumulate error.
				matrix.set(savedMatrix); // matrix,savedMatrix仅赋值一次，之后计算出的坐标，均为相对上次不变的坐标

				float move_x = event.getX() - startPoint.x;
				float move_y = event.getY() - startPoint.y;
				matrix.postTranslate(move_x, move_y);
			} else if (mode == MODE_ZOOM) {
				float newZoom = spacing(event);
				if (newZoom > 10f) {
					matrix.set(savedMatrix);
					float scaleTmp = newZoom / oldZoom;
					matrix.getValues(val);
					scale_now = val[0];
					// Zooming out stops at scaleStart. With a saved scale of 2/3 and a ratio of
					// 0.8, the product 0.53 is too small, so scaleTmp becomes 1 and the scale
					// stays 2/3.
					if ((scale_now * scaleTmp) < (scaleStart)) {
						scaleTmp = scaleStart / scale_now;
					}
					matrix.postScale(scaleTmp, scaleTmp, middlePiont.x,
							middlePiont.y); // 相对于新坐标缩放
				}
			}
			// With mode NONE, adjustMatrix changes nothing.
			adjustMatrix(mode);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one finger ends the gesture; the remaining finger does not drag until a new
			// ACTION_DOWN.
			mode = MODE_NONE;
			break;
		}
		// Runs on every event, including down and up.
		updateDstRect();
		view.setImageMatrix(matrix);
		return true;
	}

	/**
	 * Keeps translation divided by scale within [max_trans, 0] on each axis, so no gap opens at
	 * either side. Zoom first recomputes the limits for the new scale, while drag reuses the last
	 * ones. At scale 1, the 400 x 300 thumbnail in a 200 x 200 area allows x down to -200 and y
	 * down to -100.
	 */
	private void adjustMatrix(int mode) {
		matrix.getValues(val);
		scale_now = val[0];
		tran_x_now = val[2];
		tran_y_now = val[5];
		if (mode == MODE_DRAG) {
			if ((tran_x_now / scale_now) < max_trans_x) {
				matrix.postTranslate(max_trans_x * scale_now - tran_x_now, 0);
			} else if ((tran_x_now / scale_now) > 0) {
				matrix.postTranslate(0 - tran_x_now, 0);
			}
			if ((tran_y_now / scale_now) < max_trans_y) {
				matrix.postTranslate(0, max_trans_y * scale_now - tran_y_now);
			} else if ((tran_y_now / scale_now) > 0) {
				matrix.postTranslate(0, 0 - tran_y_now);
			}
		} else if (mode == MODE_ZOOM) {
			max_trans_x = -1 * thumb_width + dst_width / scale_now;
			max_trans_y = -1 * thumb_height + dst_height / scale_now;

			if ((tran_x_now / scale_now) < max_trans_x) {
				matrix.postTranslate((max_trans_x * scale_now - tran_x_now),
						0);
			} else if ((tran_x_now / scale_now) > 0) {
				matrix.postTranslate(0 - tran_x_now, 0);
			}
			if ((tran_y_now / scale_now) < max_trans_y) {
				matrix.postTranslate(0, max_trans_y * scale_now - tran_y_now);
			} else if ((tran_y_now / scale_now) > 0) {
				matrix.postTranslate(0, 0 - tran_y_now);
			}

		}
	}

	/**
	 * 根据当前matrix更新dstRect
	 */
	private void updateDstRect() {
		matrix.getValues(val);// 获取matrix的数值
		scale_now = val[0];
		tran_x_now = val[2];
		tran_y_now = val[5];
		// 剪切时左上角屏幕坐标转换为成源坐标
		dstRect.left = (int) (tran_x_now * -1f / scale_now);
		dstRect.top = (int) (tran_y_now * -1f / scale_now);
		// 剪切时右下角屏幕坐标转换为成源坐标
		dstRect.right = dstRect.left + (int) (dst_width * 1f / scale_now);
		dstRect.bottom = dstRect.top + (int) (dst_height * 1f / scale_now);

		// 由于缩略图而得到的剪切位置转换为源图上位置
		dstRect.left = (int) (dstRect.left / thumb_scale);
		dstRect.top = (int) (dstRect.top / thumb_scale);
		dstRect.right = (int) (dstRect.right / thumb_scale);
		dstRect.bottom = (int) (dstRect.bottom / thumb_scale);
	}

	private float spacing(MotionEvent event) {
		return MotionEventHelper.getDistance(event);
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = MotionEventHelper.getX(event, 0)
				+ MotionEventHelper.getX(event, 1);
		float y = MotionEventHelper.getY(event, 0)
				+ MotionEventHelper.getY(event, 1);
		point.set(x / 2, y / 2);
	}

	/**
	 * 返回源图上的剪切区域（副本）
	 */
	public Rect getDstRect() {
		// The copy keeps callers from changing the internal rect.
		return new Rect(dstRect);
	}

	/**
	 * Any ACTION_MOVE sets isMoved, and nothing here clears it.
	 */
	public boolean isChanged() {
		return isMoved;
	}

}
