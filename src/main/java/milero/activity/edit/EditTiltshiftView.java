/*
 * Shows a tilt-shift overlay as a plain View and hands all geometry to a TiltshiftAttacher that
 * the factory picks from the mode number. The constructor builds the attacher and links it back to
 * this view. The first non-null layout params size it through init, and after that drawing and
 * touches are forwarded to it. A single tap seen by the gesture listener goes to the optional
 * SingleTapListener.
 */
package milero.activity.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import milero.activity.capture.EffectCaptureLayout;
import milero.activity.capture.MyGestureDetector;
import milero.activity.edit.tiltshift.TiltshiftAttacher;
import milero.activity.edit.tiltshift.TiltshiftAttacherFactory;
import milero.activity.edit.tiltshift.TsParam;

public class EditTiltshiftView extends View {

    private TiltshiftAttacher attacher;
    protected MyGestureDetector gestureDetector;
    private SingleTapListener mSingleTapListener;
    private EffectCaptureLayout model;
    private boolean initOK;
    private int currentTsMode;

    public EditTiltshiftView(Context context) {
        // Uses mode 0, no area listener, non-capture drawing and no capture layout; every attacher
        // call below is null-checked in case the factory returns none.
        this(context, 0, null, false, null);
    }

    public EditTiltshiftView(Context context, int tsMode,
                             TiltshiftAttacher.TiltshiftAreaChangeListener listener, boolean isCapture, EffectCaptureLayout model) {
        super(context);
        this.currentTsMode = tsMode;
        this.model = model;
        attacher = TiltshiftAttacherFactory.newTSAttacher(tsMode, listener, isCapture);
        if (attacher != null) {
            attacher.setTiltshiftView(this);
        }
        initOK = false;
        gestureDetector = new MyGestureDetector(this, new EditGestureListener());
    }

    public void setSingleTapListener(SingleTapListener listener) {
        this.mSingleTapListener = listener;
    }

    public void setInitialTsParam(TsParam initParam) {
        if (attacher != null) {
            attacher.setInitialTsParam(initParam);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Width and height are passed on unchanged, so they need to be real pixel sizes. initOK
        // becomes true only after init runs, so a call with null params or no attacher lets a
        // later call try again.
        if (!initOK && params != null) {
            if (attacher != null) {
                attacher.init(params.width, params.height);
                initOK = true;
            }
        }
        super.setLayoutParams(params);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (attacher != null) {
            attacher.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The capture hook is cleared on every touch, before the stop check.
        if (model != null) {
            model.setCurrentPopup(null);
        }

        // Returning true consumes the event before the attacher sees it, so the area cannot be
        // adjusted while the countdown runs.
        if (model != null && model.countdownRunning) {
            // 停止拍摄时,不能再调节,使用这个,能最快速度先拦截住
            return true;
        }

        // 交给本View内部的Attacher处理手势
        if (attacher != null) {
            // The attacher's return value is ignored; the result of this method comes from
            // View.onTouchEvent.
            attacher.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    public static interface SingleTapListener {
        public void onSingleTap();
    }

    public int getCurrentTsMode() {
        return currentTsMode;
    }

    /**
     * Forwards the rotation and then invalidates, so the overlay is redrawn at once.
     */
    public void rotate(int fromAngle, int toAngle, int distance) {
        if (attacher != null) {
            attacher.rotate(fromAngle, toAngle, distance);
        }
        invalidate();
    }

    /**
     * Only a single tap-up is reported and consumed; fling, double tap and plain touch all return
     * false.
     */
    private class EditGestureListener implements MyGestureDetector.Listener {
        @Override
        public boolean onSingleTapUp(MotionEvent e, View view) {
            if (EditTiltshiftView.this.mSingleTapListener != null) {
                EditTiltshiftView.this.mSingleTapListener.onSingleTap();
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float xv, float yv, View v) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onTouch(MotionEvent e, View view) {
            return false;
        }
    }
}
