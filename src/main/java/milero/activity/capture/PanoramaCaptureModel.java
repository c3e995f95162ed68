/*
 * Runs the panorama capture mode: the first shutter press autofocuses, then starts the panorama,
 * and the next press stops it. While capturing, progress messages from the camera
 * (onCaptureResult, what 2) move a thumb along a horizontal or vertical track chosen by device
 * angle. Stop conditions are posted as KMessageStopPanorama to mHandler, and handleMessage stops
 * the panorama. State shared across these paths includes move_dir, clickTime and
 * zoombarlayoutShouldSetVisible. mHandler and the views are created in inflateView, which must run
 * before the other methods.
 */
package milero.activity.capture;

import android.hardware.Camera;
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
import com.alletro.ImageItem;
import com.tools.WeakHandler;
import com.ui.RotateTextView;
import com.ui.ViewHelper;
import com.utils.Log;
import com.utils.SharedPrefsUtil;
import com.utils.Utils;

import milero.activity.CaptureActivity;
import milero.activity.R;

public class PanoramaCaptureModel extends EffectCaptureModel implements Handler.Callback {

	private static final String TAG = "PanoramaLayout";
	/**
	 * Highest frame index the thumb can show; positions 1..12 are spread evenly along the track.
	 */
	private static final int KPMKMaxCount = 12;
	
	private ImageView moveH;
	private ImageView moveV;
	private FrameLayout layout_thumb_h;
	private FrameLayout layout_thumb_v;

	private Handler mHandler;
	private RotateTextView panorama_tip;

	/**
	 * Stop requests from several sources may pile up; handleMessage clears the queue, so they
	 * collapse into one stop.
	 */
	private static final int KMessageStopPanorama = 2101;

	/**
	 * Set when startPanorama hides a visible zoom bar, so stopPanorama knows to show it again.
	 */
	private boolean zoombarlayoutShouldSetVisible = false;

	public PanoramaCaptureModel(CaptureActivity activity, ViewGroup attachView, int demensionsWidth, int demensionsHeight, int layoutid) {
		super(activity, attachView, demensionsWidth, demensionsHeight, layoutid);
		Log.v(TAG, "create PanoramaLayout");
	}
	
	@Override
	public ViewGroup inflateView(CaptureActivity captureActivity, int layoutid) {
		super.inflateView(captureActivity, layoutid);
		mHandler = new WeakHandler(this);
		panorama_tip = (RotateTextView) rootView.findViewById(R.id.panorama_tip);
		layout_thumb_h = (FrameLayout) rootView.findViewById(R.id.layout_thumb_h);
		layout_thumb_v = (FrameLayout) rootView.findViewById(R.id.layout_thumb_v);
		moveH = (ImageView) rootView.findViewById(R.id.view_move_h);
		moveV = (ImageView) rootView.findViewById(R.id.view_move_v);
		// Zoom is forced back to 0 because supportZoom and canZoom both return false in this mode.
		if (mCameraCapture.isZoomSupported()){
			mCameraCapture.setZoom(0);
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout_thumb_v.getLayoutParams();
		// The vertical track spans the 4:3 preview height minus a 50dp top margin, e.g. width
		// 1080px at 3x density: 1440 - 150 = 1290px.
		params.height = Utils.getScreenWidth() * 4 / 3 - Utils.dpToPixel(50);
		params.topMargin = Utils.dpToPixel(50);
		layout_thumb_v.setLayoutParams(params);

		RelativeLayout layoutPanorama = (RelativeLayout) rootView.findViewById(R.id.layout_panorama);

		layoutPanorama.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchControl(null);
				return;
			}
		});
		// Both tracks stay hidden until startPanorama's showThumb picks one for the current angle.
		layout_thumb_h.setVisibility(View.GONE);
		layout_thumb_v.setVisibility(View.GONE);
		btnFlash.setEnabled(false);
		btnCamera.setEnabled(false);
		btnTime.setEnabled(false);
		btnTouch.setEnabled(false);
		return rootView;
	}

	/**
	 * The saved flash mode survives only if supported and it is torch or off; anything else,
	 * including the default auto, becomes off and is saved back, e.g. a saved supported auto
	 * becomes off.
	 */
	@Override
	protected void initFlashSwitcher(){
		flashModes.clear();
		mCameraCapture.getFlashModes(flashModes);
		String lastFlashMode = SharedPrefsUtil.getString("CameraFlash", Camera.Parameters.FLASH_MODE_AUTO);
		if (flashModes.contains(lastFlashMode)){
			if (!Camera.Parameters.FLASH_MODE_TORCH.equals(lastFlashMode)){
				if (!Camera.Parameters.FLASH_MODE_OFF.equals(lastFlashMode)){
					lastFlashMode = Camera.Parameters.FLASH_MODE_OFF;
					SharedPrefsUtil.saveString("CameraFlash", lastFlashMode);						
				}
			}
		}else{
			lastFlashMode = Camera.Parameters.FLASH_MODE_OFF;
			SharedPrefsUtil.saveString("CameraFlash", lastFlashMode);
		}
		flashControl.initFlashModel(flashModes, lastFlashMode);
	}
	
	@Override
	protected void initCameraSwitcher(){
		ViewHelper.setEnabled(leftLayout, R.id.butn_camera, false);
		if (btnScale != null){
			btnScale.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns 1, the same value onCaptureResult checks in msg.captureModel and stopPanorama checks
	 * in getCaptureType().
	 */
	@Override
	public int getModel() {
		return 1;
	}

	/**
	 * Taps focus and meter only while no panorama is running.
	 */
	@Override
	public void onSurfaceClick(float x, float y, boolean isClickEvent){
		if(!mCameraCapture.isDoingPanorama()) {
			doAutoFocus(x, y, isClickEvent);
			doAutoMeter(x, y, isClickEvent);
		}
	}

	/**
	 * Switches to the back camera if the front one is active, resets tip and thumb, and turns
	 * effects off for this mode.
	 */
	@Override
	public void show() {
		super.show();
		Log.i(TAG, "show");
		if (mCameraCapture.hasMoreThanOneCamera() && mCameraCapture.isFront()){
			switchCamera(false);
		}
		resetTip();
		setEffect(0, false, false, 0);
		if (slding_drawer_effect != null && slding_drawer_effect.getVisibility() == View.VISIBLE){
			slding_drawer_effect.setVisibility(View.GONE);
		}
		mCameraControlBar.enableEffect(false);
	}

	/**
	 * Drops any pending stop request so it cannot fire after the mode is dismissed.
	 */
	@Override
	public void dismiss() {
		Log.i(TAG, "dismiss");
		if (slding_drawer_effect != null && slding_drawer_effect.getVisibility() == View.GONE){
			slding_drawer_effect.setVisibility(View.VISIBLE);
		}
        mHandler.removeMessages(KMessageStopPanorama);
        super.dismiss();
	}
	
	@Override
	public void restoreState(){
		super.restoreState();
		setEffect(0, false, false, 0);
		showMove(orientationEx.getAngle(), 242);
	}
	
	/**
	 * Positions the thumb for frame index 1..12; other indexes are ignored. Angles 90/270 use the
	 * vertical track, others the horizontal. Step is (track - thumb)/11, e.g. track 1290, thumb
	 * 90: step 109, index 12 gives 1199, and the clamp keeps the thumb inside the track. Angles
	 * 180/270 force reverse, anchoring to top/right instead of bottom/left; all callers pass
	 * reverse false.
	 */
	private void moveThumbTo(int rotateAngle, boolean reverse, int index) {
		if (rotateAngle == 180 || rotateAngle == 270){
		    reverse = true;
		}

		if (!((index > 0) && (index < KPMKMaxCount + 1))) {
			return;
		}

		if (rotateAngle == 90 || rotateAngle == 270) {
			int parent_length = layout_thumb_v.getHeight();
			int move_length = moveV.getHeight();
			int item_length = (parent_length - move_length) / (KPMKMaxCount - 1);

			int offset = (index - 1) * item_length;
			if (offset + move_length > parent_length) {
				offset = parent_length - move_length;
			}

			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(0, 0);
			if (param == null) {
				return;
			}

			param.width = FrameLayout.LayoutParams.WRAP_CONTENT;
			param.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			if (reverse) {
				param.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				param.topMargin = offset;
				param.bottomMargin = 0;
			} else {
				param.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
				param.topMargin = 0;
				param.bottomMargin = offset;
			}
			moveV.setLayoutParams(param);
		} else {
			int parent_length = layout_thumb_h.getWidth();
			int move_length = moveH.getWidth();
			int item_length = (parent_length - move_length) / (KPMKMaxCount - 1);

			int offset = (index - 1) * item_length;
			if (offset + move_length > parent_length) {
				offset = parent_length - move_length;
			}

			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(0, 0);
			if (param == null) {
				return;
			}

			param.width = FrameLayout.LayoutParams.WRAP_CONTENT;
			param.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			if (reverse) {
				param.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				param.leftMargin = 0;
				param.rightMargin = offset;
			} else {
				param.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				param.leftMargin = offset;
				param.rightMargin = 0;
			}
			moveH.setLayoutParams(param);
		}
	}
	
	/**
	 * Time of the last accepted shutter press; presses within 1000ms of it are dropped, e.g.
	 * accepted at 5000, a press at 5800 is ignored and clickTime stays 5000.
	 */
	private long clickTime = 0;
	/**
	 * One shutter press starts the panorama, the next one stops it.
	 */
	@Override
	public void doCapture() {
		dismissAbstractLayout();
		long curTimeMilis = System.currentTimeMillis();
		if (clickTime + 1000 > curTimeMilis){
			return;
		}
		clickTime = curTimeMilis;
		// A running panorama is stopped; otherwise starting needs preview, an SD card check and
		// getCaptureType() of -1. When autoFocus returns true, the start waits for the focus
		// result (onCaptureResult what 3); otherwise it starts at once.
		if (mCameraCapture.isDoingPanorama()) {
			stopPanorama();
		} else if (mCameraCapture.isPreview() && checkSDCard()){
			if (mCameraCapture.getCaptureType() == -1) {
				enableAllFunction(false);
				if(mCameraCapture.autoFocus(false)) {
					panorama_tip.setText(R.string.auto_focus_ing);
				} else {
					doPanorama();
				}
			}
		}
	}

	/**
	 * Resets the thumb to frame 1, then toggles the panorama if preview is active.
	 */
	private void doPanorama() {
		moveThumbTo(orientationEx.getAngle(), false, 1);
		if (mCameraCapture.isPreview()){
			if (mCameraCapture.isDoingPanorama()) {
				stopPanorama();
			} else {
				startPanorama();
			}
		}
	}
	
	/**
	 * After the base class runs, flash, camera, timer, touch and effect controls are disabled
	 * again, and the surface stays clickable whether enable is true or false.
	 */
	@Override
	protected void enableAllFunction(boolean enable){
		super.enableAllFunction(enable);
		activity.setSurfaceClickable(true);
		btnFlash.setEnabled(false);
		btnCamera.setEnabled(false);
		btnTime.setEnabled(false);
		btnTouch.setEnabled(false);
		mCameraControlBar.enableEffect(false);
	}
	
	@Override
	public void stopCapture(){
		if (mCameraCapture.isDoingPanorama()){
			stopPanorama();
		}
	}
	
	private void switchIcon(boolean show) {
	}

	/**
	 * Only a successful camera start shows the track, plays the start sound (skipped when the
	 * "sound" preference is true) and hides the zoom bar. It also enables the shutter so the next
	 * press can stop. The arrow icon is refreshed either way.
	 */
	private void startPanorama() {

		if (mCameraCapture.startPanorama()) {
			int n = orientationEx.getAngle();
			showThumb(n);
			switchIcon(false);
			boolean mute = SharedPrefsUtil.getBoolean("sound", false);
			if (!mute){
				Utils.playSound(R.raw.take_video_start);
			}
			panorama_tip.setText(R.string.pmk_tip_process);
			if (zoombarLayout.getVisibility() == View.VISIBLE){
				zoombarlayoutShouldSetVisible = true;
				zoombarLayout.setVisibility(View.GONE);
			}
			mCameraControlBar.enableCapture(true);
		}
		showMove(orientationEx.getAngle(), 242);
	}

	/**
	 * Acts only when getCaptureType() is 1. If the camera's stopPanorama returns true, the shutter
	 * and surface stay disabled until onCaptureResult's what 0 with arg1 not 1 re-enables them.
	 */
	private void stopPanorama() {
		if (mCameraCapture == null) {
			return;
		}
		if (mCameraCapture.getCaptureType() == 1){
			boolean mute = SharedPrefsUtil.getBoolean("sound", false);
			if (!mute){
				Utils.playSound(R.raw.take_video_end);
			}
			boolean capturing = mCameraCapture.stopPanorama();
			panorama_tip.setText("");
			layout_thumb_h.setVisibility(View.GONE);
			layout_thumb_v.setVisibility(View.GONE);
			if (zoombarlayoutShouldSetVisible){
				zoombarLayout.setVisibility(View.VISIBLE);
			}
			mCameraControlBar.enableCapture(!capturing);
			if (!capturing) {
				panorama_tip.setText(R.string.pmk_tip_begin);
			}
			activity.setSurfaceClickable(!capturing);
			switchIcon(true);
		}
	}

	/**
	 * Picks the arrow image for the angle; angles other than 0/90/180/270 leave the images
	 * unchanged.
	 */
	private void showMove(int angle, int dir) {
		if (angle == 90) {
			moveV.setImageResource(R.drawable.move_t);
		} else if (angle == 270) {
			moveV.setImageResource(R.drawable.move_b);
		} else if (angle == 0) {
			moveH.setImageResource(R.drawable.move_r);
		} else if (angle == 180) {
			moveH.setImageResource(R.drawable.move_l);
		}
	}

	/**
	 * Handles only capture model 1 and returns true for handled messages. what 0 toggles the
	 * processing dialog on arg1, 1 delivers the saved ImageItem, -1 stops capture, 2 reports
	 * progress and 3 reports the autofocus result.
	 */
	@Override
	public boolean onCaptureResult(CameraCapture.CaptureMessage msg, CameraCapture camCapture) {
		boolean res = false;
		if (msg.captureModel == 1) {
			switch (msg.what) {
				case 0:
					showFocusView(View.GONE);
					res = true;
					if(msg.arg1==1){
						activity.showProcessingDialog();
						mCameraControlBar.enableCapture(false);
						activity.setSurfaceClickable(false);
					}else{
						activity.dismissProcessingDialog();
						mCameraControlBar.enableCapture(true);
						activity.setSurfaceClickable(true);
					}	
				break;
				case 1:{
					activity.dismissProcessingDialog();
					res = true;
					enableAllFunction(true);
					if (msg.obj instanceof ImageItem){
						doAfterSave((ImageItem)msg.obj);
					}
					resetTip();
				}
				break;
				case -1:
					stopCapture();
					activity.dismissProcessingDialog();
					showFocusView(View.GONE);
					res = true;
				break;
				// arg1 is a direction code and arg2 a frame count. 240 with frame 1 begins
				// tracking; 242 after 240 switches phase and moves the thumb. Reaching 12 frames,
				// a negative frame count, 241, or 243/244 outside phase 240 posts a stop. res is
				// set only while a panorama runs.
				case 2:
					if (camCapture.isDoingPanorama()) {
						int direction = msg.arg1;
						int frames = msg.arg2;
						if (direction == 240) {
							if (frames == 1){
								move_dir = 240;
								moveThumbTo(orientationEx.getAngle(), false, frames);
							} else if (frames < 0) {
								mHandler.sendEmptyMessage(KMessageStopPanorama);
							}
						} else if (direction == 241){
							mHandler.sendEmptyMessage(KMessageStopPanorama);
						} else if (direction == 242) {
							if (move_dir == 241) {
								mHandler.sendEmptyMessage(KMessageStopPanorama);
							} else {
								if (move_dir == 240){
									move_dir = 242;
		                            showMove(orientationEx.getAngle(), move_dir);
								}
								if (frames > 0){
	                                moveThumbTo(orientationEx.getAngle(), false, frames);
								}else if(frames < 0){
	                                mHandler.sendEmptyMessage(KMessageStopPanorama);
	                            }
							}
							if (frames == KPMKMaxCount) {
								mHandler.sendEmptyMessage(KMessageStopPanorama);
							}
						} else if (direction == 243
								|| direction == 244) {
							if (move_dir != 240) {
								mHandler.sendEmptyMessage(KMessageStopPanorama);
							}
						}
					res = true;
					}
				break;
				// Completes doCapture's autofocus path; arg2 of 0 means focused and starts the
				// panorama, otherwise the tip is reset.
				case 3:
				    enableAllFunction(true);
					Log.v(TAG, "AutoFocus = "+msg.arg1);
					boolean focused = (msg.arg2==0);
					showFocusView(View.GONE);
					showMeterView(View.GONE);
					attachView.invalidate();
					if(focused) {
						doPanorama();
					} else {
						resetTip();
					}
					res = true;
				break;
			}
		}
		return res;
	}

	private void resetTip() {
		panorama_tip.setText(R.string.pmk_tip_begin);
		moveThumbTo(orientationEx.getAngle(), false, 1);
	}
	
	@Override
	protected boolean supportZoom(){
		return false;
	}

	@Override
	protected boolean canZoom(){
		return false;
	}

	/**
	 * Any orientation change during a panorama posts a stop, because the track and thumb layout
	 * depend on the angle.
	 */
	@Override
	public void onOrientationChanged(int orientation, int lastOrientation) {
		super.onOrientationChanged(orientation, lastOrientation);
		if (mCameraCapture.isDoingPanorama()){
			mHandler.sendEmptyMessage(KMessageStopPanorama);
		}
	}

	/**
	 * end is normalised first, so -90 becomes 270. The tip angle is mirrored for 90 and 270, e.g.
	 * end 90 sets 270. The tip then fades in over one second.
	 */
	@Override
	public void rotate(int start, int end, int during) {
		super.rotate(start, end, during);
		switch ((end + 360) % 360) {
			case 0:
				panorama_tip.setAngle(0);
				break;
			case 90:
				panorama_tip.setAngle(270);
				break;
			case 180:
				panorama_tip.setAngle(180);
				break;
			case 270:
				panorama_tip.setAngle(90);
				break;
			default:
				break;
		}
		AlphaAnimation alpAnima = new AlphaAnimation(0.0f, 1.0f);
		alpAnima.setDuration(1000);
		alpAnima.setFillAfter(true);
		panorama_tip.startAnimation(alpAnima);
	}

	/**
	 * Angles 0/180 show the horizontal track and others the vertical one, matching moveThumbTo's
	 * split for 0/90/180/270.
	 */
	private void showThumb(int angle) {
		if (angle == 0 || angle == 180) {
			layout_thumb_h.setVisibility(View.VISIBLE);
			layout_thumb_v.setVisibility(View.GONE);
		} else {

			layout_thumb_h.setVisibility(View.GONE);
			layout_thumb_v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Removes queued duplicates before stopping, so repeated stop posts result in a single
	 * stopPanorama.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (activity == null) {
			return false;
		}
		switch (msg.what) {
			case KMessageStopPanorama:
				mHandler.removeMessages(KMessageStopPanorama);
				if (mCameraCapture.isDoingPanorama()){
					stopPanorama();
				}
				break;
		}
		
		return true;
	}

	/**
	 * Progress phase from what 2 messages: 0 initially, 240 after the first frame, 242 once
	 * direction 242 arrives.
	 */
	private int move_dir;
}
