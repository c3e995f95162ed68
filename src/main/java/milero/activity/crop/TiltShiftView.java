/*
 * Hands drawing and touch input to a ShapeOverlay that ShapeFactory builds for the given mode, so
 * the shape is drawn over this view and follows the finger. Each touch first clears the
 * controller's current popup, and touches are swallowed while its countdown runs. The first
 * non-null layout params give the overlay its size, and updateParams later passes a new
 * orientation and size. Single taps are reported through an optional TapListener.
 */
package milero.activity.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import milero.activity.capture.EffectCaptureLayout;
import milero.activity.capture.GestureHandler;
import milero.activity.overlay.ShapeFactory;
import milero.activity.overlay.ShapeOverlay;
import milero.activity.overlay.ShapeOverlay.OnStateChangeListener;
import milero.activity.overlay.ShapeState;

public class TiltShiftView extends View {
    private EffectCaptureLayout controller;
    private ShapeOverlay renderer;
    private int mode;

    private boolean initialized;

    public TiltShiftView(Context context, int mode, OnStateChangeListener listener, boolean multitouchDisabled, EffectCaptureLayout controller) {
        super(context);
        this.mode = mode;
        this.controller = controller;
        // The factory may return null; drawing, touch, state and size calls skip the renderer in
        // that case.
        this.renderer = ShapeFactory.create(mode, listener, multitouchDisabled);
        if (this.renderer != null)
            this.renderer.setView(this);
        this.initialized = false;

        // The handler receives this view and the adapter below, which reports single taps.
        new GestureHandler(this, new GestureAdapter());
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (this.renderer != null)
            this.renderer.draw(canvas);
    }

    public int getCurrentTsMode() {
        return this.mode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (controller != null) {
            // clear the capture hook
            controller.setCurrentPopup(null);
        }
        // While the countdown runs, events are consumed without reaching the renderer.
        if (controller != null && controller.countdownRunning) {
            return true;
        }
        if (this.renderer != null) {
            // let the renderer handle the touch
            this.renderer.onTouchEvent(e);
        }

        return super.onTouchEvent(e);
    }

    public void setInitialTsParam(ShapeState param) {
        if (this.renderer != null) {
            this.renderer.setState(param);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Only the first non-null params set the renderer's size; later params leave it unchanged,
        // and updateParams is how a new size reaches it.
        if (!initialized && params != null && this.renderer != null) {
            // get the actual size for the first time.
            this.renderer.setSize(params.width, params.height);
            initialized = true;
        }
        super.setLayoutParams(params);
    }

    private class GestureAdapter implements GestureHandler.GestureCallback {

        @Override
        public boolean onSingleTap(MotionEvent e, View tag) {
            if (tapListener != null)
                tapListener.onSingleTap();
            // Taps count as handled even when no listener is set; the other gesture callbacks
            // return false.
            return true;
        }

        @Override
        public boolean onFling2(MotionEvent e1, MotionEvent e2,
                                float velocityX, float velocityY, View tag) {
            return false;
        }

        @Override
        public boolean onTouch2(MotionEvent e, View tag) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

    }

    public interface TapListener {

        void onSingleTap();

    }

    private TapListener tapListener;

    public void setSingleTapListener(TapListener listener) {
        this.tapListener = listener;
    }

    /**
     * Needs a renderer; passes the orientation and size to it, then redraws the view.
     */
    public void updateParams(int deviceOrientation, int width, int height) {
        this.renderer.onOrientationChanged(deviceOrientation, width, height);
        this.invalidate();
    }

}
