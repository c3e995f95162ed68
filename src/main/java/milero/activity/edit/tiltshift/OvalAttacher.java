/*
 * Keeps an oval blur area as a rectangle in view pixels, starts it from defaults or from saved
 * percentages, and draws it as an outline or as a clear hole in a translucent overlay. One finger
 * drags the rect within the view and two fingers resize it around its centre on each axis; both
 * stop the rect at the view edges. getTiltshiftParam turns the rect back into percentages and
 * fractions of the view size.
 */
package milero.activity.edit.tiltshift;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

class OvalAttacher extends TiltshiftAttacher {

	private Paint overlayPaint;
	private boolean isCapture=false;
	private float[] point = new float[4];
	/**
	 * Oval bounds in view pixels; set by either init, so it must exist before draw, move or
	 * getTiltshiftParam.
	 */
	private RectF ovalRect;
	public OvalAttacher(boolean isCapture) {
		super(isCapture);
		this.isCapture=isCapture;
	}
	
	@Override
	void init() {
		// Default oval takes 60% of each dimension and is centred, e.g. 600x1152 on 1000x1920.
		float ovalWidth = viewWidth * 0.6f;
		float ovalHeight = viewHeight * 0.6f;
		float left = (viewWidth - ovalWidth) / 2.0f;
		float top = (viewHeight - ovalHeight) / 2.0f;
		ovalRect = new RectF(left, top, left + ovalWidth, top + ovalHeight);
		
		overlayPaint = new Paint();
		overlayPaint.setAntiAlias(true);
	}

	@Override
	void init(TsParam initParam) {
		float ovalWidth = initParam.widthRadio * viewWidth;
		float ovalHeight = initParam.heightRadio * viewHeight;
		
		// The fractions describe the full size, so halving gives extents from the centre;
		// widthRadio 0.6 on 1000 with x 50 gives left 200, right 800.
		ovalWidth /= 2f;
		ovalHeight /= 2f;
		float centerX = initParam.x * viewWidth / 100f;
		float centerY = initParam.y * viewHeight / 100f;
		ovalRect = new RectF(centerX-ovalWidth, centerY-ovalHeight, centerX+ovalWidth, centerY+ovalHeight);
		
		overlayPaint = new Paint();
		overlayPaint.setAntiAlias(true);
	}

	@Override
	public void draw(Canvas canvas) {

		if (isCapture) {
			Bitmap bd = Bitmap.createBitmap(this.viewWidth, this.viewHeight, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(bd);
			// Replaces the paint on each capture draw and sets only its colour, a translucent
			// white.
			overlayPaint = new Paint();
			overlayPaint.setColor(0x64FFFFFF);
			cv.drawRect(new RectF(0, 0, this.viewWidth, this.viewHeight), overlayPaint);
			paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_OUT));
			paint.setStyle(Paint.Style.FILL);
			
			// The DST_OUT fill clears the oval from the overlay so the image shows through inside
			// it.
			cv.drawOval(ovalRect, paint);
			
			canvas.drawBitmap(bd, new Matrix(), new Paint());
		} else {
			canvas.drawOval(ovalRect, paint);
		}

	}

	/**
	 * Left empty, so the oval keeps its rect when the angle changes.
	 */
	@Override
	public void updateRotate() {
		
	}
	
	/**
	 * Swaps the stored view width and height, so later clamps and percentages use the swapped
	 * sizes; ovalRect is not changed.
	 */
	public void update(){
		int tmp= viewWidth;
		viewWidth=viewHeight;
		viewHeight=tmp;
	}

	@Override
	protected boolean move(float fromX, float fromY, float toX, float toY) {
		float deltaX = toX - fromX;
		float deltaY = toY - fromY;

		boolean move = false;
		if ((Math.abs(deltaX) > 1) || (Math.abs(deltaY) > 1)) {
			move = true;

			// Only top and left shift at first; bottom and right are rebuilt from the saved size
			// once the position is clamped.
			float oldTop = ovalRect.top;
			float oldLeft = ovalRect.left;
			float width = ovalRect.width();
			float height = ovalRect.height();
			ovalRect.top += deltaY;
			ovalRect.left += deltaX;

			if (ovalRect.top < 0) {
				ovalRect.top = 0;
			}

			if (ovalRect.top + height > viewHeight) {
				ovalRect.top = viewHeight - height;
			}

			if (ovalRect.left < 0) {
				ovalRect.left = 0;
			}

			if (ovalRect.left + width > viewWidth) {
				ovalRect.left = viewWidth - width;
			}

			// Redraws only on a real change, but returns true past the threshold either way.
			if (oldTop != ovalRect.top || oldLeft != ovalRect.left) {

				ovalRect.bottom = ovalRect.top + height;
				ovalRect.right = ovalRect.left + width;

				refreshUI();

			}
		}
		return move;

	}

	@Override
	boolean move(float fromX0, float fromY0, float toX0, float toY0, float fromX1, float fromY1, float toX1, float toY1) {
		// Positive when the two fingers move apart on that axis; each offset is split between the
		// two opposite sides below.
		float widthOffset = fromX0 < fromX1 ? (fromX0 - toX0) + (toX1 - fromX1) : (fromX1 - toX1) + (toX0 - fromX0);
		float heightOffset = fromY0 < fromY1 ? (fromY0 - toY0) + (toY1 - fromY1) : (fromY1 - toY1) + (toY0 - fromY0);

		boolean edited = false;

		if ((Math.abs(widthOffset) > 1) || (Math.abs(heightOffset) > 1)) {
			edited = true;
			
			RectF old = new RectF(ovalRect);
			ovalRect.left -= widthOffset/2F;
			ovalRect.right += widthOffset/2F;
			ovalRect.top -= heightOffset/2F;
			ovalRect.bottom += heightOffset/2F;
			
			// 宽高不能小于view的5%
			if (ovalRect.right-ovalRect.left<viewWidth*0.05F) {
				// Undoes this axis's change if it would drop under 5% of the view size, e.g. a 60
				// px width shrunk by 20 on a 1000 px view returns to 60.
				ovalRect.left+=widthOffset/2F;
				ovalRect.right-=widthOffset/2F;
			}
			
			if (ovalRect.bottom-ovalRect.top<viewHeight*0.05F) {
				ovalRect.top+=heightOffset/2F;
				ovalRect.bottom-=heightOffset/2F;
			}

			// Edge clamps trim the rect rather than shifting it, so growth near an edge only
			// spreads the other way.
			if (ovalRect.top < 0) {
				ovalRect.top = 0;
			}

			if (ovalRect.left < 0) {
				ovalRect.left = 0;
			}

			if (ovalRect.bottom > viewHeight) {
				ovalRect.bottom = viewHeight;
			}

			if (ovalRect.right > viewWidth) {
				ovalRect.right = viewWidth;
			}
			
			/**
			 * 经过上面的调整，rect还可能会等于空矩形
			 */
			if (ovalRect.isEmpty()) {
				// Restores the previous rect if the clamps left it with no area.
				ovalRect.set(old);
			} 
			
			if (!ovalRect.equals(old)) {
				refreshUI();
			}
			
		}
		return edited;
	}

	@Override
	public TsParam getTiltshiftParam() {
		float centerX = ovalRect.centerX();
		float centerY = ovalRect.centerY();

		TsParam tsParam = new TsParam(TiltshiftAttacherFactory.TS_MODE_OVAL);
		// Full-size fractions, matching what init(TsParam) reads back.
		tsParam.widthRadio = ovalRect.width() / viewWidth;
		tsParam.heightRadio = ovalRect.height() / viewHeight;
		tsParam.x = 100 * centerX / viewWidth;
		tsParam.y = 100 * centerY / viewHeight;
		tsParam.radius = (int) (ovalRect.width() * 100 / Math.max(viewWidth, viewHeight));
		// Capture mode reports width over height; edit mode reports height over width.
		if (isCapture) {
			tsParam.ellipseRadio = ovalRect.width()/ovalRect.height();
		}else {
			tsParam.ellipseRadio = ovalRect.height()/ovalRect.width();
		}
		tsParam.tsType = TsParam.TS_TYPE_OVAL;
		return tsParam;
	}

}
