/*
 * Runs the panorama capture mode on top of the shared effect capture layout. It sweeps a progress
 * indicator, hides zoom while a sweep runs and posts message 2101 to end the sweep. A shutter
 * press, after a one-second debounce, either finishes a running panorama or requests focus. The
 * focus result event then starts the capture through togglePanorama. Progress events from the
 * capture session (type 2) move the indicator. They also post 2101, which handleMessage turns into
 * finishPanoramaCapture when a panorama is still active. zoomBarHidden, panoramaState and
 * lastSwitchTime carry state between these calls.
 */
package milero.activity.capture;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alletro.CameraCapture;
import com.alletro.CaptureInfo;
import com.ui.RotateTextView;
import com.ui.ViewUtils;

import app.handler.ActivityHandler;
import app.util.ApplicationUtils;
import app.util.Logger;
import app.util.PrefsUtil;

import milero.R;
import milero.activity.CaptureActivity;

public class PanoramaLayout extends EffectCaptureLayout implements Handler.Callback {

    /**
     * Set when startPanoramaCapture hides a visible zoom bar, so that finishPanoramaCapture shows
     * the zoom bar again.
     */
    private boolean zoomBarHidden = false;
    /**
     * Time in milliseconds of the last accepted shutter press, read by the debounce in
     * handleShutterMode.
     */
    private long lastSwitchTime = 0;
    /**
     * Created in createView with this class as its callback; message 2101 requests the end of a
     * running panorama.
     */
    private Handler handler3;
    private FrameLayout portraitPanel, landscapePanel;
    private ImageView horizontalIndicator, verticalIndicator;
    private RotateTextView modeText;

    public PanoramaLayout(CaptureActivity activity, ViewGroup container, int width, int height, int id) {
        super(activity, container, width, height, id);
        Logger.verbose("PanoramaLayout", "create PanoramaLayout");
    }


    @Override
    public void refreshEffects() {
        super.refreshEffects();
        setFocusViewVisible(View.GONE);
        // Picks the indicator arrow for the current orientation; the second argument plays no part
        // in the choice.
        setIndicatorImage(orientationSource.getOrientation(), 242);

    }
    private void togglePanorama() {
        // Puts the indicator back at step 1 before a capture starts or ends, so a new sweep begins
        // from the panel's edge.
        updateIndicatorLayout(orientationSource.getOrientation(), false, 1);
        // Does nothing when the preview is not running; otherwise it finishes an active panorama
        // or starts a new one.
        if (captureSession.isPreviewRunning()) {
            if (captureSession.isPanoramaActive())
                finishPanoramaCapture();
          else startPanoramaCapture();
        }
    }

    private void showLoadingText() {
        modeText.setText(R.string.msg_panorama_loading);
        updateIndicatorLayout(orientationSource.getOrientation(), false, 1);
    }

    private void startPanoramaCapture() {
        // Only a true result from startPanorama shows the panel, plays the sound, sets the tip and
        // hides zoom. The indicator image below is set either way.
        if (captureSession.startPanorama()) {
            showPanelForOrientation(orientationSource.getOrientation());
            ignoreToggle(false);
            // The shutter sound plays only while the "sound" preference is false (default false).
            if (!PrefsUtil.getBoolean("sound", false)) {
                ApplicationUtils.playSoundId(R.raw.shutter_2);
            }
            modeText.setText(R.string.pmk_tip_process);
            if (zoomLayout.getVisibility() == View.VISIBLE) {
                zoomBarHidden = true;
                zoomLayout.setVisibility(View.GONE);
            }
            effectBar.setShutterEnabled(true);
        }
        setIndicatorImage(orientationSource.getOrientation(), 242);
    }

    private void finishPanoramaCapture() {
        // Returns without action when there is no session, or when the capture mode is not 1.
        CameraCapture session = captureSession;
        if (session == null) {
            return;
        }

        if (session.getCaptureMode() != 1) {
            return;
        }

        if (!PrefsUtil.getBoolean("sound", false)) {
            ApplicationUtils.playSoundId(R.raw.panorama_shutter);
        }
        // The result of finishPanorama decides what follows. True (the save has begun) keeps
        // shutter and controller off until the capture event turns them on; false turns both on
        // and shows the loading text.
        boolean saveStarted = captureSession.finishPanorama();
        modeText.setText("");
        portraitPanel.setVisibility(View.GONE);
        landscapePanel.setVisibility(View.GONE);

        // zoomBarHidden stays as it is, so a later finish shows the zoom bar again.
        if (zoomBarHidden) {
            zoomLayout.setVisibility(View.VISIBLE);
        }
        effectBar.setShutterEnabled(!saveStarted);
        if (!saveStarted)
            modeText.setText(R.string.msg_panorama_loading);
        effectBar.setControlsEnabled(!saveStarted);
        ignoreToggle(true);
    }


    private void ignoreToggle(boolean enable) {
    }

    private void showPanelForOrientation(int orientation) {
        // 0 and 180 use the portrait panel; every other value, 90 and 270 included, uses the
        // landscape panel.
        if (orientation == 0 || orientation == 180) {
            portraitPanel.setVisibility(View.VISIBLE);
            landscapePanel.setVisibility(View.GONE);
        } else {
            portraitPanel.setVisibility(View.GONE);
            landscapePanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    protected void resetEffectState() {
        // Ends a running panorama when the effect state is reset, for example on the type -1 event
        // in onEvent.
        if (captureSession.isPanoramaActive())
            finishPanoramaCapture();
    }

    @Override
    public ViewGroup createView(CaptureActivity activity, int layoutId) {
        super.createView(activity, layoutId);

        handler3 = new ActivityHandler(this);
        modeText = (RotateTextView) rootView.findViewById(R.id.menu_text);
        portraitPanel = (FrameLayout) rootView.findViewById(R.id.preview_panel_portrait);
        landscapePanel = (FrameLayout) rootView.findViewById(R.id.preview_panel_landscape);
        horizontalIndicator = (ImageView) rootView.findViewById(R.id.indicator_landscape);
        verticalIndicator = (ImageView) rootView.findViewById(R.id.indicator_portrait);
        // Zoom is reset to 0 only when isSmoothZoomSupported is true.
        if (captureSession.isSmoothZoomSupported()) {
            captureSession.setZoom(0);
        }

        RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) landscapePanel.getLayoutParams();
        // The landscape panel fills a 4:3 area below a 50 dp top strip. With a 1080 px short side
        // and dpToPx(50) = 150, the height is 1080*4/3 - 150 = 1290.
        int h = ApplicationUtils.getScreenShortSide() * 4 / 3 - ApplicationUtils.dpToPx(50);
        lps.height = h;
        lps.topMargin = ApplicationUtils.dpToPx(50);
        landscapePanel.setLayoutParams(lps);

        RelativeLayout topView = (RelativeLayout) rootView.findViewById(R.id.top_view);
        topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentPopup(null);
            }
        });
        portraitPanel.setVisibility(View.GONE);
        landscapePanel.setVisibility(View.GONE);

        // These four buttons are disabled again in every setControlsEnabled call.
        flashButton.setEnabled(false);
        cameraSwitchButton.setEnabled(false);
        timerButton.setEnabled(false);
        levelButton.setEnabled(false);
        return rootView;
    }


    @Override
    protected void setControlsEnabled(boolean on) {
        super.setControlsEnabled(on);
        // Whatever on is, the effect bar controls end up enabled and the flash, camera switch,
        // timer and level buttons end up disabled.
        effectBar.setControlsEnabled(true);
        flashButton.setEnabled(false);
        cameraSwitchButton.setEnabled(false);
        timerButton.setEnabled(false);
        levelButton.setEnabled(false);
        effectBar.setRecordIndicator(false);
    }

    @Override
    public void hide() {
        Logger.info("PanoramaLayout", "dismiss");
        // Shows the drawer again after show2 hid it.
        if (drawer != null && drawer.getVisibility() == View.GONE)
        	drawer.setVisibility(View.VISIBLE);
        // Drops queued finish requests, so none runs after the layout is hidden.
        handler3.removeMessages(2101);
        super.hide();
    }

    @Override
    public boolean handleMessage(Message msg) {

		if (effectBar == null)
			  return false;

        if (msg.what == 2101) {
            // Several progress events can post 2101 in a row; removing the rest makes one delivery
            // handle them all. isPanoramaActive is checked at delivery time, so nothing happens if
            // the panorama has already ended.
            handler3.removeMessages(2101);
            if (captureSession.isPanoramaActive())
                finishPanoramaCapture();
        }

        return true;
    }

    @Override
    protected void tapAt(float x, float y, boolean force) {
        // Tap-to-focus and metering are ignored during a sweep.
        if (!captureSession.isPanoramaActive()) {
            super.touchFocus(x, y, force);
            setMeterPoint(x, y, force);
        }
    }


	@Override
    public void show2() {
        super.show2();
        Logger.info("PanoramaLayout", "show");
        // Level touch is turned off only on a device with several cameras that is using its front
        // camera.
        if (captureSession.hasMultipleCameras() && captureSession.isFrontCamera()) {
            setLevelTouch(false);
        }
        showLoadingText();
        setFocusViewVisible(View.GONE);
        if (drawer != null && drawer.getVisibility() == View.VISIBLE)
        	drawer.setVisibility(View.GONE);

        effectBar.setRecordIndicator(false);

    }

    @Override
    public void handleShutterMode() {
        updateTopViewState();

        // Ignore presses within a second of the previous one.
        long start = System.currentTimeMillis();
        // Rejected presses don't move lastSwitchTime. After a press accepted at 10000, a press at
        // 10500 is ignored and one at 11000 goes through.
        if (lastSwitchTime + 1000 > start)
            return;
        lastSwitchTime = start;
        if (captureSession.isPanoramaActive()) {
            finishPanoramaCapture();
            return;
        }
        if (!captureSession.isPreviewRunning()) {
            return;
        }
        if (isActivityActive()) {
            // A new capture is begun only in capture mode -1. Other modes fall through with no
            // action.
            if (captureSession.getCaptureMode() == -1) {
                setControlsEnabled(false);

                // A true result from requestFocus shows the autofocus-failed text. A false result
                // calls togglePanorama at once instead of waiting for the focus event.
                if (captureSession.requestFocus(false)) {
                    modeText.setText(R.string.msg_autofocus_failed);
                } else {
                	togglePanorama();

                }
            }
        }
    }

    @Override
    protected boolean isZoomSupported() {
        return false;
    }

    @Override
    protected void updateButtons() {
    	ViewUtils.setChildEnabled(bottomBar, R.id.toggle_panorama_button, false);

        if (ratioButton != null) {
            ratioButton.setVisibility(View.GONE);
        }
    }


    @Override
    protected void updateFlashModes() {
        // Supported modes are filled in again from the session on each call.
        flashModes.clear();
        captureSession.addFlashModesTo(flashModes);

        String mode = PrefsUtil.getString("CameraFlash", "auto");
        // Only "off" and "torch" are kept, and only if the camera lists them. A stored "auto", or
        // an unsupported "torch", is replaced by "off" and written back to the preferences.
        if (!(flashModes.contains(mode) && ("off".equals(mode) || "torch".equals(mode)))) {
            mode = "off";
            PrefsUtil.putString("CameraFlash", mode);
        }
        flashHelper.setModes(flashModes, mode);
    }

    private void setIndicatorImage(int orientation, int id) {
        // 90 and 270 change the vertical arrow, 0 and 180 the horizontal one. Any other
        // orientation leaves both as they are.
        if (orientation == 90) {
            verticalIndicator.setImageResource(R.drawable.pano_scene_vertical_top);
        } else if (orientation == 270) {
            verticalIndicator.setImageResource(R.drawable.pano_scene_vertical_bottom);
        } else if (orientation == 0) {
            horizontalIndicator.setImageResource(R.drawable.pano_scene_horizontal_right);
        } else if (orientation == 180) {
            horizontalIndicator.setImageResource(R.drawable.pano_scene_horizontal_left);
        }
    }

    /**
     * Places the indicator at step description (1 to 12) along the panel; values outside that
     * range change nothing. 180 and 270 force reverse, so the indicator is measured from the top
     * or right edge instead of the bottom or left edge.
     */
    private void updateIndicatorLayout(int oritation, boolean reverse, int description) {
        if (oritation == 180 || oritation == 270) {
            reverse = true;
        }
        if (description > 0 && description < 13) {
            if (oritation == 90 || oritation == 270) {
                int maxHeight = landscapePanel.getHeight();
                int h = verticalIndicator.getHeight();
                maxHeight -= h;
                // The free length is split into 11 gaps, so step 1 sits at the edge and step 12 at
                // 11 gaps. With a 560 px panel and a 20 px indicator, the gap is 540/11 = 49, and
                // step 12 gives 539.
                int marginHeight = maxHeight / 11;
                int dh = (description - 1) * marginHeight;
                // Same as dh > maxHeight; it keeps the offset inside the panel.
                if (dh + h > maxHeight + h) {
                    dh = maxHeight;
                }
                FrameLayout.LayoutParams landparams = new FrameLayout.LayoutParams(0, 0);
                landparams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                landparams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                if (reverse) {
                    landparams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    landparams.topMargin = dh;
                    landparams.bottomMargin = 0;
                } else {
                    landparams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    landparams.topMargin = 0;
                    landparams.bottomMargin = dh;
                }
                verticalIndicator.setLayoutParams(landparams);
            } else {
                int maxWidth = portraitPanel.getWidth();
                int w = horizontalIndicator.getWidth();
                maxWidth -= w;
                int marginWidth = maxWidth / 11;
                int dw = (description - 1) * marginWidth;
                if (dw + w > maxWidth + w) {
                    dw = maxWidth;
                }
                FrameLayout.LayoutParams landparams = new FrameLayout.LayoutParams(0, 0);
                landparams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                landparams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                if (reverse) {
                    landparams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    landparams.leftMargin = 0;
                    landparams.rightMargin = dw;
                } else {
                    landparams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                    landparams.leftMargin = dw;
                    landparams.rightMargin = 0;
                }
                horizontalIndicator.setLayoutParams(landparams);
            }
        }
    }

    /**
     * Progress phase read by the type 2 events: 240 is set on the first step, and the first 242
     * event after that changes it to 242.
     */
    private int panoramaState;

    @Override
    public boolean onEvent(final CameraCapture.PendingEvent event, CameraCapture session) {
        boolean handled = false;
        // Only events with eventExtra 1 are handled. Others return false, and a type 2 event also
        // returns false when no panorama is active.
        if (event.eventExtra == 1) {
            handled = true;
            switch (event.eventType) {
                case -1:
                    resetEffectState();
                    activity.setSnapshotVisible(false);
                    setFocusViewVisible(View.GONE);
                    break;

                case 0:
                    setFocusViewVisible(View.GONE);
                    // eventArg1 1 shows the snapshot and locks the shutter and controls; any other
                    // value unlocks them.
                    if (event.eventArg1 == 1) {
                        activity.setSnapshotVisible(true);
                        effectBar.setShutterEnabled(false);
                        effectBar.setControlsEnabled(false);
                    } else {
                        activity.setSnapshotVisible(false);
                        effectBar.setShutterEnabled(true);
                        effectBar.setControlsEnabled(true);
                    }
                    break;

                case 1:
                    activity.setSnapshotVisible(false);
                    // This class's setControlsEnabled turns the effect bar controls back on after
                    // a capture.
                    setControlsEnabled(true);

                    // The result info is passed on only when the payload is a CaptureInfo.
                    if (event.eventPayload instanceof CaptureInfo)
                        handleCaptured((CaptureInfo) event.eventPayload);
                    showLoadingText();
                    break;

                case 2:
                    if (session.isPanoramaActive()) {
                        int what = event.eventArg1;
                        int arg = event.eventArg2;
                        // what 240 with arg 1 marks the start of a sweep. A negative arg asks for
                        // the sweep to finish.
                        if (what == 240) {
                            if (arg == 1) {
                                panoramaState = 240;
                                updateIndicatorLayout(orientationSource.getOrientation(), false, arg);
                            } else if (arg < 0) {
                                handler3.sendEmptyMessage(2101);
                            }
                        } else if (what == 241) {
                            handler3.sendEmptyMessage(2101);
                        } else if (what == 242) {
                            if (panoramaState == 241) {
                                handler3.sendEmptyMessage(2101);
                            } else {
                                if (panoramaState == 240) {
                                    panoramaState = 242;
                                    setIndicatorImage(orientationSource.getOrientation(), panoramaState);
                                }
                                // A positive arg moves the indicator to that step, and a negative
                                // one asks for a finish.
                                if (arg > 0) {
                                    updateIndicatorLayout(orientationSource.getOrientation(), false, arg);
                                } else if (arg < 0) {
                                    handler3.sendEmptyMessage(2101);
                                }

                            }
                            // Step 12 is the last position updateIndicatorLayout accepts, so
                            // reaching it also asks for a finish.
                            if (arg == 12) {
                                handler3.sendEmptyMessage(2101);
                            }
                        } else if (what == 243 || what == 244) {
                            // 243 and 244 end the sweep unless it is still in the starting phase
                            // 240.
                            if (panoramaState != 240) {
                                handler3.sendEmptyMessage(2101);
                            }

                        }


                    } else {
                        handled = false;
                    }
                    break;
                case 3:
                    setControlsEnabled(true);
                    Logger.verbose("PanoramaLayout", "AutoFocus = " + event.eventArg1);
                    // eventArg2 0 toggles capture through togglePanorama. Any other value shows the
                    // loading text.
                    boolean failed = (event.eventArg2 == 0);
                    setFocusViewVisible(View.GONE);
                    setFlashViewVisible(View.GONE);
                    container.invalidate();

                    if (failed) {
                    	togglePanorama();


                    } else {
                        showLoadingText();
                    }
                    break;
            }
        }
        return handled;
    }

    @Override
    public void onRotationChanged(int fromDegrees, int toDegrees, int duration) {
        super.onRotationChanged(fromDegrees, toDegrees, duration);
        // Brings negative angles into range, so -90 becomes 270.
        int rotation = (toDegrees + 360) % 360;
        switch (rotation) {
            case 0:
                // The text is turned against the device rotation: 90 gives 270 and 270 gives 90.
                modeText.setAngle(0);
                break;
            case 90:
                modeText.setAngle(270);
                break;
            case 180:
                modeText.setAngle(180);
                break;
            case 270:
                modeText.setAngle(90);
                break;
        }
        // Fades the text in over one second, and fillAfter keeps it fully visible once the fade
        // ends.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setFillAfter(true);
        modeText.startAnimation(alphaAnimation);
    }

    public void setCaptureEffectSize(int id, int w) {
        // Any call during a running panorama posts a finish request.
        if (captureSession.isPanoramaActive()) {
            handler3.sendEmptyMessage(2101);
        }

    }
}
