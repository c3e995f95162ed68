package milero.activity.capture;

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
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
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

import com.talmetec.AnalyticsUtil;
import com.baidu.android.feedback.FeedbackManager;
import com.camera.Camera;
import com.camera.Size;
import com.alletro.CameraCapture;
import com.alletro.ImageItem;
import com.alletro.ImageManager;
import com.alletro.RotateImageView;
import com.database.DataBaseManager;
import com.database.SystemDataBase;
import com.velraria.DeviceHelper;
import com.evrilia.EffectHelper;
import com.evrilia.EffectItem;
import com.evrilia.EffectSpecialHelper;
import com.torvavio.ExifDriver.ExifDriver;
import com.torvavio.ExifDriver.ExifManager;
import com.torvavio.ExifHelper;
import com.rensabex.EffectEngine;
import com.tools.MotionDetect;
import com.tools.WeakHandler;
import com.ui.HScrollView;
import com.ui.SteadyGridView;
import com.ui.VerticalSeekBar;
import com.ui.WrapSlidingDrawer;
import com.quavovel.EffectView;
import com.utils.BitmapHelper;
import com.utils.FileHelper;
import com.utils.Log;
import com.utils.MediaFile;
import com.utils.SharedPrefsUtil;
import com.utils.ThumbnailManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import milero.activity.ActivityHelp;
import milero.activity.AutoReviewActivity;
import milero.activity.CaptureActivity;
import milero.activity.HomeActivity;
import milero.activity.R;
import milero.activity.SettingActivity;
import milero.activity.wxapi.Wechat;
import milero.dialog.DialogAlert;
import milero.dialog.DialogBase;
import milero.gallery.NewGalleryActivity;
import milero.mall.MallActivity;
import milero.mall.PersonalFiltersActivity;
import milero.popup_dialog.PowerPopup;
import milero.update.GpsThread;

/**
 * Listens to the camera, the control bar, motion detection, the popup, gestures, dialogs and its
 * own buttons, and is also the callback for its own message handler.
 */
public class EffectCaptureModel extends AbstractModelLayout implements
		CameraCapture.OnCaptureListener, Handler.Callback,
		CameraControlBar.OnClickListener, MotionDetect.Listener,
		PowerPopup.OnPopupItemClickListener, MyGestureDetector.Listener,
		DialogBase.OnDialogListener, View.OnClickListener {

	/**
	 * Receives every message posted to mHandler; returning false when the activity is gone leaves
	 * the message unhandled, and every other case reports it as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (activity == null) {
			return false;
		}
		switch (msg.what) {

		// Shutter overlay pair: takePhoto and the direct capture in onClick post START at once and
		// END 100 or 300 ms later.
		case SNAP_CAP_START:
			activity.showForeground(true);
			break;
		case SNAP_CAP_END:
			activity.showForeground(false);
			break;

		// One countdown tick per second. With maxCountDownNum 3 the text shows 3, 2, 1, then the 0
		// tick clears it and posts the automatic shutter, so the photo comes about three seconds
		// after the start.
		case KMessageTime:

			if (autoCountDownNum > 0) {
				textTimeDynamic.setText("" + autoCountDownNum);
				AnimationSet animationset = new AnimationSet(true);
				ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.5f,
						1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnimation.setDuration(1000);
				animationset.addAnimation(scaleAnimation);
				AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
				alphaAnimation.setDuration(1000);
				animationset.addAnimation(alphaAnimation);
				textTimeDynamic.startAnimation(animationset);
				// The first tick, where the counter still equals the maximum, stays silent, and
				// the sound plays unless the "sound" preference is set.
				if (!SharedPrefsUtil.getBoolean("sound", false)
						&& autoCountDownNum != maxCountDownNum) {// 消音
					com.utils.Utils.playSound(R.raw.count_down);
				}
				// Decrement before reposting so the next tick shows the next lower number.
				autoCountDownNum--;
				mHandler.sendEmptyMessageDelayed(KMessageTime, 1000);
				mIsTiming = true;
			} else {
				textTimeDynamic.setText("");
				if (!SharedPrefsUtil.getBoolean("sound", false)
						&& autoCountDownNum != maxCountDownNum) {// 消音
					com.utils.Utils.playSound(R.raw.count_down);
				}
				// Counter is restored for the next run and stray ticks are removed before the
				// shutter message is posted, so the countdown cannot run again on its own.
				stopCapture();
				autoCountDownNum = maxCountDownNum;
				mHandler.removeMessages(KMessageTime);

				mHandler.sendEmptyMessage(KMessageAutoCapture);
				mIsTiming = false;
			}

			break;
		// Controls are disabled before shooting so the user cannot start a second capture while
		// this one runs; onCaptureResult turns them back on.
		case KMessageAutoCapture:
			enableAllFunction(false);
			takePhoto();
			break;
		// Posted 100 ms after the level-up dialog's result 1; it opens the plain mall when package
		// 1 has no title or picture url, otherwise that package's filter page with its details as
		// extras.
		case KMessageGotoMall:
			String packagetitle = DataBaseManager.getInstance()
					.getpackagedetailtitle(1);
			String packagefilterspicurl = DataBaseManager.getInstance()
					.getpackageFilterspicurl(1);
			if (packagetitle == null || packagetitle.isEmpty()
					|| packagefilterspicurl == null
					|| packagefilterspicurl.isEmpty()) {
				Intent intent = new Intent(activity, MallActivity.class);
				activity.startActivity(intent);
			} else {
				Intent intent = new Intent(activity,
						PersonalFiltersActivity.class);
				intent.putExtra("packageid", 1);
				intent.putExtra("type", 1);
				intent.putExtra("packagefilterspicurl", packagefilterspicurl);
				intent.putExtra("packageTitle", packagetitle);
				activity.startActivity(intent);
			}
			break;
		// Fires 1000 ms after onSensorChanged first saw a steady reading; it shoots only if shake
		// mode is still on and no unsteady reading cleared isSucceed during the wait.
		case message_steady:
			if (isSucceed && isOnSteady) {
				enableAllFunction(false);
				isOnSteady = false;
				stopCaptureAnimation();
				takePhoto();
			}
			// Both flags are reset whatever happened, so the next steady reading can start a fresh
			// check.
			isSteadyChecking = false;
			isSucceed = true;
			break;

		// Carries a map with imagePath, longitude and latitude; the coordinates are written into
		// the file, then saveExif runs on mTempItem, the item doAfterSave stored before it started
		// GpsThread with this handler.
		case 12001:
			Map<String, Object> map = (Map<String, Object>) msg.obj;
			ImageManager.addExif((String) map.get("imagePath"), 0,
					(Double) map.get("longitude"), (Double) map.get("latitude"));
			saveExif(mTempItem, activity.getApplicationContext());
			mTempItem = null;
			break;
		}
		return true;
	}

	private static final String TAG = "EffectCaptureLayout";

	protected static final String InsideCameraSound = "/system/media/audio/ui/camera_click.ogg";
	protected static final String InsideCameraSound2 = "/system/media/audio/ui/Camera_Sound.ogg";
	protected static final String InsideVideoSound = "/system/media/audio/ui/VideoRecord.ogg";

	/**
	 * Message codes for handleMessage; they must not collide with SNAP_CAP_START, SNAP_CAP_END,
	 * message_steady or 12001, which share the same switch.
	 */
	protected static final int KMessageTime = 2202;
	private static final int KMessageAutoCapture = 2203;
	private static final int KMessageGotoMall = 2204;

	private Animation animationPushOut;// 普通编辑模式的效果switch出现
	private Animation animationPushIn;// 普通编辑模式的效果switch出现

	protected VerticalSeekBar zoombar; // 变焦条
	protected WrapSlidingDrawer slding_drawer_effect; // 滑动视图
	protected ImageView iv_indicator;
	protected HScrollView hsv_effect;
	protected GridView gv_effect; // 效果列表
	protected TextView tv_cur_effectgroup_name;

	protected FlashControl flashControl; // 闪光灯

	protected VideoResolutionControl videoControl; // 视频分辨率

	protected FrameLayout touchFl; // 双点对焦布局

	protected CameraCapture mCameraCapture; // 相机捕捉

	protected boolean mIsTiming;

	private static final int KTextSize = 12;
	private static final int KPaddingRatio = 40;
	private static final int KSpaceRatio = 5;

	private static final int FLAG_MOVE_FOCUS = 10101; // 移动对焦标识
	private static final int FLAG_MOVE_METER = 10102;

	private static final int KItemCount = 4;

	/**
	 * Start-up thumbnail size; initVariable replaces both with the real size of
	 * effect/filter_none.png and then uses them as the aspect ratio of every strip cell.
	 */
	private int KItemWidth = 109; // 滤镜条目宽度
	private int KItemHeight = 111; // 滤镜条目高度

	/**
	 * Cell metrics for the filter strip, computed once in initVariable; width and height already
	 * include item_padding on both sides.
	 */
	private int item_width; // 条目宽度
	private int item_height; // 条目高度
	private int item_padding; // 条目边距
	private int item_space; // 条目间隔
	private float text_size; // 字体大小
	private GalleryAdapter galleryAdapter; // 适配器
	private ItemClickListener itemClickListener;
	private MotionDetect motionDetect; // 姿态检测
	protected SoundManager soundManager; // 声音管理
	protected CameraControlBar mCameraControlBar; // 相机功能条

	protected SurfaceView surfaceView;
	/**
	 * Adapter position of the highlighted filter cell; getView compares it with each position to
	 * pick the selected frame and text colour.
	 */
	private int item_selected; // 选择条目索引
	protected boolean isCapturePhoto; // 是否拍照
	protected CameraCapture.PhotoParam photoParam; // 照片参数

	protected Handler mHandler;
	protected int effect_id; // 效果ID

	protected boolean isReverse; // 是否反转
	protected TextView text_tips; // 提示文字
	private int currentGroupId;

	protected TextView textTimeDynamic;// 定时的动态文字展示
	protected TextView textTimeStatic;// 静态展示
	protected TextView textTimeTips;// 倒计时弹出对话框时展示

	protected RotateImageView btnCamera; // 切换相机
	protected RotateImageView btnScale; // 切换分辨率
	protected RotateImageView btnFlash;// 闪光灯
	protected RotateImageView btnTouch; // 双点对焦
	protected RotateImageView butnVideo; // 视频
	protected RotateImageView btnTime; // 定时
	protected RotateImageView btnMore;

	protected FrameLayout zoombarLayout; // 变焦条布局

	protected ArrayList<String> flashModes; // 闪光灯模式列表

	/**
	 * Seconds left in the running countdown; counted down by handleMessage and reset to
	 * maxCountDownNum when the countdown ends or is cancelled.
	 */
	protected int autoCountDownNum; // 自动倒计时秒数
	protected int maxCountDownNum; // 倒计时总秒数

	protected int bottomPadding; // 底部内边距

	protected ViewGroup rootView;
	protected boolean destroyed;
	/**
	 * Photo waiting for its location; set in doAfterSave and cleared in handleMessage after the
	 * location and EXIF are written.
	 */
	protected ImageItem mTempItem; // 等待写入位置信息的照片

	private PowerPopup powerPopup; // 权力弹框

	private SeekBarChangeListener seekBarListener; // 搜索条回调

	/**
	 * Holds 0, FLAG_MOVE_FOCUS or FLAG_MOVE_METER; set on ACTION_DOWN in onTouch and read on move,
	 * on release, in onFling and by the two marker runnables.
	 */
	private int mCurMoveFlag = 0; // 当前移动标识

	private static final int TIME_FOR_DISAPPEAR = 2000; // 消除时间
	protected static final int TIME_FOR_ZOOM_DISAPPEAR = 4000;

	/**
	 * Focus and metering points in this layout's coordinates, with y already shifted by the
	 * surface view's top; both start at the layout centre.
	 */
	protected float focusPosX; // 对焦
	protected float focusPosY;
	protected float meterPosX; // 测光
	protected float meterPosY;
	protected boolean isOnSteady = false;

	/**
	 * Half-open window [visibleFirst, visibleLast) of adapter positions whose thumbnails getView
	 * loads; measureGallery keeps it in step with the scroll offset.
	 */
	private int visibleFirst = 0; // 条目指示
	private int visibleLast = 0;
	/**
	 * Static latch that stops the settings screen from being opened twice; cleared when
	 * SettingActivity is started and set again in inflateView.
	 */
	public static boolean click = true;
	/**
	 * When set before inflateView runs, the button pager opens on its last page and the flag is
	 * cleared.
	 */
	public static boolean isSecondItem = false;
	public static boolean isDecolor = false;
	public static boolean isDecolorLock = false;
	public static boolean isFromSetting = false;
	private EffectViewPager viewpager;
	private PageAdapter pageadapter;
	private List<View> layoutlist;
	protected LinearLayout layout_effect_select;// 打开相机中做切换渐变色的条目
	protected FrameLayout leftLayout;
	private LinearLayout top_bg;
	/**
	 * True while the capture animation is showing; onFling then swallows swipes so the filter
	 * cannot change during a countdown or shake wait.
	 */
	public boolean isStop = false; // 是否停止
	private boolean popupFlag = false;// popup的标志位

	/**
	 * Latches that turn a held key's repeated ACTION_DOWN events into one action until the
	 * matching ACTION_UP clears them.
	 */
	private boolean focusKeyDown = false;
	private boolean cameraKeyDown = false;
	/**
	 * Main-thread handler for the marker-hiding and zoom-hiding runnables; destroy removes all
	 * three runnables from it.
	 */
	private Handler mMovingFocusHanlder = new Handler();
	/**
	 * Posted 2000 ms after a marker drag ends: hides both markers without animation and, unless a
	 * focus is already running, refocuses at the final focus point without a ring.
	 */
	private Runnable mMovingFocusRunnable = new Runnable() { // 进入界面一段时间后，移动对焦/测光游标消失
		public void run() {
			showMeterView(View.GONE, false);
			showFocusView(View.GONE, false);
			if (mCameraCapture != null && !mCameraCapture.isFocusing()) {
				doFocusWithoutView(focusPosX, focusPosY);
			}
			mCurMoveFlag = 0;
		}
	};

	/**
	 * Hides both markers after a tap or focus result, but leaves them alone while the user is
	 * dragging one, so a drag is not cut short.
	 */
	private Runnable mCaptureResultRemoveingRunnable = new Runnable() {
		// 拍照结束后删除对焦回调延迟调用
		@Override
		public void run() {
			if (mCurMoveFlag != FLAG_MOVE_FOCUS
					&& mCurMoveFlag != FLAG_MOVE_METER) {
				showFocusView(View.GONE);
				showMeterView(View.GONE);
				mCurMoveFlag = 0;
			}
		}
	};

	/**
	 * Posted by showZoomBar and moveZoomBar to fade the zoom bar out after
	 * TIME_FOR_ZOOM_DISAPPEAR.
	 */
	protected Runnable mTimeForHideZoomRunnabel = new Runnable() { // 消除变焦条延时调用
		@Override
		public void run() {
			hideZoomBar(true);
		}
	};
	private static final int message_steady = 2300;

	/**
	 * Steady-shot state: isSteady is the last answer from the steady grid, isSteadyChecking marks
	 * the 1000 ms wait, and isSucceed drops to false if a shaky reading arrives during that wait.
	 */
	private boolean isSteady = false;// 摇一摇中的条目图标是否从灰色变成黄色
	private boolean isSteadyChecking = false;
	private boolean isSucceed = true;
	/**
	 * Time of the last processed sensor reading; starting at the current time makes the first
	 * reading wait out the 400 ms throttle too.
	 */
	private long mCurtime = System.currentTimeMillis();
	public long time;
	/**
	 * Public codes so code outside this class can post the same shutter-overlay messages.
	 */
	public static final int SNAP_CAP_START = 4642;
	public static final int SNAP_CAP_END = 4643;

	private ViewGroup layoutTiltShift;
	/**
	 * Drives the countdown button and the static countdown text; created in inflateView and nulled
	 * in destroy.
	 */
	protected TimeControl timeControl;
	protected SteadyGridView steadyGridView;// 摇一摇效果的view

	/**
	 * 显示成像效果列表
	 * 
	 * @param activity
	 * @param attachView
	 * @param width
	 * @param height
	 * @param layoutResId
	 */
	public EffectCaptureModel(CaptureActivity activity, ViewGroup attachView,
			int width, int height, int layoutResId) {
		// Width and height are the size this layout is given; inflateView uses them for the root
		// view and the default focus and metering points.
		super(activity, attachView, width, height, layoutResId);
		Log.i("EffectCaptureModel", "create EffectCaptureLayout");
		// Makes the zoom bar visible without a fade; showZoomBar does nothing when zoom is not
		// allowed.
		showZoomBar(false);

	}

	/**
	 * View初始化
	 */
	@Override
	protected ViewGroup inflateView(CaptureActivity activity, int layoutResId) {
		// Item sizes must exist before updateGalleryState and the adapter run further down, so
		// initVariable comes first.
		initVariable(activity);
		itemClickListener = new ItemClickListener();
		AudioManager audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
		// SoundManager wraps the audio service so muteVolume and recoverVolume can silence the
		// shutter and restore the volume around a capture.
		soundManager = new SoundManager(audioManager);
		mCameraCapture = activity.getCameraCapture();
		mCameraControlBar = activity.getCameraControlBar();
		mCameraControlBar.setOnClickListener(this);
		photoParam = new CameraCapture.PhotoParam();
		flashModes = new ArrayList<String>();
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout params are set here by hand: the given width
		// and height, centred in the frame.
		rootView = (ViewGroup) inflater.inflate(layoutResId, null);
		if (rootView != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
			params.gravity = Gravity.CENTER;
			rootView.setLayoutParams(params);
		}
		// The activity's bottom padding is added to the layout's own, keeping the bottom controls
		// clear of whatever the activity reserves there.
		bottomPadding = activity.getBottomPadding() + rootView.getPaddingBottom();
		rootView.setPadding(0, 0, 0, bottomPadding);
		seekBarListener = new SeekBarChangeListener();
		text_tips = (TextView) rootView.findViewById(R.id.text_tips);
		surfaceView = activity.getSurfaceView();
		// Taps, double taps, touches and flings on the preview surface come back to this class
		// through the gesture detector.
		gestureDetector = new MyGestureDetector(surfaceView, this);
		layout_effect_select = (LinearLayout) rootView
				.findViewById(R.id.layout_effect_select);
		slding_drawer_effect = (WrapSlidingDrawer) rootView
				.findViewById(R.id.layout_effect);
		// Sizes the sliding filter drawer to the screen width and insets its handle by 15 dp.
		slding_drawer_effect.setDelRight(com.utils.Utils.getScreenWidth());
		slding_drawer_effect.setHandleMarginLeft(com.utils.Utils.dpToPixel(15));
		tv_cur_effectgroup_name = (TextView) rootView
				.findViewById(R.id.tv_cur_effectgroup_name);
		iv_indicator = (ImageView) rootView.findViewById(R.id.effect_indicator);
		hsv_effect = (HScrollView) rootView.findViewById(R.id.effect_landscape);
		gv_effect = (GridView) rootView.findViewById(R.id.effect_gallery);
		layout_effect_select.setOnClickListener(this);
		// Opening the drawer swaps the arrow icon, refreshes the cells and scrolls so that the
		// current filter is in view.
		slding_drawer_effect
				.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

					@Override
					public void onDrawerOpened() {
						iv_indicator.setImageResource(R.drawable.cur_effect_down);
						if (galleryAdapter != null) {
							galleryAdapter.notifyDataSetChanged();
							scrollToIndexLocation();
						}

					}
				});
		slding_drawer_effect
				.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
					@Override
					public void onDrawerClosed() {
						iv_indicator.setImageResource(R.drawable.cur_effect_up);
					}
				});

		hsv_effect.setPadding(0, com.utils.Utils.dpToPixel(10), 0,
				com.utils.Utils.dpToPixel(10));
		// Every horizontal scroll recomputes the visible window, so thumbnails load as cells
		// scroll into view.
		hsv_effect.setOnScrollChangeListener(new HScrollView.OnScrollChangeListener() {
			@Override
			public void OnScrollChanged(int l, int t, int oldl, int oldt) {
				measureGallery(l);
			}
		});
		/* 效果列表适配器 */
		gv_effect.setSelector(new ColorDrawable(0));
		// Column count and grid width are set before the adapter is created, so the grid is
		// already one row of the right width.
		updateGalleryState();
		galleryAdapter = new GalleryAdapter();
		gv_effect.setAdapter(galleryAdapter);
		gv_effect.setVisibility(View.VISIBLE);
		// Returning true for move events keeps the grid from scrolling on its own, while taps
		// still reach the item click listener.
		gv_effect.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});

		gv_effect.setOnItemClickListener(itemClickListener);
		// Shows the grid lines and the level view; restoreState does this again each time the
		// layout is shown.
		activity.showGridView(View.VISIBLE);
		activity.showLevelView(View.VISIBLE);

		// The top buttons are inflated separately and become the only page of the view pager;
		// every one of them reports to onClick.
		leftLayout = (FrameLayout) inflater.inflate(
				R.layout.status_left_layout, null);
		btnCamera = (RotateImageView) leftLayout
				.findViewById(R.id.butn_camera);
		btnFlash = (RotateImageView) leftLayout.findViewById(R.id.butn_flash);
		btnTime = (RotateImageView) leftLayout.findViewById(R.id.butn_time);
		butnVideo = (RotateImageView) leftLayout.findViewById(R.id.butn_video);
		btnMore = (RotateImageView) leftLayout.findViewById(R.id.butn_more);
		btnCamera.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnTime.setOnClickListener(this);
		btnFlash.setOnClickListener(this);
		butnVideo.setOnClickListener(this);

		btnScale = (RotateImageView) rootView.findViewById(R.id.butn_scale);
		btnScale.setOnClickListener(this);
		layoutlist = new ArrayList<View>();
		layoutlist.add(leftLayout);
		viewpager = (EffectViewPager) rootView
				.findViewById(R.id.viewpagerLayout);
		top_bg = (LinearLayout) rootView.findViewById(R.id.top_bg);
		pageadapter = new PageAdapter();
		viewpager.setAdapter(pageadapter);

		// With a single page in the list, count minus one is page 0.
		if (isSecondItem) {
			viewpager.setCurrentItem(pageadapter.getCount() - 1);
			isSecondItem = false;
		}
		// Flash and video controls take over the look and state of their buttons; clicks on those
		// buttons are forwarded to them in onClick.
		flashControl = new FlashControl(this, btnFlash);// 闪光灯

		videoControl = new VideoResolutionControl(butnVideo);// 视频分辨率

		btnTouch = (RotateImageView) leftLayout.findViewById(R.id.butn_touch);
		btnTouch.setOnClickListener(this);// 双点对焦

		// Every message sent to mHandler comes back to handleMessage.
		mHandler = new WeakHandler(this);// 定时气泡

		steadyGridView = (SteadyGridView) rootView
				.findViewById(R.id.layout_steadygrid_view);

		// The countdown length comes from CameraTimgLength, 2 seconds when unset; doCapture reads
		// it again before each countdown.
		maxCountDownNum = SharedPrefsUtil.getInt("CameraTimgLength", 2);
		autoCountDownNum = maxCountDownNum;
		// Both countdown texts use the bundled font from the app's assets.
		Typeface typeFace = Typeface.createFromAsset(activity.getAssets(),
				"fonts/HelveticaNeue-new.ttf");
		textTimeStatic = (TextView) rootView.findViewById(R.id.iv_time);
		textTimeTips = (TextView) rootView.findViewById(R.id.text_timetips);
		textTimeStatic.setTypeface(typeFace);
		textTimeStatic.setOnClickListener(this);
		textTimeStatic.setVisibility(View.GONE);
		textTimeTips.setVisibility(View.GONE);
		textTimeDynamic = (TextView) rootView.findViewById(R.id.text_time);
		textTimeDynamic.setTypeface(typeFace);
		textTimeDynamic.setVisibility(View.GONE);
		timeControl = new TimeControl(this, activity, btnTime, textTimeStatic);// 倒计时

		// Motion detection feeds onSensorChanged; it is started in show and stopped in dismiss.
		motionDetect = new MotionDetect(activity);// 姿态检测
		motionDetect.setListener(this);

		// These read the camera state, so they run after mCameraCapture and all the buttons exist.
		initCameraSwitcher();
		initZoomBar();
		initFlashSwitcher();
		initAssitStatus();

		// Until the user taps, focusing and metering aim at the centre of this layout.
		focusPosX = width * 0.5f;// 对焦
		focusPosY = height * 0.5f;
		meterPosX = width * 0.5f;// 测光
		meterPosY = height * 0.5f;
		click = true;
		powerPopup = new PowerPopup(activity, this);// 弹框
		powerPopup.setItemOnClickListener(this);
		// Overlay for touch-to-shoot mode; setTextTouchLayout pushes it 60 dp down and
		// refreshTextTouch decides whether it shows.
		touchFl = (FrameLayout) rootView.findViewById(R.id.touch_layout);// 双点对焦
		setTextTouchLayout();
		refreshTextTouch();
		refreshZoomFrameLayout(activity.getAspectHeight());
		// Applies the stored timer, shake or none choice; -1 when nothing was stored.
		switchTimeSteadyTouch(SharedPrefsUtil.getInt("time_smile_steady", -1));
		mFilterSwitchControl = new FilterSwitchControl(this, rootView);

		return rootView;
	}

	protected FilterSwitchControl mFilterSwitchControl;

	/**
	 * In touch-to-shoot mode the button is highlighted, and the overlay appears only for model
	 * codes 0, 9 and 16, where the zoom bar is also shown without a fade.
	 */
	protected void refreshTextTouch() {// 刷新双点对焦
		if (SharedPrefsUtil.getInt("camera_level_touch", 0) != 0) {

			btnTouch.setImageResource(R.drawable.top_touch_s_bg);
			btnTouch.setFocusable(false);
			if (getModel() == 0 || getModel() == 9 || getModel() == 16) {
				touchFl.setVisibility(View.VISIBLE);
				showZoomBar(false);
			} else {
				touchFl.setVisibility(View.GONE);
			}

		} else {
			touchFl.setVisibility(View.GONE);
		}

	}

	/**
	 * Applies the same visibility rule as refreshTextTouch but leaves the button and zoom bar
	 * alone; used after controls are re-enabled.
	 */
	protected void showTouch() {
		if (touchFl != null) {
			if (SharedPrefsUtil.getInt("camera_level_touch", 0) != 0) {
				if (getModel() == 0 || getModel() == 9 || getModel() == 16) {
					touchFl.setVisibility(View.VISIBLE);
				} else {
					touchFl.setVisibility(View.GONE);
				}
			} else {
				touchFl.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A layout without params is left as it is.
	 */
	private void setTextTouchLayout() {
		RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) touchFl
				.getLayoutParams();
		if (para != null) {
			para.topMargin = com.utils.Utils.dpToPixel(60);
			touchFl.setLayoutParams(para);
		}

	}

	/**
	 * The zoom bar is stretched to the given height; with a 1:1 preview it also gets a 50 dp top
	 * margin.
	 */
	public void refreshZoomFrameLayout(int currentSize) {
		RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) zoombarLayout
				.getLayoutParams();
		if (activity.is1Aspect1Scale()) {
			frameParams.height = currentSize;
			frameParams.topMargin = com.utils.Utils.dpToPixel(50);
			zoombarLayout.setLayoutParams(frameParams);
		} else {
			frameParams.height = currentSize;
			frameParams.topMargin = 0;
			zoombarLayout.setLayoutParams(frameParams);
		}
	}

	/**
	 * 刷新galleryView的状态
	 */
	private void updateGalleryState() {
		// Group 11000 has no trailing "more" cell, other groups add one. For example 12 effects in
		// another group give 13 columns and a grid width of 13 × (item_width + item_space).
		currentGroupId = SharedPrefsUtil.getInt("effect_group_id", 10102);
		ViewGroup.LayoutParams params = gv_effect.getLayoutParams();
		if (params != null) {

			int count = 1;
			if (currentGroupId != 11000) {
				gv_effect.setNumColumns(EffectHelper.getEffectCount() + 1);
				count = EffectHelper.getEffectCount() + 1;
			} else {
				gv_effect.setNumColumns(EffectHelper.getEffectCount());
				count = EffectHelper.getEffectCount();
			}

			params.height = item_height;
			params.width = (item_width + item_space) * count;
			gv_effect.setLayoutParams(params);
		}
	}

	/**
	 * 定位到当前特效对应的
	 */
	private void scrollToIndexLocation() {
		// Scrolls the strip so the current filter's right edge lines up with the screen edge. For
		// example cells of 100 + 20 px, index 9 and a 1080 px screen give an edge at 1200 and a
		// scroll of 120; items that fit scroll back to 0.
		try {
			int screenWidth = com.utils.Utils.getScreenWidth();
			effect_id = SharedPrefsUtil.getInt("effect_type_id", 0);
			int indexEffect = EffectHelper.findEffectIndex(effect_id,
					isReverse);
			int effectWidth = (indexEffect + 1) * (item_width + item_space);
			if (effectWidth > screenWidth) {
				hsv_effect.scrollTo(effectWidth - screenWidth, 0);
			} else {
				hsv_effect.scrollTo(0, 0);
			}
		} catch (Exception e) {
			// Any failure, such as a strip not yet laid out, is only logged and the scroll
			// position stays as it was.
			Log.i(TAG, "scrollToIndexLocation,scroll to fail");
		}
	}

	/**
	 * 初始化动画
	 */
	private void initAnimation() {
		// Fill-after keeps the view at its final animated position when the animation ends.
		animationPushOut = AnimationUtils.loadAnimation(activity,
				R.anim.push_up_to_down);
		animationPushIn = AnimationUtils.loadAnimation(activity,
				R.anim.push_down_to_up);
		animationPushIn.setFillAfter(true);
		animationPushOut.setFillAfter(true);
	}

	/**
	 * 初始化成员变量
	 * 
	 * @param activity
	 */
	private void initVariable(Activity activity) {
		// The first four assignments use the start-up sizes and are replaced by the screen-based
		// values below.
		initAnimation();
		item_width = KItemWidth;
		item_height = KItemHeight;
		item_padding = item_width / KPaddingRatio;
		text_size = KTextSize;

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The shorter side is used so the cell size does not depend on orientation.
		int display = Math.min(dm.widthPixels, dm.heightPixels);

		// On a read failure the start-up sizes stay in use.
		try {
			InputStream is = activity
					.getAssets()
					.open("effect/filter_none.png");
			BitmapHelper.Size size = BitmapHelper.getImageSize(is);
			if (size != null) {
				KItemWidth = size.width;
				KItemHeight = size.height;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Four cells per short side, three below 480 px. For a 1080 px side with a 109×111 asset:
		// width 216, height 111·216/109·7/5 = 306, padding 5, space 43, giving cells of 226×316.
		int count = 4;
		if (display < 480) {
			count = 3;
		}
		item_width = display * 200 / (count * 250);
		item_height = KItemHeight * item_width / KItemWidth * 7 / 5;

		item_padding = item_width / KPaddingRatio;
		item_space = item_width / KSpaceRatio;

		// Padding is at least 1 px so narrow screens still get a visible gap around the thumbnail.
		item_padding = Math.max(item_padding, 1);
		item_width += item_padding * 2;
		item_height += item_padding * 2;

	}

	public FrameLayout getLeftLayout() {
		return leftLayout;
	}

	public ImageView getLayoutBtnModel() {
		return btnTime;
	}
	public ImageView getLayoutVideoModel() {
		return butnVideo;
	}

	public ImageView getLayoutBtnCamera() {
		return btnCamera;
	}

	public ImageView getLayoutBtnScale() {
		return btnScale;
	}

	/**
	 * Model code checked across this class (0, 1, 7, 9, 10 and 16 appear); this class reports 0
	 * and the branches for other codes apply when a subclass returns a different value.
	 */
	@Override
	public int getModel() {
		return 0;
	}

	public EffectViewPager getViewPager() {
		return viewpager;
	}

	@Override
	public void show() {
		// Re-reads the countdown length, 5 when unset, re-attaches the capture listener and
		// restarts gesture and motion input before restoring the filter and zoom state.
		super.show();
		Log.i(TAG, "show");
		autoCountDownNum = SharedPrefsUtil.getInt("CameraTimgLength", 5);
		mCameraControlBar.enableAll(true);
		mCameraCapture.setCaptureListener(this);
		gestureDetector.resume();
		motionDetect.start();
		restoreState();
		/** 更新双点对焦状态 */
		refreshTextTouch();

	}

	/**
	 * Pending timer, steady, overlay and mall messages are removed so none of them fires after the
	 * layout is hidden; the listener and sensor hooks registered in show are undone.
	 */
	@Override
	public void dismiss() {
		Log.i(TAG, "dismiss");
		showFocusView(View.GONE);
		showMeterView(View.GONE);
		mHandler.removeMessages(SNAP_CAP_START);
		mHandler.removeMessages(SNAP_CAP_END);
		mHandler.removeMessages(message_steady);
		mHandler.removeMessages(KMessageTime);
		mHandler.removeMessages(KMessageGotoMall);
		gestureDetector.pause();
		stopCapture();
		mCameraCapture.setCaptureListener(null);
		motionDetect.stop();
		if (powerPopup != null) {
			powerPopup.dismiss();
		}
		super.dismiss();
	}

	/**
	 * 初始化变焦条
	 */
	private void initZoomBar() {
		// The seek bar is looked up and wired only once; later calls just clear any running
		// animation and hide the layout when zoom is not allowed.
		zoombarLayout = (FrameLayout) rootView.findViewById(R.id.zoom_bar_layout);
		if (zoombar == null) {
			zoombar = (VerticalSeekBar) zoombarLayout
					.findViewById(R.id.vertical_zoom_bar);
			zoombar.setThumbOffset(com.utils.Utils.dpToPixel(15));
			zoombar.setOnSeekBarChangeListener(seekBarListener);
		}

		Log.v(TAG, "is smoothZoom supported :"
				+ mCameraCapture.isSmoothZoomSupported());
		Log.v(TAG,
				"is Zoom supported :" + mCameraCapture.isZoomSupported());
		zoombarLayout.clearAnimation();

		if (!canZoom()) {
			zoombarLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * 切换闪光灯
	 */
	protected void initFlashSwitcher() {

		// Flash modes are re-read from the camera each time; the stored CameraFlash mode wins over
		// the "off" default.
		flashModes.clear();
		mCameraCapture.getFlashModes(flashModes);
		String flashMode = "off";
		if (!flashModes.contains("auto")) {
			flashMode = "off";
		}

		flashMode = SharedPrefsUtil.getString("CameraFlash", flashMode);

		// When there is more than one camera and the front one is active, the flash is forced off
		// and its button disabled.
		if (mCameraCapture.hasMoreThanOneCamera()
				&& mCameraCapture.isFront()) {
			flashControl.initFlashModel(flashModes, "off");
			btnFlash.setEnabled(false);
		} else {
			flashControl.initFlashModel(flashModes, flashMode);
		}
	}

	/**
	 * Refreshes the timer model and shows the touch button as pressed when touch-to-shoot is on.
	 */
	protected void initAssitStatus() {
		if (timeControl != null) {
			timeControl.initModel();
		}
		if (SharedPrefsUtil.getInt("camera_level_touch", 0) != 0) {
			btnTouch.setPressed(true);
		}
	}

	/**
	 * 切换摄像头
	 */
	protected void initCameraSwitcher() {

		// The switch button stays usable when the camera object is missing or the device has
		// several cameras.
		if (mCameraCapture == null
				|| mCameraCapture.hasMoreThanOneCamera() == true) {
			btnCamera.setEnabled(true);
		} else {
			btnCamera.setEnabled(false);
		}
		// The aspect button shows only in capture_mode 0, and its icon follows effect_scale_size,
		// which defaults to "4:3".
		if (SharedPrefsUtil.getInt("capture_mode", 0) == 0) {
			btnScale.setVisibility(View.VISIBLE);
			String scaleSize = SharedPrefsUtil.getString(
					"effect_scale_size", "4:3");
			if ("4:3".equals(scaleSize)) {
				btnScale.setImageResource(R.drawable.resolution_4x3_selecter);
			} else {
				btnScale.setImageResource(R.drawable.resolution_1x1_selecter);
			}
		} else {
			btnScale.setVisibility(View.GONE);
		}
	}

	protected boolean supportZoom() {
		return mCameraCapture.isZoomSupported();
	}

	protected boolean canZoom() {
		// Two DeviceHelper.device_id values are never given zoom; on other devices zoom needs a
		// camera that supports it, and the front camera is refused when a back camera exists.
		boolean zoom = false;
		// 这两款机型不支持变焦
		if (DeviceHelper.device_id == 33587810) {
			zoom = false;
		}else if (DeviceHelper.device_id == 33591696) {
			zoom = false;
		}else {
			zoom = (mCameraCapture != null && mCameraCapture.isZoomSupported()) ? true
				: false;
		}

		if (zoom && (mCameraCapture.isFront()
				&& com.camera.Camera.getBackCount() > 0)) {
			zoom = false;
		}

		return zoom;
	}

	/**
	 * Shifts zoom by a fraction of the bar's range. For example max 100, progress 40 and percent
	 * 0.1 give 50; the value is clamped to 0..max and the bar is left alone when it would not
	 * change.
	 */
	protected void moveZoomBar(float percent) {

		if (canZoom() && zoombar != null
				&& !mCameraCapture.isFocusing()) {
			// A hidden bar is shown and given a fresh hide timer; a visible bar keeps its current
			// timer.
			if (zoombarLayout.getVisibility() == View.GONE) {
				zoombarLayout.setVisibility(View.VISIBLE);
				mMovingFocusHanlder.removeCallbacks(mTimeForHideZoomRunnabel);
				mMovingFocusHanlder.postDelayed(mTimeForHideZoomRunnabel, TIME_FOR_ZOOM_DISAPPEAR);
			}
			int maxZoomBar = zoombar.getMax();
			int progress = zoombar.getProgress();
			int value = Math.round(progress + maxZoomBar * percent);
			if (value > maxZoomBar)
				value = maxZoomBar;
			if (value < 0)
				value = 0;
			if (value != progress) {
				zoombar.setProgress(value);
			}
		}

	}

	/**
	 * Like moveZoomBar but absolute: percent 0.5 on a bar of max 100 sets progress 50, with the
	 * same clamping.
	 */
	protected void setZoomBar(float percent) {

		if (canZoom()) {
			int maxZoomBar = zoombar.getMax();
			int progress = zoombar.getProgress();
			int value = Math.round(maxZoomBar * percent);

			if (value > maxZoomBar)
				value = maxZoomBar;
			if (value < 0)
				value = 0;
			if (value != progress) {
				zoombar.setProgress(value);
			}
		}
	}

	/**
	 * Buttons turn the opposite way to the device: 0→360, 90→270, 180→180, 270→90; any other angle
	 * leaves rotateAngle at 0.
	 */
	@Override
	protected void rotate(int srcAngle, int dstAngle, int time) {
		int rotateAngle = 0;
		switch (dstAngle) {
		case 0:
			rotateAngle = 360;
			break;
		case 90:
			rotateAngle = 270;
			break;
		case 180:
			rotateAngle = 180;
			break;
		case 270:
			rotateAngle = 90;
			break;
		}
		super.rotate(srcAngle, dstAngle, time);
		if (btnCamera != null) {
			btnCamera.setDegree(rotateAngle);
		}
		if (btnTouch != null) {
			btnTouch.setDegree(rotateAngle);
		}
		if (btnFlash != null) {
			btnFlash.setDegree(rotateAngle);
		}
		if (btnTime != null) {
			btnTime.setDegree(rotateAngle);
		}
		if (butnVideo != null) {
			butnVideo.setDegree(rotateAngle);
		}
		if (powerPopup != null) {
			powerPopup.rotate(srcAngle, dstAngle, rotateAngle, 100);
		}
		if (btnMore != null) {
			btnMore.setDegree(rotateAngle);
		}


		// Cells are redrawn because the seasons thumbnail in getView depends on rotateAngle.
		galleryAdapter.notifyDataSetChanged();
	}

	/**
	 * 恢复状态
	 */
	protected void restoreState() {

		// Re-applies the stored filter without showing its name hint and brings the strip, grid,
		// level view and zoom bar back in line with the saved state.
		effect_id = SharedPrefsUtil.getInt("effect_type_id", 0);
		setEffect(effect_id, false, false, 0);

		/* 底层选择界面设置 */
		activity.showGridView(View.VISIBLE);
		activity.showLevelView(View.VISIBLE);

		/* 变焦状态更新 */
		if ( canZoom()) {
			// Camera zoom is mapped onto the bar: current 15 of max 30 on a bar of 100 gives 50; a
			// max below 1 is raised to 1 so the division cannot be by zero.
			int currentZoom = mCameraCapture.getCurrentZoom();
			int maxZoom = mCameraCapture.getMaxZoom();
			maxZoom = maxZoom < 1 ? 1 : maxZoom;
			int value = zoombar.getMax() * currentZoom / maxZoom;
			zoombar.setProgress(Math.round(value));
		}

		surfaceView = activity.getSurfaceView();
		SharedPrefsUtil.getInt("time_smile_steady", -1);

		/* 条目位置定位 */
		item_selected = EffectHelper.findEffectIndex(effect_id, isReverse);
		// Selection and visible window are recomputed before the redraw so the highlighted cell
		// and loaded thumbnails match the restored filter.
		gv_effect.setSelection(item_selected);
		updateGalleryState();

		if (hsv_effect != null) {
			measureGallery(hsv_effect.getScrollX());
		}
		galleryAdapter.notifyDataSetChanged();

	}

	/**
	 * 对焦
	 * 
	 * @param px
	 * @param py
	 * @param focusView
	 */
	protected void doAutoFocus(float px, float py, boolean focusView) {

		// The point is recorded even when autofocus is unavailable, so the focus key and later
		// refocusing use the last tap.
		focusPosX = px;
		focusPosY = py;
		if (canAutoFocus()) {

			showFocusView(focusView ? View.VISIBLE : View.GONE, px, py);

			// A new focus is started only when none is in progress; the ring is still moved to the
			// new point.
			if (mCameraCapture != null && !mCameraCapture.isFocusing()) {
				setFocusPosition((int) px, (int) py);
				mCameraCapture.autoFocus(true);
			}

			mCurMoveFlag = 0;
		}
	}

	/**
	 * 对焦(不显示对焦圈)
	 * 
	 * @param px
	 * @param py
	 */
	public void doFocusWithoutView(float px, float py) {

		// Unlike doAutoFocus this does not check for a focus already in progress and shows no
		// ring.
		focusPosX = px;
		focusPosY = py;
		if (canAutoFocus()) {
			setFocusPosition((int) px, (int) py);
			if (mCameraCapture != null) {
				mCameraCapture.autoFocus(true);
			}
		}
	}

	/**
	 * 测光开始
	 * 
	 * @param px
	 * @param py
	 * @param meterView
	 */
	public void doAutoMeter(float px, float py, boolean meterView) {

		// Metering runs only when canAutoMeter allows it, which means the back camera and the
		// camera_meter_flag preference.
		meterPosX = px;
		meterPosY = py;
		if (canAutoMeter()) {
			showMeterView(meterView ? View.VISIBLE : View.GONE, px, py);
			setMeterPosition((int) px, (int) py);
		}
	}

	/**
	 * 显示对焦视图
	 * 
	 * @param visible
	 * @param posX
	 * @param posY
	 */
	private void showFocusView(int visible, float posX, float posY) {
		// The activity takes offsets from this layout's centre: with a 1080×1440 layout a tap at
		// (540, 720) becomes (0, 0).
		int x = (int) (posX - width * 0.5f);
		int y = (int) (posY - height * 0.5f);

		activity.showFocusView(visible, visible == View.VISIBLE, x, y);
	}

	/**
	 * 显示测光视图
	 * 
	 * @param visible
	 * @param posX
	 * @param posY
	 */
	private void showMeterView(int visible, float posX, float posY) {
		int x = (int) (posX - width * 0.5f);
		int y = (int) (posY - height * 0.5f);

		activity.showMeterView(visible, visible == View.VISIBLE, x, y);
	}

	/**
	 * These overloads animate the marker exactly when it is being made visible.
	 */
	protected void showMeterView(int visible) {
		activity.showMeterView(visible, visible == View.VISIBLE);
	}

	protected void showFocusView(int visible) {
		activity.showFocusView(visible, visible == View.VISIBLE);
	}

	/**
	 * 显示测光视图
	 * 
	 * @param visible
	 * @param withAnim
	 */
	protected void showMeterView(int visible, boolean withAnim) {

		activity.showMeterView(visible, withAnim);
	}

	/**
	 * 显示对焦视图
	 * 
	 * @param visible
	 * @param withAnim
	 */
	protected void showFocusView(int visible, boolean withAnim) {

		activity.showFocusView(visible, withAnim);
	}

	/**
	 * 判断是否在对焦范围内
	 * 
	 * @param px
	 * @param py
	 * @return
	 */
	protected boolean isInFocusArea(int px, int py) {
		return activity.isInFocusArea(px, py);
	}

	/**
	 * 判断是否在测光范围内
	 * 
	 * @param px
	 * @param py
	 * @return
	 */
	protected boolean isInMeterArea(int px, int py) {
		// With metering off no point counts as inside the metering area.
		return canAutoMeter() ? activity.isInMeterArea(px, py) : false;
	}

	/**
	 * 移动对焦视图到指定坐标
	 * 
	 * @param px
	 * @param py
	 */
	protected void moveFocusView(int px, int py) {

		activity.moveFocusView(px, py);
	}

	/**
	 * 移动测光视图到指定坐标
	 * 
	 * @param px
	 * @param py
	 */
	protected void moveMeterView(int px, int py) {

		activity.moveMeterView(px, py);
	}

	/**
	 * 对焦视图是否显示
	 * 
	 * @return
	 */
	protected boolean isFocusViewShowing() {
		return activity.isFocusViewShowing();
	}

	/**
	 * 测光视图是否显示
	 * 
	 * @return
	 */
	protected boolean isMeterViewShowing() {

		// With metering off this reports true, so the "both markers showing" test in onTouch
		// depends on the focus marker alone.
		return canAutoMeter() ? activity.isMeterViewShowing() : true;
	}

	/**
	 * stopCapture runs before the switch so an override can stop its work first.
	 */
	public void switchCamera(boolean front) {
		stopCapture();
		activity.switchCamera(front, false);
	}

	/**
	 * Ids above 4296 get their hint from the string findDownloadName returns; the rest use a
	 * string resource, and id 0 shows no hint.
	 */
	protected void showEffect(int id, boolean typechanged) {
		if (typechanged) {
			galleryAdapter.resetGallery();
		}
		if (id > 4296) {
			String name = EffectHelper.findDownloadName(id);
			mFilterSwitchControl.postDelayedRunnable(name);
		} else {
			int name_id = EffectHelper.findEffectNameId(id);
			if (id != 0) {
				mFilterSwitchControl.postDelayedRunnable(name_id);
			}
		}

	}

	/**
	 * 刷当前效果
	 */
	protected void changeFavoriteGallery() {
		// Rebuilds the adapter's cells for the group now stored in effect_group_id.
		galleryAdapter.resetGallery();

	}

	/**
	 * 设置效果
	 * 
	 * @param id
	 * @param showEffect
	 * @param isFlip
	 * @param leftright
	 */
	protected void setEffect(int id, boolean showEffect, boolean isFlip,
			int leftright) {
		// Capture modes 1 and 5 use a filter without saving it as the stored filter; every mode
		// hands the id to the camera.
		int effectModel = SharedPrefsUtil.getInt("capture_mode", 0);

		// 更新底层效果状态
		if (effectModel != 1 && effectModel != 5) {
			SharedPrefsUtil.saveInt("effect_type_id", id);
		}

		// 设置效果
		mCameraCapture.setEffectID(id);

		// 更新条目状态
		if (getModel() != 10) {
			// Model code 10 leaves the strip and group label alone; otherwise the selection,
			// visible window and group name follow the new filter.
			item_selected = EffectHelper.findEffectIndex(id,isReverse);
			gv_effect.setSelection(item_selected);
			if (hsv_effect != null) {
				measureGallery(hsv_effect.getScrollX());
			}
			galleryAdapter.notifyDataSetChanged();
			// Types below 12000 take their label from EffectHelper's resource map; higher types
			// are database packages whose id is the type minus 12000.
			if (EffectHelper.getCurType() < 12000) {
				int resID = EffectHelper.mEffectType2Name.get(EffectHelper
						.getCurType());
				if (resID != 0) {
					tv_cur_effectgroup_name.setText(resID);
				}
			} else {
				tv_cur_effectgroup_name.setText(DataBaseManager.getInstance()
						.getpackagedetailtitle(
								EffectHelper.getCurType() - 12000));
			}
		}
		// 显示当前效果的提示(文字/转轮)
		if (showEffect) {
			// Swipes pass isFlip with the swipe direction to the switch control's second runnable,
			// other changes use the plain hint.
			if (id > 4296) {
				String name = EffectHelper.findDownloadName(id);
				if (id != 0) {
					if (isFlip) {
						mFilterSwitchControl.postDelayedRunnable2(name,
								leftright);
					} else {
						mFilterSwitchControl.postDelayedRunnable(name);
					}
				}
			} else {
				int name_id = EffectHelper.findEffectNameId(id);

				if (id != 0) {
					if (isFlip) {
						mFilterSwitchControl.postDelayedRunnable2(name_id,
								leftright);
					} else {
						mFilterSwitchControl.postDelayedRunnable(name_id);
					}
				}
			}
		}
	}

    /**
     * Control-bar clicks; ignored once destroy has run because the fields used here may already be
     * null.
     */
    @Override
    public void onClick(int click_id, View view, CameraControlBar cameraControlBar) {
        if (!destroyed) {
		// Current overlay screen, if any; each case either reuses it when it already has the
		// wanted type or builds a new one before switching to it.
		AbstractScreenLayout secondLayout = layoutControl.getScreenLayout();
		switch (click_id) {
		case 1: // 模式
			if (!(secondLayout instanceof ModelFullSelectLayout)) {
				secondLayout = new ModelFullSelectLayout(activity, attachView,
						view, R.layout.capture_full_model_layout, this);
			}

			// The "new" badge on the mode button is cleared the first time the mode list is
			// opened.
			if (SharedPrefsUtil.getBoolean("is_new_model", true)) {
				SharedPrefsUtil.saveBoolean("is_new_model", false);
				cameraControlBar.setModelNotice(false);
			}
			if (slding_drawer_effect != null && slding_drawer_effect.isOpened()) {
				slding_drawer_effect.close();
			}
			showFocusView(View.GONE);
			showMeterView(View.GONE);
			layoutControl.switchOnScreenLayout(secondLayout);

			break;
		case 2: // 滤镜
			if (!(secondLayout instanceof EffectListShowLayout)) {
				secondLayout = new EffectListShowLayout(activity, attachView,
						view, R.layout.capture_effect_list_layout, this);
				// The clicked view's Boolean tag, when present, tells the filter list it was
				// opened from the "more" entry.
				Boolean isMore = false;
				if (view.getTag() != null) {
					isMore = (Boolean) view.getTag();
				}
				((EffectListShowLayout) secondLayout).setFromMore(isMore);
				((EffectListShowLayout) secondLayout).setViewAllSelectPos();
			}

			if (slding_drawer_effect != null && slding_drawer_effect.isOpened()) {
				slding_drawer_effect.close();
			}
			showFocusView(View.GONE);
			showMeterView(View.GONE);
			layoutControl.switchOnScreenLayout(secondLayout);
			break;
		case 3: // 多重滤镜
			// Outside the two list screens this button acts as a shutter; inside them the current
			// screen is passed back to switchOnScreenLayout, the same call dismissAbstractLayout
			// uses to close it.
			if (!(secondLayout instanceof EffectListShowLayout)
					&& !(secondLayout instanceof MultiGridListShowLayout)) {
				doCapture();
			} else {
				layoutControl.switchOnScreenLayout(secondLayout);
			}
			break;

		case 5: // 打开图库
			// The gallery stays closed while a multi-grid capture still holds images.
			if ((layoutControl.getModelLayout() instanceof MultiGridCaptureModel)
					&& ((MultiGridCaptureModel) layoutControl.getModelLayout())
							.getLastImgListSize() > 0) {
				break;
			}

			AnalyticsUtil.logAnalyticsGroupEvent("Capture","check");
			layoutControl.switchOnScreenLayout(secondLayout);
			// Any open gallery is finished first so only one gallery activity is on the stack.
			ActivityHelp.finishActivity(NewGalleryActivity.class);
			Intent intent = new Intent(activity, NewGalleryActivity.class);
			intent.putExtra("comeMode", "Capture");
			activity.startActivity(intent);
			AnalyticsUtil.logSwtichViewEvent("GalleryActivity","CaptureActivity");

			break;
		// Direct capture path: the photo is taken synchronously and registered here rather than
		// through onCaptureResult.
		case 6:// 拍照
			mHandler.sendEmptyMessage(SNAP_CAP_START);
			// Devices that cannot run the effect pipeline save the photo without a filter.
			if (com.utils.Utils.notSupportVideoEffect()) {
				photoParam.effect_id = 0;
			} else {

				photoParam.effect_id = effect_id;
			}
			photoParam.type = 0;

			isCapturePhoto = false;
			boolean liveEffect = SharedPrefsUtil.getBoolean("live_effect", true);
			ImageItem item = null;
			if (liveEffect) { // 实时效果
				item = mCameraCapture.capturePhotoGL(photoParam, false, false);
			} else {
				item = mCameraCapture.capturePhoto(photoParam, false);
			}
			// The file name is the part after the last separator, so "/a/b/IMG_1.jpg" gives
			// "IMG_1.jpg".
			String distFilePath = item != null ? item.getImg_last() : null;
			if (item != null && distFilePath != null) {
				int path_i = distFilePath.lastIndexOf(File.separator);
				String name = distFilePath.substring(path_i + 1);
				// The file is recorded in the app database, thumbnail cache and system media
				// store; the saved-file count grows only when the database insert reports success.
				boolean has_save = DataBaseManager.getInstance().insert(
						distFilePath, name,
						new File(distFilePath).lastModified(), "", 0, null);
				ThumbnailManager.saveOrUpdateThumbnail(distFilePath);
				SystemDataBase.replace(activity, distFilePath);
				if (has_save) {
					MediaFile.saveFileCount();
				}

			}
			// saveExif returns at once for a null item, so a failed capture writes nothing.
			saveExif(item, activity.getApplicationContext());
			mHandler.sendEmptyMessageDelayed(SNAP_CAP_END, 300);
			break;

		default:
			break;
		}
		// Every control-bar click clears the highlighted top control and brings the zoom bar back
		// if zoom is allowed.
		switchControl(null);
        }
	}

	/**
	 * 显示"模式"按钮动画
	 */
	public void showModelAnimation() {
		// Delegates to the control bar.
		mCameraControlBar.showButtonModelAnimation();
	}

	/**
	 * 分析统计
	 */
	protected void addAnalytics() {
		// Logs one analytics event per capture setting just before each shot; capture modes not
		// listed below log an empty type.
		String type = "";
		switch (SharedPrefsUtil.getInt("capture_mode", 0)) {
		case 0:

			type = "capture";
			if ("1:1".equals(SharedPrefsUtil.getString(
					"effect_scale_size", "1:1"))) {
				AnalyticsUtil.logAnalyticsGroupEvent("Ratio","1v1");
			} else {
				AnalyticsUtil.logAnalyticsGroupEvent("Ratio","4v3");
			}
			break;

		case 1:

			type = "capture(pan)";
			break;
		case 2:

			type = "capture(color)";
			break;
		case 5:
			type = "capture(depth)";
			break;
		case 7:
			type = "capture(smile)";
			break;
		case 9:
		case 16:
			type = "capture(fix)";
			int typeFragment = SharedPrefsUtil.getInt("fragment_type", 1);
			switch (typeFragment) {
			case 1:
				AnalyticsUtil.logAnalyticsGroupEvent("Fix","front_back");
				break;
			case 2:
				AnalyticsUtil.logAnalyticsGroupEvent("Fix","head_body_foot");
				break;
			case 3:
				AnalyticsUtil.logAnalyticsGroupEvent("Fix","where_who");
				break;

			default:
				break;
			}

			break;
		}
		// The mode event is sent after the switch, so aspect and fix sub-events go out before it.
		AnalyticsUtil.logAnalyticsGroupEvent("CaptureMode", type);

		if (SharedPrefsUtil.getBoolean("water_mark", false)) {
			AnalyticsUtil.logAnalyticsGroupEvent("WaterMark","open");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("WaterMark","closed");
		}

		if (SharedPrefsUtil.getBoolean("preview", true)) {
			AnalyticsUtil.logAnalyticsGroupEvent("AutoReview","open");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("AutoReview","closed");
		}

		if (SharedPrefsUtil.getBoolean("save_high_resolution", true)) {
			AnalyticsUtil.logAnalyticsGroupEvent("MaxResuloution","open");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("MaxResuloution","closed");
		}

		if (SharedPrefsUtil.getBoolean("sound", false)) {
			AnalyticsUtil.logAnalyticsGroupEvent("Sound","open");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("Sound","closed");
		}

		if (SharedPrefsUtil.getBoolean("camera_meter_flag", false)) {
			AnalyticsUtil.logAnalyticsGroupEvent("RealMetering","open");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("RealMetering","closed");
		}

		if (SharedPrefsUtil.getBoolean("time_stamp", false)) {
			AnalyticsUtil.logAnalyticsGroupEvent("Date","open");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("Date","closed");
		}
		if (SharedPrefsUtil.getBoolean("save_original_photo", false)) {
			AnalyticsUtil.logAnalyticsGroupEvent("OriginalPhoto","open");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("OriginalPhoto","closed");
		}

		if (SharedPrefsUtil.getBoolean("save_photo_location", false)) {
			AnalyticsUtil.logAnalyticsGroupEvent("GPS","open");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("GPS","closed");
		}
		if (SharedPrefsUtil.getBoolean("extenrnal_sdcard", false)) {
			AnalyticsUtil.logAnalyticsGroupEvent("Path","phone");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("Path","sdcard");
		}

		if (Camera.hasFront()) {
			AnalyticsUtil.logAnalyticsGroupEvent("Camera","front");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("Camera","back");
		}

		// Without a camera the flash mode stays null and is reported as "light", as any unknown
		// mode is.
		String flashMode = null;
		if (mCameraCapture != null) {
			flashMode = mCameraCapture.getParameters().getFlashMode();
		}
		if ("off".equals(flashMode)) {
			AnalyticsUtil.logAnalyticsGroupEvent("Flash","closed");
		} else if ("auto".equals(flashMode)) {
			AnalyticsUtil.logAnalyticsGroupEvent("Flash","auto");
		} else if ("on".equals(flashMode)) {
			AnalyticsUtil.logAnalyticsGroupEvent("Flash","open");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("Flash","light");
		}

		// Countdown lengths not listed here send no Time event.
		switch (SharedPrefsUtil.getInt("CameraTimgLength", -1)) {
		case -1:
			AnalyticsUtil.logAnalyticsGroupEvent("Time","closed");
			break;
		case 1:
			AnalyticsUtil.logAnalyticsGroupEvent("Time","1");
			break;
		case 2:
			AnalyticsUtil.logAnalyticsGroupEvent("Time","2");
			break;
		case 3:
			AnalyticsUtil.logAnalyticsGroupEvent("Time","3");
			break;
		case 5:
			AnalyticsUtil.logAnalyticsGroupEvent("Time","5");
			break;
		case 10:
			AnalyticsUtil.logAnalyticsGroupEvent("Time","10");
			break;
		}

		// Touch is reported open only for time_smile_steady 3, while Stabilizer follows
		// camera_level_touch.
		if (SharedPrefsUtil.getInt("time_smile_steady", -1) == 3) {
			AnalyticsUtil.logAnalyticsGroupEvent("Touch","open");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("Touch","closed");
		}
		if(SharedPrefsUtil.getInt("camera_level_touch", 0) == 0){
			AnalyticsUtil.logAnalyticsGroupEvent("Stabilizer","closed");
		}else{
			AnalyticsUtil.logAnalyticsGroupEvent("Stabilizer","open");
		}

		switch (SharedPrefsUtil.getInt("grid", 0)) {
		case 0:
			AnalyticsUtil.logAnalyticsGroupEvent("Grid","closed");
			break;
		case 1:
			AnalyticsUtil.logAnalyticsGroupEvent("Grid","g1");
			break;
		case 2:
			AnalyticsUtil.logAnalyticsGroupEvent("Grid","g2");
			break;
		}

		if (SharedPrefsUtil.getInt("camera_level_switch", 0) == 0) {
			AnalyticsUtil.logAnalyticsGroupEvent("Level","closed");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("Level","open");
		}
	}

	/**
	 * 界面视图点击事件
	 * 
	 * @param px
	 * @param py
	 * @param focusView
	 */
	protected void onSurfaceClick(float px, float py, boolean focusView) {

		// One tap drives both focus and metering at the same point, then both markers are hidden
		// after TIME_FOR_ZOOM_DISAPPEAR.
		doAutoFocus(px, py, focusView);
		doAutoMeter(px, py, focusView);
		switchControl(null);
		if (canAutoFocus() || canAutoMeter()) {
			mMovingFocusHanlder.removeCallbacks(mCaptureResultRemoveingRunnable);
			mMovingFocusHanlder.postDelayed(mCaptureResultRemoveingRunnable,
					TIME_FOR_ZOOM_DISAPPEAR);
		}
	}

	/**
	 * 自动对焦
	 * 
	 * @return
	 */
	protected boolean canAutoFocus() {
		// Without a camera object autofocus counts as available.
		return mCameraCapture != null ? mCameraCapture.isAutoFocusAvaliable() : true;
	}

	/**
	 * 可否自动测光
	 * 
	 * @return
	 */
	protected boolean canAutoMeter() {
		// Metering needs a back camera and the camera_meter_flag preference, which defaults to
		// off.
		return (mCameraCapture != null && !mCameraCapture.isFront()) ?
				SharedPrefsUtil.getBoolean("camera_meter_flag", false) : false;
	}

	/**
	 * Without an activity there is no card check and capture is refused.
	 */
	protected boolean checkSDCard() {
		return activity != null ? activity.checkSDCard() : false;
	}

	/**
	 * 拍照
	 */
	protected void doCapture() {
		// Closes any overlay screen first, then shoots only while the preview runs and the card
		// check passes.
		dismissAbstractLayout();
		if (mCameraCapture.isPreview() && checkSDCard()) {
			// -1 shoots now, 2 toggles the countdown, 3 toggles shake-to-shoot, and any other
			// value also shoots now.
			int key = SharedPrefsUtil.getInt("time_smile_steady", -1);
			switch (key) {

			case -1:
				// When the camera is not ready a focus is started; if autoFocus returns false no
				// focus will report back, so the shot is taken at once, otherwise the focus result
				// in onCaptureResult triggers it.
				if (mCameraCapture.isReadyToCapture()) {
					// 对焦成功可以拍照
					takePhoto();
				} else {
					if (!mCameraCapture.autoFocus(false)) {
						takePhoto();
					}
				}
				break;
			case 2:

				// A second press while counting cancels the countdown and restores the static
				// timer texts.
				if (!mIsTiming) {// 显示定时
					maxCountDownNum = SharedPrefsUtil.getInt(
							"CameraTimgLength", 2);
					autoCountDownNum = maxCountDownNum;
					mHandler.sendEmptyMessage(KMessageTime);
					mIsTiming = true;
					startCaptureAnimation();
					setTips(R.string.share_empty);

					textTimeDynamic.setVisibility(View.VISIBLE);
					textTimeStatic.setVisibility(View.GONE);
					textTimeTips.setVisibility(View.GONE);
				} else {// 关闭定时
					cancleTimeCapture();
					setTips(R.string.share_empty);
					stopCaptureAnimation();
					textTimeStatic.setVisibility(View.VISIBLE);
					textTimeTips.setVisibility(View.VISIBLE);
					textTimeDynamic.clearAnimation();
					textTimeDynamic.setVisibility(View.GONE);
				}
				break;

			// The first press arms shake-to-shoot and hides the chrome; the second disarms it and
			// shows the shake tip again.
			case 3:// 启动摇一摇拍照
				if (!isOnSteady) {
					isOnSteady = true;
					startCaptureAnimation();
					setTips(R.string.share_empty);
				} else {
					isOnSteady = false;
					stopCaptureAnimation();
					String steady = activity
							.getString(R.string.capture_model_steady_poen);
					setTips(steady);

				}
				break;
			default:
				takePhoto();
				break;
			}
		}
	}

	/**
	 * 对象操作
	 * 
	 * @param enable
	 */
	protected void enableAllFunction(boolean enable) {
		// Single switch for every shooting control; it is turned off before a capture starts and
		// on again when onCaptureResult reports the result.
		updateOnScreenBtn(enable);
		if (mCameraControlBar != null) {
			mCameraControlBar.enableAll(enable);
		}

		// Also blocks surface taps so focus cannot start during a capture.
		activity.setSurfaceClickable(enable);

		if (enable && timeControl != null) {
			timeControl.initView();
		}

		// The touch overlay is hidden while controls are off and shown again by the usual rule
		// afterwards.
		if (enable) {
			showTouch();
		} else {
			touchFl.setVisibility(View.GONE);
		}
	}

	/**
	 * Passing the current overlay back to switchOnScreenLayout is how this class closes it.
	 */
	protected void dismissAbstractLayout() {
		if (layoutControl != null) {
			AbstractScreenLayout screenLayout = layoutControl.getScreenLayout();
			if (screenLayout != null) {
				layoutControl.switchOnScreenLayout(screenLayout);
			}
		}
	}

	/**
	 * 静音
	 * 
	 * @param flag
	 */
	protected void muteVolume(boolean flag) {
		// Both calls do nothing after destroy has nulled soundManager.
		if (soundManager != null) {
			soundManager.muteVolume(flag);
		}
	}

	/**
	 * 恢复声音
	 */
	protected void recoverVolume() {
		if (soundManager != null) {
			soundManager.recoverVolume();
		}
	}

	/**
	 * 拍照
	 */
	protected void takePhoto() {
		// Asynchronous shutter; the result arrives later through onCaptureResult, and nothing
		// happens unless the preview runs and the camera says a picture can be taken.
		if (mCameraCapture != null && mCameraCapture.isPreview()
				&& mCameraCapture.isSafeTakePicture()) {

			mHandler.sendEmptyMessage(SNAP_CAP_START);
			addAnalytics();
			showFocusView(View.GONE);
			showMeterView(View.GONE);
			hideZoomBar(false);
			// Reads the stored filter rather than the effect_id field, so the photo uses whatever
			// setEffect last saved.
			int effect_id = SharedPrefsUtil.getInt("effect_type_id", 0);
			// The "sound" preference mutes the shutter; recoverVolume undoes it when
			// onCaptureResult reports start or end.
			muteVolume(SharedPrefsUtil.getBoolean("sound", false));
			photoParam.effect_id = effect_id;
			photoParam.type = 0;
			isCapturePhoto = false;

			boolean liveEffect = SharedPrefsUtil.getBoolean("live_effect", true);
			// The GL capture is used only when live effects are on and IsUsingCollageSnapOneshot
			// matches this device and filter; everything else goes through takePhoto.
			if (liveEffect && IsUsingCollageSnapOneshot(effect_id)) {
				// 实时效果
				mCameraCapture.capturePhotoGL(photoParam, false, true);
			} else {

				mCameraCapture.takePhoto(photoParam);
			}
			mHandler.sendEmptyMessageDelayed(SNAP_CAP_END, 100);
		}
	}

	/**
	 * Empty here; it is called before a camera switch, on dismiss, at the end of a countdown and
	 * after a failed capture, so an override can stop its own work at those points.
	 */
	protected void stopCapture() {
	}

	/**
	 * Returns true for the four codes handled here (-1, 0, 1 and 3) and false for any other.
	 */
	@Override
	public boolean onCaptureResult(CameraCapture.CaptureMessage message,
			CameraCapture camera) {
		boolean ok = false;
		boolean capture = false;
		switch (message.what) {

		case -1:// 拍照失败
			enableAllFunction(true);
			stopCapture();
			activity.dismissProcessingDialog();
			showFocusView(View.GONE);
			ok = true;
			break;
		case 0:// 开始拍照
			time = System.currentTimeMillis();
			showFocusView(View.GONE);
			// arg1 == 1 marks a long capture: controls stay disabled behind the processing dialog
			// until the end message arrives.
			if (message.arg1 == 1) {// 需要长时间拍照
				activity.showProcessingDialog();
				enableAllFunction(false);
			} else {
				activity.dismissProcessingDialog();
				enableAllFunction(true);
				recoverVolume();
			}
			ok = true;
			break;
		case 1:// 拍照结束
			activity.dismissProcessingDialog();
			int touch = SharedPrefsUtil.getInt("camera_level_touch", 0);
			if (touch != 0) {
				showZoomBar(true);
			}
			enableAllFunction(true);
			initAssitStatus();
			// Only an ImageItem payload is passed on to doAfterSave.
			if (message.obj instanceof ImageItem) {
				ImageItem item = (ImageItem) message.obj;
				doAfterSave(item);
			}
			recoverVolume();
			ok = true;
			break;
		case 3:// 自动对焦
			Log.v(TAG, "AutoFocus = " + message.arg1);
			// arg2 == 0 after a focus means a photo should follow; otherwise the controls are
			// simply re-enabled.
			if (message.arg2 == 0) {
				capture = true;
			}
			// Markers still showing get a fresh 2000 ms hide timer.
			if (isFocusViewShowing() || isMeterViewShowing()) {
				mMovingFocusHanlder.removeCallbacks(mCaptureResultRemoveingRunnable);
				mMovingFocusHanlder.postDelayed(mCaptureResultRemoveingRunnable,
						TIME_FOR_DISAPPEAR);
			}
			attachView.invalidate(); // 刷新数据
			if (capture) {
				takePhoto();
			} else {
				enableAllFunction(true);
			}
			ok = true;
			break;
		}
		return ok;
	}

	/**
	 * Two passes over the saved file: ExifHelper writes the Flash tag, then ExifDriver writes a
	 * user comment naming the filter and the result replaces the original file.
	 */
	public static void saveExif(ImageItem item, Context context) {
		if (item != null) {

			ExifHelper helper = ExifHelper.createInstance(item.getImg_last());
			String flash = SharedPrefsUtil.getString("CameraFlash", "off");
			// Flash preference to EXIF value: off→0, on→1, auto→2, torch→3; any other string stays
			// 0.
			int flashModel = 0;
			if ("off".equals(flash)) {
				flashModel = 0;
			} else if ("auto".equals(flash)) {
				flashModel = 2;
			} else if ("on".equals(flash)) {
				flashModel = 1;
			} else if ("torch".equals(flash)) {
				flashModel = 3;
			}

			helper.setAttribute("Flash", flashModel);

			helper.saveAttributes();

			// Without an EffectItem for the photo's effect id no user comment is written.
			EffectItem effectItem = EffectHelper.findItemById(item.effect_id);
			if (effectItem != null) {
				ExifDriver driver = ExifDriver.getInstance(item.getImg_last());
				if (driver != null) {
					ExifManager manager = new ExifManager(driver, context);
					// A plain photo from a multi-grid capture stores the grid id; other photos
					// store the filter name plus a comma.
					if (item.effect_id == 0 && !"".equals(item.multiGridId)) {
						manager.setUserComment(item.multiGridId);
					} else {
						// Capture modes 1, 2 and 5 leave out the decoration name; other modes
						// append the name of the decoration stored in special_effect_decorate_id.
						int model = SharedPrefsUtil.getInt("capture_mode", 0);
						if (model == 2 || model == 5 || model == 1) {
							manager.setUserComment(effectItem.getChineseName()
									+ ",");
						} else {
							manager.setUserComment(effectItem.getChineseName()
									+ ","
									+ EffectSpecialHelper
											.getDecorateItem(
													SharedPrefsUtil
															.getInt("special_effect_decorate_id",
																	0)).getChineseName());
						}

					}
					// The edited copy goes to a temp file first, then the original is deleted and
					// the copy renamed onto its path.
					String tempPath = MediaFile
							.getTempImageName(MediaFile.KImageFormatJPG);
					driver.save(tempPath);
					new File(item.getImg_last()).delete();
					new File(tempPath).renameTo(new File(item.getImg_last()));
				}
			}
		}
	}

	/**
	 * Returns true only for keys it acted on, leaving the rest to the caller.
	 */
	@Override
	public boolean onKeyEvent(int action, int keyCode, KeyEvent event) {
		boolean result = false;
		if (action == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_CAMERA:
				// The latch makes a held shutter key fire once until ACTION_UP clears it.
				if (!cameraKeyDown) {
					cameraKeyDown = true;
					captureOnkeyDown();
					result = true;
				}
				break;
			// Only while no overlay screen is visible: with volume_as_photo, default true, the key
			// is a shutter, otherwise it zooms by a tenth of the bar's range.
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (!hasLayout()) {
					if (SharedPrefsUtil.getBoolean("volume_as_photo", true)) {
						if (!cameraKeyDown) {
							cameraKeyDown = true;
							captureOnkeyDown();
						}
					} else {
						moveZoomBar(0.1f);
					}
					result = true;
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (!hasLayout()) {
					if (SharedPrefsUtil.getBoolean("volume_as_photo", true)) {
						if (!cameraKeyDown) {
							cameraKeyDown = true;
							captureOnkeyDown();
						}
					} else {
						moveZoomBar(-0.1f);
					}
					result = true;
				}
				break;
			// Zoom keys are passed to the camera with their scan code on both press and release.
			case KeyEvent.KEYCODE_ZOOM_IN:
			case KeyEvent.KEYCODE_ZOOM_OUT:
				if (!hasLayout()) {
					mCameraCapture.zoom(keyCode, event.getScanCode(), action);
					result = true;
				}
				break;
			// The overlay gets first refusal; if it does not consume Back it is closed, and Back
			// is claimed only while an overlay exists.
			case KeyEvent.KEYCODE_BACK:
				AbstractScreenLayout screenLayout = layoutControl
						.getScreenLayout();
				if (screenLayout != null) {
					if (!screenLayout.onBackKeyPressed()) {// 消耗掉back键
						layoutControl.switchOnScreenLayout(screenLayout);
					}
					result = true;
				}
				break;
			// Focus key focuses and meters at the last recorded points, once per press.
			case KeyEvent.KEYCODE_FOCUS:
				if (!focusKeyDown) {
					focusKeyDown = true;
					if (!hasLayout()) {
						doAutoFocus(focusPosX, focusPosY, true);
						doAutoMeter(meterPosX, meterPosY, true);
						result = true;
					}
				}

				break;
			default:
				break;
			}
		} else if (action == KeyEvent.ACTION_UP) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_CAMERA:
				cameraKeyDown = false;
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// The volume latch is cleared only in shutter mode, the only mode that sets it.
				if (SharedPrefsUtil.getBoolean("volume_as_photo", true)) {
					cameraKeyDown = false;
				}
				break;
			case KeyEvent.KEYCODE_FOCUS:
				focusKeyDown = false;
				break;
			case KeyEvent.KEYCODE_ZOOM_IN:
			case KeyEvent.KEYCODE_ZOOM_OUT:
				if (!hasLayout()) {
					mCameraCapture.zoom(keyCode, event.getScanCode(), action);
					result = true;
				}
				break;

			default:
				break;
			}
		}
		return result;
	}

	/**
	 * Closes the popup so the shot is not taken behind it, then clears the highlighted control.
	 */
	private void captureOnkeyDown() {
		if (powerPopup != null) {
			powerPopup.dismiss();
		}
		doCapture();
		switchControl(null);
	}

	/**
	 * Counts only an overlay that is actually visible.
	 */
	private boolean hasLayout() {
		boolean has = false;
		AbstractScreenLayout layout = layoutControl.getScreenLayout();
		if (layout != null && layout.isVisible()) {
			has = true;
		}
		return has;
	}

	/**
	 * Re-reads every stored setting after another screen may have changed them, including the
	 * countdown length (2 when unset).
	 */
	@Override
	public void updateState() {
		super.updateState();
		showTouch();
		restoreState();
		updateRoate();
		maxCountDownNum = SharedPrefsUtil.getInt("CameraTimgLength", 2);
		autoCountDownNum = maxCountDownNum;
	}

	/**
	 * Flash modes and zoom support are re-read because the camera may have changed.
	 */
	private void updateRoate() {
		initFlashSwitcher(); // 更新闪光灯模式
		initZoomBar(); // 更新变焦

		int angle = rotateAngle;
		// Device angle to button angle: a sensor angle of 90 gives (360 − 90) % 360 = 270, 0 gives
		// 0; buttons are rotated only when this changes.
		rotateAngle = (360 - orientationEx.getAngle()) % 360;

		if (rotateAngle != angle) {
			rotate(0, rotateAngle, 0);
		}
	}

	@Override
	public void destroy() {
		// Pending runnables are removed before the fields they use are nulled.
		mMovingFocusHanlder.removeCallbacks(mCaptureResultRemoveingRunnable);
		mMovingFocusHanlder.removeCallbacks(mMovingFocusRunnable);
		mMovingFocusHanlder.removeCallbacks(mTimeForHideZoomRunnabel);
		// The flag stops control-bar clicks from reaching the nulled fields.
		destroyed = true;
		zoombar = null;
		gestureDetector.release();
		gestureDetector = null;
		zoombarLayout = null;
		surfaceView = null;
		if (gv_effect != null) {
			gv_effect.setAdapter(null);
			gv_effect.setOnTouchListener(null);
			gv_effect.setOnItemClickListener(null);
		}
		if (galleryAdapter != null) {
			galleryAdapter.release();
			galleryAdapter = null;
		}
		flashControl = null;
		photoParam = null;
		soundManager = null;
		mCameraCapture = null;
		timeControl = null;
		super.destroy();
	}

	/**
	 * A photo requested by another app goes back to that app; otherwise it is saved or opened in
	 * the review screen, depending on the preview setting.
	 */
	protected void doAfterSave(ImageItem imageItem) {

		if (imageItem != null) {

			// A calling activity is present only when this screen was started for a result.
			ComponentName componentName = activity.getCallingActivity();
			if (componentName != null) { // 启动了调用程序
				imageItem.saveContent();
				// When the caller's class name matches the wxapi entry activity, the image path
				// goes back through Wechat with the original extras.
				boolean WeChat = componentName.getClassName().equals(
						"milero.activity.wxapi.WXEntryActivity");

				if (WeChat) {
					Intent intent = activity.getIntent();
					Wechat.getInstance(activity).responseWeChat(
							imageItem.getImg_last(), intent.getExtras());
					activity.finish();
				} else {
					Intent intent = activity.getIntent();
					// If the caller supplied an "output" Uri the image is copied to that path
					// before the result is returned.
					Uri uri = (Uri) intent.getParcelableExtra("output");
					if (uri != null) { // 指定了输出文件
						String path = ActivityHelp.getFilePath(activity, uri);
						FileHelper.copyFileTo(imageItem.getImg_last(), path);
					}
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			} else {
				// Preview on, the default, hands the item over through a static field to
				// AutoReviewActivity.
				boolean preview = SharedPrefsUtil.getBoolean("preview", true);
				if (!preview) { // 不需要预览
					imageItem.saveContent();

					// 按拍照张数计算VIP等级
					int nVipLevelSaved = SharedPrefsUtil.getInt("viplevel", 1);
					// Each saved photo bumps phototakencount; when the level derived from it
					// differs from the stored one, the new level is saved and a dialog announces
					// it.
					int nNewPhotoTakenCount = SharedPrefsUtil.getInt(
							"phototakencount", 0) + 1;
					SharedPrefsUtil.saveInt("phototakencount",
							nNewPhotoTakenCount);
					int nVipLevelNew = ModelFullSelectLayout
							.GetVIP_Level(nNewPhotoTakenCount);
					if (nVipLevelNew != nVipLevelSaved) {
						SharedPrefsUtil.saveInt("viplevel", nVipLevelNew);
						DialogAlert alert = new DialogAlert(activity,
								R.style.DialogStyle);
						alert.setMessageText(R.string.level_up);
						alert.setPositiveText(R.string.goto_mall_later);
						alert.setNegativeText(R.string.common_ok);
						alert.setCancelable(false);

						alert.setOnDialogListener(new DialogBase.OnDialogListener() {

							@Override
							public void onClick(int result, Dialog dialog) {
								switch (result) {
								// Result 1 opens the mall 100 ms later through KMessageGotoMall;
								// any result dismisses the dialog.
								case 1:

									mHandler.sendEmptyMessageDelayed(
											KMessageGotoMall, 100);
									break;
								}
								dialog.dismiss();
							}
						});
						alert.show();
					}
					// Updates the control bar's gallery thumbnail with the new photo.
					mCameraControlBar.updateGalleryThumbFromCapture(imageItem
							.getImg_last());
					// With location saving on, EXIF is written later in handleMessage once
					// GpsThread reports; otherwise Double.MAX_VALUE is passed for both coordinates
					// and EXIF is written now.
					if (SharedPrefsUtil.getBoolean("save_photo_location", false)) {
						mTempItem = imageItem;
						new GpsThread(activity, imageItem.getImg_last(),
								mHandler).start();
					} else {
						ImageManager.addExif(imageItem.getImg_last(), 0,
								Double.MAX_VALUE, Double.MAX_VALUE);
						saveExif(imageItem, activity.getApplicationContext());
					}

				} else {
					// 预览
					AutoReviewActivity.mImageItemParam = imageItem;
					// Rest of the preview branch: the review activity opens and the item goes to
					// it through the static field set just above.
					Intent intent = new Intent();
					intent.setClass(activity, AutoReviewActivity.class);
					AnalyticsUtil.logSwtichViewEvent("AutoReviewActivity","CaptureActivity");
					activity.startActivity(intent);
					System.gc();
				}
			}
		}

	}

	/**
	 * Enables or disables the top controls together with the zoom bar and timer.
	 */
	protected void updateOnScreenBtn(boolean enable) {
		Log.i(TAG, "updateOnScreenBtn" + (enable ? "true" : "false"));
		if (btnCamera != null)
			btnCamera.setEnabled(enable);
		// Runs after the line above, so a single-camera device keeps the switch button disabled
		// even when enable is true.
		if (mCameraCapture != null && !mCameraCapture.hasMoreThanOneCamera()) {
			btnCamera.setEnabled(false);
		}
		if (flashControl != null) {
			flashControl.setEnabled(enable);
		}
		if (zoombar != null) {
			zoombar.setEnabled(enable);
		}
		if (timeControl != null) {
			timeControl.setEnabled(enable);
		}
		// Panorama, decolor and tilt-shift models keep their touch button state.
		if ((btnTouch != null) && !(this instanceof PanoramaCaptureModel)
				&& !(this instanceof DecolorCaptureModel)
				&& !(this instanceof TiltShiftCaptureModel)) {
			btnTouch.setEnabled(enable);
		}
		btnMore.setEnabled(enable);
	}

	/**
	 * Top control currently highlighted, or null; only one can be selected at a time.
	 */
	private AbstractControl abstractControl;

	public void switchControl(AbstractControl abstractControl) {
		// The old control is deselected before the new one is stored.
		if (abstractControl != this.abstractControl) {
			if (this.abstractControl != null) {
				this.abstractControl.showSelect(false);
			}

			this.abstractControl = abstractControl;
		}

		// While a control is selecting, the zoom bar fades out over 500 ms; otherwise it fades
		// back in. Nothing changes when zoom is not allowed.
		if (canZoom()) {
			if (hasControlSelect()) {
				if (zoombarLayout.getVisibility() != View.GONE) {
					zoombarLayout.setVisibility(View.GONE);
					Animation animation = new AlphaAnimation(1.0F, 0.0F);
					animation.setDuration(500);
					animation.setFillAfter(true);
					zoombarLayout.startAnimation(animation);
				}
			} else {
				if (zoombarLayout.getVisibility() != View.VISIBLE) {
					zoombarLayout.setVisibility(View.VISIBLE);
					Animation animation = new AlphaAnimation(0.0F, 1.0F);
					animation.setDuration(500);
					animation.setFillAfter(true);
					zoombarLayout.startAnimation(animation);
				}
			}
		}
	}

	/**
	 * False when no control is stored.
	 */
	protected boolean hasControlSelect() {
		return (abstractControl != null) && abstractControl.isSelecting();
	}

	/**
	 * Taps on the preview; this never consumes the event.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event, View view) {
		boolean consume = false;
		if (view == surfaceView) {
			// Touch-to-shoot on and model code not 10: value 1 shoots unless the model code is 7;
			// other cases show the zoom bar unless the model code is 0.
			if ((SharedPrefsUtil.getInt("camera_level_touch", 0) != 0)
					&& (getModel() != 10)) {
				if ((SharedPrefsUtil.getInt("camera_level_touch", 0) == 1)
						&& (getModel() != 7)) {
					doCapture();
				} else if (getModel() != 0) {
					showZoomBar(false);
				}
			} else {
				// Gesture y is relative to the surface, so the surface top is added to reach this
				// layout's coordinates.
				float y = event.getY();
				y += surfaceView.getTop();
				onSurfaceClick(event.getX(), y, true);
				mMovingFocusHanlder.removeCallbacks(mMovingFocusRunnable);
				showZoomBar(false);
			}
		}
		return consume;
	}

	/**
	 * Double tap toggles between no filter and the last filter. With filter 5 active, the first
	 * double tap stores 5 in the activity and sets 0; the field still holds 5, so the next double
	 * tap sets 5 again.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent event) {
		if (SharedPrefsUtil.getInt("camera_level_touch", 0) == 0) {
			int effect = SharedPrefsUtil.getInt("effect_type_id", 0);
			if (effect != 0) {
				activity.setPreDoubleTapEffectId(effect_id);
				setEffect(0, false, false, 0);
			} else if (effect_id != 0) {
				setEffect(effect_id, false, false, 0);
			} else {
				effect_id = activity.getPreDoubleTapEffectId();
				setEffect(effect_id, false, false, 0);
			}
		}
		return false;
	}

	/**
	 * Drags the focus or metering marker across the preview; this never consumes the event.
	 */
	@Override
	public boolean onTouch(MotionEvent event, View view) {

		boolean consume = false;
		if (view == surfaceView) {
			switchControl(null);
			if (slding_drawer_effect != null && slding_drawer_effect.isOpened()) {
				slding_drawer_effect.animateClose();
			}

			// Dragging works when touch-to-shoot is off or for model code 10, and only while the
			// markers are showing.
			if ((SharedPrefsUtil.getInt("camera_level_touch", 0) == 0)
					|| (getModel() == 10)) {
				switchControl(null);
				if (isFocusViewShowing() && isMeterViewShowing()) {
					switch (event.getAction()) {
					// Pending hide runnables are removed so the markers stay up during the drag.
					case MotionEvent.ACTION_DOWN:
						Log.d(TAG, "action_down");
						int x = (int) event.getX();
						int y = (int) event.getY() + surfaceView.getTop();
						mMovingFocusHanlder.removeCallbacks(mMovingFocusRunnable);
						mMovingFocusHanlder.removeCallbacks(mCaptureResultRemoveingRunnable);
						// 判断点击的是否在区域内
						if (isInFocusArea(x, y) || isInMeterArea(x, y)) {
							// When both areas contain the point, the metering marker wins because
							// its check runs second.
							if (isInFocusArea(x, y)) {
								mCurMoveFlag = FLAG_MOVE_FOCUS;
							}
							if (isInMeterArea(x, y)) {
								mCurMoveFlag = FLAG_MOVE_METER;
							}
						} else {
							mCurMoveFlag = 0;
						}

						// 判断当前状态
						if ((mCurMoveFlag == FLAG_MOVE_FOCUS || mCurMoveFlag == FLAG_MOVE_METER)) {

							if (mCurMoveFlag == FLAG_MOVE_FOCUS) {
								showFocusView(View.VISIBLE, false);
							} else {
								showMeterView(View.VISIBLE, false);
							}
						} else {
							mCurMoveFlag = 0;
						}

						break;
					// Releasing a marker waits 2000 ms before hiding it and refocusing.
					case MotionEvent.ACTION_UP:
						Log.d(TAG, "action_up");
						if (mCurMoveFlag == FLAG_MOVE_FOCUS
								|| mCurMoveFlag == FLAG_MOVE_METER) {
							mMovingFocusHanlder.postDelayed(mMovingFocusRunnable,
									TIME_FOR_DISAPPEAR);
						} else {
							mMovingFocusHanlder.removeCallbacks(mMovingFocusRunnable);
						}

						break;
					case MotionEvent.ACTION_MOVE:
						Log.d(TAG, "action_move");
						// Metering follows the finger live; the focus marker only moves now and
						// the camera refocuses when mMovingFocusRunnable runs after release.
						if (mCurMoveFlag == FLAG_MOVE_METER) {
							meterPosX = (int) event.getX();
							meterPosY = (int) event.getY() + surfaceView.getTop();
							moveMeterView((int) meterPosX, (int) meterPosY);
							setMeterPosition((int) meterPosX, (int) meterPosY);
						} else if (mCurMoveFlag == FLAG_MOVE_FOCUS) {
							focusPosX = (int) event.getX();
							focusPosY = (int) event.getY() + surfaceView.getTop();
							moveFocusView((int) focusPosX, (int) focusPosY);
						}
						// The focus marker is shown on every move; the metering marker is shown
						// only while metering is allowed.
						showFocusView(View.VISIBLE, false);
						if (canAutoMeter()) {
							showMeterView(View.VISIBLE, false);
						}

						mMovingFocusHanlder.removeCallbacks(mMovingFocusRunnable);
						mMovingFocusHanlder.removeCallbacks(mCaptureResultRemoveingRunnable);
						break;

					}

				} else {
					// With no markers showing, no drag can start.
					mCurMoveFlag = 0;
				}
			}
		}
		return consume;
	}

	/**
	 * Swipes across the preview change the filter; this always reports the fling as handled.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY, View view) {
		// A fling also restarts the 2000 ms marker hide and refocus timer.
		if (canAutoFocus() || canAutoMeter()) {
			mMovingFocusHanlder.removeCallbacks(mMovingFocusRunnable);
			mMovingFocusHanlder.postDelayed(mMovingFocusRunnable, TIME_FOR_DISAPPEAR);
		}

		// During a countdown or shake wait filters cannot be swiped.
		if (EffectCaptureModel.this.isStop) {
			return true;
		}
		// No filter change while a marker is being dragged.
		if (mCurMoveFlag != FLAG_MOVE_FOCUS
				&& mCurMoveFlag != FLAG_MOVE_METER) {
			int FLING_MIN_VELOCITY = ViewConfiguration.getMinimumFlingVelocity();

			// Model code 10 on a device without video-effect support keeps its filter.
			if (view == surfaceView && e2 != null && e1 != null && !(getModel() == 10 && com.utils.Utils.notSupportVideoEffect())) {
				float fx = e2.getX() - e1.getX();
				// A swipe must travel more than 100 px and beat the minimum fling speed; leftward
				// goes to the next filter with direction 1, rightward to the previous one with
				// direction 2.
				if (fx < -100.0f && velocityX < -FLING_MIN_VELOCITY) {
					effect_id = SharedPrefsUtil.getInt("effect_type_id", 0);

					effect_id = EffectHelper.next(effect_id);
					setEffect(effect_id, true, true, 1);
					Log.i("FilterDebug", "right");
				} else if (fx > 100.0f
						&& velocityX > FLING_MIN_VELOCITY) {
					effect_id = SharedPrefsUtil.getInt("effect_type_id", 0);
					effect_id = EffectHelper.previous(effect_id);
					setEffect(effect_id, true, true, 2);
					Log.i("FilterDebug", "left");
				} else {
					Log.i("FilterDebug", "null");
				}
			}
		}
		return true;

	}

	protected void setTips(int resid) {
		text_tips.setText(resid);
	}

	protected void setTips(String tips) {
		text_tips.setText(tips);
	}

	/**
	 * Both positions are converted by getPosXY before they reach the camera.
	 */
	protected void setFocusPosition(int x, int y) {
		if (mCameraCapture != null) {
			int pos[] = getPosXY(x, y);
			mCameraCapture.setFocusPosition(pos[0], pos[1]);
		}
	}

	protected void setMeterPosition(int x, int y) {
		if (mCameraCapture != null) {
			int pos[] = getPosXY(x, y);
			mCameraCapture.setMeterPosition(pos[0], pos[1]);
		}
	}

	/**
	 * Maps a point in this layout to preview coordinates about the centre, turned a quarter turn
	 * so the layout's vertical axis becomes the preview's horizontal one.
	 */
	protected int[] getPosXY(int x, int y) {
		int pos[] = new int[2];
		// Example layout 1080×1440, tap at (1080, 1440): posX = 720, posY = −540.
		int posX = y - this.height / 2;
		int posY = this.width / 2 - x;
		// After the quarter turn the layout's height lines up with the preview width, so the two
		// sizes are swapped.
		int width = this.height;
		int height = this.width;
		Size previewSize = mCameraCapture.getPreviewSize();

		// The scale factor follows the preview side that fits; a 1280×720 preview against the
		// swapped 1440×1080 takes the else branch, turning (720, −540) into (480, −360).
		if (previewSize.width * height < previewSize.height * width) {

			posX = previewSize.width * posX / width;
			posY = previewSize.width * posY / width;
		} else {
			posX = previewSize.height * posX / height;
			posY = previewSize.height * posY / height;
		}
		pos[0] = posX;
		pos[1] = posY;
		return pos;
	}

	protected MyGestureDetector gestureDetector;

	/**
	 * Null when the asset cannot be read.
	 */
	private Bitmap getFrameBitmap(String name) {

		Bitmap bitmap = null;
		try {
			bitmap = BitmapHelper.decodeStream(
					activity.getAssets().open(name), null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Target size is the cell minus its padding, capped at the asset's own size.
	 */
	private Bitmap getCircleBitmap(String name) {

		Bitmap bitmap = null;
		try {
			InputStream is = activity.getAssets().open(name);
			int width = item_width - (item_padding * 2);
			int height = item_height - (item_padding * 2);
			if (width > KItemWidth) {
				width = KItemWidth;
				height = KItemHeight;
			}
			bitmap = BitmapHelper.getCircleBitmap(is, width, height);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Example: cells of 226 + 43 = 269 px, scroll 538 and width 1080 give first 2 and last 1618 /
	 * 269 + 2 = 8, so two extra cells past the edge are loaded; last is capped at the item count.
	 */
	private void measureGallery(int scrollX) {
		int width = hsv_effect.getWidth();
		// Before layout the strip reports width 0, so the layout width is used instead.
		if (width == 0) {
			width = EffectCaptureModel.this.width;
		}

		int first = scrollX / (item_width + item_space);
		int last = (scrollX + width) / (item_width + item_space) + 2;
		if (last > galleryAdapter.getCount()) {
			last = galleryAdapter.getCount();
		}
		// Cells are redrawn only when the window actually moves.
		if (visibleLast != last || visibleFirst != first) {
			visibleLast = last;
			visibleFirst = first;
			galleryAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Model codes 1 and 7 hide every timer and shake view whatever is selected.
	 */
	public void switchTimeSteadyTouch(int selectId) {
		stopCaptureAnimation();
		if (getModel() == 1
				|| getModel() == 7) {
			textTimeStatic.setVisibility(View.GONE);
			textTimeTips.setVisibility(View.GONE);
			steadyGridView.setVisibility(View.GONE);
			setTips(R.string.share_empty);
			return;
		}

		// -1 clears timer and shake, 2 shows the static timer, 3 shows the shake grid and its tip;
		// other values change nothing further.
		switch (selectId) {
		case -1:
			textTimeStatic.setVisibility(View.GONE);
			textTimeTips.setVisibility(View.GONE);
			steadyGridView.setVisibility(View.GONE);
			cancleTimeCapture();
			cancleSteadyCapture();
			stopCaptureAnimation();
			setTips(R.string.share_empty);
			break;
		case 2:
			textTimeStatic.setVisibility(View.VISIBLE);
			textTimeTips.setVisibility(View.VISIBLE);
			steadyGridView.setVisibility(View.GONE);
			cancleSteadyCapture();
			setTips(R.string.share_empty);
			break;
		case 3:
			steadyGridView.setVisibility(View.VISIBLE);
			textTimeStatic.setVisibility(View.GONE);
			textTimeTips.setVisibility(View.GONE);
			String steady = activity
					.getString(R.string.capture_model_steady_poen);
			setTips(steady);
			cancleTimeCapture();
			break;
		}
	}

	/**
	 * Values 1 to 3 show the grid, every other value hides it.
	 */
	public void switchGridView(int selectId) {
		switch (selectId) {
		case 0:
			activity.showGridView(View.GONE);
			break;
		case 1:
		case 2:
		case 3:
			activity.showGridView(View.VISIBLE);
			break;
		default:
			activity.showGridView(View.GONE);
			break;
		}
	}

	@Override
	public void onSensorChanged(float acceleration, boolean direction) {
		/* 使用摇一摇功能 */

		if (steadyGridView != null
				&& steadyGridView.getVisibility() == View.VISIBLE) {
			// Readings are used only while the shake grid is showing and its flag, set in
			// startCaptureAnimation, is on.
			if (steadyGridView.getFlag()) {

				// Readings are handled at most once every 400 ms.
				if (mCurtime == 0
						|| System.currentTimeMillis() - mCurtime >= 400) {
					Log.i("FilterDebug", "onSensorChanged " + acceleration);
					mCurtime = System.currentTimeMillis();
					isSteady = steadyGridView.notifySteadyView(acceleration,
							direction);
					// A shaky reading during the 1000 ms wait cancels that shot through isSucceed.
					if (isSteadyChecking && !isSteady) {
						isSucceed = false;
					}
					// The first steady reading starts one delayed check; further steady readings
					// do not post more.
					if (isSteady && !isSteadyChecking) {
						isSteadyChecking = true;
						mHandler.sendEmptyMessageDelayed(message_steady, 1000);// 拍照缓冲时间1000ms
					}

				}
			}

		}

	}

	/**
	 * Restores the counter and removes pending ticks so a later start counts the full length.
	 */
	public void cancleTimeCapture() {
		autoCountDownNum = maxCountDownNum;
		mHandler.removeMessages(KMessageTime);
		mIsTiming = false;
	}

	/**
	 * Only clears the last steady answer; a check already waiting still runs.
	 */
	public void cancleSteadyCapture() {

		isSteady = false;
	}

	/**
	 * Null and already recycled bitmaps are skipped.
	 */
	private void recycle(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Adapter for the filter strip with one pre-built view per position and thumbnails cached by
	 * effect index and loaded lazily.
	 */
	private class GalleryAdapter extends BaseAdapter {

		/**
		 * Separate view sets serve a ListView parent and a GridView parent.
		 */
		private EffectView[] listChilds; // listControl中显示的View
		private EffectView[] galleryChilds; // gridControl中显示的View控件
		private Bitmap thumbs[];
		private int effect_count = 0;
		private Bitmap bitmap_normal = null; // 普通状态
		private Bitmap bitmap_touch = null; // 选中状态
		private Bitmap bitmap_season = null; // 四季图
		private Bitmap bitmap_new = null;

		/**
		 * 构造方法
		 */
		public GalleryAdapter() {

			// Builds the cells and frames for the stored group.
			resetGallery();
		}

		/**
		 * 重设Gallery
		 */
		public void resetGallery() {
			// Previous frame bitmaps are recycled before new ones are loaded.
			currentGroupId = SharedPrefsUtil.getInt("effect_group_id", 10102);
			BitmapHelper.recycle(bitmap_normal); // 上一次
			BitmapHelper.recycle(bitmap_touch);

			// The plain frame stays null, so unselected cells get no frame bitmap.
			bitmap_normal = null;
			bitmap_touch = getFrameBitmap("effect/effect_touch.png");

			// The "new" badge is decoded only once and kept across resets.
			if (bitmap_new == null) {
				bitmap_new = BitmapFactory.decodeResource(
						activity.getResources(), R.drawable.filter_new);
			}

			// Same rule as updateGalleryState: group 11000 has no extra "more" cell.
			if (currentGroupId == 11000) {
				effect_count = EffectHelper.getEffectCount();
			} else {
				effect_count = EffectHelper.getEffectCount() + 1;
			}

			// The view and thumbnail arrays are rebuilt at the new count.
			listChilds = new EffectView[effect_count];
			galleryChilds = new EffectView[effect_count];

			thumbs = new Bitmap[effect_count];

			for (int i = 0; i < effect_count; i++) {
				listChilds[i] = new EffectView(activity);
				galleryChilds[i] = new EffectView(activity);
				listChilds[i].setGravity(Gravity.BOTTOM);
				galleryChilds[i].setGravity(Gravity.BOTTOM);

				// Labels use the string resource when one exists, otherwise the Chinese name.
				int name_id = EffectHelper.getNameIdByIndex(i);

				if (name_id == 0) {
					String chineseName = EffectHelper.getChineseNameByIndex(i);
					listChilds[i].setText(chineseName);
					galleryChilds[i].setText(chineseName);
				} else {
					listChilds[i].setText(name_id);
					galleryChilds[i].setText(name_id);
				}

				listChilds[i].setTextSize(TypedValue.COMPLEX_UNIT_SP,
						text_size);
				galleryChilds[i].setTextSize(TypedValue.COMPLEX_UNIT_SP,
						text_size);
				listChilds[i].setTextColor(Color.WHITE);
				galleryChilds[i].setTextColor(Color.WHITE);
				listChilds[i].setFrame(bitmap_normal);
				galleryChilds[i].setFrame(bitmap_normal);
			}
		}

		/**
		 * 释放
		 */
		public void release() {
			// Clears every cell, recycles every cached thumbnail and frame, and sets the count to
			// 0.
			for (int i = 0; i < thumbs.length; i++) {
				listChilds[i].clear();
				galleryChilds[i].clear();
				BitmapHelper.recycle(thumbs[i]);
				thumbs[i] = null;
			}
			BitmapHelper.recycle(bitmap_season);
			BitmapHelper.recycle(bitmap_touch);
			BitmapHelper.recycle(bitmap_normal);
			BitmapHelper.recycle(bitmap_new);

			bitmap_normal = null;
			bitmap_touch = null;
			bitmap_season = null;
			effect_count = 0;
		}

		@Override
		public int getCount() {
			return effect_count;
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
		 * convertView is not reused; each position returns its own pre-built view, and a position
		 * past the view array returns convertView unchanged.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < listChilds.length) {
				EffectView view = null;
				// In a list the width and height are swapped, and the visible window covers every
				// position.
				if (parent instanceof ListView) {
					view = listChilds[position];
					view.setLayoutParams(new AbsListView.LayoutParams(
							item_height, item_width));
					visibleFirst = 0;
					visibleLast = getCount();
				} else if (parent instanceof GridView) {
					view = galleryChilds[position];
					view.setLayoutParams(new AbsListView.LayoutParams(
							item_width, item_height));
				}
				view.setImageAngle(0);
				view.setPadding(item_padding, item_padding, item_padding,
						item_padding);

				// Selection and visibility are decided by position, while the item, label and
				// thumbnail come from the possibly reversed index.
				boolean isVisibility = (position >= visibleFirst && position < visibleLast);
				boolean isSelected = (item_selected == position);
				int index = position;
				// In reversed order a position maps to an effect index counted from the end:
				// count-1-position in every group.
				if (isReverse) {
					index = getCount() - 1 - position;
				}
				EffectItem item = EffectHelper.getByIndex(index);
				int effect_id = item.getId();
				// The last index in a non-11000 group is the "more" cell, with its own label and
				// thumbnail.
				if (index == effect_count - 1 && currentGroupId != 11000) {
					view.setText(R.string.effect_more);
				} else {
					if (item.getNameId() == 0) {
						view.setText(item.getChineseName());
					} else {
						view.setText(item.getNameId());
					}
				}
				// Items flagged new get the badge; others clear it, since views are reused across
				// calls.
				if (item.ismIsNew()) {
					view.setNew(bitmap_new);
				} else {
					view.setNew(null);
				}

				// Selected cells get the touch frame and white text, the others grey text.
				view.setFrame(bitmap_normal);
				view.setSelect(isSelected ? bitmap_touch : null);
				view.setTag(effect_id);
				view.setTextColor(isSelected ? Color.WHITE : 0xFFA0A0A0);

				// Cells outside the visible window keep whatever content they had and load
				// nothing.
				if (isVisibility) {

					Bitmap bitmap_i = thumbs[index];
					if (bitmap_i == null) {
						String name;
						if (index == effect_count - 1
								&& currentGroupId != 11000) {
							name = "effect"
									+ File.separator
									+ "more_filter.png";
						} else {
							name = "effect"
									+ File.separator + item.getFileName();
						}

						// A file name containing a separator is decoded as a file path; any other
						// name is read from the app's effect assets.
						if (item.getFileName().contains(File.separator)) {
							bitmap_i = BitmapFactory.decodeFile(item
									.getFileName());
						} else {
							bitmap_i = getFrameBitmap(name);
						}

						thumbs[index] = bitmap_i;
					}

					// Effect 65 shows one of two seasons pictures chosen by rotateAngle
					// (seasons.png at 90 and 270, seasons_v.png at 0 and 180), reloaded on every
					// call.
					if (effect_id == 65) {

						if (rotateAngle != 0 && rotateAngle != 180) {
							bitmap_season = getFrameBitmap("effect/seasons.png");
						} else {
							bitmap_season = getFrameBitmap("effect/seasons_v.png");
						}
						bitmap_i = bitmap_season;
					}
					view.setContent(bitmap_i);
				}
				convertView = view;
			}
			return convertView;
		}
	}

	/**
	 * Strip clicks: normal cells pick a filter, and the last cell either opens the full filter
	 * list or, in group 11000, is a normal filter.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (position < galleryAdapter.getCount() - 1) {

				boolean isNeedChanged = false;
				EffectItem item = EffectHelper.getByIndex(position);
				// Per-item "new" flag stored under the item's id, true when unset; the first click
				// clears it in preferences and in EffectHelper.
				if (SharedPrefsUtil.getBoolean("" + item.getId(), true)) {

					SharedPrefsUtil.saveBoolean("" + item.getId(), false);
					item.setmIsNew(false);
					EffectHelper.getEffectItemById(item.getId()).setmIsNew(
							false);// 通知EffectHelper做修改
					isNeedChanged = true;
				}

				if (item_selected != position) {
					item_selected = position;
					isNeedChanged = true;
				}
				if (isNeedChanged) {
					galleryAdapter.notifyDataSetChanged();
				}

				// The effect id comes from the tag getView set on the cell.
				effect_id = (Integer) view.getTag();
				setEffect(effect_id, true, false, 0);
			} else {

				if (currentGroupId != 11000) {
					if (mCameraControlBar != null) {
						mCameraControlBar.performClickEffect(true);
					}
				} else {
					if (item_selected != position) {
						item_selected = position;
						galleryAdapter.notifyDataSetChanged();
					}

					effect_id = (Integer) view.getTag();
					setEffect(effect_id, true, false, 0);
				}
			}
		}

	}

	/**
	 * Maps bar progress to camera zoom: max zoom 30, bar max 100 and progress 50 give round(1500 /
	 * 100f) = 15; skipped while focusing or when the camera reports no zoom.
	 */
	private class SeekBarChangeListener
			implements
			VerticalSeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(VerticalSeekBar seekBar, int progress,
				boolean fromUser) {
			int maxZoom = mCameraCapture.getMaxZoom();
			if (maxZoom > 0 && !mCameraCapture.isFocusing()) {
				float seekBarMax = seekBar.getMax();
				int value = Math.round(maxZoom * progress / seekBarMax);
				mCameraCapture.setZoom(value);
			}

		}

		@Override
		public void onStartTrackingTouch(VerticalSeekBar seekBar) {
			// Touching the bar cancels the pending hide; showZoomBar then starts a fresh 4000 ms
			// timer unless touch mode keeps the bar up.
			mMovingFocusHanlder.removeCallbacks(mTimeForHideZoomRunnabel);
			showZoomBar(false);
		}

		@Override
		public void onStopTrackingTouch(VerticalSeekBar seekBar) {
			showZoomBar(false);

		}

	}

	/**
	 * isStop blocks filter swipes, the chrome is hidden, and in shake mode the steady grid shows
	 * with its flag on so onSensorChanged starts reacting.
	 */
	public void startCaptureAnimation() {
		isStop = true;

		if (mCameraControlBar != null) {

			mCameraControlBar.startCaptureAnimation();
		}
		if (viewpager != null) {

			viewpager.setVisibility(View.GONE);
		}
		if (slding_drawer_effect != null) {

			slding_drawer_effect.setVisibility(View.GONE);
		}
		if (top_bg != null) {

			top_bg.setVisibility(View.GONE);
		}
		if (touchFl != null) {

			touchFl.setVisibility(View.GONE);
		}
		// The aspect button is touched only in capture_mode 0, the only mode where it shows.
		if (btnScale != null
				&& SharedPrefsUtil.getInt("capture_mode", 0) == 0) {
			btnScale.setVisibility(View.GONE);
		}

		showFocusView(View.GONE);
		// Model codes 1 and 7 never show the steady grid.
		if (getModel() != 1
				&& getModel() != 7) {
			if (SharedPrefsUtil.getInt("time_smile_steady", -1) == 3
					&& steadyGridView != null) {
				steadyGridView.setVisibility(View.VISIBLE);
				steadyGridView.setFlag(true);
			}
		}

	}

	/**
	 * Undoes startCaptureAnimation; the drawer stays hidden for model code 10 and shake mode turns
	 * the grid flag off.
	 */
	public void stopCaptureAnimation() {
		isStop = false;
		if (mCameraControlBar != null) {
			mCameraControlBar.stopCaptureAnimation();
		}
		if (viewpager != null) {

			viewpager.setVisibility(View.VISIBLE);
		}
		if (slding_drawer_effect != null
				&& getModel() != 10) {

			slding_drawer_effect.setVisibility(View.VISIBLE);

		}
		if (top_bg != null) {

			top_bg.setVisibility(View.VISIBLE);
		}
		if (btnScale != null
				&& SharedPrefsUtil.getInt("capture_mode", 0) == 0) {
			btnScale.setVisibility(View.VISIBLE);
		}
		showTouch();

		if (SharedPrefsUtil.getInt("time_smile_steady", -1) == 3
				&& steadyGridView != null) {
			steadyGridView.setFlag(false);
		}

	}

	public ViewGroup getTiltShiftView() {
		return layoutTiltShift;
	}

	public ViewGroup getRootView() {
		return rootView;
	}

	/**
	 * Popup items; each toggle writes its preference and refreshes the popup's own status icons.
	 */
	@Override
	public void onPopupitemClick(View v) {
		switch (v.getId()) {
		case R.id.shake_btn_layout:
		case R.id.shake_btn:
			// Shake toggles time_smile_steady between 3 and -1, and the timer model is refreshed
			// because both share that key.
			int shake = SharedPrefsUtil.getInt("time_smile_steady", -1);
			if (shake == 3) {
				SharedPrefsUtil.saveInt("time_smile_steady", -1);
				switchTimeSteadyTouch(-1);
			} else {
				switchTimeSteadyTouch(3);
				SharedPrefsUtil.saveInt("time_smile_steady", 3);
			}
			if (timeControl != null) {
				timeControl.initModel();
			}
			if (powerPopup != null) {
				powerPopup.initShakeStatus();
			}
			break;

		case R.id.sound_btn_layout:
		case R.id.sound_btn:
			boolean sound = SharedPrefsUtil.getBoolean("sound", false);

			// Turning sound on shows an explanation dialog with only one button; its click comes
			// back to onClick(int, Dialog).
			if (!sound) {
				DialogAlert alert = new DialogAlert(activity,
						R.style.DialogStyle);
				alert.setMessageText(R.string.sound_description);
				alert.getNegativeButton().setVisibility(View.GONE);
				alert.setOnDialogListener(this);
				alert.show();
			}
			SharedPrefsUtil.saveBoolean("sound", !sound);
			if (powerPopup != null) {
				powerPopup.initSoundStatus();
			}
			break;

		case R.id.level_btn_layout:
		case R.id.level_btn:
			// Level toggles between 0 and 1.
			int curLevelState = SharedPrefsUtil.getInt("camera_level_switch", 0);
			if (curLevelState == 0) {
				curLevelState = 1;
			} else {
				curLevelState = 0;
			}
			SharedPrefsUtil.saveInt("camera_level_switch", curLevelState);

			if (powerPopup != null) {
				powerPopup.initLevelStatus();
			}
			activity.showLevelView(View.VISIBLE);
			break;

		case R.id.home_btn_layout:
		case R.id.home_btn:
			if(powerPopup != null)
			{
				powerPopup.dismiss();
			}
			//通过ANA统计
			AnalyticsUtil.logAnalyticsGroupEvent("Capture","homepage");
			// When the second activity is HomeActivity, finishing returns to it; otherwise a new
			// home screen is started.
			if (ActivityHelp.getSencendActivity() instanceof HomeActivity) {
				activity.finish();
			} else {
				Intent intent = new Intent(activity, HomeActivity.class);
				activity.startActivity(intent);
			}
			break;

		case R.id.set_btn_layout:
		case R.id.set_btn:
			if(powerPopup != null)
			{
				powerPopup.dismiss();
			}
			//通过ANA统计
			AnalyticsUtil.logAnalyticsGroupEvent("Capture","setting");
			// Request code 105; the click latch blocks a second launch.
			if (click) {
				activity.startActivityForResult(new Intent(activity, SettingActivity.class), 105);
				click = false;
			}
			break;

		case R.id.feedback_btn_layout:
		case R.id.feedback_btn:
			if(powerPopup != null)
			{
				powerPopup.dismiss();
			}

			//通过ANA统计
			AnalyticsUtil.logAnalyticsGroupEvent("Capture","feedback");
			AnalyticsUtil.logAnalyticsEvent("HomePopularize", null);
			AnalyticsUtil.logAnalyticsGroupEvent("FeedBackAct","feedback(camera)");
			FeedbackManager feedback = FeedbackManager.getInstance(activity);
			feedback.startFeedbackActivity();
			break;

		}

	}

	/**
	 * Tracks whether the popup is open so the more button can toggle it.
	 */
	public boolean isPopupFlag() {
		return popupFlag;
	}

	public void setPopupFlag(boolean popupFlag) {
		this.popupFlag = popupFlag;
	}

	/**
	 * Shows the zoom bar only when zoom is allowed and, unless touch mode is on in model codes 0
	 * or 9, schedules it to hide after 4000 ms.
	 */
	protected void showZoomBar(boolean withAnim) {
		if (canZoom()) {

			if (zoombarLayout == null) {
				zoombarLayout = (FrameLayout) rootView.findViewById(R.id.zoom_bar_layout);
			}
			zoombarLayout.setVisibility(View.VISIBLE);
			if (withAnim) {
				// The show animation is created once and reused.
				if (animationShowZoombar == null) {
					animationShowZoombar = new AlphaAnimation(0.1f, 1.0f);
					animationShowZoombar.setDuration(1000);
					animationShowZoombar.setRepeatCount(0);
				}
				zoombarLayout.clearAnimation();
				zoombarLayout.startAnimation(animationShowZoombar);
			}
			if (mMovingFocusHanlder != null) {
				mMovingFocusHanlder.removeCallbacks(mTimeForHideZoomRunnabel);
				boolean isTouchMode = false;
				if (SharedPrefsUtil.getInt("camera_level_touch", 0) == 0) {
					isTouchMode = false;
				} else {
					isTouchMode = true;
				}

				if (isTouchMode && (getModel() == 0 || getModel() == 9)) {
					zoombarLayout.clearAnimation();
					zoombarLayout.setVisibility(View.VISIBLE);
				} else {
					mMovingFocusHanlder.postDelayed(mTimeForHideZoomRunnabel, TIME_FOR_ZOOM_DISAPPEAR);
				}
			}
		}
	}

	private Animation animationShowZoombar;
	private Animation animationHideZoombar;

	/**
	 * Fades to 0.1 alpha over a second and hides the layout when the fade ends, or hides at once
	 * without animation; any pending hide is cancelled.
	 */
	protected void hideZoomBar(boolean withAnim) {
		if (animationHideZoombar == null) {
			animationHideZoombar = new AlphaAnimation(1.0f, 0.1f);
			animationHideZoombar.setDuration(1000);
			animationHideZoombar.setRepeatCount(0);
		}

		if (zoombarLayout == null) {
			zoombarLayout = (FrameLayout) rootView
					.findViewById(R.id.zoom_bar_layout);
		}
		// The listener is set again on each call, and its end callback checks for null because
		// destroy may have cleared the layout.
		animationHideZoombar.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (zoombarLayout != null) {
					zoombarLayout.setVisibility(View.GONE);
				}
			}
		});
		zoombarLayout.clearAnimation();
		if (withAnim) {
			zoombarLayout.startAnimation(animationHideZoombar);
		} else {
			zoombarLayout.setVisibility(View.GONE);
		}
		mMovingFocusHanlder.removeCallbacks(mTimeForHideZoomRunnabel);
	}

	/**
	 * Decorations with ids above 0x2000 count like OpenGL effects; the result is true only on
	 * devices matched by needsGalaxyYHack, so other devices always use takePhoto.
	 */
	public static boolean IsUsingCollageSnapOneshot(int nEffectID) {
		boolean bDecorate = false;

		int nDecorateID = SharedPrefsUtil.getInt(
				"special_effect_decorate_id", 0);
		if (nDecorateID > 0x2000) {
			bDecorate = true;
		}

		return (EffectEngine.IsOpenGLEffect(nEffectID) || bDecorate)
				&& needsGalaxyYHack();
	}

	/**
	 * Prefix match on Build.DEVICE against a fixed list.
	 */
	private static boolean needsGalaxyYHack() {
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
	 * Shared dialog callback; any result just closes the dialog.
	 */
	@Override
	public void onClick(int result, Dialog dialog) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Pages are the views in layoutlist, and each view is its own key.
	 */
	public class PageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return layoutlist.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {

			((ViewPager) arg0).removeView(layoutlist.get(arg1));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		/**
		 * The page view is added to the pager and returned, so isViewFromObject can compare by
		 * identity.
		 */
		@Override
		public Object instantiateItem(View arg0, int arg1) {

			((ViewPager) arg0).addView(layoutlist.get(arg1), 0);
			return layoutlist.get(arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	/**
	 * Top-button clicks; every case ends by clearing the highlighted control.
	 */
	@Override
	public void onClick(View v) {

		int id = v.getId();
		switch (id) {

		// Aspect toggles between 4:3 and 1:1 and the activity lays the surface out again.
		case R.id.butn_scale: // 图片尺寸
		{
			String scaleSize = SharedPrefsUtil.getString(
					"effect_scale_size", "4:3");
			if ("4:3".equals(scaleSize)) {
				SharedPrefsUtil.saveString("effect_scale_size", "1:1");
				btnScale.setImageResource(R.drawable.resolution_1x1_selecter);
			} else {
				SharedPrefsUtil.saveString("effect_scale_size", "4:3");
				btnScale.setImageResource(R.drawable.resolution_4x3_selecter);
			}
			activity.layoutSurfaceView(true);
			break;
		}

		case R.id.iv_time:

			if (timeControl != null) {
				timeControl.switchTime();
			}
			break;
		case R.id.butn_camera:// 切换摄像头
			if (touchFl != null) {
				touchFl.setVisibility(View.GONE);
			}

			// After switching, if the front camera is active on a multi-camera device, the flash
			// is turned off and the markers and zoom bar are hidden.
			if (mCameraCapture != null) {
				switchCamera(!mCameraCapture.isFront());
				if (mCameraCapture.hasMoreThanOneCamera() && mCameraCapture.isFront()) {
					flashControl.initFlashModel(flashModes, "off");
					btnFlash.setEnabled(false);
					showFocusView(View.GONE);
					showMeterView(View.GONE);
					hideZoomBar(true);
				}
			}
			if (timeControl != null) {
				timeControl.initView();
			}
			break;

		case R.id.butn_flash:// 切换闪光灯
			flashControl.switchFlash();
			break;
		case R.id.butn_time:// 切换定时

			int time = -1;
			// A countdown of -1 means off: pressing turns it on with TimgLength (5 when unset);
			// any other value turns it off.
			time = SharedPrefsUtil.getInt("CameraTimgLength", time);
			if (timeControl != null) {
				if (time == -1) {
					timeControl.setCurModel(SharedPrefsUtil.getInt("TimgLength", 5));
				} else {
					timeControl.setCurModel(-1);
				}
			}
			break;
		// Toggles camera_level_touch between 0 and 1 along with the icon and overlay, then shows
		// the zoom bar.
		case R.id.butn_touch: // 点击后设置触屏拍照
			int touchState = SharedPrefsUtil.getInt("camera_level_touch", 0);
			if (touchState == 0) {
				btnTouch.setImageResource(R.drawable.top_touch_s_bg);
				touchFl.setVisibility(View.VISIBLE);
				SharedPrefsUtil.saveInt("camera_level_touch", 1);
			} else {
				btnTouch.setImageResource(R.drawable.top_touch_bg);
				touchFl.setVisibility(View.GONE);
				SharedPrefsUtil.saveInt("camera_level_touch", 0);
			}

			showZoomBar(false);
			break;
		case R.id.butn_video:// 视频
			videoControl.switchVideo();
			break;
		case R.id.butn_more: // 更多
			if (powerPopup != null) {
				powerPopup.setMoreClick(true);
				// popupFlag tracks the open state so the same button opens and closes the popup.
				if (popupFlag == true) {
					popupFlag = false;
					powerPopup.dismiss();
				} else {
					popupFlag = true;
					powerPopup.show(v);
					powerPopup.initStatus();
				}
			}

			break;
		}// end switch

		// 去除高亮
		switchControl(null);

	}

}
