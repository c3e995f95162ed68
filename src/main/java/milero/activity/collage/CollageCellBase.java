/*
 * An abstract ImageView cell of a collage that shows a scaled thumbnail through an image matrix
 * and lets the user pan, pinch, double-tap zoom, flip and rotate it. Touch events enter through
 * onTouch, which dispatches each action to a handler method, then pushes the matrix to the view
 * and feeds the event to a gesture detector for double tap, confirmed single tap and long press.
 * The geometric helpers share matrix, savedMatrix, the thumbnail and cell sizes, rotateVal and the
 * max_trans bounds. After each change they re-read the matrix into MatrixVal, keep the image
 * covering the cell, clamp its translation and derive dstRect, the visible crop in source-image
 * pixels. Subclasses supply setDrawable and zoomMatrix, and may override the double-tap factor and
 * long-click behaviour.
 */
package milero.activity.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melrolin.MotionEventHelper;
import com.tools.WeakHandler;
import com.utils.BitmapHelper;
import com.utils.Pair;

import java.util.ArrayList;

public abstract class CollageCellBase extends ImageView implements View.OnTouchListener {

	protected static String TAG = "CollageCellBase";
	
	/**
	 * Set by moveViewAction once a drag passes the slop; isChanged reads and clears it.
	 */
	protected boolean isChange;

	public abstract void setDrawable(String path, Bitmap bitmap);

	protected CollageCellListener puzzleCellListener;

	/**
	 * updateDrawable overrides this only for the duration of its setDrawable call, then restores
	 * the previous value.
	 */
	protected boolean keepState;
	public void setKeepState(boolean keep){
		keepState = keep;
	}
	
	protected boolean thumbFlag;
	public void setThumbFlag(boolean thumbFlag){
		this.thumbFlag = thumbFlag;
	}
	
	/**
	 * Red-tinted copy shown by showSelectBoard; updateDrawable recycles it and sets it to null.
	 */
	protected Bitmap boardBmp;
	protected Bitmap thumbBitmap;
	protected Context context;
	
	protected int rotateVal;
	protected Paint paint;
	protected Paint paint2;
	protected String path;
	/**
	 * Filled by updateDstRect in units of the source image scaled by thumb_scale, with axes
	 * swapped when rotated by 90 or 270; edges can be negative while the image is mirrored.
	 */
	protected Rect dstRect; // final dst rect which could be crop after
	protected int dst_width;
	protected int dst_height;
	protected int thumb_width;
	protected int thumb_height;
	/**
	 * Thumbnail pixels per oriented source pixel; stays 0 from the constructor until setThumbSize
	 * runs, and updateDstRect divides by it.
	 */
	protected float thumb_scale;
	/**
	 * Translation limits in thumbnail pixels (screen offset divided by scale); the sign selects
	 * the clamping branch in adjustMatrix(MODE_MOVE), and the zoom, flip and rotate modes
	 * recompute them.
	 */
	protected float max_trans_x;
	protected float max_trans_y;
	protected float oldZoom = 0;
	/**
	 * Scale at which the thumbnail just covers the cell; -1 until updateSmallestMatrix runs.
	 */
	protected float scale_smallest=-1;
	protected PointF startPoint = new PointF();
	/**
	 * Set to the pinch midpoint by pointDownAction and to the tap position by onDoubleTap.
	 */
	protected PointF middlePiont = new PointF();
	protected int mode = MODE_NONE;
	/**
	 * True means the next double tap uses factor 2 and false means 0.5; it flips on each double
	 * tap and updateDrawable(false) resets it.
	 */
	protected boolean zoom = true;
	protected boolean flipH;
	protected boolean flipV;
	protected boolean longClick=false;
	protected boolean doubleClick = false;

	protected Matrix matrix = new Matrix(); // matrix for drawing on screen
	protected Matrix savedMatrix = new Matrix();
	/**
	 * Copy of matrix rescaled about the image centre so that its scale magnitude equals
	 * scale_smallest.
	 */
	protected Matrix smallestMatrix = new Matrix();
	protected MatrixVal matrixVal;
	protected PointF centerPoint = new PointF();//central point after matrix changed
	
	public CollageCellBase(Context context) {
		super(context);
		// TAG is static, so it holds the simple class name of the most recently constructed cell.
		TAG = this.getClass().getSimpleName();
		this.context = context;
		// MATRIX scale type makes setImageMatrix alone decide where the bitmap is drawn.
		setScaleType(ImageView.ScaleType.MATRIX);
		thumb_scale = 0f;
		setOnTouchListener(this);
	}
	
	public void setCellListener(CollageCellListener dragListener) {
		this.puzzleCellListener = dragListener;
	}

	/**
	 * Read-and-clear: a second call returns false until another drag passes the slop.
	 */
	public boolean isChanged(){
		boolean curState = isChange;
		isChange = false;
		return curState;
	}
	
	public void setUnChangedSaved(){
		isChange = false;
	}
	
	public Bitmap getBitmap() {
		return thumbBitmap;
	}

	public void showSelectBoard(){
		boardBmp = getBoardBmp();
		setImageBitmap(boardBmp);
	}

	/**
	 * Returns null without a thumbnail. Otherwise it copies the thumbnail at the same size into an
	 * RGB_565 bitmap and paints a translucent red wash over it; RGB_565 has no alpha channel, so
	 * the result is opaque.
	 */
	private Bitmap getBoardBmp() {
		Bitmap bitmap = null;
		if(null != thumbBitmap){
			int w = thumbBitmap.getWidth();
			int h = thumbBitmap.getHeight();
			bitmap = Bitmap.createBitmap(w,h,Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			Rect srcRect = new Rect(0,0,w,h);
			Rect dstRect = new Rect(0,0,w,h);
			canvas.drawBitmap(thumbBitmap, srcRect,dstRect, paint);
			int color = 0x90FF0000;
			canvas.drawColor(color);
			canvas.save();
			canvas.restore();
		}
		return bitmap;
	}

	/**
	 * With keepState false, this resets zoom, both flips and rotation. It then rebuilds the
	 * drawable from the current thumbnail, with the field temporarily set to the argument, and
	 * finally drops the select-board bitmap.
	 */
	public void updateDrawable(boolean keepState){
		keepStatePre = this.keepState;
		this.keepState = keepState;
		if(!keepState){
			zoom = true;
			flipH = false;
			flipV = false;
			rotateVal = 0;
		}
		
		if(null != thumbBitmap){
			setDrawable(path, thumbBitmap);
		}
		
		// Restores the caller's keepState so the override does not outlive this call.
		this.keepState = keepStatePre;

		if(null != boardBmp){
			boardBmp.recycle();
			boardBmp = null;
		}
	}
	
	private boolean keepStatePre;

	public String getImagePath() {
		return path;
	}

	
	/**
	 * When the cell is resized, the image is shifted by half the size change so it stays centred.
	 * For example, a width change from 300 to 400 gives deltaW 50, a 50 px shift, and adds
	 * 50/scale to max_trans_x. The translation is then clamped, and the image is rescaled to cover
	 * the cell.
	 */
	protected void setLocation(Pair<Integer, Integer> dstSize) {
		// Both deltas must be computed before dst_width and dst_height are overwritten; integer
		// division truncates, so an odd change such as 5 yields 2.
		final int deltaW = ((Integer)dstSize.first - dst_width)/2;
		final int deltaH = ((Integer)dstSize.second - dst_height)/2;

		dst_width = (Integer)dstSize.first;
		dst_height = (Integer)dstSize.second;
		updateMatrixVal();
		
		max_trans_x += deltaW/matrixVal.scale_now_x;
		max_trans_y += deltaH/matrixVal.scale_now_y;
		
		// Bounds within 1 px of zero snap to zero so adjustMatrix takes its exact ==0 branch.
		if(Math.abs(max_trans_x) < 1) max_trans_x=0;
		if(Math.abs(max_trans_y) < 1) max_trans_y=0;

		// A bound whose sign matches the scale sign is reset to 0, which pins that edge to the
		// cell origin.
		if(matrixVal.scale_now_x > 0 && max_trans_x > 0)
			max_trans_x = 0;
		else if(matrixVal.scale_now_x < 0 && max_trans_x < 0)
			max_trans_x = 0;
		
		if(matrixVal.scale_now_y > 0 && max_trans_y > 0)
			max_trans_y = 0;
		else if(matrixVal.scale_now_y < 0 && max_trans_y < 0)
			max_trans_y = 0;
		
		matrix.postTranslate(deltaW,deltaH);
		adjustMatrix(MODE_MOVE);
		reviseMatrixSize();
		setImageMatrix(matrix);
	}
	
	/**
	 * Requires path and the cell size to be set first. The cross-multiplied test asks whether the
	 * thumbnail is relatively narrower than the cell, without dividing. For example, a 200x400
	 * thumbnail in a 300x300 cell gives 60000 < 120000, so the width axis is used; with a
	 * 1000x2000 source that sets thumb_scale to 0.2.
	 */
	public void setThumbSize(int thumbWidth, int thumbHeight) {
		this.thumb_width = thumbWidth;
		this.thumb_height = thumbHeight;
		
		BitmapHelper.Size org_size = BitmapHelper.getImageSize(path);
		
		org_size = PuzzleCommon.getRealSize(org_size);
		if(rotateVal%180!=0)
			org_size = new BitmapHelper.Size(org_size.height, org_size.width);

		if(thumb_width * dst_height < thumb_height * dst_width){
			thumb_scale = (float)thumb_width/org_size.width;
			if(rotateVal%180!=0)
				thumb_scale = (float)thumb_width/org_size.height;
		}
		else{
			thumb_scale = (float)thumb_height/org_size.height;
			if(rotateVal%180!=0)
				thumb_scale = (float)thumb_height/org_size.width;
		}
	}

	public int getDstWidth(){
		return dst_width;
	}
	public int getDstHeight(){
		return dst_height;
	}
	
	public void setTouchMode(int val){
		mode = val;
	}
	
	public boolean isZoom(){
		return zoom;
	}
	
	public void setZoom(boolean val){
		zoom = val;
	}

	/**
	 * mode is written by the touch handlers; in this class only MODE_ZOOM is read, in onLongPress,
	 * while adjustMatrix takes its own mode argument.
	 */
	protected static final int MODE_NONE = 0;
	protected static final int MODE_MOVE = 1;
	protected static final int MODE_ZOOM = 2;
	protected static final int MODE_DRAG = 3;
	protected static final int MODE_DOUBLE = 4;
	protected static final int MODE_DOWN = 5;
	protected static final int MODE_ROTATE = 6;
	protected static final int MODE_FLIP = 7;
	
	protected static final int TOUCH_ACTION_LONG_CLICK = 0;
	protected static final int TOUCH_ACTION_DOUBLE_CLICK = 1;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_MASK strips the pointer index, so POINTER_DOWN and POINTER_UP match for any
		// finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		/*
		 * The mode is set to MODE_DOWN when a finger presses down
		 * */
		case MotionEvent.ACTION_DOWN:
			touchViewDown(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN: // A finger presses down again, indicating that the user wants to zoom the image
			pointDownAction(event);
			break;

		/*
		 * The user lifts up one of the fingers
		 * */
		case MotionEvent.ACTION_POINTER_UP: 
			touchPointerUp(event);
			break;
			
		case MotionEvent.ACTION_UP:
			touchViewUp(event);
			break;
			
		case MotionEvent.ACTION_MOVE:
			// Moves are ignored for the 400 ms window after a double tap, until the handler clears
			// doubleClick.
			if(!doubleClick){
				moveViewAction(event);
			}
			break;
		}
		setImageMatrix(matrix); // display the transformation on screen
		
		
		// onDown returns true, so the detector claims every gesture, and this method keeps
		// receiving the following events of the stream.
		return mGestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Arms long click, snapshots the matrix as the gesture base, and records the start in raw
	 * screen coordinates so the distance does not depend on where the view sits.
	 */
	public void touchViewDown(MotionEvent event) {
		longClick = true;
		if(null != puzzleCellListener){
			puzzleCellListener.touchDown(this);
		}
		
		savedMatrix.set(matrix);
		startPoint.set(event.getRawX(), event.getRawY());
		mode = MODE_DOWN;
	}

	/**
	 * The end state becomes the base for the next gesture.
	 */
	public void touchViewUp(MotionEvent event) {
		savedMatrix.set(matrix);
		longClick = false;
		if(null != puzzleCellListener){
			puzzleCellListener.touchUp(this);
		}
	}

	public void touchPointerUp(MotionEvent event) {
		longClick = false;
	}
	
	/**
	 * Reached from a confirmed single tap; the listener gets both view-local and raw screen
	 * coordinates.
	 */
	public void touchViewAction(MotionEvent event){
		savedMatrix.set(matrix);
		if(null != puzzleCellListener){
			puzzleCellListener.touchView(this, event.getX(), event.getY(), event.getRawX(), event.getRawY());
		}
	}
	
	/**
	 * Only fingers more than 10 px apart snapshot the matrix and midpoint and switch to MODE_ZOOM;
	 * otherwise mode keeps its previous value.
	 */
	public void pointDownAction(MotionEvent event) {
		longClick = false;
		oldZoom = spacing(event);
		if (oldZoom > 10f) {
			savedMatrix.set(matrix);
			midPoint(middlePiont, event);
			mode = MODE_ZOOM;
		}
	}
	/**
	 * Squared distance is compared against the squared edge slop to avoid a square root. For
	 * example, with slop 24 a move of (10,20) gives 500 < 576 and is ignored, so jitter neither
	 * marks a change nor cancels the long click.
	 */
	public void moveViewAction(MotionEvent event) {
		float move_x = event.getRawX() - startPoint.x;
		float move_y = event.getRawY() - startPoint.y;
		
		ViewConfiguration vCfg = ViewConfiguration.get(getContext());
		int tounchSlop = vCfg.getScaledEdgeSlop();
		if((Math.pow(move_x, 2) + Math.pow(move_y, 2)) < Math.pow(tounchSlop, 2))
			return;
		isChange = true;
		longClick = false;
	}

	/**
	 * Clears doubleClick 400 ms later through touchHandler. A NaN from the hook falls back to 2 or
	 * 0.5, and toggling zoom makes successive double taps alternate between enlarging and
	 * shrinking.
	 */
	public void doubleClickAction(){
		doubleClick = true;
		touchHandler.sendEmptyMessageDelayed(TOUCH_ACTION_DOUBLE_CLICK, 400);
		float scale;
		
		scale = adjustZoomValueBeforeDoubliClickAction(zoom? 2f : 0.5f);
		if(Float.isNaN(scale))
			scale = zoom? 2f : 0.5f;
		zoom = !zoom;
		zoomMatrix(scale);
	}
	
	/**
	 * NaN means no override, so doubleClickAction keeps its default factor.
	 */
	protected float adjustZoomValueBeforeDoubliClickAction(float val){
		return Float.NaN;
	}
	
	
	/**
	 * Receives every event from onTouch after the action switch has run.
	 */
	private GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			middlePiont.set(e.getX(),e.getY());
			doubleClickAction();
			
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A single tap inside the double-tap window does not reach the listener.
			if(!doubleClick)
				touchViewAction(e);
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e){
			// Fires only if no pinch is active and nothing has disarmed longClick (a move past the
			// slop, a second finger, or lifting).
			if(mode != MODE_ZOOM && longClick){
				longClickAction();
			}
		}
		
	});
	
	/**
	 * The default only disarms; subclasses add the real action.
	 */
	protected void longClickAction(){
		longClick = false;
	}

	/**
	 * LONG_CLICK runs longClickAction only while still armed; DOUBLE_CLICK ends the window opened
	 * by doubleClickAction.
	 */
	private Handler.Callback touchHandlerCall = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case TOUCH_ACTION_LONG_CLICK:
				if(longClick){
					longClickAction();
				}
				
				break;

			case TOUCH_ACTION_DOUBLE_CLICK:
				doubleClick = false;
				break;
			}
			return true;
		}
	};
	protected Handler touchHandler = new WeakHandler(touchHandlerCall );
	/** Get the distance between two fingers */
	protected float spacing(MotionEvent event) {
		float dist = MotionEventHelper.getDistance(event);
		return dist;
	}

	/**
	 * No-op by default; subclasses apply the double-tap zoom.
	 */
	protected void zoomMatrix(float scale) {
		return;
	}
		
	/** get the middle point between two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		// Averages pointers 0 and 1, so at least two pointers must be down; it is only called on a
		// second finger down.
		float x = MotionEventHelper.getX(event,0) + MotionEventHelper.getX(event,1);
		float y = MotionEventHelper.getY(event,0) + MotionEventHelper.getY(event,1);
		point.set(x / 2, y / 2);
	}

	//funcitons to for save
	public Matrix getCurMatrix(){
		return matrix;
	}
	
	/**
	 * Copies the argument into savedMatrix only; matrix is left as is, and smallestMatrix is
	 * derived from it.
	 */
	public void setCurMatrix(Matrix matrix){
		savedMatrix.set(matrix);
		updateSmallestMatrix();
	}
	
	/**
	 * Shifts mirrored edges back into range: if either x edge is negative, both move by the
	 * oriented width. For example, -800..-200 with width 1000 becomes 200..800. The edges are then
	 * ordered so left <= right and top <= bottom.
	 */
	public Rect getDstRect(){
		BitmapHelper.Size org_size = BitmapHelper.getImageSize(path);
		if(rotateVal%180!=0)
			org_size = new BitmapHelper.Size(org_size.height, org_size.width);
		org_size = PuzzleCommon.getRealSize(org_size);
		
		Rect rect = new Rect();
		boolean left1 = (dstRect.left < 0 || dstRect.right < 0);
		boolean top1 = (dstRect.top < 0 || dstRect.bottom < 0);
		rect.left = left1? (dstRect.left+org_size.width) : dstRect.left;
		rect.right = left1? (dstRect.right+org_size.width) : dstRect.right;
		rect.top = top1? (dstRect.top+org_size.height) : dstRect.top;
		rect.bottom = top1? (dstRect.bottom+org_size.height) : dstRect.bottom;
		
		int left = rect.left < rect.right? rect.left : rect.right;
		int right = left != rect.left? rect.left : rect.right;
		int top = rect.top < rect.bottom? rect.top : rect.bottom;
		int bottom = top != rect.top? rect.top : rect.bottom;
		rect = new Rect(left,top,right,bottom);
		return rect;
	}
	
	/**
	 * Snapshot of a 3x3 matrix. Entries 2 and 5 are the translation and entries 0 and 4 the scale;
	 * after a 90 or 270 rotation those are 0 and the scale sits in skew entries 1 and 3. For
	 * example, scale s rotated 90 gives scale_now_x = -s and scale_now_y = s.
	 */
	class MatrixVal{
		private float[] val = new float[9];
		public float tran_x_now;
		public float tran_y_now;
		public float scale_now_x;
		public float scale_now_y;

		public MatrixVal(Matrix matrix){
			matrix.getValues(val);	
			tran_x_now = val[2];
			tran_y_now = val[5];
			scale_now_x = val[0];
			scale_now_y = val[4];
			if(scale_now_x==0)
				scale_now_x = val[1];
			if(scale_now_y==0)
				scale_now_y = val[3];

		}
		@Override
		public String toString(){
			return scale_now_x+","+scale_now_y+" / "+tran_x_now+","+tran_y_now;
		}
	}

	protected void updateMatrixVal() {
		matrixVal = new MatrixVal(matrix);
	}
	
	/**
	 * Rotated cells swap the thumbnail sides. For example, a 200x400 thumbnail in a 300x300 cell
	 * at rotation 0 gives 300/200 = 1.5, so the height of 600 overflows. The matrix is then
	 * rescaled about its centre by the absolute ratio, so a flip's negative sign is preserved.
	 */
	protected void updateSmallestMatrix(){
		smallestMatrix.set(matrix);
		if(rotateVal%180==0){
			if (thumb_width * dst_height < thumb_height * dst_width)
				scale_smallest = (float)dst_width / thumb_width;
			else
				scale_smallest = (float)dst_height / thumb_height;
		}
		else{
			if (thumb_height * dst_height < thumb_width * dst_width)
				scale_smallest = (float)dst_width / thumb_height;
			else
				scale_smallest = (float)dst_height / thumb_width;
		}

		updateMatrixVal();
		getCenterPoint();
		float scale_fix_x = Math.abs(scale_smallest/matrixVal.scale_now_x);
		float scale_fix_y = Math.abs(scale_smallest/matrixVal.scale_now_y);
		smallestMatrix.postScale(scale_fix_x, scale_fix_y, centerPoint.x, centerPoint.y);
	}

	/**
	 * Displayed size of the thumbnail under the given scales, with sides swapped when rotated,
	 * because the skew entries then carry the opposite axis.
	 */
	private Pair<Float, Float> getRealSize(float scale_now_x, float scale_now_y){
		float width = Math.abs(thumb_width * scale_now_x);
		float height = Math.abs(thumb_height * scale_now_y);
		float real_width, real_height;
		if(rotateVal%180==0){
			real_width = width;
			real_height = height;
		}
		else{
			real_width = height;
			real_height = width;
		}
		Pair<Float, Float> real_size = new Pair<Float, Float>(real_width, real_height);
		return real_size;
	}
	
	/**
	 * With a positive scale, the translation is the left edge, so the centre is tx + w/2. Once tx
	 * reaches dst_width the image is mirrored and tx is its right edge, so the centre is tx - w/2.
	 * For example, tx 600, width 600 and cell 300 give centre 300.
	 */
	protected void getCenterPoint(){
		Pair<Float, Float> real_size = getRealSize(matrixVal.scale_now_x, matrixVal.scale_now_y);
		float real_width = (Float) real_size.first, real_height = (Float) real_size.second;
		
		float x,y;
		if(matrixVal.tran_x_now >= dst_width)
			x = (matrixVal.tran_x_now+(matrixVal.tran_x_now-real_width))/2;
		else
			x = matrixVal.tran_x_now+real_width/2;
		if(matrixVal.tran_y_now >= dst_height)
			y = (matrixVal.tran_y_now+(matrixVal.tran_y_now-real_height))/2;
		else
			y = matrixVal.tran_y_now+real_height/2;

		centerPoint = new PointF(x, y);
	}

    /**
     * If either displayed side is within cell size + 4 px, scales by the larger of the two cover
     * ratios so both axes cover the cell. For example, 290x500 in 300x300 gives 1.034 versus 0.6,
     * so 1.034; otherwise scale stays 1.
     */
    protected void updateLocation() {
		float scale = 1.0f;

		updateMatrixVal();
		if(rotateVal%180==0){
			if(Math.abs(thumb_width * matrixVal.scale_now_x) <= dst_width + 4
 					|| Math.abs(thumb_height * matrixVal.scale_now_y) <= dst_height + 4 ){
				float x_fix = dst_width * 1.0f/ Math.abs(thumb_width * matrixVal.scale_now_x);
				float y_fix = dst_height* 1.0f/ Math.abs(thumb_height* matrixVal.scale_now_y);
				if(x_fix > y_fix)
					scale = x_fix;
				else scale = y_fix;
			}
		}
		else{
			if(Math.abs(thumb_width * matrixVal.scale_now_y) <= dst_height + 4
 					|| Math.abs(thumb_height * matrixVal.scale_now_x) <= dst_width + 4 ){
				float x_fix = dst_height * 1.0f/ Math.abs(thumb_width * matrixVal.scale_now_y);
				float y_fix = dst_width * 1.0f/ Math.abs(thumb_height * matrixVal.scale_now_x);
				if(x_fix > y_fix)
					scale = x_fix;
				else scale = y_fix;
			}
		}
		getCenterPoint();
		matrix.postScale(scale, scale, centerPoint.x, centerPoint.y);
	}

	/**
	 * Checks the oriented width first and corrects at most one axis, then makes the result the new
	 * smallestMatrix.
	 */
	protected void reviseMatrixSize(){
		int width, height;
		if(rotateVal%180 == 0){
			width = thumb_width;
			height = thumb_height;
		}
		else{
			width = thumb_height;
			height = thumb_width;
		}
		float scale = 1.0f;

		updateMatrixVal();
		if(Math.abs(width * matrixVal.scale_now_x) < dst_width )
			scale = dst_width*1.0f / (width * matrixVal.scale_now_x);
		else if(Math.abs(height * matrixVal.scale_now_y) < dst_height)
			scale = dst_height*1.0f / (height * matrixVal.scale_now_y);

		getCenterPoint();
		matrix.postScale(scale, scale, centerPoint.x, centerPoint.y);

		smallestMatrix.set(matrix);
	}

	
	/**
	 * Moves the near edge to the view origin. On an axis with negative scale the translation is
	 * the far edge, so it goes to the real size instead. For example, scale -1.5, width 600 and tx
	 * 450 translate by 150, giving an image spanning 0..600.
	 */
	protected void reviseMatrixPosition(){
		updateMatrixVal();

		Pair<Float, Float> real_size = getRealSize(matrixVal.scale_now_x, matrixVal.scale_now_y);
		float real_width = (Float) real_size.first, real_height = (Float) real_size.second;
		
		getCenterPoint();
		float tran_x, tran_y;

		if(matrixVal.scale_now_x < 0)
			tran_x = real_width - matrixVal.tran_x_now;
		else
			tran_x = - matrixVal.tran_x_now;
		if(matrixVal.scale_now_y < 0)
			tran_y = real_height - matrixVal.tran_y_now;
		else
			tran_y = - matrixVal.tran_y_now;

		matrix.postTranslate(tran_x, tran_y);
	}

	/**
	 * Inverts the matrix to find the visible cell window in thumbnail pixels, then converts it to
	 * source pixels. For example, scale 1.5, tx -150 and cell width 300 give 100..300; with
	 * thumb_scale 0.2 this becomes 500..1500.
	 */
	protected void updateDstRect() {

		updateMatrixVal();

		if(matrixVal.scale_now_x > 0){
			dstRect.left = -(int)(matrixVal.tran_x_now/matrixVal.scale_now_x);
			dstRect.right = dstRect.left + (int)(dst_width/matrixVal.scale_now_x);
		}
		else{
			dstRect.left = (int)(dst_width/matrixVal.scale_now_x - (float)matrixVal.tran_x_now/matrixVal.scale_now_x);
			dstRect.right = -(int)(matrixVal.tran_x_now/matrixVal.scale_now_x);
		}
		if(matrixVal.scale_now_y > 0){
			dstRect.top = -(int)(matrixVal.tran_y_now/matrixVal.scale_now_y);
			dstRect.bottom = dstRect.top+ (int)(dst_height/matrixVal.scale_now_y);
		}
		else{
			dstRect.top = -(int)(matrixVal.tran_y_now/matrixVal.scale_now_y - dst_height/matrixVal.scale_now_y);
			dstRect.bottom = -(int)(matrixVal.tran_y_now/matrixVal.scale_now_y);
		}

		// Needs a nonzero thumb_scale, so setThumbSize must have run.
		dstRect.left = (int)(dstRect.left / thumb_scale);
		dstRect.top = (int)(dstRect.top / thumb_scale);
		dstRect.right = (int)(dstRect.right / thumb_scale);
		dstRect.bottom = (int)(dstRect.bottom / thumb_scale);

		// The rect is transposed so it matches source axes when the image is turned a quarter.
		if(rotateVal%180!=0){
			dstRect = new Rect(dstRect.top,dstRect.left,dstRect.bottom,dstRect.right);
		}

	}

    /**
     * MODE_MOVE clamps the translation with max_trans. A negative bound keeps tx between
     * -|bound*scale| and 0, zero pins tx to 0, and a positive bound (mirrored) keeps it between
     * dst size and |bound*scale|. The other listed modes recompute the bounds instead, and every
     * mode then refreshes dstRect.
     */
    protected void adjustMatrix(int mode) {
		updateMatrixVal();
		
		if(mode == MODE_MOVE){
			if(max_trans_x>0){
				if(matrixVal.tran_x_now > Math.abs(max_trans_x * matrixVal.scale_now_x))
					matrix.postTranslate(Math.abs(max_trans_x * matrixVal.scale_now_x) - matrixVal.tran_x_now, 0);
				else if(matrixVal.tran_x_now < dst_width)
					matrix.postTranslate(dst_width - matrixVal.tran_x_now, 0);
			}
			else if(max_trans_x==0){
				matrix.postTranslate(- matrixVal.tran_x_now, 0);
			}
			else{
				if(matrixVal.tran_x_now < -Math.abs(max_trans_x * matrixVal.scale_now_x))
					matrix.postTranslate(-Math.abs(max_trans_x * matrixVal.scale_now_x) - matrixVal.tran_x_now, 0);
				else if(matrixVal.tran_x_now > 0)
					matrix.postTranslate(- matrixVal.tran_x_now, 0);
			}

			if(max_trans_y>0){
				if(matrixVal.tran_y_now > Math.abs(max_trans_y * matrixVal.scale_now_y))
					matrix.postTranslate(0, Math.abs(max_trans_y * matrixVal.scale_now_y) - matrixVal.tran_y_now);
				else if( matrixVal.tran_y_now< dst_height)
					matrix.postTranslate(0, dst_height - matrixVal.tran_y_now);
			}
			else if(max_trans_y==0){
				matrix.postTranslate(0, - matrixVal.tran_y_now);
			}
			else{
				if(matrixVal.tran_y_now < -Math.abs(max_trans_y * matrixVal.scale_now_y))
					matrix.postTranslate(0, -Math.abs(max_trans_y * matrixVal.scale_now_y) - matrixVal.tran_y_now);
				else if(matrixVal.tran_y_now > 0)
					matrix.postTranslate(0, - matrixVal.tran_y_now);
			}
		}
		else if( mode == MODE_ZOOM || mode == MODE_DOUBLE || mode == MODE_FLIP || mode == MODE_ROTATE){
			int width, height;
			if(rotateVal%180 == 0){
				width = thumb_width;
				height = thumb_height;
			}
			else{
				width = thumb_height;
				height = thumb_width;
			}
			
			// For example, scale 1.5, an oriented width of 400 and a cell width of 300 give 200 -
			// 400 = -200, so tx may range over -300..0 and the 600 px image still spans the cell.
			if(matrixVal.scale_now_x < 0)
				max_trans_x = width;
			else
				max_trans_x = Math.abs(dst_width/matrixVal.scale_now_x) - width;
			if(matrixVal.scale_now_y < 0)
				max_trans_y = height;
			else
				max_trans_y = Math.abs(dst_height/matrixVal.scale_now_y) - height;

			// Rounding to hundredths lets a bound that is zero up to float error take the exact
			// ==0 branch.
			max_trans_x = (float) ((Math.round(max_trans_x * 100)) / 100.0);
			max_trans_y = (float) ((Math.round(max_trans_y * 100)) / 100.0);
		}

		updateDstRect();

	}

    /**
     * Mirrors about the image centre so the covered area stays put. It then recomputes bounds,
     * refreshes smallestMatrix, and re-snapshots savedMatrix so the next gesture starts from the
     * flipped state.
     */
    public void flipImageH() {
		updateMatrixVal();
		getCenterPoint();
		flipH = !flipH;
		matrix.postScale(-1, 1, centerPoint.x, centerPoint.y);

		adjustMatrix(MODE_FLIP);
		setImageMatrix(matrix);

		updateSmallestMatrix();
		savedMatrix.set(matrix);
	}

    /**
     * Vertical counterpart of flipImageH, scaling y by -1 about the same centre.
     */
    public void flipImageV() {
		updateMatrixVal();
		getCenterPoint();
		flipV = !flipV;
		matrix.postScale(1, -1, centerPoint.x, centerPoint.y);

		adjustMatrix(MODE_FLIP);
		setImageMatrix(matrix);

		updateSmallestMatrix();
		savedMatrix.set(matrix);
	}
	
    /**
     * From an upright state, this first enlarges the image so that, once the sides swap, the width
     * covers the cell height or the height covers the cell width. For example, 600 px wide in a
     * 700 px tall cell scales by 1.167. It then rotates 90 about the centre and realigns the
     * translation.
     */
    public void rotateImage() {
		if(rotateVal%180==0){
			updateMatrixVal();
			float scale;
			scale = 1.0f;

			if(Math.abs(thumb_width * matrixVal.scale_now_x) < dst_height)
				scale = dst_height*1.0f / Math.abs(thumb_width * matrixVal.scale_now_x);
			else if(Math.abs(thumb_height * matrixVal.scale_now_y) < dst_width)
				scale = dst_width*1.0f / Math.abs(thumb_height * matrixVal.scale_now_y);

			getCenterPoint();
			matrix.postScale(scale, scale, centerPoint.x, centerPoint.y);
		}

		updateMatrixVal();	
		getCenterPoint();
		matrix.postRotate(90, centerPoint.x, centerPoint.y);
		rotateVal += 90;
		// rotateVal cycles through 0, 90, 180, 270 and back to 0.
		if(rotateVal >= 360) rotateVal = 0;
		
		reviseMatrixPosition();

		adjustMatrix(MODE_ROTATE);
		setImageMatrix(matrix);

		updateSmallestMatrix();
		savedMatrix.set(matrix);
	}
	
	/**
	 * Returns zero-thickness rects in the order left, top, right, bottom, taken from FrameLayout
	 * margins and the layout size; the layout params must be FrameLayout.LayoutParams.
	 */
	public ArrayList<Rect> getLines(){
		FrameLayout.LayoutParams paramAll = (FrameLayout.LayoutParams)this.getLayoutParams();
		int left = paramAll.leftMargin;
		int top = paramAll.topMargin;
		int right = left + paramAll.width;
		int bottom = top + paramAll.height;
	
		ArrayList<Rect> lines = new ArrayList<Rect>();
		Rect left_line = new Rect(left,top, left,bottom);
		Rect top_line = new Rect(left,top, right,top);
		Rect right_line = new Rect(right,top, right,bottom);
		Rect bottom_line = new Rect(left, bottom,right,bottom);
		
		lines.add(left_line);
		lines.add(top_line);
		lines.add(right_line);
		lines.add(bottom_line);
		
		return lines;
	}
	
	protected int roundWidth=0;
	protected int roundHeight=0;
	protected int roundRate=0;
	/**
	 * Clamps to half the shorter side; for example, a 200x100 view asked for 80 gets 50. It is
	 * accepted when the current radii fit within half the view or the new rate is smaller, and it
	 * then redraws.
	 */
	public boolean setRound(int round_rate){
		int width = getWidth() < getHeight() ? getWidth() :getHeight();
		
		if(round_rate > width/2)
			round_rate = width/2;
		if((this.roundWidth<= getWidth() / 2 && this.roundHeight <= getHeight() / 2) || round_rate < this.roundRate){
			this.roundRate = round_rate;
			this.roundWidth = this.roundRate;
			this.roundHeight = this.roundRate;
			invalidate();
			return true;
		}
		return false;
	}

	/**
	 * Fills with paint the region between the top-left corner and a quarter arc of roundWidth by
	 * roundHeight; the three methods below do the same for the other corners.
	 */
	protected void drawLeftUp(Canvas canvas){
		Path path = new Path();  
        path.moveTo(0, this.roundHeight); 
        path.lineTo(0, 0);     
        path.lineTo(this.roundWidth, 0);
        path.arcTo(new RectF(0, 0,this.roundWidth*2, this.roundHeight*2),-90,-90);
        path.close();
        canvas.drawPath(path, this.paint);
	}
	protected void drawLeftDown(Canvas canvas){
		Path path = new Path();  
        path.moveTo(0, getHeight()-this.roundHeight); 
        path.lineTo(0, getHeight());     
        path.lineTo(this.roundWidth, getHeight());
        path.arcTo(new RectF(0, getHeight()-this.roundHeight*2,this.roundWidth*2 + 0,  getHeight()),90,90);
        path.close();
        canvas.drawPath(path, this.paint);
	}
	

	protected void drawRightDown(Canvas canvas){
		Path path = new Path();  
        path.moveTo(getWidth()-this.roundWidth, getHeight()); 
        path.lineTo(getWidth(), getHeight());     
        path.lineTo(getWidth(), getHeight() - this.roundHeight);
        path.arcTo(new RectF(getWidth() - this.roundWidth*2, getHeight() - this.roundHeight*2, getWidth(), getHeight()),0,90);
        path.close();
        canvas.drawPath(path, this.paint);
	}
	protected void drawRightUp(Canvas canvas){
		Path path = new Path();  
        path.moveTo(getWidth(), this.roundHeight); 
        path.lineTo(getWidth(), 0);     
        path.lineTo(getWidth()-this.roundWidth, 0);
        path.arcTo(new RectF(getWidth() - this.roundWidth*2, 0, getWidth(), this.roundHeight*2 + 0),-90,90);
        path.close();
        canvas.drawPath(path, this.paint);
	}

 
}
