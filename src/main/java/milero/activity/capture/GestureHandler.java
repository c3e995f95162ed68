/*
 * Routes touches on one target view into a GestureDetector and passes its fling, single-tap-up and
 * double-tap gestures, plus every raw touch, to a GestureCallback. The constructor registers this
 * object as the view's touch and click listener. setView and reattach repeat that registration,
 * detach removes it, and release drops the detector, callback and view. Gesture methods return the
 * callback's result, or false when no callback is set.
 */
package milero.activity.capture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/***
 * 捕捉手势
 */
public class GestureHandler implements GestureDetector.OnGestureListener, View.OnTouchListener, View.OnClickListener,
        GestureDetector.OnDoubleTapListener {
    /**
     * This object serves as the gesture listener and, through setOnDoubleTapListener in the
     * constructor, the double-tap listener too.
     */
    private GestureDetector gestureDetector = new GestureDetector(this);
    private View target;//响应事件的视图
    private GestureCallback callback;//手势回调

    public GestureHandler(View view, GestureCallback cb) {
        this.callback = cb;
        this.target = view;
        this.target.setOnTouchListener(this);
        // Setting a click listener makes the view clickable, even though onClick does nothing.
        this.target.setOnClickListener(this);
        gestureDetector.setOnDoubleTapListener(this);
    }

    public void onClick(View v) {
    }

    /***
     * 重新设置view
     */
    public void setView(View view) {
        // The previous view keeps this listener; its events still reach onTouch2, but they no
        // longer come from target, so they are consumed without going to the detector.
        this.target = view;
        this.target.setOnTouchListener(this);
        this.target.setOnClickListener(this);
    }

    /***
     * 释放手势
     */
    public void release() {
        // Release leaves the view's listeners registered, so call detach first to unhook them from
        // the view.
        this.gestureDetector = null;
        this.callback = null;
        this.callback = null;
        this.target = null;
    }

    /***
     * 关联手势
     */
    public void reattach() {
        if (target != null) {
            target.setOnTouchListener(this);
            target.setOnClickListener(this);
        }
    }

    /***
     * 双击事件
     * @param e MotionEvent
     * @return 回调结果，没有回调时为 false
     */
    public boolean onDoubleTap(MotionEvent e) {
        if (callback != null) {
            return callback.onDoubleTap(e);
        } else {
            return false;
        }
    }

    /***
     *
     * @param event 触发事件1
     * @param event1 触发事件2
     * @param velocityX 水平方向移动速度
     * @param velocityY 垂直方向移动速度
     * @return  回调结果，没有回调时为 false
     */
    public boolean onFling(MotionEvent event, MotionEvent event1, float velocityX, float velocityY) {
        if (callback != null)
            return callback.onFling2(event, event1, velocityX, velocityY, target);
        else
            return false;
    }

    /***
     *  触发单击事件
     * @param e MotionEvent
     * @return  回调结果，没有回调时为 false
     */
    public boolean onSingleTapUp(MotionEvent e) {
        if (callback != null)
            return callback.onSingleTap(e, target);
        else
            return false;
    }

    /***
     * 触摸事件
     * @param v view视图
     * @param event  MotionEvent
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (callback != null) {
            // onTouch2's result is ignored, and every event reaches the callback before gesture
            // detection.
            callback.onTouch2(event, v);
        }
        if (v == target) {
            // When the detector returns false, Android passes the event on to the view's own touch
            // handling.
            return gestureDetector.onTouchEvent(event);
        } else {
            // Events from any other view are consumed here.
            return true;
        }
    }

    /***
     * 设置手势回调
     * @param cb  GestureCallback
     */
    public void setCallback(GestureCallback cb) {
        callback = cb;
    }

    /***
     * 取消视图的事件关联
     */
    public void detach() {
        // target stays set, so reattach can register again later.
        if (target != null) {
            target.setOnTouchListener(null);
            target.setOnClickListener(null);
        }
    }

    public interface GestureCallback {
        boolean onFling2(MotionEvent event, MotionEvent event1, float velocityX, float velocityY, View view);

        boolean onTouch2(MotionEvent event, View view);

        boolean onSingleTap(MotionEvent e, View view);

        boolean onDoubleTap(MotionEvent e);
    }

    //以下函数未实现
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

}
