/*
 * Base for the blur-area shapes: it stores the view size, turns touch events into one- and
 * two-finger move calls, and reports the area through a TiltshiftAreaChangeListener. init(int,
 * int) must run before touches or drawing; it picks the default or saved shape and then calls
 * notifyChange. notifyChange fades the view out, sends the current parameters and keeps them as
 * lastParam for the next init.
 */
package milero.activity.edit.tiltshift;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.utils.MotionEventUtils;

import milero.activity.edit.EditTiltshiftView;

/**
 * 滤镜特效view的管理者，负责接受触屏事件，提供操作的接口，并将操作变化的参数传给TiltshiftAreaChangeListener
 */
public abstract class TiltshiftAttacher {
	private static final int LINE_COLOR = 0xDDDDDDDD;
	private boolean isCapture=false;
	/**
	 * 上一次的参数，用于初始化view的位置和大小
	 */
	private TsParam lastParam;

	/**
	 * 用于刷新和播放动画的view
	 */
	private EditTiltshiftView tsView;
	/**
	 * Stroke paint shared with subclasses; their capture drawing switches it to a DST_OUT fill.
	 */
	protected Paint paint;
	/**
	 * 当在某些情况先不能接受移动的其他点的事件时，将ignoreSinglePoint设置为true
	 */
	private boolean ignoreSinglePoint;
	protected TiltshiftAreaChangeListener listener;
	/**
	 * Last pointer positions a move was applied from; updated only when a subclass reports that it
	 * handled the move.
	 */
	private float lastX0, lastX1, lastY0, lastY1;
	/**
	 * 方框模糊特效view的长度和宽度
	 */
	protected int viewHeight, viewWidth;

	public TiltshiftAttacher(boolean isCapture) {

		paint = new Paint();
		paint.setColor(LINE_COLOR);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);
		this.isCapture=isCapture;
		
	}

	/**
	 * 设置用于刷新的view
	 * 
	 * @param tsView
	 */
	public void setTiltshiftView(EditTiltshiftView tsView) {
		this.tsView = tsView;
	}

	/**
	 * 设置参数变化监听者，在参数变化后触发
	 * 
	 * @param listener
	 */
	public void setTiltshiftAreaChangeListener(TiltshiftAreaChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * 根据view尺寸初始化模糊方框所在的位置
	 * 
	 * @param viewWidth
	 * @param viewHeight
	 */
	public void init(int viewWidth, int viewHeight) {
		this.viewWidth=viewWidth;
		this.viewHeight=viewHeight;
		
		// In capture mode a saved parameter set keeps the current geometry unchanged; edit mode
		// rebuilds the shape from it.
		if (isCapture) {
			if (this.lastParam == null) {
				init();
			} 
		}else {
			if (this.lastParam == null) {
				init();
			} else {
				init(lastParam);
			}
		}
		// Reports the initial area and starts the fade-out at once.
		notifyChange();
	}

	/**
	 * 设置初始参数
	 * 
	 * @param tsParam
	 */
	public void setInitialTsParam(TsParam tsParam) {
		lastParam=tsParam;
	}

	/**
	 * 处理单点移动和两点缩放
	 */
	public final boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			startTouch();
			lastX0 = event.getX();
			lastY0 = event.getY();
			break;

		case MotionEvent.ACTION_POINTER_DOWN: {
			// 出现第2个接触点
			ignoreSinglePoint=true;
			
			// Index of the pointer that went down; only indexes 0 and 1 are recorded.
			int pointPosition = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			if (pointPosition == 1) {
				lastX1 = MotionEventUtils.getX(event, pointPosition);
				lastY1 = MotionEventUtils.getY(event, pointPosition);
			} else if (pointPosition == 0) {
				lastX0 = MotionEventUtils.getX(event, pointPosition);
				lastY0 = MotionEventUtils.getY(event, pointPosition);
			}

			startMultiTouch();
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			// 非最后一个接触点抬起
			int pointPosition = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			finishMultiTouch();
			// Sends an update only when the event reports at most one pointer.
			if (MotionEventUtils.getPointerCount(event) <= 1) {
				notifyChange();
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 最后一个接触点抬起
		case MotionEvent.ACTION_OUTSIDE:

			// Lets one-finger drags work again once the gesture ends; before that, a finger left
			// over from a pinch does not move the area.
			ignoreSinglePoint = false;
			if (MotionEventUtils.getPointerCount(event) <= 1) {
				notifyChange();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int pointCount = MotionEventUtils.getPointerCount(event);
			if (!ignoreSinglePoint && pointCount == 1) {
				float x = event.getX();
				float y = event.getY();
				// Small movements under a subclass threshold are not lost, since the old point
				// stays and the offset keeps growing.
				if (this.move(lastX0, lastY0, x, y)) {
					lastX0 = x;
					lastY0 = y;
				}
			} else if (pointCount == 2) {
				float x0 = MotionEventUtils.getX(event, 0);
				float y0 = MotionEventUtils.getY(event, 0);
				float x1 = MotionEventUtils.getX(event, 1);
				float y1 = MotionEventUtils.getY(event, 1);

				if (this.move(lastX0, lastY0, x0, y0, lastX1, lastY1, x1, y1)) {
					lastX0 = x0;
					lastY0 = y0;
					lastX1 = x1;
					lastY1 = y1;
				}
			}
			break;
		default:
			break;
		}
		// Always consumes the event so later events of the same gesture keep arriving.
		return true;
	}

	abstract void init();

	/**
	 * 单点移动，返回是否处理了这次移动
	 */
	abstract boolean move(float fromX, float fromY, float toX, float toY);

	/**
	 * 两点缩放，返回是否处理了这次移动
	 */
	abstract boolean move(float fromX0, float fromY0, float toX0, float toY0, float fromX1, float fromY1, float toX1, float toY1);

	/**
	 * 旋转模糊区域，默认不处理
	 */
	public void rotate(int srcAngle, int dstAngle, int time) {

	}

	/**
	 * 根据当前角度更新模糊区域
	 */
	public abstract void updateRotate();

	protected void refreshUI() {
		if (tsView != null) {
			tsView.invalidate();
		}

	}

	/**
	 * 绘制模糊区域
	 */
	public abstract void draw(Canvas canvas);

	abstract void init(TsParam initParam);

	public int getViewWidth() {
		return viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	/**
	 * 
	 * 获取当前view相应的变化参数，主要提供给notifyChange()使用，用来触发接口回调
	 * 
	 * @return
	 */
	public abstract TsParam getTiltshiftParam();

	public interface TiltshiftAreaChangeListener {
		/**
		 * 模糊区域位置，角度等参数变化时回调
		 */
		void onTsAreaChange(TsParam tsAreaPrams);
	}

	/**
	 * 开始手指触摸时操作
	 */
	protected void startTouch() {
		// Stops a running fade so the outline shows again while touched.
		if (tsView != null) {
			tsView.clearAnimation();
		}
	}

	/**
	 * 开始多点触摸事件时
	 */
	protected void startMultiTouch() {

	}

	/**
	 * 多点触摸结束
	 */
	protected void finishMultiTouch() {

	}

	/**
	 * 用户操作回调通知
	 */
	protected void notifyChange() {
		// 淡出动画
		if (tsView != null && tsView.getVisibility() == View.VISIBLE && !isCapture) {
			// Fades over 2 seconds and stays hidden after it, until the next touch clears it.
			Animation anim = new AlphaAnimation(1f, 0f);
			anim.setDuration(2000);
			anim.setFillAfter(true);
			tsView.startAnimation(anim);
		}

		TsParam param = getTiltshiftParam();

		if (listener != null && param != null) {
			listener.onTsAreaChange(param);
		}

		// Either branch leaves lastParam holding the parameters just reported, which init(int,
		// int) reads later.
		if (param == null || !param.equals(lastParam)) {
			lastParam = param;
		}
	}

}
