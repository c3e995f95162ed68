/*
 * Capture layout that takes a photo once enough faces smile. The shutter toggles face detection.
 * Each face event is mapped from preview to view coordinates and drawn as a smiling or neutral
 * marker, chosen by comparing its score with the sensitivity setting. Smiling faces are counted
 * over the last three frames; once the count passes the threshold, a message to resultHandler
 * stops detection and starts focus or capture. After a capture with the "preview" preference off,
 * detection restarts through the shutter path. The gear button switches sensitivity between two
 * values and shows a hint for one second.
 */
package milero.activity.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.camera.Size;
import com.alletro.CameraCapture;
import com.alletro.CaptureInfo;
import com.alletro.RotateImageView;
import com.ui.RotateView;

import java.util.Timer;
import java.util.TimerTask;

import app.handler.ActivityHandler;
import app.util.PrefsUtil;
import milero.R;
import milero.activity.CaptureActivity;
import milero.activity.WSApplication;

public class SmileCaptureMode extends EffectCaptureLayout implements Handler.Callback
{
	private RotateView[] faceViews;
	private Bitmap normalBitmap, smileBitmap;
	private FrameLayout previewContainer;
	private RotateImageView smileButton2;
	private RelativeLayout controlsLayout;
	private RelativeLayout bottomBar2;
	// five ints per face: x, y, height, width, smile score
	private int[] faceRects;
	private Handler resultHandler;
	/**
	 * Set once onShown has called updatePreview, so that call happens only on the first qualifying
	 * show.
	 */
	private boolean autoTriggered;
	private TextView smileHint;
	private Timer hideTimer;
	/**
	 * Written by updatePreviewScale and read by onEvent to map face coordinates into the view.
	 */
	private float offsetX, offsetY, scale;

	// smiling face counts of the last few frames
	private final int[] recentCounts;
	private int recentIndex;

	public SmileCaptureMode(CaptureActivity activity, ViewGroup rootView, int width, int height, int id)
	{
		super(activity, rootView, width, height, id);
		this.recentCounts = new int[3];
		this.recentIndex = 0;
		this.autoTriggered = false;
	}

	/**
	 * Runs on the Timer thread, so it posts to uiHandler2 instead of touching the hint view
	 * itself.
	 */
	private class SmileHideTask extends TimerTask {

		@Override
		public void run()
		{
			uiHandler2.sendEmptyMessage(0);
		}

	}

	private void updatePreviewScale()
	{
		Size size = captureSession.getPreviewSize();
		// The view's height is used as width and its width as height.
		int width = activity.getViewHeight();
		int height = activity.getViewWidth();
		int previewWidth = size.width;
		int previewHeight = size.height;

		// scale the preview so it covers the view, then center it
		if (previewWidth * height < previewHeight * width) {
			// For example, a 1280x960 preview with width 1920 and height 1080 gives 1280*1080 <
			// 960*1920, so scale = 1.5 and previewHeight = 1440. That yields offsetX = 0 and
			// offsetY = (1440 - 1080) / 2 = 180.
			scale = 1.0f * width / previewWidth;
			previewHeight = previewHeight * width / previewWidth;
			previewWidth = width;
		} else {
			scale = 1.0f * height / previewHeight;
			previewWidth = previewWidth * height / previewHeight;
			previewHeight = height;
		}
		offsetX = (float) (previewWidth - width) * 0.5f;
		offsetY = (float) (previewHeight - height) * 0.5f;
	}

	@Override
	public int getType()
	{
		return 7;
	}

	private Handler uiHandler2 = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Message 0 hides the sensitivity hint. Message 1 reruns the shutter action,
			// re-posting itself every 300 ms while the preview is not running.
			switch (msg.what) {
			case 0:
				smileHint.setVisibility(View.GONE);
				break;
			case 1:
				CameraCapture capture = captureSession;
				if (capture != null && !capture.isPreviewRunning()) {
					uiHandler2.sendEmptyMessageDelayed(1, 300L);
					break;
				} 
				handleShutterMode();
				break;
			default :
				break;
			}
			
		}
	};
	
	/**
	 * Detection state comes from the session's capture mode rather than a local flag.
	 */
	private boolean isSmileDetecting() {
		return captureSession.getCaptureMode() == 7;
	}

	private void startSmileDetection()
	{
		if (isSmileDetecting()) {
			return;
		}
		// If face detection fails to start, message 1 retries the shutter action after 300 ms.
		if (captureSession.startFaceDetection()) {
			
			// Clearing the history keeps smiles from an earlier run from counting toward the
			// threshold.
			resetSmileCounts();
			
			normalBitmap = BitmapFactory.decodeResource(activity.getResources(),
					R.drawable.smile_face_normal);
			smileBitmap = BitmapFactory.decodeResource(activity.getResources(),
					R.drawable.smile_face_smiling);
			effectBar.showRecording();
			String text = activity.getString(R.string.app_name);
			setMessageText(String.format(activity.getString(R.string.capture_tap_smile), text));
		} else {
			uiHandler2.sendEmptyMessageDelayed(1, 300L);
		}
		
	}

	/**
	 * result is true when the smile threshold was met. It is false when the shutter or an effect
	 * reset stops detection, which only shows the idle hint.
	 */
	private void finishSmileCapture(boolean result) {
		if (!isSmileDetecting()) {
			return;
		}
		recycleBitmap(normalBitmap);
		recycleBitmap(smileBitmap);
		normalBitmap = null;
		smileBitmap = null;
		// Passing zero faces hides every marker and also records a zero in the smile history.
		updateFaceViews(0, faceRects);
		captureSession.stopFaceDetection();
		effectBar.hideRecording();

		if (result) {
			setControlsEnabled(false);
			// When requestFocus returns false, capture starts at once.
			if (!captureSession.requestFocus(false)) {
				startCapture();
			}
		} else {
			showMessageRes(R.string.capture_model_smile_poen);
		}
	}

	@Override
	protected void refreshEffects() {
		super.refreshEffects();
		// Recomputes scale and offsets so face mapping follows the current preview size.
		updatePreviewScale();
		showMessageRes(R.string.capture_model_smile_poen);
	}

	@Override
	protected void resetEffectState() {
		if (isSmileDetecting()) {
			finishSmileCapture(false);
		}
	}

	@Override
	public void release() {
		// Removes a pending threshold message so finishSmileCapture cannot run after release.
		resultHandler.removeMessages(2501);
		super.release();
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (activity == null) {
			return false;
		}
		// posted once enough smiles were seen
		if (msg.what == 2501) {
			finishSmileCapture(true);
		}
		return true;
	}

	@Override
	public void onShown()
	{
		super.onShown();
		// Applies only when the device has more than one camera, the front camera is not active,
		// the activity's mode id is not 7, and this has not already fired for this instance.
		if (captureSession != null && captureSession.hasMultipleCameras() && !captureSession.isFrontCamera() && !autoTriggered) {
			if (activity.getCaptureModeId() != 7) {
				autoTriggered = true;
				updatePreview(true);
			}
		}
	}

	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.smile_gear_button)
		{
			// A stored 1 becomes 3 and any other value becomes 1. updateFaceViews compares face
			// scores against the value written to smileConfig.
			int gear = PrefsUtil.getInt("smile_detection_sensitivity", 1);
			if (gear == 1) {
				gear = 3;
			} else {
				gear = 1;
			}
			PrefsUtil.putInt("smile_detection_sensitivity",gear);
			
			WSApplication.getInstance().smileConfig.sensitivity = gear;
			smileHint.setVisibility(View.VISIBLE);
			// Cancelling the earlier timer stops its pending hide from cutting the new hint short.
			if (hideTimer != null) {
				hideTimer.cancel();
				hideTimer.purge();
				hideTimer = null;
			}
			hideTimer = new Timer();
			hideTimer.schedule(new SmileHideTask(), 1000);

			if (gear == 1) {
				smileHint.setText(activity.getResources().getString(R.string.small_smile));
				smileButton2.setImageResource(R.drawable.smile_gear_large);
			} else {
				smileHint.setText(activity.getResources().getString(R.string.large_smile));
				smileButton2.setImageResource(R.drawable.smile_gear_small);
			}
			
		}
		else {
			super.onClick(v);
		}
	}
	
	@Override
	protected void handleShutterMode() {

		updateTopViewState();
		if (captureSession == null)
			return;
		if (isSmileDetecting())
		{
			finishSmileCapture(false);
		}
		else
		{
			if (isActivityActive())
			{
				startSmileDetection();
			}
		}
	}

	@Override
	protected ViewGroup createView(CaptureActivity activity, int resId)
	{
		this.rootView = super.createView(activity, resId);
		if(this.rootView == null) return null;
		smileButton2 = (RotateImageView) rootView.findViewById(R.id.smile_gear_button);
		controlsLayout = (RelativeLayout) rootView.findViewById(R.id.smile_controls_layout);

		smileButton2.setOnClickListener(this);
		resultHandler = new ActivityHandler(this);

		previewContainer = (FrameLayout) rootView.findViewById(R.id.smile_preview_container);
		bottomBar2 = (RelativeLayout) rootView.findViewById(R.id.smile_bottom_bar);
		// There are 16 markers at five ints per face, so faceRects holds 80 ints.
		faceViews = new RotateView[16];
		faceRects = new int[16 * 5];
		for (int i = 0; i < faceViews.length; i++) {
			faceViews[i] = new RotateView(activity);
			previewContainer.addView(faceViews[i]);
			faceViews[i].setVisibility(View.GONE);
		}
		// Timer, level and smile controls stay off in this mode; setControlsEnabled repeats this
		// after the base class re-enables controls.
		timerPanel.setIconEnabled(false);
		timerButton.setEnabled(false);
		levelButton.setEnabled(false);
		smileButton.setVisibility(View.GONE);
		timerLabel.setVisibility(View.GONE);
		steadyGrid.setVisibility(View.GONE);

		smileHint = (TextView) rootView.findViewById(R.id.smile_hint_text);
		
		int gear = PrefsUtil.getInt("smile_detection_sensitivity", 1);

		if (gear == 1) {
			smileButton2.setImageResource(R.drawable.smile_gear_large);
		} else {
			smileButton2.setImageResource(R.drawable.smile_gear_small);
		}

		rootView.setPadding(0, 0, 0, 0);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)controlsLayout.getLayoutParams();
		layoutParams.bottomMargin = (activity.getDefaultOffset() + activity.getBottomOffset());
		controlsLayout.setLayoutParams(layoutParams);
		
		if (bottomBar2 != null) {
			bottomBar2.setPadding(0, 0, 0, activity.getBottomOffset());
		}
		
		return rootView;
	}

	@Override
	protected void setControlsEnabled(boolean enabled)
	{
		super.setControlsEnabled(enabled);
		timerPanel.setIconEnabled(false);
		timerButton.setEnabled(false);
		
		smileButton.setVisibility(View.GONE);
		timerLabel.setVisibility(View.GONE);
		levelButton.setEnabled(false);
	}

	@Override
	public boolean onEvent(CameraCapture.PendingEvent event, CameraCapture capture)
	{

		// Only eventType 4 is handled here: eventArg1 is the face count and the payload holds five
		// ints per face.
		if (event.eventType != 4)
			return super.onEvent(event, capture);
		else {
			int num = event.eventArg1;
			int[] faceArray = (int[])event.eventPayload;
			int newNum = Math.min(num, this.faceRects.length);
			
			// map face rectangles from preview to view coordinates
			for (int i=0; i<newNum;i++)
			{
				// Positions are scaled, then shifted by the centring offset; sizes are only scaled
				// and the score is copied. For example, with scale 1.5 and offsetY 180, y = 400
				// maps to 400*1.5 - 180 = 420.
				this.faceRects[i*5 + 0] = (int)(faceArray[i*5 + 0] * scale - offsetX);
				this.faceRects[i*5 + 1] = (int)(faceArray[i*5 + 1] * scale - offsetY);
				this.faceRects[i*5 + 2] = (int)(faceArray[i*5 + 2] * scale);
				this.faceRects[i*5 + 3] = (int)(faceArray[i*5 + 3] * scale);
				this.faceRects[i*5 + 4] = faceArray[i*5 + 4];
			}

			updateFaceViews(newNum, this.faceRects);
		}
		// Face events are not passed to the superclass.
		return false;
	}

	@Override
	protected void onRotationChanged(int oldOrientation, int newOrientation, int degree)
	{
		super.onRotationChanged(oldOrientation, newOrientation, degree);
		for (int i = 0; i < faceViews.length; ++i)
			faceViews[i].setImageAngle(newOrientation);
	}

	@Override
	protected void handleCaptured(CaptureInfo info)
	{
		super.handleCaptured(info);
		// With the preview preference off, message 1 restarts detection 300 ms after the capture.
		if (!PrefsUtil.getBoolean("preview", true))
		{
			uiHandler2.sendEmptyMessageDelayed(1, 300L);
		}
	}

	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
	
	private void updateFaceViews(int faceCount, int[] faces) {
		int count = 0;

		for (int i = 0; i < faceCount; i++) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) faceViews[i].getLayoutParams();
			params.gravity = Gravity.TOP | Gravity.LEFT;
			// Centres each marker on its point: the first coordinate minus half the height gives
			// the top, and the second coordinate mirrored against width, minus half the width,
			// gives the left. For example, width 1080 and a face (600, 300, 200, 200) give top 500
			// and left 1080 - 300 - 100 = 680.
			params.topMargin = faces[i*5 + 0] - faces[i*5 + 2] / 2;
			params.leftMargin = (width - faces[i*5 + 1]) - faces[i*5 + 3] / 2;
			params.height = faces[i*5 + 2];
			params.width = faces[i*5 + 3];

			faceViews[i].setLayoutParams(params);
			faceViews[i].setVisibility(View.VISIBLE);

			// A score equal to or above the sensitivity counts as a smile.
			if (faces[i*5 + 4] >= WSApplication.getInstance().smileConfig.sensitivity) {
				faceViews[i].setImageBitmap(smileBitmap);
				count++;
			} else {
				faceViews[i].setImageBitmap(normalBitmap);
			}
		}
		for (int i = faceCount; i < faceViews.length; i++) {
			faceViews[i].setVisibility(View.GONE);
		}

		// Ring buffer of three frames: the index advances before the write, so after a reset the
		// first write lands in slot 1. The sum must exceed 3 / 2 = 1, meaning at least two smiling
		// faces across the last three frames. That can be one smile in each of two frames or two
		// smiles in one frame.
		this.recentIndex = (1 + this.recentIndex) % this.recentCounts.length;
		this.recentCounts[this.recentIndex] = count;
		count = 0;
		for (int i = 0; i < this.recentCounts.length; i++)
			count += this.recentCounts[i];
		if (count > this.recentCounts.length / 2) {
			// Resetting before posting keeps the frames that follow from posting again while the
			// message is pending.
			resetSmileCounts();
			this.resultHandler.sendEmptyMessage(2501);
		}
	}
	
	private void resetSmileCounts()
	{
		this.recentIndex = 0;
		for (int i = 0; i < this.recentCounts.length; i++)
			this.recentCounts[i] = 0;
	}

}
