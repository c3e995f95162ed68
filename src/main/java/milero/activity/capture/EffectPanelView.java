/*
 * Base panel for effect grids: it holds the selection listener, the adapter, the root view and the
 * cell dimensions that subclass adapters read. Subclass constructors call findViews and then
 * initSizes; here initSizes only runs computeItemSize. release clears the shared references, so
 * overrides call it last.
 */
package milero.activity.capture;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import app.effect.EffectInfo;
import app.util.BitmapHelper;

import java.io.IOException;

public class EffectPanelView extends LinearLayout {
	protected OnEffectSelectedListener listener;
	protected Context context;
	protected float textSize;
	protected int itemWidth;
	protected int itemHeight;
	protected int itemPadding;
	protected int baseWidth = 110;
	protected int baseHeight = 110;
	protected BaseAdapter adapter;
	protected View root;
	protected int layoutResId;

	public EffectPanelView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Requires an Activity context, because the display metrics come from its window. The base
	 * size is read from the filter_none.png asset so cells keep its aspect ratio; on IOException
	 * or a null size, the previous base values (110 by 110 at first) stay.
	 */
	protected void computeItemSize(Context context) {
		this.itemWidth = baseWidth;
		this.itemHeight = baseHeight;
		this.itemPadding = this.itemWidth / 40;
		this.textSize = 5.0f;
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int minPixel = Math.min(metrics.widthPixels, metrics.heightPixels);
		try {
			BitmapHelper.ImageSize imageSize = BitmapHelper.getImageSize(context.getAssets().open("effect/filter_none.png"));
			if (imageSize != null) {
				this.baseWidth = imageSize.width;
				this.baseHeight = imageSize.height;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Small screens fit three items per row, larger ones four
		this.itemWidth = (minPixel * 200) / ((minPixel < 480 ? 3 : 4) * 250);
		this.itemHeight = (this.baseHeight * this.itemWidth) / this.baseWidth;
		this.itemPadding = this.itemWidth / 40;
		// Padding is at least 1 px; a 30 px width would otherwise give 30/40 = 0.
		this.itemPadding = Math.max(this.itemPadding, 1);
		this.itemWidth += this.itemPadding * 2;
		this.itemHeight += this.itemPadding * 2;
	}

	protected void findViews() {
	}

	protected void commitPending() {
	}

	protected void initSizes() {
		computeItemSize(this.context);
	}

	protected BaseAdapter getAdapter() {
		return this.adapter;
	}

	protected void refresh() {
	}

	public void setOnEffectSelectedListener(OnEffectSelectedListener listener) {
		this.listener = listener;
	}

	public void setPositionSelect(int position) {
	}

	protected void release() {
		this.listener = null;
		this.context = null;
		this.adapter = null;
		this.root = null;
	}

	protected interface OnEffectSelectedListener {
		void onEffectSelected(EffectInfo effectInfo, boolean groupChanged);

		void onOrderChanged(int fromPosition, int toPosition);

		void onDataChanged();
	}
}
