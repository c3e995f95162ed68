/*
 * Runs the effect photo capture screen: it inflates the filter strip, bottom buttons, zoom bar,
 * level layout and timer labels, and feeds touch, fling, key, sensor and camera events into one
 * CameraCapture session taken from the activity. A shot starts in handleShutterMode, which
 * captures at once, waits for autofocus, runs a per-second countdown through handler messages, or
 * arms the steady shutter that fires once sensor readings stay ready for a second. startCapture
 * blocks preview clicks briefly and calls captureFrame or takePicture. The camera replies through
 * onEvent, and handleCaptured then returns the image to a calling activity, saves it and writes
 * EXIF effect text, or opens the review screen. Most choices are read from PrefsUtil keys at the
 * moment of use, so a changed preference applies on the next call. show2 and hide register and
 * unregister listeners in pairs, and release nulls the session and helpers, so it has to come
 * last.
 */
package milero.activity.capture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talmetec.AnalyticsUtil;
import com.camera.CameraManager;
import com.camera.Size;
import com.alletro.CameraCapture;
import com.alletro.CaptureInfo;
import com.alletro.ImageManager;
import com.alletro.RotateImageView;
import com.database.FilterDbManager;
import com.database.MediaStoreUtils;
import com.rensabex.EffectEngine;
import com.ui.HScrollView;
import com.ui.MyViewPager;
import com.ui.SteadyGridView;
import com.ui.VerticalSeekBar;
import com.ui.WrapSlidingDrawer;
import com.quavovel.EffectView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.handler.ActivityHandler;
import com.camera.CameraFocusSensorEvent;
import camera.device.DeviceHelper;
import app.effect.EffectInfo;
import app.effect.EffectManager;
import app.effect.EffectPresets;
import app.exif.ExifHelper;
import app.exif.info.EffectInfoFormatter;
import app.exif.info.ExifInfo;
import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.FileUtils;
import app.util.Logger;
import app.util.MediaStorage;
import app.util.PrefsUtil;
import app.util.ThumbnailMaker;
import milero.R;
import milero.activity.ActivityHelper;
import milero.activity.AutoReviewActivity;
import milero.activity.BaseActivity;
import milero.activity.CaptureActivity;
import milero.activity.HomeActivity;
import milero.activity.SettingActivity;
import milero.activity.wxapi.WechatShareHelper;
import milero.gallery.NewGalleryActivity;
import milero.mall.MallActivity;
import milero.mall.PersonalFiltersActivity;
import app.dialog.BaseDialog;
import app.dialog.MessageDialog;
import app.share.popup.CaptureSettingsPopup;

@SuppressLint("InflateParams")
public class EffectCaptureLayout extends KeyCaptureModel implements
		CameraCapture.EventCallback, Handler.Callback,
		CapturePanel.PanelListener, CameraFocusSensorEvent.IFocusSensorListener,
		CaptureSettingsPopup.ItemClickListener,
		GestureHandler.GestureCallback, BaseDialog.BaseListener,
		View.OnClickListener {

	/**
	 * Message codes for the handler built in createView; handleMessage switches on them, and hide
	 * removes every pending one but MSG_START_CAPTURE.
	 */
	private static final int MSG_SHOW_COUNTDOWN_SELF = 2202;
	private static final int MSG_START_CAPTURE = 2203;
	private static final int MSG_WATERMARK_JUMP = 2204;
	private static final int MSG_DELAY_CAPTURE = 2300;
	/**
	 * Sent around a capture: MSG_BLOCKING makes the preview unclickable, and MSG_UNBLOCKING,
	 * posted 100 or 300 ms later, makes it clickable again.
	 */
	private static final int MSG_BLOCKING = 4642;
	private static final int MSG_UNBLOCKING = 4643;
	/**
	 * Values of touchMode while a finger drags the focus or metering indicator, with 0 for no
	 * drag; the hide runnables and onFling2 check them so a drag is left alone.
	 */
	private static final int ID_FOCUS_TOUCH = 10101;
	private static final int ID_METER_TOUCH = 10102;

	/**
	 * Gate for opening the settings screen from the popup: cleared when SettingActivity is started
	 * and set again in createView, so further taps before then do nothing.
	 */
	public static boolean canOpenSettings = true;
	/**
	 * One-shot request read in createView: when set, the pager opens on its last page and the flag
	 * is cleared.
	 */
	public static boolean showLastPage;
	public static boolean colorToggleOn;
	public static boolean autoColorOn;
	public static boolean layoutChanged;
	public static boolean firstLaunch;
	protected RotateImageView cameraSwitchButton;
	protected RotateImageView ratioButton;
	protected RotateImageView levelButton;
	protected RotateImageView flashButton;
	protected RotateImageView timerButton;
	protected RotateImageView captureButton;
	protected RotateImageView smileButton;

	/**
	 * Last metering and focus points in layout pixels. createView starts them at the layout
	 * centre; taps, drags and the focus key read and update them.
	 */
	protected float touchMeterX;
	protected float touchMeterY;
	protected float touchFocusX;
	protected float touchFocusY;
	protected CameraCapture.CaptureRequest captureParams;
	protected GestureHandler previewController;
	protected HScrollView effectScroll;
	protected FlashModeController flashHelper;
	protected CamcorderQualityButton qualityButton;
	protected SurfaceView previewSurface;
	protected VerticalSeekBar zoomSeekBar;
	protected FrameLayout levelLayout;
	protected FrameLayout zoomLayout;
	protected TextView messageText;
	/**
	 * 0, ID_FOCUS_TOUCH or ID_METER_TOUCH; set on ACTION_DOWN in onTouch2 and reset to 0 by the
	 * hide runnables and touchFocus.
	 */
	private int touchMode = 0;
	protected HintOverlay touchHintHelper;
	private Handler uiHandler = new Handler();
	/**
	 * Posted 2 s after a drag or fling. Hides both indicators without animation, then focuses at
	 * the last focus point unless a capture is running, so a dragged focus point is applied once
	 * the finger has lifted.
	 */
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			setFlashViewVisible(View.GONE, false);
			setFocusViewVisible(View.GONE, false);
			if (captureSession != null
					&& !captureSession.isCaptureInProgress()) {
				focusAtPoint(touchFocusX, touchFocusY);
			}
			touchMode = 0;
		}
	};

	/**
	 * Posted after taps and focus results; it hides the indicators but leaves them alone while a
	 * drag is under way.
	 */
	private Runnable autoHideRunnable = new Runnable() {
		@Override
		public void run() {
			if (touchMode != ID_FOCUS_TOUCH && touchMode != ID_METER_TOUCH) {
				setFocusViewVisible(View.GONE);
				setFlashViewVisible(View.GONE);
				touchMode = 0;
			}

		}
	};
	/**
	 * Posted 4 s after the zoom bar shows; hideZoomBar(true) fades it out.
	 */
	protected Runnable hideZoomRunnable = new Runnable() {
		@Override
		public void run() {
			hideZoomBar(true);
		}
	};

	/**
	 * Popup that currently owns the screen; setCurrentPopup swaps it and decides from it whether
	 * the zoom bar may show.
	 */
	private CaptureHook currentPopup;

	/**
	 * photograph countdown
	 */
	protected int countdownLeft;
	/**
	 * countdownLeft counts down from countdownStart while MSG_SHOW_COUNTDOWN_SELF ticks;
	 * countdownRunning tells handleShutterMode whether the next shutter press should cancel
	 * instead of start.
	 */
	public boolean countdownRunning;
	protected int countdownStart;

	protected ViewGroup rootView;

	protected CapturePanel effectBar;
	protected CameraCapture captureSession;
	/**
	 * Guards the focus key against repeated ACTION_DOWN events; cleared on its ACTION_UP.
	 */
	private boolean volumeDownHeld = false;
	/**
	 * Set on the first ACTION_DOWN of the camera, centre or volume-shutter key and cleared on its
	 * ACTION_UP, so holding the key fires the shutter once. The keys share this flag, so while one
	 * is held the others do not shoot.
	 */
	private boolean volumeKeyCaptured = false;
	/**
	 * Steady-shutter state: steadyReady is the latest result of SteadyGridView.updateLevel,
	 * countdownArmed is set while a MSG_DELAY_CAPTURE is pending, and steadyAllowed drops to false
	 * when a reading during that wait is not ready.
	 */
	private boolean steadyReady = false;
	private boolean countdownArmed = false;
	private boolean steadyAllowed = true;
	/**
	 * Time of the last handled sensor reading, used to drop readings that arrive under 400 ms
	 * apart; readings within 400 ms of construction are dropped too.
	 */
	private long lastSensorTime = System.currentTimeMillis();
	private EffectItemClickListener itemClickListener;
	private EffectPagerAdapter pagerAdapter;
	private EffectAdapter effectAdapter;
	private List<View> pageViews;
	protected ArrayList<String> flashModes;
	protected FrameLayout bottomBar;
	private boolean popupShown = false;
	protected Handler handler;
	protected ImageView drawerHandle;
	protected WrapSlidingDrawer drawer;
	protected CountdownTimer timerPanel;
	protected GridView effectGrid;
	/**
	 * Set while the steady shutter is waiting, the effect UI is hidden meanwhile
	 */
	protected boolean pendingShow = false;

	private MyViewPager effectPager;
	private CaptureSettingsPopup popupMenu;
	protected int bottomPadding;
	protected SteadyGridView steadyGrid;
	protected TextView countdownText;
	protected TextView timerLabel;
	protected VolumeMuter audioController;
	protected boolean landscapeMode;
	/**
	 * Strip item size, padding and spacing in pixels, computed in initItemSize and used for the
	 * grid width, scroll offsets and adapter views.
	 */
	private int itemWidth;
	private int itemHeight;
	private int itemPadding;
	protected int effectTypeId;
	private int effectGroupId;
	private int selectedIndex;
	protected TextView effectNameText;
	private Animation zoomShowAnim;
	private Animation zoomHideAnim;
	private Animation zoomInAnim;
	private Animation zoomOutAnim;
	protected TextView timerHintLabel;
	protected LinearLayout contentBar;
	private LinearLayout zoomInfoLayout;
	private int itemGap;
	private float textSize;
	/**
	 * Range [firstVisible, lastVisible) of strip positions allowed to load thumbnails; updated by
	 * updateVisibleRange.
	 */
	private int firstVisible = 0;
	private int lastVisible = 0;
	/**
	 * Thumbnail size used when the effect/filter_none.png asset cannot be measured; initItemSize
	 * replaces it with the asset's size when it can.
	 */
	private int filterWidth = 109;
	private int filterHeight = 111;
	/**
	 * True while hideEffectUi has hidden the effect controls; onFling2 ignores effect swipes then.
	 */
	public boolean effectHidden = false;
	/**
	 * Set by release; onPanelAction returns at once when it is set.
	 */
	protected boolean destroyed;
	private CameraFocusSensorEvent orientationSensor;
	private ZoomSeekListener zoomListener;

	/**
	 * showZoomBar(false) shows the zoom bar without a fade and starts its 4 s auto-hide when zoom
	 * is supported.
	 */
	public EffectCaptureLayout(CaptureActivity sa, ViewGroup s, int w,
			int h, int id) {
		super(sa, s, w, h, id);
		Logger.info("EffectCaptureModel", "create EffectCaptureLayout");
		showZoomBar(false);
	}

	private void dismissPopups() {
		// Dismiss the menu, then run the shutter.
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
		handleShutterMode();
		// Clearing the popup last lets setCurrentPopup bring the zoom bar back when zoom is
		// supported.
		setCurrentPopup(null);
	}

	/**
	 * Zoom, focus and volume keys are ignored while a panel is showing.
	 */
	private boolean isInputBusy() {
		PanelCaptureModel panel = captureConfig.getPanel();
		return panel != null && panel.isShowing();
	}

	private void loadZoomAnimations() {
		zoomShowAnim = AnimationUtils.loadAnimation(activity,
				R.anim.top_slide_in);
		zoomHideAnim = AnimationUtils.loadAnimation(activity,
				R.anim.bottom_slide_out);
		// Fill-after keeps each view at its final animated state when the animation ends.
		zoomHideAnim.setFillAfter(true);
		zoomShowAnim.setFillAfter(true);
	}

	/**
	 * Finds the zoom layout on each call but looks the seek bar up once, wiring it to
	 * zoomListener, which therefore has to exist first. captureSession must be set for the support
	 * checks.
	 */
	private void setupZoomBar() {
		zoomLayout = (FrameLayout) rootView.findViewById(R.id.layout_zoom);
		if (zoomSeekBar == null) {
			zoomSeekBar = (VerticalSeekBar) zoomLayout
					.findViewById(R.id.seek_zoom);
			zoomSeekBar.setThumbOffset(ApplicationUtils.dpToPx(15));
			zoomSeekBar.setOnSeekBarChangeListener(zoomListener);
		}
		Logger.verbose("EffectCaptureLayout",
				"is smoothZoom supported :" + captureSession.isSmoothZoomSupported());
		Logger.verbose("EffectCaptureLayout",
				"is Zoom supported :" + captureSession.isZoomSupported());
		zoomLayout.clearAnimation();
		// Unsupported zoom hides the layout; otherwise visibility is left to showZoomBar and
		// hideZoomBar.
		if (!isZoomSupported()) {
			zoomLayout.setVisibility(View.GONE);
		}
	}

	// Devices on which live effects are captured from the preview frame
	private static boolean isBlockedDevice() {
		// Matches Build.DEVICE by prefix; isEffectSupported can return true only when one of these
		// matches.
		return Build.DEVICE.startsWith("GT-S5360")
				|| Build.DEVICE.startsWith("GT-S5830")
				|| Build.DEVICE.startsWith("GT-S5570I")
				|| Build.DEVICE.startsWith("GT-S5300")
				|| Build.DEVICE.startsWith("V768")
				|| Build.DEVICE.startsWith("GT-S5363")
				|| Build.DEVICE.startsWith("GT-S6802")
				|| Build.DEVICE.startsWith("GT-B5512")
				|| Build.DEVICE.startsWith("GT-S6102")
				|| Build.DEVICE.startsWith("cayman")
				|| Build.DEVICE.startsWith("warp2");
	}

	/**
	 * Scrolls the strip so the selected effect ends near the right edge. Example: index 5 with
	 * item 226 px and gap 43 px gives 6 × 269 = 1614 px; on a 1080 px short side the strip scrolls
	 * to 534. Offsets within the screen scroll back to 0, and any exception is only logged.
	 */
	private void scrollToSelectedEffect() {
		try {
			int screenWidth = ApplicationUtils.getScreenShortSide();
			effectTypeId = PrefsUtil.getInt("effect_type_id", 0);
			// The +1 counts the item itself, so offset is the right edge of the selected item.
			int itemIndex = EffectManager.indexInGroup(effectTypeId, landscapeMode) + 1;
			int offset = itemIndex * (itemWidth + itemGap);
			if (offset > screenWidth) {
				effectScroll.scrollTo(offset - screenWidth, 0);
			} else {
				effectScroll.scrollTo(0, 0);
			}
		} catch (Exception e) {
			Logger.info("EffectCaptureLayout", "scrollToIndexLocation,scroll to fail");
		}
	}

	/**
	 * Pushes the level layout 60 dp down; skipped when it has no layout params yet.
	 */
	private void adjustLevelMargin() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) levelLayout
				.getLayoutParams();
		if (params != null) {
			params.topMargin = ApplicationUtils.dpToPx(60);
			levelLayout.setLayoutParams(params);
		}
	}

	/**
	 * Sizes the GridView as one row: a column per effect plus one for the more item outside group
	 * 11000. Example: 10 effects with item 226 px and gap 43 px give 11 columns and 11 × 269 =
	 * 2959 px. Also refreshes effectGroupId from the preferences.
	 */
	@SuppressWarnings("deprecation")
	private void updateGridLayout() {
		effectGroupId = PrefsUtil.getInt("effect_group_id", 10102);
		ViewGroup.LayoutParams params = effectGrid.getLayoutParams();
		int columns;
		if (params != null) {
			if (effectGroupId != 11000) {
				effectGrid.setNumColumns(EffectManager.getCurrentSize() + 1);
				columns = EffectManager.getCurrentSize() + 1;
			} else {
				effectGrid.setNumColumns(EffectManager.getCurrentSize());
				columns = EffectManager.getCurrentSize();
			}
			params.height = itemHeight;
			params.width = (itemWidth + itemGap) * columns;
			effectGrid.setLayoutParams(params);
		}
	}

	/**
	 * Re-reads flash modes and zoom support, then turns the on-screen buttons when the rotation
	 * changed since the last call.
	 */
	private void refreshOrientation() {
		updateFlashModes();
		setupZoomBar();
		int prevRot = lastRotation;
		// Converts the sensor orientation into the opposite rotation: 90 gives 270, and 0 stays 0
		// because of the % 360.
		lastRotation = (360 - orientationSource.getOrientation()) % 360;
		int newRot = lastRotation;
		// Only a change is passed on, with 0 as the start angle and no animation time.
		if (newRot != prevRot) {
			onRotationChanged(0, newRot, 0);
		}
	}

	protected boolean isFocusViewVisible() {
		return activity.isFocusVisible();
	}

	/**
	 * Without metering there is no metering indicator to wait for, so this returns true and only
	 * the focus view decides in onTouch2 and onEvent.
	 */
	protected boolean canMeter() {
		if (isMeteringEnabled()) {
			return activity.isFlashVisible();
		}
		return true;
	}

	/**
	 * Called when a shot ends or the snapshot clears, so volumes the muter lowered for the shutter
	 * come back.
	 */
	protected void notifyShutterIdle() {
		VolumeMuter muter = audioController;
		if (muter != null) {
			muter.restoreVolumesDelayed();
		}
	}

	/**
	 * Level touch counts as on for any nonzero camera_level_touch. The level layout shows only in
	 * types 0, 9 and 16, and then the zoom bar is shown too.
	 */
	protected void updateLevelButton() {
		if (PrefsUtil.getInt("camera_level_touch", 0) != 0) {
			levelButton.setImageResource(R.drawable.btn_mode_level_touch_open);
			levelButton.setFocusable(false);
			if (getType() != 0 && getType() != 9 && getType() != 16) {
				levelLayout.setVisibility(View.GONE);
			} else {
				levelLayout.setVisibility(View.VISIBLE);
				showZoomBar(false);
			}
		} else {
			levelLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Update the preview effect image
	 */
	protected void refreshEffects() {
		// Reapplies the stored effect without a hint, then syncs the zoom bar, grid selection,
		// grid width and loaded range to the session and preferences.
		effectTypeId = PrefsUtil.getInt("effect_type_id", 0);
		selectEffect(effectTypeId, false, false, 0);
		activity.layoutGridView(View.VISIBLE);
		activity.layoutLevelView(View.VISIBLE);
		if (isZoomSupported()) {
			int zoomLevel = captureSession.getZoomLevel();
			int maxZoom = captureSession.getMaxZoom();
			// Clamping the maximum to 1 keeps the division below from dividing by zero.
			if (maxZoom < 1) {
				maxZoom = 1;
			}
			// Scales the camera zoom level onto the bar. Example: zoom 10 of 30 on a 100-step bar
			// gives 1000 / 30 = 33 by integer division.
			int progress = zoomLevel * zoomSeekBar.getMax() / maxZoom;
			zoomSeekBar.setProgress(Math.round(progress));
		}
		previewSurface = activity.getPreviewSurface();
		PrefsUtil.getInt("time_smile_steady", -1);
		selectedIndex = EffectManager.indexInGroup(effectTypeId, landscapeMode);
		effectGrid.setSelection(selectedIndex);
		updateGridLayout();
		if (effectScroll != null) {
			updateVisibleRange(effectScroll.getScrollX());
		}
		effectAdapter.notifyDataSetChanged();
	}

	/**
	 * Hides only the panel, unlike hideEffectUi, and leaves effectHidden unchanged.
	 */
	public void hideEffectBar() {
		effectBar.setPanelHidden(true);
	}

	/**
	 * Same visibility rule as updateLevelButton without touching the button or the zoom bar; it
	 * does nothing before createView has found the level layout.
	 */
	protected void updateLevelVisibility() {
		if (levelLayout != null) {
			if (PrefsUtil.getInt("camera_level_touch", 0) != 0) {
				if (getType() != 0 && getType() != 9 && getType() != 16) {
					levelLayout.setVisibility(View.GONE);
				} else {
					levelLayout.setVisibility(View.VISIBLE);
				}
			} else {
				levelLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hides the effect controls while a countdown or steady wait runs and sets effectHidden so
	 * swipes are ignored. In steady mode (time_smile_steady 3), outside types 1 and 7, the steady
	 * grid is shown and flagged so onSensorChanged starts reading levels.
	 */
	public void hideEffectUi() {
		effectHidden = true;
		if (effectBar != null) {
			effectBar.setPanelHidden(true);
		}
		if (effectPager != null) {
			effectPager.setVisibility(View.GONE);
		}
		if (drawer != null) {
			drawer.setVisibility(View.GONE);
		}
		if (zoomInfoLayout != null) {
			zoomInfoLayout.setVisibility(View.GONE);
		}
		if (levelLayout != null) {
			levelLayout.setVisibility(View.GONE);
		}
		// The ratio button belongs to capture_mode 0, so other modes leave it alone here and in
		// showEffectUi.
		if (ratioButton != null
				&& PrefsUtil.getInt("capture_mode", 0) == 0) {
			ratioButton.setVisibility(View.GONE);
		}
		setFocusViewVisible(View.GONE);
		if (getType() != 1 && getType() != 7
				&& PrefsUtil.getInt("time_smile_steady", -1) == 3) {
			if (steadyGrid != null) {
				steadyGrid.setVisibility(View.VISIBLE);
				steadyGrid.setFlag(true);
			}
		}
	}

	/**
	 * Undoes hideEffectUi. The drawer stays hidden for type 10, and level visibility is recomputed
	 * rather than forced on.
	 */
	public void showEffectUi() {
		effectHidden = false;
		if (effectBar != null) {
			effectBar.setPanelHidden(false);
		}
		if (effectPager != null) {
			effectPager.setVisibility(View.VISIBLE);
		}
		if (drawer != null && getType() != 10) {
			drawer.setVisibility(View.VISIBLE);
		}
		if (zoomInfoLayout != null) {
			zoomInfoLayout.setVisibility(View.VISIBLE);
		}
		if (ratioButton != null
				&& PrefsUtil.getInt("capture_mode", 0) == 0) {
			ratioButton.setVisibility(View.VISIBLE);
		}
		updateLevelVisibility();
		// Clearing the flag stops onSensorChanged from arming a steady capture while the grid
		// itself stays visible.
		if (PrefsUtil.getInt("time_smile_steady", -1) == 3) {
			if (steadyGrid != null) {
				steadyGrid.setFlag(false);
			}
		}
	}

	/**
	 * Start capture
	 */
	protected void startCapture() {
		CameraCapture cc = captureSession;
		// Does nothing unless the preview runs and the session accepts captures.
		if (cc != null && cc.isPreviewRunning() && captureSession.isCaptureEnabled()) {
			// The block message is queued, so preview clicks stop once the current handler work
			// has returned.
			handler.sendEmptyMessage(MSG_BLOCKING);
			logAnalyticsState();
			setFocusViewVisible(View.GONE);
			setFlashViewVisible(View.GONE);
			hideZoomBar(false);
			int effect = PrefsUtil.getInt("effect_type_id", 0);
			// The "sound" preference is passed straight to setMuted.
			setMuted(PrefsUtil.getBoolean("sound", false));
			CameraCapture.CaptureRequest params = captureParams;
			params.effectParam = effect;
			params.captureType = 0;
			// Real-time effects are taken from the preview frame
			if (PrefsUtil.getBoolean("live_effect", true)
					&& isEffectSupported(effect)) {
				// captureFrame takes the shot from the preview frame with the live effect; where
				// isEffectSupported is false, takePicture runs instead. Both read effectParam and
				// captureType from the shared captureParams.
				captureSession.captureFrame(captureParams, false, true);
			} else {
				captureSession.takePicture(captureParams);
			}
			// Preview clicks come back 100 ms later; the shot result itself arrives through
			// onEvent.
			handler.sendEmptyMessageDelayed(MSG_UNBLOCKING, 100L);
		}
	}

	/**
	 * Runs the handler messages; returns false only when the activity is gone and true for every
	 * message otherwise.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (activity == null) {
			return false;
		}
		switch (msg.what) {
		case MSG_BLOCKING:
			activity.setPreviewClickable(false);
			break;
		case MSG_UNBLOCKING:
			activity.setPreviewClickable(true);
			break;
		case MSG_SHOW_COUNTDOWN_SELF:
			// One tick per second: shows the number, scales it from 1 to 1.5 while fading it over
			// 1 s, plays a tick except on the first tick while "sound" is false, decrements and
			// reschedules. Example: a start of 3 shows 3, 2, 1, and the fourth message captures
			// about 3 s after the start.
			if (countdownLeft > 0) {
				countdownText.setText("" + countdownLeft);
				AnimationSet animationSet = new AnimationSet(true);
				ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.5f,
						1.0f, 1.5f, ScaleAnimation.RELATIVE_TO_SELF, .5f,
						ScaleAnimation.RELATIVE_TO_SELF, .5f);
				scaleAnimation.setDuration(1000);
				animationSet.addAnimation(scaleAnimation);
				AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
				alphaAnimation.setDuration(1000);
				animationSet.addAnimation(alphaAnimation);
				countdownText.startAnimation(animationSet);
				// Playing timing sound
				if (!PrefsUtil.getBoolean("sound", false)
						&& (countdownLeft != countdownStart)) {
					ApplicationUtils.playSoundId(R.raw.shutter_2);
				}
				countdownLeft--;
				handler.sendEmptyMessageDelayed(MSG_SHOW_COUNTDOWN_SELF, 1000);
				countdownRunning = true;
			} else {
				// Countdown done: the counter goes back to its start for the next run and stray
				// ticks are removed before capture is queued. A start of 0 or -1 lands here on the
				// first message and captures without a sound.
				countdownText.setText("");
				if (!PrefsUtil.getBoolean("sound", false)
						&& (countdownLeft != countdownStart)) {
					ApplicationUtils.playSoundId(R.raw.shutter_2);
				}
				resetEffectState();
				countdownLeft = countdownStart;
				handler.removeMessages(MSG_SHOW_COUNTDOWN_SELF);
				handler.sendEmptyMessage(MSG_START_CAPTURE);
				countdownRunning = false;
			}
			break;
		// Controls are disabled before capturing; onEvent enables them again when the shot or
		// focus finishes.
		case MSG_START_CAPTURE:
			setControlsEnabled(false);
			startCapture();
			break;
		// Opens the filter package screen for package 1 when its title and picture link are both
		// stored, otherwise the mall screen. Posted from the level-up dialog in handleCaptured.
		case MSG_WATERMARK_JUMP:
			String strPackTitle = FilterDbManager.getInstance()
					.getPackageTitle(1);
			String strPackageFiltersPicUrl = FilterDbManager.getInstance()
					.getPackageFilterPicUrl(1);

			if (strPackTitle == null || strPackTitle.isEmpty()
					|| strPackageFiltersPicUrl == null
					|| strPackageFiltersPicUrl.isEmpty()) {

				Intent intent = new Intent(this.activity,
						MallActivity.class);
				this.activity.startActivity(intent);

			} else {
				Intent intent = new Intent(this.activity,
						PersonalFiltersActivity.class);
				intent.putExtra("packageid", 1);
				intent.putExtra("type", 1);
				intent.putExtra("packagefilterspicurl",
						strPackageFiltersPicUrl);
				intent.putExtra("packageTitle", strPackTitle);

				this.activity.startActivity(intent);
			}
			break;
		case MSG_DELAY_CAPTURE:
			// This is posted one second after the steady grid first reports ready. If any reading
			// during that second was not ready, or the steady wait was turned off meanwhile, the
			// shot is skipped. Both flags are reset either way, so the next ready reading arms a
			// new delay.
			if (steadyAllowed && pendingShow) {
				setControlsEnabled(false);
				pendingShow = false;
				// showEffectUi clears the steady grid flag, so readings stop arming new delays
				// once this shot starts.
				showEffectUi();
				startCapture();
			}
			countdownArmed = false;
			steadyAllowed = true;
			break;
		default:
			break;
		}
		return true;
	}

	protected boolean isAutoFocusMode() {
		// Focus indicators and focus requests are gated on captureSession.isFocusModeAuto(). With no
		// session this returns true.
		return captureSession != null ? captureSession.isFocusModeAuto() : true;
	}

	/**
	 * Metering needs a session and a camera other than the front one; then the camera_meter_flag
	 * preference decides, off by default.
	 */
	protected boolean isMeteringEnabled() {
		return captureSession != null ? (captureSession.isFrontCamera() ? false
				: PrefsUtil.getBoolean("camera_meter_flag", false))
				: false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Camera switch. The front-camera checks below read the session right after updatePreview;
		// when they see the front camera, flash is forced off and disabled and the indicators and
		// zoom bar are hidden.
		case R.id.ibtn_mode_swtich:
			// Toggle front camera and back camera.
			if (levelLayout != null) {
				levelLayout.setVisibility(View.GONE);
			}
			if (captureSession != null) {
				updatePreview(!captureSession.isFrontCamera());
				if (captureSession.hasMultipleCameras()
						&& captureSession.isFrontCamera()) {
					flashHelper.setModes(flashModes, "off");
					flashButton.setEnabled(false);
					setFocusViewVisible(View.GONE);
					setFlashViewVisible(View.GONE);
					hideZoomBar(true);
				}
			}
			// Reapplies the timer button state after the switch.
			if (timerPanel != null) {
				timerPanel.applyTimerState();
			}
			break;
		case R.id.btn_flash:
			flashHelper.cycleMode();
			break;
		// Toggles the settings popup; popupShown tracks its state here and through setPopupShown.
		case R.id.ibtn_effect_setting:
			// popup menu list
			if (popupMenu != null) {
				popupMenu.onVisibilityChanged(true);
				if (popupShown) {
					popupShown = false;
					popupMenu.dismiss();
				} else {
					popupShown = true;
					popupMenu.showAnchoredTo(v);
					popupMenu.refreshAll();
				}
			}
			break;
		// Flips the stored ratio between 4:3 and 1:1, updates the icon and asks the activity to
		// lay the surface out again.
		case R.id.ibtn_effect_ratio:
			if ("4:3".equals(PrefsUtil.getString("effect_scale_size",
					"4:3"))) {
				PrefsUtil.putString("effect_scale_size", "1:1");
				ratioButton.setImageResource(R.drawable.ibtn_one_to_one);
			} else {
				PrefsUtil.putString("effect_scale_size", "4:3");
				ratioButton.setImageResource(R.drawable.ibtn_four_to_three);
			}
			activity.layoutSurfaceView(true);
			break;
		case R.id.btn_timer:
			// CameraTimgLength -1 means the timer is off; TimgLength keeps the last chosen length,
			// 5 by default.
			int cameraCountdownTime = PrefsUtil.getInt(
					"CameraTimgLength", -1);
			if (timerPanel != null) {
				if (cameraCountdownTime == -1) {
					// Switch the timer on with the last chosen length
					timerPanel.setTimer(PrefsUtil.getInt(
							"TimgLength", 5));
				} else {
					// Any other stored length switches the timer off.
					timerPanel.setTimer(-1);
				}
			}
			break;
		// Toggles level touch between 1 and 0 with its icon and layout, then shows the zoom bar,
		// which stays up while level touch is on in types 0 and 9.
		case R.id.btn_level:
			if (PrefsUtil.getInt("camera_level_touch", 0) == 0) {
				levelButton.setImageResource(R.drawable.btn_mode_level_touch_open);
				levelLayout.setVisibility(View.VISIBLE);
				PrefsUtil.putInt("camera_level_touch", 1);
			} else {
				levelButton.setImageResource(R.drawable.btn_mode_level_touch_auto);
				levelLayout.setVisibility(View.GONE);
				PrefsUtil.putInt("camera_level_touch", 0);
			}
			showZoomBar(false);
			break;
		// This button id cycles the camcorder quality; photos come from the panel, keys or taps.
		case R.id.btn_shutter:
			qualityButton.cycleQuality();
			break;
		case R.id.txv_smile_remark:
			// Switch to the next countdown length
			if (timerPanel != null) {
				timerPanel.nextTimerValue();
			}
			break;
		default:
			break;
		}
		// Any click clears the current popup.
		setCurrentPopup(null);
	}

	/**
	 * Toggles between no effect (0) and the last effect, only while level touch is off. Example:
	 * with effect 12 stored, a double tap saves 12 and selects 0; the next double tap selects
	 * effectTypeId, or the activity's saved type when that is 0. Returns false in every case.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (PrefsUtil.getInt("camera_level_touch", 0) == 0) {
			if (PrefsUtil.getInt("effect_type_id", 0) != 0) {
				activity.saveLastEffectType(effectTypeId);
				selectEffect(0, false, false, 0);
			} else {
				if (effectTypeId != 0) {
					selectEffect(effectTypeId, false, false, 0);
				} else {
					effectTypeId = activity.getLastEffectType();
					selectEffect(effectTypeId, false, false, 0);
				}
			}
		}
		return false;
	}

	protected boolean isZoomSupported() {
		// Exclude models that do not support preview zoom
		int deviceId = DeviceHelper.deviceId;
		// Two device ids from DeviceHelper are excluded outright.
		if (deviceId == 33587810 || deviceId == 33591696) {
			return false;
		}

		boolean isZoomSupported = captureSession != null ? captureSession
				.isZoomSupported() : false;

		// With the front camera active and CameraManager counting any camera, zoom counts as
		// unsupported; otherwise the session decides, and no session means false.
		return isZoomSupported && captureSession.isFrontCamera()
				&& CameraManager.getCameraCount() > 0 ? false : isZoomSupported;
	}

	public void clearSteadyReady() {
		steadyReady = false;
	}

	/**
	 * Stops the countdown and resets the counter without touching labels; callers restore the UI
	 * themselves.
	 */
	public void cancelCountdown() {
		countdownLeft = countdownStart;
		handler.removeMessages(MSG_SHOW_COUNTDOWN_SELF);
		countdownRunning = false;
	}

	protected void resetEffectAdapter() {
		effectAdapter.buildItems();
	}

	protected boolean isActivityActive() {
		BaseActivity ba = activity;
		return ba != null && ba.isActive();
	}

	/**
	 * Passes the current panel, if there is one, to switchPanel before a shot.
	 */
	protected void updateTopViewState() {
		LayoutControl config = captureConfig;
		if (config == null) {
			return;
		}
		PanelCaptureModel currentTopView = config.getPanel();
		if (currentTopView != null) {
			captureConfig.switchPanel(currentTopView);
		}
	}

	/**
	 * Trigger smile shutter and delay shutter
	 */
	protected void handleShutterMode() {
		updateTopViewState();
		// No shot while the preview is stopped or the activity is inactive.
		if (!captureSession.isPreviewRunning()) {
			return;
		}
		if (!isActivityActive()) {
			return;
		}
		// time_smile_steady picks the shutter: -1 immediate, 2 countdown, 3 steady; any other
		// value captures at once.
		int smileShutterMode = PrefsUtil.getInt("time_smile_steady", -1);
		if (smileShutterMode == -1) {
			// Immediate mode captures when focus has already succeeded. Otherwise it asks for
			// focus: a false return captures now, a true one leaves the shot to onEvent's focus
			// result, which captures on success.
			if (captureSession.isAutoFocusSuccess()) {
				startCapture();
			} else if (!captureSession.requestFocus(false)) {
				startCapture();
			}
		} else {
			switch (smileShutterMode) {
			case 2:
				// A press while the countdown runs cancels it, so the same shutter starts and
				// stops the timer.
				if (!countdownRunning) {
					// Start the countdown
					countdownStart = PrefsUtil.getInt("CameraTimgLength", 2);
					countdownLeft = countdownStart;
					handler.sendEmptyMessage(MSG_SHOW_COUNTDOWN_SELF);
					countdownRunning = true;
					hideEffectUi();
					showMessageRes(R.string.message_on_smile_shutter);
					countdownText.setVisibility(View.VISIBLE);
					timerLabel.setVisibility(View.GONE);
					timerHintLabel.setVisibility(View.GONE);
				} else { // Stop the countdown
					cancelCountdown();
					showMessageRes(R.string.message_on_smile_shutter);
					showEffectUi();
					timerLabel.setVisibility(View.VISIBLE);
					timerHintLabel.setVisibility(View.VISIBLE);
					countdownText.clearAnimation();
					countdownText.setVisibility(View.GONE);
				}
				break;
			case 3:
				// Steady mode: the first press hides the effect UI and flags the grid, the second
				// restores it. The shot itself comes from onSensorChanged and MSG_DELAY_CAPTURE.
				if (!pendingShow) {
					pendingShow = true;
					hideEffectUi();
					showMessageRes(R.string.message_on_smile_shutter);
				} else {
					pendingShow = false;
					showEffectUi();
					setMessageText(activity.getString(R.string.help_on_smile_shutter));
				}
				break;
			default:
				startCapture();
			}
		}
	}

	/**
	 * True when a popup is set and reports mute enabled; setCurrentPopup hides the zoom bar then.
	 */
	protected boolean isPopupShowing() {
		CaptureHook hook = currentPopup;
		return hook != null && hook.isMuteEnabled();
	}

	/** Shows or hides the level layout that a touch on the level button opens. */
	protected void setLevelTouch(boolean enabled) {
		if (levelLayout != null) {
			levelLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Refreshes the timer panel and, with level touch on, shows the level button as pressed.
	 */
	protected void pressLevelButton() {
		if (timerPanel != null) {
			timerPanel.refresh();
		}
		if (PrefsUtil.getInt("camera_level_touch", 0) != 0) {
			levelButton.setPressed(true);
		}
	}

	/**
	 * Disables the camera switch when the session reports a single camera. The ratio button shows
	 * only in capture_mode 0, with the icon for the stored ratio.
	 */
	protected void updateButtons() {
		if (captureSession != null && !captureSession.hasMultipleCameras()) {
			cameraSwitchButton.setEnabled(false);
		} else {
			cameraSwitchButton.setEnabled(true);
		}
		if (PrefsUtil.getInt("capture_mode", 0) == 0) {
			ratioButton.setVisibility(View.VISIBLE);
			if ("4:3".equals(PrefsUtil.getString("effect_scale_size",
					"4:3"))) {
				ratioButton.setImageResource(R.drawable.ibtn_four_to_three);
			} else {
				ratioButton.setImageResource(R.drawable.ibtn_one_to_one);
			}
		} else {
			ratioButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the supported flash list from the session. The front camera, when there are
	 * several, is forced to off with the button disabled; otherwise the stored CameraFlash mode,
	 * off by default, is applied.
	 */
	protected void updateFlashModes() { // Update flash state
		flashModes.clear();
		captureSession.addFlashModesTo(flashModes);
		flashModes.contains("auto");
		String flash = PrefsUtil.getString("CameraFlash", "off");
		if (captureSession.hasMultipleCameras() && captureSession.isFrontCamera()) {
			flashHelper.setModes(flashModes, "off");
			flashButton.setEnabled(false);
		} else {
			flashHelper.setModes(flashModes, flash);
		}
	}

	protected void moveMeterIndicator(int x, int y) {
		activity.moveFlashView(x, y);
	}

	/**
	 * Enables or disables the bottom buttons together. The camera switch stays disabled with a
	 * single camera whatever is passed, and the panorama, decolor and tilt-shift layouts keep
	 * their level button as it is.
	 */
	protected void updateOnScreenButtons(boolean enabled) {
		Logger.info("EffectCaptureLayout", "updateOnScreenBtn" + (enabled ? "true" : "false"));
		if (cameraSwitchButton != null) {
			cameraSwitchButton.setEnabled(enabled);
		}
		if (captureSession != null && !captureSession.hasMultipleCameras()) {
			cameraSwitchButton.setEnabled(false);
		}
		if (flashHelper != null) {
			flashHelper.setButtonEnabled(enabled);
		}
		if (zoomSeekBar != null) {
			zoomSeekBar.setEnabled(enabled);
		}
		if (timerPanel != null) {
			timerPanel.setIconEnabled(enabled);
		}
		if (levelButton != null && !(this instanceof PanoramaLayout) && !(this instanceof DecolorCaptureModel) && !(this instanceof TiltShiftCaptureModel)) {
			levelButton.setEnabled(enabled);
		}
		smileButton.setEnabled(enabled);
	}

	/**
	 * Converts a layout point with mapToSensor and hands it to setTouchFocus; does nothing without
	 * a session.
	 */
	protected void setMeterArea(int x, int y) {
		if (captureSession != null) {
			int[] pos = this.mapToSensor(x, y);
			this.captureSession.setTouchFocus(pos[0], pos[1]);
		}
	}

	/**
	 * Runs as the layout comes on screen: enables the panel controls, registers for camera events,
	 * reattaches gestures and starts the orientation sensor. hide undoes each of these.
	 */
	@Override
	public void show2() {
		super.show2();
		Logger.info("EffectCaptureLayout", "show");
		// countdownLeft defaults to 5 here; onShown resets it from the same key with default 2.
		countdownLeft = PrefsUtil.getInt("CameraTimgLength", 5);
		effectBar.setControlsEnabled(true);
		captureSession.setEventListener(this);
		previewController.reattach();
		orientationSensor.start();
		refreshEffects();
		updateLevelButton();
	}

	/**
	 * Refreshes level, effects and orientation and resets the countdown from CameraTimgLength, 2
	 * by default.
	 */
	@Override
	public void onShown() {
		super.onShown();
		updateLevelVisibility();
		refreshEffects();
		refreshOrientation();
		countdownStart = PrefsUtil.getInt("CameraTimgLength", 2);
		countdownLeft = countdownStart;
	}

	/**
	 * Shooting statistics
	 */
	protected void logAnalyticsState() {
		String modeName;
		// Maps capture_mode to the mode name sent below; unknown modes send an empty name. Mode 0
		// also logs the ratio, and modes 9 and 16 the fragment type.
		switch (PrefsUtil.getInt("capture_mode", 0)) {
		case 0:
			if ("1:1".equals(PrefsUtil.getString("effect_scale_size", "1:1"))) {
				AnalyticsUtil.logAnalyticsGroupEvent("Ratio", "1v1");
			} else {
				AnalyticsUtil.logAnalyticsGroupEvent("Ratio", "4v3");
			}
			modeName = "capture";
			break;
		case 1:
			modeName = "capture(pan)";
			break;
		case 2:
			modeName = "capture(color)";
			break;
		case 5:
			modeName = "capture(depth)";
			break;
		case 7:
			modeName = "capture(smile)";
			break;
		case 9:
		case 16:
			int fragType = PrefsUtil.getInt("fragment_type", 1);
			switch (fragType) {
			case 1:
				AnalyticsUtil.logAnalyticsGroupEvent("Fix", "front_back");
				break;
			case 2:
				AnalyticsUtil.logAnalyticsGroupEvent("Fix", "head_body_foot");
				break;
			case 3:
				AnalyticsUtil.logAnalyticsGroupEvent("Fix", "where_who");
				break;
			default:
				break;
			}
			modeName = "capture(fix)";
			break;
		default:
			modeName = "";
			break;
		}

		// Capture Mode
		AnalyticsUtil.logAnalyticsGroupEvent("CaptureMode", modeName);

		// Watermark
		if (PrefsUtil.getBoolean("water_mark", false)) {
			AnalyticsUtil.logAnalyticsGroupEvent("WaterMark", "open");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("WaterMark", "closed");
		}
		// Automatic review
		if (PrefsUtil.getBoolean("preview", true)) {
			AnalyticsUtil.logAnalyticsGroupEvent("AutoReview", "open");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("AutoReview", "closed");
		}
		// maximum resolution saved
		if (PrefsUtil.getBoolean("save_high_resolution", true)) {
			AnalyticsUtil.logAnalyticsGroupEvent("MaxResuloution", "open");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("MaxResuloution", "closed");
		}
		// Shutter sound
		if (PrefsUtil.getBoolean("sound", false)) {
			AnalyticsUtil.logAnalyticsGroupEvent("Sound", "open");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("Sound", "closed");
		}
		// Real metering
		if (PrefsUtil.getBoolean("camera_meter_flag", false)) {
			AnalyticsUtil.logAnalyticsGroupEvent("RealMetering", "open");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("RealMetering", "closed");
		}
		// Date stamp
		if (PrefsUtil.getBoolean("time_stamp", false)) {
			AnalyticsUtil.logAnalyticsGroupEvent("Date", "open");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("Date", "closed");
		}
		// Original Save
		if (PrefsUtil.getBoolean("save_original_photo", false)) {
			AnalyticsUtil.logAnalyticsGroupEvent("OriginalPhoto", "open");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("OriginalPhoto", "closed");
		}
		// Save Path
		if (PrefsUtil.getBoolean("extenrnal_sdcard", false)) {
			AnalyticsUtil.logAnalyticsGroupEvent("Path", "phone");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("Path", "sdcard");
		}

		// Camera mode
		if (CameraManager.isFrontCamera()) {
			AnalyticsUtil.logAnalyticsGroupEvent("Camera", "front");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("Camera", "back");
		}

		// Flash lamp
		String flashMode = null;
		// Without a session flashMode stays null and is logged as "light", as is any mode other
		// than off, auto or on.
		if (captureSession != null) {
			flashMode = captureSession.getCameraParams().getFlashMode();
		}
		if ("off".equals(flashMode)) {
			AnalyticsUtil.logAnalyticsGroupEvent("Flash", "closed");
		} else if ("auto".equals(flashMode)) {
			AnalyticsUtil.logAnalyticsGroupEvent("Flash", "auto");
		} else if ("on".equals(flashMode)) {
			AnalyticsUtil.logAnalyticsGroupEvent("Flash", "open");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("Flash", "light");
		}
		// Timer
		int countTime = PrefsUtil.getInt("CameraTimgLength", -1);
		// Only lengths 1, 2, 3, 5 and 10 are logged; other stored lengths send no Time event.
		if (countTime != -1) {
			switch (countTime) {
			case 1:
				AnalyticsUtil.logAnalyticsGroupEvent("Time", "1");
				break;
			case 2:
				AnalyticsUtil.logAnalyticsGroupEvent("Time", "2");
				break;
			case 3:
				AnalyticsUtil.logAnalyticsGroupEvent("Time", "3");
				break;
			case 5:
				AnalyticsUtil.logAnalyticsGroupEvent("Time", "5");
				break;
			case 10:
				AnalyticsUtil.logAnalyticsGroupEvent("Time", "10");
				break;
			default:
				break;
			}
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("Time", "closed");
		}
		// Steady shutter
		int smileShutterMode = PrefsUtil.getInt("time_smile_steady", -1);
		if (smileShutterMode == 3) {
			AnalyticsUtil.logAnalyticsGroupEvent("Touch", "open");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("Touch", "closed");
		}

		// Stabilizer
		int level = PrefsUtil.getInt("camera_level_touch", 0);
		if (level == 0) {
			AnalyticsUtil.logAnalyticsGroupEvent("Stabilizer", "closed");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("Stabilizer", "open");
		}
		// Grid
		int grid = PrefsUtil.getInt("grid", 0);
		// Grid values other than 0, 1 and 2 send no Grid event.
		if (grid != 0) {
			if (grid == 1) {
				AnalyticsUtil.logAnalyticsGroupEvent("Grid", "g1");
			} else if (grid == 2) {
				AnalyticsUtil.logAnalyticsGroupEvent("Grid", "g2");
			}
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("Grid", "closed");
		}
		// Level
		int levelmode = PrefsUtil.getInt("camera_level_switch", 0);
		if (levelmode == 0) {
			AnalyticsUtil.logAnalyticsGroupEvent("Level", "closed");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("Level", "open");
		}

	}

	/**
	 * Stores the point even with metering off; the indicator and camera area change only with
	 * metering on. visible false hides the indicator but still sets the area.
	 */
	public void setMeterPoint(float x, float y, boolean visible) {
		touchMeterX = x;
		touchMeterY = y;
		if (isMeteringEnabled()) {
			showFlashAt(visible ? View.VISIBLE : View.GONE, x, y);
			setMeterArea((int) x, (int) y);
		}
	}

	/**
	 * Sets the zoom layout height; square mode also moves it 50 dp down, other modes reset the
	 * margin to 0.
	 */
	public void setLevelHeight(int height) {
		final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) zoomLayout.getLayoutParams();
		if (activity.isSquareMode()) {
			lp.height = height;
			lp.topMargin = ApplicationUtils.dpToPx(50);
			zoomLayout.setLayoutParams(lp);
		} else {
			lp.height = height;
			lp.topMargin = 0;
			zoomLayout.setLayoutParams(lp);
		}
	}

	/**
	 * Reverses show2. Pending messages are dropped first, so no countdown tick, steady capture or
	 * unblock fires while hidden.
	 */
	@Override
	public void hide() {
		Logger.info("EffectCaptureLayout", "dismiss");
		setFocusViewVisible(View.GONE);
		setFlashViewVisible(View.GONE);
		handler.removeMessages(MSG_BLOCKING);
		handler.removeMessages(MSG_UNBLOCKING);
		handler.removeMessages(MSG_DELAY_CAPTURE);
		handler.removeMessages(MSG_SHOW_COUNTDOWN_SELF);
		handler.removeMessages(MSG_WATERMARK_JUMP);
		previewController.detach();
		resetEffectState();
		captureSession.setEventListener(null);
		orientationSensor.stop();
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
		super.hide();
	}

	/**
	 * The focus and flash views animate only when being shown.
	 */
	protected void setFocusViewVisible(int value) {
		activity.showFocusView(value, value == View.VISIBLE);
	}

	protected void setFlashViewVisible(int value) {
		activity.showFlashView(value, value == View.VISIBLE);
	}

	/**
	 * Resets effect state and restarts the camera facing the requested side.
	 */
	public void updatePreview(boolean frontCamera) {
		resetEffectState();
		activity.restartCamera(frontCamera, false);
	}

	/**
	 * Builds the view tree and helpers. Order matters: item sizes come first for the grid width,
	 * zoomListener before setupZoomBar, the timer panel before pressLevelButton, and levelLayout
	 * before adjustLevelMargin and updateLevelButton.
	 */
	@Override
	protected ViewGroup createView(CaptureActivity sa, int res) {
		initItemSize(sa);
		itemClickListener = new EffectItemClickListener();
		AudioManager audioService = (AudioManager) sa
				.getSystemService(Context.AUDIO_SERVICE);
		audioController = new VolumeMuter(audioService);
		// The session and mode panel come from the activity, and this layout registers as the
		// panel's listener.
		captureSession = sa.getCameraController();
		effectBar = sa.getModeController();
		effectBar.setListener(this);
		captureParams = new CameraCapture.CaptureRequest();
		flashModes = new ArrayList<String>();
		LayoutInflater mInflater = (LayoutInflater) sa
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = (ViewGroup) mInflater.inflate(res, null);
		if (rootView != null) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
			lp.gravity = Gravity.CENTER;
			rootView.setLayoutParams(lp);
		}
		// Bottom padding adds the activity's default offset to the inflated padding.
		bottomPadding = sa.getDefaultOffset() + rootView.getPaddingBottom();
		rootView.setPadding(0, 0, 0, bottomPadding);
		zoomListener = new ZoomSeekListener();
		messageText = (TextView) rootView.findViewById(R.id.txv_message);
		previewSurface = sa.getPreviewSurface();
		previewController = new GestureHandler(previewSurface, this);
		contentBar = (LinearLayout) rootView.findViewById(R.id.layout_bottom);
		drawer = (WrapSlidingDrawer) rootView.findViewById(R.id.effect_drawer);
		drawer.setDelRight(ApplicationUtils.getScreenShortSide());
		drawer.setHandleMarginLeft(ApplicationUtils.dpToPx(15));
		effectNameText = (TextView) rootView
				.findViewById(R.id.txv_effect_name);
		drawerHandle = (ImageView) rootView.findViewById(R.id.drawer_handle);
		effectScroll = (HScrollView) rootView
				.findViewById(R.id.scroll_effect);
		effectGrid = (GridView) rootView.findViewById(R.id.effect_grid);
		contentBar.setOnClickListener(this);
		// Opening the drawer refreshes the strip and scrolls to the selected effect; the handle
		// icon follows the drawer state.
		drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				drawerHandle.setImageResource(R.drawable.drawer_arrow_close);
				if (effectAdapter != null) {
					effectAdapter.notifyDataSetChanged();
					scrollToSelectedEffect();
				}
			}
		});
		drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				drawerHandle.setImageResource(R.drawable.drawer_arrow_expand);
			}
		});
		effectScroll.setPadding(0, ApplicationUtils.dpToPx(10), 0,
				ApplicationUtils.dpToPx(10));
		// Each scroll recomputes the loaded range, so thumbnails load as items come into view.
		effectScroll.setOnScrollChangeListener(new HScrollView.OnScrollChangeListener() {
			@Override
			public void onScroll(int l, int t, int oldl, int oldt) {
				updateVisibleRange(l);
			}
		});
		effectGrid.setSelector(new ColorDrawable(0));
		// Relies on the item sizes set by initItemSize at the top of this method.
		updateGridLayout();
		effectAdapter = new EffectAdapter();
		effectGrid.setAdapter(effectAdapter);
		effectGrid.setVisibility(View.VISIBLE);

		// Swallow move events so that the grid does not scroll by itself.
		effectGrid.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});

		effectGrid.setOnItemClickListener(itemClickListener);
		sa.layoutGridView(View.VISIBLE);
		sa.layoutLevelView(View.VISIBLE);

		bottomBar = (FrameLayout) mInflater.inflate(
				R.layout.layout_bottom_bar, null);
		cameraSwitchButton = (RotateImageView) bottomBar
				.findViewById(R.id.ibtn_mode_swtich);
		flashButton = (RotateImageView) bottomBar
				.findViewById(R.id.btn_flash);
		timerButton = (RotateImageView) bottomBar
				.findViewById(R.id.btn_timer);
		captureButton = (RotateImageView) bottomBar
				.findViewById(R.id.btn_shutter);
		smileButton = (RotateImageView) bottomBar
				.findViewById(R.id.ibtn_effect_setting);
		cameraSwitchButton.setOnClickListener(this);
		smileButton.setOnClickListener(this);
		timerButton.setOnClickListener(this);
		flashButton.setOnClickListener(this);
		captureButton.setOnClickListener(this);

		ratioButton = (RotateImageView) rootView
				.findViewById(R.id.ibtn_effect_ratio);
		ratioButton.setOnClickListener(this);
		pageViews = new ArrayList<View>();

		// The pager has a single page, the bottom bar.
		pageViews.add(bottomBar);

		effectPager = (MyViewPager) rootView
				.findViewById(R.id.view_pager);
		zoomInfoLayout = (LinearLayout) rootView.findViewById(R.id.layout_info);

		pagerAdapter = new EffectPagerAdapter();
		effectPager.setAdapter(pagerAdapter);

		if (showLastPage) {
			effectPager.setCurrentItem(pagerAdapter.getCount() - 1);
			showLastPage = false;
		}
		flashHelper = new FlashModeController(this, flashButton);
		qualityButton = new CamcorderQualityButton(captureButton);
		levelButton = (RotateImageView) bottomBar
				.findViewById(R.id.btn_level);
		levelButton.setOnClickListener(this);
		// Built with this Handler.Callback; the MSG_ codes sent through it are the ones
		// handleMessage switches on.
		handler = new ActivityHandler(this);
		steadyGrid = (SteadyGridView) rootView
				.findViewById(R.id.steady_grid_smile);
		// Countdown length is 2 when CameraTimgLength is unset.
		countdownStart = PrefsUtil.getInt("CameraTimgLength", 2);
		countdownLeft = countdownStart;
		Typeface tf = Typeface.createFromAsset(sa.getAssets(),
				"fonts/HelveticaNeue-new.ttf");

		timerLabel = (TextView) rootView.findViewById(R.id.txv_smile_remark);
		timerHintLabel = (TextView) rootView
				.findViewById(R.id.txv_steady_remark);
		timerLabel.setTypeface(tf);
		timerLabel.setOnClickListener(this);
		timerLabel.setVisibility(View.GONE);
		timerHintLabel.setVisibility(View.GONE);
		countdownText = (TextView) rootView.findViewById(R.id.txv_countdown);
		countdownText.setTypeface(tf);
		countdownText.setVisibility(View.GONE);
		timerPanel = new CountdownTimer(this, sa, timerButton,
				timerLabel);
		orientationSensor = new CameraFocusSensorEvent(sa);
		orientationSensor.setListener(this);
		updateButtons();
		setupZoomBar();
		updateFlashModes();
		pressLevelButton();
		// Focus and metering points start at the layout centre, which the focus key uses before
		// any tap.
		touchFocusX = width * 0.5f;
		touchFocusY = height * 0.5f;
		touchMeterX = width * 0.5f;
		touchMeterY = height * 0.5f;

		canOpenSettings = true;

		popupMenu = new CaptureSettingsPopup(sa, this);
		popupMenu.setItemClickListener(this);
		levelLayout = (FrameLayout) rootView.findViewById(R.id.layout_level);
		adjustLevelMargin();
		updateLevelButton();
		setLevelHeight(sa.getLayoutHeight());
		// Applies the stored shutter mode to the labels and steady grid.
		setEffectVisibility(PrefsUtil.getInt("time_smile_steady", -1));
		// Created last; selectEffect uses it for effect hints.
		touchHintHelper = new HintOverlay(this, rootView);
		return rootView;
	}

	// Whether the point lies inside the metering indicator
	protected boolean isInMeterArea(int x, int y) {
		if (isMeteringEnabled()) {
			return activity.isInsideFlash(x, y);
		}
		return false;
	}

	protected void moveFocusIndicator(int x, int y) {
		activity.moveFocusView(x, y);
	}

	/**
	 * Serves the fixed pageViews list; each page's key object is the view itself, so
	 * isViewFromObject compares identity.
	 */
	public class EffectPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		/**
		 * Adds the page at child index 0 and returns it as its key.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position), 0);
			return pageViews.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		/**
		 * No pager state is saved, and restoreState ignores what it gets.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public void finishUpdate(View container) {

		}

	}

	// Remember which grid items are on screen so only those load thumbnails
	private void updateVisibleRange(int offset) {
		int screenWidthPixels = effectScroll.getWidth();
		// Before layout the scroll view reports width 0, so the layout width stands in.
		if (screenWidthPixels == 0) {
			screenWidthPixels = width;
		}
		int w = itemWidth;
		int gap = itemGap;
		// Example: item 226 px, gap 43 px, offset 500 and width 1080 give first = 500 / 269 = 1
		// and last = 1580 / 269 + 2 = 7, capped at the item count. The +2 also loads items partly
		// on screen.
		int first = offset / (w + gap);
		int last = (offset + screenWidthPixels) / (w + gap) + 2;
		if (last > effectAdapter.getCount()) {
			last = effectAdapter.getCount();
		}
		// The adapter is refreshed only when the range changes, so small scrolls within one item
		// redraw nothing.
		if (lastVisible != last || firstVisible != first) {
			lastVisible = last;
			firstVisible = first;
			effectAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Applies a shutter mode to the labels, steady grid and countdown state: -1 hides all and
	 * cancels both waits, 2 shows the timer labels, 3 shows the steady grid. Types 1 and 7 hide
	 * all three whatever the mode. Callers store the mode in time_smile_steady themselves.
	 */
	public void setEffectVisibility(int timerMode) {
		showEffectUi();
		if (getType() != 1 && getType() != 7) {
			switch (timerMode) {
			case -1:
				timerLabel.setVisibility(View.GONE);
				timerHintLabel.setVisibility(View.GONE);
				steadyGrid.setVisibility(View.GONE);
				cancelCountdown();
				clearSteadyReady();
				showEffectUi();
				showMessageRes(R.string.message_on_smile_shutter);
				break;
			case 2:
				timerLabel.setVisibility(View.VISIBLE);
				timerHintLabel.setVisibility(View.VISIBLE);
				steadyGrid.setVisibility(View.GONE);
				clearSteadyReady();
				showMessageRes(R.string.message_on_smile_shutter);
				break;
			case 3:
				steadyGrid.setVisibility(View.VISIBLE);
				timerLabel.setVisibility(View.GONE);
				timerHintLabel.setVisibility(View.GONE);
				setMessageText(activity.getString(R.string.help_on_smile_shutter));
				cancelCountdown();
				break;
			default:
				break;
			}
		} else {
			timerLabel.setVisibility(View.GONE);
			timerHintLabel.setVisibility(View.GONE);
			steadyGrid.setVisibility(View.GONE);
			showMessageRes(R.string.message_on_smile_shutter);
		}
	}

	/**
	 * Shows the zoom bar, fading it in over 1 s when animate is set, and restarts the 4 s hide
	 * timer. With level touch on in types 0 and 9 no timer is posted, so the bar stays up.
	 */
	protected void showZoomBar(boolean animate) {
		// Display the zoom control bar and schedule its dismissal.
		if (!isZoomSupported()) {
			return;
		}
		if (zoomLayout == null) {
			zoomLayout = (FrameLayout) rootView.findViewById(R.id.layout_zoom);
		}
		zoomLayout.setVisibility(View.VISIBLE);
		if (animate) {
			if (zoomInAnim == null) {
				zoomInAnim = new AlphaAnimation(0.1f, 1.0f);
				zoomInAnim.setDuration(1000);
				zoomInAnim.setRepeatCount(0);
			}
			zoomLayout.clearAnimation();
			zoomLayout.startAnimation(zoomInAnim);
		}
		if (uiHandler != null) {
			uiHandler.removeCallbacks(hideZoomRunnable);
			boolean levelIsON = (PrefsUtil.getInt("camera_level_touch",
					0) == 0 ? false : true)
					&& (getType() == 0 || getType() == 9);
			if (!levelIsON) {
				uiHandler.postDelayed(hideZoomRunnable, 4000);
			} else {
				zoomLayout.clearAnimation();
				zoomLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setPopupShown(boolean shown) {
		popupShown = shown;
	}

	/**
	 * Places the metering indicator at the point minus half the layout's width and height.
	 * Example: width 1080 and x 700 give left 160.
	 */
	private void showFlashAt(int mode, float x, float y) {
		int left = (int) (x - width * 0.5f);
		int top = (int) (y - height * 0.5f);
		activity.showFlashViewAt(mode, mode == View.VISIBLE, left, top);
	}

	protected void setFocusViewVisible(int mode, boolean animate) {
		activity.showFocusView(mode, animate);
	}

	/**
	 * Disabling also hides the level layout; enabling reapplies the timer state and recomputes
	 * level visibility.
	 */
	protected void setControlsEnabled(boolean show) {
		updateOnScreenButtons(show);
		if (effectBar != null) {
			effectBar.setControlsEnabled(show);
		}
		activity.getModeController().setShutterEnabled(show);
		if (show && timerPanel != null) {
			timerPanel.applyTimerState();
		}
		if (show) {
			updateLevelVisibility();
		} else {
			levelLayout.setVisibility(View.GONE);
		}
	}

	protected void setFlashViewVisible(int mode, boolean animate) {
		activity.showFlashView(mode, animate);
	}

	/**
	 * Tap handler: focuses and meters at the point, clears the popup and restarts the 4 s
	 * auto-hide when either indicator is in use.
	 */
	protected void tapAt(float x, float y, boolean insideBar) {
		touchFocus(x, y, insideBar);
		setMeterPoint(x, y, insideBar);
		setCurrentPopup(null);
		if (isAutoFocusMode() || isMeteringEnabled()) {
			uiHandler.removeCallbacks(autoHideRunnable);
			uiHandler.postDelayed(autoHideRunnable, 4000);
		}
	}

	/**
	 * Like setMeterArea but sets the focus area; callers request focus separately.
	 */
	protected void setFocusArea(int x, int y) {
		if (captureSession != null) {
			int[] pos = this.mapToSensor(x, y);
			this.captureSession.setFocusArea(pos[0], pos[1]);
		}
	}

	// Whether the point lies inside the focus indicator
	protected boolean isInFocusArea(int x, int y) {
		return activity.isInsideFocus(x, y);
	}

	public static boolean isEffectSupported(int effectType) {
		boolean effectSupported = PrefsUtil.getInt(
				"special_effect_decorate_id", 0) > 0x2000;
		// True only when isBlockedDevice() holds and, in addition, either
		// EffectEngine.needsJavaPath(effectType) holds or the "special_effect_decorate_id" preference is above
		// 0x2000. On any other device this returns false, so startCapture always goes through
		// takePicture there.
		return (EffectEngine.needsJavaPath(effectType) || effectSupported) && isBlockedDevice();

	}

	/**
	 * Tears down after hide: cancels posted runnables, sets destroyed and drops the session,
	 * helpers and adapter bitmaps. Methods that use captureSession, previewController or
	 * timerPanel without a null check cannot run afterwards.
	 */
	@Override
	public void release() {
		uiHandler.removeCallbacks(autoHideRunnable);
		uiHandler.removeCallbacks(hideRunnable);
		uiHandler.removeCallbacks(hideZoomRunnable);
		destroyed = true;
		zoomSeekBar = null;
		previewController.release();
		previewController = null;
		zoomLayout = null;
		previewSurface = null;
		if (effectGrid != null) {
			effectGrid.setAdapter(null);
			effectGrid.setOnTouchListener(null);
			effectGrid.setOnItemClickListener(null);
		}
		if (effectAdapter != null) {
			effectAdapter.release();
			effectAdapter = null;
		}
		flashHelper = null;
		captureParams = null;
		audioController = null;
		captureSession = null;
		timerPanel = null;
		super.release();
	}

	protected void setMuted(boolean isMuted) {
		if (audioController != null) {
			audioController.setMuted(isMuted);
		}
	}

	/**
	 * A tap on the preview shoots, shows the zoom bar or focuses. With camera_level_touch 1,
	 * outside types 7 and 10, it is a shutter press; other level-touch cases show the zoom bar
	 * when the type is not 0. With level touch off, or in type 10, it focuses and meters.
	 */
	@Override
	public boolean onSingleTap(MotionEvent e, View currentView) {
		if (currentView == previewSurface) {
			if (PrefsUtil.getInt("camera_level_touch", 0) != 0
					&& getType() != 10) {
				if (PrefsUtil.getInt("camera_level_touch", 0) == 1
						&& getType() != 7) {
					handleShutterMode();
				} else if (getType() != 0) {
					showZoomBar(false);
				}
			} else {
				// Adds the surface's top offset to y, as onTouch2 does, before focusing.
				float y = e.getY() + previewSurface.getTop();
				tapAt(e.getX(), y, true);
				uiHandler.removeCallbacks(hideRunnable);
				showZoomBar(false);
			}
		}
		return false;
	}

	protected void showMessageRes(int resId) {
		messageText.setText(resId);
	}

	/**
	 * Decodes an asset through BitmapHelper; returns null when the asset cannot be opened.
	 */
	private Bitmap loadAssetBitmap(String path) {
		InputStream is;
		try {
			is = activity.getAssets().open(path);
			return BitmapHelper.decodeStream(is, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	// Convert the touch point coordinates to preview coordinates
	protected int[] mapToSensor(int x, int y) {
		int rx = 0;
		int ry = 0;
		int[] xy = new int[2];
		// Centres the point and mirrors x. The preview is scaled by whichever side limits it, and
		// the axes swap: the y offset becomes the first sensor coordinate. Example: layout
		// 1080×1440, preview 1920×1080, touch (0, 1440) gives offsets 720 and 540; 1920×1080 is
		// not below 1080×1440, so the scale is 1080 / 1080 and the result is (720, 540).
		y = y - height / 2;
		x = width / 2 - x;
		Size ps = captureSession.getPreviewSize();
		if (ps.width * width < ps.height * height) {
			rx = y * ps.width / height;
			ry = x * ps.width / height;
		} else {
			rx = y * ps.height / width;
			ry = x * ps.height / width;
		}
		xy[0] = rx;
		xy[1] = ry;
		return xy;
	}

	/**
	 * Hides the zoom bar, fading to 0.1 over 1 s and then going GONE when animate is set, and
	 * cancels any pending auto-hide.
	 */
	protected void hideZoomBar(boolean animate) {
		if (zoomOutAnim == null) {
			zoomOutAnim = new AlphaAnimation(1.0f, 0.1f);
			zoomOutAnim.setDuration(1000);
			zoomOutAnim.setRepeatCount(0);
		}
		if (zoomLayout == null) {
			zoomLayout = (FrameLayout) rootView.findViewById(R.id.layout_zoom);
		}
		// The listener is set again on each call and hides the layout when the fade ends.
		zoomOutAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (zoomLayout != null) {
					zoomLayout.setVisibility(View.GONE);
				}
			}

		});
		zoomLayout.clearAnimation();
		if (animate) {
			zoomLayout.startAnimation(zoomOutAnim);
		} else {
			zoomLayout.setVisibility(View.GONE);
		}
		uiHandler.removeCallbacks(hideZoomRunnable);
	}

	// Effect item sizes derived from the screen size and the thumbnail asset
	private void initItemSize(Activity sa) {
		loadZoomAnimations();
		// These first values are overwritten below once the screen and asset sizes are known.
		this.itemWidth = filterWidth;
		this.itemHeight = this.filterHeight;
		this.itemPadding = this.itemWidth / 40;
		this.textSize = 12.0f;
		DisplayMetrics dm = new DisplayMetrics();
		sa.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int minSide = Math.min(dm.widthPixels, dm.heightPixels);
		try {
			BitmapHelper.ImageSize size = BitmapHelper.getImageSize(sa.getAssets().open(
					"effect/filter_none.png"));
			if (size != null) {
				filterWidth = size.width;
				filterHeight = size.height;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Width is 4/5 of a third of the short side under 480 px, otherwise of a quarter. Example:
		// 1080 px gives 1080 × 200 / 1000 = 216; height keeps the thumbnail aspect times 7/5, so
		// 109×111 gives 111 × 216 / 109 = 219, then × 7 / 5 = 306.
		this.itemWidth = minSide * 200 / ((minSide < 480 ? 3 : 4) * 250);
		this.itemHeight = filterHeight * itemWidth / filterWidth * 7 / 5;
		this.itemPadding = itemWidth / 40;
		// Gap and padding come from the width before padding is added: 216 gives gap 43 and
		// padding 5, so the item becomes 226×316. Padding is at least 1.
		this.itemGap = itemWidth / 5;
		this.itemPadding = Math.max(itemPadding, 1);
		itemWidth += itemPadding * 2;
		itemHeight += itemPadding * 2;
	}

	/**
	 * Steps the zoom bar by a fraction of its range, as the volume keys do with ±0.1; it only
	 * moves the bar and makes no zoom call to the session here.
	 */
	protected void adjustZoom(float delta) {

		if (!isZoomSupported()) {
			return;
		}

		if (zoomSeekBar == null) {
			return;
		}
		// No zoom change while a capture is in progress.
		if (captureSession.isCaptureInProgress()) {
			return;
		}
		// A hidden bar is shown and its 4 s hide timer restarted.
		if (zoomLayout.getVisibility() == View.GONE) {
			zoomLayout.setVisibility(View.VISIBLE);
			uiHandler.removeCallbacks(hideZoomRunnable);
			uiHandler.postDelayed(hideZoomRunnable, 4000);
		}
		int max = zoomSeekBar.getMax();
		int levelValue = zoomSeekBar.getProgress();
		// Example: progress 40 on a 100-step bar with delta 0.1 gives 50. Results are clamped to
		// 0..max, and an unchanged value is not set.
		int value = Math.round(levelValue + max * delta);
		if (value > max) {
			value = max;
		}
		if (value < 0) {
			value = 0;
		}
		if (value != levelValue) {
			zoomSeekBar.setProgress(value);
		}
	}

	@Override
	protected void onRotationChanged(int fromDegrees, int toDegrees, int duration) {
		int rotate;
		// Buttons turn opposite to the rotation: 0 gives 360, 90 gives 270, 180 stays 180, 270
		// gives 90, anything else 0.
		switch (toDegrees) {
		case 0:
			rotate = 360;
			break;
		case 90:
			rotate = 270;
			break;
		case 180:
			rotate = 180;
			break;
		case 270:
			rotate = 90;
			break;
		default:
			rotate = 0;
			break;
		}
		super.onRotationChanged(fromDegrees, toDegrees, duration);
		if (cameraSwitchButton != null) {
			cameraSwitchButton.setDegree(rotate);
		}
		if (levelButton != null) {
			levelButton.setDegree(rotate);
		}
		if (flashButton != null) {
			flashButton.setDegree(rotate);
		}
		if (timerButton != null) {
			timerButton.setDegree(rotate);
		}
		if (captureButton != null) {
			captureButton.setDegree(rotate);
		}
		if (popupMenu != null) {
			popupMenu.animateRows(fromDegrees, toDegrees, rotate, 100L);
		}
		if (smileButton != null) {
			smileButton.setDegree(rotate);
		}
		// Redraws the strip so orientation-dependent thumbnails such as effect 65 reload.
		effectAdapter.notifyDataSetChanged();
	}

	/**
	 * Moves the focus indicator and, when no capture runs, sets the area and asks the session to
	 * focus. Does nothing outside auto focus mode.
	 */
	protected void touchFocus(float x, float y, boolean insideBar) {
		touchFocusX = x;
		touchFocusY = y;
		if (isAutoFocusMode()) {
			showFocusAt(insideBar ? View.VISIBLE : View.GONE, x, y);
			if (captureSession != null
					&& !captureSession.isCaptureInProgress()) {
				setFocusArea((int) x, (int) y);
				captureSession.requestFocus(true);
			}
			touchMode = 0;
		}
	}

	/**
	 * Focuses at a point without moving the indicator; hideRunnable uses it when a drag ends.
	 */
	public void focusAtPoint(float x, float y) {
		touchFocusX = x;
		touchFocusY = y;
		if (isAutoFocusMode()) {
			setFocusArea((int) x, (int) y);
			if (captureSession != null) {
				captureSession.requestFocus(true);
			}
		}
	}

	private void showFocusAt(int mode, float x, float y) {
		int left = (int) (x - width * 0.5f);
		int top = (int) (y - height * 0.5f);
		activity.showFocusViewAt(mode, mode == View.VISIBLE, left, top);
	}

	/**
	 * effectChanged rebuilds the strip items first. Effect 0 gets no hint in the icon branch.
	 */
	protected void showEffectHint(int type, boolean effectChanged) {
		if (effectChanged) {
			effectAdapter.buildItems();
		}
		if (type > 4296) { // effects above this id are named by string
			String effectName = EffectManager.getEffectNameById(type);
			touchHintHelper.showMessage(effectName);
		} else {
			int text = EffectManager.getEffectIconId(type);
			if (type != 0) {
				touchHintHelper.showMessageRes(text);
			}
		}
	}

	/**
	 * Applies an effect to the preview and the strip. The choice is stored except in capture modes
	 * 1 and 5. direction picks the animated hint, and reverse, 1 or 2 from onFling2, is passed on
	 * to it.
	 */
	protected void selectEffect(int type, boolean effectChanged, boolean direction,
			int reverse) {
		int captureMode = PrefsUtil.getInt("capture_mode", 0);
		if (captureMode != 1 && captureMode != 5) {
			PrefsUtil.putInt("effect_type_id", type);
		}
		captureSession.setPreviewEffect(type);
		if (getType() != 10) {
			selectedIndex = EffectManager.indexInGroup(type, landscapeMode);
			effectGrid.setSelection(selectedIndex);
			if (effectScroll != null) {
				updateVisibleRange(effectScroll.getScrollX());
			}
			effectAdapter.notifyDataSetChanged();
			// Groups from 12000 on are downloaded packages named in the database
			if (EffectManager.getDefaultGroupId() < 12000) {
				int resIdByGroupId = EffectManager.resIdByGroupId
						.get(EffectManager.getDefaultGroupId());
				// A resource id of 0 leaves the name label as it was.
				if (resIdByGroupId != 0)
					effectNameText.setText(resIdByGroupId);
			} else {
				effectNameText.setText(FilterDbManager.getInstance()
						.getPackageTitle(
								EffectManager.getDefaultGroupId() - 12000));
			}

		}
		// Hints show only when the effect changed and the type is not 0.
		if (effectChanged) {
			if (type > 4296) { // effects above this id are named by string
				String effectName = EffectManager.getEffectNameById(type);
				if (type != 0) {
					if (direction) {
						touchHintHelper.showTextAnimated(effectName, reverse);
					} else {
						touchHintHelper.showMessage(effectName);
					}
				}
			} else {
				int text = EffectManager.getEffectIconId(type);
				if (type != 0) {
					if (direction) {
						touchHintHelper.showResourceAnimated(text, reverse);
					} else {
						touchHintHelper.showMessageRes(text);
					}
				}
			}
		}
	}

	/**
	 * Handles mode panel buttons: 1 mode picker, 2 effect panel, 3 shutter, 5 gallery, 6 instant
	 * capture with save. Every action ends by clearing the popup unless the layout is destroyed.
	 */
	@Override
	public void onPanelAction(int action, View sender, CapturePanel panel) {
		if (destroyed) {
			return;
		}
		PanelCaptureModel currentTopView = captureConfig.getPanel();
		switch (action) {
		case 1:
			// The picker is built only when it is not already on top; its first opening also
			// clears the new-model flag and icon.
			PanelCaptureModel modelPanel = !(currentTopView instanceof ModelSelectLayout)
					? new ModelSelectLayout(activity, container, sender,
							R.layout.layout_mode_select, this)
					: currentTopView;
			if (PrefsUtil.getBoolean("is_new_model", true)) {
				PrefsUtil.putBoolean("is_new_model", false);
				panel.setSwitchIcon(false);
			}
			if (drawer != null && drawer.isOpened()) {
				drawer.close();
			}
			setFocusViewVisible(View.GONE);
			setFlashViewVisible(View.GONE);
			captureConfig.switchPanel(modelPanel);
			break;
		case 2:
			// A new effect panel is built unless one is on top; a Boolean tag on the sender turns
			// on its edit mode.
			if (!(currentTopView instanceof CapturePanel2)) {
				CapturePanel2 effectPanel = new CapturePanel2(activity, container, sender,
						R.layout.layout_effect_wrapper, this);
				currentTopView = effectPanel;
				boolean delay = sender.getTag() != null ? (Boolean) sender
						.getTag() : false;
				effectPanel.setInEditMode(delay);
				effectPanel.refreshSelection();
			}
			if (drawer != null && drawer.isOpened()) {
				drawer.close();
			}
			setFocusViewVisible(View.GONE);
			setFlashViewVisible(View.GONE);
			captureConfig.switchPanel(currentTopView);
			break;
		case 3:
			// With the effect or style panel on top, the shutter button goes to switchPanel
			// instead of shooting.
			if (!(currentTopView instanceof CapturePanel2) && !(currentTopView instanceof StylePanel)) {
				handleShutterMode();
			} else {
				captureConfig.switchPanel(currentTopView);
			}
			break;
		case 5:
			// When the top layout is a MultiGridCapture that has taken photos already, the gallery
			// is not opened.
			if (!(captureConfig.getModelLayout() instanceof MultiGridCapture)
					|| ((MultiGridCapture) captureConfig.getModelLayout()).getPhotoCount() <= 0) {
				AnalyticsUtil.logAnalyticsGroupEvent("Capture", "check");
				captureConfig.switchPanel(currentTopView);
				// Earlier gallery screens are finished before a new one starts.
				ActivityHelper.finishActivitiesOfClass(NewGalleryActivity.class);
				Intent intent = new Intent(activity, NewGalleryActivity.class);
				intent.putExtra("comeMode", "Capture");
				activity.startActivity(intent);
				AnalyticsUtil.logSwtichViewEvent("GalleryActivity",
						"CaptureActivity");
			}
			break;
		case 6:
			handler.sendEmptyMessage(MSG_BLOCKING);
			// Old Android versions capture without an effect.
			if (ApplicationUtils.isOldAndroid()) {
				captureParams.effectParam = 0;
			} else {
				captureParams.effectParam = effectTypeId;
			}
			captureParams.captureType = 0;
			CaptureInfo info;
			if (PrefsUtil.getBoolean("live_effect", true)) {
				info = captureSession.captureFrame(captureParams, false, false);
			} else {
				info = captureSession.captureWithEffect(captureParams, false);
			}
			// A capture with a temp path is added to the filter database by file name and
			// modification time, then gets a thumbnail and a media store refresh; the capture
			// counter moves only when the database add succeeds.
			String tempPath = info != null ? info.getTempPath() : null;
			if (info != null && tempPath != null) {
				String tempName = tempPath.substring(tempPath
						.lastIndexOf(File.separator) + 1);
				boolean isAdded = FilterDbManager.getInstance().addItem(
						tempPath, tempName,
						(new File(tempPath)).lastModified(), "", 0, null);
				ThumbnailMaker.create(tempPath);
				MediaStoreUtils.refreshImageEntry(activity, tempPath);
				if (isAdded) {
					MediaStorage.saveCaptureNumber();
				}
			}
			applyCaptureSettings(info, activity.getApplicationContext());
			// applyCaptureSettings returns at once for a null info; preview clicks come back 300
			// ms later.
			handler.sendEmptyMessageDelayed(MSG_UNBLOCKING, 300L);
			break;
		default:
			break;
		}
		setCurrentPopup(null);
	}

	/**
	 * Camera session callback; returns true for the four handled event types and false for others.
	 */
	@Override
	public boolean onEvent(CameraCapture.PendingEvent event, CameraCapture cameraCapture) {
		boolean handled = true;
		switch (event.eventType) {
		// -1: capture ended without a result, so controls, effect state, snapshot and focus view
		// are reset.
		case -1:
			setControlsEnabled(true);
			resetEffectState();
			activity.setSnapshotVisible(false);
			setFocusViewVisible(View.GONE);
			break;
		case 0:
			System.currentTimeMillis();
			setFocusViewVisible(View.GONE);
			// 0: eventArg1 1 marks the shutter moment (snapshot shown, controls off); any other
			// value ends it and restores volumes.
			if (event.eventArg1 == 1) {
				activity.setSnapshotVisible(true);
				setControlsEnabled(false);
			} else {
				activity.setSnapshotVisible(false);
				setControlsEnabled(true);
				notifyShutterIdle();
			}
			break;
		// 1: shot done. Controls come back and, with level touch on, the zoom bar fades in.
		case 1:
			activity.setSnapshotVisible(false);
			if (PrefsUtil.getInt("camera_level_touch", 0) != 0) {
				showZoomBar(true);
			}
			setControlsEnabled(true);
			pressLevelButton();
			// The result arrives in event.eventPayload. Anything that is not a CaptureInfo is ignored.
			Object obj = event.eventPayload;
			if (obj instanceof CaptureInfo) {
				handleCaptured((CaptureInfo) obj);
			}
			notifyShutterIdle();
			break;
		case 3:
			Logger.verbose("EffectCaptureLayout", "AutoFocus = " + event.eventArg1);
			// 3: focus result; eventArg2 0 means success, which goes on to capture, while a
			// failure only re-enables controls. Indicators auto-hide after 2 s.
			boolean focusSucceed = event.eventArg2 == 0;
			if (isFocusViewVisible() || canMeter()) {
				uiHandler.removeCallbacks(autoHideRunnable);
				uiHandler.postDelayed(autoHideRunnable, 2000);
			}
			container.invalidate();
			if (focusSucceed) {
				startCapture();
			} else {
				setControlsEnabled(true);
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * Writes the flash setting into the image's EXIF data, then for a known effect rewrites the
	 * file with the effect text. Returns at once for null.
	 */
	public static void applyCaptureSettings(CaptureInfo info, Context context) {
		if (info == null) {
			return;
		}

		ExifHelper exif = ExifHelper.create(info.getTempPath());
		int flashMode;
		// Flash code: off 0, on 1, auto 2, torch 3; unknown strings give 0.
		String flash = PrefsUtil.getString("CameraFlash", "off");
		if ("off".equals(flash)) {
			flashMode = 0;
		} else if ("auto".equals(flash)) {
			flashMode = 2;
		} else if ("on".equals(flash)) {
			flashMode = 1;
		} else if ("torch".equals(flash)) {
			flashMode = 3;
		} else {
			flashMode = 0;
		}
		exif.setAttribute("Flash", flashMode);

		exif.save();

		EffectInfo effectInfo = EffectManager.getEffectById(info.effectType);
		if (effectInfo != null) {
			// Write the effect names into the image and replace the file
			ExifInfo exifInfo = ExifInfo.read(info.getTempPath());
			if (exifInfo != null) {
				EffectInfoFormatter effectText = new EffectInfoFormatter(
						exifInfo, context);
				// Effect 0 with a note other than the empty string writes the note. Otherwise the
				// text is the effect name and a comma, followed by the decorate preset's name
				// outside capture modes 1, 2 and 5.
				if (info.effectType == 0 && !"".equals(info.note)) {
					effectText.setText(info.note);
				} else {
					int captureType = PrefsUtil.getInt("capture_mode", 0);
					if (captureType != 1 && captureType != 5
							&& captureType != 2) {
						effectText.setText(effectInfo.getName() + ","
								+ EffectPresets.findEffectById(PrefsUtil.getInt(
										"special_effect_decorate_id", 0)).getName());
					} else {
						effectText.setText(effectInfo.getName() + ",");
					}
				}
				// The text goes to a new file, which then replaces the temp file, so the result
				// ends up under the temp path.
				String outName = MediaStorage
						.createImagePath(MediaStorage.jpgType);
				exifInfo.writeTo(outName);
				new File(info.getTempPath()).delete();
				new File(outName).renameTo(new File(info.getTempPath()));
			}
		}
	}

	/**
	 * Handles ACTION_DOWN and ACTION_UP; true marks the key as used here.
	 */
	@Override
	public boolean onKey(int what, int keyCode, KeyEvent event) {
		switch (what) {
		case KeyEvent.ACTION_DOWN:
			switch (keyCode) {
			// Back with no panel returns false. With a panel it returns true, and a panel that is
			// not dismissable is passed to switchPanel.
			case KeyEvent.KEYCODE_BACK:
				PanelCaptureModel currentPanel = captureConfig.getPanel();
				if (currentPanel == null) {
					return false;
				}
				// A panel that does not handle back by itself gets closed.
				if (!currentPanel.isDismissable()) {
					captureConfig.switchPanel(currentPanel);
				}
				return true;
			// Camera and centre keys act as a shutter once per press.
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (volumeKeyCaptured) {
					return false;
				}
				volumeKeyCaptured = true;
				dismissPopups();
				return true;
			// The focus key focuses and meters at the last points once per press, unless a panel
			// is showing.
			case KeyEvent.KEYCODE_FOCUS:
				if (!volumeDownHeld) {
					volumeDownHeld = true;
					if (!isInputBusy()) {
						touchFocus(touchFocusX, touchFocusY, true);
						setMeterPoint(touchMeterX, touchMeterY, true);
						return true;
					}
				}
				return false;
			// Zoom keys go to the session on both down and up, with the scan code and action.
			case KeyEvent.KEYCODE_ZOOM_IN:
			case KeyEvent.KEYCODE_ZOOM_OUT:
				if (!isInputBusy()) {
					captureSession.applyZoomAction(keyCode, event.getScanCode(),
							what);
					return true;
				}
				return false;
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (!isInputBusy()) {
					// volume_as_photo, on by default, makes volume keys a shutter once per press;
					// off, up zooms in and down zooms out by a tenth of the bar.
					if (PrefsUtil.getBoolean("volume_as_photo", true)) {
						if (!volumeKeyCaptured) {
							volumeKeyCaptured = true;
							dismissPopups();
						}
						return true;
					}
					adjustZoom(0.1f);
					return true;
				}
				return false;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (!isInputBusy()) {
					if (PrefsUtil.getBoolean("volume_as_photo", true)) {
						if (!volumeKeyCaptured) {
							volumeKeyCaptured = true;
							dismissPopups();
						}
						return true;
					}
					adjustZoom(-0.1f);
					return true;
				}
				return false;
			default:
				return false;
			}

		// Releases clear the once-per-press flags and return false.
		case KeyEvent.ACTION_UP:
			switch (keyCode) {
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				volumeKeyCaptured = false;
				return false;
			case KeyEvent.KEYCODE_FOCUS:
				volumeDownHeld = false;
				return false;
			case KeyEvent.KEYCODE_ZOOM_IN:
			case KeyEvent.KEYCODE_ZOOM_OUT:
				if (!isInputBusy()) {
					captureSession.applyZoomAction(keyCode, event.getScanCode(),
							what);
					return true;
				}
				return false;
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// The volume keys clear the shutter flag only while volume_as_photo is on.
				if (PrefsUtil.getBoolean("volume_as_photo", true)) {
					volumeKeyCaptured = false;
				}
				return false;
			default:
				return false;
			}

		default:
			return false;
		}
	}

	protected void handleCaptured(CaptureInfo info) { /* After successful shot processing */
		if (info == null) {
			return;
		}
		// A calling activity means the camera was opened for a result: the image is saved and
		// handed back, then the activity finishes.
		ComponentName callingActivity = activity.getCallingActivity();
		if (callingActivity != null) {
			info.save();
			// A caller with this entry class gets the image shared with the current intent's
			// extras instead of a result.
			if (callingActivity.getClassName().equals(
					"milero.activity.wxapi.WXEntryActivity")) {
				Intent currentIntent = activity.getIntent();
				WechatShareHelper.getInstance(activity).shareImageWithBundle(
						info.getTempPath(), currentIntent.getExtras());
				activity.finish();
			} else {
				Intent currentIntent = activity.getIntent();
				// When the caller passed EXTRA_OUTPUT, the image is copied there before RESULT_OK
				// returns with the original intent.
				Uri destUri = (Uri) currentIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				if (destUri != null) { /* Copy the picture to the Uri the caller passed */
					String destPath = ActivityHelper.getFilePathFromUri(activity, destUri);
					FileUtils.copyFile(info.getTempPath(), destPath);
				}
				activity.setResult(Activity.RESULT_OK, currentIntent);
				activity.finish();
			}
		} else if (!PrefsUtil.getBoolean("preview", true)) {
			info.save();
			int oldLevel = PrefsUtil.getInt("viplevel", 1);
			int photoNum = PrefsUtil.getInt("phototakencount", 0) + 1;
			PrefsUtil.putInt("phototakencount", photoNum);
			// A count that reaches a new level stores it and shows a dialog that cannot be
			// cancelled.
			int newLevel = ModelSelectLayout.levelForCount(photoNum);
			if (newLevel != oldLevel) {
				PrefsUtil.putInt("viplevel", newLevel);
				final MessageDialog dialog = new MessageDialog(activity,
						R.style.dialog_debug);
				dialog.setMessage(R.string.level_up_message);
				dialog.setFirstButtonText(R.string.jump_forward);
				dialog.setSecondButtonText(R.string.cancel);
				dialog.setCancelable(false);
				dialog.setListener(new BaseDialog.BaseListener() {
					@Override
					public void onResult(int result, Dialog dialog) {
						// Result 0 (the first button) leads on to the filter package screen after
						// 100 ms. Any other result only closes the dialog.
						if (result == 0) {
							handler.sendEmptyMessageDelayed(MSG_WATERMARK_JUMP, 100L);
						}
						dialog.dismiss();
					}
				});
				dialog.show();
			}
			effectBar.loadImageAnimated(info.getTempPath());
			ImageManager.setLocation(info.getTempPath(), 0,
					Double.MAX_VALUE, Double.MAX_VALUE);
			applyCaptureSettings(info, activity.getApplicationContext());
		} else {
			// Auto review on: the result reaches the review screen through a static field, not the
			// intent.
			AutoReviewActivity.captureInfo = info;
			Intent intent = new Intent();
			intent.setClass(activity, AutoReviewActivity.class);
			AnalyticsUtil.logSwtichViewEvent("AutoReviewActivity",
					"CaptureActivity");
			activity.startActivity(intent);
			System.gc();
		}
	}

	/**
	 * Replaces the current popup and tells the previous one that mute is off. With zoom supported,
	 * the zoom bar then fades out over 500 ms while a muting popup shows and fades in otherwise;
	 * visibility is set before the fade starts.
	 */
	public void setCurrentPopup(CaptureHook popup) {
		CaptureHook previous = currentPopup;
		if (popup != previous) {
			if (previous != null) {
				previous.onMuteChanged(false);
			}
			currentPopup = popup;
		}
		if (!isZoomSupported()) {
			return;
		}
		if (isPopupShowing()) {
			if (zoomLayout.getVisibility() != View.GONE) {
				zoomLayout.setVisibility(View.GONE);
				Animation zoomDisappearAnim = new AlphaAnimation(1, 0.0f);
				zoomDisappearAnim.setDuration(500);
				zoomDisappearAnim.setFillAfter(true);
				zoomLayout.startAnimation(zoomDisappearAnim);
			}
		} else {
			if (zoomLayout.getVisibility() != View.VISIBLE) {
				zoomLayout.setVisibility(View.VISIBLE);
				Animation zoomAppearAnim = new AlphaAnimation(0.0f, 1);
				zoomAppearAnim.setDuration(500);
				zoomAppearAnim.setFillAfter(true);
				zoomLayout.startAnimation(zoomAppearAnim);
			}
		}
	}

	/**
	 * Drags on the focus or metering indicator, handled only with level touch off or in type 10,
	 * while the focus view is visible and canMeter holds. Returns false in every case.
	 */
	@Override
	public boolean onTouch2(MotionEvent e, View currentView) {
		if (currentView == previewSurface) {
			setCurrentPopup(null);
			if (drawer != null && drawer.isOpened()) {
				drawer.animateClose();
			}
			if (PrefsUtil.getInt("camera_level_touch", 0) == 0
					|| getType() == 10) {
				setCurrentPopup(null);
				if (isFocusViewVisible() && canMeter()) {
					int action = e.getAction();
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						Logger.debug("EffectCaptureLayout", "action_down");
						int x = (int) e.getX();
						int y = (int) e.getY() + previewSurface.getTop();
						uiHandler.removeCallbacks(hideRunnable);
						uiHandler.removeCallbacks(autoHideRunnable);
						// A touch outside both indicators ends handling with false; when both
						// contain the point, metering wins.
						if (!isInFocusArea(x, y) && !isInMeterArea(x, y)) {
							touchMode = 0;
						} else {
							if (isInFocusArea(x, y)) {
								touchMode = ID_FOCUS_TOUCH;
							}
							if (isInMeterArea(x, y)) {
								touchMode = ID_METER_TOUCH;
							}
						}
						if (touchMode != ID_FOCUS_TOUCH
								&& touchMode != ID_METER_TOUCH) {
							touchMode = 0;
							return false;
						}
						if (touchMode == ID_FOCUS_TOUCH) {
							setFocusViewVisible(View.VISIBLE, false);
						} else {
							setFlashViewVisible(View.VISIBLE, false);
						}
						break;
					// Lifting after a drag schedules hideRunnable, which focuses at the new point
					// after 2 s.
					case MotionEvent.ACTION_UP:
						Logger.debug("EffectCaptureLayout", "action_up");
						if (touchMode != ID_FOCUS_TOUCH
								&& touchMode != ID_METER_TOUCH) {
							uiHandler.removeCallbacks(hideRunnable);
						} else {
							uiHandler.postDelayed(hideRunnable, 2000);
						}
						break;
					// Moving the metering indicator updates the camera area live; moving the focus
					// indicator moves only the view, and hideRunnable requests focus later.
					case MotionEvent.ACTION_MOVE:
						Logger.debug("EffectCaptureLayout", "action_move");
						if (touchMode == ID_METER_TOUCH) {
							touchMeterX = (int) e.getX();
							touchMeterY = (int) e.getY() + previewSurface.getTop();
							moveMeterIndicator((int) touchMeterX, (int) touchMeterY);
							setMeterArea((int) touchMeterX, (int) touchMeterY);
						} else if (touchMode == ID_FOCUS_TOUCH) {
							touchFocusX = (int) e.getX();
							touchFocusY = (int) e.getY() + previewSurface.getTop();
							moveFocusIndicator((int) touchFocusX, (int) touchFocusY);
						}
						setFocusViewVisible(View.VISIBLE, false);
						if (isMeteringEnabled()) {
							setFlashViewVisible(View.VISIBLE, false);
						}
						uiHandler.removeCallbacks(hideRunnable);
						uiHandler.removeCallbacks(autoHideRunnable);
						break;
					default:
						break;
					}
				} else {
					touchMode = 0;
				}
			}
		}
		return false;
	}

	/**
	 * Swipes across the preview change the effect. Any fling first reschedules hideRunnable when
	 * focus or metering is active. Returns true in every case.
	 */
	@Override
	public boolean onFling2(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY, View currentView) {

		if (isAutoFocusMode() || isMeteringEnabled()) {
			uiHandler.removeCallbacks(hideRunnable);
			uiHandler.postDelayed(hideRunnable, 2000);
		}
		// With the effect UI hidden no effect swipe is taken.
		if (effectHidden) {
			return true;
		}

		if (touchMode != ID_FOCUS_TOUCH && touchMode != ID_METER_TOUCH) {
			int flingMinVelocity = ViewConfiguration.getMinimumFlingVelocity();
			// Old Android versions ignore swipes in type 10.
			if (currentView == previewSurface && e2 != null && e1 != null
					&& (getType() != 10 || !ApplicationUtils.isOldAndroid())) {
				float distanceX = e2.getX() - e1.getX();
				// A swipe counts when it travels more than 100 px and is faster than the system
				// minimum fling velocity. Leftward selects the next effect with reverse 1,
				// rightward the previous with reverse 2.
				if (distanceX < -100.0f && velocityX < -flingMinVelocity) {
					effectTypeId = PrefsUtil.getInt("effect_type_id", 0);
					effectTypeId = EffectManager.getNextEffectId(effectTypeId);
					selectEffect(effectTypeId, true, true, 1);
					Logger.info("capture_debug", "right");
				} else if (distanceX > 100.0f && velocityX > flingMinVelocity) {
					effectTypeId = PrefsUtil.getInt("effect_type_id", 0);
					effectTypeId = EffectManager.getPrevEffectId(effectTypeId);
					selectEffect(effectTypeId, true, true, 2);
					Logger.info("capture_debug", "left");
				} else {
					Logger.info("capture_debug", "null");
				}
			}
		}
		return true;
	}

	protected void setMessageText(String str) {
		messageText.setText(str);
	}

	/**
	 * Feeds level readings to the steady grid while it is visible and flagged.
	 */
	@Override
	public void onSensorChanged(float value, boolean steady) {
		if (steadyGrid != null && steadyGrid.getVisibility() == View.VISIBLE
				&& steadyGrid.getFlag()) {
			// Handle at most one reading every 400 ms
			if ((lastSensorTime != 0) && (System.currentTimeMillis() - lastSensorTime < 400)) {
				return;
			}
			Logger.info("capture_debug", "onSensorChanged " + value);
			lastSensorTime = System.currentTimeMillis();
			// updateLevel reports whether this reading counts as ready; a not-ready reading while
			// a delay is pending cancels that shot.
			steadyReady = steadyGrid.updateLevel(value, steady);
			if (countdownArmed && !steadyReady) {
				steadyAllowed = false;
			}
			// The first ready reading arms a capture 1 s later; handleMessage checks the flags
			// then.
			if (steadyReady && !countdownArmed) {
				countdownArmed = true;
				handler.sendEmptyMessageDelayed(MSG_DELAY_CAPTURE, 1000L);
			}
		}

	}

	/**
	 * Maps the vertical bar to camera zoom and keeps the bar up while it is dragged.
	 */
	private class ZoomSeekListener implements VerticalSeekBar.SeekBarChangeListener {

		@Override
		public void onProgressChanged(VerticalSeekBar seekBar, int progress,
				boolean fromUser) {

			int zoomMax = captureSession.getMaxZoom();
			if (zoomMax > 0 && !captureSession.isCaptureInProgress()) {
				// The seek position is scaled into 0..getMaxZoom and passed to
				// setZoom. Example: progress 33 of 100 with a maximum of 30 gives
				// round(9.9)=10. Nothing is sent while a capture runs or when the maximum is 0 or
				// less.
				int zoom = Math.round((float) (zoomMax * progress) / seekBar.getMax());
				captureSession.setZoom(zoom);
			}
		}

		/**
		 * Letting go restarts the 4 s auto-hide through showZoomBar; touching cancels it first.
		 */
		@Override
		public void onStopTrackingTouch2(VerticalSeekBar seekBar) {
			showZoomBar(false);
		}

		@Override
		public void onStartTrackingTouch2(VerticalSeekBar seekBar) {
			uiHandler.removeCallbacks(hideZoomRunnable);
			showZoomBar(false);
		}

	}

	/**
	 * Settings popup items. Feedback, home and advanced settings dismiss the popup; the level,
	 * steady and sound toggles refresh their icons instead.
	 */
	@Override
	public void onItemClick(View view) {
		switch (view.getId()) {
		case R.id.btn_feedback:
		case R.id.txv_feedback:
			if (popupMenu != null) {
				popupMenu.dismiss();
			}
			AnalyticsUtil.logAnalyticsGroupEvent("Capture", "feedback");
			AnalyticsUtil.logAnalyticsEvent("HomePopularize", null);
			AnalyticsUtil.logAnalyticsGroupEvent("FeedBackAct",
					"feedback(camera)");
			break;
		case R.id.txv_go_home:
		case R.id.btn_go_home:
			if (popupMenu != null) {
				popupMenu.dismiss();
			}
			AnalyticsUtil.logAnalyticsGroupEvent("Capture", "homepage");

			// Goes back when the previous activity is the home screen, otherwise starts it.
			if (!(ActivityHelper.getPreviousActivity() instanceof HomeActivity)) {
				Intent i = new Intent(activity, HomeActivity.class);
				activity.startActivity(i);
			} else {
				activity.finish();
			}
			break;
		case R.id.btn_level_enable_hide:
		case R.id.tgg_level_enable_hide:
			// Flips camera_level_switch between 0 and 1.
			int level = PrefsUtil.getInt("camera_level_switch", 0);
			PrefsUtil
					.putInt("camera_level_switch", (level != 0) ? 0 : 1);
			if (popupMenu != null) {
				popupMenu.refreshLevelIcon();
			}
			activity.layoutLevelView(View.VISIBLE);
			break;
		case R.id.btn_set_advanced:
		case R.id.txv_advanced_set:
			if (popupMenu != null) {
				popupMenu.dismiss();
			}
			AnalyticsUtil.logAnalyticsGroupEvent("Capture", "setting");
			// Started for result with request code 105; canOpenSettings blocks a second launch
			// until createView sets it again.
			if (canOpenSettings) {
				activity.startActivityForResult(new Intent(activity,
						SettingActivity.class), 105);
				canOpenSettings = false;
			}
			break;
		case R.id.btn_smile_enable:
		case R.id.tgg_smile_enable:
			// Flips between steady mode 3 and off (-1) and applies the mode to the labels and
			// grid.
			if (PrefsUtil.getInt("time_smile_steady", -1) == 3) {
				PrefsUtil.putInt("time_smile_steady", -1);
				setEffectVisibility(-1);
			} else {
				setEffectVisibility(3);
				PrefsUtil.putInt("time_smile_steady", 3);
			}
			if (timerPanel != null) {
				timerPanel.refresh();
			}
			if (popupMenu != null) {
				popupMenu.refreshSmileIcon();
			}
			break;
		case R.id.btn_sound_enable:
		case R.id.tgg_sound_enable:
			// Turning sound on shows a one-button tip dialog that onResult dismisses; the flag
			// flips either way.
			boolean open = PrefsUtil.getBoolean("sound", false);
			if (!open) {
				final MessageDialog d = new MessageDialog(activity,
						R.style.dialog_debug);
				d.setMessage(R.string.sound_tips);
				d.getSecondButton().setVisibility(View.GONE);
				d.setListener(this);
				d.show();
			}
			PrefsUtil.putBoolean("sound", !open);
			if (popupMenu != null) {
				popupMenu.refreshSoundIcon();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Any dialog result closes the dialog.
	 */
	@Override
	public void onResult(int result, Dialog dialog) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Empty here; called on camera restart, a capture ending without a result, countdown end and
	 * hide.
	 */
	protected void resetEffectState() {
	}

	/**
	 * This layout reports type 0; the getType checks in this class treat 0 as allowing the level
	 * layout and the drawer.
	 */
	@Override
	public int getType() {
		return 0;
	}

	/**
	 * Strip taps: an item clears its new badge once, stored per effect id, and selects the effect
	 * from the view tag.
	 */
	private class EffectItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The last item opens more effects unless the default group is shown
			if (position < effectAdapter.getCount() - 1) {
				EffectInfo currentEffect = EffectManager
						.getCurrentEffect(position);
				boolean update = false;
				// The per-id preference starts true; the first tap sets it false and clears the
				// selected flag that getView shows as the new badge.
				if (PrefsUtil.getBoolean(""
						+ currentEffect.getId(), true)) {
					PrefsUtil.putBoolean(""
							+ currentEffect.getId(), false);
					currentEffect.setSelected(false);
					EffectManager.getPresetById(currentEffect.getId()).setSelected(false);
					update = true;
				}
				if (selectedIndex != position) {
					selectedIndex = position;
					update = true;
				}
				if (update) {
					effectAdapter.notifyDataSetChanged();
				}

				// The view tag holds the effect id set in getView, so the id follows what the view
				// shows.
				effectTypeId = (Integer) view.getTag();
				selectEffect(effectTypeId, true, false, 0);
			} else if (effectGroupId != 11000) {
				if (effectBar != null) {
					effectBar.setOverlayVisible(true);
				}
			} else {
				if (selectedIndex != position) {
					selectedIndex = position;
					effectAdapter.notifyDataSetChanged();
				}
				effectTypeId = (Integer) view.getTag();
				selectEffect(effectTypeId, true, false, 0);
			}
		}
	}

	/**
	 * Strip adapter with views built per position and a per-effect thumbnail cache; only positions
	 * in the loaded range decode thumbnails.
	 */
	private class EffectAdapter extends BaseAdapter {
		/**
		 * Two views per position: normalViews serve a ListView parent, selectedViews a GridView.
		 */
		private EffectView[] normalViews;
		private EffectView[] selectedViews;
		/**
		 * Thumbnails indexed by effect index, not position, and loaded on first display.
		 */
		private Bitmap[] thumbnails;
		private Bitmap frameBitmap = null;
		private Bitmap selectBitmap = null;
		private Bitmap seasonsBitmap = null;
		private Bitmap newBitmap = null;
		private int itemCount = 0;

		public EffectAdapter() {
			buildItems();
		}

		/**
		 * Clears the views' bitmaps, recycles the thumbnails and shared bitmaps and sets the count
		 * to 0.
		 */
		public void release() {
			for (int i = 0; i < thumbnails.length; i++) {
				normalViews[i].clearBitmaps();
				selectedViews[i].clearBitmaps();
				BitmapHelper.recycleBitmap(thumbnails[i]);
				thumbnails[i] = null;
			}
			BitmapHelper.recycleBitmap(seasonsBitmap);
			BitmapHelper.recycleBitmap(selectBitmap);
			BitmapHelper.recycleBitmap(frameBitmap);
			BitmapHelper.recycleBitmap(newBitmap);
			frameBitmap = null;
			selectBitmap = null;
			seasonsBitmap = null;
			itemCount = 0;
		}

		/**
		 * Rebuilds views and arrays sized to the current group, which starts a new thumbnail
		 * cache. The selection overlay is reloaded from the assets and the new badge decoded once.
		 */
		public void buildItems() {
			effectGroupId = PrefsUtil.getInt("effect_group_id", 10102);
			BitmapHelper.recycleBitmap(frameBitmap);
			BitmapHelper.recycleBitmap(selectBitmap);
			frameBitmap = null;
			selectBitmap = loadAssetBitmap("effect/effect_touch.png");
			if (newBitmap == null) {
				newBitmap = BitmapFactory.decodeResource(activity.getResources(),
						R.drawable.filter_frame_new);
			}

			// Outside the default group one more item leads to more effects
			if (effectGroupId == 11000) {
				itemCount = EffectManager.getCurrentSize();
			} else {
				itemCount = EffectManager.getCurrentSize() + 1;
			}
			normalViews = new EffectView[itemCount];
			selectedViews = new EffectView[itemCount];
			thumbnails = new Bitmap[itemCount];
			for (int i = 0; i < itemCount; i++) {
				normalViews[i] = new EffectView(activity);
				selectedViews[i] = new EffectView(activity);
				normalViews[i].setGravity(Gravity.BOTTOM);
				selectedViews[i].setGravity(Gravity.BOTTOM);
				// Text from the icon id when it is nonzero, otherwise the effect name; getView
				// sets the text again on display.
				int textId = EffectManager.getCurrentEffectIconId(i);
				if (textId == 0) {
					String text = EffectManager.getEffectName(i);
					normalViews[i].setText(text);
					selectedViews[i].setText(text);
				} else {
					normalViews[i].setText(textId);
					selectedViews[i].setText(textId);
				}
				normalViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP,
						textSize);
				selectedViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP,
						textSize);
				normalViews[i].setTextColor(Color.WHITE);
				selectedViews[i].setTextColor(Color.WHITE);
				normalViews[i].setFrame(frameBitmap);
				selectedViews[i].setFrame(frameBitmap);
			}
		}

		@Override
		public int getCount() {
			return itemCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns the prebuilt view for a position, setting text, badge and selection, and the
		 * thumbnail when visible.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View child, ViewGroup parent) {
			// Positions past the built items return the recycled view unchanged.
			if (position >= normalViews.length) {
				return child;
			}
			final EffectView child2;
			// A ListView parent gets height and width swapped and marks every item as loaded.
			if (parent instanceof ListView) {
				child2 = normalViews[position];
				child2.setLayoutParams(new AbsListView.LayoutParams(itemHeight,
						itemWidth));
				firstVisible = 0;
				lastVisible = itemCount;
			} else if (parent instanceof GridView) {
				child2 = selectedViews[position];
				child2.setLayoutParams(new AbsListView.LayoutParams(
						itemWidth, itemHeight));
			} else {
				child2 = null;
			}
			child2.setImageAngle(0);
			child2.setPadding(itemPadding, itemPadding, itemPadding,
					itemPadding);
			boolean visible = position >= firstVisible
					&& position < lastVisible;
			boolean selected = selectedIndex == position;
			// In landscape the strip is filled in reverse order, in every group. Example: with 11
			// items outside group 11000, position 0 shows index 10, the "more" item, and position
			// 10 shows index 0.
			int currentIndex = landscapeMode ? getCount() - 1 - position : position;
			EffectInfo effect = EffectManager
					.getCurrentEffect(currentIndex);
			int effectType = effect.getId();
			// Outside group 11000 the last index is the more entry, with its own label and
			// more_filter.png thumbnail.
			if (currentIndex == itemCount - 1
					&& effectGroupId != 11000) {
				child2.setText(R.string.preview_model_more);
			} else if (effect.getNameResId() == 0) {
				child2.setText(effect.getName());
			} else {
				child2.setText(effect.getNameResId());
			}
			if (effect.isSelected()) {
				child2.setNew(newBitmap);
			} else {
				child2.setNew(null);
			}
			child2.setFrame(frameBitmap);
			child2.setSelect(selected ? selectBitmap : null);
			child2.setTag(Integer.valueOf(effectType));
			// Selected items get the select overlay and white text, others grey 0xFFA0A0A0.
			child2.setTextColor(selected ? Color.WHITE : 0xFFA0A0A0);
			// Positions outside the loaded range keep their old content, so no bitmap is decoded
			// for them.
			if (visible) {
				Bitmap bitmap = thumbnails[currentIndex];
				if (bitmap == null) {
					String location = (currentIndex == itemCount - 1 && effectGroupId != 11000) ? "effect"
							+ File.separator + "more_filter.png"
							: "effect" + File.separator
									+ effect.getThumbnailFile();
					// A thumbnail name with a path separator is a file path decoded from storage;
					// otherwise it is an asset under effect/.
					if (effect.getThumbnailFile().contains(File.separator)) {
						bitmap = BitmapFactory.decodeFile(effect
								.getThumbnailFile());
					} else {
						bitmap = loadAssetBitmap(location);
					}
					thumbnails[currentIndex] = bitmap;
				}
				// Effect 65 shows a thumbnail that follows the orientation
				if (effectType == 65) {
					// Rotations 0 and 180 use the seasons_v asset and others seasons; this bitmap
					// is reloaded on each call rather than cached.
					if (lastRotation != 0 && lastRotation != 180) {
						seasonsBitmap = loadAssetBitmap("effect/seasons.png");
					} else {
						seasonsBitmap = loadAssetBitmap("effect/seasons_v.png");
					}
					bitmap = seasonsBitmap;
				}
				child2.setContent(bitmap);
			}
			return child2;
		}
	}
}
