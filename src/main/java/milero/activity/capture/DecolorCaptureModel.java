/*
 * Runs a decolour capture mode on top of EffectCaptureLayout. A toggle switches the preview effect
 * between 0x3f and 0x4b. The user either drags a focus ring, whose position is mapped to preview
 * percentages and sent to the capture session, or turns on auto colour mode, which sends the
 * colour values in m_ranges instead. createView must run first, because it builds the views,
 * handler2 and m_ranges that the other methods use. While auto colour mode is off, message 2401
 * polls the session's effect colour every 100 ms to tint the colouring circle.
 */
package milero.activity.capture;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.handler.ActivityHandler;
import app.util.Logger;
import app.util.PrefsUtil;
import com.alletro.CameraCapture.RegionCaptureRequest;
import com.camera.Size;
import com.ui.DecolorCircleView;
import com.ui.ViewUtils;

import milero.R;
import milero.activity.CaptureActivity;

public class DecolorCaptureModel extends EffectCaptureLayout implements Handler.Callback {

    /**
     * Preview effect value passed to setPreviewEffect and copied into the capture profile; this
     * class only assigns it 0x3f or 0x4b.
     */
    private int mColorMode;
    /**
     * True while auto colour mode is on; then touches no longer move the ring, placeFocusRing
     * stops updating the focus point, and polling by message 2401 stops.
     */
    private boolean mColoringMode;
    /**
     * Side of the focus ring in pixels, set in createView to a tenth of the shorter layout side.
     */
    private int mCircleWidth;

    public DecolorCaptureModel(CaptureActivity captureActivity, ViewGroup viewGroup, int width, int height, int id) {
        super(captureActivity, viewGroup, width, height, id);
        Logger.debug("DecolorCaptureModel", "DecolorCaptureModel");
    }

    @Override
    public int getType() {
        return 2;
    }

    // Moves the focus ring onto the centre of the auto colour toggle.
    private void moveRingToAutoToggle() {
        int[] location = new int[2];
        mAutoColorToggle.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];

        // getLocationOnScreen gives the top-left corner, so half the size is added to reach the
        // centre; a 96-pixel toggle at (900, 1700) centres the ring at (948, 1748).
        x += mAutoColorToggle.getWidth() / 2;
        y += mAutoColorToggle.getHeight() / 2;
        placeFocusRing(x, y, mCircleWidth, mCircleWidth);
    }

    private void startLoadingAnimation() {
        // Spins the loading icon about its own centre, one turn per second, repeating without
        // end.
        RotateAnimation rotateAnimation = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateAnimation.setDuration(1000L);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(this.activity, android.R.anim.linear_interpolator);
        loadingIcon.startAnimation(rotateAnimation);
    }

    /**
     * Runs for message 2402, which createView posts one second after restoring auto colour mode.
     */
    private void updateColorCircle() {
        moveRingToAutoToggle();

        // pack the sampled RGB values into a colour with a fixed alpha
        int color = 0xaa000000 | (m_ranges[2] << 16) | (m_ranges[1] << 8) | m_ranges[0];
        ((DecolorCircleView) coloringCircleView).setColor(color);
    }

    @Override
    public void refreshEffects() {
        super.refreshEffects();
        // Pushes mColorMode to the session and mirrors it on the colour toggle, which is selected
        // only for 0x4b.
        captureSession.setPreviewEffect(mColorMode);
        // colorToggleOn records whether the colour toggle is on, and createView reads it back to
        // restore mColorMode.
        colorToggleOn = (mColorMode != 0x3f);
        boolean pressed = (mColorMode == 0x4b);
        if (pressed) {
            mColorToggle.setSelected(true);
        } else {
            mColorToggle.setSelected(false);
        }
        mAutoColorToggle.setSelected(mColoringMode);

        // In auto colour mode the stored colours are sent again and polling stops; otherwise the
        // focus point is set again from the ring's last centre and polling restarts after one
        // second.
        if (mColoringMode) {
            sendColors(m_ranges);
            handler2.removeMessages(2401);
        } else {
            updateColorPosition(m_touchX, m_touchY);
            handler2.sendEmptyMessageDelayed(2401, 1000);
        }

        effectBar.setRecordIndicator(false);
    }

    @Override
    public void hideEffectUi() {
        super.hideEffectUi();
        if (effectThumbLayout != null) {
            effectThumbLayout.setVisibility(View.GONE);
        }
        if (focusRing != null) {
            focusRing.setVisibility(View.GONE);
            focusRing.clearAnimation();
        }
    }

    @Override
    public void showEffectUi() {
        super.showEffectUi();
        if (drawer != null) {
            drawer.setVisibility(View.GONE);
        }
        if (effectThumbLayout != null) {
            effectThumbLayout.setVisibility(View.VISIBLE);
        }
        if (focusRing != null) {
            focusRing.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void startCapture() {
        // Does nothing unless a session exists, its preview is running and capture is enabled.
        if (captureSession == null || !captureSession.isPreviewRunning() || !captureSession.isCaptureEnabled()) {
            return;
        }
        setMuted(PrefsUtil.getBoolean("sound", false));
        // Controls are disabled for the capture, and the profile is filled from the current mode
        // and colours just before it is passed to takePicture.
        this.setControlsEnabled(false);
        applyProfile(mCaptureProfile);
        captureSession.takePicture(mCaptureProfile);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Without an activity the message is refused before the superclass sees it.
        if (activity == null) {
            return false;
        }
        super.handleMessage(msg);
        switch (msg.what) {
            case 2402:
                updateColorCircle();
                break;
            case 2401:
                // Reads the current effect colour into m_ranges and tints the circle with it,
                // packed the same way as in updateColorCircle.
                captureSession.getEffectColor(m_ranges);

                int color = 0xaa000000 | (m_ranges[2] << 16) | (m_ranges[1] << 8) | m_ranges[0];
                ((DecolorCircleView) coloringCircleView).setColor(color);

                // The message posts itself again every 100 ms until auto colour mode is on;
                // turning the mode on also removes any pending copy.
                if (!mColoringMode) {
                    handler2.sendEmptyMessageDelayed(2401, 100);
                }
                break;
        }
        return true;
    }

    @Override
    public void show2() {
        super.show2();

        startLoadingAnimation();
    }

    @Override
    public void hide() {
        // Pending 2401 and 2402 messages are dropped before hiding, so neither runs after the
        // layout is hidden.
        handler2.removeMessages(2401);
        handler2.removeMessages(2402);
        super.hide();
    }

    // Maps a screen point to percentages of the preview, allowing for the part of the preview cropped off screen.
    private void updateColorPosition(int x, int y) {
        if (captureSession != null) {
            int tmp = this.width - x;
            int layoutHeight = activity.getLayoutHeight();
            int parentHeight = layoutHeight;
            int parentWidth = this.width;
            Size previewSize = captureSession.getPreviewSize();
            // The preview size's width and height are taken crosswise here.
            int desiredHeight = previewSize.width;
            int desiredWidth = previewSize.height;

            // Scales the preview up to cover the layout while keeping its aspect ratio. With a
            // 1080 x 2000 layout and a 1280 x 720 preview, 1080·1280 < 2000·720, so parentWidth
            // becomes 2000·720/1280 = 1125.
            if (parentWidth * desiredHeight < parentHeight * desiredWidth) {
                parentWidth = parentHeight * desiredWidth / desiredHeight;
            } else {
                parentHeight = parentWidth * desiredHeight / desiredWidth;
            }

            // Half of the overflow lies off screen on each side: in that example discardH = (1125
            // - 1080) / 2 = 22 and discardW = 0.
            int discardW = (parentHeight - layoutHeight) / 2;
            int discardH = (parentWidth - this.width) / 2;
            // The screen y becomes m_x, and the x measured from the right edge becomes m_y; a
            // touch at (540, 1000) gives m_x = 1000·100/2000 = 50 and m_y = (540 + 22)·100/1125 ≈
            // 49.96.
            m_x = (y + discardW) * 100.0F / parentHeight;
            m_y = (tmp + discardH) * 100.0F / parentWidth;
            captureSession.setFocusPoint(m_x, m_y);
        }
    }

    @Override
    protected void setControlsEnabled(boolean enabled) {
        super.setControlsEnabled(enabled);
        effectBar.setRecordIndicator(false);
    }

    private void sendColors(int[] ranges) {
        if (captureSession != null) {
            captureSession.setEffectColor(ranges);
        }
    }


    @Override
    public ViewGroup createView(CaptureActivity captureActivity, int resId) {
        rootView = super.createView(captureActivity, resId);

        ViewUtils.setChildVisibility(rootView, R.id.zoom_bar, View.GONE);
        effectThumbLayout = (RelativeLayout) rootView.findViewById(R.id.effect_thumb_layout);
        mColorToggle = (ImageView) rootView.findViewById(R.id.effect_color_toggle_image);
        mAutoColorToggle = (ImageView) rootView.findViewById(R.id.effect_auto_color_toggle_image);
        loadingIcon = (ImageView) rootView.findViewById(R.id.effect_loading_icon);
        focusRing = rootView.findViewById(R.id.focusRing);
        coloringCircleView = rootView.findViewById(R.id.coloring_circle_view);

        clickListener = new DecolorClickListener();
        rootView.setOnClickListener(clickListener);
        mColorToggle.setOnClickListener(clickListener);
        mAutoColorToggle.setOnClickListener(clickListener);

        touchListener = new DecolorTouchListener();
        // The touch listener is only attached when a previewController exists.
        if (previewController != null) {
            previewController.setView(rootView);
            previewController.setCallback(touchListener);
        }

        mLevelRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.zoomLowerLayout);
        handler2 = new ActivityHandler(this);
        // Four colour values: updateColorCircle packs indices 0 to 2 into a colour, and
        // applyProfile copies all four into the crop fields.
        m_ranges = new int[4];
        mColoringMode = false;

        // firstLaunch asks for the previous state to be restored once and is cleared below.
        // autoColorOn carries the auto colour mode across rebuilds.
        if (firstLaunch) {
            mColorMode = colorToggleOn ? 0x4b : 0x3f;
            if (autoColorOn) {
                // Restores the comma-separated list written by saveColorsToPrefs; "10,20,30,0"
                // sets m_ranges to 10, 20, 30 and 0. If nothing is stored, m_ranges keeps its
                // initial zeros.
                String savedColors = PrefsUtil.getString("key_tmp_decolor", null);
                if (savedColors != null) {
                    String[] array = savedColors.split(",");
                    for (int i = 0; i < array.length; i++) {
                        m_ranges[i] = Integer.parseInt(array[i]);
                    }
                }

                mColoringMode = true;
                sendColors(m_ranges);
                // Placing the ring on the auto colour toggle and tinting the circle are deferred
                // by one second through message 2402 rather than done here.
                handler2.sendEmptyMessageDelayed(2402, 1000);
            }
            firstLaunch = false;
        } else {
            // On later rebuilds the colour toggle starts off and auto colour mode stays off.
            mColorMode = 0x3f;
        }
        // Keeps autoColorOn in step with the restored state, so it becomes false on any rebuild
        // after the first.
        autoColorOn = mColoringMode;

        mCaptureProfile = new RegionCaptureRequest();

        rootView.setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) effectThumbLayout.getLayoutParams();
        // Lifts the thumbnail strip above the bottom area by the sum of the activity's two
        // offsets.
        params.bottomMargin = captureActivity.getDefaultOffset() + captureActivity.getBottomOffset();
        effectThumbLayout.setLayoutParams(params);
        if (mLevelRelativeLayout != null) {
            mLevelRelativeLayout.setPadding(0, 0, 0, captureActivity.getBottomOffset());
        }

        // A 1080 x 2000 layout gives a ring 108 pixels across, first centred at (540, 1000).
        mCircleWidth = Math.min(width, captureActivity.getLayoutHeight()) / 10;
        int x = width / 2;
        int y = captureActivity.getLayoutHeight() / 2;
        placeFocusRing(x, y, mCircleWidth, mCircleWidth);

        ViewUtils.setChildEnabled(bottomBar, R.id.level_button, false);
        return rootView;
    }

    @Override
    public void onRotationChanged(int fromDegree, int toDegree, int animDuration) {
        super.onRotationChanged(fromDegree, toDegree, animDuration);
        ViewUtils.rotateView(mColorToggle, fromDegree, toDegree, animDuration);
        ViewUtils.rotateView(mAutoColorToggle, fromDegree, toDegree, animDuration);
    }

    private void saveColorsToPrefs(int[] ranges) {
        if (ranges != null) {
            // Joins the values with commas and no trailing comma, so {10, 20, 30, 0} becomes
            // "10,20,30,0", the form createView parses back; a null array stores nothing.
            String str = "";

            for (int i = 0; i < ranges.length; i++) {
                str += ranges[i];
                if (i < ranges.length - 1) {
                    str += ",";
                }
            }
            PrefsUtil.putString("key_tmp_decolor", str);
        }
    }

    private void placeFocusRing(int x, int y, int ringWidth, int ringHeight) {
        // The last centre is kept so refreshEffects and the toggles can send the focus point again
        // without a new touch.
        m_touchX = x;
        m_touchY = y;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ringWidth, ringHeight);
        params.gravity = Gravity.TOP | Gravity.LEFT;

        params.width = ringWidth;
        params.height = ringHeight;
        // The margins put the ring's top-left corner where its centre lands on (x, y); a 108-pixel
        // ring at (540, 1000) gets margins of 486 and 946.
        params.leftMargin = x - ringWidth / 2;
        params.topMargin = y - ringHeight / 2;
        focusRing.setLayoutParams(params);

        if (!mColoringMode) {
            updateColorPosition(x, y);
        }
    }

    private void applyProfile(RegionCaptureRequest profile) {
        // Copies the colour mode and all four m_ranges values into the profile; startCapture calls
        // this right before takePicture, so the latest values are used.
        profile.effectParam = mColorMode;
        profile.captureType = 2;
        profile.cropMode = 1;
        profile.cropLeft = m_ranges[0];
        profile.cropTop = m_ranges[1];
        profile.cropRight = m_ranges[2];
        profile.cropBottom = m_ranges[3];
    }

    private ImageView mColorToggle;
    private RelativeLayout effectThumbLayout;
    private ImageView mAutoColorToggle;
    private ImageView loadingIcon;
    private View focusRing;
    private View coloringCircleView;
    private DecolorClickListener clickListener;
    private DecolorTouchListener touchListener;
    private Handler handler2;
    private int[] m_ranges;
    private RegionCaptureRequest mCaptureProfile;
    private RelativeLayout mLevelRelativeLayout;

    private int m_touchX;
    private int m_touchY;
    private float m_x;
    private float m_y;

    private class DecolorTouchListener implements GestureHandler.GestureCallback {
        @Override
        public boolean onSingleTap(MotionEvent e, View view) {
            showZoomBar(false);
            return false;
        }

        @Override
        public boolean onFling2(MotionEvent event, MotionEvent event1, float velocityX, float velocityY, View view) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onTouch2(MotionEvent event, View v) {
            // While the effect UI is hidden, touches are consumed without moving the ring.
            if (effectHidden) {
                return true;
            }
            int action = event.getAction();
            switch (action) {
                // On press the ring jumps to the finger and grows to twice its size in 100 ms; on
                // release it shrinks back over 500 ms, and only a real ACTION_UP also calls tapAt.
                case MotionEvent.ACTION_DOWN:
                    if (!mColoringMode) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        placeFocusRing(x, y, mCircleWidth, mCircleWidth);
                        ViewUtils.scaleView(focusRing, 1.0F, 2.0F, 1.0F, 2.0F, 100);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_UP:
                    if (action == MotionEvent.ACTION_UP) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        tapAt(x, y, false);
                    }
                    if (!mColoringMode) {
                        ViewUtils.scaleView(focusRing, 2.0F, 1.0F, 2.0F, 1.0F, 500);
                    }
                    break;
                // Dragging keeps the ring under the finger, and each placement also updates the
                // focus point.
                case MotionEvent.ACTION_MOVE: {
                    if (!mColoringMode) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        placeFocusRing(x, y, mCircleWidth, mCircleWidth);
                        rootView.invalidate();
                    }
                }
                default:
                    break;
            }
            return false;
        }
    }

    private class DecolorClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.effect_auto_color_toggle_image: {
                    // Turning auto colour on sends and saves m_ranges, parks the ring on the
                    // toggle and stops polling.
                    v.setSelected(!v.isSelected());
                    if (v.isSelected()) {
                        mColoringMode = true;
                        autoColorOn = true;

                        sendColors(m_ranges);
                        saveColorsToPrefs(m_ranges);

                        moveRingToAutoToggle();
                        handler2.removeMessages(2401);
                    } else {
                        mColoringMode = false;
                        autoColorOn = false;

                        // Turning it off first sends the focus point for the last ring centre,
                        // then recentres the ring, which sends the centre point again, and
                        // restarts polling at once.
                        updateColorPosition(m_touchX, m_touchY);

                        int x = width / 2;
                        int y = activity.getLayoutHeight() / 2;
                        placeFocusRing(x, y, mCircleWidth, mCircleWidth);
                        handler2.sendEmptyMessage(2401);
                    }
                    break;
                }
                case R.id.effect_color_toggle_image: {
                    v.setSelected(!v.isSelected());
                    // The colour toggle switches mColorMode between 0x4b when selected and 0x3f
                    // when not, applies it to the preview at once, and records the state in
                    // colorToggleOn for createView.
                    if (v.isSelected()) {
                        mColorMode = 0x4b;
                    } else {
                        mColorMode = 0x3f;
                    }
                    captureSession.setPreviewEffect(mColorMode);
                    colorToggleOn = mColorMode != 0x3f;

                    if (mColoringMode) {
                        sendColors(m_ranges);
                    } else {
                        updateColorPosition(m_touchX, m_touchY);
                    }
                    break;
                }
            }

        }

    }

}
