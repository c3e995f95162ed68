/*
 * A collage cell view that fits its bitmap to the cell by scaling the shared matrix, mirrors it on
 * request, and draws rounded corners through an offscreen bitmap. setDrawable installs the bitmap
 * and rebuilds the matrix with updateMartrix. When keepState holds after the first load, it then
 * re-mirrors the image from the scaleH and scaleV flags. flipImageH and flipImageV change the
 * matrix and post to a handler that applies it, while the flags are toggled separately. Drags and
 * long clicks are forwarded to the cell listener.
 */
package milero.activity.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.utils.BitmapHelper;

public class CollageCellErect extends CollageCellBase{

	/**
	 * Flip flags. The flip methods never change them, and setDrawable only reads them to re-mirror
	 * a reloaded bitmap.
	 */
	private boolean scaleH = false;
	private boolean scaleV = false;
	private Bitmap tmpBmp;
	private Canvas canvas2;
	/**
	 * Cleared by the first matrix-mode load, so that load resets both flags even when keepState is
	 * set.
	 */
	private boolean firstLoad = true;
	private ScrollView scrollView;
	
	public CollageCellErect(Context context) {
		super(context);
		this.context = context;
		dstRect = new Rect();
	}
	
	@Override
	public void setDrawable(String path, Bitmap bitmap) {
		if (path != null) {
			this.path = path;
		}
		thumbBitmap = bitmap;

		setImageBitmap(bitmap);
		if (bitmap == null) {
			setImageMatrix(null);
		} else if (dst_height * dst_width != 0) {
			if (thumbFlag)
				setScaleType(ImageView.ScaleType.CENTER_CROP);
			else {
				setScaleType(ImageView.ScaleType.MATRIX);
				thumb_width = bitmap.getWidth();
				thumb_height = bitmap.getHeight();
				updateMartrix(bitmap);
				// updateMartrix has just rebuilt an unflipped matrix, so the saved flips are
				// re-applied around the cell's centre lines.
				if(keepState && !firstLoad){
					if(scaleH){
						matrix.postScale(-1, 1, dst_width * 1.0f / 2, 0);
						setImageMatrix(matrix);
					}
					if(scaleV){
						matrix.postScale(1, -1, 0, dst_height * 1.0f / 2);
						setImageMatrix(matrix);
					}
				} else {
					firstLoad = false;
					scaleH = false;
					scaleV = false;
					float[] val = new float[9];
					matrix.getValues(val);
					if(val[Matrix.MSCALE_X] < 0){
						matrix.postScale(-1, 1, dst_width * 1.0f / 2, 0);
						setImageMatrix(matrix);
					}
				}
			}
		}
	}

	private void updateMartrix(Bitmap bitmap) {
		BitmapHelper.Size srcSize = BitmapHelper.getImageSize(path);
		if((rotateVal % 180) != 0)
			srcSize = new BitmapHelper.Size(srcSize.height, srcSize.width);
		srcSize = PuzzleCommon.getRealSize(srcSize);
		float scale = 0;
		// The larger ratio is taken so the image covers the cell. A 100x200 thumb in a 300x300
		// cell gives 100*300 < 200*300, so scale = 300/100 = 3 and the image becomes 300x600.
		if (thumb_width * dst_height < thumb_height * dst_width) {
			scale = dst_width * 1.0f / thumb_width;
		} else {
			scale = dst_height * 1.0f / thumb_height;
		}
		if (bitmap == null || thumb_width * thumb_height == 0)
			return;

		matrix.reset();
		matrix.postScale(scale, scale);
		setImageMatrix(matrix);
		updateDstRect();
	}
	
	public void flipImageH() {
		// Mirrors about the line x = dst_width/2: in a 400 px cell, x 50 lands at 350. The matrix
		// is applied later by the handler.
		matrix.postScale(-1, 1, dst_width * 1.0f / 2, 0);
		handler.sendEmptyMessageDelayed(0, 0);
	}
	
	public void flipImageV() {
		matrix.postScale(1, -1, 0, dst_height * 1.0f / 2);
		handler.sendEmptyMessageDelayed(0, 0);
	}
	
	public void setScaleH() {
		scaleH = !scaleH;
	}
	
	public boolean isScaleH() {
		return scaleH;
	}
	
	public void setScaleV() {
		scaleV = !scaleV;
	}
	
	public boolean isScaleV() {
		return scaleV;
	}
	
	public int getScaleState() {
		int state = 0;
		if (scaleH && !scaleV) {
			state = 1;
		} else if(!scaleH && scaleV) {
			state = 2;
		} else if(scaleH && scaleV) {
			state = 3;
		}
		return state;
	}
	
	/**
	 * Inverse of getScaleState: 0 is none, 1 is horizontal only, 2 is vertical only and 3 is both.
	 * Any other value leaves the flags unchanged.
	 */
	public void setscaleState(int state) {
		if(state == 0) {
			scaleH = false;
			scaleV = false;
		} else if (state == 1) {
			scaleH = true;
			scaleV = false;
		} else if (state == 2) {
			scaleH = false;
			scaleV = true;
		} else if (state == 3) {
			scaleH = true;
			scaleV = true;
		}
	}
	
	/**
	 * Applies the shared matrix and redraws on the looper of the thread that built this view.
	 * Returning false also lets Handler's own handleMessage run.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			setImageMatrix(matrix);
			invalidate();
			return false;
		}
	});
	
	/**
	 * Returns a copy sized to the view from the origin, so callers cannot alter dstRect through
	 * it.
	 */
	public Rect getDstRect() {
		dstRect.left = 0;
		dstRect.top = 0;
		dstRect.right = getWidth();
		dstRect.bottom = getHeight();
		return new Rect(dstRect);
	}
	
	public void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
	}
	
	@Override
	public void moveViewAction(MotionEvent event) {
		super.moveViewAction(event);
		float move_x = event.getRawX() - startPoint.x;
		float move_y = event.getRawY() - startPoint.y;
		// Mode 5 collapses to 1. Mode 3, set by a long click, forwards the drag as
		// screen-coordinate deltas from startPoint.
		if (mode == 1 || mode == 5) {
			mode = 1;
		} else if (mode == 3 && puzzleCellListener != null) {
			puzzleCellListener.dragView(event.getX(), event.getY(), move_x, move_y);
		}
		if (puzzleCellListener != null)
			puzzleCellListener.moveAction(this);
	}
	
	@Override
	protected void longClickAction() {
		super.longClickAction();
		mode = 3;
		// Keeps the enclosing ScrollView from taking the gesture, so the drag after the long click
		// reaches this cell.
		if (scrollView != null) {
			scrollView.requestDisallowInterceptTouchEvent(true);
		}
		if (puzzleCellListener != null)
			puzzleCellListener.longClick(this);
	}
	
	private void createTmp(int width, int height){
		try {
			tmpBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvas2 = new Canvas(tmpBmp);
		} catch (OutOfMemoryError e) {
			canvas2 = null;
		}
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
				// DST_OUT removes existing pixels wherever this paint draws, while paint2
				// composites the result normally.
				PorterDuffXfermode xfermode = new PorterDuffXfermode(
						PorterDuff.Mode.DST_OUT);
				paint.setXfermode(xfermode);
				paint2 = new Paint();
				paint2.setXfermode(null);
			}
			int width = getWidth();
			int height = getHeight();
			if(width > 0 && height>0) {
				// Drawing onto a fresh offscreen bitmap keeps any erasing inside this cell's
				// image. It is then copied over and recycled, since a new one is made each frame.
				createTmp(width, height);
				if(canvas2 != null) {
					super.onDraw(canvas2);
					
					drawLeftUp(canvas2);
					drawRightUp(canvas2);
					drawLeftDown(canvas2);
					drawRightDown(canvas2);
					canvas.drawBitmap(tmpBmp, 0, 0, paint2);
					tmpBmp.recycle();
				}
			}
		}
	}
}
