/*
 * Builds and drives a full-screen capture-mode picker shown over the camera preview. inflateView
 * fills a header with the date, a random bundled tip that a tip fetched over the network may
 * replace, a VIP badge and photo-count progress. It then splits the mode list from initDataList
 * into pages of eight, each a four-column grid in a ViewPager. Grid taps, button taps and the
 * background icon loader post messages to mHandler, and handleMessage turns these into activity
 * calls; dismiss removes pending messages and nulls mTextTips so late callbacks change nothing.
 * show pauses OpenGL drawing of the camera capture while the picker covers it, and dismiss resumes
 * it.
 */
package milero.activity.capture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talmetec.AnalyticsUtil;
import com.android.volley.RequestManager;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alletro.render.openglutils.OpenGlUtils;
import com.database.DataBaseManager;
import com.ui.CirclePageIndicator;
import com.ui.ViewHelper;
import com.utils.ImageUtil;
import com.utils.Log;
import com.utils.SharedPrefsUtil;
import com.utils.ToastController;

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

import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.activity.homepage.TypeData;
import milero.activity.setting.ProductIntroductionActivity;
import milero.mall.CameraFilterAdapter;
import milero.mall.MallActivity;
import milero.mall.PersonalFiltersActivity;
import milero.update.UpdateService;

/**
 * Serves as the click listener for the header buttons and as the item listener for every page's
 * grid, so one onClick and one onItemClick handle all of them.
 */
public class ModelFullSelectLayout extends AbstractScreenLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "ModelSelectLayout";
	/**
	 * Message codes are handled in handleMessage and removed in dismiss; posting them defers the
	 * activity calls until the handler runs, after the click callback has returned.
	 */
	private static final int KMessageClickModel = 1;
	private static final int KMessageClickChartBoost = 2;
	private static final int KMessageLoadTopBitmap = 3;
	
	private ViewGroup mRootView;
	private TextView mTextYearMonth;
	private TextView mTextDay;
	private TextView mTextWeek;
	private View mViewVIPLevel;
	private TextView mTextTips;
	private ProgressBar mProgressBar;
	private TextView mTextPhotoTaken;
	/**
	 * Holds the thread started in inflateView; getTip only enqueues a request, so the thread
	 * finishes right after queuing.
	 */
	private Thread mGetTipThread;
	
	private LayoutInflater mInflater;
	private ViewPager mGridCamera;
	private CirclePageIndicator mGridIndicator;

	private View mBtnClose1;
	private View mBtnClose2;
	private View mBtnGo;
	
	private List<TypeData> mDataLists;
	private CameraControlBar mCameraControlBar;

	private TextView mTextChartBoost;
	/**
	 * Position of the last tapped grid item within its own page, or -1 before any tap; while it is
	 * -1, each grid highlights the entry matching the activity's previous capture mode instead.
	 */
	private int mPreSelPos = -1;
	private String marketUrl;
	private String iconUrl;
	private String mNativeAdTitle;
	/**
	 * Items per ViewPager page; with the four columns set in inflateView this gives two rows per
	 * page.
	 */
	private final int mMaxCountPrePage = 8;
	/**
	 * Icon size comes from the magic_up/magic_down selector in the GridAdapter constructor and is
	 * applied to every grid icon so all cells match.
	 */
	private int mGridImgWidth;
	private int mGridImgHeight;
	private MyPagerAdapter mPagerAdapter;
	private EffectCaptureModel mEffectCaptureModel;
	
	public ModelFullSelectLayout(CaptureActivity activity, ViewGroup attachView, View switcher, int layoutResId, EffectCaptureModel effectCaptureModel) {
		super(activity, attachView, switcher, layoutResId);
		Log.v(TAG, "create ModelSelectLayout");
		mEffectCaptureModel = effectCaptureModel;
		initChartboost();
	}

	@Override
	public ViewGroup inflateView(CaptureActivity activity, int layoutResId) {
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCameraControlBar = activity.getCameraControlBar();
		mRootView = (ViewGroup) mInflater.inflate(layoutResId, null, false);

		// Splitting on dashes yields year, month, day and weekday name; indexes 0 and 1 form the
		// year-month label, 2 the day and 3 the weekday.
		String Date1[] = new SimpleDateFormat("yyyy-MM-dd-EEEE", Locale.getDefault()).format(new Date()).split("-");

		mTextYearMonth = (TextView) mRootView.findViewById(R.id.textViewYearMonth);
		mTextYearMonth.setText(Date1[0] + "-" + Date1[1]);
		mTextDay = (TextView) mRootView.findViewById(R.id.textViewDay);
		mTextDay.setText(Date1[2]);
		mTextWeek = (TextView) mRootView.findViewById(R.id.textViewWeek);
		mTextWeek.setText(Date1[3]);
		// getTip only queues a request whose reply later overwrites mTextTips; any exception while
		// queuing is printed, not thrown, so inflation continues.
		mGetTipThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getTip();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mGetTipThread.start();
		mTextTips = (TextView) mRootView.findViewById(R.id.textViewTips);
		int[] arrayTipsRes = new int[] { R.string.tips1, R.string.tips2, R.string.tips3, R.string.tips4, R.string.tips5,
				R.string.tips6, R.string.tips7, R.string.tips8, R.string.tips9, R.string.tips10, R.string.tips11,
				R.string.tips12, R.string.tips13, R.string.tips14, R.string.tips15, R.string.tips16, R.string.tips17,
				R.string.tips18, R.string.tips19, R.string.tips20, R.string.tips21, R.string.tips22, R.string.tips23,
				R.string.tips24, R.string.tips25, R.string.tips26, R.string.tips27, R.string.tips28, R.string.tips29,
				R.string.tips30, R.string.tips31, R.string.tips32, R.string.tips33, R.string.tips34, R.string.tips35,
				R.string.tips36, R.string.tips37, R.string.tips38, R.string.tips39, R.string.tips40, R.string.tips41,
				R.string.tips42, R.string.tips43, R.string.tips44, R.string.tips45, R.string.tips46, R.string.tips47,
				R.string.tips48, R.string.tips49, R.string.tips50, R.string.tips51, R.string.tips52, R.string.tips53,
				R.string.tips54, R.string.tips55 };
		// A bundled tip is shown at once, its index drawn by OpenGlUtils.rnd between 0 and the
		// array length minus one (54); a fetched tip may replace it.
		int rndIndex = OpenGlUtils.rnd(0, arrayTipsRes.length - 1);
		mTextTips.setText(arrayTipsRes[rndIndex]);
		mViewVIPLevel = (View) mRootView.findViewById(R.id.ViewVIPLevel);
		mTextPhotoTaken = (TextView) mRootView.findViewById(R.id.textViewPhototaken);
		
		mTextChartBoost = (TextView) mRootView.findViewById(R.id.model_chart_boost);
		mTextChartBoost.setOnClickListener(this);
		mBtnClose1 = (View) mRootView.findViewById(R.id.ctl_button_close);
		mBtnClose1.setOnClickListener(this);
		mBtnClose2 = (View) mRootView.findViewById(R.id.button_close_module);
		mBtnClose2.setOnClickListener(this);
		mBtnGo = (View) mRootView.findViewById(R.id.buttonGoTo);
		mBtnGo.setOnClickListener(this);
		mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);

		// Defaults to level 1 when nothing is stored; the clamp to 13 is needed because
		// arrayVIP_Define holds 13 badges and is indexed by nVipLevel - 1.
		int nVipLevel = SharedPrefsUtil.getInt("viplevel", 1);
		if (nVipLevel > 13) {
			nVipLevel = 13;
		}

		// The bar and label show progress toward the current level's threshold: level 3 with 12
		// photos gives a max of 30 and the text 12/30.
		int nProgressMax = ModelFullSelectLayout.GetMaxProgress(nVipLevel);
		int nPhotoTakenCount = SharedPrefsUtil.getInt("phototakencount", 0);
		mProgressBar.setMax(nProgressMax);
		mProgressBar.setProgress(nPhotoTakenCount);

		int arrayVIP_Define[] = { R.drawable.v1, R.drawable.v2, R.drawable.v3, R.drawable.v4, R.drawable.v5,
				R.drawable.v6, R.drawable.v7, R.drawable.v8, R.drawable.v9, R.drawable.v10, R.drawable.v11,
				R.drawable.v12, R.drawable.v13 };

		// At level 1 the go-to button is hidden, so the buttonGoTo branch in onClick can only be
		// reached from level 2 up.
		if (1 == nVipLevel) {
			mBtnGo.setVisibility(View.GONE);
		}
		mViewVIPLevel.setBackgroundResource(arrayVIP_Define[nVipLevel - 1]);
		mTextPhotoTaken.setText("" + nPhotoTakenCount + "/" + nProgressMax);

		// 如果进入了点击录像模式，录像模式需要统计的标记删除
		SharedPrefsUtil.remove("is_video_model_not_click");
		initDataList();

		mGridCamera = (ViewPager) mRootView.findViewById(R.id.layout_camera_grid_view);
		mGridIndicator = (CirclePageIndicator) mRootView.findViewById(R.id.layout_camera_indicator);

		ArrayList<View> viewLists = new ArrayList<View>();
		// The page count is the ceiling of size / 8, computed as (size - 1) / 8 + 1; 11 entries
		// give 10 / 8 + 1 = 2 pages, holding items 0-7 and 8-10. initDataList adds at least four
		// entries, so size is never zero here.
		for (int i = 0; i < ((mDataLists.size() - 1) / mMaxCountPrePage) + 1; i++) {
			GridView cameraGrid = (GridView) LayoutInflater.from(activity).inflate(R.layout.homepage_grid, null);
			cameraGrid.setHorizontalSpacing(com.utils.Utils.dpToPixel(5));
			cameraGrid.setVerticalSpacing(com.utils.Utils.dpToPixel(5));
			cameraGrid.setNumColumns(4);
			List<TypeData> subList = null;
			// Full pages take exactly eight entries and the last page takes what remains up to the
			// list end, so subList never runs past size.
			if (mDataLists.size() > (i + 1) * mMaxCountPrePage) {
				subList = mDataLists.subList(i * mMaxCountPrePage, (i + 1) * mMaxCountPrePage);

			} else {
				subList = mDataLists.subList(i * mMaxCountPrePage, mDataLists.size());
			}
			// Each page gets its own adapter over a subList of mDataLists, so grid positions are
			// page-relative; getPreCaptureModel supplies the mode highlighted before any tap.
			GridAdapter gridAdapter = new GridAdapter(activity, subList, activity.getPreCaptureModel());
			cameraGrid.setAdapter(gridAdapter);
			cameraGrid.setOnItemClickListener(this);
			viewLists.add(cameraGrid);
		}

		mPagerAdapter = new MyPagerAdapter(viewLists);
		mGridCamera.setAdapter(mPagerAdapter);
		mGridIndicator.setViewPager(mGridCamera);
		// A single page needs no indicator; INVISIBLE keeps its space in the layout, which GONE
		// would not.
		if (viewLists.size() == 1) {
			mGridIndicator.setVisibility(View.INVISIBLE);
		} else {
			mGridIndicator.setVisibility(View.VISIBLE);
		}

		return mRootView;
	}

	/**
	 * Returns the first level whose threshold from GetMaxProgress is above the count, e.g. 12
	 * photos: 12 >= 5 gives level 2, 12 >= 10 gives level 3, 12 < 30 stops at 3. At most 16.
	 */
	public static int GetVIP_Level(int nPhotoTakenCount) {
		int nVipLevel = 1;
		int nPhotoTakenStep = GetMaxProgress(nVipLevel);
		while (nPhotoTakenCount >= nPhotoTakenStep && nVipLevel <= 15) {
			++nVipLevel;
			nPhotoTakenStep = GetMaxProgress(nVipLevel);
		}
		return nVipLevel;
	}

	/**
	 * Maps a level to its photo-count threshold, from 5 at level 1 up to 10000 at level 15; any
	 * other level, including the 16 that GetVIP_Level can return, falls to 100000. inflateView
	 * uses the result as the progress bar maximum.
	 */
	public static int GetMaxProgress(int nVIP_Level) {
		int nPhotoTakenStep;
		switch (nVIP_Level) {
		case 1:
			nPhotoTakenStep = 5;
			break;
		case 2:
			nPhotoTakenStep = 10;
			break;
		case 3:
			nPhotoTakenStep = 30;
			break;
		case 4:
			nPhotoTakenStep = 50;
			break;
		case 5:
			nPhotoTakenStep = 100;
			break;
		case 6:
			nPhotoTakenStep = 200;
			break;
		case 7:
			nPhotoTakenStep = 300;
			break;
		case 8:
			nPhotoTakenStep = 400;
			break;
		case 9:
			nPhotoTakenStep = 500;
			break;
		case 10:
			nPhotoTakenStep = 600;
			break;
		case 11:
			nPhotoTakenStep = 800;
			break;
		case 12:
			nPhotoTakenStep = 1000;
			break;
		case 13:
			nPhotoTakenStep = 2000;
			break;
		case 14:
			nPhotoTakenStep = 5000;
			break;
		case 15:
			nPhotoTakenStep = 10000;
			break;
		default:
			nPhotoTakenStep = 100000;
		}
		return nPhotoTakenStep;
	}

	/**
	 * Builds a POST to the tips endpoint carrying the UI language and fixed type and range
	 * parameters, then adds it to the shared Volley queue; the listeners below handle the reply.
	 */
	private void getTip() {
		RequestQueue queue = RequestManager.getRequestQueue();
		Map<String, String> pas = new HashMap<String, String>();
		String url = "http://api.example/public/index.php?_url=/milero/tipsQuery";
		pas.put("lang", com.utils.Utils.getlangString(activity));
		pas.put("type", Integer.toString(1));
		pas.put("from", Integer.toString(1));
		pas.put("to", Integer.toString(7));

		// method 1 is POST
		JsonObjectRequest myReq = new JsonObjectRequest(1, url, pas, getTipSuccessListener(),
				getTipErrorListener());
		queue.add(myReq);
	}

	/**
	 * On success, picks a random index into the tips array and shows that entry's content if it is
	 * non-empty; an empty chosen entry leaves the bundled tip in place. With 7 tips and index 3,
	 * the loop stops at the fourth entry.
	 */
	private Response.Listener<JSONObject> getTipSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// dismiss and destroy null mTextTips, so a reply that arrives after the picker
					// closes changes nothing.
					if (null != mTextTips) {
						JSONArray jarray = response.getJSONArray("tips");
						int count = jarray.length();
						int rndIndex = OpenGlUtils.rnd(0, count - 1);
						int i;
						for (i = 0; i < count; i++) {
							JSONObject tmpObj = jarray.getJSONObject(i);
							String content = tmpObj.getString("content");
							if (rndIndex == i && content.length() > 0) {
								if (null != mTextTips) { //用户可能已经退出
									mTextTips.setText(content);
								}
								break;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Failures are ignored, which keeps the locally chosen tip on screen.
	 */
	private Response.ErrorListener getTipErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};
	}

	/**
	 * Entries appear in the grid in this order: three fixed modes, then each optional mode only if
	 * cameraIsInstalled reports its key, and finally type 15, which onItemClick treats as opening
	 * the mall.
	 */
	public void initDataList() {
		mDataLists = new ArrayList<TypeData>();
		mDataLists.add(new TypeData(0, R.drawable.magic_up, R.drawable.magic_down, R.string.home_take_capture));
		mDataLists.add(new TypeData(9, R.drawable.grids_up, R.drawable.grids_down, R.string.multi_grid_name));
		mDataLists.add(new TypeData(16, R.drawable.fragment_model_normal, R.drawable.fragment_model_selected, R.string.fragment_name));
		if (com.utils.Utils.cameraIsInstalled(CameraFilterAdapter.videoRecKey))
			mDataLists.add(new TypeData(10, R.drawable.video_up, R.drawable.video_down, R.string.model_video));
		if (com.utils.Utils.cameraIsInstalled(CameraFilterAdapter.panoramaKey))
			mDataLists.add(new TypeData(1, R.drawable.quanj_up, R.drawable.quanj_down, R.string.capture_panorama));
		if (com.utils.Utils.cameraIsInstalled(CameraFilterAdapter.faceKey))
			mDataLists.add(new TypeData(7, R.drawable.smile_up, R.drawable.smile_down, R.string.capture_smile));
		if (com.utils.Utils.cameraIsInstalled(CameraFilterAdapter.decolorKey))
			mDataLists.add(new TypeData(2, R.drawable.tuose_up, R.drawable.tuose_down, R.string.capture_decolor));
		if (com.utils.Utils.cameraIsInstalled(CameraFilterAdapter.tiltShiftKey))
			mDataLists.add(new TypeData(5, R.drawable.jins_up, R.drawable.jins_down, R.string.capture_tiltshift_f));
		mDataLists.add(new TypeData(15, R.drawable.more_camera, R.drawable.more_camera, R.string.model_more));
	}

	/**
	 * Reads the NativeAd block from the cached update config: the target URL, the icon URL and a
	 * title chosen by locale. A JSON error leaves these fields unset, but the icon step below
	 * still runs.
	 */
	private void initChartboost() {
		if (UpdateService.CONFING_STRING != null) {
			JSONObject updateObject;
			try {
				updateObject = new JSONObject(UpdateService.CONFING_STRING);
				JSONObject nativeAd = updateObject.getJSONObject("NativeAd");
				marketUrl = nativeAd.getString("URL");
				iconUrl = nativeAd.getString("Icon");
				if (isLanguageChina()) {
					mNativeAdTitle = nativeAd.getString("TitleCN");
				} else {
					mNativeAdTitle = nativeAd.getString("TitleEN");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The icon bitmap is cached on the activity. The first time, it is downloaded and
			// decoded on a worker thread, stored, and applied through KMessageLoadTopBitmap on the
			// handler; otherwise the cached bitmap is applied at once, which needs mTextChartBoost
			// already assigned.
			if (activity != null && activity.getTopBitmap() == null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Bitmap topBitmap = BitmapFactory.decodeFile(ImageUtil.storeImageFileFromUrl(iconUrl));
						if (activity != null) {
							activity.setTopBitmap(topBitmap);
							mHandler.sendEmptyMessage(KMessageLoadTopBitmap);
						}
					}
				}).start();
			} else {
				setTopBitmap();
			}

		}
	}

	/**
	 * Sets the ad title on the text view and places the cached icon above it, sized to the minimum
	 * size of the app_chart_boost_selecter drawable.
	 */
	private void setTopBitmap() {
		mTextChartBoost.setText(mNativeAdTitle);
		BitmapDrawable bd = new BitmapDrawable(activity.getResources(), activity.getTopBitmap());
		Drawable topDrawable = activity.getResources().getDrawable(R.drawable.app_chart_boost_selecter);
		bd.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
		mTextChartBoost.setCompoundDrawables(null, bd, null, null);
	}

	/**
	 * True for the Chinese language with any country except tw (cn, hk or no country included),
	 * which selects TitleCN; every other locale uses TitleEN.
	 */
	private boolean isLanguageChina() {
		Locale l = Locale.getDefault();
		String language = l.getLanguage();
		String country = l.getCountry().toLowerCase(l);
		boolean isChina = "zh".equals(language) && ("cn".equals(country) || !"tw".equals(country));
		return isChina;
	}

	/**
	 * Pauses OpenGL drawing before showing the picker, then animates the close button in and
	 * blocks capture until dismiss enables it again.
	 */
	@Override
	public void show() {
		//暂停SurfaceView
		if (mEffectCaptureModel != null && mEffectCaptureModel.mCameraCapture != null) {
			mEffectCaptureModel.mCameraCapture.setOpenglPaused(true);
		}
		super.show();
		mBtnClose2.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_135_show));
		mCameraControlBar.enableCapture(false);
	}

	@Override
	public void dismiss() {
		//恢复SurfaceView
		if (mEffectCaptureModel != null && mEffectCaptureModel.mCameraCapture != null) {
			mEffectCaptureModel.mCameraCapture.setOpenglPaused(false);
		}
		// Nulling mTextTips makes a late tip reply a no-op, and removing the pending messages
		// stops any queued layout switch or icon update from running after dismissal.
		mTextTips = null;
		mCameraControlBar.enableCapture(true);
		mHandler.removeMessages(KMessageClickModel);
		mHandler.removeMessages(KMessageClickChartBoost);
		mHandler.removeMessages(KMessageLoadTopBitmap);
		super.dismiss();
	}
	
    @Override
    public boolean handleMessage(Message msg) {
    	// With no activity, the message is reported as unhandled; the inner activity checks repeat
    	// this guard.
    	if(activity == null) return false;
        switch (msg.what) {
            case KMessageClickModel:
                if (activity != null) {
                    activity.layoutSurfaceView(true);
                }
                break;
            case KMessageClickChartBoost:
                if (activity != null)
                {
                	// Reached when the native ad has no market URL; the activity switches to
                	// layout 11.
                	activity.switchModelLayout(11);
                }
                break;
            case KMessageLoadTopBitmap:
                if (activity != null)
                {
                	// The worker may have decoded a null bitmap, in which case the view is left as
                	// it is.
                	if (activity.getTopBitmap() != null) {
                		setTopBitmap();
					}
                }
                break;
        }
        return true;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Marks the ad selected and colors its text blue. With a market URL it logs an analytics
		// event, opens the URL through a chooser and returns to the saved capture mode; otherwise
		// it posts KMessageClickChartBoost. The view is then made unclickable, so later taps do
		// nothing.
		case R.id.model_chart_boost: {
			TextView textView = (TextView) mRootView.findViewById(R.id.model_chart_boost);
			textView.setSelected(true);
			textView.setTextColor(Color.rgb(0x00, 0xAE, 0xFF));
			
			if(marketUrl != null && !"".equals(marketUrl)){
				AnalyticsUtil.logAnalyticsGroupEvent("AdAct", "mode");
				if (activity != null) {
					ProductIntroductionActivity.intentChooser(activity, marketUrl);
					activity.switchModelLayout(SharedPrefsUtil.getInt("capture_mode", 0));
				}
			}else{
				Message message = mHandler.obtainMessage(KMessageClickChartBoost);
				mHandler.sendMessage(message);
			}
			textView.setClickable(false);
		}
			break;
		case R.id.buttonGoTo:
			if (activity != null) {
				// Package 1's title and filter picture URL come from the local database; if either
				// is null or empty, the mall opens instead of that package's filter page.
				String packagetitle = DataBaseManager.getInstance().getpackagedetailtitle(1);
				String packagefilterspicurl = DataBaseManager.getInstance().getpackageFilterspicurl(1);
				if ((packagetitle == null || packagetitle.isEmpty()) || (packagefilterspicurl == null || packagefilterspicurl.isEmpty())) {
					Intent intent = new Intent(activity, MallActivity.class);
					activity.startActivity(intent);	
				} else {
					Intent intent = new Intent(activity, PersonalFiltersActivity.class);
					intent.putExtra("packageid", 1);
					intent.putExtra("type", 1);
					intent.putExtra("packagefilterspicurl", packagefilterspicurl);
					intent.putExtra("packageTitle", packagetitle);
					activity.startActivity(intent);
				}
			}
			break;
		case R.id.ctl_button_close:
		case R.id.button_close_module:
			// Both close buttons hand control back through layoutControl, which switches away from
			// this layout.
			if (layoutControl != null) {
				layoutControl.switchOnScreenLayout(this);
			}
			break;
		}
	}

	@Override
	protected void restoreState() {
	}

	@Override
	public void destroy() {
		// mTextTips is nulled so a tip reply arriving after destroy is ignored; showModelAnimation
		// runs only after super.destroy has finished.
		marketUrl = null;
		mTextTips = null;
		super.destroy();
		mEffectCaptureModel.showModelAnimation();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Stores the page-relative position and redraws only this page's grid, so the tapped cell
		// is highlighted.
		mPreSelPos = position;
		GridAdapter adapter = (GridAdapter) parent.getAdapter();
		adapter.notifyDataSetChanged();
		TypeData data = (TypeData) adapter.getItem(position);

		// The mode saved before this tap becomes the activity's previous mode; it has to be read
		// before capture_mode is overwritten below.
		int model = SharedPrefsUtil.getInt("capture_mode", 0);
		if (activity != null) {
			activity.setPreCaptureModel(model);
		}
		model = data.mType;
		
		// Video (type 10) on unsupported devices shows a toast and still posts KMessageClickModel,
		// but capture_mode keeps its old value.
		if (model == 10 && com.utils.Utils.notSupportVideoEffect()) {
			if (activity != null) {
				ToastController.showToast(activity, R.string.recordnotsupport, Toast.LENGTH_LONG);
			}
			Message message = mHandler.obtainMessage(KMessageClickModel);
			mHandler.sendMessage(message);
		} else if (model == 15 && activity != null) {
			Intent intent = new Intent(activity, MallActivity.class);
			activity.startActivity(intent);
			activity.switchModelLayout(SharedPrefsUtil.getInt("capture_mode", 0));
		} else {
			// Choosing type 16 saves false to the flag that getView reads for its notice badge, so
			// the badge is hidden from then on.
			if (model == 16) {
				SharedPrefsUtil.saveBoolean("capture_model_fragment", false); 
			}
			SharedPrefsUtil.saveInt("capture_mode", model);
			Message message = mHandler.obtainMessage(KMessageClickModel);
			mHandler.sendMessage(message);
		}
	}

	private class GridAdapter extends BaseAdapter {
		List<TypeData> gridList;
		Context context;
		int mDefaultSelectedEffect;

		/**
		 * Each constructor rewrites the outer mGridImgWidth and mGridImgHeight with the same
		 * selector's minimum size, so the size is identical for every page.
		 */
		public GridAdapter(Context context, List<TypeData> gridList, int nDefaultSelectedEffect) {
			this.gridList = gridList;
			this.context = context;
			this.mDefaultSelectedEffect = nDefaultSelectedEffect;
			
			Drawable topImg = ViewHelper.createSelecter(context, R.drawable.magic_up, R.drawable.magic_down);
			mGridImgWidth = topImg.getMinimumWidth();
			mGridImgHeight = topImg.getMinimumHeight();
		}

		@Override
		public int getCount() {
			return gridList.size();
		}

		@Override
		public Object getItem(int position) {
			return gridList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TypeData data = gridList.get(position);

			Holder holder;
			// New cells have their icon view resized once to the shared grid size; recycled cells
			// reuse the Holder stored in their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.homepage_grid_item, null);
				holder = new Holder();
				holder.gridIcon = (ImageView) convertView.findViewById(R.id.grid_icon);
				holder.gridText = (TextView) convertView.findViewById(R.id.grid_text);
				holder.gridNotice = (ImageView) convertView.findViewById(R.id.grid_notice);

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.gridIcon.getLayoutParams();
				lp.width = mGridImgWidth;
				lp.height = mGridImgHeight;
				holder.gridIcon.setLayoutParams(lp);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			Drawable topImg = ViewHelper.createSelecter(context, data.mNormalRes, data.mPressedRes);
			// Set the size which size is actually showed.otherwise,the size of the drawable would change
			// with the BitmapFactory have got and changed the size of drawable.
			topImg.setBounds(0, 0, mGridImgWidth, mGridImgHeight);

			holder.gridText.setText(data.mNameRes);
			holder.gridIcon.setImageDrawable(topImg);
			
			// After a tap, the highlight follows mPreSelPos. While no tap has happened, the block
			// below overrides it and matches by mode type instead of by position.
			if (mPreSelPos == position) {
				holder.gridIcon.setSelected(true);
				holder.gridText.setSelected(true);
			} else {
				holder.gridIcon.setSelected(false);
				holder.gridText.setSelected(false);
			}
			
			if (-1 == mPreSelPos) {
				if (mDefaultSelectedEffect == data.mType) {
					holder.gridIcon.setSelected(true);
					holder.gridText.setSelected(true);
				} else {
					holder.gridIcon.setSelected(false);
					holder.gridText.setSelected(false);
				}
			}
			holder.gridText.setTextSize(12.0F);
			
			// Only the type 16 cell sets the notice badge, which stays visible until
			// capture_model_fragment is saved as false.
			if (data.mType == 16) {
				if (SharedPrefsUtil.getBoolean("capture_model_fragment", true)) {
					holder.gridNotice.setVisibility(View.VISIBLE);
				} else {
					holder.gridNotice.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		class Holder {
			ImageView gridIcon;
			TextView gridText;
			ImageView gridNotice;
		}
	}

	/**
	 * Pages are the prebuilt grid views themselves, so each view is also its own page key and
	 * isViewFromObject compares by identity.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		private List<View> mViewList;

		public MyPagerAdapter(List<View> list) {
			this.mViewList = list;
		}

		@Override
		public int getCount() {
			return mViewList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page from the container but keeps it in mViewList, so instantiateItem
			// can add the same view back later.
			container.removeView(mViewList.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {

			((ViewGroup) container).addView(mViewList.get(position));
			return (mViewList.get(position));
		}
	}
}
