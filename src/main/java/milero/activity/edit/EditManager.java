/*
 * Runs a photo editing session on one image file. The file is decoded at a power-of-two sample
 * size that fits a pixel budget, and the result is shown in an ImageView. Effects, adjust sliders,
 * rotations, flips, crops and tilt-shift are previewed on mBitmapCurShow, which is rebuilt from
 * the baseline mBitmapBackup. confirm records the current step as a CCommandBase holding its
 * parameters and two JPEG snapshot files, and undo and redo swap those snapshots back in. save
 * replays every recorded step through an EditEngine against the original file on a background
 * thread and reports through the handler. The constructor reads size and orientation, and
 * initImageSize must then be called once the parent layout has a size, before any editing.
 */
package milero.activity.edit;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.database.DataBaseManager;
import com.database.SystemDataBase;
import com.torvavio.ExifHelper;
import com.rensabex.BitmapEngine;
import com.rensabex.EditEngine;
import com.rensabex.EffectEngine;
import com.utils.BitmapHelper;
import com.utils.MediaFile;
import com.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import milero.activity.edit.tiltshift.TsParam;

public class EditManager {

	/**
	 * Animation length in milliseconds. doRotate and doFlip also drop calls that arrive within
	 * this plus 30 ms of the previous one, and the real bitmap rotation is posted 20 ms after the
	 * animation ends.
	 */
	private final static int ROTATE_ANIM_DURATION = 300;
	/**
	 * initOrgImage does not load files longer than 40 << 20 = 41,943,040 bytes.
	 */
	private final static int MAX_IMAGE_FILE_LENGTH = 40 << 20; // 40M
	/**
	 * Pixel-count limit (2 << 20 = 2,097,152) above which initOrgImage decodes on a background
	 * thread instead of the caller's thread.
	 */
	private final static int MAX_IMAGE_SIZE_LOAD_IN_UI_THREAD = 2 << 20; // 2M
	/**
	 * JPEG quality for the final saved image; the undo snapshots written by confirm use 90
	 * instead.
	 */
	private static final int IMAGE_SAVE_QUALITY = 95;
	/**
	 * Engine effect ids for the four adjust sliders, indexed by the ADJUST_EFFECT_TYPE_ constants,
	 * so progress[type] always pairs with ADJUST_EFFECT_ID[type].
	 */
	final static private int ADJUST_EFFECT_ID[] = { 126, 129, 128, 127 };

	public final static byte ADJUST_EFFECT_TYPE_LUMINANCE = 0;
	public final static byte ADJUST_EFFECT_TYPE_CONTRAST = 1;
	public final static byte ADJUST_EFFECT_TYPE_SATURATION = 2;
	public final static byte ADJUST_EFFECT_TYPE_SHARPNESS = 3;
	/**
	 * Passing this type to doAdjustEffect resets every slider to unset rather than indexing
	 * progress.
	 */
	public final static byte ADJUST_EFFECT_TYPE_NONE = -1;

	public enum ToolsType {
		ENHANCE, EFFECTS, BEAUTY, GENERAL_ADJUST, GENERAL_CROP, GENERAL_ROTATE, DECOLOR, TILTSHIFT
	};

	/**
	 * saveResult and loadImageResult are posted through the handler, while saveStart and
	 * loadImageStart run on the caller's thread. onImageTouchDown returning true on ACTION_DOWN
	 * consumes the touch before the compare-with-original logic runs.
	 */
	public static interface EditMangerListener {
		public void saveResult(boolean result, String path);

		public void saveStart(String path);

		public void loadImageStart();

		public void loadImageResult(boolean result);

		public boolean onImageTouchDown(MotionEvent event);
	};

	/**
	 * One confirmed edit step: a copy of every edit parameter plus the paths of a JPEG of the
	 * image before the step (pre) and after it (cur). confirm reuses the previous command's cur
	 * file as the next command's pre file, so the static map counts references per path. A
	 * snapshot is deleted only when the last command pointing at it is cleared.
	 */
	private static class CCommandBase {
		CCommandBase(int orgOrientation, Rect cropRectOrgAfterAdjustSize, int nOrgImageWidth,
				int nOrgImageHeight, int angleBeforeEffect, int flipmodeBeforeEffect, int enhanceEffectID,
				int effectID, int fbEffectID, int decolorEffectID, int[] deColorParams, int[] progress,
				int angleAfterEffect, int imageWidth, int imageHeight, int flipmodeAfterEffect, TsParam tsParam,
				String PreShownFilePath, String CurShownFilePath) {
			// The crop rect and both arrays are copied so that later changes to the manager's
			// fields do not alter the recorded step.
			mOrgOrientation = orgOrientation;
			if (cropRectOrgAfterAdjustSize != null)
				mCropRectOrgAfterAdjustSize = new Rect(cropRectOrgAfterAdjustSize);
			mOrgImageWidth = nOrgImageWidth;
			mOrgImageHeight = nOrgImageHeight;
			mAngleBeforeEffect = angleBeforeEffect;
			mFlipmodeBeforeEffect = flipmodeBeforeEffect;
			mEnhanceEffectID = enhanceEffectID;
			mEffectID = effectID;
			mFbEffectID = fbEffectID;
			mDecolorEffectID = decolorEffectID;
			if (deColorParams != null)
				mDeColorParams = deColorParams.clone();
			if (progress != null)
				mProgress = progress.clone();
			mAngleAfterEffect = angleAfterEffect;
			mImageWidth = imageWidth;
			mImageHeight = imageHeight;
			mFlipmodeAfterEffect = flipmodeAfterEffect;
			if (tsParam != null)
				mTsParam = new TsParam(tsParam);
			mPreShownFilePath = PreShownFilePath;
			mCurShowFilePath = CurShownFilePath;

			// Both paths gain one reference, and a path not yet in the map starts at 1. For
			// example, step 2 whose pre path equals step 1's cur path raises that file's count
			// from 1 to 2.
			int nReferenceCount = 1;
			if (mTmpImgReferenceCount.containsKey(mCurShowFilePath))
				nReferenceCount = mTmpImgReferenceCount.get(mCurShowFilePath) + 1;
			mTmpImgReferenceCount.put(mCurShowFilePath, nReferenceCount);

			if (mTmpImgReferenceCount.containsKey(mPreShownFilePath))
				nReferenceCount = mTmpImgReferenceCount.get(mPreShownFilePath) + 1;
			else
				nReferenceCount = 1;
			mTmpImgReferenceCount.put(mPreShownFilePath, nReferenceCount);
		}

		/**
		 * Drops this command's references. A path missing from the map is treated as count 1, so
		 * its file is deleted. Nulling the fields makes a second clear do nothing.
		 */
		public void clear() {
			int nReferenceCount = 0;
			File fileUndo;
			if (mPreShownFilePath != null) {
				nReferenceCount = 1;
				if (mTmpImgReferenceCount.containsKey(mPreShownFilePath))
					nReferenceCount = mTmpImgReferenceCount.get(mPreShownFilePath);
				nReferenceCount--;
				if (nReferenceCount == 0) {// no command references the snapshot any more, delete it
					fileUndo = new File(mPreShownFilePath);
					if (fileUndo.exists()) {
						fileUndo.delete();
					}
					mTmpImgReferenceCount.remove(mPreShownFilePath);
				} else
					mTmpImgReferenceCount.put(mPreShownFilePath, nReferenceCount);
			}
			mPreShownFilePath = null;

			if (mCurShowFilePath != null) {
				nReferenceCount = 1;
				if (mTmpImgReferenceCount.containsKey(mCurShowFilePath))
					nReferenceCount = mTmpImgReferenceCount.get(mCurShowFilePath);
				nReferenceCount--;
				if (nReferenceCount == 0) {
					fileUndo = new File(mCurShowFilePath);
					if (fileUndo.exists()) {
						fileUndo.delete();
					}
					mTmpImgReferenceCount.remove(mCurShowFilePath);
				} else
					mTmpImgReferenceCount.put(mCurShowFilePath, nReferenceCount);
			}
			mCurShowFilePath = null;
		}

		/**
		 * Decodes the before-step snapshot at full size in ARGB_8888 (inSampleSize 1), or returns
		 * null without a path; undo uses it to restore the preview.
		 */
		public Bitmap LoadPreShownImage() {
			if (mPreShownFilePath == null)
				return null;
			else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 1;
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				return BitmapHelper.decodeFile(mPreShownFilePath, opts);
			}
		}

		public String getCurShowImageFilePath() {
			return mCurShowFilePath;
		}

		/**
		 * Decodes the after-step snapshot the same way; redo uses it.
		 */
		public Bitmap Execute() {
			if (mCurShowFilePath == null)
				return null;
			else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 1;
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				return BitmapHelper.decodeFile(mCurShowFilePath, opts);
			}
		}

		public int getOrgOrientation() {
			return mOrgOrientation;
		}

		public Rect getCropRectOrgAfterAdjustSize() {
			return mCropRectOrgAfterAdjustSize;
		}

		public int getOrgImageWidth() {
			return mOrgImageWidth;
		}

		public int getOrgImageHeight() {
			return mOrgImageHeight;
		}

		public int getAngleBeforeEffect() {
			return mAngleBeforeEffect;
		}

		public int getFlipmodeBeforeEffect() {
			return mFlipmodeBeforeEffect;
		}

		public int getEnhanceEffectID() {
			return mEnhanceEffectID;
		}

		public int getEffectID() {
			return mEffectID;
		}

		public int getFbEffectID() {
			return mFbEffectID;
		}

		public int getDecolorEffectID() {
			return mDecolorEffectID;
		}

		public int[] getDeColorParams() {
			return mDeColorParams;
		}

		public int[] getProgress() {
			return mProgress;
		}

		public int getAngleAfterEffect() {
			return mAngleAfterEffect;
		}

		public int getImageWidth() {
			return mImageWidth;
		}

		public int getImageHeight() {
			return mImageHeight;
		}

		public int getFlipmodeAfterEffect() {
			return mFlipmodeAfterEffect;
		}

		public TsParam getTsParam() {
			return mTsParam;
		}

		/**
		 * Static, so the counts are shared by the commands of every EditManager; keys are snapshot
		 * file paths.
		 */
		private static HashMap<String, Integer> mTmpImgReferenceCount = new HashMap<String, Integer>();
		private int mOrgOrientation;
		private Rect mCropRectOrgAfterAdjustSize;
		private int mOrgImageWidth;
		private int mOrgImageHeight;
		private int mAngleBeforeEffect;
		private int mFlipmodeBeforeEffect;
		private int mEnhanceEffectID;
		private int mEffectID;
		private int mFbEffectID;
		private int mDecolorEffectID;
		private int mDeColorParams[];
		private int mProgress[];
		private int mAngleAfterEffect;
		private int mImageWidth;
		private int mImageHeight;
		private int mFlipmodeAfterEffect;
		private TsParam mTsParam;
		private String mPreShownFilePath = null;
		private String mCurShowFilePath = null;

		/**
		 * Integer.MIN_VALUE marks "no mode value" and is passed on unchanged.
		 */
		private void addEffect(EditEngine editEngine, int effectID, int w, int h) {
			addEffect(editEngine, effectID, Integer.MIN_VALUE, w, h);
		}

		private void addEffect(EditEngine editEngine, int effectID, int progress, int w, int h) {
			addEffect(editEngine, effectID, progress, null, w, h);
		}

		/**
		 * ensureEffect yields the engine slot for the effect. The mode is set only when a progress
		 * value was given, and rect params only when at least four values exist. doEffect then
		 * applies the effect at w by h.
		 */
		private void addEffect(EditEngine editEngine, int effectID, int progress, int[] colorParams, int w, int h) {
			int engineID = editEngine.ensureEffect(effectID);
			if (progress != Integer.MIN_VALUE)
				EffectEngine.setMode(engineID, progress);
			if (colorParams != null && colorParams.length >= 4)
				EffectEngine.setRectParam(engineID, colorParams[0], colorParams[1], colorParams[2], colorParams[3]);
			editEngine.doEffect(0, w, h, null);
		}

		/**
		 * Pushes the tilt-shift position, radius, type and angle into the engine slot. The ellipse
		 * ratio is sent only when it is not NaN.
		 */
		private void addTsEffect(EditEngine editEngine, TsParam tsParam, int w, int h) {
			int engineID = editEngine.ensureEffect(1041);
			EffectEngine.setPairParam(engineID, (int) tsParam.getX(), (int) tsParam.getY());
			EffectEngine.setParam512(engineID, tsParam.getRadius());
			EffectEngine.setParam2048(engineID, tsParam.getTsType());
			EffectEngine.setAuxParam(engineID, tsParam.getAngle());
			if (!Float.isNaN(tsParam.getEllipseRadio()))
				EffectEngine.setScaleParam(engineID, tsParam.getEllipseRadio());
			editEngine.doEffect(0, w, h, null);
		}

		/**
		 * Replays this step on the engine, starting with the orientation. A step with a crop
		 * applies the crop alone and returns its size so the caller can carry the new w and h
		 * forward. Otherwise it applies, in preview order: rotate and flip before effects,
		 * enhance, effect, beauty, decolor, the four sliders, rotate and flip after effects, then
		 * tilt-shift, and returns null.
		 */
		public BitmapHelper.Size save(EditEngine editEngine, int nWidth, int nHeight) {
			EditUtils.addOrientation(editEngine, mOrgOrientation);
			BitmapHelper.Size size = null;

			if (mCropRectOrgAfterAdjustSize != null) {
				editEngine.crop(mCropRectOrgAfterAdjustSize.left, mCropRectOrgAfterAdjustSize.top,
						mCropRectOrgAfterAdjustSize.right, mCropRectOrgAfterAdjustSize.bottom);
				size = new BitmapHelper.Size(mCropRectOrgAfterAdjustSize.width(), mCropRectOrgAfterAdjustSize.height());
			} else {
				if (mAngleBeforeEffect != 0) {
					editEngine.rotate(mAngleBeforeEffect);
				}

				if (mFlipmodeBeforeEffect != 0) {
					editEngine.flip(mFlipmodeBeforeEffect);
				}

				if (mEnhanceEffectID != Integer.MIN_VALUE) {
					addEffect(editEngine, mEnhanceEffectID, nWidth, nHeight);
				}

				if (mEffectID != Integer.MIN_VALUE) {
					addEffect(editEngine, mEffectID, nWidth, nHeight);
				}

				if (mFbEffectID != Integer.MIN_VALUE) {
					addEffect(editEngine, mFbEffectID, nWidth, nHeight);
				}

				// Decolor is replayed only when a point was picked, since its params come from
				// that pick.
				if (mDecolorEffectID != Integer.MIN_VALUE && mDeColorParams != null) {
					addEffect(editEngine, mDecolorEffectID, Integer.MIN_VALUE, mDeColorParams, nWidth, nHeight);
				}

				// Sliders run in ADJUST_EFFECT_ID order (luminance, contrast, saturation,
				// sharpness) and unset ones are skipped. mProgress comes from the manager's
				// progress array, which init allocates.
				for (int i = 0; i < ADJUST_EFFECT_ID.length; i++) {
					if (mProgress[i] != Integer.MIN_VALUE) {
						addEffect(editEngine, ADJUST_EFFECT_ID[i], mProgress[i], nWidth, nHeight);
					}
				}

				if (mAngleAfterEffect != 0) {
					editEngine.rotate(mAngleAfterEffect);
				}

				if (mFlipmodeAfterEffect != 0) {
					editEngine.flip(mFlipmodeAfterEffect);
				}

				if (mTsParam != null) {
					addTsEffect(editEngine, mTsParam, nWidth, nHeight);
				}
			}

			return size;
		}
	}

	private Handler handler;
	private EditMangerListener listener;
	/**
	 * The file being edited; it is replaced by dstPath after a successful save.
	 */
	private String orgPath;
	private String dstPath;

	/**
	 * EXIF orientation of orgPath; values 5 to 8 make setOrgPath swap width and height.
	 */
	private int orgOrientation;
	private ImageView mImageView;
	private int mImageWidth;
	private int mImageHeight;
	/**
	 * Baseline for the current step. Effects are reapplied to a fresh copy of it each time, so
	 * they replace each other instead of stacking.
	 */
	private Bitmap mBitmapBackup;
	/**
	 * Working preview carrying the current effects, rotation and crop.
	 */
	private Bitmap mBitmapCurShow;
	/**
	 * Separate copy handed to the ImageView by showImage and recycled on the next call.
	 */
	private Bitmap showbmp;

	/**
	 * Effect ids, with Integer.MIN_VALUE meaning none; the public setters map 0 to it.
	 */
	private int mEnhanceEffectID;
	private int effectID;
	private int fbEffectID;
	private int decolorEffectID;
	private int[] deColorParams;
	/**
	 * Slider value per adjust type, with Integer.MIN_VALUE meaning unset.
	 */
	private int[] progress;

	/**
	 * Rotations and flips are split by whether an effect was active (effectID set). Before-effect
	 * ones go under the effects; after-effect ones are reapplied over them by doEffects. Flip
	 * modes are bitmasks 1 and 2 combined by XOR, and 3 (both) is folded into a 180 degree
	 * rotation.
	 */
	private int angleBeforeEffect;
	private int flipmodeBeforeEffect;
	private int angleAfterEffect;
	private int flipmodeAfterEffect;

	/**
	 * Crop in sampled original-image coordinates. The second rect is its rounded, clamped and
	 * ratio-fitted integer form, which confirm records.
	 */
	private RectF cropRectOrg;
	private Rect cropRectOrgAfterAdjustSize;

	/**
	 * Pixel budget for the sampled image; setOrgPath raises it to 8 << 20 on heaps above 50 << 20
	 * bytes.
	 */
	private int maxImageSize = 5 * 1024 * 1024;
	private TsParam tsParam;

	/**
	 * Space left for the image view inside the parent after padding and the view's margins, set by
	 * initImageSize.
	 */
	private int maxImgViewHeight;
	private int maxImgViewWidth;

	private int imageViewLeftMargin;
	private int imageViewTopMargin;

	/**
	 * Confirmed steps in order; save replays them first to last. The redo list is filled by undo
	 * and emptied whenever an effect is recomputed.
	 */
	private List<CCommandBase> mUndoHistory = new ArrayList<CCommandBase>();
	private List<CCommandBase> mRedoHistory = new ArrayList<CCommandBase>();
	/**
	 * Power-of-two decode sample factor chosen by setOrgPath; save divides the original size by it
	 * so the replay matches the preview scale.
	 */
	private int simpleSize;

	/**
	 * Touches stay ignored and no bitmap is loaded until initImageSize runs. An unreadable image
	 * size throws IOException.
	 */
	public EditManager(ImageView imageView, String imagePath, Handler handler, EditMangerListener listener) throws IOException {
		mImageView = imageView;
		this.listener = listener;
		this.handler = handler;
		ignoreTouch = true;
		if (!setOrgPath(imagePath)) {
			throw new IOException("can't get image size, imagePath : " + imagePath);
		}
		init();

	}

	/**
	 * Reads the size and orientation and picks simpleSize. EXIF orientations 5 to 8 involve a
	 * quarter turn, so width and height are swapped to match the displayed image.
	 */
	private boolean setOrgPath(String imagePath) {
		orgPath = imagePath;
		imageSizeOrg = BitmapHelper.getImageSize(orgPath);
		boolean result = imageSizeOrg != null;
		if (result) {
			// 50 << 20 is 52,428,800 bytes of maximum heap.
			if (Runtime.getRuntime().maxMemory() > (50 << 20)) {
				maxImageSize = 8 << 20;
			}
			orgOrientation = ExifHelper.getOrientation(imagePath);
			Log.v(this.getClass().getSimpleName(), "orientation : " + ExifHelper.getOrientation(imagePath));
			if (orgOrientation == 6 || orgOrientation == 8 || orgOrientation == 5 || orgOrientation == 7) {
				int temp = imageSizeOrg.height;
				imageSizeOrg.height = imageSizeOrg.width;
				imageSizeOrg.width = temp;

			}
			// Each pass halves both sides and doubles simpleSize until the pixel count fits.
			// For example, 4000x3000 is 12M pixels, above 8M, and becomes 2000x1500 with
			// simpleSize 2.
			simpleSize = 1;
			while (imageSizeOrg.height * imageSizeOrg.width > maxImageSize) {
				simpleSize <<= 1;
				imageSizeOrg.height = imageSizeOrg.height >> 1;
				imageSizeOrg.width = imageSizeOrg.width >> 1;
				// Clamping keeps a very thin image from reaching a zero side.
				if (imageSizeOrg.height < 1) {
					imageSizeOrg.height = 1;
				}
				if (imageSizeOrg.width < 1) {
					imageSizeOrg.width = 1;
				}

			}
			// Snapshot of the sampled size at load; crops and confirm later change imageSizeOrg
			// but not this copy.
			imageSizeOrgAfterCrop = new BitmapHelper.Size(imageSizeOrg.width, imageSizeOrg.height);
		}

		return result;
	}

	/**
	 * Must run after the parent has been laid out, because it reads its measured size. It returns
	 * false both when the file is missing or too large and when loading was handed to a thread,
	 * which reports through loadImageResult.
	 */
	public boolean initImageSize(RelativeLayout parentViewGroup) {
		maxImgViewHeight = parentViewGroup.getHeight() - parentViewGroup.getPaddingTop() - parentViewGroup.getPaddingBottom();
		maxImgViewWidth = parentViewGroup.getWidth() - parentViewGroup.getPaddingLeft() - parentViewGroup.getPaddingRight();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
		if (lp != null) {
			imageViewLeftMargin = lp.leftMargin;
			imageViewTopMargin = lp.topMargin;
			maxImgViewWidth -= lp.leftMargin + lp.rightMargin;
			maxImgViewHeight -= lp.bottomMargin + lp.topMargin;
			mImageView.setLayoutParams(lp);
		}
		ignoreTouch = false;

		return initOrgImage();

	}

	/**
	 * Resets the effect state. The touch listener swaps the view to mBitmapBackup while a finger
	 * is down, once at least one step is confirmed, and puts mBitmapCurShow back on up, cancel or
	 * outside.
	 */
	private void init() {
		mEnhanceEffectID = Integer.MIN_VALUE;
		effectID = Integer.MIN_VALUE;
		fbEffectID = Integer.MIN_VALUE;
		decolorEffectID = Integer.MIN_VALUE;

		angleAfterEffect = 0;
		angleBeforeEffect = 0;
		tsParam = null;
		progress = new int[ADJUST_EFFECT_ID.length];
		for (int i = 0; i < ADJUST_EFFECT_ID.length; i++)
			progress[i] = Integer.MIN_VALUE;

		// compare origin image
		mImageView.setOnTouchListener(new View.OnTouchListener() {
			// Lets the up event restore the preview only after a down that actually swapped it.
			boolean isShowOrg = false;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				// The listener gets the first chance at a down event even while ignoreTouch is
				// set.
				if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null && listener.onImageTouchDown(event)) {
					return true;
				}
				if (ignoreTouch) {
					return false;
				}

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					if (!isShowOrg) {
						if (changeUnsave(true, true) && mBitmapBackup != null) {
							mImageView.setImageBitmap(mBitmapBackup);
							isShowOrg = true;
							handled = true;
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:

					if (isShowOrg) {
						mImageView.setImageBitmap(mBitmapCurShow);
						isShowOrg = false;
						handled = true;
					}
					break;

				}
				return handled;
			}
		});
	}

	/**
	 * Rebuilds a missing or recycled preview from the baseline. If the ARGB_8888 copy throws, it
	 * falls back to RGB_565.
	 */
	public void showImage() {

		if (mBitmapCurShow == null || mBitmapCurShow.isRecycled()) {
			if (mBitmapBackup != null) {
				try {
					mBitmapCurShow = mBitmapBackup.copy(Bitmap.Config.ARGB_8888, true);
				} catch (Exception e) {
					mBitmapCurShow = mBitmapBackup.copy(Bitmap.Config.RGB_565, true);
					e.printStackTrace();
				}

			}
		}
		showImage(mBitmapCurShow);
	}

	/**
	 * Resizes the view to mImageWidth by mImageHeight, then shows a fresh copy of bmp. An
	 * OutOfMemoryError leaves the view showing nothing.
	 */
	private void showImage(Bitmap bmp) {
		if (bmp != null) {
			reDrawView(mImageWidth, mImageHeight);
			BitmapHelper.recycle(showbmp);
			try {
				showbmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
			} catch (OutOfMemoryError e) {
				showbmp = null;
			}

			mImageView.setImageBitmap(showbmp);
			mImageView.invalidate();
		}
	}

	/**
	 * 0 means no effect. When the effect changes, pending after-effect rotation and flip are baked
	 * into mBitmapBackup and moved into the before-effect fields, so the new effect is rendered
	 * over them.
	 */
	public void doEffect(int effectID) {
		if (effectID == 0)
			effectID = Integer.MIN_VALUE;
		if (effectID != this.effectID) {
			this.effectID = effectID;
			if (this.angleAfterEffect != 0) {
				// A quarter turn swaps the axis of an earlier single flip: (~1) & 3 = 2 and (~2) &
				// 3 = 1. Flipping one axis and then turning 90 degrees equals turning and then
				// flipping the other axis.
				if ((this.angleAfterEffect == 90 || this.angleAfterEffect == 270) && (this.flipmodeBeforeEffect == 1 || this.flipmodeBeforeEffect == 2))
					this.flipmodeBeforeEffect = (~this.flipmodeBeforeEffect) & 0x03;
				mBitmapBackup = EditUtils.rotate(mBitmapBackup, this.angleAfterEffect);

				// For example, before 90 plus after 270 gives (90 + 270) % 360 = 0.
				this.angleBeforeEffect = (this.angleBeforeEffect + this.angleAfterEffect) % 360;
			}
			if (this.flipmodeAfterEffect != 0) {
				this.flipmodeBeforeEffect ^= this.flipmodeAfterEffect;
				BitmapEngine.flip(mBitmapBackup, this.flipmodeAfterEffect);
			}

			this.angleAfterEffect = 0;
			this.flipmodeAfterEffect = 0;

			doEffectAnim();
		}
	}

	/**
	 * For luminance and contrast, values 0 to 4 are raised to 5, so 3 becomes 5, while negatives
	 * and values of 5 or more are kept. Any other type must be 0 to 3, because it indexes
	 * progress.
	 */
	public void doAdjustEffect(int progress, byte type) {
		if (type == ADJUST_EFFECT_TYPE_NONE) {
			for (int i = 0; i < ADJUST_EFFECT_ID.length; i++)
				this.progress[i] = Integer.MIN_VALUE;
		} else {
			if ((type == ADJUST_EFFECT_TYPE_LUMINANCE || type == ADJUST_EFFECT_TYPE_CONTRAST)
					&& progress > -1 && progress < 5) {
				progress = 5;
			}
			this.progress[type] = progress;
		}
		doAdjustEffect(null);
		showImage(mBitmapCurShow);
	}

	/**
	 * Clears redo and, when no bitmap is given, rebuilds mBitmapCurShow from a copy of the
	 * baseline. It then applies every set slider in ADJUST_EFFECT_ID order in place.
	 */
	private void doAdjustEffect(Bitmap bmp) {
		dropRedoHistory();
		if (bmp == null) {
			bmp = mBitmapCurShow;
			bmp = EditUtils.copyWithRecycle(mBitmapBackup, bmp);
			mBitmapCurShow = bmp;
		}
		for (int i = 0; i < ADJUST_EFFECT_ID.length; i++) {
			if (this.progress[i] != Integer.MIN_VALUE) {
				BitmapEngine.applyEffectValue(bmp, null, ADJUST_EFFECT_ID[i], this.progress[i]);
			}
		}
	}

	/**
	 * 0 means none, and the preview is recomputed only when the id actually changes.
	 */
	public void doEnhanceEffect(int enhanceEffectID) {
		if (enhanceEffectID == 0)
			enhanceEffectID = Integer.MIN_VALUE;
		if (enhanceEffectID != mEnhanceEffectID) {
			mEnhanceEffectID = enhanceEffectID;
			doEffectAnim();
		}
	}

	public void doBeautyEffect(int fbEffectID) {
		if (fbEffectID == 0)
			fbEffectID = Integer.MIN_VALUE;
		if (fbEffectID != this.fbEffectID) {
			this.fbEffectID = fbEffectID;
			doEffectAnim();
		}
	}

	/**
	 * 0 clears the picked point by delegating with zero coordinates. With no picked point the call
	 * returns, so a decolor id needs doDecolorEffect with coordinates first.
	 */
	public void doDecolorEffect(int deEffectID) {
		if (deEffectID == 0) {
			doDecolorEffect(deEffectID, 0, 0);
		}
		if (deColorParams == null)
			return;
		if (deEffectID != this.decolorEffectID) {
			decolorEffectID = deEffectID;
			doEffectAnim();
		}
	}

	/**
	 * Stores the parameters (null removes tilt-shift), re-renders all effects and shows the
	 * result.
	 */
	public void doTsEffect(TsParam tsParam) {
		this.tsParam = tsParam;
		doEffects();
		showImage();
	}

	/**
	 * Copy of the preview taken at the first point pick and reused by later picks, so every pick
	 * samples the same image.
	 */
	private Bitmap tmpbmpForDecolor;

	public void doDecolorEffect(int deEffectID, float x, float y) {
		doDecolorEffect(deEffectID, x, y, false);
	}

	/**
	 * Pixel coordinates are turned into percentages of the cached bitmap unless isRatio is set;
	 * for example, x 250 on a 1000 wide bitmap becomes 25.0. applyMaskPoint fills the four params
	 * on a throwaway copy, and save later replays them as rect params.
	 */
	public void doDecolorEffect(int deEffectID, float x, float y, boolean isRatio) {
		if (deEffectID == 0) {
			deEffectID = Integer.MIN_VALUE;
		}

		deColorParams = null;

		if (deEffectID != Integer.MIN_VALUE) {
			if ((tmpbmpForDecolor == null || tmpbmpForDecolor.isRecycled())) {
				if (mBitmapCurShow != null && !mBitmapCurShow.isRecycled()) {
					tmpbmpForDecolor = mBitmapCurShow.copy(Bitmap.Config.ARGB_8888, true);
					if (tmpbmpForDecolor == mBitmapCurShow) {
					}
				}
			}
			if (tmpbmpForDecolor != null && !tmpbmpForDecolor.isRecycled()) {
				if (!isRatio) {
					x = 100.0f * x / tmpbmpForDecolor.getWidth();
					y = 100.0f * y / tmpbmpForDecolor.getHeight();
				}

				deColorParams = new int[4];

				Bitmap bmp;
				try {
					bmp = tmpbmpForDecolor.copy(Bitmap.Config.ARGB_8888, true);
					BitmapEngine.applyMaskPoint(bmp, x, y, deColorParams);
					if (bmp != tmpbmpForDecolor)
						BitmapHelper.recycle(bmp);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (deEffectID != this.decolorEffectID || deEffectID != Integer.MIN_VALUE) {
			decolorEffectID = deEffectID;
			doEffectAnim();
		}
	}

	private void doEffects() {
		doEffects(null, true);
	}

	/**
	 * Clears redo and, when no bitmap is given, rebuilds the preview from the baseline copy. The
	 * order is enhance, effect, beauty, decolor (only with params), then after-effect rotation and
	 * flip when the flag is set, and tilt-shift last.
	 */
	private Bitmap doEffects(Bitmap bmp, boolean bAfterEffectRatote) {
		boolean isTmpbmp = false;
		dropRedoHistory();
		if (bmp == null) {
			bmp = mBitmapCurShow;
			bmp = EditUtils.copyWithRecycle(mBitmapBackup, bmp);
			mBitmapCurShow = bmp;
		}

		BitmapEngine.setEffectLevel(0);

		if (mEnhanceEffectID != Integer.MIN_VALUE) {
			BitmapEngine.applyEffect(null, bmp, null, mEnhanceEffectID);
		}

		if (effectID != Integer.MIN_VALUE) {
			BitmapEngine.applyEffect(null, bmp, null, effectID);
		}

		if (fbEffectID != Integer.MIN_VALUE) {
			BitmapEngine.applyEffect(null, bmp, null, fbEffectID);
		}

		if (decolorEffectID != Integer.MIN_VALUE && deColorParams != null) {
			BitmapEngine.applyEffectArrays(bmp, null, decolorEffectID, deColorParams, null);
		}

		if (bAfterEffectRatote && angleAfterEffect != 0) {
			// Rotation may return a new bitmap, so mBitmapCurShow is repointed only when it was
			// the bitmap being rotated.
			isTmpbmp = (bmp == mBitmapCurShow);
			bmp = EditUtils.rotate(bmp, angleAfterEffect);
			if (isTmpbmp)
				mBitmapCurShow = bmp;
		}

		if (bAfterEffectRatote && flipmodeAfterEffect != 0) {
			BitmapEngine.flip(bmp, flipmodeAfterEffect);

		}

		if (tsParam != null) {
			BitmapEngine.applyEffectParamsFloat(bmp, null, 1041, tsParam.toIntArray(), tsParam.getEllipseRadio());
		}

		return bmp;
	}

	/**
	 * Shows the preview directly, skipping showImage's resize and extra copy.
	 */
	private void doEffectAnim() {
		doEffects();
		mImageView.setImageBitmap(mBitmapCurShow);
	}

	/**
	 * Shared by doRotate and doFlip, so a flip also blocks a rotation for 330 ms and vice versa.
	 */
	private long lastRotateTime;

	/**
	 * Drops calls within 330 ms of the last rotate or flip and records the current view size for
	 * confirm. Integer.MIN_VALUE means reset the image to upright and unflipped. Whether a turn
	 * counts as before or after effects depends on whether an effect id is set.
	 */
	public void doRotate(int rotateAngle) {
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastRotateTime >= ROTATE_ANIM_DURATION + 30) {
			mTmpOrgImageWidth = mImageWidth;
			mTmpOrgImageHeight = mImageHeight;

			int angle = getAngle();
			boolean beforeEffect = effectID == Integer.MIN_VALUE;

			if (rotateAngle == Integer.MIN_VALUE) {
				// reset rotation and flip; flipmode 3 equals a 180 degree rotation
				int flipmode = getFlipmode();
				if (flipmode == 3) {
					angle = (180 + angle) % 360;
					flipmode = 0;
				}

				// Chooses the turn back to 0: angle 90 gives 90 - 180 = -90, angle 270 gives 90,
				// and angle 180 gives -180.
				if (0 == (angle % 180))
					rotateAngle = -angle;
				else
					rotateAngle = angle - 180;

				// A leftover single flip is undone through an animated doFlip when there is no
				// turn; lastRotateTime is set only afterwards, so doFlip's own time check passes.
				// With a turn, it is flipped directly on the bitmaps.
				if (flipmode != 0) {
					if (rotateAngle == 0) {
						doFlip(flipmode);
					} else {
						if (tsParam != null) {
							tsParam.flip(flipmode);
						}
						BitmapEngine.flip(mBitmapCurShow, flipmode);
						if (beforeEffect) {
							BitmapEngine.flip(mBitmapBackup, flipmode);
							flipmodeBeforeEffect ^= flipmode;
						} else
							flipmodeAfterEffect ^= flipmode;
					}
				}
			}
			lastRotateTime = currentTime;
			if (rotateAngle != 0) {
				if (tsParam != null)
					tsParam.rotate(rotateAngle);
				// For example, angle 270 plus a turn of 90 gives (90 + 270 + 360) % 360 = 0.
				angle = (rotateAngle + angle + 360) % 360;
				if (beforeEffect) {
					angleBeforeEffect = angle;
					angleAfterEffect = 0;
				} else
					angleAfterEffect = (angleAfterEffect + rotateAngle + 360) % 360;

				// Width and height are passed swapped, since the view's footprint turns with the
				// image.
				BitmapHelper.Size size = EditUtils.calculateImageViewSize(angle,
						new BitmapHelper.Size(mImageHeight, mImageWidth), maxImgViewWidth, maxImgViewHeight);

				if (Math.abs(rotateAngle) == 90 || Math.abs(rotateAngle) == 270) {
					if (beforeEffect)
						flipmodeBeforeEffect = (flipmodeBeforeEffect == 1 || flipmodeBeforeEffect == 2) ? (~flipmodeBeforeEffect) & 0x03
								: flipmodeBeforeEffect;
					else
						flipmodeAfterEffect = (flipmodeAfterEffect == 1 || flipmodeAfterEffect == 2) ? (~flipmodeAfterEffect) & 0x03
								: flipmodeAfterEffect;
				}
				// The view rotates in place and is scaled so its rotated footprint matches the new
				// size. If the old view is 800 by 600 and the new size is 450 by 600, both ratios
				// are 600 / 800 = 450 / 600 = 0.75.
				float ratioToX = (float) size.height / mImageWidth;
				float ratioToY = (float) size.width / mImageHeight;
				mImageWidth = size.width;
				mImageHeight = size.height;

				AnimationSet anim = new AnimationSet(true);
				anim.addAnimation(new ScaleAnimation(1, ratioToX, 1, ratioToY, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f));
				anim.addAnimation(new RotateAnimation(0, rotateAngle, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f));
				anim.setDuration(ROTATE_ANIM_DURATION);
				anim.setFillAfter(true);
				mImageView.startAnimation(anim);

				final int rotateAngleFinal = rotateAngle;
				// Once the 300 ms animation has finished (posted at 320 ms), the preview bitmap is
				// rotated for real, shown at the new size, and the animation is cleared.
				handler.postDelayed(new Runnable() {
					public void run() {
						mBitmapCurShow = EditUtils.rotate(mBitmapCurShow, rotateAngleFinal);
						showImage(mBitmapCurShow);
						mImageView.clearAnimation();
					}
				}, ROTATE_ANIM_DURATION + 20);
			}
		}
	}

	/**
	 * Mode 1 animates a mirror along x and any other mode along y. The stored flip mode is toggled
	 * by XOR; for example, 1 then a flip of 2 gives 3, which is turned into a 180 degree rotation
	 * with flip mode 0.
	 */
	public void doFlip(int mode) {

		long currentTime = System.currentTimeMillis();
		if (currentTime - lastRotateTime >= ROTATE_ANIM_DURATION + 30) {
			lastRotateTime = currentTime;
			if (tsParam != null)
				tsParam.flip(mode);

			boolean beforeEffect = effectID == Integer.MIN_VALUE;
			int flipmode;
			if (beforeEffect) {
				flipmodeBeforeEffect ^= mode;
				flipmode = flipmodeBeforeEffect;
			} else {
				flipmodeAfterEffect ^= mode;
				flipmode = flipmodeAfterEffect;
			}

			// flipping both ways equals a 180 degree rotation
			if (flipmode == 3) {
				flipmode = 0;
				int angle = getAngle();
				angle = (180 + angle) % 360;
				if (beforeEffect) {
					angleBeforeEffect = angle;
					angleAfterEffect = 0;
					flipmodeBeforeEffect = flipmode;
				} else {
					angleAfterEffect = (180 + angleAfterEffect) % 360;
					flipmodeAfterEffect = flipmode;
				}
			}
			BitmapEngine.flip(mBitmapCurShow, mode);
			showImage(mBitmapCurShow);

			Animation animation;
			if (mode == 1) {
				animation = new ScaleAnimation(-1, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
			} else {
				animation = new ScaleAnimation(1, 1, -1, 1, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
			}
			animation.setDuration(ROTATE_ANIM_DURATION);
			mImageView.startAnimation(animation);
		}
	}

	/**
	 * A null or empty rect, or one covering the whole view, clears the crop. Otherwise the grid
	 * rect, given in parent coordinates, is moved into view coordinates. The current rotation and
	 * flip are undone, and the rect is scaled to sampled original coordinates, rounded and
	 * clamped. It is centred onto the crop type's ratio, and the preview bitmap is cropped to
	 * match.
	 */
	public void doCrop(Rect cropGridRect, EditCropView.CropType cropType) {
		if (cropGridRect == null || cropGridRect.isEmpty() || cropGridRect.width() == mImageWidth
				&& cropGridRect.height() == mImageHeight) {
			cropRectOrg = null;
			cropRectOrgAfterAdjustSize = null;
		} else {
			Rect cropRectImageView = new Rect(cropGridRect.left - mImageView.getLeft(), cropGridRect.top
					- mImageView.getTop(), cropGridRect.right - mImageView.getLeft(), cropGridRect.bottom
					- mImageView.getTop());

			int angle = getAngle();
			int flipmode = getFlipmode();
			if (flipmode == 3) {
				angle = (180 + angle) % 360;
				flipmode = 0;
			}

			cropRectImageView = EditUtils.getRectBeforeRotateAndFlip(cropRectImageView, mImageHeight, mImageWidth,
					angle, flipmode);

			cropRectOrg = EditUtils.getScaleCropRectF(cropRectImageView, mImageWidth, mImageHeight, imageSizeOrg.width,
					imageSizeOrg.height, angle);

			cropRectOrgAfterAdjustSize = new Rect(Math.round(cropRectOrg.left), Math.round(cropRectOrg.top),
					Math.round(cropRectOrg.right), Math.round(cropRectOrg.bottom));

			EditUtils.adjustAccuracy(cropRectOrgAfterAdjustSize, 0, imageSizeOrg.width, imageSizeOrg.height);

			if (cropType != null && cropType.ratio > 0) {
				BitmapHelper.Size adjustSize = EditUtils.adjustSizeByRatioConstraint(cropRectOrgAfterAdjustSize.width(),
						cropRectOrgAfterAdjustSize.height(), cropType.minW, cropType.minH, angle);
				// Trims the excess evenly: width 1003 against a target of 1000 moves left by 3 / 2
				// = 1 and sets right to left + 1000.
				int deltaW = cropRectOrgAfterAdjustSize.width() - adjustSize.width;
				if (deltaW > 0) {
					cropRectOrgAfterAdjustSize.left += deltaW / 2;
					cropRectOrgAfterAdjustSize.right = cropRectOrgAfterAdjustSize.left + adjustSize.width;
				}

				deltaW = cropRectOrgAfterAdjustSize.height() - adjustSize.height;
				if (deltaW > 0) {
					cropRectOrgAfterAdjustSize.top += deltaW / 2;
					cropRectOrgAfterAdjustSize.bottom = cropRectOrgAfterAdjustSize.top + adjustSize.height;
				}
			}

			// Pre-crop view size, which confirm records for this step.
			mTmpOrgImageWidth = mImageWidth;
			mTmpOrgImageHeight = mImageHeight;

			mImageWidth = cropRectImageView.width();
			mImageHeight = cropRectImageView.height();

			int nBmpWidth = mBitmapCurShow.getWidth();
			int nBmpHeight = mBitmapCurShow.getHeight();
			// Scales view coordinates to bitmap pixels; with a 500 wide view and a 1000 wide
			// bitmap, left 100 becomes 200.
			Rect cropRectBitmap = new Rect(cropRectImageView.left * nBmpWidth / mImageView.getWidth(),
					cropRectImageView.top * nBmpHeight / mImageView.getHeight(), cropRectImageView.right * nBmpWidth
							/ mImageView.getWidth(), cropRectImageView.bottom * nBmpHeight / mImageView.getHeight());

			Bitmap bmpCrop = BitmapHelper.crop(mBitmapCurShow, cropRectBitmap);
			mBitmapCurShow.recycle();
			mBitmapCurShow = bmpCrop;
		}
	}

	/**
	 * Crops the preview to the grid rect, both given in the same coordinates. The after-effect
	 * flip is applied and the after-effect turn undone with 360 minus the angle. When crop hands
	 * back the preview itself, a copy is taken so the preview is not modified.
	 */
	public Bitmap getCropBitmap(Rect cropGridRect, Rect imageViewRect) {
		Bitmap cropBmp = null;
		if (cropGridRect != null && !cropGridRect.isEmpty() && imageViewRect != null && !imageViewRect.isEmpty()) {
			int l = cropGridRect.left - imageViewRect.left;
			int t = cropGridRect.top - imageViewRect.top;
			int r = cropGridRect.right - imageViewRect.left;
			int b = cropGridRect.bottom - imageViewRect.top;

			if (mBitmapCurShow != null)
				cropBmp = BitmapHelper.crop(mBitmapCurShow, EditUtils.getScaleCropRect(new Rect(l, t, r, b), mImageWidth,
						mImageHeight, mBitmapCurShow.getWidth(), mBitmapCurShow.getHeight(), 0, 0));

			if (mBitmapCurShow == cropBmp)
				cropBmp = mBitmapCurShow.copy(Bitmap.Config.ARGB_8888, true);
			if (cropBmp != null && flipmodeAfterEffect != 0) {
				BitmapEngine.flip(cropBmp, flipmodeAfterEffect);
			}
			if (cropBmp != null && angleAfterEffect != 0) {
				cropBmp = EditUtils.rotate(cropBmp, (360 - angleAfterEffect));
			}
		}

		return cropBmp;
	}

	/**
	 * Centres the image in the available area; with a margin of 10, an area 1000 wide and an image
	 * 800 wide, left is 10 + 100 = 110.
	 */
	public Rect getImageViewRect() {
		int l = imageViewLeftMargin + (maxImgViewWidth - mImageWidth) / 2;
		int t = imageViewTopMargin + (maxImgViewHeight - mImageHeight) / 2;
		return new Rect(l, t, mImageWidth + l, mImageHeight + t);
	}

	public Rect getImageGlobalVisibleRect() {
		Rect r = new Rect();
		mImageView.getGlobalVisibleRect(r);
		return r;
	}

	public boolean hasUndo() {
		return mUndoHistory.size() > 0;
	}

	public boolean hasRedo() {
		return mRedoHistory.size() > 0;
	}

	/**
	 * Releases every command's snapshot references, which deletes files no longer shared, then
	 * empties both lists.
	 */
	private void ClearHistory() {
		this.dropRedoHistory();
		for (int i = 0; i < mUndoHistory.size(); i++)
			mUndoHistory.get(i).clear();
		mUndoHistory.clear();
	}

	/**
	 * Commits the current state as a step. Its pre snapshot is the previous command's cur file,
	 * or, for the first step, a new JPEG of the baseline. The preview is written as the cur
	 * snapshot. When a crop is set, imageSizeOrg shrinks to the crop size so later crops are
	 * measured in the cropped image, and the pre-crop size is kept in the command. The baseline
	 * then becomes a copy of the preview, so the next step starts from here.
	 */
	public void confirm() {
		try {
			if (mBitmapBackup != null && !mBitmapBackup.isRecycled()) {
				String strOrgSnapshotPath;
				if (mUndoHistory.size() > 0) {
					CCommandBase preStatusCmd = mUndoHistory.get(mUndoHistory.size() - 1);
					strOrgSnapshotPath = preStatusCmd.getCurShowImageFilePath();
				} else {
					strOrgSnapshotPath = MediaFile.getImageTempName(MediaFile.getOriginalPath(), MediaFile.KImageFormatJPG);
					mBitmapBackup.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(strOrgSnapshotPath));
				}

				String strEffectAppliedSnapshotPath = MediaFile.getImageTempName(MediaFile.getOriginalPath(),
						MediaFile.KImageFormatJPG);
				mBitmapCurShow.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(strEffectAppliedSnapshotPath));

				int nImageWidthToSave = mImageWidth;
				int nImageHeightToSave = mImageHeight;
				int nOrgImageWidthToSave = imageSizeOrg.width;
				int nOrgImageHeightToSave = imageSizeOrg.height;
				if (cropRectOrgAfterAdjustSize != null) {
					imageSizeOrg.width = cropRectOrgAfterAdjustSize.width();
					imageSizeOrg.height = cropRectOrgAfterAdjustSize.height();
				}

				// -1 means no rotate or crop stored a pending size; it is consumed here so the
				// next step starts clean.
				if (-1 != mTmpOrgImageWidth) {
					nImageWidthToSave = mTmpOrgImageWidth;
					nImageHeightToSave = mTmpOrgImageHeight;
					mTmpOrgImageWidth = mTmpOrgImageHeight = -1;
				}

				mUndoHistory.add(new CCommandBase(orgOrientation, cropRectOrgAfterAdjustSize, nOrgImageWidthToSave,
						nOrgImageHeightToSave, angleBeforeEffect, flipmodeBeforeEffect, mEnhanceEffectID, effectID,
						fbEffectID, decolorEffectID, deColorParams, progress, angleAfterEffect, nImageWidthToSave,
						nImageHeightToSave, flipmodeAfterEffect, tsParam, strOrgSnapshotPath, strEffectAppliedSnapshotPath));

				mBitmapBackup.recycle();
				mBitmapBackup = EditUtils.copyWithRecycle(mBitmapCurShow, mBitmapBackup);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		showImage();
	}

	/**
	 * Needs a live preview. It moves the last step to redo, loads that step's pre snapshot as
	 * preview and baseline, and restores the view size from the command.
	 */
	public void undo() {
		if (mUndoHistory.size() == 0)
			return;

		if (mBitmapCurShow == null || mBitmapCurShow.isRecycled())
			return;

		CCommandBase undoCmd = mUndoHistory.remove(mUndoHistory.size() - 1);
		mRedoHistory.add(undoCmd);

		mBitmapCurShow.recycle();
		mBitmapCurShow = undoCmd.LoadPreShownImage();

		cropRectOrgAfterAdjustSize = undoCmd.getCropRectOrgAfterAdjustSize();
		mImageWidth = undoCmd.getImageWidth();
		mImageHeight = undoCmd.getImageHeight();
		if (cropRectOrgAfterAdjustSize != null) {
			// Restores the original size only for a crop step, since only those made confirm
			// change it.
			imageSizeOrg.width = undoCmd.getOrgImageWidth();
			imageSizeOrg.height = undoCmd.getOrgImageHeight();
		}
		mBitmapBackup.recycle();
		mBitmapBackup = EditUtils.copyWithRecycle(mBitmapCurShow, mBitmapBackup);
		showImage();

	}

	/**
	 * Moves the step back to undo, shows its cur snapshot as preview and baseline, and reapplies
	 * the crop size to imageSizeOrg as confirm did.
	 */
	public void redo() {
		if (mRedoHistory.size() == 0)
			return;
		if (mBitmapBackup == null || mBitmapBackup.isRecycled())
			return;
		CCommandBase redoCmd = mRedoHistory.remove(mRedoHistory.size() - 1);
		mUndoHistory.add(redoCmd);

		cropRectOrgAfterAdjustSize = redoCmd.getCropRectOrgAfterAdjustSize();
		mImageWidth = redoCmd.getImageWidth();
		mImageHeight = redoCmd.getImageHeight();
		if (cropRectOrgAfterAdjustSize != null) {
			imageSizeOrg.width = cropRectOrgAfterAdjustSize.width();
			imageSizeOrg.height = cropRectOrgAfterAdjustSize.height();
		}

		if (mBitmapCurShow != null) {
			mBitmapCurShow.recycle();
		}

		mBitmapCurShow = redoCmd.Execute();
		mBitmapBackup.recycle();
		mBitmapBackup = EditUtils.copyWithRecycle(mBitmapCurShow, mBitmapBackup);
		showImage();
	}

	/**
	 * Any recomputed effect discards redo, releasing the snapshot files only that history held.
	 */
	private void dropRedoHistory() {
		for (int i = 0; i < mRedoHistory.size(); i++)
			mRedoHistory.get(i).clear();
		mRedoHistory.clear();
	}

	public boolean neverSaved() {
		return dstPath == null;
	}

	/**
	 * Does nothing while no step is confirmed. The worker thread opens the original at the
	 * preview's sample factor, so 4000 by 3000 with simpleSize 2 starts at 2000 by 1500. It
	 * replays every command, with crop steps updating w and h, then writes the file. On success it
	 * registers the file in both databases; back on the handler it reloads it as the new original,
	 * which clears effects and history, and reports.
	 */
	public void save(boolean saveNewImage) {
		if (saveNewImage) {
			dstPath = MediaFile.getImageName(MediaFile.getMediaType(orgPath));
		} else {
			dstPath = orgPath;
		}
		if (changeUnsave(false)) {
			listener.saveStart(dstPath);

			new Thread() {
				public void run() {
					BitmapHelper.Size size = BitmapHelper.getImageSize(orgPath);
					if (size != null) {
						int w = size.width / simpleSize;
						int h = size.height / simpleSize;
						EditEngine editEngine = new EditEngine();
						editEngine.getOrCreateHandle();
						editEngine.setText(orgPath, simpleSize);
						for (int i = 0; i < mUndoHistory.size(); i++) {
							CCommandBase cmd = mUndoHistory.get(i);

							BitmapHelper.Size sizeNewWH = cmd.save(editEngine, w, h);
							if (sizeNewWH != null) {
								w = sizeNewWH.width;
								h = sizeNewWH.height;
							}
						}
						final boolean result = editEngine.saveImageWithQuality(dstPath, IMAGE_SAVE_QUALITY);
						editEngine.releaseEffect();
						editEngine.releaseAll();
						if (result) {
							SystemDataBase.replace(Utils.getApplictionContext(), dstPath);
							// The display name is the part after the last separator; the old
							// database entry is deleted before inserting, so the file has no
							// duplicate.
							int mileRoIndex = dstPath.lastIndexOf(File.separator);
							if (mileRoIndex > -1) {
								String displayName = dstPath.substring(mileRoIndex + 1);
								long time = new File(dstPath).lastModified();
								DataBaseManager.getInstance().deleteContent(dstPath, true);
								DataBaseManager.getInstance().insert(dstPath, displayName, time, null, 0, null);
							}
						}
						handler.post(new Runnable() {

							@Override
							public void run() {
								boolean res = result;
								if (res) {
									res = setOrgPath(dstPath);
									if (res) {
										EditManager.this.clearEffect();
										loadOrgImage(true);
										EditManager.this.showImage();
									}

								}
								listener.saveResult(res, dstPath);
							}
						});
					}
				}
			}.start();
		}

	}

	/**
	 * Resets effects, sliders, rotation, flip and crop to none; bitmaps and history are left
	 * alone.
	 */
	public void clearEffect() {
		mEnhanceEffectID = Integer.MIN_VALUE;
		fbEffectID = Integer.MIN_VALUE;
		effectID = Integer.MIN_VALUE;
		decolorEffectID = Integer.MIN_VALUE;
		deColorParams = null;
		tsParam = null;
		for (int i = 0; i < ADJUST_EFFECT_ID.length; i++) {
			progress[i] = Integer.MIN_VALUE;
		}

		angleBeforeEffect = 0;
		angleAfterEffect = 0;
		flipmodeBeforeEffect = 0;
		flipmodeAfterEffect = 0;
		cropRectOrg = null;
		cropRectOrgAfterAdjustSize = null;
	}

	public boolean changeUnsave(boolean ignoreCrop) {
		return changeUnsave(ignoreCrop, false);
	}

	/**
	 * True exactly when at least one step is confirmed; the two flags are not read.
	 */
	public boolean changeUnsave(boolean ignoreCrop, boolean ignoreRotate) {
		return !mUndoHistory.isEmpty();
	}

	/**
	 * Maps the stored crop from original coordinates back into the view for the current rotation
	 * and flip; returns null when there is no crop.
	 */
	public Rect getCropRect() {
		if (cropRectOrg == null) {
			return null;
		}

		int angle = getAngle();
		int flipmode = getFlipmode();
		if (flipmode == 3) {
			angle = (180 + angle) % 360;
			flipmode = 0;
		}

		Rect resultRect = EditUtils.getScaleCropRect(this.cropRectOrg, this.imageSizeOrg.width, this.imageSizeOrg.height,
				this.mImageWidth, this.mImageHeight, angle, angle);

		return EditUtils.getRectAfterRotateAndFlip(resultRect, mImageHeight, mImageWidth, angle, flipmode);
	}

	public float getScaleRatio() {
		return EditUtils.getScalRatio(imageSizeOrg.width, imageSizeOrg.height, mImageWidth, mImageHeight, getAngle());
	}

	/**
	 * True when any of the four sliders has a value.
	 */
	public boolean adjustChange() {
		return (progress[0] != Integer.MIN_VALUE || progress[1] != Integer.MIN_VALUE
				|| progress[2] != Integer.MIN_VALUE || progress[3] != Integer.MIN_VALUE);
	}

	public int getAdjustValue(int type) {
		return progress[type];
	}

	/**
	 * View size saved by doRotate or doCrop before they change it, with -1 meaning none; confirm
	 * records it and resets it.
	 */
	private int mTmpOrgImageWidth = -1;
	private int mTmpOrgImageHeight = -1;

	/**
	 * With true, it re-reads size and orientation and reloads the file, clearing history. With
	 * false, it only reloads the view size from the current baseline and drops the preview.
	 */
	public boolean restoreOriginalBitmap(boolean bBackToInitPathOrgImage) {
		if (bBackToInitPathOrgImage)
			setOrgPath(orgPath);
		return loadOrgImage(bBackToInitPathOrgImage);
	}

	public void showNoneEffectImage() {

	}

	public void showAllEffectImage() {

	}

	/**
	 * Clears edit state, recycles all three bitmaps and releases the history snapshots.
	 */
	public void release() {
		clearEffect();
		if (mBitmapBackup != null) {
			BitmapHelper.recycle(mBitmapBackup);
			mBitmapBackup = null;
		}
		if (mBitmapCurShow != null) {
			BitmapHelper.recycle(mBitmapCurShow);
			mBitmapCurShow = null;
		}
		if (showbmp != null) {
			BitmapHelper.recycle(showbmp);
			showbmp = null;
		}
		ClearHistory();
	}

	public BitmapHelper.Size getImageSizeOrgAfterCrop() {
		return imageSizeOrgAfterCrop;
	}

	public int getProgress(byte type) {
		return progress[type];
	}

	public String getCurrentImagePath() {
		return orgPath;
	}

	/**
	 * True after an odd number of quarter turns since angleLastCrop: 0 against 90 gives 90 % 180 =
	 * 90, but 0 against 180 gives 0.
	 */
	public boolean sizeChangedAfterLastCrop() {
		return (Math.abs(angleLastCrop - getAngle())) % 180 > 0;
	}

	/**
	 * For example, after 270 and before 180 give 450 % 360 = 90.
	 */
	public int getAngle() {
		return (angleAfterEffect + angleBeforeEffect) % 360;
	}

	/**
	 * XOR cancels repeated axes: 1 ^ 1 = 0, while 1 ^ 2 = 3.
	 */
	public int getFlipmode() {
		return (flipmodeAfterEffect ^ flipmodeBeforeEffect);
	}

	public int[] getDecolorParam() {
		return deColorParams;
	}

	public TsParam getTsParam() {
		return tsParam;
	}

	/**
	 * With true, it decodes a bitmap fitted to the view area and clears history; if decoding
	 * fails, the old baseline is kept and false is returned. On success the old baseline and
	 * preview are recycled. An image smaller than the area on both sides gets its view size from
	 * calculateImageViewSize, and otherwise the view takes the bitmap's own size.
	 */
	private boolean loadOrgImage(boolean bBackToInitPathOrgImage) {
		boolean loadSuccess = false;
		Bitmap oldBmp = null;
		if (bBackToInitPathOrgImage) {
			oldBmp = mBitmapBackup;
			mBitmapBackup = EditUtils.getEditBitmap(orgPath, maxImgViewWidth, maxImgViewHeight, imageSizeOrg,
					orgOrientation);
			ClearHistory();
		}

		if (mBitmapBackup == null) {
			mBitmapBackup = oldBmp;
		} else {
			if (oldBmp != mBitmapBackup)
				BitmapHelper.recycle(oldBmp);

			if (mBitmapCurShow != null) {
				BitmapHelper.recycle(mBitmapCurShow);
				mBitmapCurShow = null;
			}

			if (imageSizeOrg.width < maxImgViewWidth && imageSizeOrg.height < this.maxImgViewHeight) {
				BitmapHelper.Size imgViewSize = EditUtils.calculateImageViewSize(0, imageSizeOrg, maxImgViewWidth,
						maxImgViewHeight);
				mImageWidth = imgViewSize.width;
				mImageHeight = imgViewSize.height;
			} else {
				mImageWidth = mBitmapBackup.getWidth();
				mImageHeight = mBitmapBackup.getHeight();
			}
			loadSuccess = true;

		}
		return loadSuccess;
	}

	private void reDrawView(int w, int h) {
		reDrawView(mImageView, w, h);
	}

	/**
	 * Sets the layout size from mImageWidth and mImageHeight; w and h are not read.
	 */
	private void reDrawView(ImageView imageView, int w, int h) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		params.width = mImageWidth;
		params.height = mImageHeight;
		imageView.setLayoutParams(params);
	}

	private BitmapHelper.Size imageSizeOrgAfterCrop;

	/**
	 * Sampled original size in display orientation; confirm shrinks it to a crop, and undo and
	 * redo restore it.
	 */
	private BitmapHelper.Size imageSizeOrg;
	private int angleLastCrop;

	/**
	 * Set until initImageSize runs, so the compare-on-touch logic waits for a loaded image.
	 */
	private boolean ignoreTouch;

	/**
	 * Missing files and files over 40 << 20 bytes load nothing. Sampled images, or ones over 2 <<
	 * 20 pixels, are decoded on a thread after a 200 ms pause, report through loadImageResult, and
	 * this returns false. Smaller ones load synchronously.
	 */
	private boolean initOrgImage() {
		boolean loaded = false;
		File imgFile = new File(orgPath);
		if (imgFile.exists() && imgFile.length() <= MAX_IMAGE_FILE_LENGTH) {
			// large images are decoded off the UI thread
			if (simpleSize > 1
					|| (imageSizeOrg != null && imageSizeOrg.height * imageSizeOrg.width > MAX_IMAGE_SIZE_LOAD_IN_UI_THREAD)) {
				listener.loadImageStart();
				new Thread() {
					public void run() {
						try {
							Thread.yield();
							sleep(200);
						} catch (InterruptedException e) {
						}
						final boolean result = loadOrgImage(true);
						handler.post(new Runnable() {
							public void run() {
								listener.loadImageResult(result);

							}
						});

					}
				}.start();
			} else {
				loaded = loadOrgImage(true);
			}
		}

		return loaded;
	}
}
