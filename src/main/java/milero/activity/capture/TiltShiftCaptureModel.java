/*
 * Tilt-shift capture mode built on EffectCaptureLayout. A mode button cycles the overlay shape
 * through ModeIconSwitcher, which calls addTiltShiftView to rebuild the TiltShiftView in
 * topLayout. Overlay edits reach onStateChanged and are stored on the activity as its ShapeState.
 * startCapture reads that state back into a FilterCaptureRequest of capture type 5. Rotation turns
 * the button icon the opposite way and forwards the angles to the overlay.
 */
package milero.activity.capture;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alletro.CameraCapture;
import com.alletro.RotateImageView;
import com.ui.ViewUtils;

import app.util.ApplicationUtils;
import app.util.Logger;
import app.util.PrefsUtil;
import milero.R;
import milero.activity.CaptureActivity;
import milero.activity.crop.TiltShiftView;
import milero.activity.overlay.ShapeFactory;
import milero.activity.overlay.ShapeOverlay;
import milero.activity.overlay.ShapeState;

/**
 * 移轴拍摄模式
 */
public class TiltShiftCaptureModel extends EffectCaptureLayout implements
		ShapeOverlay.OnStateChangeListener {
	private TiltShiftView tiltShiftView;
	private CameraCapture.FilterCaptureRequest captureParams2;
	private ModeIconSwitcher buttonController;
	private RelativeLayout topLayout;
	private RelativeLayout bottomLayout;
	protected RotateImageView rotateButton;
	/**
	 * The initializer runs after the base constructor's createView call, so degree is 0 when the
	 * first overlays are built.
	 */
	private int degree = 0;

	public TiltShiftCaptureModel(CaptureActivity parent, ViewGroup parentView,
			int width, int height, int id) {
		super(parent, parentView, width, height, id);

		Logger.debug("TiltShiftLayout", "TiltShiftCaptureModel");
	}

	@Override
	protected void refreshEffects() {
		// After the base refresh, effect 0 is selected, the button is synced to
		// ShapeFactory.currentType when a ShapeState exists, and the shutter and switch are
		// enabled.
		super.refreshEffects();
		super.selectEffect(0, false, false, 0);
		CaptureActivity activity = this.activity;
		if (activity.getSettingsHolder() != null) {
			buttonController.setMode(ShapeFactory.currentType);
		}
		effectBar.setShutterEnabled(true);
		effectBar.setSwitchEnabled(true);
	}

	@Override
	public void hideEffectUi() {
		// The mode button is hidden along with the base effect UI.
		super.hideEffectUi();

		if (rotateButton != null) {
			rotateButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void showEffectUi() {
		super.showEffectUi();

		// The drawer stays hidden in this mode, even while the rest of the effect UI is shown.
		if (drawer != null) {
			drawer.setVisibility(View.GONE);
		}
		if (rotateButton != null) {
			rotateButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void startCapture() {
		// Capture needs a session with a running preview and capture enabled, plus an overlay;
		// otherwise the call does nothing.
		if (captureSession != null && captureSession.isPreviewRunning()
				&& captureSession.isCaptureEnabled()){
			if (tiltShiftView != null){
				// The "sound" preference defaults to false when it is not stored.
				boolean mute = PrefsUtil.getBoolean("sound", false);
				setMuted(mute);
				setControlsEnabled(false);
				
				ShapeState shapeState = activity.getSettingsHolder();
				
				//浅景深效果
				captureParams2 = new CameraCapture.FilterCaptureRequest();
				// The axes are swapped and x is mirrored: x 30 and y 40 give regionX 40 and
				// regionY 70.
				captureParams2.regionX = (int) shapeState.getY();
				captureParams2.regionY = 100 - (int) shapeState.getX();
				// The rotation is shifted by 90 and reduced mod 180: 30 gives 120, and 120 gives
				// 30. A rotation below -90 stays negative, because Java's % keeps the sign.
				captureParams2.regionHeight = (shapeState.getRotation() + 90) % 180;
				captureParams2.regionWidth = shapeState.getSize();
				
				// captureParams2 is created anew for each shot. Fields not set on this shot keep
				// their default values.
				if (shapeState.getOrientation() == 3){
					captureParams2.regionFlags = 1;
				}else if(shapeState.getOrientation() == 2){
					captureParams2.regionScale = shapeState.getAspect();
				}
				
				CameraCapture.FilterCaptureRequest params = captureParams2;
				// This capture type matches the value returned by getType.
				params.captureType = 5;
				params.effectParam = 1041;
				captureSession.takePicture(params);
			}
		}
	}

	@Override
	public ViewGroup createView(CaptureActivity activity, int layoutId) {
		// This runs inside the base constructor, so tiltShiftView is still null here.
		this.rootView = super.createView(activity, layoutId);

		this.topLayout = ((RelativeLayout) this.rootView
				.findViewById(R.id.mode_layout));
		this.rotateButton = ((RotateImageView) this.rootView
				.findViewById(R.id.mode_button));
		// Taps on the mode button come back to onClick, which cycles the shape.
		this.rotateButton.setOnClickListener(this);
		// The switcher starts with no mode, so the first setMode from refreshEffects builds the
		// overlay.
		this.buttonController = new ModeIconSwitcher(this, rotateButton);
		this.bottomLayout = ((RelativeLayout) this.rootView
				.findViewById(R.id.bottom_layout));
		ViewUtils.setChildVisibility(this.rootView,
				R.id.pre_view_thumbnail_sel, View.GONE);
		this.captureParams2 = new CameraCapture.FilterCaptureRequest();
		ViewUtils.setChildEnabled(this.levelButton, R.id.filter_mode_button,
				false);

		this.rootView.setPadding(0, 0, 0, 0);
		// The cast assumes the mode button sits inside a RelativeLayout.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.rotateButton
				.getLayoutParams();
		// The bottom margin is the activity's default offset plus its bottom offset plus 3 dp.
		layoutParams.bottomMargin = (activity.getDefaultOffset()
				+ activity.getBottomOffset() + ApplicationUtils.dpToPx(3));
		this.rotateButton.setLayoutParams(layoutParams);
		if (this.bottomLayout != null) {
			this.bottomLayout.setPadding(0, 0, 0, activity.getBottomOffset());
		}
		return this.rootView;
	}

	@Override
	protected void setControlsEnabled(boolean show) {
		super.setControlsEnabled(show);

		// The switch stays enabled even while startCapture disables the other controls.
		effectBar.setSwitchEnabled(true);
	}

	@Override
	public void hide() {
		super.hide();
	}

	@Override
	protected void updateOnScreenButtons(boolean enabled) {
		super.updateOnScreenButtons(enabled);

		// The overlay follows the enabled state of the on-screen buttons.
		if (tiltShiftView != null) {
			tiltShiftView.setEnabled(enabled);
		}
	}

	@Override
	public void show2() {
		super.show2();
	}

	@Override
	public void onShown() {
		// The thumbnail is hidden again and the effects are refreshed each time the mode is shown.
		ViewUtils.setChildVisibility(this.rootView,
				R.id.pre_view_thumbnail_sel, View.GONE);
		this.refreshEffects();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mode_button:
			// Each tap moves to the next shape, which rebuilds the overlay.
			buttonController.cycleMode();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onRotationChanged(int fromOrientation, int toOrientation,
			int duration) {
		// 按钮图标的角度与屏幕方向相反
		int iconDegree;
		// toOrientation is a rotation already inverted by the base; for example, 90 maps to icon
		// degree 270, 0 maps to 360, and any value outside the four right angles maps to 0.
		switch (toOrientation) {
		case 0:
			iconDegree = 360;
			break;
		case 90:
			iconDegree = 270;
			break;
		case 180:
			iconDegree = 180;
			break;
		case 270:
			iconDegree = 90;
			break;
		default:
			iconDegree = 0;
			break;
		}

		// The base hook runs before the button and overlay are updated.
		super.onRotationChanged(fromOrientation, toOrientation, duration);

		if (rotateButton != null)
			rotateButton.setDegree(iconDegree);

		ShapeState shapeState = this.activity
				.getSettingsHolder();
		// The stored degree and the overlay change only when the activity holds a ShapeState.
		if (shapeState != null) {
			this.degree = toOrientation;
			if (this.tiltShiftView != null)
				this.tiltShiftView.updateParams(fromOrientation,
						toOrientation, duration);

		}
	}

	protected void addTiltShiftView(byte mode) {
		// Each call builds a new overlay sized to the model's width and height, and removeAllViews
		// drops the previous overlay.
		this.tiltShiftView = new TiltShiftView(activity, mode, this, true, this);
		this.tiltShiftView.setSingleTapListener(new TiltShiftTapListener());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				this.width, this.height);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP);
		this.tiltShiftView.setLayoutParams(layoutParams);
		topLayout.removeAllViews();
		topLayout.addView(tiltShiftView);
		if (this.tiltShiftView != null) {
			// The new overlay is turned to the last stored degree at once, with duration 0.
			this.tiltShiftView.updateParams(0, this.degree, 0);
		}
	}

	/**
	 * A single tap on the overlay hides the zoom bar.
	 */
	private class TiltShiftTapListener implements TiltShiftView.TapListener {
		private TiltShiftTapListener() {
		}

		@Override
		public void onSingleTap() {
			TiltShiftCaptureModel.this.showZoomBar(false);
		}
	}

	@Override
	public void onStateChanged(ShapeState appSettingsHolder) {
		// The new state is stored on the activity, where startCapture and onRotationChanged read
		// it back.
		this.activity.setSettingsHolder(appSettingsHolder);
	}

	@Override
	public boolean onFling2(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY, View v) {
		return false;
	}

	@Override
	public int getType() {
		return 5;
	}
}
