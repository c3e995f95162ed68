/*
 * Shows the mall screen: a two-page banner that advances on a timer, above a two-tab pager whose
 * first page lists downloadable camera filters and whose second lists filter packages fetched from
 * the mall server. The activity is the Handler callback for one ActivityHandler. That handler is
 * shared with both list adapters and, from onResume, with FilterDownloader, so download progress
 * and the banner timer both arrive through handleMessage. The package list pulls data through
 * onRefresh and onLoadMore, which post a query to the server. The response and error listeners
 * then stop the list's refresh or load-more indicator, fill or clear the adapter, and toggle the
 * loading and empty views.
 */
package milero.mall;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.handler.ActivityHandler;
import app.util.ApplicationUtils;
import app.util.PrefsUtil;

import app.net.http.RequestManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import app.net.http.request.JsonRequest;

import com.talmetec.AnalyticsUtil;
import com.ui.TabLinePageIndicator;
import com.ui.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import milero.activity.ActivityHelper;
import milero.activity.BaseActivity;
import milero.activity.WSApplication;
import milero.mall.download.FilterDownloader;

/**
 * Implements XListView's listener so that pull-to-refresh calls onRefresh and load-more calls
 * onLoadMore; onClick serves the back button, both tab labels and the retry text.
 */
public class MallActivity extends BaseActivity implements View.OnClickListener,
		Handler.Callback, XListView.IXListViewListener {

	private TextView titleText;

	/**
	 * Created in onCreate before initViews, because the adapters, the banner timer thread and
	 * onResume all use this same instance.
	 */
	private Handler handler;

	// banner
	private ViewPager bannerPager;
	private LinearLayout bannerDots;
	private List<View> bannerViews;
	/**
	 * One banner page per entry; the loop in initViews, the adapter count and the dot listener all
	 * use this array's length, so bannerImagesCn must have at least as many entries.
	 */
	private int[] bannerImages = { R.drawable.banner_background,
			R.drawable.banner2 };
	private int[] bannerImagesCn = { R.drawable.banner_background,
			R.drawable.banner3 };
	// tabbar
	private TabLinePageIndicator tabIndicator;
	private ViewPager tabPager;
	private TextView tabOne;
	private TextView tabTwo;
	/**
	 * Index of the shown tab page, 0 for downloads and 1 for packages; onClick and the indicator's
	 * page listener keep it in step.
	 */
	private int currentTab = 0;

	// download tab
	private ListView downloadList;
	private CameraFilterAdapter downloadAdapter;
	// package tab
	private XListView packageList;
	private PackageListAdapter packageAdapter;
	private View loadingView;
	private TextView loadingText;

	private TextView emptyText;
	private TextView retryText;
	private ImageView emptyIcon;

	// tab views
	private List<View> tabViews;

	/**
	 * True after onRefresh and false after onLoadMore; the shared listeners read it when a
	 * response arrives to choose which indicator to end and whether to clear the adapter first.
	 */
	private boolean loadingMore;

	/**
	 * Cleared in onDestroy to end the banner timer thread's loop.
	 */
	private boolean running = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall);
		handler = new ActivityHandler(this);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		running = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Routes FilterDownloader's messages to this activity's handler while the screen is shown,
		// then reloads every download item's state and redraws the list.
		FilterDownloader.getInstance().setHandler(handler);
		if (downloadAdapter != null) {
			downloadAdapter.refreshAllStates();
			downloadAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * A new listener is built per request and shared by onRefresh and onLoadMore, so the mode
	 * comes from loadingMore when the response arrives, not when the request was sent.
	 */
	private Response.Listener<JSONObject> newFilterListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				loadingView.setVisibility(View.GONE);
				loadingText.setVisibility(View.GONE);
				emptyIcon.setVisibility(View.INVISIBLE);
				emptyText.setVisibility(View.INVISIBLE);
				retryText.setVisibility(View.INVISIBLE);

				// A true loadingMore means this answers onRefresh, so the pull-to-refresh
				// indicator ends; otherwise the load-more footer ends.
				if (loadingMore) {
					packageList.stopRefresh();
				} else {
					packageList.stopLoadMore();
				}

				try {
					JSONArray jarr = response.getJSONArray("filterpackages");
					int size = jarr.length();

					// A refresh replaces the list, so old packages are cleared first; a load-more
					// response appends to what is already there.
					if (loadingMore) {
						packageAdapter.clear();
					}
					packageAdapter.loadPackages(jarr, size);

					packageAdapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		};
	}

	private Response.ErrorListener newErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				loadingView.setVisibility(View.GONE);
				loadingText.setVisibility(View.GONE);
				// The empty icon, text and retry link appear only when nothing is listed; if
				// earlier packages are still shown, a failed request just hides the loading views.
				if (packageAdapter.getCount() == 0) {
					emptyIcon.setVisibility(View.VISIBLE);
					emptyText.setVisibility(View.VISIBLE);
					retryText.setVisibility(View.VISIBLE);
				}

				if (loadingMore) {
					packageList.stopRefresh();
				} else {
					packageList.stopLoadMore();
				}
			}
		};
	}

	/**
	 * Wires the title bar, banner, tabs and both lists in this order; updateEmptyState and the
	 * timer thread come last because they need packageAdapter, the loading views and bannerPager
	 * already set.
	 */
	private void initViews() {
		titleText = (TextView) this.findViewById(R.id.tv_title);
		ImageView mHeadBackBtn = (ImageView) findViewById(R.id.btn_back);
		mHeadBackBtn.setOnClickListener(this);
		titleText.setText(R.string.title_mall);

		// init banner
		bannerViews = new ArrayList<View>();

		bannerDots = (LinearLayout) this.findViewById(R.id.ll_banner_dot);

		// banner dot
		for (int i = 0; i < bannerImages.length; ++i) {

			ImageView image = new ImageView(this);
			// A cn-zh language tag swaps in the alternate banner images, indexed by the same i.
			if ("cn-zh".equals(ApplicationUtils.getLanguageTag(this))) {
				image.setImageResource(bannerImagesCn[i]);
			} else {
				image.setImageResource(bannerImages[i]);
			}

			image.setScaleType(ImageView.ScaleType.FIT_XY);

			// Only the first banner view gets a URL tag; the click listener in BannerPagerAdapter
			// sends position 0 to the rating flow and opens a tag URL only for other positions
			// that have one set.
			if (i == 0) {
				image.setTag("http://app.appsflyer.com/com.example.mobilego"
						+ "?pid=milero&c=duplicate");
			}
			bannerViews.add(image);

			ImageView dot = new ImageView(this);
			dot.setImageResource(R.drawable.tab_indicator_bg);
			// The enabled state marks the current page's dot; the first page starts selected and
			// BannerPageChangeListener moves the mark.
			dot.setEnabled(i == 0);
			bannerDots.addView(dot);

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dot.getLayoutParams();
			if (lp != null) {
				// Every dot but the last gets a 5dp right margin, so with two images only the
				// first dot is spaced.
				if (i != bannerImages.length - 1) {
					lp.rightMargin = ApplicationUtils.dpToPx(5);
					dot.setLayoutParams(lp);
				}
			}
		}

		bannerPager = (ViewPager) this.findViewById(R.id.banner_pager);
		BannerPagerAdapter bannerAdapter = new BannerPagerAdapter();
		bannerPager.setAdapter(bannerAdapter);
		bannerPager.setOnPageChangeListener(new BannerPageChangeListener());

		// init tab
		tabIndicator = (TabLinePageIndicator) this
				.findViewById(R.id.tab_indicator);
		tabPager = (ViewPager) this.findViewById(R.id.tab_pager);

		tabOne = (TextView) this.findViewById(R.id.tab_one);
		tabOne.setOnClickListener(this);

		tabTwo = (TextView) this.findViewById(R.id.tab_two);
		tabTwo.setOnClickListener(this);

		// tab views
		tabViews = new ArrayList<View>();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// tab one
		View viewTabOne = inflater.inflate(R.layout.tab_download_filter, null,
				false);
		View viewTabTwo = inflater.inflate(R.layout.tab_filter_list, null,
				false);

		downloadList = (ListView) viewTabOne.findViewById(R.id.list_download);
		downloadAdapter = new CameraFilterAdapter(this, handler);
		downloadList.setAdapter(downloadAdapter);
		downloadAdapter.setListView(downloadList);

		// tab two
		packageList = (XListView) viewTabTwo.findViewById(R.id.list_filter);
		loadingView = viewTabTwo.findViewById(R.id.layout_loading);
		loadingText = (TextView) viewTabTwo.findViewById(R.id.tv_loading);

		emptyText = (TextView) viewTabTwo.findViewById(R.id.tv_empty);
		retryText = (TextView) viewTabTwo.findViewById(R.id.tv_retry);
		emptyIcon = (ImageView) viewTabTwo.findViewById(R.id.img_empty);

		retryText.setOnClickListener(this);

		packageAdapter = new PackageListAdapter(this, handler);
		packageList.setPullLoadEnable(false);
		packageList.setPullRefreshEnable(true);
		packageList.setAdapter(packageAdapter);
		packageList.setXListViewListener(this);

		// add views
		tabViews.add(viewTabOne);
		tabViews.add(viewTabTwo);

		TabPagerAdapter pagerAdapter = new TabPagerAdapter();
		tabPager.setAdapter(pagerAdapter);
		tabIndicator.setViewPager(tabPager);
		tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps currentTab and the labels' selected state in step whether the page changed
				// by a swipe or by a tab click.
				currentTab = position;
				switch (position) {
				case 0:
					tabOne.setSelected(true);
					tabTwo.setSelected(false);
					break;
				case 1:
					tabOne.setSelected(false);
					tabTwo.setSelected(true);
					break;

				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		currentTab = 0;
		tabOne.setSelected(true);
		tabPager.setCurrentItem(currentTab);

		// Either keeps the packages already stored locally or starts the first refresh.
		updateEmptyState();

		// advance the banner every 5 seconds until the activity is destroyed
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Message 100 crosses from this background thread to the handler, where
				// handleMessage moves the banner; the view itself is never touched on this thread.
				while (running) {
					SystemClock.sleep(5000);
					handler.sendEmptyMessage(100);
				}
			}
		}).start();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_one:
			currentTab = 0;
			tabPager.setCurrentItem(currentTab);
			break;

		case R.id.tab_two:
			currentTab = 1;
			tabPager.setCurrentItem(currentTab);
			break;

		case R.id.btn_back:
			this.finish();
			break;

		case R.id.tv_retry:
			retry();
			break;

		default:
			break;
		}
	}

	/**
	 * Called from the retry text: starts a refresh, then swaps the empty text and retry link for
	 * the loading views while the empty icon stays shown.
	 */
	public void retry() {
		this.onRefresh();

		loadingView.setVisibility(View.VISIBLE);
		loadingText.setVisibility(View.VISIBLE);
		emptyIcon.setVisibility(View.VISIBLE);
		emptyText.setVisibility(View.INVISIBLE);
		retryText.setVisibility(View.INVISIBLE);
	}

	/**
	 * Reloads the package adapter's items and decides whether to show them or to fetch. More than
	 * one item with the ad flag off keeps the local list. Otherwise the flag is cleared and a
	 * refresh starts with the loading views shown. For example, a count of 1 still triggers
	 * onRefresh, and so does any count while MallService has set the flag after a version
	 * mismatch.
	 */
	private void updateEmptyState() {
		int count = packageAdapter.reloadItems();
		if (count > 1 && !WSApplication.getInstance().isAdEnabled()) {
			loadingView.setVisibility(View.GONE);
			loadingText.setVisibility(View.GONE);
			emptyIcon.setVisibility(View.INVISIBLE);
		} else {
			if (WSApplication.getInstance().isAdEnabled()) {
				WSApplication.getInstance().setAdEnabled(false);
			}
			loadingView.setVisibility(View.VISIBLE);
			loadingText.setVisibility(View.VISIBLE);
			emptyIcon.setVisibility(View.VISIBLE);

			this.onRefresh();
		}

		emptyText.setVisibility(View.INVISIBLE);
		retryText.setVisibility(View.INVISIBLE);
	}

	private class BannerPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Enables only the dot whose index matches the new page.
			for (int i = 0; i < bannerImages.length; ++i) {
				View v = bannerDots.getChildAt(i);
				v.setEnabled(position == i);
			}
		}
	}

	/**
	 * Pages are the prebuilt bannerViews; instantiateItem adds the view itself and returns it as
	 * the page key, which is why isViewFromObject compares by identity.
	 */
	private class BannerPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return bannerImages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ViewPager pager = (ViewPager) container;
			pager.removeView(bannerViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			ViewPager pager = (ViewPager) container;
			pager.addView(bannerViews.get(position), 0);

			// The listener is set again each time the page is created, capturing the position from
			// this call.
			bannerViews.get(position).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (position == 0) {
						ActivityHelper.rateApp(MallActivity.this);
					} else {
						String url = (String) v.getTag();
						if (url != null) {
							AnalyticsUtil.logAnalyticsGroupEvent("AdAct",
									"store");
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							startActivity(intent);
						}
					}
				}
			});
			return bannerViews.get(position);
		}

	}

	/**
	 * Uses the same prebuilt-view scheme as the banner adapter, over the two inflated tab layouts.
	 */
	private class TabPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return tabViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ViewPager pager = (ViewPager) container;
			pager.removeView(tabViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ViewPager pager = (ViewPager) container;
			pager.addView(tabViews.get(position), 0);
			return tabViews.get(position);
		}

	}

	/**
	 * Message 100 is the banner timer and is handled whatever its arguments. Other messages are
	 * handled only when arg1 is 0; otherwise false is returned, so the Handler's own handleMessage
	 * gets them.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		Bundle b = null;
		String name = null;
		if (msg.what == 100) {
			int page = bannerPager.getCurrentItem();
			// Advances one page and wraps: with two images, page 1 becomes (1 + 1) % 2 = 0.
			bannerPager.setCurrentItem((++page) % bannerImages.length);
			return true;
		}

		if (msg.arg1 != 0) {
			return false;
		}

		switch (msg.what) {
		// arg2 carries the progress for the item named in the downname extra.
		case 1: // download progress
			b = msg.getData();
			name = b.getString("downname");
			downloadAdapter.updateProgress(name, msg.arg2);
			break;

		case 2: // download completed
			b = msg.getData();
			name = b.getString("downname");
			// Completion is passed to the adapter as progress 100.
			downloadAdapter.updateProgress(name, 100);
			break;

		default:
			break;
		}

		return true;
	}

	@Override
	public void onRefresh() {
		// The upper bound is the count MallService stores from the server; before one is stored, 0
		// falls back to 10, so the request asks for packages 1 to 10.
		int count = PrefsUtil.getInt("filterpackage_count", 0);
		if (count == 0) {
			count = 10;
		}

		RequestQueue mRequestQueue = RequestManager.getQueue();
		Map<String, String> params = new HashMap<String, String>();
		params.put("lang", ApplicationUtils.getLanguageTag(this));
		params.put("from", "1");
		params.put("to", Integer.toString(count));
		mRequestQueue.add(new JsonRequest(Request.Method.POST,
				MallService.serverUrl() + "/public/index.php?_url=/milero/filterPackageQuery",
				params, newFilterListener(), newErrorListener()));
		// Set after the request is queued; the listener reads it only when the response arrives.
		loadingMore = true;
	}

	@Override
	public void onLoadMore() {
		// A value of -1 from the adapter means there is no package to continue from, so nothing is
		// requested. Otherwise the next five ids follow: a last id of 12 asks for 13 to 17.
		int from = packageAdapter.lastPackageId();
		if (from == -1) {
			return;
		}
		RequestQueue mRequestQueue = RequestManager.getQueue();
		Map<String, String> params = new HashMap<String, String>();
		params.put("lang", ApplicationUtils.getLanguageTag(this));
		params.put("from", Integer.toString(from + 1));
		params.put("to", Integer.toString(from + 5));
		mRequestQueue.add(new JsonRequest(Request.Method.POST,
				MallService.serverUrl() + "/public/index.php?_url=/milero/filterPackageQuery",
				params, newFilterListener(), newErrorListener()));
		loadingMore = false;
	}
}
