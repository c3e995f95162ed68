/*
 * Implements a smile-triggered capture mode. A shutter press starts the camera's face detection,
 * and each detection result is mapped from preview coordinates onto on-screen overlays. A short
 * history of smiling-face counts then decides when to stop detection, focus and take the photo.
 * Results arrive through onCaptureResult and are drawn by updateFace; a trigger is posted to a
 * weak handler so that stopFace runs from handleMessage. calcFaceOffset, called from restoreState,
 * sets the scale and offsets that results depend on; myHandler re-arms detection after a save and
 * polls until the preview runs.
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
import com.alletro.ImageItem;
import com.alletro.ImageManager;
import com.alletro.RotateImageView;
import com.tools.WeakHandler;
import com.ui.RotateView;
import com.utils.SharedPrefsUtil;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.activity.WSApplication;

public class FaceCaptureModel extends EffectCaptureModel implements Handler.Callback {
	public static final String TAG = "FaceCaptureModel";

	/**
	 * Posted by updateFace when enough recent frames show smiles; handleMessage answers it by
	 * stopping detection and capturing.
	 */
	private static final int KMessageDetectSmile = 2501;

	private RotateImageView faceControl;
	private RelativeLayout faceControlLayout;
	private FrameLayout face_detect;
	/**
	 * One overlay view per detectable face; face_rects holds five ints for each of the 16 views,
	 * hence 80.
	 */
	private RotateView[] face_views;
	private Bitmap face_Bitmap;
	private Bitmap smile_Bitmap;
	private int[] face_rects;
	/**
	 * Set by calcFaceOffset: the scale maps preview pixels to screen pixels, and the offsets
	 * remove half of the overflow where the scaled preview is larger than the screen.
	 */
	private float face_offsetX;
	private float face_offsetY;
	private float face_scale;

	private Handler handler;

	private FrameLayout layout_direction;
	private RelativeLayout layout_priority;

	private Timer timer;
	private TextView faceText;
	/**
	 * Makes show switch to the front camera at most once per model instance.
	 */
	private boolean isShow = false;
	/**
	 * Used both as the stored sensitivity value and as the score threshold written to
	 * config.FACE_STATUS; a face counts as smiling when its fifth int reaches the threshold.
	 */
	private final int SMILE_SENSITIVITY = 1;
	private final int LAUGH_SENSITIVITY = 3;

	public FaceCaptureModel(CaptureActivity activity, ViewGroup attachView, int width, int height, int layoutId) {
		super(activity, attachView, width, height, layoutId);
	}

	protected ViewGroup inflateView(CaptureActivity activity, int layoutId) {
		rootView = super.inflateView(activity, layoutId);
		if (rootView == null) {
			return null;
		}
		faceControl = (RotateImageView) rootView.findViewById(R.id.butn_laugh_control);
		faceControlLayout = (RelativeLayout) rootView.findViewById(R.id.layout_laugh_control);
		faceControl.setOnClickListener(this);
		handler = new WeakHandler(this);
		face_detect = (FrameLayout) rootView.findViewById(R.id.layout_face_detect);
		layout_priority = (RelativeLayout) rootView.findViewById(R.id.layout_priority);
		
		// The overlays start hidden and are shown by updateFace only for detected faces.
		face_views = new RotateView[16];
		face_rects = new int[80];
		for (int i = 0; i < face_views.length; i++) {
			face_views[i] = new RotateView(activity);
			face_detect.addView(face_views[i]);
			face_views[i].setVisibility(View.GONE);
		}
		// The timer and touch-capture controls are disabled and hidden in this mode;
		// enableAllFunction repeats this after the base class re-enables them.
		timeControl.setDefaultIcon();
		btnTime.setEnabled(false);
		btnTouch.setEnabled(false);
		textTimeStatic.setVisibility(View.GONE);
		textTimeTips.setVisibility(View.GONE);
		steadyGridView.setVisibility(View.GONE);
		faceText = (TextView) rootView.findViewById(R.id.face_text);

		// The button icon reflects the saved sensitivity: 1 gives the small-smile icon, and any
		// other value the large one.
		int sensitivity = SharedPrefsUtil.getInt( "smile_detection_sensitivity", SMILE_SENSITIVITY);
		if (sensitivity == SMILE_SENSITIVITY) {
			faceControl.setImageResource(R.drawable.face_micro_bg);
		} else {
			faceControl.setImageResource(R.drawable.face_big_bg);
		}

		rootView.setPadding(0, 0, 0, 0);
		// Lifts the control above the bottom bar by adding both bottom paddings reported by the
		// activity.
		RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) faceControlLayout.getLayoutParams();
		int dstBottom = activity.getBottomDstPadding();
		par.bottomMargin = (activity.getBottomPadding() + dstBottom);
		faceControlLayout.setLayoutParams(par);

		if(layout_priority != null)
		{
			layout_priority.setPadding(0, 0, 0, (int)(activity.getBottomPadding()));
		}
		
		return rootView;
	}

	/**
	 * Mode id 7 is also what isFaceDetecting compares with the camera's capture type, and what
	 * show compares with the previous model.
	 */
	public int getModel() {
		return 7;
	}

	public boolean onCaptureResult(CameraCapture.CaptureMessage mCaptureMessage, CameraCapture mCameraCapture) {
		boolean ret = false;
		switch (mCaptureMessage.what) {
		// Message 4 carries detection results: arg1 is the face count and obj is the flat int
		// array. The first two ints are scaled and shifted into screen space, the sizes are only
		// scaled, and the fifth (the smile score) is copied as is. ret stays false for this case.
		case 4:
			int count = mCaptureMessage.arg1;
			int[] rects = (int[]) mCaptureMessage.obj;
			// each face takes 5 ints; at most one face per view
			count = Math.min(count, face_views.length);
			for (int i = 0; i < count; i++) {
				int index = i * 5;
				face_rects[index + 0] = (int) (rects[index + 0] * face_scale - face_offsetX);
				face_rects[index + 1] = (int) (rects[index + 1] * face_scale - face_offsetY);
				face_rects[index + 2] = (int) (rects[index + 2] * face_scale);
				face_rects[index + 3] = (int) (rects[index + 3] * face_scale);
				face_rects[index + 4] = rects[index + 4];
			}

			updateFace(count, face_rects);
			break;
		default:
			ret = super.onCaptureResult(mCaptureMessage, mCameraCapture);
			break;
		}
		return ret;
	}

	protected void rotate(int fromAngle, int toAngle, int duration) {
		super.rotate(fromAngle, toAngle, duration);
		for (int i = 0; i < face_views.length; i++) {
			face_views[i].setImageAngle(toAngle);
		}
	}

	public boolean handleMessage(Message msg) {
		// Messages can arrive after the activity is gone; returning false then leaves them
		// unhandled.
		if (null == activity) {
			return false;
		}
		switch (msg.what) {
		case KMessageDetectSmile:
			stopFace(true);
			break;
		// Message 12001 carries a map with the image path and location. The location is written
		// into the image's EXIF before saveExif stores mTempItem, which is then cleared.
		case 12001: {
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) msg.obj;
			ImageManager.addExif((String) data.get("imagePath"), 0, (Double) data.get("longitude"), (Double) data.get("latitude"));
			saveExif(mTempItem, activity.getApplicationContext());
			mTempItem = null;
			break;
		}
		}
		return true;
	}

	public void dismiss() {
		// Drops a pending smile trigger so that a capture cannot start after the mode is hidden.
		handler.removeMessages(KMessageDetectSmile);
		super.dismiss();
	}

	public void show() {
		super.show();
		// With the back camera active and another camera available, switches to the front camera
		// once, unless the previous mode was also this one.
		if (mCameraCapture != null && mCameraCapture.hasMoreThanOneCamera() && !mCameraCapture.isFront()) {

			if (!isShow && activity.getPreCaptureModel() != 7) {
				isShow = true;
				switchCamera(true);				
			}
		}
	}

	protected void restoreState() {
		super.restoreState();
		// The offsets depend on the current preview size, so they are recomputed here before any
		// result is mapped.
		calcFaceOffset();
		setTips(R.string.capture_model_smile_poen);
	}

	protected void doCapture() {
		dismissAbstractLayout();
		if (mCameraCapture == null) {
			return;
		}
		// The shutter toggles detection: a press while detecting stops it without taking a photo.
		if (isFaceDetecting()) {
			stopFace(false);
		} else {
			if (checkSDCard()) {
				startFace();
			}
		}
	}

	protected void doAfterSave(ImageItem mTempItem) {
		super.doAfterSave(mTempItem);
		boolean has = SharedPrefsUtil.getBoolean("preview", true);
		// With the preview page turned off, detection restarts by itself: message 1 waits until
		// the preview runs and then calls doCapture.
		if (!has) {
			myHandler.sendEmptyMessageDelayed(1, 300);
		}
	}

	protected void stopCapture() {
		if (isFaceDetecting()) {
			stopFace(false);
		}
	}

	private void startFace() {
		// On success, the smile history is reset and the overlay bitmaps are decoded; stopFace
		// recycles them. If the camera refuses, message 1 leads back here through doCapture once
		// the preview is running.
		if (!isFaceDetecting()) {
			boolean ret = mCameraCapture.startFace();
			if (ret) {
				clearSmileList();
				face_Bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.face_detect);
				smile_Bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.smile_detect);
				mCameraControlBar.startCaptureAnimation();

				String prompt = activity.getString(R.string.app_name);
				String info = activity.getString(R.string.capture_tap_smile);

				setTips(String.format(info, prompt));

			} else {
				myHandler.sendEmptyMessageDelayed(1, 300);
			}
		}
	}

	/**
	 * afFlag true means a smile caused the stop: controls are disabled and takePhoto is called
	 * directly when autoFocus(false) returns false. False only restores the idle tip.
	 */
	private void stopFace(boolean afFlag) {
		if (isFaceDetecting()) {
			recycle(face_Bitmap);
			recycle(smile_Bitmap);
			face_Bitmap = null;
			smile_Bitmap = null;
			// A count of zero hides all 16 overlays and pushes a zero into the smile history.
			updateFace(0, face_rects);
			mCameraCapture.stopFace();

			mCameraControlBar.stopCaptureAnimation();
			if (afFlag) {
				enableAllFunction(false);
				if (!mCameraCapture.autoFocus(false)) {
					takePhoto();
				}
			} else {
				setTips(R.string.capture_model_smile_poen);
			}
		}
	}

	private void recycle(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	protected void enableAllFunction(boolean enable) {
		super.enableAllFunction(enable);
		timeControl.setDefaultIcon();
		btnTime.setEnabled(false);
		textTimeStatic.setVisibility(View.GONE);
		textTimeTips.setVisibility(View.GONE);
		btnTouch.setEnabled(false);

	}

	private boolean isFaceDetecting() {
		return mCameraCapture.getCaptureType() == 7;
	}

	/**
	 * Screen height and width are read swapped. The preview is scaled to cover the screen, and the
	 * overflowing axis is centred by the offsets. Example: preview 640x480, sw 1920, sh 1080;
	 * 640*1080 < 480*1920, so scale 3, w 1920, h 1440, offsetX 0, offsetY 180.
	 */
	private void calcFaceOffset() {
		Size size = mCameraCapture.getPreviewSize();
		int sw = activity.getCurrentHeight();
		int sh = activity.getCurrentWidth();
		int pw = size.width;
		int ph = size.height;

		int w, h;
		if (pw * sh < ph * sw) {
			face_scale = 1.0f * sw / pw;
			w = sw;
			h = sw * ph / pw;
		} else {
			face_scale = 1.0f * sh / ph;
			w = sh * pw / ph;
			h = sh;
		}
		face_offsetX = (w - sw) * 0.5f;
		face_offsetY = (h - sh) * 0.5f;
	}

	/**
	 * Ring buffer of smiling-face counts for the last three result frames.
	 */
	private int[] smileList = new int[3];
	private int smileIndex = 0;

	private void clearSmileList() {
		smileIndex = 0;
		for (int i = 0; i < smileList.length; i++) {
			smileList[i] = 0;
		}
	}

	private void updateFace(int count, int[] rects) {
		// update face
		int smile_count = 0;
		// The rect axes are swapped relative to the view: rects[0] sets the top, rects[1] is
		// mirrored from the right edge of width, and rects[2] and rects[3] are the height and
		// width.
		for (int i = 0; i < count; i++) {
			int index = i * 5;
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) face_views[i].getLayoutParams();
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			lp.topMargin = rects[index + 0] - (rects[index + 2] / 2);
			lp.leftMargin = width - rects[index + 1] - (rects[index + 3] / 2);
			lp.height = rects[index + 2];
			lp.width = rects[index + 3];

			face_views[i].setLayoutParams(lp);
			face_views[i].setVisibility(View.VISIBLE);
			if (rects[index + 4] >= WSApplication.getInstance().config.FACE_STATUS) {
				face_views[i].setImageBitmap(smile_Bitmap);
				smile_count++;
			} else {
				face_views[i].setImageBitmap(face_Bitmap);
			}
		}
		for (int i = count; i < face_views.length; i++) {
			face_views[i].setVisibility(View.GONE);
		}

		// check smile
		smileIndex = (smileIndex + 1) % smileList.length;
		smileList[smileIndex] = smile_count;

		smile_count = 0;
		for (int i = 0; i < smileList.length; i++) {
			smile_count += smileList[i];
		}

		if (smile_count > smileList.length / 2) {
			clearSmileList();
			handler.sendEmptyMessage(KMessageDetectSmile);
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.butn_laugh_control:
			int sensitivity = SharedPrefsUtil.getInt(
					"smile_detection_sensitivity", SMILE_SENSITIVITY);

			if (sensitivity == SMILE_SENSITIVITY) {
				sensitivity = LAUGH_SENSITIVITY;
			} else {
				sensitivity = SMILE_SENSITIVITY;
			}
			SharedPrefsUtil.saveInt("smile_detection_sensitivity", sensitivity);
			// Also updates the live threshold read by updateFace, so the change applies from the
			// next result frame.
			WSApplication.getInstance().config.FACE_STATUS = sensitivity;
			faceText.setVisibility(View.VISIBLE);
			// Cancels any earlier timer so that repeated taps restart the one-second countdown
			// before the label hides.
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
			timer = new Timer();
			timer.schedule(new MyTask(), 1000);
			if (sensitivity == SMILE_SENSITIVITY) {
				faceText.setText(activity.getResources().getString(R.string.small_smile));
				faceControl.setImageResource(R.drawable.face_micro_bg);
			} else {
				faceText.setText(activity.getResources().getString(R.string.large_smile));
				faceControl.setImageResource(R.drawable.face_big_bg);
			}

			break;

		default:
			super.onClick(view);
			return;
		}
	}
	/**
	 * Runs on the Timer thread, so it only posts message 0 to myHandler, which hides the label on
	 * the handler's thread.
	 */
	private class MyTask extends TimerTask {

		public void run() {
			myHandler.sendEmptyMessage(0);
		}

	}
	/**
	 * Bound to the looper of the thread that constructs this model. Message 0 hides the
	 * sensitivity label; message 1 re-posts itself every 300 ms while the preview is not running,
	 * and then calls doCapture.
	 */
	private Handler myHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				faceText.setVisibility(View.GONE);
				break;
			case 1:
				if (mCameraCapture != null
						&& !mCameraCapture.isPreview()) {
					sendEmptyMessageDelayed(1,	300);
				} else {
					doCapture();
				}
				break;
			default:
				break;
			}
		}
	};
}
