/*
 * Base for the effect-picker pages, holding the adapter, the listener, the root view and the
 * per-cell size fields that subclasses fill and read. Subclasses inflate their layout and then
 * call initViews followed by init. init's initVariable derives the cell metrics from the screen
 * and a bundled asset, and destroy drops the shared references.
 */
package milero.activity.capture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.evrilia.EffectItem;
import com.utils.BitmapHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public  class EffectSelectLayoutBase extends LinearLayout {
	protected static final int KTextSize = 5;
	protected static final int KItemCount = 4;
	protected static final int KPaddingRatio = 40;
	protected static final int KSpaceRatio = 5;
	
	protected BaseAdapter mListAdapter;
	protected OnEffectStateListener mOnEffectStateChangeListener;
	protected  View mRootView;
	protected int KItemWidth = 110;
	protected  int KItemHeight = 110;
	protected boolean dismissed;
	protected int effect_id;
	protected boolean isReverse;
	protected Context mContext;
	protected int mLayoutResID;
	protected int item_width, item_selected, item_height;
	protected int item_padding;
	protected int item_space;
	protected int item_favorite_width;
	protected int mPositionSelect;
	protected int item_favorite_height;
	protected float text_size;


	protected interface OnEffectStateListener {
		/**
		 * 选择滤镜时代回调
		 *
		 * @param effectItem        滤镜对象
		 * @param isChangeListState 切换滤镜列表
		 */
		void OnEffectSelected(EffectItem effectItem, boolean isChangeListState);

		void onEffectPositionForAnimation(int from, int to);

		void onEffectFavoriteStateChanged();
	}


	public EffectSelectLayoutBase(Context context) {
		super(context);
		mContext = context;
	}

	public EffectSelectLayoutBase(Context context,int layoutResID) {
		super(context);
		mContext = context;
		mLayoutResID = layoutResID;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(layoutResID,this);
	}

	public EffectSelectLayoutBase(Context context, Map<String, Bitmap> bitmap) {
		super(context);
		mContext = context;
	}

	protected void initViews() {

	}

	public void setOnEffectSelectedListener(OnEffectStateListener listener) {
		mOnEffectStateChangeListener = listener;
	}

	protected void init() {
		initVariable(mContext);
	}

	/**
	 * Requires an Activity context for the display metrics. With a shorter side of 1080 and a
	 * 110x110 asset: 4 columns, item_width 1080*200/1000 = 216, item_height 216, padding 5 and
	 * space 43. Adding padding gives 226x226, and the favorite size is 45x45.
	 */
	protected void initVariable(Context context) {
		item_width = KItemWidth;
		item_height = KItemHeight;
		item_padding = item_width / KPaddingRatio;
		text_size = KTextSize;
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics
				(dm);
		int width = Math.min(dm.widthPixels, dm.heightPixels);
		InputStream is = null;

		// When the asset opens, its pixel size replaces KItemWidth and KItemHeight, so that
		// image's aspect ratio sets item_height. If it fails to open, the previous values stay.
		try {
			is = context.getAssets().open("effect/filter_none.png");
			BitmapHelper.Size size = BitmapHelper.getImageSize(is);

			if (size != null) {
				KItemWidth = size.width;
				KItemHeight = size.height;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Screens whose shorter side is under 480 px get 3 columns; for example, 320 gives
		// item_width 320*200/750 = 85.
		int count = KItemCount;
		if (width < 480) {
			count = 3;
		}
		item_width = width * 200 / (count * 250);
		item_height = KItemHeight * item_width / KItemWidth;
		item_padding = item_width / KPaddingRatio;
		item_space = item_width / KSpaceRatio;
		// Keeps padding at least 1 px for narrow cells, then adds it on both sides of the width
		// and height.
		item_padding = Math.max(item_padding, 1);
		item_width += item_padding * 2;
		item_height += item_padding * 2;
		item_favorite_width = item_width / 5;
		item_favorite_height = item_height / 5;
	}

	protected void updateViews() {

	}

	protected BaseAdapter getAdapter() {
		return mListAdapter;
	}

	public void setPositionSelect(int position) {

	}

	/**
	 * Clears the shared references, so subclasses release their own resources before calling this.
	 */
	protected void destroy() {
		mOnEffectStateChangeListener = null;
		mContext = null;
		mListAdapter = null;
		mRootView = null;
	}

	protected void updateSelectedList() {

	}

}
