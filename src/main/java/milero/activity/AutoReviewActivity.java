/*
 * Runs the review screen shown right after a capture: it previews the photo, lets the user rotate
 * it, apply HDR or beauty effects, blur the background and pick a watermark, then saves and moves
 * on. onCreate takes the static captureInfo hand-off, builds the BitmapHolder and the EditTask,
 * and posts MSG_INIT; handler messages then show a quick thumbnail, measure the view, decode the
 * effect preview on a background thread and, once the holder reports a bitmap, build mBitmap and
 * the ProcessingController. Tool buttons change rotation, mEffectType or mBlur and queue the same
 * EditTask to both the holder and the controller; each refreshed preview then runs doPendingEffect
 * to animate the change. Leaving buttons record mPendingAction and call aptionBarBack, whose save
 * ends in finishEdit and gotoNextActivity, which routes on that id and finishes. onDestroy
 * recycles every bitmap and deletes the capture file unless keepOrigin is set.
 */
package milero.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.advertisement.AdManager2;
import app.handler.ActivityHandler;
import app.core.WatermarkSaver;
import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.FileUtils;
import app.util.Logger;
import app.util.PrefsUtil;
import app.dialog.BaseDialog;
import app.dialog.MessageDialog;
import app.share.popup.ConfirmPopup;
import app.share.popup.SharePopup;

import com.talmetec.AnalyticsUtil;
import com.alletro.CaptureInfo;
import com.alletro.ImageManager;
import com.database.MediaStoreUtils;
import com.rensabex.BitmapEngine;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import milero.activity.autoreview.BitmapHolder;
import milero.activity.autoreview.EditTask;
import milero.activity.autoreview.ProcessingController;
import milero.activity.autoreview.TouchImageView;
import milero.activity.autoreview.WatermarkAdapter;
import milero.activity.capture.EffectCaptureLayout;
import milero.activity.puzzle.BitmapUtils;

/**
 * Reviews a just-taken photo. It shows a preview with optional blur, effects, rotation and
 * watermark, then saves through ProcessingController and moves on to the screen chosen by
 * mPendingAction. The capture arrives through captureInfo, not the intent.
 */
public class AutoReviewActivity extends BaseActivity implements View.OnClickListener, Handler.Callback,
		AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "AutoReviewActivity";

	/**
	 * Posted from onCreate with a 100 ms delay; shows the thumbnail and waits for the photo area
	 * to be laid out.
	 */
	private static final int MSG_INIT = 0;

	/**
	 * Sent once by the pre-draw listener after computeViewSize, so the background decode always
	 * starts with mWidth and mHeight known.
	 */
	private static final int MSG_COMPUTE = 1;

	/**
	 * Sent by the holder's onBitmapReady; it moves the preview refresh onto this activity's
	 * handler.
	 */
	private static final int MSG_UPDATE_PREVIEW = 2;

	/**
	 * Posted by doPendingEffect 50 ms after a reset when the preview rotation still differs from
	 * the capture rotation.
	 */
	private static final int MSG_DO_EFFECT_ROTATE = 3;

	/**
	 * Handled by calling aptionBarBack; mHanlder is also handed to SharePopup.
	 */
	private static final int MSG_APPLY_CHANGES = 9999;

	/**
	 * Must be set before the activity is created; onCreate copies it to mCaptureInfo and sets it
	 * back to null, so each instance consumes it once.
	 */
	public static CaptureInfo captureInfo;

	private View leftLayout;

	private View loadingBar;

	private View photoImages;

	/**
	 * Main preview; shows mBitmap and also receives the blurred layer through setBlur.
	 */
	private TouchImageView photoImageView;

	/**
	 * Stays null until the first MSG_UPDATE_PREVIEW; while null, aptionBarBack finishes without
	 * saving or routing.
	 */
	private ProcessingController mEffectController;

	private RelativeLayout topLayout;

	private RelativeLayout bottomLayout;

	private GridView mTmplLayout;

	/**
	 * Created lazily when the watermark grid's slide-in ends for the first time.
	 */
	private WatermarkAdapter mTemplateAdapter;

	private View bkLayout;

	private View fuzzyBkLayout;

	/**
	 * Holder for the photo at mPath; takes effect, rotate and blur requests and reports each new
	 * result through onBitmapReady.
	 */
	private BitmapHolder mEffectFilter;

	private CaptureInfo mCaptureInfo;

	private SharePopup mSharePopup;

	private ConfirmPopup mDeleteConfirmPopup;

	/**
	 * Height of photoImages read in onPreDraw; the upper bound for mHeight in computeViewSize.
	 */
	private int viewHeight;

	/**
	 * Anchor for the share and delete popups.
	 */
	private View anchorView;

	/**
	 * Created in onCreate only when the photo file exists; set to null in onDestroy after pending
	 * messages are removed.
	 */
	private Handler mHanlder;

	private AdManager2 adUtil;

	private ViewGroup adContainer;

	private View adview;

	private DisplayMetrics mDM;

	private BitmapHelper.ImageSize mSize;

	/**
	 * Working copy of mDecodedBitmap with the time stamp or watermark drawn in; replaced on every
	 * refreshBitmap.
	 */
	private Bitmap mBitmap;

	/**
	 * Full-size image from loadImage, shown while the effect preview decodes; recycled once the
	 * first preview arrives.
	 */
	private Bitmap thumbImage;

	private View toolsLayout;

	private SeekBar seekbar, blurSeekbar;

	/**
	 * Overlay used during blur and rotation animations; it shows sbk while photoImageView is busy.
	 */
	private ImageView imageView;

	/**
	 * Copy of mBitmap scaled from the blurred bitmap's width and the scale slider; rebuilt by
	 * showBlurEffect, onProgressChanged and animation.
	 */
	private Bitmap sbk;

	/**
	 * Latest bitmap delivered by the holder; the source that refreshBitmap copies.
	 */
	private Bitmap mDecodedBitmap;

	/**
	 * Top offset of photoImages captured when a tools panel opens; the close animations start from
	 * its negative.
	 */
	private float viewTop;

	private String mPath;

	/**
	 * When true, onDestroy keeps the capture file; read from preferences and forced true by
	 * initEffect for an active capture.
	 */
	private boolean keepOrigin = false;

	/**
	 * 0 none, 1 effect applied, 2 rotation, 3 reset of an effect; doPendingEffect and
	 * onBitmapInvalidated branch on 2 and 3.
	 */
	private int mEffectType = 0;

	/**
	 * View id of the button that started the save; gotoNextActivity routes on it, and 0 (back)
	 * just finishes.
	 */
	private int mPendingAction = 0;

	/**
	 * Task built from the capture settings; reused when the controller is initialised or restored,
	 * and its filter is destroyed in onDestroy.
	 */
	private EditTask mEffectTask = null;

	/**
	 * Fitted preview width from computeViewSize; mWidth * mHeight == 0 means not yet measured.
	 */
	private int mWidth = 0;

	private int mHeight = 0;

	/**
	 * Preview size before a rotation, kept so doPendingEffect can scale the animation from the old
	 * shape.
	 */
	private int mPreWidth = 0;

	private int mPreHeight = 0;

	/**
	 * Earlier mBitmap instances, recycled only after photoImageView has been given the new one.
	 */
	private List<Bitmap> mRecycleBitmaps = new ArrayList<Bitmap>();

	/**
	 * Set by the decode thread when it finishes; onDestroy releases mEffectFilter only after this
	 * is true.
	 */
	private boolean mEffectDone = false;

	/**
	 * True while the blur is applied; changes how rotation animates and makes aptionBarBack save
	 * with the blurred overlay.
	 */
	private boolean mBlur = false;

	/**
	 * Scale slider progress; the scale percent used everywhere is progress * 0.6 + 40, so the
	 * default 50 gives 70.
	 */
	private int seekbarlevel = 0;

	/**
	 * Blur slider level, default 5; applied to the holder only when the slider is released.
	 */
	private int level = 0;

	/**
	 * Makes the body of the pre-draw listener run once even though the listener stays attached.
	 */
	boolean isLayout = false;

	/**
	 * Last rotation step in degrees, kept in the range -90..180 by doEffectRate and syncRotation;
	 * animation() rotates back from it.
	 */
	private int diffRotation = 0;

	/**
	 * Current preview rotation; starts at the capture rotation and becomes 0 or negative after
	 * doEffectRate steps, so checks use Math.abs.
	 */
	private int rotation = 0;

	/**
	 * Set by doEffect; resetEffect uses it to choose between undoing an effect and only undoing
	 * rotation.
	 */
	private boolean hasEffect = false;

	private void initEffectAsync() {
		// The decode runs off the main thread; mEffectDone is set only after both steps return,
		// including when mSize is null.
		new Thread() {
			@Override
			public void run() {
				setupFilterSize();
				loadEffectPreview();
				mEffectDone = true;
			}
		}.start();
	}

	/**
	 * Must run before loadImage and initEffectController, which both read mEffectTask.
	 */
	private void initEffect() {
		if (mCaptureInfo.isActive())
			keepOrigin = true;

		rotation = mCaptureInfo.rotation;
		int mode = mCaptureInfo.effectType;
		// params holds focus x, focus y, saturation, warmth and level in that order, with the
		// float values truncated to int.
		int[] params = new int[5];
		int[] point = new int[2];
		int[] region = new int[4];

		params[0] = (int) mCaptureInfo.focusX;
		params[1] = (int) mCaptureInfo.focusY;
		params[2] = (int) mCaptureInfo.saturation;
		params[3] = (int) mCaptureInfo.warmth;
		params[4] = mCaptureInfo.level;
		point[0] = (int) mCaptureInfo.focusX;
		point[1] = (int) mCaptureInfo.focusY;
		int[] points = mCaptureInfo.points;
		// Without points the region stays all zeros; when present, points needs at least four
		// entries.
		if (points != null) {
			region[0] = points[0];
			region[1] = points[1];
			region[2] = points[2];
			region[3] = points[3];
		}

		mEffectTask = new EditTask(mCaptureInfo.getCallback(),
				1, mode, params, point, region);
	}

	/**
	 * Limits the filter size to the view size, swapping sides when the image is rotated.
	 */
	private void setupFilterSize() {
		// Caps the decode size at the view box once the image has more pixels. Example: a
		// 4000x3000 image with a 1080x810 view has 12,000,000 > 874,800 pixels, so the size
		// becomes 1080x810 at rotation 0 or 810x1080 at 90. A smaller image keeps its own size,
		// and when mSize is null neither setSize nor decodeSource runs.
		BitmapHelper.ImageSize size = mSize;
		if (size != null) {
			int w = size.width;
			int h = size.height;
			int maxWidth = mWidth;
			int maxHeight = mHeight;
			if (w * h > maxWidth * maxHeight) {
				if (rotation % 180 == 0) {
					w = maxWidth;
					h = maxHeight;
				} else {
					h = maxWidth;
					w = maxHeight;
				}
			}

			mEffectFilter.setSize(w, h);
			mEffectFilter.decodeSource();
		}
	}

	/**
	 * Builds the quick thumbnail on the main thread: decode, optional flip, the capture's effect,
	 * then rotation. Returns null when decoding fails, so MSG_INIT then shows no thumbnail.
	 */
	private Bitmap loadImage() {
		Bitmap bitmap = BitmapUtils.loadBitmap(getApplicationContext(),
				mPath);

		if (bitmap == null)
			return null;

		if (mCaptureInfo != null) {
			// BitmapEngine.flip runs only when the task has no effect object and its effectId is not
			// 22. The effect is applied before rotating.
			if (mEffectTask.filter == null && mEffectTask.value != 22)
				BitmapEngine.flip(bitmap, mCaptureInfo.mode);

			mEffectFilter.applyEffectTo(bitmap, mEffectTask);
			Bitmap newBitmap = BitmapHelper.flipAndRotate(bitmap, 0,
					mCaptureInfo.rotation);
			// flipAndRotate can return its input; recycling only a new result keeps the bitmap
			// being returned alive.
			if (newBitmap != null && newBitmap != bitmap) {
				bitmap.recycle();
				bitmap = newBitmap;
			}
		}
		return bitmap;
	}

	private void gotoGallery() {
		Logger.debug(TAG, "gotoGallery");
		Intent intent = new Intent();
		intent.setClass(this, AlbumActivity.class);
		// REORDER_TO_FRONT brings an AlbumActivity already in the task to the front instead of
		// stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * Effect id 94 with mEffectType 1, so the refresh that follows runs no rotation animation.
	 */
	private void hdrRatateEffect() {
		Logger.debug(TAG, "do effect HDR");
		mEffectType = 1;
		doEffect(94);
	}

	private void initViews() {
		findViewById(R.id.review_root);
		leftLayout = findViewById(R.id.review_left_layout);
		topLayout = (RelativeLayout) findViewById(R.id.review_top_layout);

		mTmplLayout = (GridView) findViewById(R.id.review_watermark_grid);
		mTmplLayout.setVisibility(View.GONE);
		bkLayout = findViewById(R.id.review_watermark_bk);
		bkLayout.setVisibility(View.GONE);
		fuzzyBkLayout = findViewById(R.id.review_fuzzy_bk);
		fuzzyBkLayout.setVisibility(View.GONE);
		bottomLayout = (RelativeLayout) findViewById(R.id.review_bottom_layout);
		loadingBar = findViewById(R.id.review_loading);
		loadingBar.setVisibility(View.GONE);

		photoImageView = (TouchImageView) findViewById(R.id.review_photo_view);
		photoImages = findViewById(R.id.review_photo_images);
		adContainer = (ViewGroup) findViewById(R.id.ad_container);
		anchorView = findViewById(R.id.dlg_button_bar);
		imageView = (ImageView) findViewById(R.id.review_image_view);
		imageView.setVisibility(View.GONE);

		bkLayout.setOnClickListener(this);
		fuzzyBkLayout.setOnClickListener(this);

		// The hint stays visible until the first blur tap stores false under this key.
		if (PrefsUtil.getBoolean("blur_notice", true))
			findViewById(R.id.review_blur_notice).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.review_blur_notice).setVisibility(View.GONE);

		findViewById(R.id.review_original).setOnClickListener(this);
		findViewById(R.id.review_rotate).setOnClickListener(this);
		findViewById(R.id.review_beauty).setOnClickListener(this);
		findViewById(R.id.review_hdr).setOnClickListener(this);
		findViewById(R.id.review_watermark).setOnClickListener(this);
		findViewById(R.id.review_blur).setOnClickListener(this);

		// Both sliders start from their stored values, defaults 50 and 5.
		seekbarlevel = PrefsUtil.getInt("type_scale_size", 50);
		level = PrefsUtil.getInt("type_blur_size", 5);
		toolsLayout = findViewById(R.id.review_tools_layout);

		// swallow touches so they don't reach the views below the tools panel
		View.OnTouchListener l = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		};
		toolsLayout.setOnTouchListener(l);
		seekbar = (SeekBar) findViewById(R.id.review_scale_seekbar);
		seekbar.setProgress(seekbarlevel);
		seekbar.setOnSeekBarChangeListener(this);

		blurSeekbar = (SeekBar) findViewById(R.id.review_blur_seekbar);
		blurSeekbar.setProgress(level);
		blurSeekbar.setOnSeekBarChangeListener(this);

	}

	/**
	 * Reached only after the controller reports a completed save. The analytics value is "none"
	 * for position 0, otherwise "w_" plus the position, e.g. "w_3".
	 */
	private void gotoNextActivity() {
		ImageManager.setLocation(mCaptureInfo.getTempPath(), 0,
				Double.MAX_VALUE, Double.MAX_VALUE);

		EffectCaptureLayout.applyCaptureSettings(mCaptureInfo,
				getApplicationContext());

		if (PrefsUtil.getInt("water_mark_position", 0) == 0) {
			AnalyticsUtil.logAnalyticsGroupEvent("WaterMarkStyle", "none");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent(
					"WaterMarkStyle",
					"w_"
							+ PrefsUtil.getInt(
									"water_mark_position", 0));
		}
		// review_capture and a plain back (0) fall through to default, so only finish() runs for
		// them.
		switch (mPendingAction) {
		case R.id.review_gallery:
			logSwitchView("GalleryActivity", "AutoReviewActivity");
			logEventMap("PreviewGallery", null);
			gotoGallery();
			break;
		case R.id.review_edit:
			logSwitchView("EditActivity", "AutoReviewActivity");
			logEventMap("PreviewEdit", null);
			gotoEdit(mCaptureInfo);
			break;
		case R.id.review_collage:
			logSwitchView("PuzzleActivity", "AutoReviewActivity");
			logEventMap("PreviewCollage", null);
			gotoPuzzle(mCaptureInfo);
			break;
		case R.id.review_share:
			logSwitchView("ShareActivity", "AutoReviewActivity");
			logEventMap("PreviewShare", null);

			mSharePopup.setImagePath(mCaptureInfo.getTempPath());
			mSharePopup.performAction();
			break;
		default:
			break;
		}
		// Runs for every action, including share, after the popup has been told to act.
		finish();
	}

	/**
	 * Handles the Original button once blur is off. After an effect, and only when the view is
	 * measured, it asks the holder to rotate from the capture rotation to the current one with
	 * mEffectType 3; the refresh that follows runs doPendingEffect, which syncs rotation or
	 * re-inits the controller. Without an effect it only undoes the user's rotation.
	 */
	private void resetEffect() {
		if (hasEffect) {
			if (mWidth * mHeight != 0) {
				mEffectType = 3;
				if (mCaptureInfo != null) {
					mEffectFilter.rotate(mCaptureInfo.rotation, rotation);
				}
			}
			hasEffect = false;
		} else {
			syncRotation();
		}
	}

	/**
	 * Returns the preview to the capture rotation and queues a restore on the controller. Example:
	 * capture 0 and current -270 give 0 - (-270) = 270, which becomes -90, so the preview turns
	 * one quarter instead of three.
	 */
	private void syncRotation() {
		int oldRotation = rotation;
		CaptureInfo info = mCaptureInfo;
		int newRotation = info.rotation;
		if (oldRotation == newRotation) {
			return;
		}
		mEffectType = 2;
		// The pre-rotation size must be stored before the holder produces the rotated bitmap,
		// since doPendingEffect scales the animation from it.
		mPreWidth = mWidth;
		mPreHeight = mHeight;
		rotation = newRotation;
		if (mEffectController != null && mEffectFilter != null) {
			mEffectController.enqueueRestore(info.getFilePath(), mCaptureInfo.mode,
					rotation, mEffectTask);
			diffRotation = rotation - oldRotation;
			diffRotation %= 360;
			if (diffRotation == 270) {
				diffRotation = -90;
			}
			mEffectFilter.processFilter(diffRotation);
		}
	}

	/**
	 * Called from onDestroy before mHanlder is dropped, so no queued step runs against released
	 * views or bitmaps.
	 */
	private void clearMessages() {
		mHanlder.removeMessages(MSG_INIT);
		mHanlder.removeMessages(MSG_UPDATE_PREVIEW);
		mHanlder.removeMessages(MSG_DO_EFFECT_ROTATE);
		mHanlder.removeMessages(MSG_COMPUTE);
	}

	/**
	 * Each tap turns the preview a quarter in the negative direction. Example: rotation 0 becomes
	 * -90, and -270 becomes -360 % 360 = 0. The controller's task gets diff + 360 = 270, a
	 * non-negative angle, while the holder gets -90 for the preview.
	 */
	private void doEffectRate() {
		Logger.debug(TAG, "do effect rotate");
		mEffectType = 2;
		diffRotation = -90;
		rotation = rotation + diffRotation;
		rotation %= 360;
		EditTask task = new EditTask(0, diffRotation + 360);
		if (mEffectController != null && mEffectFilter != null) {
			mEffectController.enqueue(new WeakReference<EditTask>(task));
			mEffectFilter.processFilter(diffRotation);
		}
	}

	private void loadEffectPreview() {
		CaptureInfo info = mCaptureInfo;
		// Prefers the capture rotation; the field is the fallback when there is no capture.
		int rotate = info != null ? info.rotation : rotation;
		BitmapHolder filter = mEffectFilter;
		if (filter != null) {
			CaptureInfo current = mCaptureInfo;
			if (current != null) {
				// The task is passed by weak reference, so the holder does not keep mEffectTask
				// reachable by itself.
				filter.renderEffect(current.mode,
						new WeakReference<EditTask>(mEffectTask), rotate);
			}
		}
	}

	/**
	 * Opens the blur panel: hides the top bar, slides the photo from its current top to the new
	 * position and slides the tools in; viewTop is stored for the closing animation.
	 */
	private void fuzzybarcation() {
		topLayout.clearAnimation();
		bottomLayout.clearAnimation();
		photoImages.clearAnimation();
		mTmplLayout.clearAnimation();
		topLayout.setVisibility(View.GONE);
		Animation animationTop = AnimationUtils.loadAnimation(
				AutoReviewActivity.this, R.anim.top_bar_out);
		topLayout.startAnimation(animationTop);
		viewTop = photoImages.getTop();
		TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, viewTop, 0.0F);
		animation.setDuration(300L);
		photoImages.startAnimation(animation);
		fuzzyBkLayout.setVisibility(View.VISIBLE);
		toolsLayout.setVisibility(View.VISIBLE);
		Animation animation2 = AnimationUtils.loadAnimation(
				AutoReviewActivity.this, R.anim.tools_slide_in);
		toolsLayout.startAnimation(animation2);

		Animation animationbottom = AnimationUtils.loadAnimation(
				AutoReviewActivity.this, R.anim.bottom_bar_out);
		bottomLayout.startAnimation(animationbottom);
	}

	/**
	 * Opens the watermark panel. The grid stays INVISIBLE while it slides in and becomes visible
	 * with its backdrop when the slide ends.
	 */
	private void bkbarcation() {
		topLayout.setVisibility(View.GONE);
		topLayout.clearAnimation();
		bottomLayout.clearAnimation();
		photoImages.clearAnimation();
		mTmplLayout.clearAnimation();
		Animation animationTop = AnimationUtils.loadAnimation(
				AutoReviewActivity.this, R.anim.top_bar_out);
		topLayout.startAnimation(animationTop);
		viewTop = photoImages.getTop();
		TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, viewTop, 0.0F);
		animation.setDuration(300L);
		photoImages.startAnimation(animation);
		Animation animation2 = AnimationUtils.loadAnimation(
				AutoReviewActivity.this, R.anim.tools_slide_in);
		mTmplLayout.startAnimation(animation2);
		mTmplLayout.setVisibility(View.INVISIBLE);

		animation2.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bkLayout.setVisibility(View.VISIBLE);
				if (mTmplLayout != null) {
					mTmplLayout.setVisibility(View.VISIBLE);
					if (mTemplateAdapter == null) {

						mTemplateAdapter = new WatermarkAdapter(
								AutoReviewActivity.this);
						mTmplLayout.setAdapter(mTemplateAdapter);
						// Leaves equal gaps around four 78dp cells across the short side. Example:
						// short side 1080 px at 3x density gives (1080 - 4 * 234) / 5 = 28 px.
						int padding = (ApplicationUtils.getScreenShortSide()
								- ApplicationUtils.dpToPx(78) * 4) / 5;
						mTmplLayout.setPadding(0, padding, 0, 0);
						mTmplLayout.setVerticalSpacing(padding);
						mTmplLayout
								.setOnItemClickListener(AutoReviewActivity.this);
						bottomLayout.clearAnimation();
						photoImages.clearAnimation();
						mTmplLayout.clearAnimation();
						topLayout.clearAnimation();
					}
				}
			}
		});

		Animation animationbottom = AnimationUtils.loadAnimation(
				AutoReviewActivity.this, R.anim.bottom_bar_out);
		bottomLayout.startAnimation(animationbottom);
	}

	/**
	 * Fits the preview size into the screen width and the view height.
	 */
	private void computeViewSize() {
		if (mSize != null) {
			if (!"".equals(mCaptureInfo.note)) {
				if (Math.abs(rotation) != 0 && Math.abs(rotation) != 180) {
					mWidth = mDM.widthPixels;
					BitmapHelper.ImageSize size = mSize;
					int bwidth = size.width;
					int vwidth = mWidth;
					int bheight = size.height;
					mHeight = bwidth * vwidth / bheight;
					if (mHeight > viewHeight) {
						mHeight = viewHeight;
						mWidth = bheight * mHeight / bwidth;
					}
				} else {
					mWidth = mDM.widthPixels;
					BitmapHelper.ImageSize size = mSize;
					int bheight = size.height;
					int bwidth = size.width;
					mHeight = mWidth * bheight / bwidth;
					if (mHeight > viewHeight) {
						mHeight = viewHeight;
						mWidth = bwidth * mHeight / bheight;
					}
				}
			} else if (Math.abs(rotation) != 90 && Math.abs(rotation) != 270) {
				mWidth = mDM.widthPixels;
				BitmapHelper.ImageSize size = mSize;
				int bheight = size.height;
				int vwidth = mWidth;
				int bwidth = size.width;
				mHeight = bheight * vwidth / bwidth;
				if (mHeight > viewHeight) {
					mHeight = viewHeight;
					mWidth = bwidth * mHeight / bheight;
				}
			} else {
				mWidth = mDM.widthPixels;
				BitmapHelper.ImageSize size = mSize;
				int bwidth = size.width;
				int bheight = size.height;
				mHeight = mWidth * bwidth / bheight;
				if (mHeight > viewHeight) {
					mHeight = viewHeight;
					mWidth = bheight * mHeight / bwidth;
				}
			}
		}
	}

	/**
	 * Capture and collage save right away; delete and share first show a popup.
	 */
	public void bottomOnClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.review_capture:
			AnalyticsUtil.logAnalyticsGroupEvent("Preview", "capture");
			logEventMap("PreviewCapture", null);
			logSwitchView("CaptureActivity", "AutoReviewActivity");
			mPendingAction = id;
			aptionBarBack();
			break;
		case R.id.review_delete:
			logEventMap("PreviewDelete", null);
			AnalyticsUtil.logAnalyticsGroupEvent("Preview", "delete");
			mPendingAction = id;
			// The confirm popup is built once and reused; confirming discards the photo through
			// goBack without saving, and cancelling clears the pending action.
			if (mDeleteConfirmPopup == null) {
				mDeleteConfirmPopup = new ConfirmPopup(anchorView,
						new ConfirmPopup.Listener() {
							@Override
							public void onConfirm() {
								goBack();
							}

							@Override
							public void onCanceled() {
								mPendingAction = 0;
							}

						});
			}
			mDeleteConfirmPopup.setAnimationStyle(R.style.PopupBottomAnimation);
			mDeleteConfirmPopup.setMessageText(R.string.gallery_delete_photo);
			mDeleteConfirmPopup.show(Gravity.BOTTOM);
			break;
		case R.id.review_collage:
			AnalyticsUtil.logAnalyticsGroupEvent("Preview", "collage");
			logEventMap("PreviewCollage", null);
			mPendingAction = id;
			aptionBarBack();
			break;
		case R.id.review_share:
			AnalyticsUtil.logAnalyticsGroupEvent("Preview", "share");
			logEventMap("PreviewShare", null);
			mPendingAction = id;
			// A new share popup is built on each tap and given mHanlder; saving waits until the
			// popup acts.
			mSharePopup = new SharePopup(anchorView, topLayout, this, mHanlder);
			mSharePopup.show();
			break;
		default:
			break;
		}
	}

	/**
	 * 模糊/原图/旋转/美化/水印
	 */
	public void editOnClick(View v) {
		// Ignores taps less than 600 ms after the previous one; onClick runs this after topOnClick
		// and before bottomOnClick, and each ignores ids it does not own.
		if (!isClickIntervalPassed(600L)) {
			return;
		}

		int id = v.getId();
		switch (id) {
		case R.id.review_edit:
			mPendingAction = id;
			AnalyticsUtil.logAnalyticsGroupEvent("Preview", "edit");
			aptionBarBack();
			break;
		case R.id.review_blur:
			AnalyticsUtil.logAnalyticsGroupEvent("PreviewTools", "blur");
			fuzzybarcation();
			PrefsUtil.putBoolean("blur_notice", false);
			findViewById(R.id.review_blur_notice).setVisibility(View.GONE);

			// The blur is computed only on the first tap; later taps while mBlur is set only
			// reopen the panel.
			if (!mBlur) {
				mBlur = true;
				mEffectFilter.blur(level);
				photoImageView.setmIsBlur(true);
				showBlurEffect();
			}
			break;
		case R.id.review_beauty:
			AnalyticsUtil.logAnalyticsGroupEvent("PreviewTools", "bright");
			doEffectBeauty();
			break;
		case R.id.review_hdr:
			AnalyticsUtil.logAnalyticsGroupEvent("PreviewTools", "hdr");
			hdrRatateEffect();
			break;
		case R.id.review_original:
			AnalyticsUtil.logAnalyticsGroupEvent("PreviewTools", "original");

			// With blur on, the first tap only removes the blur; a second tap then undoes effects
			// or rotation.
			if (mBlur) {
				mBlur = false;
				clearBlurEffect();
				break;
			}
			resetEffect();
			break;
		case R.id.review_rotate:
			AnalyticsUtil.logAnalyticsGroupEvent("PreviewTools", "rate");
			doEffectRate();
			break;
		case R.id.review_watermark:
			AnalyticsUtil.logAnalyticsGroupEvent("PreviewTools", "watermark");
			bkbarcation();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_INIT:
			loadingBar.setVisibility(View.VISIBLE);
			// Reuses a thumbnail that is still valid, so a repeated MSG_INIT does not decode
			// again.
			if (thumbImage == null || thumbImage.isRecycled())
				thumbImage = loadImage();
			if (thumbImage != null && !thumbImage.isRecycled())
				photoImageView.setThumb(thumbImage);
			// The listener stays registered and fires before every draw; isLayout makes its work
			// happen once, and returning true lets each draw go on.
			photoImages.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {

						@Override
						public boolean onPreDraw() {
							viewHeight = photoImages.getHeight();
							if (viewHeight != 0) {
								if (!isLayout) {
									// The image size is read only when still unknown; mPath is
									// already known to exist.
									if (mSize == null)
										mSize = BitmapHelper.getImageSize(mPath);

									computeViewSize();
									isLayout = true;
									mHanlder.sendEmptyMessage(MSG_COMPUTE);
								}
							}
							return true;
						}
					});
			break;
		case MSG_COMPUTE:
			initEffectAsync();
			adUtil = new AdManager2(this, new AdManager2.AdCallback() {
				@Override
				public void onReady() {
					if (adUtil.loadConfig("AutoReviewActivity")) {
						adUtil.showAd(true, AdManager2.AdTrigger.autoReview);
					}
					adview = adUtil.createBannerView(new AdManager2.CloseListener() {
						@Override
						public void close() {
							if (adview != null) {
								adview.setVisibility(View.GONE);
							}
						}
					});
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					// createBannerView may return null, in which case nothing is added.
					if (adview != null)
						adContainer.addView(adview, lp);
				}
			});
			break;
		case MSG_UPDATE_PREVIEW:
			// false lets the pending rotation or reset animation run on this first preview.
			refreshBitmap(false);
			if (thumbImage != null) {
				// The thumbnail is no longer needed once the effect preview is shown.
				BitmapHelper.recycleBitmap(thumbImage);
				thumbImage = null;
			}
			// Only the first call builds the controller; later calls return at once.
			initEffectController(mPath, rotation, mEffectTask);
			loadingBar.setVisibility(View.GONE);
			break;
		case MSG_DO_EFFECT_ROTATE:
			syncRotation();
			break;
		case MSG_APPLY_CHANGES:
			aptionBarBack();
			break;
		default:
			break;
		}

		return true;

	}

	@Override
	public void onClick(View v) {
		// Taps on either backdrop close their panel; other clicks reach the dispatchers only when
		// a photo path exists.
		if (v.getId() == R.id.review_watermark_bk) {
			bkAptionBarBack();
			return;
		}
		if (v.getId() == R.id.review_fuzzy_bk) {
			fuzzyAptionBarBack();
			return;
		}
		if (mPath != null) {
			topOnClick(v);
			editOnClick(v);
			bottomOnClick(v);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_review_activity);
		((TextView) findViewById(R.id.review_title)).setText(R.string.auto_review_title);
		((ImageView) findViewById(R.id.review_gallery))
				.setImageResource(R.drawable.review_gallery_icon);

		// Clears the static so the capture is not held beyond this instance.
		mCaptureInfo = captureInfo;
		captureInfo = null;

		initViews();

		if (mCaptureInfo != null) {
			mPath = mCaptureInfo.getFilePath();
		}
		// With no path or no file, the left toolbar is disabled and setup stops; the handler,
		// holder and controller are never created.
		if (mPath == null) {
			setChildrenEnabled((ViewGroup) leftLayout, false);
			return;

		} else {
			if (!new File(mPath).exists()) {
				setChildrenEnabled((ViewGroup) leftLayout, false);
				return;
			}
		}
		// The watermark flag is switched on each time the screen opens; choosing position 0 turns
		// it off again.
		PrefsUtil.putBoolean("water_mark", true);

		mDM = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDM);

		keepOrigin = PrefsUtil.getBoolean("save_original_photo", false);

		mHanlder = new ActivityHandler(this);
		// initEffect can force keepOrigin to true, so it must run after the preference is read.
		initEffect();

		// Must exist before MSG_INIT runs, because loadImage calls applyEffectTo on it.
		initEffectFilter(mPath);
		mEffectType = 0;
		mHanlder.sendEmptyMessageDelayed(MSG_INIT, 100L);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(final int id) {
		MessageDialog dlg = new MessageDialog(this, R.style.ChoiceDialogTheme);
		dlg.setMessage(id == 4 ? R.string.auto_review_delete_tips : R.string.auto_review_save_tips);
		dlg.setFirstButtonText(R.string.common_ok);
		dlg.setSecondButtonText(R.string.common_cancel);
		dlg.setListener(new BaseDialog.BaseListener() {

			@Override
			public void onResult(int index, Dialog dialog) {
				if (index == 0 && id == 4) {
					goBack();
				}
				dialog.dismiss();
			}
		});
		return dlg;
	}

	@Override
	protected void onDestroy() {
		// Tears down in order: ads, views, bitmaps, controller, then the capture file, popup, task
		// filter, handler and holder.
		super.onDestroy();

		if (adUtil != null) {
			if (adview != null) {
				adview.clearAnimation();
				adview = null;
			}
			adUtil.release();
			adUtil = null;
		}
		if (adContainer != null) {
			adContainer.removeAllViews();
			adContainer = null;
		}

		mDM = null;

		if (photoImageView != null) {
			photoImageView.recycle();
			photoImageView = null;
		}
		if (imageView != null) {
			imageView = null;
		}

		// Bitmaps still waiting in the list are recycled here.
		for (int i = 0; i < mRecycleBitmaps.size(); i++)
			mRecycleBitmaps.get(i).recycle();
		mRecycleBitmaps.clear();

		BitmapHelper.recycleBitmap(thumbImage);
		BitmapHelper.recycleBitmap(mBitmap);
		BitmapHelper.recycleBitmap(mDecodedBitmap);
		BitmapHelper.recycleBitmap(sbk);

		mDecodedBitmap = null;
		thumbImage = null;
		mBitmap = null;

		if (mEffectController != null) {
			mEffectController.setListener(null);
			mEffectController.release();
			mEffectController = null;
		}

		// Unless the user keeps originals, the capture's file is removed and its media store entry
		// deleted.
		if (!keepOrigin && mCaptureInfo != null) {
			FileUtils.deleteDirectory(mCaptureInfo.getFilePath());
			MediaStoreUtils.deleteFromMediaStore(getApplicationContext(),
					mCaptureInfo.getFilePath());
		}

		if (mSharePopup != null) {
			mSharePopup.clearReferences();
			mSharePopup = null;
		}

		if (mEffectTask != null) {
			if (mEffectTask.filter != null) {
				mEffectTask.filter.setFromCamera(false);
				mEffectTask.filter.destroy();
			}

		}
		mEffectTask = null;

		if (mHanlder != null) {
			clearMessages();
			mHanlder = null;
		}

		// If the decode thread has not finished, the holder is not released here.
		if (mEffectFilter != null && mEffectDone) {
			mEffectFilter.release();
			mEffectFilter = null;
		}

		mCaptureInfo = null;

		if (bottomLayout != null) {
			bottomLayout.clearAnimation();
			bottomLayout = null;
		}

		if (photoImages != null) {
			photoImages.clearAnimation();
			photoImages = null;
		}
		if (mTmplLayout != null) {
			mTmplLayout.clearAnimation();
			mTmplLayout = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 means no watermark; the choice is stored before the redraw so refreshBitmap
		// reads it.
		PrefsUtil.putInt("water_mark_position", position);

		if (position == 0)
			PrefsUtil.putBoolean("water_mark", false);
		else
			PrefsUtil.putBoolean("water_mark", true);

		// true skips doPendingEffect, so choosing a watermark does not replay a rotation
		// animation.
		refreshBitmap(true);
		mTemplateAdapter.refreshSelection();
		mTemplateAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open watermark panel first, then the blur panel; otherwise it saves as a
		// plain back (action 0).
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (bkLayout.getVisibility() == View.VISIBLE) {
				bkAptionBarBack();
				return true;
			}
			if (toolsLayout.getVisibility() == View.VISIBLE) {
				fuzzyAptionBarBack();
				return true;
			}
			mPendingAction = 0;
			if (mPath != null) {
				aptionBarBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adUtil != null) {
			adUtil.pauseBanner();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
		switch (seek.getId()) {
		case R.id.review_scale_seekbar:
			Bitmap blur = mEffectFilter.getBlurred();
			if (blur != null) {
				seekbarlevel = progress;
				int bwidth = blur.getWidth();
				int mwidth = mBitmap.getWidth();
				int mheight = mBitmap.getHeight();
				int scale = (int) (seekbarlevel * 0.6 + 40.0);
				int width, height;
				if (mwidth > mheight) {
					width = bwidth * scale / 100;
					height = bwidth * mheight / mBitmap.getWidth() * scale / 100;
				} else {
					height = bwidth * scale / 100;
					width = bwidth * mwidth / mBitmap.getHeight() * scale / 100;
				}
				Bitmap temp = null;
				Bitmap old = sbk;
				if (old != null) {
					sbk = Bitmap.createScaledBitmap(mBitmap, width, height,
							true);
					temp = old;
				}
				if (temp != null && temp != sbk) {
					temp.recycle();
				}
				imageView.setImageBitmap(sbk);
			}
			break;
		case R.id.review_blur_seekbar:
			// Only recorded here; the blur is recomputed when the slider is released.
			level = progress;
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (adUtil != null) {
			adUtil.resumeBanner();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
		switch (seek.getId()) {
		case R.id.review_scale_seekbar:
			// Shows the overlay and pauses the main view's animation state while dragging.
			photoImageView.setmIsAnimation(true);
			refreshBitmap(true);
			imageView.setVisibility(View.VISIBLE);
			break;
		case R.id.review_blur_seekbar:
			break;
		}

	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
		switch (seek.getId()) {
		case R.id.review_scale_seekbar:
			photoImageView.setmIsAnimation(false);
			// The scale is stored and applied to the main view only on release.
			PrefsUtil.putInt("type_scale_size", seekbarlevel);
			photoImageView.setBlur(mEffectFilter.getBlurred(), seekbarlevel);
			refreshBitmap(true);
			imageView.setVisibility(View.GONE);
			break;
		case R.id.review_blur_seekbar:
			PrefsUtil.putInt("type_blur_size", level);
			// Blurring once on release avoids recomputing for every progress step.
			mEffectFilter.blur(level);
			photoImageView.setBlur(mEffectFilter.getBlurred(), seekbarlevel);
			refreshBitmap(true);
			break;
		}
	}

	public void topOnClick(View v) {
		int id = v.getId();
		switch (id) {
		// Back saves with no pending action, so the activity only finishes afterwards; without a
		// path nothing happens.
		case R.id.review_back:
			mPendingAction = 0;
			if (mPath != null)
				aptionBarBack();
			break;
		case R.id.review_gallery:
			mPendingAction = id;
			AnalyticsUtil.logAnalyticsGroupEvent("Preview", "gallery");
			aptionBarBack();
			break;
		default:
			break;
		}
	}

	/**
	 * Closes the watermark panel, reversing bkbarcation; the photo slides from -viewTop and
	 * animations are cleared when the bottom bar finishes.
	 */
	private void bkAptionBarBack() {
		if (bottomLayout != null) {
			bottomLayout.clearAnimation();
		}
		mTmplLayout.clearAnimation();
		photoImages.clearAnimation();
		topLayout.clearAnimation();
		topLayout.setVisibility(View.VISIBLE);
		bkLayout.setVisibility(View.GONE);
		mTmplLayout.setVisibility(View.GONE);
		Animation animationGrid = AnimationUtils.loadAnimation(
				AutoReviewActivity.this, R.anim.bottom_bar_out);
		mTmplLayout.startAnimation(animationGrid);
		TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F,
				-viewTop, 0.0F);
		animation.setDuration(300L);
		photoImages.startAnimation(animation);
		Animation animationTop = AnimationUtils.loadAnimation(
				AutoReviewActivity.this, R.anim.top_bar_in);
		topLayout.startAnimation(animationTop);
		Animation animationbottom = AnimationUtils.loadAnimation(
				AutoReviewActivity.this, R.anim.bottom_bar_in);
		bottomLayout.startAnimation(animationbottom);
		animationbottom
				.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						bottomLayout.clearAnimation();
						mTmplLayout.clearAnimation();
						photoImages.clearAnimation();
						topLayout.clearAnimation();
					}
				});
	}

	/**
	 * Counts the photo as taken, then routes; does nothing once mCaptureInfo is gone.
	 */
	private void finishEdit() {
		if (mCaptureInfo == null)
			return;

		PrefsUtil.putInt("phototakencount", PrefsUtil.getInt("phototakencount", 0) + 1);
		gotoNextActivity();
	}

	/**
	 * Sends the same task to the holder for the preview and to the controller for the saved image;
	 * hasEffect lets Original undo it. The loading bar is hidden again by MSG_UPDATE_PREVIEW.
	 */
	private void doEffect(int mode) {
		hasEffect = true;
		loadingBar.setVisibility(View.VISIBLE);

		final EditTask task = new EditTask(1, mode);

		if (mEffectFilter != null) {
			mEffectFilter.renderAsync(new WeakReference<EditTask>(task));
		}

		if (mEffectController != null) {
			mEffectController.enqueue(new WeakReference<EditTask>(task));
		}

	}

	/**
	 * Runs after each non-skipped refresh. Type 2: before 1080x810 and after 1080x1440 give fw =
	 * 1080 / 1440 = 0.75 and fh = 810 / 1080 = 0.75, so the view grows from 75% while it turns.
	 * Type 3: if rotation still differs, syncRotation runs 50 ms later; otherwise the controller
	 * is re-initialised. Types 0 and 1 do nothing.
	 */
	private void doPendingEffect() {
		if (mEffectType == 2) {
			float fw = mPreWidth * 1.0f / mHeight;
			float fh = mPreHeight * 1.0f / mWidth;
			animation(diffRotation, fw, fh, 300L);
		} else if (mEffectType == 3) {
			int currentRotation = rotation;
			CaptureInfo info = mCaptureInfo;
			int targetRotation = info.rotation;
			if (currentRotation != targetRotation) {
				mHanlder.sendEmptyMessageDelayed(MSG_DO_EFFECT_ROTATE, 50L);
			} else {
				mEffectController.enqueueInit(targetRotation,
						info.mode, mEffectTask);
			}
		}
	}

	private void doEffectBeauty() {
		Logger.debug(TAG, "do effect beauty");

		mEffectType = 1;
		// Effect id 108, handled the same way as HDR.
		doEffect(108);
	}

	/**
	 * Discards the edit: releases the capture, deletes its temp file and finishes without saving;
	 * onDestroy still removes the original unless keepOrigin.
	 */
	private void goBack() {
		if (mCaptureInfo != null) {
			mCaptureInfo.release();
			ImageManager.deleteImage(getApplicationContext(),
					mCaptureInfo.getTempPath(), false);
		}

		finish();
	}

	/**
	 * 模糊效果返回
	 */
	private void fuzzyAptionBarBack() {
		bottomLayout.clearAnimation();
		toolsLayout.clearAnimation();
		topLayout.clearAnimation();
		photoImages.clearAnimation();
		topLayout.setVisibility(View.VISIBLE);
		Animation animationTop = AnimationUtils.loadAnimation(
				AutoReviewActivity.this, R.anim.top_bar_in);
		topLayout.startAnimation(animationTop);
		fuzzyBkLayout.setVisibility(View.GONE);
		toolsLayout.setVisibility(View.GONE);
		TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F,
				-viewTop, 0.0F);
		animation.setDuration(300L);
		photoImages.startAnimation(animation);
		Animation animationTools = AnimationUtils.loadAnimation(
				AutoReviewActivity.this, R.anim.bottom_bar_out);
		toolsLayout.startAnimation(animationTools);
		Animation animationbottom = AnimationUtils.loadAnimation(
				AutoReviewActivity.this, R.anim.bottom_bar_in);
		bottomLayout.startAnimation(animationbottom);
		animationbottom
				.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Fields may already be null from onDestroy when the animation ends.
						if (bottomLayout != null) {
							bottomLayout.clearAnimation();
						}
						if (mTmplLayout != null) {
							mTmplLayout.clearAnimation();
						}
						if (photoImages != null) {
							photoImages.clearAnimation();
						}
						if (topLayout != null) {
							topLayout.clearAnimation();
						}
					}
				});
	}

	/**
	 * Animates the overlay from sbk's size back to full mBitmap size, then restores the main view
	 * and calls resetEffect. resetEffect runs only from the animation's end, so only when sbk and
	 * mBitmap both exist.
	 */
	public void clearBlurEffect() {
		imageView.setVisibility(View.VISIBLE);
		photoImageView.setVisibility(View.GONE);
		photoImageView.setmIsBlur(false);
		refreshBitmap(true);
		imageView.setImageBitmap(mBitmap);

		if (sbk != null && mBitmap != null) {

			ScaleAnimation animation = new ScaleAnimation(
					sbk.getWidth() * 1.0f / mBitmap.getWidth(),
					1.0f,
					sbk.getHeight() * 1.0f / mBitmap.getHeight(),
					1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(500L);
			imageView.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					imageView.setImageBitmap(mBitmap);
					imageView.setVisibility(View.GONE);
					photoImageView.setVisibility(View.VISIBLE);
					resetEffect();
				}
			});
		}
	}

	/**
	 * Common exit for every saving action; with blur on, the save uses fast mode, the slider's
	 * scale as quality (50 gives 70) and the blurred bitmap as overlay. The controller's
	 * onComplete then leads to finishEdit.
	 */
	public void aptionBarBack() {
		if (mEffectController != null) {
			mEffectController.setFastSave(mBlur);
			if (mBlur) {
				int quality = (int) (seekbarlevel * 0.6 + 40.0);
				mEffectController.setQuality(quality);
				mEffectController.setOverlay(mEffectFilter.getBlurred());
			}
			mEffectController.save(mCaptureInfo);
		} else {
			finish();
		}
	}

	/**
	 * Builds sbk and animates the overlay from the size the photo fills on screen down to sbk's
	 * size. Example: mBitmap 2000x1500 in a 1080 px wide area with sbk 350x262: x starts at 1080 /
	 * 350 ≈ 3.09 and y at (1080 * 1500 / 2000) / 262 = 810 / 262 ≈ 3.09. The numerator there is
	 * integer division before the float conversion.
	 */
	public void showBlurEffect() {
		Bitmap blur = mEffectFilter.getBlurred();
		if (blur != null) {
			int bwidth = blur.getWidth();
			Bitmap source = mBitmap;
			if (source != null) {
				int mwidth = source.getWidth();
				int mheight = mBitmap.getHeight();
				int scale = (int) (seekbarlevel * 0.6 + 40.0);
				int width, height;
				if (mwidth > mheight) {
					width = bwidth * scale / 100;
					height = bwidth * mheight / mBitmap.getWidth() * scale / 100;
				} else {
					height = bwidth * scale / 100;
					width = bwidth * mwidth / mBitmap.getHeight() * scale / 100;
				}
				Bitmap temp = null;
				if (sbk != null) {
					temp = sbk;
					sbk = Bitmap.createScaledBitmap(mBitmap, width, height, true);
				} else
					sbk = Bitmap.createScaledBitmap(mBitmap, width, height, true);

				// The old sbk is recycled only after the overlay holds the new one.
				imageView.setImageBitmap(sbk);
				if (temp != sbk && temp != null) {
					temp.recycle();
				}
			}
			imageView.setImageBitmap(sbk);
			imageView.setVisibility(View.VISIBLE);
			photoImageView.setBlur(mEffectFilter.getBlurred(),
					PrefsUtil.getInt("type_scale_size", 50));

			ScaleAnimation animation;
			if (Math.abs(rotation) != 90 && Math.abs(rotation) != 270) {
				if (mBitmap.getWidth() > photoImages.getWidth()) {
					animation = new ScaleAnimation(
							photoImages.getWidth() * 1.0f / sbk.getWidth(),
							1.0f,
							photoImages.getWidth() * mBitmap.getHeight()
									/ mBitmap.getWidth() * 1.0f / sbk.getHeight(),
							1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
				} else
					animation = new ScaleAnimation(
							mBitmap.getWidth() * 1.0f / sbk.getWidth(),
							1.0f,
							mBitmap.getHeight() * 1.0f / sbk.getHeight(),
							1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
			} else if (mBitmap.getHeight() > photoImages.getHeight()) {
				animation = new ScaleAnimation(
						photoImages.getHeight() * mBitmap.getWidth()
								/ mBitmap.getHeight() * 1.0f
								/ sbk.getWidth(),
						1.0f,
						photoImages.getHeight() * 1.0f / sbk.getHeight(),
						1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
			} else
				animation = new ScaleAnimation(
						mBitmap.getWidth() * 1.0f / sbk.getWidth(),
						1.0f,
						mBitmap.getHeight() * 1.0f / sbk.getHeight(),
						1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);

			animation.setDuration(500L);
			imageView.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					imageView.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Copies the decoded bitmap, draws the time stamp or watermark on it and shows it.
	 */
	private void refreshBitmap(boolean skipEffect) {
		Bitmap decoded = mDecodedBitmap;
		if (decoded != null && !decoded.isRecycled()) {
			Bitmap current = mBitmap;
			if (current != null) {
				mRecycleBitmaps.add(current);
			}
			try {
				mBitmap = mDecodedBitmap.copy(ApplicationUtils.isHighEndDevice()
						? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (mBitmap != null) {
			// The time stamp takes priority and draws the chosen watermark itself; otherwise
			// drawWaterMark runs when a watermark is on and its position is not 0.
			if (PrefsUtil.getBoolean("time_stamp", false)) {
				Bitmap waterMark = PrefsUtil.getBoolean("water_mark", false)
						&& PrefsUtil.getInt("water_mark_position", 0) != 0
						? BitmapFactory.decodeResource(getResources(), WatermarkAdapter.getSelectedRes()) : null;
				WatermarkSaver.drawTimeStamp(mPath, mBitmap, waterMark,
						PrefsUtil.getInt("water_mark_location_position", 0));
			} else if (PrefsUtil.getBoolean("water_mark", false)
					&& PrefsUtil.getInt("water_mark_position", 0) != 0) {
				drawWaterMark(mBitmap);
			}
			photoImageView.setImageBitmap(mBitmap);
			for (int i = 0; i < mRecycleBitmaps.size(); i++) {
				mRecycleBitmaps.get(i).recycle();
			}
			mRecycleBitmaps.clear();
			// UI-driven redraws pass true so only a fresh holder result triggers doPendingEffect.
			if (!skipEffect) {
				doPendingEffect();
			}
		}
	}

	/**
	 * Wires the holder to the preview: onBitmapInvalidated remeasures during a rotation, and
	 * onBitmapReady swaps in the new bitmap and posts MSG_UPDATE_PREVIEW.
	 */
	private void initEffectFilter(String path) {
		mEffectFilter = new BitmapHolder(path);

		mEffectFilter.setCallback(new BitmapHolder.Callback() {

			@Override
			public void onBitmapInvalidated() {
				if (mEffectType == 2) {
					// The old size is kept before computeViewSize overwrites it, for the scale
					// animation.
					mPreWidth = mWidth;
					mPreHeight = mHeight;
					computeViewSize();
				}
			}

			@Override
			public void onBitmapReady(Bitmap bitmap) {
				if (bitmap != null && !bitmap.isRecycled()) {
					// The previous decoded bitmap is recycled unless the holder returned the same
					// object.
					if (mDecodedBitmap != null && bitmap != mDecodedBitmap)
						mDecodedBitmap.recycle();
					mDecodedBitmap = bitmap;

				}
				// The handler is null after onDestroy, so late results are dropped.
				if (mHanlder != null) {
					mHanlder.sendEmptyMessage(MSG_UPDATE_PREVIEW);
				}
			}
		});
	}

	/**
	 * Affects direct children only; nested views keep their state.
	 */
	private void setChildrenEnabled(ViewGroup view, boolean enabled) {
		int count = view.getChildCount();
		for (int i = 0; i < count; i++) {
			view.getChildAt(i).setEnabled(enabled);
		}
	}

	/**
	 * Builds the controller once and queues its initial task with the current rotation. onComplete
	 * hides the bar and routes through finishEdit, while onProgress deletes the temp file and
	 * finishes without routing.
	 */
	private void initEffectController(String sourcePath, int rotate,
			EditTask task) {
		if (mEffectController != null)
			return;
		mEffectController = new ProcessingController(getApplicationContext(),
				sourcePath);
		mEffectController.enqueueInit(rotate, mCaptureInfo.mode, task);
		mEffectController.setListener(new ProcessingController.Listener() {

			@Override
			public void onPreviewUpdated() {
				loadingBar.setVisibility(View.VISIBLE);// 显示进度条
			}

			@Override
			public void onComplete(int progress) {
				loadingBar.setVisibility(View.GONE);// 隐藏进度条
				finishEdit();
			}

			@Override
			public void onProgress(int progress) {
				if (mCaptureInfo != null) {
					ImageManager.deleteImage(getApplicationContext(),
							mCaptureInfo.getTempPath(), false);
				}
				finish();
			}

		});

	}

	/**
	 * Draws the selected watermark onto the bitmap at the stored location.
	 */
	private Bitmap drawWaterMark(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float flater = (float) ((width + height) / 2.0F * 0.25 * 0.618);
		int size = flater < 80.0F ? -1 : (flater == 80.0F ? 0 : 1);
		Bitmap mark = BitmapFactory.decodeResource(getResources(), WatermarkAdapter.getSelectedRes());
		int markWidth = mark.getWidth();
		int markHeight = mark.getHeight();
		Matrix matrix = new Matrix();
		// The mark is scaled to a quarter of the shorter side. Example: 1080x810 with a 200 px
		// mark gives 810 * 0.25 / 200 = 1.0125, about 202 px wide.
		float scale = (width > height ? (float) height : width) * 0.25F / markWidth;
		matrix.postScale(scale, scale);
		Bitmap scaledMark = Bitmap.createBitmap(mark, 0, 0, markWidth, markHeight, matrix, true);
		int position = PrefsUtil.getInt("water_mark_location_position", 0);
		int margin;
		// The margin is a thirtieth of the shorter side, at least 5; 810 / 30 = 27.
		if (bitmap.getHeight() < bitmap.getWidth()) {
			margin = bitmap.getHeight() / 30;
		} else {
			margin = bitmap.getWidth() / 30;
		}
		if (margin < 5) {
			margin = 5;
		}
		Canvas canvas = new Canvas(bitmap);
		float top = 0.0F;
		float left;
		// 0: bottom right, 1: bottom left, 2: top left, 3: top right, 4: center
		if (position == 0) {
			top = bitmap.getHeight() - scaledMark.getHeight() - margin;
			left = bitmap.getWidth() - scaledMark.getWidth() - margin;
		} else if (position == 1) {
			top = bitmap.getHeight() - scaledMark.getHeight() - margin;
			left = margin;
		} else if (position == 2) {
			top = margin;
			left = top;
		} else if (position == 3) {
			top = margin;
			left = bitmap.getWidth() - scaledMark.getWidth() - margin;
		} else if (position == 4) {
			// The center case subtracts the margin before halving, so the mark sits half a margin
			// up and left of true center.
			top = (bitmap.getHeight() - scaledMark.getHeight() - margin) / 2.0F;
			left = (bitmap.getWidth() - scaledMark.getWidth() - margin) / 2.0F;
		} else {
			// Any other stored position draws at the top-left corner with no margin.
			left = 0.0F;
		}
		canvas.drawBitmap(scaledMark, left, top, null);
		// The decoded resource is always recycled; the scaled copy only when it is not the target
		// bitmap.
		mark.recycle();
		if (scaledMark != bitmap) {
			BitmapHelper.recycleBitmap(scaledMark);
		}
		return bitmap;
	}

	private void gotoPuzzle(CaptureInfo capture) {
		Logger.debug(TAG, "gotoPuzzle");
		if (capture != null) {

			// Existing PuzzleActivity instances are finished before the picker opens with the new
			// image.
			ActivityHelper.finishActivitiesOfClass(PuzzleActivity.class);

			Intent intent = new Intent(this, LoadPictureActivity.class);
			intent.putExtra("newImage", capture.getTempPath());
			intent.putExtra("intoMileRo", true);

			startActivity(intent);
		}
	}

	/**
	 * Rotates from -rotateAngle to 0, so a -90 step starts the view at +90 and turns it into
	 * place; the scale is added only for quarter turns without blur.
	 */
	private void animation(int rotateAngle, float scaleX, float scaleY,
			long longTime) {
		AnimationSet set = new AnimationSet(false);
		Animation temp = new RotateAnimation(rotateAngle * -1, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		temp.setDuration(longTime);
		set.addAnimation(temp);

		if (rotateAngle % 180 != 0 && !mBlur) {
			temp = new ScaleAnimation(scaleX, 1.0f, scaleY, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			temp.setDuration(longTime);
			set.addAnimation(temp);
		}

		// With blur on, the overlay carries the animation with a fresh sbk while the main view
		// gets mBitmap and is restored when the set ends.
		if (mBlur) {
			Bitmap blur = mEffectFilter.getBlurred();
			if (blur != null) {
				int bwidth = blur.getWidth();
				int mwidth = mBitmap.getWidth();
				int mheight = mBitmap.getHeight();
				int scale = (int) (seekbarlevel * 0.6 + 40.0);
				int width, height;
				if (mwidth > mheight) {
					width = bwidth * scale / 100;
					height = bwidth * mheight / mBitmap.getWidth() * scale / 100;
				} else {
					height = bwidth * scale / 100;
					width = bwidth * mwidth / mBitmap.getHeight() * scale / 100;
				}
				Bitmap oldBitmap = null;
				Bitmap old = sbk;
				if (old != null) {
					sbk = Bitmap.createScaledBitmap(mBitmap, width, height, true);
					oldBitmap = old;
				}

				imageView.setImageBitmap(sbk);
				if (oldBitmap != sbk && oldBitmap != null) {
					oldBitmap.recycle();
				}

				imageView.clearAnimation();
				imageView.setVisibility(View.VISIBLE);
				imageView.startAnimation(set);
				photoImageView.setmIsAnimation(true);
				photoImageView.setImageBitmap(mBitmap);
				set.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						imageView.setVisibility(View.GONE);
						photoImageView.setmIsAnimation(false);
						photoImageView.setImageBitmap(mBitmap);
					}
				});
			}
		} else {
			photoImageView.clearAnimation();
			photoImageView.startAnimation(set);

		}
	}

	/**
	 * Opens the editor on the temp path; does nothing when capture is null.
	 */
	private void gotoEdit(CaptureInfo capture) {
		Logger.debug(TAG, "gotoEdit");

		if (capture != null) {
			Intent intent = new Intent();
			intent.setClass(this, EditActivity.class);
			intent.putExtra("image_path", capture.getTempPath());
			startActivity(intent);
		}
	}
}
