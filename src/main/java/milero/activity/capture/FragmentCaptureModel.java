/*
 * Runs a multi-shot capture mode that takes two or three photos into numbered slots and then joins
 * them into one collage image. CaptureFragment fills the first empty slot of mFragmentGLList and
 * records path → {filter name: decoration name} in mFragmentFileList; in modes 1 and 3 it also
 * swaps cameras between shots, and the delete popups undo both. When every slot is filled, the
 * next shutter press posts FRAGMENT_CAP_TAKE_FINISH through mHandler. startCollage then hands the
 * slot-ordered files to MultiGridSaveFile, whose result comes back as FRAMGNET_COLLAGE_TAKE_FINISH
 * into setReceiverData. The slot list, the file map and mCurFragment must change together:
 * resetList clears all three, and handleUIs and controlCameraBtn show or hide controls by how many
 * files are held.
 */
package milero.activity.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.camera.Camera;
import com.alletro.CameraCapture;
import com.alletro.CameraFragmentView;
import com.alletro.FragmentView3;
import com.alletro.ImageItem;
import com.alletro.ImageManager;
import com.database.SystemDataBase;
import com.evrilia.EffectHelper;
import com.evrilia.EffectItem;
import com.evrilia.EffectSpecialHelper;
import com.ui.ViewHelper;
import com.utils.BitmapHelper;
import com.utils.FileHelper;
import com.utils.SharedPrefsUtil;
import com.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.popup_dialog.PopupDelete;

public class FragmentCaptureModel extends EffectCaptureModel implements CameraFragmentView.OnViewItemClickListener,
		MultiGridSaveFile.OnEditEngineSaveListener, FragmentView3.OnFragmentItemClickListener,
		FragmentListShowLayout.FragmentItemClickListener {
	/**
	 * Keys into SharedPrefsUtil; FRAGMENT_TYPE holds the mode number (1, 2 or 3) that the
	 * constructor reads back.
	 */
	public final static String FRAGMENT_SPACE = "fragment_space";
	public final static String FRAGMENT_SPACE_COLOR = "fragment_space_color";
	public final static String FRAGMENT_TYPE = "fragment_type";
	/**
	 * Per-mode camera-facing flags, written by takePhoto on the first shot of a round and read by
	 * the constructor to reopen the same camera.
	 */
	public final static String FRAGMENT_MODEL_1 = "fragment_model_1";
	public final static String FRAGMENT_MODEL_2 = "fragment_model_2";
	public final static String FRAGMENT_MODEL_3 = "fragment_model_3";
	/**
	 * Handler message ids; destroy removes every id from FRAGMENT_CAP_START through
	 * FRAMGNET_CLICK, so new ids must stay inside that range.
	 */
	public final static int FRAGMENT_CAP_START = 0X600;
	public final static int FRAGMENT_CAP_END = 0X601;
	public final static int FRAGMENT_CAP_TAKE_FINISH = 0X603;
	public final static int FRAMGNET_COLLAGE_TAKE_FINISH = 0X604;
	public final static int FRAMGNET_CLICK = 0X605;
	/**
	 * Slot counts: modes 1 and 3 use two slots, mode 2 uses three (see resetList).
	 */
	private final static int FRAGMENT_MODEL1_COUNT = 2;
	private final static int FRAGMENT_MODEL2_COUNT = 3;

	// 保存拍摄几张fragment的文件
	private LinkedHashMap<String, Map<String, String>> mFragmentFileList = new LinkedHashMap<String, Map<String, String>>();
	// 当前拍摄几张
	private int mCurFragment;
	private CameraFragmentView mCameraFragmentView;
	/**
	 * Number of slots for the current mode, set by resetList; a mode other than 1–3 keeps the
	 * previous value.
	 */
	private int mFragmentCount;
	/**
	 * One entry per slot, null while that slot is empty. resetList(false) sets the whole list to
	 * null until resetList(true) rebuilds it.
	 */
	private List<String> mFragmentGLList;
	private RelativeLayout mLayoutFragment;
	private ImageView mCurrentFragment;
	private RelativeLayout mLayoutPriority;
	private PopupDelete mDeletePopup;
	/**
	 * Current mode, 1 to 3, read from FRAGMENT_TYPE with default 1.
	 */
	private int mFragmentMode;
	/**
	 * Camera facing at the first shot of a round. The camera is returned to it after a collage,
	 * and mode 3 uses it to decide which slot the outer region of the thumbnail shows.
	 */
	private boolean mOrgFront = false;
	/**
	 * Base tile whose width and height set the thumbnail size; finalBitmap is the current
	 * thumbnail and is recycled before each redraw.
	 */
	private Bitmap normalBitmap;
	private Bitmap finalBitmap;
	/**
	 * Set when opening the fragment list hid the notice overlay, so restoreState can show it
	 * again.
	 */
	private boolean mIsNoticeLayout = false;
	/**
	 * Blocks repeated onFragment3Click calls until the FRAMGNET_CLICK message posted 500 ms later
	 * clears it.
	 */
	boolean isFragment3Click = false;

	/**
	 * Reads the saved mode, attaches this object as listener to the fragment view and restores the
	 * camera facing saved for that mode. In mode 3 the frame listener is attached only when the
	 * front camera is used.
	 */
	public FragmentCaptureModel(CaptureActivity activity, ViewGroup attachView, int width, int height,
			int layoutResId) {
		super(activity, attachView, width, height, layoutResId);
		mFragmentMode = SharedPrefsUtil.getInt(FRAGMENT_TYPE, 1);
		mCameraFragmentView = activity.getFragmentView();

		if (mCameraFragmentView != null) {
			mCameraFragmentView.setOnViewItemClickListener(this);
			mCameraFragmentView.setOnFragmentItemClickListener(this);
		}
		mCameraFragmentView.setCameraCapture(mCameraCapture);
		// 处理相机的切换
		switch (mFragmentMode) {
		case 1:
			boolean _isFront1 = SharedPrefsUtil.getBoolean(FRAGMENT_MODEL_1, false);
			if (_isFront1 != mCameraCapture.isFront()) {
				switchCamera(_isFront1);
			}
			break;
		case 2:
			boolean _isFront2 = SharedPrefsUtil.getBoolean(FRAGMENT_MODEL_2, false);
			if (_isFront2 != mCameraCapture.isFront()) {
				switchCamera(_isFront2);
			}
			break;
		case 3:
			boolean _isFront3 = SharedPrefsUtil.getBoolean(FRAGMENT_MODEL_3, false);
			if (_isFront3 != mCameraCapture.isFront()) {
				switchCamera(_isFront3);
			}
			mCameraFragmentView.setCameraBtnDirection(_isFront3);
			if (_isFront3) {
				mCameraCapture.setFragmentFrameListener(mCameraFragmentView);
			} else {
				mCameraCapture.setFragmentFrameListener(null);
			}
			break;
		default:
			break;
		}
		// Must run before createFragmentBitmap, which indexes mFragmentGLList and would fail while
		// the list is still null.
		resetList(true);

		// If decoding gives null, createFragmentBitmap returns finalBitmap unchanged instead of
		// drawing.
		normalBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.multi_grid_4x3_normal_bg);
		finalBitmap = createFragmentBitmap();
		mCurrentFragment.setImageBitmap(finalBitmap);

	}

	/**
	 * Message 1 ends a save: it restores the controls, passes the saved ImageItem to doAfterSave
	 * and starts a new round. The camera is then returned to mOrgFront. Every other message is
	 * left to the superclass.
	 */
	@Override
	public boolean onCaptureResult(CameraCapture.CaptureMessage msg, CameraCapture cameraCapture) {
		switch (msg.what) {
		case 1:
			activity.dismissProcessingDialog();
			int level = SharedPrefsUtil.getInt("camera_level_touch", 0);
			if (level != 0) {
				showZoomBar(true);
			}
			enableAllFunction(true);
			initAssitStatus();
			if (msg.obj instanceof ImageItem) {
				ImageItem item = (ImageItem) msg.obj;
				doAfterSave(item);
			}
			recoverVolume();
			boolean preview = SharedPrefsUtil.getBoolean("preview", true);
			// With the "preview" pref on (the default), resetList(false) leaves the slot list null
			// and the thumbnail is not redrawn. With it off, empty slots are rebuilt and the
			// thumbnail and mode 3 frame listener are refreshed.
			resetList(!preview);
			if (!preview) {
				// 重绘碎片图标
				finalBitmap = createFragmentBitmap();
				mCurrentFragment.setImageBitmap(finalBitmap);
				// 根据摄像头方向设置帧监听
				if (mFragmentMode == 3) {
					if (mCameraFragmentView.getCameraDirection()) {
						mCameraCapture.setFragmentFrameListener(mCameraFragmentView);
					} else {
						mCameraCapture.setFragmentFrameListener(null);
					}
				}
			}
			if (mOrgFront != mCameraCapture.isFront()) {
				switchCamera(mOrgFront);
			}
			return true;
		default:
			return super.onCaptureResult(msg, cameraCapture);
		}
	}

	/**
	 * Adds the thumbnail and its containers to the superclass layout. The fragment row's bottom
	 * margin is bottom padding + getBottomDstPadding + 5dp; for example 96 + 0 + 10 = 106 when
	 * dpToPixel(5) returns 10.
	 */
	@Override
	protected ViewGroup inflateView(CaptureActivity activity, int layoutRes) {
		rootView = super.inflateView(activity, layoutRes);
		mCurrentFragment = (ImageView) rootView.findViewById(R.id.current_fragment);
		mCurrentFragment.setOnClickListener(this);
		mLayoutFragment = (RelativeLayout) rootView.findViewById(R.id.layout_fragment);
		mLayoutPriority = (RelativeLayout) rootView.findViewById(R.id.layout_priority);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLayoutFragment.getLayoutParams();
		int rotation = activity.getBottomDstPadding();
		params.bottomMargin = activity.getBottomPadding() + rotation + Utils.dpToPixel(5);
		mLayoutFragment.setLayoutParams(params);

		rootView.setPadding(0, 0, 0, 0);
		if (mLayoutPriority != null) {
			mLayoutPriority.setPadding(0, 0, 0, activity.getBottomPadding());
		}
		return rootView;
	}

	/**
	 * Shows the notice overlay again if onClick hid it when the fragment list opened.
	 */
	@Override
	protected void restoreState() {
		if (mIsNoticeLayout) {
			activity.getFrameNoticeLayout().setVisibility(View.VISIBLE);
		}
		super.restoreState();
	}

	/**
	 * Deletes every shot from disk and from SystemDataBase, first by slot paths (null slots
	 * skipped), then by file map keys. With visable true it rebuilds mFragmentCount null slots and
	 * pushes them to the activity; otherwise the list stays null. Buttons are refreshed and
	 * mCurFragment returns to 0.
	 */
	public void resetList(boolean visable) {
		if (mFragmentMode == 1 || mFragmentMode == 3) {
			mFragmentCount = FRAGMENT_MODEL1_COUNT;
		} else if (mFragmentMode == 2) {
			mFragmentCount = FRAGMENT_MODEL2_COUNT;
		}
		if (mFragmentGLList != null) {
			for (int i = 0; i < mFragmentGLList.size(); i++) {
				String path = mFragmentGLList.get(i);
				if (path != null) {
					FileHelper.delete(path);
					if (activity != null) {
						SystemDataBase.delete(activity.getApplicationContext(), path);
					}
				}
			}
			mFragmentGLList.clear();
			mFragmentGLList = null;
		}
		if (mFragmentFileList != null) {
			Iterator<Map.Entry<String, Map<String, String>>> it = mFragmentFileList.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Map<String, String>> entry = it.next();
				String path = entry.getKey();
				FileHelper.delete(path);
				if (activity != null) {
					SystemDataBase.delete(activity.getApplicationContext(), entry.getKey());
				}
			}
			mFragmentFileList.clear();
		}
		if (visable) {
			mFragmentGLList = new ArrayList<String>();
			for (int i = 0; i < mFragmentCount; i++) {
				mFragmentGLList.add(null);
			}
			activity.changeFragmentView(mFragmentGLList);
		}
		controlCameraBtn();
		handleUIs();
		mCurFragment = 0;
	}

	/**
	 * Runs when the collage save reports back. All shot files in mFragmentFileList are deleted
	 * whether or not the save worked.
	 */
	private void setReceiverData(String path, int errorCode) {
		Iterator<Map.Entry<String, Map<String, String>>> it = mFragmentFileList.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Map<String, String>> entry = it.next();
			FileHelper.delete(entry.getKey());
			SystemDataBase.delete(activity.getApplicationContext(), entry.getKey());
		}
		// A null path or a nonzero code (onEditEngineSave sends -1 for failure) restores the
		// controls, starts a fresh round and returns the camera to mOrgFront.
		if (path == null || errorCode != 0) {
			activity.dismissProcessingDialog();
			int level = SharedPrefsUtil.getInt("camera_level_touch", 0);
			if (level != 0) {
				showZoomBar(true);
			}
			enableAllFunction(true);
			initAssitStatus();
			recoverVolume();
			resetList(true);
			if (mOrgFront != mCameraCapture.isFront()) {
				switchCamera(mOrgFront);
			}
		} else {
			ImageItem item = ImageItem.create();
			item.effect_id = 0;
			item.org_angle = 0;
			// Appends "key,value," for each filter/decoration pair in map order and then cuts at
			// the last comma. For example, pairs (A,"") and (B,X) append "A,,B,X,", which is
			// trimmed to end at "B,X".
			it = mFragmentFileList.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Map<String, String>> entry = it.next();
				Map<String, String> result = entry.getValue();
				Iterator<Map.Entry<String, String>> it2 = result.entrySet().iterator();
				while (it2.hasNext()) {
					Map.Entry<String, String> entry2 = it2.next();
					item.multiGridId += entry2.getKey() + "," + entry2.getValue() + ",";
				}
			}
			item.multiGridId = item.multiGridId.substring(0, item.multiGridId.lastIndexOf(","));
			item.org_flip = 0;
			item.isPreview = false;
			// inJustDecodeBounds reads only the collage's width and height without loading its
			// pixels.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			item.img_width = options.outWidth;
			item.img_height = options.outHeight;
			item.setImg_org(path);
			item.ts_enable = SharedPrefsUtil.getBoolean("time_stamp", false);
			item.setSaveOrignal(false);
			ImageManager.getInstance().addItem(item);
		}
	}

	/**
	 * START and END show and hide the foreground overlay around a shot. TAKE_FINISH shows the
	 * progress dialog and starts the collage. COLLAGE finish hands path and result code to
	 * setReceiverData. CLICK clears the tap guard and still reaches the superclass. With no
	 * activity, nothing is handled and false is returned.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = false;
		if (activity != null) {
			switch (msg.what) {
			case FRAGMENT_CAP_START:
				activity.showForeground(true);
				return true;
			case FRAGMENT_CAP_END:
				activity.showForeground(false);
				return true;
			case FRAGMENT_CAP_TAKE_FINISH:
				activity.showProcessingDialog();
				addAnalytics();
				startCollage();
				return true;
			case FRAMGNET_COLLAGE_TAKE_FINISH:
				setReceiverData((String) msg.obj, msg.arg1);
				return true;
			case FRAMGNET_CLICK:
				isFragment3Click = false;
				break;
			default:
				break;
			}
			ret = super.handleMessage(msg);
		}
		return ret;
	}

	/**
	 * Locks the thumbnail and the fragment view while a capture animation runs so slots cannot be
	 * opened or deleted mid-shot.
	 */
	@Override
	public void startCaptureAnimation() {
		super.startCaptureAnimation();
		if (mCurrentFragment != null) {
			mCurrentFragment.setEnabled(false);
		}
		if (mCameraFragmentView != null) {
			mCameraFragmentView.setViewEnable(false);
		}
	}

	@Override
	public void stopCaptureAnimation() {
		super.stopCaptureAnimation();
		if (mCurrentFragment != null) {
			mCurrentFragment.setEnabled(true);
		}
		if (mCameraFragmentView != null) {
			mCameraFragmentView.setViewEnable(true);
		}
		// With every slot filled the effect drawer stays hidden, because no further shot can use
		// an effect.
		if (mFragmentFileList != null && mFragmentFileList.size() == mFragmentCount) {
			slding_drawer_effect.setVisibility(View.GONE);
		}
	}

	/**
	 * Calls stopCaptureAnimation so the thumbnail and fragment view are unlocked after a stopped
	 * capture.
	 */
	@Override
	protected void stopCapture() {
		super.stopCapture();
		stopCaptureAnimation();
	}

	/**
	 * While slots remain, the superclass capture flow runs. Once mCurFragment reaches
	 * mFragmentCount, the shutter goes straight to takePhoto, whose path ends in the finishing
	 * branch of takePhotoFragment.
	 */
	@Override
	protected void doCapture() {
		if (mCurFragment < mFragmentCount) {
			super.doCapture();
		} else {
			dismissAbstractLayout();
			takePhoto();
		}
	}

	/**
	 * Ignores the press until the fragment view reports its preview started; switchCamera clears
	 * that flag. On the first shot of a round, the facing is stored in mOrgFront and saved for the
	 * current mode.
	 */
	@Override
	protected void takePhoto() {
		if (mCameraFragmentView.getPreviewStartEnd()) {
			if (mCurFragment == 0) {
				mOrgFront = Camera.isFront();
				switch (mFragmentMode) {
				case 1:
					SharedPrefsUtil.saveBoolean(FRAGMENT_MODEL_1, mOrgFront);
					break;
				case 2:
					SharedPrefsUtil.saveBoolean(FRAGMENT_MODEL_2, mOrgFront);
					break;
				case 3:
					SharedPrefsUtil.saveBoolean(FRAGMENT_MODEL_3, mOrgFront);
					break;
				default:
					break;
				}
			}
			takePhotoFragment();
		}
	}

	/**
	 * Rotates the thumbnail together with the other on-screen controls.
	 */
	@Override
	public void rotate(int srcDegree, int dstDegree, int anim) {
		super.rotate(srcDegree, dstDegree, anim);
		ViewHelper.rotateView(mCurrentFragment, srcDegree, dstDegree, anim);
	}

	/**
	 * Clears the fragment view's preview flag before switching, so takePhoto does nothing until
	 * getPreviewStartEnd is true again.
	 */
	@Override
	public void switchCamera(boolean isFront) {
		if (mCameraFragmentView != null) {
			mCameraFragmentView.setPreviewStartEnd(false);
		}
		super.switchCamera(isFront);
	}

	/**
	 * Mode id 16, which showTouch checks among the models that show the touch control.
	 */
	@Override
	public int getModel() {
		return 16;
	}

	/**
	 * True when Build.DEVICE starts with any of the listed prefixes.
	 */
	private static boolean needsGalaxyYHack() {
		return Build.DEVICE.startsWith("GT-S5360") || Build.DEVICE.startsWith("GT-S5830")
				|| Build.DEVICE.startsWith("GT-S5570I") || Build.DEVICE.startsWith("GT-S5300")
				|| Build.DEVICE.startsWith("V768") || Build.DEVICE.startsWith("GT-S5363")
				|| Build.DEVICE.startsWith("GT-S6802") || Build.DEVICE.startsWith("GT-B5512")
				|| Build.DEVICE.startsWith("GT-S6102") || Build.DEVICE.startsWith("cayman")
				|| Build.DEVICE.startsWith("warp2");
	}

	/**
	 * Deletion and re-shooting can fill slots out of order, so the file map is rebuilt in slot
	 * order. For example, slot 1 shot before slot 0 becomes slot 0, slot 1, and multiGridId in
	 * setReceiverData follows this order. Modes 1 and 2 use startSaveFragment1. Mode 3 passes the
	 * circle's position and the camera direction, or false without a front camera, to
	 * startSaveFragment2. The result returns through onEditEngineSave.
	 */
	private void startCollage() {
		MultiGridSaveFile saveFile = new MultiGridSaveFile(activity, this);
		LinkedHashMap<String, Map<String, String>> tempFragmentFileList = new LinkedHashMap<String, Map<String, String>>();
		for (int i = 0; i < mFragmentGLList.size(); i++) {
			tempFragmentFileList.put(mFragmentGLList.get(i), mFragmentFileList.get(mFragmentGLList.get(i)));
		}
		mFragmentFileList.clear();
		mFragmentFileList = tempFragmentFileList;
		saveFile.setFragmentCroped(true);
		if (mFragmentMode == 1 || mFragmentMode == 2) {
			// 第1、2种模式采用1拼法
			saveFile.setCollageFiles(1, mFragmentCount, mFragmentGLList);
			saveFile.startSaveFragment1();
		} else if (mFragmentMode == 3) {
			saveFile.setCollageFiles(1, mFragmentCount, mFragmentGLList);
			saveFile.setLeftTop(mCameraFragmentView.getFragmentLeft(), mCameraFragmentView.getFragmentTop());
			if (Camera.hasFront()) {
				saveFile.startSaveFragment2(mCameraFragmentView.getCameraDirection());
			} else {
				saveFile.startSaveFragment2(false);
			}

		}
	}

	/**
	 * Works only while the preview runs. While slots remain it takes one shot and redraws the
	 * thumbnail. If that shot filled the last slot, it shows the first-time hints for the mode,
	 * placed by fractions of the view height (height 1200 gives a top margin of 300 at one
	 * quarter). A press with all slots full finishes the round instead.
	 */
	protected void takePhotoFragment() {
		if (mCameraCapture != null && mCameraCapture.isPreview()) {
			if (mCurFragment < mFragmentCount) {
				CaptureFragment();
				finalBitmap = createFragmentBitmap();
				mCurrentFragment.setImageBitmap(finalBitmap);
				// mCurFragment has already been advanced by CaptureFragment, so equality here
				// means the last slot was just filled.
				if (mCurFragment == mFragmentCount) {
					switch (mFragmentMode) {
					case 1:
						boolean isFirstFragmentModel_1 = SharedPrefsUtil.getBoolean("first_fragment_model_1", true);
						if (isFirstFragmentModel_1) {
							FrameLayout noticeLayout = activity.getFrameNoticeLayout();
							noticeLayout.setVisibility(View.VISIBLE);
							View v = noticeLayout.findViewById(R.id.fragment_notice_1);
							FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
							params.topMargin = mCameraFragmentView.getHeight() / 4;
							params.gravity = Gravity.CENTER_HORIZONTAL;
							v.setLayoutParams(params);
						}
						break;
					case 2:
						boolean isFirstFragmentModel_2 = SharedPrefsUtil.getBoolean("first_fragment_model_2", true);
						if (isFirstFragmentModel_2) {
							FrameLayout noticeLayout = activity.getFrameNoticeLayout();
							noticeLayout.setVisibility(View.VISIBLE);
							View v = noticeLayout.findViewById(R.id.fragment_notice_1);
							FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
							params.topMargin = mCameraFragmentView.getHeight() / 2;
							params.gravity = Gravity.CENTER_HORIZONTAL;
							v.setLayoutParams(params);
						}
						break;
					case 3:
						FrameLayout noticeLayout = activity.getFrameNoticeLayout();
						View notice1 = noticeLayout.findViewById(R.id.fragment_notice_1);
						View notice2 = noticeLayout.findViewById(R.id.fragment_notice_2);
						boolean isFirstFragmentModel_3_1 = SharedPrefsUtil.getBoolean("first_fragment_model_3_1", true);
						if (isFirstFragmentModel_3_1) {
							notice1.setVisibility(View.VISIBLE);
							noticeLayout.setVisibility(View.VISIBLE);
							FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) notice1.getLayoutParams();
							params.topMargin = mCameraFragmentView.getHeight() / 4;
							params.gravity = Gravity.CENTER_HORIZONTAL;
							notice1.setLayoutParams(params);
						} else {
							notice1.setVisibility(View.GONE);
						}
						boolean isFirstFragmentModel_3_2 = SharedPrefsUtil.getBoolean("first_fragment_model_3_2", true);
						if (isFirstFragmentModel_3_2) {
							notice2.setVisibility(View.VISIBLE);
							noticeLayout.setVisibility(View.VISIBLE);
							FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) notice2.getLayoutParams();
							params.topMargin = mCameraFragmentView.getHeight() * 3 / 4;
							params.leftMargin = mCameraFragmentView.getWidth() / 3;
							params.gravity = Gravity.LEFT;
							notice2.setLayoutParams(params);
						} else {
							notice2.setVisibility(View.GONE);
						}
						break;
					default:
						break;
					}
				}
			} else {
				// Drops the frame listener and hides hints before the collage is built through the
				// handler.
				mCameraCapture.setFragmentFrameListener(null);
				activity.getFrameNoticeLayout().setVisibility(View.GONE);
				mHandler.sendEmptyMessage(FRAGMENT_CAP_TAKE_FINISH);
			}
		}
	}

	/**
	 * Posts START, hides focus, meter and (at touch level 0) zoom, mutes according to the "sound"
	 * pref and, when that pref is false, plays the first system click file found. It then captures
	 * into the first empty slot, records the file, advances the count and sets up the camera for
	 * the next shot.
	 */
	private void CaptureFragment() {
		mHandler.sendEmptyMessage(FRAGMENT_CAP_START);
		showFocusView(View.GONE);
		showMeterView(View.GONE);
		// 隐藏Zoom...
		int level = SharedPrefsUtil.getInt("camera_level_touch", 0);
		if (level == 0) {
			hideZoomBar(false);
		}
		boolean mute = SharedPrefsUtil.getBoolean("sound", false);
		muteVolume(mute);
		boolean sound = SharedPrefsUtil.getBoolean("sound", false);
		if (!sound) {
			File f = new File("/system/media/audio/ui/camera_click.ogg");
			if (f.exists()) {
				Utils.playSound("/system/media/audio/ui/camera_click.ogg");
			}
			else {
				File f2 = new File("/system/media/audio/ui/Camera_Sound.ogg");
				if (f2.exists()) {
					Utils.playSound("/system/media/audio/ui/Camera_Sound.ogg");
				}
				
			}
		}
		int effect_id = SharedPrefsUtil.getInt("effect_type_id", 0);
		photoParam.effect_id = effect_id;
		photoParam.type = 0;

		ImageItem item = null;
		// Stays -1 and item stays null when no slot is empty, so nothing is recorded for this
		// press.
		int _i = -1;
		for (int i = 0; i < mFragmentGLList.size(); i++) {
			if (mFragmentGLList.get(i) == null) {
				item = mCameraCapture.captureFragmentGL(photoParam, mFragmentMode, mFragmentCount, i);
				_i = i;
				break;
			}
		}

		if (item != null) {
			String path = item.getImg_last();
			// The shot counts only if its file exists on disk.
			if (path != null && !"".equals(path) && new File(path).exists()) {
				// 对第3种模式进行切割
				if (mFragmentMode == 3) {
					if (Camera.hasFront()) {
						if (Camera.isFront()) {
							mCameraCapture.cropFile_FragmentGL(path);
						}
					} else {
						if (mCurFragment == 1) {
							mCameraCapture.cropFile_FragmentGL(path);
						}
					}
				}
				mFragmentGLList.set(_i, path);
				String filterName = "";
				String decorateName = "";
				EffectItem filterItem = EffectHelper.getEffectItemById(effect_id);
				if (filterItem != null) {
					filterName = filterItem.getChineseName();
				}
				EffectItem effectItem = EffectSpecialHelper.getEffectSpecialByEffectId(SharedPrefsUtil.getInt(
						"special_effect_decorate_id", 0));
				if (effectItem != null) {
					decorateName = effectItem.getChineseName();
				}
				// One pair per shot: filter name as key, decoration name as value; both are empty
				// strings when no item is found.
				Map<String, String> map = new HashMap<String, String>();
				map.put(filterName, decorateName);
				mFragmentFileList.put(path, map);
			}
		}
		controlCameraBtn();
		handleUIs();
		recoverVolume();
		// Delayed by 100 ms so the foreground overlay stays up briefly after the shot.
		mHandler.sendEmptyMessageDelayed(FRAGMENT_CAP_END, 100);
		// A shot that left its slot empty changes neither the count nor the camera.
		boolean filled = _i >= 0 && mFragmentGLList.get(_i) != null;
		if (filled) {
			mCurFragment++;
		}
		// 切换摄像头
		if (filled && (mFragmentMode == 1 || mFragmentMode == 3)
				&& mCurFragment < mFragmentCount) {
			mCameraCapture.setFragmentFrameListener(null);
			if (Camera.hasFront()) {
				if (Camera.isFront()) {
					switchCamera(false);
				} else {
					switchCamera(true);
					if (mFragmentMode == 3) {
						mCameraCapture.setFragmentFrameListener(mCameraFragmentView);
					}
				}
			} else {
				if (mFragmentMode == 3) {
					if (mFragmentGLList.get(0) != null) {
						mCameraCapture.setFragmentFrameListener(mCameraFragmentView);
					}
				}
			}

		}
		activity.changeFragmentView(mFragmentGLList);
		// For "time_smile_steady" values 2 and 3, functions are re-enabled, and the assist status
		// is re-armed only if another shot remains.
		int key = SharedPrefsUtil.getInt("time_smile_steady", -1);
		if (key == 2 || key == 3) {
			enableAllFunction(true);
			if (mCurFragment < mFragmentCount) {
				initAssitStatus();
			}
		}
	}

	/**
	 * With every slot filled, all shooting controls are hidden; otherwise they are shown again,
	 * together with the steady grid (key 3) or the timer texts (key 2).
	 */
	private void handleUIs() {
		if (mFragmentFileList.size() == mFragmentCount) {
			btnCamera.setVisibility(View.GONE);
			btnFlash.setVisibility(View.GONE);
			btnTouch.setVisibility(View.GONE);
			btnTime.setVisibility(View.GONE);
			btnMore.setVisibility(View.GONE);
			slding_drawer_effect.setVisibility(View.GONE);
			zoombar.setVisibility(View.GONE);
			mCameraControlBar.hideAll(true);
			touchFl.setVisibility(View.GONE);
			int key = SharedPrefsUtil.getInt("time_smile_steady", -1);
			if (key == 3) {
				steadyGridView.setVisibility(View.GONE);
			}
		} else {
			btnCamera.setVisibility(View.VISIBLE);
			btnFlash.setVisibility(View.VISIBLE);
			btnTouch.setVisibility(View.VISIBLE);
			btnTime.setVisibility(View.VISIBLE);
			btnMore.setVisibility(View.VISIBLE);
			slding_drawer_effect.setVisibility(View.VISIBLE);
			zoombar.setVisibility(View.VISIBLE);
			mCameraControlBar.hideAll(false);
			showTouch();
			int key = SharedPrefsUtil.getInt("time_smile_steady", -1);
			if (key == 3) {
				steadyGridView.setVisibility(View.VISIBLE);
			} else if (key == 2) {
				textTimeStatic.setVisibility(View.VISIBLE);
				textTimeTips.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns the live slot list, which is null after resetList(false).
	 */
	public List<String> getFragmentGLList() {
		return mFragmentGLList;
	}

	/**
	 * A position past the end leaves path null and only the thumbnail and buttons are refreshed.
	 * mCurFragment is not changed here; the popup callbacks decrement it.
	 */
	private void deleteFragment(int position) {
		String path = null;
		if (position <= mFragmentGLList.size() - 1) {
			path = mFragmentGLList.get(position);
			FileHelper.delete(path);
			mFragmentGLList.set(position, null);
		}
		mFragmentFileList.remove(path);
		finalBitmap = createFragmentBitmap();
		mCurrentFragment.setImageBitmap(finalBitmap);
		controlCameraBtn();
		handleUIs();
	}

	/**
	 * Only filled slots open the delete popup. In modes 1 and 2, a visible first-time notice is
	 * closed and marked as seen.
	 */
	@Override
	public void onItemClick(final int position) {
		if (mFragmentGLList.size() > position && mFragmentGLList.get(position) != null) {
			switch (mFragmentMode) {
			case 1:
				if (activity.getFrameNoticeLayout().getVisibility() == View.VISIBLE) {
					activity.getFrameNoticeLayout().setVisibility(View.GONE);
					SharedPrefsUtil.saveBoolean("first_fragment_model_1", false);
				}
				break;
			case 2:
				if (activity.getFrameNoticeLayout().getVisibility() == View.VISIBLE) {
					activity.getFrameNoticeLayout().setVisibility(View.GONE);
					SharedPrefsUtil.saveBoolean("first_fragment_model_2", false);
				}
				break;
			default:
				break;
			}
			mCameraFragmentView.setDeleteImage(position);
			mDeletePopup = null;
			mDeletePopup = new PopupDelete(activity.getRootView(), new PopupDelete.PopupDeleteListener() {
				@Override
				public void onConfirmed() {
					// In mode 1, the camera is set to match the emptied slot. With none left it
					// returns to mOrgFront; slot 0 was shot with mOrgFront and slot 1 with the
					// other camera. Example: mOrgFront false, delete slot 1 → front camera.
					deleteFragment(position);
					mCurFragment--;
					if (mFragmentMode == 1) {
						if (mCurFragment == 0) {
							if (mOrgFront != mCameraCapture.isFront()) {
								switchCamera(mOrgFront);
							}
						} else {
							switch (position) {
							case 0:
								if (mOrgFront != mCameraCapture.isFront()) {
									switchCamera(mOrgFront);
								}
								break;
							case 1:
								if (mOrgFront == mCameraCapture.isFront()) {
									switchCamera(!mOrgFront);
								}
								break;
							default:
								break;
							}
						}
					}
					activity.changeFragmentView(mFragmentGLList);
				}

				@Override
				public void onCanceled() {
					mCameraFragmentView.resetDeleteImage(position);
					mDeletePopup = null;
				}
			});

			mDeletePopup.setDeleteBtnText(R.string.fragment_delete);
			mDeletePopup.setAnimationStyle(R.style.popup_bottom_anim);
			mDeletePopup.show(Gravity.BOTTOM);
		}
	}

	/**
	 * The camera switch is enabled only with a front camera and no shots held, so a round cannot
	 * mix a manual switch with the automatic one. The OK state follows whether every slot is
	 * filled.
	 */
	private void controlCameraBtn() {
		if (Camera.hasFront()) {
			if (mFragmentFileList.size() == 0) {
				btnCamera.setEnabled(true);
			} else {
				btnCamera.setEnabled(false);
			}
		}
		if (mFragmentFileList.size() == mFragmentCount) {
			mCameraControlBar.setFragmentOkRes(true);
		} else {
			mCameraControlBar.setFragmentOkRes(false);
		}
	}

	/**
	 * Re-applies the fragment rules after the superclass updates the on-screen buttons, since the
	 * superclass may re-enable the camera button.
	 */
	@Override
	protected void updateOnScreenBtn(boolean value) {
		super.updateOnScreenBtn(value);
		controlCameraBtn();
	}

	/**
	 * Hidden when every slot is filled. Otherwise visible only at a nonzero touch level, and in
	 * this class getModel returns 16, one of the accepted models.
	 */
	@Override
	protected void showTouch() {
		if (mFragmentFileList != null && mFragmentFileList.size() == mFragmentCount) {
			touchFl.setVisibility(View.GONE);
		} else if (touchFl != null) {
			int level = SharedPrefsUtil.getInt("camera_level_touch", 0);
			if (level != 0) {
				if (getModel() == 0 || getModel() == 9
						|| getModel() == 16)
					touchFl.setVisibility(View.VISIBLE);
				else
					touchFl.setVisibility(View.GONE);
			} else {
				touchFl.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The thumbnail opens the fragment list layout, reusing it if already shown, after closing the
	 * drawer and hiding the grid, level, focus, meter and notice views. In mode 3 the camera
	 * button restarts the round through setFragmentType(3).
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		AbstractScreenLayout layout = null;
		switch (v.getId()) {
		case R.id.current_fragment:
			if (layoutControl != null) {
				layout = layoutControl.getScreenLayout();
				if (!(layout instanceof FragmentListShowLayout)) {
					layout = new FragmentListShowLayout(activity, attachView, v, R.layout.capture_fragment_list_layout,
							this, this);
				}
				if (slding_drawer_effect != null && slding_drawer_effect.isOpened()) {
					slding_drawer_effect.close();
				}
				activity.showGridView(View.GONE);
				activity.showLevelView(View.GONE);
				showFocusView(View.GONE);
				showMeterView(View.GONE);
				if (activity.getFrameNoticeLayout().getVisibility() == View.VISIBLE) {
					mIsNoticeLayout = true;
					activity.getFrameNoticeLayout().setVisibility(View.GONE);
				}
				layoutControl.switchOnScreenLayout(layout);
			}
			break;
		case R.id.butn_camera:
			if (mFragmentMode == 3) {
				setFragmentType(3);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Persists the mode and discards every shot through resetList(true). The thumbnail is not
	 * redrawn here; onFragmentItemClick does that after calling this.
	 */
	private void setFragmentType(int type) {
		SharedPrefsUtil.saveInt(FRAGMENT_TYPE, type);
		mFragmentMode = type;
		mCameraFragmentView.setType(mFragmentMode);
		if (mFragmentMode == 3) {
			mCameraFragmentView.setCameraBtnDirection(mCameraCapture.isFront());
		}
		resetList(true);
	}

	/**
	 * Posts the save result to mHandler so setReceiverData runs from handleMessage; a failed save
	 * becomes arg1 -1.
	 */
	@Override
	public boolean onEditEngineSave(String path, boolean result) {
		Message obtainMessage = mHandler.obtainMessage();
		obtainMessage.what = FRAMGNET_COLLAGE_TAKE_FINISH;
		obtainMessage.arg1 = (result ? 0 : -1);
		obtainMessage.obj = path;
		mHandler.sendMessage(obtainMessage);
		return false;
	}

	/**
	 * Handles a tap on a mode 3 region, at most once per 500 ms. It marks the first hint as seen,
	 * hides it, and hides the overlay once the second hint is also gone, before asking to delete.
	 */
	@Override
	public void onFragment3Click(final boolean isCircle, final int position) {
		if (!isFragment3Click) {
			isFragment3Click = true;
			mDeletePopup = null;
			mCameraFragmentView.setDeleteImage(position);
			View layout = activity.getFrameNoticeLayout();
			if (activity.getFrameNoticeLayout().getVisibility() == View.VISIBLE) {
				SharedPrefsUtil.saveBoolean("first_fragment_model_3_1", false);
			}
			if (layout.getVisibility() == View.VISIBLE) {
				View fragment_notice_1 = layout.findViewById(R.id.fragment_notice_1);
				if (fragment_notice_1.getVisibility() == View.VISIBLE) {
					fragment_notice_1.setVisibility(View.GONE);
				}
				View fragment_notice_2 = layout.findViewById(R.id.fragment_notice_2);
				if (fragment_notice_2.getVisibility() == View.GONE) {
					activity.getFrameNoticeLayout().setVisibility(View.GONE);
				}
			}
			mDeletePopup = new PopupDelete(activity.getRootView(), new PopupDelete.PopupDeleteListener() {
				@Override
				public void onConfirmed() {
					// With one shot left, the camera is set for the emptied region: front with
					// frame listener for the circle, back without it otherwise. With none left,
					// the fragment view's camera direction decides.
					deleteFragment(position);
					mCurFragment--;
					if (mCurFragment == 1) {
						if (isCircle && !mCameraCapture.isFront()) {
							switchCamera(true);
							mCameraCapture.setFragmentFrameListener(mCameraFragmentView);
						}
						if (!isCircle && mCameraCapture.isFront()) {
							switchCamera(false);
							mCameraCapture.setFragmentFrameListener(null);
						}
					} else {
						if (mCameraFragmentView.getCameraDirection()) {
							if (!mCameraCapture.isFront()) {
								switchCamera(true);
							}
							mCameraCapture.setFragmentFrameListener(mCameraFragmentView);
						} else {
							if (mCameraCapture.isFront()) {
								switchCamera(false);
							}
							mCameraCapture.setFragmentFrameListener(null);
						}
					}
					activity.changeFragmentView(mFragmentGLList);
				}

				@Override
				public void onCanceled() {
					mCameraFragmentView.resetDeleteImage(position);
					mDeletePopup = null;
				}
			});

			mDeletePopup.setDeleteBtnText(R.string.fragment_delete);
			mDeletePopup.setAnimationStyle(R.style.popup_bottom_anim);
			mDeletePopup.show(Gravity.BOTTOM);
			mHandler.sendEmptyMessageDelayed(FRAMGNET_CLICK, 500);
		}
	}

	/**
	 * Recycles both thumbnail bitmaps, hides hints, empties the fragment view and drops pending
	 * messages so none are handled after teardown.
	 */
	@Override
	public void destroy() {
		BitmapHelper.recycle(normalBitmap);
		normalBitmap = null;
		BitmapHelper.recycle(finalBitmap);
		finalBitmap = null;
		activity.getFrameNoticeLayout().setVisibility(View.GONE);
		activity.changeFragmentView(new ArrayList<String>());
		for (int i = FRAGMENT_CAP_START; i <= FRAMGNET_CLICK; i++) {
			mHandler.removeMessages(i);
		}
		super.destroy();
	}

	/**
	 * Draws the slot indicator: filled slots sky blue, empty ones white. Modes 1 and 2 stack 2 or
	 * 3 bars, each as wide as 2 or 3 tiles, with spaceSize gaps. Example: tile 30×20, space 4 in
	 * mode 1 gives a 64×48 bitmap with bars at y 0–20 and 24–44.
	 */
	private Bitmap createFragmentBitmap() {
		if (normalBitmap == null) {
			return finalBitmap;
		}
		// The old thumbnail is recycled here, so each caller must set the returned bitmap on
		// mCurrentFragment right away.
		BitmapHelper.recycle(finalBitmap);
		int spaceSize = Utils.dpToPixel(2);
		int bitmapW = normalBitmap.getWidth();
		int bitmapH = normalBitmap.getHeight();
		if (mFragmentMode == 1) {
			bitmapW *= 2;
			finalBitmap = Bitmap.createBitmap(bitmapW + spaceSize, (bitmapH + spaceSize) * 2, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(finalBitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			for (int i = 0; i < 2; i++) {
				if (mFragmentGLList.get(i) != null) {
					paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
				} else {
					paint.setColor(activity.getResources().getColor(R.color.color_white));
				}
				cv.drawRect(0, (bitmapH + spaceSize) * i, bitmapW, bitmapH + (bitmapH + spaceSize) * i, paint);
			}
		} else if (mFragmentMode == 2) {
			bitmapW *= 3;
			finalBitmap = Bitmap.createBitmap(bitmapW + spaceSize, (bitmapH + spaceSize) * 3, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(finalBitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			for (int i = 0; i < 3; i++) {
				if (mFragmentGLList.get(i) != null) {
					paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
				} else {
					paint.setColor(activity.getResources().getColor(R.color.color_white));
				}
				cv.drawRect(0, (bitmapH + spaceSize) * i, bitmapW, bitmapH + (bitmapH + spaceSize) * i, paint);
			}
		} else {
			// Mode 3 fills a 3×3-tile rectangle, clears a ring of radius W/4 + space around (W/2,
			// 3H/4) and draws an inner circle of radius W/4. With mOrgFront false, slot 0 colors
			// the rectangle and slot 1 the circle. Tile 30×20 gives 90×60 with the center at (45,
			// 45).
			bitmapW *= 3;
			bitmapH *= 3;
			finalBitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(finalBitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			int position1 = mOrgFront ? 1 : 0;
			if (mFragmentGLList.get(position1) != null) {
				paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
			} else {
				paint.setColor(activity.getResources().getColor(R.color.color_white));
			}
			cv.drawRect(0, 0, bitmapW, bitmapH, paint);

			int x = bitmapW / 2;
			int y = 3 * bitmapH / 4;
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			paint.setColor(activity.getResources().getColor(R.color.color_blue));
			cv.drawCircle(x, y, bitmapW / 4 + spaceSize, paint);
			paint.setXfermode(null);
			int position2 = mOrgFront ? 0 : 1;
			if (mFragmentGLList.get(position2) != null) {
				paint.setColor(activity.getResources().getColor(R.color.color_sky_blue));
			} else {
				paint.setColor(activity.getResources().getColor(R.color.color_white));
			}
			cv.drawCircle(x, y, bitmapW / 4, paint);
		}
		return finalBitmap;
	}

	/**
	 * List positions are zero-based, so position 0 selects mode 1.
	 */
	@Override
	public void onFragmentItemClick(int position) {
		mIsNoticeLayout = false;
		setFragmentType(position + 1);
		finalBitmap = createFragmentBitmap();
		mCurrentFragment.setImageBitmap(finalBitmap);
	}

	/**
	 * Dragging the mode 3 circle marks the second hint as seen, hides it, and hides the overlay
	 * once the first hint is also gone.
	 */
	@Override
	public void onFragment3Move() {
		View layout = activity.getFrameNoticeLayout();
		if (activity.getFrameNoticeLayout().getVisibility() == View.VISIBLE) {
			SharedPrefsUtil.saveBoolean("first_fragment_model_3_2", false);
		}
		if (layout.getVisibility() == View.VISIBLE) {
			View fragment_notice_2 = layout.findViewById(R.id.fragment_notice_2);
			if (fragment_notice_2.getVisibility() == View.VISIBLE) {
				fragment_notice_2.setVisibility(View.GONE);
			}
			View fragment_notice_1 = layout.findViewById(R.id.fragment_notice_1);
			if (fragment_notice_1.getVisibility() == View.GONE) {
				activity.getFrameNoticeLayout().setVisibility(View.GONE);
			}
		}
	}
}
