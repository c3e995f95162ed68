/*
 * Builds and runs an effect picker panel over the camera screen: a swipeable pager of effect
 * pages, three tab buttons, a normal bar and an edit bar that take turns, and a background thread
 * that fills a shared thumbnail map. createView inflates the layout, wires the tabs and buttons,
 * and builds the pages, which all receive the same bitmap map. The preload thread fills that map
 * and posts message 0, and handleMessage then redraws every page adapter. Picking an effect stores
 * its id in preferences, applies it to the camera preview, forwards it to the capture layout and
 * calls captureConfig.switchPanel with this panel. hide tears everything down in order: pages,
 * handler, thread, cached bitmaps, pager adapter, then the listener.
 */
package milero.activity.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ui.MyViewPager;
import com.ui.TabLinePageIndicator;

import app.effect.EffectInfo;
import app.effect.EffectManager;
import app.effect.EffectPresets;
import app.util.ApplicationUtils;
import app.util.PrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import milero.R;
import milero.activity.CaptureActivity;
import milero.activity.WSApplication;

public class CapturePanel2 extends PanelCaptureModel implements View.OnClickListener,
		EffectPanelView.OnEffectSelectedListener {
	private View shutterButton;
	private View returnButton;
	private LinearLayout tabGroupCapture;
	private LinearLayout tabGroupEffect;
	private LinearLayout tabGroupVideo;
	private View editBar;
	private View normalBar;
	private ImageView iconCapture;
	private ImageView iconVideo;
	private ImageView iconEffect;
	private TextView tabLabelA;
	private TextView tabLabelB;
	private TextView tabLabelC;
	private ImageView previewImage;
	/**
	 * Receives selected effects and adapter resets. Set to null at the end of hide, and
	 * onEffectSelected calls it without a null check, so selection has to happen while the panel
	 * is shown.
	 */
	private EffectCaptureLayout listener;
	/**
	 * Thumbnails keyed by each effect's unmodified thumbnail string. PreloadThread writes to it,
	 * and the pages' adapters read it when drawing. hide recycles every bitmap in it and then
	 * drops the map.
	 */
	private Map<String, Bitmap> bitmapCache;
	private RelativeLayout rootView;
	private MyViewPager viewPager;
	private TabLinePageIndicator tabIndicator;
	private EffectPagerAdapter pagerAdapter;
	private LayoutInflater inflater;
	private EffectPanelView effectGridPage;
	private FavoriteEffectView favoritesPage;
	private EffectPanelView specialEffectPage;
	private PreloadThread preloadThread;
	/**
	 * Read once from the "capture_mode" preference in createView. The value 10 hides the video tab
	 * and leaves the favourites page out of the pager.
	 */
	private int captureMode = 0;
	/**
	 * When true, onPanelShown picks the starting page from EffectManager's default group id
	 * instead of its tab type. It is set through setInEditMode before the panel is shown.
	 */
	public boolean inEditMode = false;

	public CapturePanel2(CaptureActivity activity, ViewGroup parent, View attachView, int layoutResId, EffectCaptureLayout listener) {
		super(activity, parent, attachView, layoutResId);
		this.listener = listener;
	}

	/**
	 * Saves the id as "effect_type_id" and makes it the camera preview effect. An id of -1 is
	 * first replaced by a random id from EffectManager, so the stored value is that random id,
	 * never -1.
	 */
	private void updateEffect(int cid) {
		if (cid == -1) {
			cid = EffectManager.randomEffectId();
		}
		PrefsUtil.putInt("effect_type_id", cid);
		activity.getCameraController().setPreviewEffect(cid);
	}

	/**
	 * Highlights the icon and label for a pager position, then shows or hides the shutter group
	 * and effect_hand. Position 1 is the favourites page unless the video tab is gone. In that
	 * case the pager holds only the grid and special pages, so position 1 is the special page and
	 * the effect tab is lit instead.
	 */
	public void updateTabs(int tab) {
		if (this.activity == null) {
			return;
		}
		// Any position other than 1 cancels a drag on the favourites page. favoritesPage is
		// dereferenced here, so this needs the pages that hide releases.
		if (tab != 1) {
			this.favoritesPage.cancelDrag();
		}
		switch (tab) {
		case 0:
			this.iconCapture.setSelected(true);
			this.iconVideo.setSelected(false);
			this.iconEffect.setSelected(false);
			this.tabLabelA.setTextColor(this.activity.getResources().getColor(R.color.tab_color_select));
			this.tabLabelB.setTextColor(this.activity.getResources().getColor(R.color.tab_color_normal));
			this.tabLabelC.setTextColor(this.activity.getResources().getColor(R.color.tab_color_normal));
			break;
		case 1:
			if (this.tabGroupVideo.getVisibility() == View.GONE) {
				this.iconCapture.setSelected(false);
				this.iconVideo.setSelected(false);
				this.iconEffect.setSelected(true);
				this.tabLabelA.setTextColor(this.activity.getResources().getColor(R.color.tab_color_normal));
				this.tabLabelB.setTextColor(this.activity.getResources().getColor(R.color.tab_color_normal));
				this.tabLabelC.setTextColor(this.activity.getResources().getColor(R.color.tab_color_select));
				break;
			}
			this.iconCapture.setSelected(false);
			this.iconVideo.setSelected(true);
			this.iconEffect.setSelected(false);
			this.tabLabelA.setTextColor(this.activity.getResources().getColor(R.color.tab_color_normal));
			this.tabLabelB.setTextColor(this.activity.getResources().getColor(R.color.tab_color_select));
			this.tabLabelC.setTextColor(this.activity.getResources().getColor(R.color.tab_color_normal));
			break;
		case 2:
			this.iconCapture.setSelected(false);
			this.iconVideo.setSelected(false);
			this.iconEffect.setSelected(true);
			this.tabLabelA.setTextColor(this.activity.getResources().getColor(R.color.tab_color_normal));
			this.tabLabelB.setTextColor(this.activity.getResources().getColor(R.color.tab_color_normal));
			this.tabLabelC.setTextColor(this.activity.getResources().getColor(R.color.tab_color_select));
			break;
		}
		// Position 2 hides the whole shutter group. A stored capture mode of 10 hides
		// shutterButton, which is that same capture_shutter_group view. Otherwise both views are
		// shown again.
		if (tab == 2) {
			this.rootView.findViewById(R.id.capture_shutter_group).setVisibility(View.GONE);
			this.rootView.findViewById(R.id.effect_hand).setVisibility(View.GONE);
		} else if (10 == PrefsUtil.getInt("capture_mode", 0)) {
			this.shutterButton.setVisibility(View.GONE);
			this.rootView.findViewById(R.id.effect_hand).setVisibility(View.GONE);
		} else {
			this.rootView.findViewById(R.id.capture_shutter_group).setVisibility(View.VISIBLE);
			this.rootView.findViewById(R.id.effect_hand).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (this.effectGridPage != null && this.effectGridPage.getAdapter() != null) {
			this.effectGridPage.getAdapter().notifyDataSetChanged();
		}
		if (this.favoritesPage != null && this.favoritesPage.getAdapter() != null) {
			this.favoritesPage.getAdapter().notifyDataSetChanged();
		}
		if (this.specialEffectPage != null && this.specialEffectPage.getAdapter() != null) {
			this.specialEffectPage.getAdapter().notifyDataSetChanged();
		}
		return true;
	}

	@Override
	public void show2() {
		if(this.listener != null && this.listener.captureSession != null){
			this.listener.captureSession.setPreviewPausedFlag(true);
		}
		super.show2();
	}

	@Override
	protected void onPanelShown() {
		// Stays 1 for the branches that move the pager to item 1.
		int initialTab = 1;
		if (this.inEditMode) {
			if (EffectManager.getDefaultGroupId() == 11000) {
				this.viewPager.setCurrentItem(1);
			} else {
				this.viewPager.setCurrentItem(0);
				initialTab = 0;
			}
		} else if (EffectManager.getTabType() == 11000) {
			if (PrefsUtil.getInt("capture_mode", 0) != 10) {
				this.viewPager.setCurrentItem(1);
			} else {
				this.viewPager.setCurrentItem(0);
				initialTab = 0;
			}
		} else if (EffectManager.getTabType() == 11011) {
			if (PrefsUtil.getInt("capture_mode", 0) != 10) {
				this.viewPager.setCurrentItem(2);
				this.tabGroupVideo.setVisibility(View.VISIBLE);
				initialTab = 2;
			} else {
				this.viewPager.setCurrentItem(1);
				this.tabGroupVideo.setVisibility(View.GONE);
			}
		} else {
			this.viewPager.setCurrentItem(0);
			initialTab = 0;
		}
		updateTabs(initialTab);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_return:
			if (this.listener != null) {
				this.listener.updateTopViewState();
			}
			break;
		case R.id.capture_shutter_group:
			// Entering edit mode turns pager scrolling off. The grid's item click reads that flag
			// and, while it is off, toggles an effect's enabled state instead of applying it.
			this.viewPager.setScroll(false);
			this.viewPager.setEdit(true);
			this.viewPager.setBackgroundColor(WSApplication.getInstance().getResources().getColor(R.color.capture_tab_edit_bg));
			if (this.effectGridPage != null) {
				// Pending toggles are committed both when entering and when leaving edit mode.
				// onDataChanged then refreshes the pages with the stored state.
				this.effectGridPage.commitPending();
			}
			if (this.favoritesPage != null) {
				this.favoritesPage.commitPending();
			}
			onDataChanged();
			this.normalBar.setVisibility(View.GONE);
			this.editBar.setVisibility(View.VISIBLE);
			break;
		case R.id.button_done:
			this.viewPager.setScroll(true);
			this.viewPager.setEdit(false);
			this.viewPager.setBackgroundColor(WSApplication.getInstance().getResources().getColor(R.color.capture_tab_normal_bg));
			if (this.effectGridPage != null) {
				this.effectGridPage.commitPending();
			}
			if (this.favoritesPage != null) {
				this.favoritesPage.commitPending();
			}
			onDataChanged();
			this.editBar.setVisibility(View.GONE);
			this.normalBar.setVisibility(View.VISIBLE);
			break;
		// Tab buttons move the pager and set the highlight directly, then leave edit mode if it is
		// active.
		case R.id.tab_iconfy:
			this.viewPager.setCurrentItem(0);
			updateTabs(0);
			exitEditMode();
			break;
		case R.id.tab_video:
			this.viewPager.setCurrentItem(1);
			updateTabs(1);
			exitEditMode();
			break;
		case R.id.tab_sticker:
			this.viewPager.setCurrentItem(2);
			updateTabs(2);
			exitEditMode();
			break;
		}
	}

	@Override
	protected ViewGroup createView(CaptureActivity activity, int layoutResId) {
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.rootView = (RelativeLayout) this.inflater.inflate(layoutResId, null, false);
		this.bitmapCache = new HashMap<String, Bitmap>();
		this.viewPager = (MyViewPager) this.rootView.findViewById(R.id.effect_view_pager);
		this.captureMode = PrefsUtil.getInt("capture_mode", 0);
		this.tabGroupCapture = (LinearLayout) this.rootView.findViewById(R.id.tab_iconfy);
		this.tabGroupEffect = (LinearLayout) this.rootView.findViewById(R.id.tab_sticker);
		this.tabGroupVideo = (LinearLayout) this.rootView.findViewById(R.id.tab_video);
		this.iconCapture = (ImageView) this.rootView.findViewById(R.id.effect_tab_capture_icon);
		this.iconVideo = (ImageView) this.rootView.findViewById(R.id.effect_tab_video_icon);
		this.iconEffect = (ImageView) this.rootView.findViewById(R.id.effect_tab_effect_icon);
		this.tabLabelA = (TextView) this.rootView.findViewById(R.id.effect_tab_capture);
		this.tabLabelB = (TextView) this.rootView.findViewById(R.id.effect_tab_video);
		this.tabLabelC = (TextView) this.rootView.findViewById(R.id.effect_tab_effect);
		// Hides the video tab in the same mode where setupPages leaves out the favourites page, so
		// the tabs match the page count.
		if (this.captureMode == 10) {
			this.tabGroupVideo.setVisibility(View.GONE);
		}
		this.shutterButton = this.rootView.findViewById(R.id.capture_shutter_group);
		this.returnButton = this.rootView.findViewById(R.id.button_return);
		this.editBar = this.rootView.findViewById(R.id.button_done);
		this.normalBar = this.rootView.findViewById(R.id.capture_group_text);
		this.shutterButton.setOnClickListener(this);
		this.returnButton.setOnClickListener(this);
		this.editBar.setOnClickListener(this);
		this.tabGroupCapture.setOnClickListener(this);
		this.tabGroupEffect.setOnClickListener(this);
		this.tabGroupVideo.setOnClickListener(this);
		// Same view as iconVideo. startFlyAnimation uses its screen position as the end point.
		this.previewImage = (ImageView) this.rootView.findViewById(R.id.effect_tab_video_icon);
		setupPages(this.inflater);
		this.tabIndicator = (TabLinePageIndicator) this.rootView.findViewById(R.id.effect_titles);
		this.tabIndicator.setViewPager(this.viewPager);
		this.tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				CapturePanel2.this.updateTabs(position);
				CapturePanel2.this.refreshSelection();
			}
		});
		return this.rootView;
	}

	/**
	 * The special page falls back to group 11012 when "special_group_id" is unset.
	 */
	public void refreshSelection() {
		if (this.effectGridPage != null) {
			this.effectGridPage.setPositionSelect(EffectManager.getDefaultGroupId());
		}
		if (this.specialEffectPage != null) {
			this.specialEffectPage.setPositionSelect(PrefsUtil.getInt("special_group_id", 11012));
		}
	}

	/**
	 * Does nothing unless the edit bar is visible, so tab clicks outside edit mode neither commit
	 * nor refresh. Otherwise it repeats the button_done steps.
	 */
	public void exitEditMode() {
		if (this.editBar.getVisibility() == View.VISIBLE) {
			this.viewPager.setEdit(false);
			this.viewPager.setScroll(true);
			this.viewPager.setBackgroundColor(WSApplication.getInstance().getResources().getColor(R.color.capture_tab_normal_bg));
			if (this.effectGridPage != null) {
				this.effectGridPage.commitPending();
			}
			if (this.favoritesPage != null) {
				this.favoritesPage.commitPending();
			}
			onDataChanged();
			this.editBar.setVisibility(View.GONE);
			this.normalBar.setVisibility(View.VISIBLE);
		}
	}

	public void setInEditMode(boolean isInEditMode) {
		this.inEditMode = isInEditMode;
	}

	@Override
	public void onDataChanged() {
		if (this.effectGridPage == null || this.favoritesPage == null) {
			return;
		}
		if (EffectManager.getDefaultGroupId() == 11000) {
			EffectManager.setCurrentGroup(11000);
			this.listener.resetEffectAdapter();
		}
		this.favoritesPage.refresh();
		this.effectGridPage.refresh();
	}

	@Override
	public void hide() {
		if(this.listener != null && this.listener.captureSession != null){
			this.listener.captureSession.setPreviewPausedFlag(false);
		}
		super.hide();
		if (this.favoritesPage != null) {
			this.favoritesPage.setOnEffectSelectedListener(null);
			this.favoritesPage.release();
			this.favoritesPage = null;
		}
		if (this.specialEffectPage != null) {
			this.specialEffectPage.setOnEffectSelectedListener(null);
			this.specialEffectPage.release();
			this.specialEffectPage = null;
		}
		if (this.handler != null) {
			this.handler.removeMessages(0);
			this.handler = null;
		}
		if (this.preloadThread != null) {
			// run checks this at the top of each iteration, so a thumbnail already being decoded
			// when it is set still finishes.
			this.preloadThread.cancelled = true;
			try {
				this.preloadThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.preloadThread = null;
		}
		if (this.effectGridPage != null) {
			this.effectGridPage.setOnEffectSelectedListener(null);
			this.effectGridPage.release();
			this.effectGridPage = null;
		}
		if (this.bitmapCache != null) {
			for (Map.Entry<String, Bitmap> entry : this.bitmapCache.entrySet()) {
				Bitmap bitmap = entry.getValue();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
			this.bitmapCache.clear();
			this.bitmapCache = null;
		}
		// Detaching the adapter makes the pager drop its page views before the listener is cleared
		// and the base release runs.
		this.viewPager.setAdapter(null);
		this.pagerAdapter = null;
		this.listener = null;
		release();
	}

	@Override
	public void onOrderChanged(int x, int y) {
		startFlyAnimation(x, y);
	}

	/**
	 * TranslateAnimation takes deltas from the view's own laid-out position. The absolute screen
	 * coordinates here therefore act as offsets from where tab_video_fly_image sits. The image is
	 * made visible only for the 500 ms run.
	 */
	private void startFlyAnimation(int startX, int startY) {
		int[] location = new int[2];
		this.previewImage.getLocationOnScreen(location);
		int endX = location[0];
		int endY = location[1];
		final ImageView flyImage = (ImageView) this.rootView.findViewById(R.id.tab_video_fly_image);
		TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);
		animation.setDuration(500);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				flyImage.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				flyImage.setVisibility(View.VISIBLE);
			}
		});
		flyImage.startAnimation(animation);
	}

	/**
	 * All three pages get the same map and this panel as their listener. The grid page also reads
	 * the pager's scroll flag to choose between apply and toggle. The pager holds grid, favourites
	 * (except in capture mode 10) and special, so positions shift by one when favourites is left
	 * out. The thread starts only after the pages exist, because its messages redraw their
	 * adapters.
	 */
	private void setupPages(LayoutInflater inflater) {
		this.effectGridPage = new EffectGridPage(this.activity, this.bitmapCache,
				this.viewPager);
		this.favoritesPage = new FavoriteEffectView(this.activity, this.bitmapCache,
				this.viewPager);
		this.specialEffectPage = new EffectListView(this.activity, this.bitmapCache);
		this.effectGridPage.setOnEffectSelectedListener(this);
		this.favoritesPage.setOnEffectSelectedListener(this);
		this.specialEffectPage.setOnEffectSelectedListener(this);
		final List<View> pages = new ArrayList<View>();
		pages.add(this.effectGridPage);
		if (this.captureMode != 10) {
			pages.add(this.favoritesPage);
		}
		pages.add(this.specialEffectPage);
		this.pagerAdapter = new EffectPagerAdapter(pages);
		this.viewPager.setAdapter(this.pagerAdapter);
		this.preloadThread = new PreloadThread();
		this.preloadThread.start();
	}

	@Override
	public void onEffectSelected(EffectInfo info, boolean shouldSave) {
		updateEffect(info.getId());
		this.listener.selectEffect(info.getId(), shouldSave, false, 0);
		captureConfig.switchPanel(this);
	}

	/**
	 * Decodes every effect thumbnail into the shared map off the UI thread. Presets come first
	 * when the tab type is 11011; otherwise the type 10000 effects come first.
	 */
	private class PreloadThread extends Thread {
		/**
		 * Set by hide; run checks it at the top of each iteration and returns early.
		 */
		private boolean cancelled = false;

		private PreloadThread() {
		}

		@Override
		public void run() {
			List<EffectInfo> effects = new ArrayList<EffectInfo>();
			if (EffectManager.getTabType() == 11011) {
				effects.addAll(EffectPresets.getAllEffects());
				effects.addAll(EffectManager.getEffectsByType(10000));
			} else {
				effects.addAll(EffectManager.getEffectsByType(10000));
				effects.addAll(EffectPresets.getAllEffects());
			}
			boolean effectPageReleased = false;
			for (int i = 0; i < effects.size(); i++) {
				if (this.cancelled) {
					effects.clear();
					return;
				}
				// A thumbnail string containing a separator is decoded as a file path. A bare name
				// is loaded from the assets' effect folder, so "a.png" becomes "effect/a.png".
				// Either way the key is the unmodified string, which is what the adapters look up.
				if (effects.get(i).getThumbnailFile().contains(File.separator)) {
					if (CapturePanel2.this.bitmapCache != null) {
						CapturePanel2.this.bitmapCache.put(effects.get(i).getThumbnailFile(), BitmapFactory.decodeFile(effects.get(i).getThumbnailFile()));
					}
				} else {
					String name = "effect" + File.separator + effects.get(i).getThumbnailFile();
					if (CapturePanel2.this.bitmapCache != null) {
						CapturePanel2.this.bitmapCache.put(effects.get(i).getThumbnailFile(), ApplicationUtils.loadAssetBitmap(name));
					}
				}
				// refresh the pages every 30 loaded thumbnails
				if (i % 30 == 0 && CapturePanel2.this.handler != null) {
					// Posts at i = 0, 30, 60 and so on, so the first thumbnail shows at once. Once
					// effectGridPage is seen null, the flag stays set and no further message is
					// posted, including the final one.
					if (CapturePanel2.this.effectGridPage == null) {
						effectPageReleased = true;
					}
					if (!effectPageReleased) {
						CapturePanel2.this.handler.sendEmptyMessage(0);
					}
				}
			}
			// A final message 50 ms later redraws the pages with thumbnails loaded after the last
			// multiple of 30. Example: with 75 effects, messages go out at 0, 30 and 60, and this
			// one covers 61 to 74.
			if (CapturePanel2.this.handler != null) {
				if (CapturePanel2.this.effectGridPage == null) {
					effectPageReleased = true;
				}
				if (!effectPageReleased) {
					CapturePanel2.this.handler.sendEmptyMessageDelayed(0, 50);
				}
			}
			effects.clear();
		}
	}

	/**
	 * Each position maps to one fixed view object, which instantiateItem adds to the container and
	 * returns as its key, so isViewFromObject is an identity check.
	 */
	private class EffectPagerAdapter extends PagerAdapter {
		private List<View> pages = null;

		public EffectPagerAdapter(List<View> pages) {
			this.pages = pages;
		}

		@Override
		public int getCount() {
			return this.pages.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(this.pages.get(position));
		}

		@Override
		public Object instantiateItem(View view, int position) {
			((ViewGroup) view).addView(this.pages.get(position));
			return this.pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
