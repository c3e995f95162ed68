/*
 * Drives the capture-mode chooser panel. createView inflates a screen showing the current date, a
 * random tip, a photo-count progress ring and pages of mode icons, while show2 and hide pause and
 * resume the camera preview around it. Picking a mode stores its id as "capture_mode" and posts
 * message 1 to the inherited handler, whose handleMessage asks the activity to relayout its
 * surface. Two background paths also feed the screen: requestTips may replace the local tip with a
 * server tip, and loadNativeAd downloads a title icon and hands it back through message 3. Both
 * check tipsText or activity state, because they can finish after hide or release has cleared it.
 */
package milero.activity.capture;

import milero.activity.R;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alletro.CameraCapture;
import com.alletro.gl.util.TextureLoader;
import com.database.FilterDbManager;
import com.ui.CirclePageIndicator;
import com.ui.ViewUtils;

import app.util.ApplicationUtils;
import app.util.ImageLoader;
import app.util.Logger;
import app.util.PrefsUtil;
import app.util.ToastUtil;

import app.net.http.RequestManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import app.net.http.request.JsonRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import milero.activity.ActivityHelper;
import milero.activity.CaptureActivity;
import milero.activity.homepage.HomeItem;
import milero.mall.CameraFilterAdapter;
import milero.mall.MallActivity;
import milero.mall.PersonalFiltersActivity;
import milero.update.UpdateService;

public class ModelSelectLayout extends PanelCaptureModel implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private ViewPager viewPager;
	private ModelPagerAdapter pagerAdapter;
	private CirclePageIndicator pageIndicator;
	private LayoutInflater inflater;
	private ViewGroup rootView;
	private List<HomeItem> modelItems;
	/**
	 * Position of the last clicked cell within its page. It stays -1 until the first click, and
	 * while it is -1 each grid highlights the activity's current mode instead.
	 */
	private int selectedIndex = -1;
	private View panelView2;
	private View bottomButton;
	private String modelTitle;
	private TextView titleText;
	/**
	 * URL of the title icon, read from the config JSON by loadNativeAd.
	 */
	private String iconPath;
	/**
	 * Measured by every ModelGridAdapter constructor from the normal photo-mode drawable and
	 * applied to new cell icons, so the modes render at one size.
	 */
	private int iconWidth;
	private int iconHeight;
	private CapturePanel screenController;
	private TextView yearMonthText;
	private TextView dayText;
	private TextView weekdayText;
	private ProgressBar vipProgress;
	private TextView countText;

	private TextView tipsText;
	/**
	 * Only runs requestTips, which just enqueues the request; the reply arrives later on the
	 * Volley listener.
	 */
	private Thread loadThread;
	private EffectCaptureLayout listener;
	private View personalFilterView;
	private View levelBackground;

	public ModelSelectLayout(CaptureActivity activity, ViewGroup controlLayout,
			View shutterButton, int layoutId, EffectCaptureLayout listener) {
		super(activity, controlLayout, shutterButton, layoutId);
		Logger.verbose("ModelSelectLayout", "create ModelSelectLayout");
		this.listener = listener;
		loadNativeAd();
	}

	private void requestTips() {
		RequestQueue queue = RequestManager.getQueue();

		Map<String, String> params = new HashMap<String, String>();
		// Asks for tips in the device language; type, from and to are sent as the fixed strings
		// "1", "1" and "7".
		params.put("lang", ApplicationUtils.getLanguageTag(activity));
		params.put("type", Integer.toString(1));
		params.put("from", Integer.toString(1));
		params.put("to", Integer.toString(7));
		JsonRequest jsonRequest = new JsonRequest(Request.Method.POST,
				System.getProperty("milero.server", "http://api.example") + "/public/index.php?_url=/milero/tipsQuery",
				params, createTipsListener(), createErrorListener());

		queue.add(jsonRequest);
	}

	private ErrorListener createErrorListener() {

		// Failures are ignored, so the locally chosen tip from createView stays on screen.
		return new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};
	}

	private Listener<JSONObject> createTipsListener() {
		return new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					// hide and release null tipsText, so a reply that arrives after the panel has
					// closed is dropped.
					if (tipsText == null) {
						return;
					}
					JSONArray tipsArray = response.getJSONArray("tips");
					int count = tipsArray.length();
					// Picks one index in [0, count-1], and only that tip is shown, and only if its
					// content is non-empty; otherwise the local tip stays. For 7 tips, ran is 0 to
					// 6 and the loop returns at that index.
					int ran = TextureLoader.randomInRange(0, count - 1);
					for (int i = 0; i < count; i++) {
						JSONObject tipObj = tipsArray.getJSONObject(i);
						String content = tipObj.getString("content");
						if (ran == i && content.length() > 0) {
							if (tipsText == null) {
								return;
							}
							tipsText.setText(content);
							return;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};
	}

	private void loadNativeAd() {
		// Config JSON cached by UpdateService. When it is null, the title and icon are left
		// untouched.
		String jsonStr = UpdateService.configJson;
		if (jsonStr != null) {
			try {
				JSONObject json = new JSONObject(jsonStr);
				JSONObject nativeAd = json.getJSONObject("NativeAd");
				nativeAd.getString("URL");
				iconPath = nativeAd.getString("Icon");
				// Devices in the Chinese language get TitleCN; all others get TitleEN.
				if (isChineseLocale()) {
					modelTitle = nativeAd.getString("TitleCN");
				} else {
					modelTitle = nativeAd.getString("TitleEN");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The decoded bitmap is cached on the activity, so the download runs only when no
			// bitmap is stored yet. The worker thread must not touch views, so it posts message 3
			// and handleMessage applies the icon on the handler's thread.
			if (activity != null && activity.getLastBitmap() == null) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						String iconfilePath = ImageLoader
								.downloadImage(iconPath);
						Bitmap bitmap = BitmapFactory
								.decodeFile(iconfilePath);
						if (activity != null) {
							activity.setLastBitmap(bitmap);
							handler.sendEmptyMessage(3);
						}

					}
				}).start();

			} else {
				updateTitleIcon();
			}

		}

	}

	/**
	 * Returns true for the "zh" language whatever the country, and false for every other language.
	 */
	private boolean isChineseLocale() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry().toLowerCase(locale);

		if ("zh".equals(language)) {
			if ("cn".equals(country) || "tw".equals(country)) {
				return true;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Places the cached ad bitmap above the title text, scaled to the size of
	 * photo_tip_numindicator. setCompoundDrawables relies on the drawable's own bounds, so they
	 * are set first. This needs titleText from createView and a stored bitmap.
	 */
	private void updateTitleIcon() {
		titleText.setText(modelTitle);
		Drawable drawable = new BitmapDrawable(activity.getResources(),
				activity.getLastBitmap());
		Drawable ind = activity.getResources().getDrawable(
				R.drawable.photo_tip_numindicator);
		drawable.setBounds(0, 0, ind.getMinimumWidth(), ind.getMinimumHeight());
		titleText.setCompoundDrawables(null, drawable, null, null);
	}

	@Override
	public boolean handleMessage(android.os.Message msg) {
		if (activity == null) {
			return false;
		}
		// Message 1 relayouts the surface after a mode choice, 2 switches to capture mode 11, and
		// 3 shows the downloaded ad icon. Any other what value is ignored but still reported as
		// handled.
		switch (msg.what) {
		case 1:
			if (activity != null) {
				activity.layoutSurfaceView(true);
			}
			break;
		case 2:
			if (activity != null) {
				activity.switchCaptureMode(11);
			}
			break;
		case 3:
			if (activity != null && activity.getLastBitmap() != null) {
				updateTitleIcon();
			}
			break;
		}
		return true;
	}

	@Override
	protected void onPanelShown() {

	}

	@Override
	public void show2() {
		if (listener != null) {
			CameraCapture cameraCapture = listener.captureSession;
			if (cameraCapture != null) {
				cameraCapture.setPreviewPausedFlag(true);
			}
		}
		super.show2();
		final Animation animationTranslation = AnimationUtils.loadAnimation(
				activity, R.anim.push_up_in);
		panelView2.startAnimation(animationTranslation);
		screenController.setSwitchEnabled(false);
	}

	/**
	 * Builds the mode list in display order. Photo (0), AR (9) and filter (16) are always added;
	 * video (10), panorama (1), face (7), decolor (2) and tilt-shift (5) follow only when their
	 * resources are ready; the get-more entry (15) comes last. The list therefore holds 4 to 9
	 * items.
	 */
	public void loadModelItems() {
		modelItems = new ArrayList<HomeItem>();
		modelItems.add(new HomeItem(0, R.drawable.mode_cue_normal,
				R.drawable.mode_cue_hl, R.string.mode_photo));

		modelItems.add(new HomeItem(9, R.drawable.mode_ar_normal,
				R.drawable.mode_ar_hl, R.string.cm_functionar_header));
		modelItems.add(new HomeItem(16,
				R.drawable.mode_filter_normal, R.drawable.mode_filter_hl,
				R.string.filter));

		if (ApplicationUtils.isResourceReady(CameraFilterAdapter.videoRecKey)) {
			modelItems.add(new HomeItem(10,
					R.drawable.mode_video_normal, R.drawable.mode_video_hl,
					R.string.vedio));
		}

		if (ApplicationUtils.isResourceReady(CameraFilterAdapter.panoramaKey)) {
			modelItems.add(new HomeItem(1,
					R.drawable.mode_pano_normal, R.drawable.mode_pano_hl,
					R.string.model_pano_header));

		}
		if (ApplicationUtils.isResourceReady(CameraFilterAdapter.faceKey)) {
			modelItems.add(new HomeItem(7,
					R.drawable.mode_face_normal, R.drawable.mode_face_hl,
					R.string.face_capture_header));

		}

		if (ApplicationUtils.isResourceReady(CameraFilterAdapter.decolorKey)) {
			modelItems.add(new HomeItem(2,
					R.drawable.mode_decolor_normal,
					R.drawable.mode_decolor_hl, R.string.super_night_header));

		}

		if (ApplicationUtils.isResourceReady(CameraFilterAdapter.tiltShiftKey)) {
			modelItems.add(new HomeItem(5,
					R.drawable.mode_miniature_normal,
					R.drawable.mode_miniature_hl,
					R.string.cm_functionmodel_tiltshift));

		}

		modelItems.add(new HomeItem(15,
				R.drawable.download_more_normal,
				R.drawable.download_more_normal, R.string.get_more_functions));
	}

	@SuppressWarnings("deprecation")
	private class ModelPagerAdapter extends PagerAdapter {

		private List<View> views;

		public ModelPagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewGroup) container).addView(views.get(position));
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public ViewGroup createView(CaptureActivity activity, int controlViewLayout) {
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		screenController = activity.getModeController();
		rootView = (ViewGroup) inflater.inflate(controlViewLayout, null, false);
		// Formats the date as year-month-day-weekday and splits it on '-', so values[0] to
		// values[3] hold the year, month, day and full weekday name.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-EEEE",
				Locale.getDefault());
		String value = format.format(new Date());
		String[] values = value.split("-");
		yearMonthText = (TextView) rootView
				.findViewById(R.id.yearmonth_textview);
		yearMonthText.setText(values[0] + "-" + values[1]);

		dayText = (TextView) rootView.findViewById(R.id.day_textview);
		dayText.setText(values[2]);

		weekdayText = (TextView) rootView.findViewById(R.id.weekday_textview);
		weekdayText.setText(values[3]);
		loadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					requestTips();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		loadThread.start();

		tipsText = (TextView) rootView.findViewById(R.id.tips_textview);
		
		int[] tipsArray = new int[]{R.string.model_select_tip1,
				R.string.model_select_tip2,
		R.string.model_select_tip3,
		R.string.model_select_tip4,
		R.string.model_select_tip5,
		R.string.model_select_tip6,
		R.string.model_select_tip7,
		R.string.model_select_tip8,
		R.string.model_select_tip9,
		R.string.model_select_tip10,
		R.string.model_select_tip11,
		R.string.model_select_tip12,
		R.string.model_select_tip13,
		R.string.model_select_tip14,
		R.string.model_select_tip15,
		R.string.model_select_tip16,
		R.string.model_select_tip17,
		R.string.model_select_tip18,
		R.string.model_select_tip19,
		R.string.model_select_tip20,
		R.string.model_select_tip21,
		R.string.model_select_tip22,
		R.string.model_select_tip23,
		R.string.model_select_tip24,
		R.string.model_select_tip25,
		R.string.model_select_tip26,
		R.string.model_select_tip27,
		R.string.model_select_tip28,
		R.string.model_select_tip29,
		R.string.model_select_tip30,
		R.string.model_select_tip31,
		R.string.model_select_tip32,
		R.string.model_select_tip33,
		R.string.model_select_tip34,
		R.string.model_select_tip35,
		R.string.model_select_tip36,
		R.string.model_select_tip37,
		R.string.model_select_tip38,
		R.string.model_select_tip39,
		R.string.model_select_tip40,
		R.string.model_select_tip41,
		R.string.model_select_tip42,
		R.string.model_select_tip43,
		R.string.model_select_tip44,
		R.string.model_select_tip45,
		R.string.model_select_tip46,
		R.string.model_select_tip47,
		R.string.model_select_tip48,
		R.string.model_select_tip49,
		R.string.model_select_tip50,
		R.string.model_select_tip51,
		R.string.model_select_tip52,
		R.string.model_select_tip53,
		R.string.model_select_tip54,
		R.string.model_select_tip55};
		// Shows a random built-in tip at once; a server tip from requestTips may replace it later.
		int ran = TextureLoader.randomInRange(0, tipsArray.length - 1);
		tipsText.setText(tipsArray[ran]);

		levelBackground = rootView.findViewById(R.id.level_background);
		countText = (TextView) rootView.findViewById(R.id.count_text);
		titleText = (TextView) rootView.findViewById(R.id.ratio_title);
		titleText.setOnClickListener(this);

		bottomButton = rootView.findViewById(R.id.photo_select_layout);
		bottomButton.setOnClickListener(this);
		panelView2 = rootView.findViewById(R.id.layout_scenerios_gallery);
		panelView2.setOnClickListener(this);
		personalFilterView = rootView.findViewById(R.id.personal_filters_layout);
		personalFilterView.setOnClickListener(this);
		vipProgress = (ProgressBar) rootView.findViewById(R.id.vip_progress);
		// The level is capped at 13 because backResIds has 13 entries indexed by level - 1. For
		// example, level 3 shows level_plate_golden with a progress max of 30, so 12 photos read
		// "12/30".
		int level = PrefsUtil.getInt("viplevel", 1);
		if (level > 13) {
			level = 13;
		}
		int maxCount = maxCountForLevel(level);
		int count = PrefsUtil.getInt("phototakencount", 0);
		vipProgress.setMax(maxCount);
		vipProgress.setProgress(count);
		int[] backResIds = new int[] { R.drawable.level_plate_coppery,
				R.drawable.level_plate_silvery, R.drawable.level_plate_golden,
				R.drawable.level1_ring, R.drawable.level2_ring,
				R.drawable.level3_ring, R.drawable.level4_ring,
				R.drawable.level5_ring, R.drawable.level6_ring,
				R.drawable.level7_ring, R.drawable.level8_ring,
				R.drawable.level9_ring, R.drawable.level10_ring };
		// The personal-filters entry is hidden at level 1.
		if (1 == level) {
			personalFilterView.setVisibility(View.GONE);
		}

		levelBackground.setBackgroundResource(backResIds[level - 1]);
		countText.setText(count + "/" + maxCount);

		PrefsUtil.remove("is_video_model_not_click");

		loadModelItems();

		viewPager = (ViewPager) rootView.findViewById(R.id.model_select_pager);
		pageIndicator = (CirclePageIndicator) rootView
				.findViewById(R.id.page_indicator);

		// Eight modes per page, four columns per grid
		List<View> views = new ArrayList<View>();
		// With eight items per page there are (size - 1) / 8 + 1 pages. With 9 items, page 0 gets
		// items 0 to 7 and page 1 gets item 8; with exactly 8 items there is one full page.
		for (int i = 0; i <= (modelItems.size() - 1) / 8; i++) {
			GridView gridView = (GridView) LayoutInflater.from(activity)
					.inflate(R.layout.fragment_modelgrid, null);
			gridView.setHorizontalSpacing(ApplicationUtils.dpToPx(5));
			gridView.setVerticalSpacing(ApplicationUtils.dpToPx(5));
			int numColumns = 4;
			gridView.setNumColumns(numColumns);
			List<HomeItem> gridItems;
			if (modelItems.size() > (i + 1) * 8) {
				gridItems = modelItems.subList(i * 8, (i + 1) * 8);
			} else {
				gridItems = modelItems.subList(i * 8, modelItems.size());
			}
			gridView.setAdapter(new ModelGridAdapter(activity, gridItems,
					activity.getCaptureModeId()));
			gridView.setOnItemClickListener(this);
			views.add(gridView);
		}
		pagerAdapter = new ModelPagerAdapter(views);
		viewPager.setAdapter(pagerAdapter);
		pageIndicator.setViewPager(viewPager);
		// A single page needs no indicator; INVISIBLE keeps its space in the layout.
		if (views.size() == 1) {
			pageIndicator.setVisibility(View.INVISIBLE);
		} else {
			pageIndicator.setVisibility(View.VISIBLE);

		}
		return rootView;
	}

	@Override
	public void hide() {
		if (listener != null) {
			CameraCapture cameraCapture = listener.captureSession;
			if (cameraCapture != null) {
				cameraCapture.setPreviewPausedFlag(false);
			}
		}
		tipsText = null;

		screenController.setSwitchEnabled(true);
		// Drops pending relayout, mode-switch and icon messages so none of them acts after the
		// panel is hidden.
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);
		super.hide();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the title, which carries the ad icon, calls ActivityHelper.rateApp.
		case R.id.ratio_title:
			ActivityHelper.rateApp(rootView.getContext());
			break;
		// The bottom button and the gallery area both just ask captureConfig to switch this panel
		// out.
		case R.id.photo_select_layout:
			if (captureConfig != null) {
				captureConfig.switchPanel(this);
			}
			break;
		case R.id.layout_scenerios_gallery:
			if (captureConfig != null) {
				captureConfig.switchPanel(this);
			}
			break;
		case R.id.personal_filters_layout:
			if (this.activity != null) {
				// Package 1 opens PersonalFiltersActivity only when the database holds a non-empty
				// title and a non-empty filter picture URL for it; otherwise the mall opens.
				String packagetitle = FilterDbManager.getInstance().getPackageTitle(
						1);
				String packagefilterspicurl = FilterDbManager.getInstance()
						.getPackageFilterPicUrl(1);
				if (packagetitle != null && !packagetitle.isEmpty()
						&& packagefilterspicurl != null
						&& !packagefilterspicurl.isEmpty()) {
					Intent it = new Intent(activity,
							PersonalFiltersActivity.class);
					it.putExtra("packageid", 1);
					it.putExtra("type", 1);
					it.putExtra("packagefilterspicurl", packagefilterspicurl);
					it.putExtra("packageTitle", packagetitle);
					activity.startActivity(it);

				} else {
					Intent it = new Intent(activity, MallActivity.class);
					activity.startActivity(it);
				}
			}
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Records the clicked position and redraws this page so the highlight moves to the clicked
		// cell.
		selectedIndex = position;
		ModelGridAdapter gridAdapter = (ModelGridAdapter) parent.getAdapter();
		gridAdapter.notifyDataSetChanged();

		HomeItem item = (HomeItem) gridAdapter.getItem(position);
		// First resets the activity's mode id to the last stored mode. Only the final branch
		// stores the new id, so the early returns leave the previous mode in force.
		int lastModel = PrefsUtil.getInt("capture_mode", 0);
		if (activity != null) {
			activity.setCaptureModeId(lastModel);
		}

		int itemId = item.id;

		if (handler != null) {
			// Video (10) on old Android shows a toast and relayouts without saving the mode.
			if (itemId == 10
					&& ApplicationUtils.isOldAndroid()) {
				if (activity != null) {
					ToastUtil.showResId(activity,
							R.string.s_sorry_not_support_video, Toast.LENGTH_LONG);
				}
				Message msg = handler.obtainMessage(1);
				handler.sendMessage(msg);
				return;
			}
			// Get-more (15) opens the mall and switches back to the stored mode instead of saving
			// 15.
			if (itemId == 15) {
				if (activity != null) {
					Intent it = new Intent(activity, MallActivity.class);
					activity.startActivity(it);

					activity.switchCaptureMode(PrefsUtil.getInt(
							"capture_mode", 0));
					return;
				}
			}
			// Choosing filter (16) clears the flag that shows the badge on its cell.
			if (itemId == 16) {
				PrefsUtil.putBoolean("capture_model_fragment", false);
			}
			PrefsUtil.putInt("capture_mode", itemId);
			Message msg = handler.obtainMessage(1);
			handler.sendMessage(msg);
		}

	}

	/** Returns the first level whose photo count threshold is above the given count, at most 16. */
	public static int levelForCount(int count) {
		int level = 1;
		int maxForLevel = maxCountForLevel(level);
		// Climbs while count reaches the current threshold. For example, count 35 passes 5, 10 and
		// 30 and stops at 50, returning 4, while count 0 returns 1. The level <= 15 guard ends the
		// loop at 16, whose threshold is the fallback 100000.
		while (count >= maxForLevel && level <= 15) {
			level++;
			maxForLevel = maxCountForLevel(level);
		}
		return level;
	}

	@Override
	public void release() {
		tipsText = null;
		super.release();
		// Tells the effect layout that its popup is no longer shown.
		listener.setPopupShown(false);
	}

	private class ModelViewHolder {
		public ImageView icon;
		public TextView title;
		public ImageView badge;
	}

	private class ModelGridAdapter extends BaseAdapter {
		Context context;
		int selectedMode;
		List<HomeItem> items;

		/**
		 * selectedMode is the activity's current capture mode id, which drives the highlight until
		 * a cell is clicked.
		 */
		public ModelGridAdapter(Context context, List<HomeItem> items,
				int selectedMode) {
			this.items = items;
			this.context = context;
			this.selectedMode = selectedMode;
			final Drawable iconResource = ViewUtils.createStateDrawable(
					context, R.drawable.mode_cue_normal,
					R.drawable.mode_cue_hl);
			// Writes the outer iconWidth and iconHeight; every page computes the same values from
			// the photo-mode drawable pair.
			iconWidth = iconResource.getMinimumWidth();
			iconHeight = iconResource.getMinimumHeight();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final HomeItem item = items.get(position);
			ModelViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.fragment_model_item, null);
				holder = new ModelViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.model_icon);
				holder.title = (TextView) convertView
						.findViewById(R.id.model_title);
				holder.badge = (ImageView) convertView
						.findViewById(R.id.model_badge);
				// Only newly inflated cells get the fixed icon size; recycled cells keep the size
				// set when they were created.
				final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.icon
						.getLayoutParams();
				layoutParams.width = iconWidth;
				layoutParams.height = iconHeight;
				holder.icon.setLayoutParams(layoutParams);
				convertView.setTag(holder);
			} else {
				holder = (ModelViewHolder) convertView.getTag();
			}
			// Builds a state drawable from the item's two drawable ids, so setSelected switches
			// between them.
			Drawable drawable = ViewUtils.createStateDrawable(context,
					item.row, item.column);
			drawable.setBounds(0, 0, iconWidth, iconHeight);
			holder.title.setText(item.span);
			holder.icon.setImageDrawable(drawable);
			if (selectedIndex == position) {
				holder.icon.setSelected(true);
				holder.title.setSelected(true);
			} else {
				holder.icon.setSelected(false);
				holder.title.setSelected(false);
			}

			// When no cell has been clicked yet, this second check overrides the first and
			// highlights the item whose id equals the current mode; for example, mode 9 lights the
			// AR cell.
			if (-1 == selectedIndex) {
				if (selectedMode == item.id) {
					holder.icon.setSelected(true);
					holder.title.setSelected(true);
				} else {
					holder.icon.setSelected(false);
					holder.title.setSelected(false);
				}
			}

			holder.title.setTextSize(12);
			// The badge on the filter cell stays visible until filter mode is first chosen,
			// because capture_model_fragment defaults to true.
			if (item.id == 16) {
				if (PrefsUtil.getBoolean("capture_model_fragment", true)) {
					holder.badge.setVisibility(View.VISIBLE);
				} else {
					holder.badge.setVisibility(View.GONE);
				}
			}

			return convertView;
		}
	}

	/**
	 * Gives the photo-count threshold for levels 1 to 15, rising from 5 to 10000; any other level,
	 * including 16, gets 100000. createView uses it as the progress maximum.
	 */
	public static int maxCountForLevel(int level) {
		switch (level) {
		case 1:
			return 5;
		case 2:
			return 10;
		case 3:
			return 30;
		case 4:
			return 50;
		case 5:
			return 100;
		case 6:
			return 200;
		case 7:
			return 300;
		case 8:
			return 400;
		case 9:
			return 500;
		case 10:
			return 600;
		case 11:
			return 800;
		case 12:
			return 1000;

		case 13:
			return 2000;
		case 14:
			return 5000;
		case 15:
			return 10000;
		}
		return 100000;
	}
}
