/*
 * A collage cell that leaves its own matrix alone and turns gestures into listener calls.
 * Single-finger drags become dragView, and two-finger moves become rotateAction and scaleAction;
 * onDraw paints nothing. pointDownAction records both fingers and the cell centre, and
 * moveViewAction in mode 2 measures each finger's turn about that centre and the finger spacing.
 * Double-click zoom factors are first vetted through checkScaleSize.
 */
package milero.activity.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melrolin.MotionEventHelper;

public class CollageCellFreedom extends CollageCellBase implements
		View.OnTouchListener {

	/**
	 * centerPoint is null until pointDownAction runs, so mode-2 moves depend on that call coming
	 * first.
	 */
	private PointF centerPoint;
	private PointF secondPoint;
	private int angle;
	
	public CollageCellFreedom(Context context) {
		super(context);
		this.context = context;
		secondPoint = new PointF();
		dstRect = new Rect();
	}

	@Override
	public void setDrawable(String path, Bitmap bitmap) {
		if (path != null) {
			this.path = path;
		}
		thumbBitmap = bitmap;

		if (dst_height * dst_width != 0) {
			setScaleType(ImageView.ScaleType.MATRIX);
			setImageBitmap(bitmap);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void touchViewDown(MotionEvent event) {
		super.touchViewDown(event);
		// View-local coordinates, matching the event.getX values the drag in moveViewAction
		// subtracts.
		startPoint.set(event.getX(), event.getY());
	}

	@Override
	public void moveViewAction(MotionEvent event) {
		if(doubleClick) {
			return;
		}
		super.moveViewAction(event);
		float move_x = event.getX() - startPoint.x;
		float move_y = event.getY() - startPoint.y;
		if (mode == 1 || mode == 5) {
			mode = 1;
			if (puzzleCellListener != null) {
				puzzleCellListener.dragView(event.getX(), event.getY(), move_x,
						move_y);
			}
		} else if (mode == 2) {
			if (MotionEventHelper.getPointerCount(event) == 2) {

				PointF firstPoint = new PointF();
				PointF secondPoint = new PointF();

				firstPoint.x = MotionEventHelper.getX(event, 0);
				firstPoint.y = MotionEventHelper.getY(event, 0);
				secondPoint.x = MotionEventHelper.getX(event, 1);
				secondPoint.y = MotionEventHelper.getY(event, 1);
				// Each finger is measured against where it stood at pointer-down, so the result is
				// the gesture's total turn. Both angles are cast to int and summed mod 360, then
				// sent negated.
				int angle_1 = (int) getAngle(centerPoint, startPoint,
						firstPoint);
				int angle_2 = (int) getAngle(centerPoint, this.secondPoint,
						secondPoint);
				double angle_new = (angle_1 + angle_2) % 360;

				if (puzzleCellListener != null) {
					puzzleCellListener.rotateAction(this, -angle_new);
				}
				float newZoom = spacing(event);
				// Spacings of 10 px or less are ignored. Otherwise spacing divided by oldZoom goes
				// to the listener through zoomMatrix.
				if (newZoom > 10f) {
					float scaleTmp = newZoom / oldZoom;
					zoomMatrix(scaleTmp);
					if (!zoom)
						zoom = !zoom;
				}
			}
		}
		if (puzzleCellListener != null)
			puzzleCellListener.moveAction(this);
	}

	// 获得两点与中心点形成夹角的大小
	private double getAngle(PointF cen, PointF firP, PointF secP) {
		// acos of the normalised dot product gives 0 to 180 degrees, and -1 is returned when
		// either point is at the centre. Example: centre (0,0), (1,0) and (0,1) give 90, then t =
		// 1 > 0, so 270 is returned.
		double angle = 0;
		float x1 = firP.x - cen.x;
		float y1 = firP.y - cen.y;
		float x2 = secP.x - cen.x;
		float y2 = secP.y - cen.y;
		float m = (float) Math.sqrt((x1 * x1 + y1 * y1))
				* (float) Math.sqrt((x2 * x2 + y2 * y2));
		if (m == 0)
			return -1;

		angle = Math.acos((x1 * x2 + y1 * y2) / m);

		// 弧度转换为角度
		angle = angle * 180 / Math.PI;
		//判断是顺时针还是逆时针
		double a1 = firP.x;
		double b1 = firP.y;
		double a2 = secP.x;
		double b2 = secP.y;
		double A = b1 - b2;
		double B = a2 - a1;
		double C = a1 * b2 - a2 * b1;
		// t evaluates the line through the two points at the centre, and its sign says which side
		// the centre lies on.
		double t = A * cen.x + B * cen.y + C;
		if (t > 0) {
			// 逆时针
			angle = 360 - angle;
		}

		return angle;
	}

	@Override
	protected void longClickAction() {
		super.longClickAction();
		if (puzzleCellListener != null)
			puzzleCellListener.longClick(this);
	}

	@Override
	protected void zoomMatrix(float dCaling) {
		if (puzzleCellListener != null)
			puzzleCellListener.scaleAction(this, dCaling);
	}
	
	@Override
	protected float adjustZoomValueBeforeDoubliClickAction(float caling) {
		// TOO_LARGE with a suggested factor above 1.2 returns that factor. Otherwise the zoom flag
		// is set from the result and the base class decides.
		if (puzzleCellListener != null){
			CollageCellListener.ScaleCheckResult result = puzzleCellListener.checkScaleSize(this, caling);
			switch (result) {
			case TOO_LARGE:
				if(!Float.isNaN(result.scaleAdjust) && result.scaleAdjust > 1.2) {
					return result.scaleAdjust;
				} else {
					zoom = false;
				}
				break;
			case TOO_SMALL:
				zoom = true;
				break;
			default:
				break;
			}
		}
		return super.adjustZoomValueBeforeDoubliClickAction(caling);
	}

	@Override
	public void touchPointerUp(MotionEvent event) {
		super.touchPointerUp(event);
		if (puzzleCellListener != null)
			puzzleCellListener.touchUp(this);
	}

	@Override
	public void pointDownAction(MotionEvent event) {
		secondPoint.x = MotionEventHelper.getX(event, 1);
		secondPoint.y = MotionEventHelper.getY(event, 1);
		startPoint.set(event.getX(), event.getY());
		// 中心坐标
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		// Cell centre in parent coordinates from the FrameLayout margins: leftMargin 100 and width
		// 200 give x 200.
		int x = params.leftMargin + params.width / 2;
		int y = params.topMargin + params.height / 2;
		centerPoint = new PointF(x, y);
		super.pointDownAction(event);
	}

	public void updateDstRect(Rect rect) {
		dst_width = rect.width();
		dst_height = rect.height();
		dstRect = new Rect(rect);
	}
	
	/**
	 * Draws nothing, so the bitmap given to setDrawable is not painted by this view.
	 */
	@Override
	public void onDraw(Canvas canvas) {
	}
	
	public Rect getDstRect() {
		return new Rect(0, 0, getWidth(), getHeight());
	}
	
	public void setAngle(int angle) {
		// Java's % keeps the sign: 370 becomes 10, while -30 stays -30.
		this.angle = angle % 360;
	}
	
	public int getAngle() {
		return angle;
	}
}
