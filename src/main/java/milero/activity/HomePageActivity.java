/*
 * Shows a home screen whose four menu icons sit on an ellipse and can be spun by dragging or
 * tapping; an icon brought to the bottom front position while selected launches its screen.
 * setupViews builds one inflated icon frame per menu item, and rotateTo turns the single
 * currentAngle into per-icon angles, which computeIconPosition and layoutIcon turn into sizes and
 * margins. onTouch and onClick change currentAngle or scrollSpeed and post messages 1001, 1002 and
 * 1004 to a HomeHandler built on the main looper, while selectedIndex marks a pending selection
 * and blocks further touches. onCreate must create the handler and load the selector bitmap before
 * setupViews, which in turn builds screenLayout before layoutLogo reads it.
 */
package milero.activity;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import com.utils.BitmapUtil;
import app.util.Logger;
import com.utils.MenuHelper;
import app.util.PrefsUtil;
import milero.activity.share.ShareActivity;
import milero.model.HomeMenuItem;
import milero.model.ScreenLayout;

/**
 * Registered as both touch and click listener on the root layout, so a tap reaches onTouch first
 * and then onClick.
 */
public class HomePageActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener {

	/**
	 * Array position is the item index used by launchItem and by sectorRanges; at angle 0 item 0
	 * rests at the front.
	 */
	private static final HomeMenuItem[] menuItems = {
			new HomeMenuItem(0, R.string.home_capture,
					R.drawable.home_capture_icon, 0, 0, 0),
			new HomeMenuItem(1, R.string.home_share,
					R.drawable.home_share_icon, 0, 0, 0),
			new HomeMenuItem(2, R.string.home_stitch,
					R.drawable.home_collage_icon, 0, 0, 0),
			new HomeMenuItem(3, R.string.home_gallery,
					R.drawable.home_gallery_icon, 0, 0, 0), };

	/**
	 * Four arcs of 100, 80, 80 and 100 degrees; the start of each arc is a resting place for an
	 * icon, and an icon at angle 0 is at the bottom front of the ellipse.
	 */
	private static final int[][] sectorRanges = new int[][] { { 0, 100 },
			{ 100, 180 }, { 180, 260 }, { 260, 360 } };
	/**
	 * Base pixel sizes at scale 1.0: icon width uses iconDensity, icon and frame height use
	 * defaultDensity.
	 */
	private int iconDensity = 160;
	private int defaultDensity = 160;

	/**
	 * Wheel angle in 0..359; shared by touch handling, onClick, onResume and rotateTo.
	 */
	int currentAngle = 0;
	int targetAngle = 0;
	int scrollSpeed = 0;
	/**
	 * downTime is moved forward on each processed move, while startTime keeps the time of the down
	 * event.
	 */
	private float downTime = 0;
	private float startTime = 0;
	/**
	 * Touch point at ACTION_DOWN relative to the ellipse center; ACTION_UP measures total drag
	 * distance from it.
	 */
	private float downOffsetX = 0;
	private float downOffsetY = 0;
	/**
	 * Absolute down point and last up point, compared by isInRegion to tell a tap from a drag.
	 */
	private float touchX = 0;
	private float touchY = 0;
	private float upX = 0;
	private float upY = 0;

	/**
	 * Last move point actually applied, relative to the center; moves under the threshold leave it
	 * unchanged, so small moves accumulate.
	 */
	private float lastOffsetX = 0;
	private float lastOffsetY = 0;
	/**
	 * Set once a move passes the threshold, which makes onClick ignore the gesture.
	 */
	private boolean touchMoved = false;
	private boolean scrollBackward = false;
	boolean rotating = false;

	ScreenLayout screenLayout;

	Handler handler = null;
	private FrameLayout rootLayout = null;
	private ImageView logoView = null;
	private TextView versionView = null;
	private FrameLayout[] iconLayouts = new FrameLayout[menuItems.length];
	private ImageView[] iconViews = new ImageView[menuItems.length];
	private ImageView[] selectViews = new ImageView[menuItems.length];
	private TextView[] textViews = new TextView[menuItems.length];
	private LayoutInflater inflater;
	private Bitmap selectBitmap = null;
	/**
	 * One reused instance that computeIconPosition fills for each icon.
	 */
	private IconPosition position = new IconPosition(this);

	/**
	 * -1 means no selection; otherwise that icon's selector is shown, touches and back presses are
	 * swallowed, and rotateTo launches it on reaching angle 0.
	 */
	int selectedIndex = -1;
	/**
	 * Item last placed at angle 0; onResume rotates it back to the front.
	 */
	private int homeIndex = 0;
	boolean exitPending;
	private MenuHelper menuHelper;

	/**
	 * Returns 0 when either text or paint is null.
	 */
	private float measureTextWidth(Paint paint, CharSequence text) {
		float textWidth = 0;
		if (text != null && paint != null) {
			textWidth = paint.measureText((String) text);
		}
		return textWidth;
	}

	/**
	 * Rebuilds every icon view and clears any selection.
	 */
	private void setupViews() {
		selectedIndex = -1;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		Logger.log("Homepage ", "width  "+ metrics.widthPixels);
		Logger.log("Homepage ", "height "+ metrics.heightPixels);
		screenLayout = ScreenLayout.create(metrics.widthPixels, metrics.heightPixels);

		rootLayout = (FrameLayout) findViewById(R.id.layout_root);
		rootLayout.setOnTouchListener(this);
		rootLayout.setOnClickListener(this);

		layoutLogo();

		versionView = (TextView) findViewById(R.id.home_version);
		versionView.setText("V" + getVersionName());
		// Scales an 18 px base to the short screen side over 480, e.g. 720x1280 gives 18 * 720 /
		// 480 = 27 px.
		float size = 18;
		size *= Math.min(metrics.widthPixels, metrics.heightPixels);
		size /= 480;
		versionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		inflater = (LayoutInflater) getSystemService("layout_inflater");
		for (int i = 0; i < menuItems.length; i++) {
			iconLayouts[i] = (FrameLayout) inflater.inflate(
					R.layout.home_icon, null);
			rootLayout.addView(iconLayouts[i]);
			iconViews[i] = (ImageView) iconLayouts[i]
					.findViewById(R.id.item_view);
			iconViews[i].setImageResource(menuItems[i].getIconRes());
			textViews[i] = (TextView) iconLayouts[i]
					.findViewById(R.id.item_text);
			textViews[i].setText(menuItems[i].getTitleRes());

			selectViews[i] = (ImageView) iconLayouts[i]
					.findViewById(R.id.item_select);
			// selectBitmap is loaded in onCreate before this runs; selectors start hidden until
			// rotateTo or onClick shows one.
			selectViews[i].setImageBitmap(selectBitmap);
			selectViews[i].setVisibility(View.GONE);
		}

		findViewById(R.id.butn_about).setOnClickListener(this);
		findViewById(R.id.butn_setting).setOnClickListener(this);
		findViewById(R.id.butn_more).setOnClickListener(this);
	}

	// Sizes and places an icon; icons lower on the ellipse are drawn larger.
	private void layoutIcon(int angle, int index) {
		if (index >= 0 || index < menuItems.length) {
			computeIconPosition(angle, position);

			ImageView iconView = iconViews[index];
			ImageView selectView = selectViews[index];
			TextView textView = textViews[index];
			FrameLayout iconLayout = iconLayouts[index];

			int frameWidth = iconView.getWidth();
			int frameHeight = iconView.getHeight();
			// Maps the icon's y from top to bottom of the ellipse onto 0.6..1.0, e.g. y = centerY
			// + radiusY gives 0.6 + 2 * radiusY * 0.4 / (2 * radiusY) = 1.0.
			float scaleIcon = 0.6f + (position.y + screenLayout.radiusY - screenLayout.centerY)
					* (1.0f - 0.6f) / (2 * screenLayout.radiusY);
			float iconScaleWidth = scaleIcon * screenLayout.scale;
			float iconScaleHeight = scaleIcon * screenLayout.scale;
			int scaledIconWidth = (int) (iconDensity * iconScaleWidth);
			int scaledIconHeight = (int) (iconScaleHeight * defaultDensity);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleIcon
					* (23 * screenLayout.scale));
			CharSequence text = textView.getText();
			float textWidth = measureTextWidth(textView.getPaint(), text);
			// Long titles get a taller frame: with scale 1 and a full-size 160 px icon, a title
			// wider than 144 px raises the margin from 25 to 40.
			float margin = 25;
			if (textWidth > scaledIconWidth * 0.9) {
				margin = 40;
			}
			int frameLayoutWidth = scaledIconWidth;
			int frameLayoutHeight = (int) (iconScaleHeight * (defaultDensity + margin));

			// Child sizes are only rewritten when the scaled size differs from the current one.
			if (scaledIconWidth != frameWidth
					|| scaledIconHeight != frameHeight) {
				FrameLayout.LayoutParams selectParams = (FrameLayout.LayoutParams) selectView
						.getLayoutParams();
				if (selectParams != null) {
					selectParams.width = scaledIconWidth;
					// Keeps the selector at a 169:100 width-to-height ratio and pins it to the
					// icon bottom, e.g. width 160 gives height 94 and top margin 66.
					selectParams.height = (scaledIconWidth * 100 / 169);
					selectParams.topMargin = (scaledIconHeight - selectParams.height);
					selectView.setLayoutParams(selectParams);
				}
				FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) iconView
						.getLayoutParams();
				if (iconParams != null) {
					iconParams.width = scaledIconWidth;
					iconParams.height = scaledIconHeight;
					iconView.setLayoutParams(iconParams);
				}
				iconView.bringToFront();

			}

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iconLayout
					.getLayoutParams();
			if (params != null) {
				params.width = frameLayoutWidth;
				params.height = frameLayoutHeight;
				params.gravity = (Gravity.LEFT | Gravity.TOP);
				// Centers the icon on the ellipse point horizontally and puts 80% of its height
				// above the point.
				params.leftMargin = (int) (position.x - (0.5f) * scaledIconWidth);
				params.topMargin = (int) (position.y - (0.8f) * scaledIconHeight);
				iconLayout.setLayoutParams(params);
			}
		}
	}

	// Maps an angle to a point on the ellipse around the screen center.
	private void computeIconPosition(int angle, IconPosition result) {
		// Shifts the angle so that 0 lands at the bottom: angle 0 gives angle2 270, cos 0, and py
		// = +radiusY, so y = centerY + radiusY; angle 90 gives the right end and 180 the top.
		int angle2 = (angle + 270) % 360;
		float tmpx = FloatMath.cos(3.1415925F * angle2 / 180.0F);
		float offsetX = screenLayout.radiusX * tmpx;
		// Solves the ellipse equation for the y offset; the sign is chosen from angle2 because
		// sqrt only gives a magnitude.
		float tmpy = FloatMath.sqrt(screenLayout.radiusX * screenLayout.radiusX - offsetX
				* offsetX)
				* screenLayout.radiusY / screenLayout.radiusX;
		float py = (angle2 < 180) ? (-tmpy) : (tmpy);
		result.x = (int) (screenLayout.centerX + offsetX);
		result.y = (int) (py + screenLayout.centerY);
	}

	private void setMenuButtonsClickable(boolean clickable) {
		findViewById(R.id.butn_about).setClickable(clickable);
		findViewById(R.id.butn_setting).setClickable(clickable);
		findViewById(R.id.butn_more).setClickable(clickable);
	}

	// Shortest signed rotation from srcAngle to dstAngle.
	private int angleDelta(int srcAngle, int dstAngle) {
		// Examples: 10 to 350 gives -20, 350 to 10 gives +20; exactly 180 apart gives -180 in both
		// directions.
		int delta = 0;
		if (dstAngle > srcAngle) {
			delta = dstAngle - srcAngle;
			int backwardDelta = 360 + srcAngle - dstAngle;
			if (delta >= backwardDelta) {
				delta = -backwardDelta;
			}
		} else if (dstAngle < srcAngle) {
			delta = srcAngle - dstAngle;
			int forwardDelta = 360 + dstAngle - srcAngle;
			if (delta > forwardDelta) {
				delta = forwardDelta;
			} else {
				delta = -delta;
			}
		}
		return delta;
	}

	/**
	 * Normalizes angles from -360 up; rotateTo(-20) is treated as 340.
	 */
	final void rotateTo(int angle) {
		angle += 360;
		angle %= 360;
		int startIndex = 0;
		float degree = 0;
		for (int i = 0; i < sectorRanges.length; i++) {
			// Finds the arc containing the angle and the fraction travelled through it, e.g. 140
			// lies in 100..180 at fraction 0.5.
			if (angle >= sectorRanges[i][0] && angle < sectorRanges[i][1]) {
				degree = (float) (angle - sectorRanges[i][0])
						/ (sectorRanges[i][1] - sectorRanges[i][0]);
				startIndex = i;
			}
		}
		for (int i = 0; i < menuItems.length; i++) {
			// Each icon takes the next arc at the same fraction, so for 140 items 0..3 land at
			// 140, 220, 310 and 50, keeping spacing proportional to arc widths.
			int index = (startIndex + i) % sectorRanges.length;
			int angleTo = (int)(sectorRanges[index][0] + (sectorRanges[index][1] - sectorRanges[index][0])
					* degree) % 360;
			selectViews[i].setVisibility((i == selectedIndex) ? View.VISIBLE
					: View.GONE);
			layoutIcon(angleTo, i);
			// Reaching 0 records the front item and clears rotating; if it is the selected item it
			// is launched and the selection cleared.
			if (angleTo == 0) {
				homeIndex = i;
				if (rotating) {
					rotating = false;
				}
				if (i == selectedIndex) {
					launchItem(selectedIndex);
					selectedIndex = -1;
				}
			}
		}
	}

	/**
	 * Snaps an angle strictly inside an arc to its end for positive speed or its start for
	 * negative speed, e.g. 140 gives 180 or 100, and 300 with positive speed gives 360 % 360 = 0;
	 * zero speed or an angle on a boundary returns it unchanged.
	 */
	final int clampAngle(int targetAngle, int scrollSpeed) {
		for (int i = 0; i < sectorRanges.length; i++) {
			if (targetAngle > sectorRanges[i][0]
					&& targetAngle < sectorRanges[i][1]) {
				if (scrollSpeed > 0) {
					targetAngle = sectorRanges[i][1] % 360;
				} else if (scrollSpeed < 0) {
					targetAngle = sectorRanges[i][0];
				}
				break;
			}
		}
		return targetAngle;
	}

	/**
	 * True only for 0, 100, 180 and 260, where an icon rests.
	 */
	private boolean isSectorStart(int targetAngle) {
		boolean startPoint = false;
		for (int i = 0; i < sectorRanges.length; i++) {
			if (targetAngle == sectorRanges[i][0]) {
				startPoint = true;
				break;
			}
		}
		return startPoint;
	}

	/**
	 * Indexes outside 0..3 do nothing.
	 */
	private void launchItem(int selectedIndex) {
		switch (selectedIndex) {
		case 0:
			logEventMap("HomeCapture", null);
			ActivityHelper.launchActivity(this, CaptureActivity.class);
			break;
		case 1:
			logEventMap("HomeShare", null);
			ActivityHelper.launchActivity(this, ShareActivity.class);
			break;
		case 2:
			logEventMap("HomeMore", null);
			ActivityHelper.launchActivity(this, LoadPictureActivity.class);
			break;
		case 3:
			logEventMap("HomeGallery", null);
			ActivityHelper.launchActivity(this, BrowserActivity.class);
			break;
		}
	}

	private Bitmap loadBitmap(int source) {
		return BitmapFactory.decodeResource(getResources(), source);
	}

	private String getVersionName() {
		// Scans installed packages for this one; returns null when none matches.
		String version = null;
		List<PackageInfo> packageInfos = getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packageInfos.size(); i++) {
			PackageInfo packageInfo = packageInfos.get(i);
			if (packageInfo.packageName.equals(getPackageName())) {
				version = packageInfo.versionName;
				break;
			}
		}
		return version;
	}

	/**
	 * Uses the zh logo whenever the default language contains "zh"; run on each resume so a locale
	 * change is picked up.
	 */
	private void updateLogo() {
		int resId = R.drawable.logo;
		String lang = Locale.getDefault().getLanguage().toLowerCase();
		String country = Locale.getDefault().getCountry().toLowerCase();
		Logger.log("Homepage ", lang + "_" + country);
		if (lang.contains("zh")) {
			resId = R.drawable.logo_cn;
		}
		if (logoView != null) {
			logoView.setImageResource(resId);
		}
	}

	/**
	 * Needs screenLayout, so it must run after ScreenLayout.create in setupViews.
	 */
	private void layoutLogo() {
		logoView = (ImageView) findViewById(R.id.home_logo);
		android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) logoView
				.getLayoutParams();
		if (params != null) {
			params.width = screenLayout.logoWidth;
			params.height = screenLayout.logoHeight;
			params.leftMargin = screenLayout.logoLeftMargin;
			logoView.setLayoutParams(params);
		}
		ImageView wsIcon = (ImageView) findViewById(R.id.ws_icon);
		params = (android.widget.RelativeLayout.LayoutParams) wsIcon
				.getLayoutParams();
		params.width = screenLayout.wsIconWidth;
		params.height = screenLayout.wsIconHeight;
		wsIcon.setLayoutParams(params);
	}

	// On first run, spins the icons once as a hint.
	private void checkFirstRun() {
		// The flag is written before the spin is queued, so the hint runs only on the first resume
		// that sees it unset.
		if (!PrefsUtil.getBoolean("capture_isRound",
				false)) {
			PrefsUtil.putBoolean("capture_isRound",
					true);
			// Starts one degree before the 260 arc start, with a negative speed, and queues
			// message 1001 half a second later.
			currentAngle = 269;
			scrollSpeed = -screenLayout.minSpeed;
			handler.sendEmptyMessageDelayed(1001,
					500);
		}
	}

	/**
	 * A hit needs the down point inside the rectangle and the up point within 20 scaled pixels of
	 * it; at scale 1 a 25 px slide is not a click.
	 */
	public boolean isInRegion(int left, int right, int top, int bottom) {
		boolean hitX = (touchX >= left) && (touchX <= right);
		boolean hitY = (touchY >= top) && (touchY <= bottom);
		boolean isClick = (Math.abs(upX - touchX) <= 20 * screenLayout.scaleX)
				&& (Math.abs(upY - touchY) <= 20 * screenLayout.scaleY);
		return (hitX && hitY && isClick);
	}

	/**
	 * Uses the frame's margins and size from layoutIcon as its screen rectangle.
	 */
	public boolean isIconHit(FrameLayout layout) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
		return isInRegion(params.leftMargin, params.leftMargin + params.width,
				params.topMargin, params.topMargin + params.height);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch(id)
		{
		case R.id.butn_about:
			ActivityHelper.launchActivity(this, AboutActivity.class);
			break;
		case R.id.butn_setting:
			ActivityHelper.launchActivity(this, SettingActivity.class);
			break;
		case R.id.butn_more:
			ActivityHelper.launchActivity(this, PopularizeActivity.class);
			break;
		default:
			// A drag already rotated the wheel, so it must not also select an icon.
			if (touchMoved) {
				break;
			}

			selectedIndex = -1;
			for (int i = 0; i < menuItems.length; i++) {
				if (isIconHit(iconLayouts[i])) {
					selectedIndex = i;
					break;
				}
			}

			if (selectedIndex != -1) {
				// Buttons stay unclickable until onResume re-enables them after the launched
				// screen returns.
				setMenuButtonsClickable(false);
				selectViews[selectedIndex].setVisibility(View.VISIBLE);
				// The wheel angle that puts this item at 0, e.g. item 1 needs 360 - 100 = 260;
				// rotateTo(260) then sends item 1 to arc 0.
				targetAngle = (360 - sectorRanges[selectedIndex][0]) % 360;
				int delta = angleDelta(currentAngle, targetAngle);
				// Already at the front, so launch at once; otherwise set a minimum speed toward
				// the shorter direction and queue message 1001.
				if (delta == 0) {
					launchItem(selectedIndex);
					selectedIndex = -1;
				} else {
					scrollSpeed = delta > 0 ? screenLayout.minSpeed
							: -screenLayout.minSpeed;
					handler.sendEmptyMessage(1001);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homepage);

		// Created before setupViews so touch and click handlers always have a handler to post to.
		handler = new HomeHandler(this, this.getMainLooper());
		selectBitmap = loadBitmap(R.drawable.home_selecton);
		setupViews();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// onMenuOpened uses this helper, so the menu must be created first.
		menuHelper = new MenuHelper(this);
		menuHelper.createMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		BitmapUtil.recycle(selectBitmap);
		selectBitmap = null;

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A pending selection swallows back without calling super; otherwise the first press
			// shows a toast, queues message 1003 after 3 seconds and sets exitPending, and a press
			// while it is set exits the app.
			if (!exitPending) {
				if (selectedIndex > -1 && selectedIndex < menuItems.length) {
					return false;
				} else {
					showToast(R.string.common_back_exit);
					handler.sendEmptyMessageDelayed(
							1003, 3000);
					exitPending = true;
				}

				return false;
			} else {
				ActivityHelper.exitApp(this);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return menuHelper.showMenu(featureId, menu, findViewById(R.id.layout_root));
	}

	@Override
	public void onPause() {
		// Drops queued 1001 and 1002 messages so they are not handled while paused.
		handler.removeMessages(1001);
		handler.removeMessages(1002);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		selectedIndex = -1;
		// Puts the item last at the front back there, e.g. homeIndex 2 gives 180.
		currentAngle = (360 - sectorRanges[homeIndex][0]) % 360;
		rotateTo(currentAngle);

		updateLogo();

		checkFirstRun();
		setMenuButtonsClickable(true);
		onPageResumed();
	}

	// Reports the home page as the screen now shown.
	private void onPageResumed() {
		logSwitchView("HomePage", getLocalClassName());
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean handled = false;
		// Consumes every touch while a selected icon is still moving to the front.
		if (selectedIndex > -1 && selectedIndex < menuItems.length) {
			return true;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// getDownTime is milliseconds, stored as float.
			downTime = event.getDownTime();
			startTime = downTime;
			downOffsetX = view.getLeft() + event.getX() - screenLayout.centerX;
			downOffsetY = view.getTop() + event.getY() - screenLayout.centerY;
			lastOffsetX = downOffsetX;
			lastOffsetY = downOffsetY;
			touchX = view.getLeft() + event.getX();
			touchY = view.getLeft() + event.getY();
			touchMoved = false;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			float eventTime = event.getEventTime();
			// Time since the last applied move, scaled and divided by 10, so speed below is pixels
			// per ten scaled milliseconds.
			float downTimeOffset = (eventTime - downTime)
					* screenLayout.scale / 10;

			float moveX = event.getX() - screenLayout.centerX;
			float moveY = event.getY() - screenLayout.centerY;
			float deltaX = moveX - lastOffsetX;
			float deltaY = moveY - lastOffsetY;

			float distance = FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY);
			// Moves shorter than 20 scaled pixels from the last applied point are ignored.
			if (distance < 20 * screenLayout.scale) {
				break;
			}

			touchMoved = true;
			// The speed is used directly as degrees to turn, e.g. 40 px over 20 ms at scale 1
			// gives 40 / 2 = 20 degrees.
			float speed = distance / downTimeOffset;

			float angle1 = 0;
			float angle2 = 0;

			// Polar angles of the previous and current touch points, in degrees
			float baseAngle1 = (float) (180 * Math.atan(Math.abs(lastOffsetY
					/ lastOffsetX)) / 3.141592502593994);
			float baseAngle2 = (float) (180 * Math.atan(Math.abs(moveY
					/ (event.getX() - screenLayout.centerX))) / 3.141592502593994);

			// Converts to 0..360 with y flipped, since screen y grows downward; points lying on an
			// axis match no branch and keep 0.
			if (lastOffsetX > 0 && lastOffsetY < 0) {
				angle1 = baseAngle1;
			}
			if (lastOffsetX < 0 && lastOffsetY < 0) {
				angle1 = 180 - baseAngle1;
			}
			if (lastOffsetX < 0 && lastOffsetY > 0) {
				angle1 = 180 + baseAngle1;
			}
			if (lastOffsetX > 0 && lastOffsetY > 0) {
				angle1 = 360 - baseAngle1;
			}

			if (event.getX() - screenLayout.centerX > 0 && moveY < 0) {
				angle2 = baseAngle2;
			}
			if (event.getX() - screenLayout.centerX < 0 && moveY < 0) {
				angle2 = 180 - baseAngle2;
			}
			if (event.getX() - screenLayout.centerX < 0 && moveY > 0) {
				angle2 = 180 + baseAngle2;
			}
			if (event.getX() - screenLayout.centerX > 0 && moveY > 0) {
				angle2 = 360 - baseAngle2;
			}

			// Crossing the positive x axis would jump between near 360 and near 0, so angle1 is
			// moved by 360 to keep the difference small.
			if (lastOffsetX > 0 && lastOffsetY >= 0
					&& event.getX() - screenLayout.centerX > 0 && moveY < 0) {
				angle1 = angle1 - 360;
			}
			if (lastOffsetX > 0 && lastOffsetY <= 0
					&& event.getX() - screenLayout.centerX > 0 && moveY >= 0) {
				angle1 = angle1 + 360;
			}
			// The sign of the angle change picks the turn direction and is kept in scrollBackward
			// for the release.
			if ((angle1 - angle2) > 0) {
				scrollBackward = true;
				targetAngle = -(int) (speed);
			} else {
				scrollBackward = false;
				targetAngle = (int) (speed);
			}

			// Adding 360 before the modulo keeps small negative results in 0..359.
			targetAngle += currentAngle;
			targetAngle += 360;
			targetAngle %= 360;

			currentAngle = targetAngle;
			rotateTo(currentAngle);

			lastOffsetX = event.getX() - screenLayout.centerX;
			lastOffsetY = event.getY() - screenLayout.centerY;
			downTime = eventTime;
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE: {
			upX = event.getX();
			upY = event.getY();

			float eventTime = event.getEventTime();
			// Measured from the down event, unlike ACTION_MOVE, so speed reflects the whole
			// gesture.
			float downTimeOffset = (eventTime - startTime)
					* screenLayout.scale;

			float endX = event.getX() - screenLayout.centerX;
			float endY = event.getY() - screenLayout.centerY;

			float startOffsetX = endX - downOffsetX;
			float startOffsetY = endY - downOffsetY;

			float startDistance = FloatMath.sqrt((startOffsetX)
					* (startOffsetX) + (startOffsetY) * (startOffsetY));

			float speed = startDistance / (downTimeOffset / 10);

			// A short total movement posts 1002 with one above the minimum speed in the last
			// direction, unless the wheel already rests at an arc start.
			if (startDistance < 20 * screenLayout.scale) {
				if (!isSectorStart(currentAngle)) {
					scrollSpeed = (scrollBackward ? -screenLayout.minSpeed - 1
							: screenLayout.minSpeed + 1);
					handler.sendEmptyMessage(1002);
				}
				break;
			}
			// Clamps the fling speed to minSpeed..25, e.g. 300 px over 100 ms at scale 1 gives 300
			// / 10 = 30, clamped to 25.
			if (speed > 25) {
				speed = 25;
			}
			if (speed < screenLayout.minSpeed) {
				speed = screenLayout.minSpeed;
			}

			int scrollStep = scrollBackward ? -(int) (speed) : (int) (speed);

			// Clears all queued motion messages so only the one posted below runs for this
			// release.
			handler.removeMessages(1002);
			handler.removeMessages(1001);
			handler.removeMessages(1004);
			scrollSpeed = scrollStep;

			// A drag over 150 scaled pixels at a speed above the minimum posts 1004 with that
			// speed; otherwise 1002 is posted at minimum speed.
			if (startDistance > 150 * screenLayout.scale
					&& Math.abs(scrollSpeed) != screenLayout.minSpeed) {
				handler.sendEmptyMessage(1004);
			} else {
				scrollSpeed = scrollBackward ? -screenLayout.minSpeed
						: screenLayout.minSpeed;
				handler.sendEmptyMessage(1002);
			}

			break;
		}
		}

		// Returning false lets the view's own touch handling continue, which is what delivers
		// onClick for a tap.
		return handled;
	}
}
