/*
 * Shows the type 10000 effects for the current capture mode as a grid. A tap applies an effect,
 * or, while the pager's scrolling is off, toggles its enabled flag. Toggles are collected in
 * pendingChanges and written to the filter database only when the panel calls commitPending.
 * Thumbnails come from a bitmap map the panel fills in the background, and an item shows a default
 * image until its entry appears. The current effect is marked from preferences read when the
 * adapter is built, and setPositionSelect scrolls the grid to the slot EffectManager computes.
 */
package milero.activity.capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmetec.AnalyticsUtil;
import com.database.FilterDbManager;
import com.ui.MyViewPager;
import com.quavovel.EffectView;

import app.effect.EffectInfo;
import app.effect.EffectManager;
import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.PrefsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import milero.R;
import milero.activity.CaptureActivity;

public class EffectGridPage extends EffectPanelView {
	private GridView gridView;
	private LayoutInflater inflater;
	private Map<String, Bitmap> bitmapCache;
	/**
	 * Asset bitmap passed to setSelect on the item whose id matches the current effect. The
	 * adapter's field of the same name is the image shown while a thumbnail is missing.
	 */
	private Bitmap placeholderBitmap = null;
	/**
	 * Overlay for enabled effects, drawn only while pager scrolling is off.
	 */
	private Bitmap selectedBitmap = null;
	/**
	 * Effects toggled in edit mode, in tap order. An effect tapped twice appears twice, and
	 * commitPending writes both entries using its final enabled flag.
	 */
	private List<EffectInfo> pendingChanges;
	private int captureMode;
	/**
	 * Grid position last computed by setPositionSelect; initSizes resets it to 0.
	 */
	private int selectedIndex;
	private MyViewPager pager;

	/**
	 * captureMode is read before initSizes because the adapter built there uses it. findViews must
	 * come before initSizes, which sets the adapter on the grid findViews looks up.
	 */
	public EffectGridPage(Context context, Map<String, Bitmap> bitmapCache, MyViewPager viewPager) {
		super(context);
		this.pager = viewPager;
		this.bitmapCache = bitmapCache;
		this.pendingChanges = new ArrayList<EffectInfo>();
		this.layoutResId = R.layout.effect_grid_view_pager_item;
		this.inflater = LayoutInflater.from(context);
		this.root = this.inflater.inflate(this.layoutResId, this);
		this.captureMode = PrefsUtil.getInt("capture_mode", 0);
		this.placeholderBitmap = ApplicationUtils.loadAssetBitmap("effect/effect_touch.png");
		this.selectedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mm_v2_effect_item_select);
		findViews();
		initSizes();
	}

	@Override
	public void setPositionSelect(int positionSelect) {
		super.setPositionSelect(positionSelect);
		int mode = PrefsUtil.getInt("capture_mode", 0);
		if (this.gridView != null) {
			if (mode == 10) {
				this.selectedIndex = EffectManager.computeSlotPosition(false, positionSelect, PrefsUtil.getInt("effect_type_id", 0));
			} else {
				this.selectedIndex = EffectManager.computeSlotPosition(true, positionSelect, PrefsUtil.getInt("effect_type_id", 0));
			}
			this.gridView.setSelection(this.selectedIndex);
		}
	}

	@Override
	public void release() {
		this.gridView.setAdapter(null);
		this.gridView = null;
		if (this.adapter != null) {
			((EffectGridAdapter) this.adapter).clearItems();
			this.adapter = null;
		}
		if (this.pendingChanges != null) {
			this.pendingChanges.clear();
			this.pendingChanges = null;
		}
		BitmapHelper.recycleBitmap(this.placeholderBitmap);
		this.placeholderBitmap = null;
		BitmapHelper.recycleBitmap(this.selectedBitmap);
		this.selectedBitmap = null;
		this.bitmapCache = null;
		this.inflater = null;
		super.release();
	}

	@Override
	protected void initSizes() {
		super.initSizes();
		this.selectedIndex = 0;
		this.adapter = new EffectGridAdapter();
		this.gridView.setAdapter(this.adapter);
	}

	@Override
	@SuppressLint("NewApi")
	protected void findViews() {
		super.findViews();
		this.gridView = (GridView) this.root.findViewById(R.id.effect_view_pager_gridview);
		if (Build.VERSION.SDK_INT >= 21) {
			this.gridView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		if (this.context instanceof CaptureActivity) {
			// When hosted by CaptureActivity, the grid gets the activity's default offset as
			// bottom padding below its last row.
			int offsetY = ((CaptureActivity) this.context).getDefaultOffset();
			this.gridView.setPadding(0, 0, 0, offsetY);
		}
	}

	@Override
	protected void commitPending() {
		if (this.pendingChanges != null && this.pendingChanges.size() > 0) {
			for (int i = 0; i < this.pendingChanges.size(); i++) {
				EffectInfo info = this.pendingChanges.get(i);
				if (info.isEnabled()) {
					FilterDbManager.getInstance().saveDownloadTask(info);
				} else {
					FilterDbManager.getInstance().cleanupDb(info.getId());
				}
			}
			this.pendingChanges.clear();
		}
	}

	@Override
	protected void refresh() {
		super.refresh();
		if (this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}
	}

	private class EffectGridAdapter extends BaseAdapter {
		private View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This tag is the grid position set on itemLayout in getView, not the effect id
				// stored on effectView.
				int tag = (Integer) v.getTag();
				if (EffectGridAdapter.this.effects == null) {
					return;
				}
				EffectInfo info = (EffectInfo) EffectGridAdapter.this.effects.get(tag);
				// With scrolling on, the tap applies the effect. Its category becomes the current
				// group if it differs, and that same flag becomes shouldSave. A first tap also
				// clears isSelected, which hides the badge: the preference keyed by the id
				// defaults to true and is set to false here.
				if (EffectGridPage.this.pager.isScrollEnabled()) {
					boolean apply = EffectManager.getDefaultGroupId() != info.getCategory();
					if (apply) {
						EffectManager.setCurrentGroup(info.getCategory());
					}
					if (PrefsUtil.getBoolean("" + info.getId(), true)) {
						PrefsUtil.putBoolean("" + info.getId(), false);
						info.setSelected(false);
						EffectManager.getPresetById(info.getId()).setSelected(false);
					}
					EffectManager.setTabType(10000);
					AnalyticsUtil.logAnalyticsGroupEvent("HeartClick", "heart(all)");
					EffectGridPage.this.listener.onEffectSelected(info, apply);
					return;
				}
				// In edit mode the tap only flips enabled and queues the effect; nothing is stored
				// until commitPending.
				info.setEnabled(!info.isEnabled());
				EffectGridPage.this.pendingChanges.add(info);
				EffectGridAdapter.this.notifyDataSetChanged();
			}
		};
		private List<EffectInfo> effects;
		private Bitmap placeholderBitmap;
		private int currentEffectId;
		private int groupId;

		public EffectGridAdapter() {
			// this listener is created but never attached to a view
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int[] loc = new int[2];
					v.getLocationOnScreen(loc);
					int x = loc[0];
					int y = loc[1];
					int tag = (Integer) v.getTag();
					if (EffectGridAdapter.this.effects == null) {
						return;
					}
					EffectInfo info = (EffectInfo) EffectGridAdapter.this.effects.get(tag);
					info.setEnabled(!info.isEnabled());
					if (info.isEnabled()) {
						FilterDbManager.getInstance().saveDownloadTask(info);
						EffectGridPage.this.listener.onOrderChanged(x, y);
					} else {
						FilterDbManager.getInstance().cleanupDb(info.getId());
					}
					EffectGridPage.this.listener.onDataChanged();
					EffectGridAdapter.this.notifyDataSetChanged();
				}
			};
			this.effects = EffectManager.getEffectList(10000, EffectGridPage.this.captureMode);
			this.placeholderBitmap = BitmapFactory.decodeResource(EffectGridPage.this.getResources(), R.drawable.mm_v2_effect_default);
			this.currentEffectId = PrefsUtil.getInt("effect_type_id", 0);
			// Defaults to 10102 when unset. While it is 11000, no item gets the current-effect
			// mark.
			this.groupId = PrefsUtil.getInt("effect_group_id", 10102);
		}

		@Override
		public int getCount() {
			return this.effects.size();
		}

		@Override
		public Object getItem(int position) {
			return this.effects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view;
			if (convertView == null) {
				holder = new ViewHolder();
				view = EffectGridPage.this.inflater.inflate(R.layout.effect_item, null);
				holder.effectView = (EffectView) view.findViewById(R.id.effect_view_base);
				holder.nameText = (TextView) view.findViewById(R.id.effect_item_name);
				ImageView deleteButton = (ImageView) view.findViewById(R.id.effect_item_delete);
				holder.itemLayout = (RelativeLayout) view.findViewById(R.id.effect_item_layout);
				holder.badge = (ImageView) view.findViewById(R.id.new_tag);
				holder.itemLayout.setOnClickListener(this.itemClickListener);
				holder.effectView.setGravity(Gravity.BOTTOM);
				holder.effectView.setTextSize(TypedValue.COMPLEX_UNIT_SP, EffectGridPage.this.textSize);
				holder.effectView.setTextColor(Color.WHITE);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			holder.effectView.setWidth(EffectGridPage.this.itemWidth);
			holder.effectView.setHeight(EffectGridPage.this.itemHeight);
			holder.effectView.setPadding(EffectGridPage.this.itemPadding, EffectGridPage.this.itemPadding,
					EffectGridPage.this.itemPadding, EffectGridPage.this.itemPadding);
			if (this.effects != null) {
				EffectInfo info = (EffectInfo) this.effects.get(position);
				int id = info.getId();
				// A name resource id of 0 means the plain name string is shown instead of a string
				// resource.
				if (info.getNameResId() == 0) {
					holder.nameText.setText(info.getName());
				} else {
					holder.nameText.setText(info.getNameResId());
				}
				if (id == this.currentEffectId && this.groupId != 11000) {
					holder.effectView.setSelect(EffectGridPage.this.placeholderBitmap);
				} else {
					holder.effectView.setSelect(null);
				}
				holder.effectView.setTag(Integer.valueOf(id));
				if (EffectGridPage.this.bitmapCache.get(info.getThumbnailFile()) == null) {
					holder.effectView.setContent(this.placeholderBitmap);
				} else {
					holder.effectView.setContent((Bitmap) EffectGridPage.this.bitmapCache.get(info.getThumbnailFile()));
					if (info.isEnabled() && !EffectGridPage.this.pager.isScrollEnabled()) {
						holder.effectView.setSelected(EffectGridPage.this.selectedBitmap);
					} else {
						holder.effectView.setSelected(null);
					}
				}
				if (info.isSelected()) {
					holder.badge.setVisibility(ImageView.VISIBLE);
				} else {
					holder.badge.setVisibility(ImageView.GONE);
				}
				// Lets the click listener index effects by position.
				holder.itemLayout.setTag(Integer.valueOf(position));
			}
			return view;
		}

		/**
		 * Called from release. getCount dereferences effects, so release detaches the adapter from
		 * the grid before calling this.
		 */
		public void clearItems() {
			if (this.effects != null) {
				this.effects.clear();
				this.effects = null;
			}
			if (this.placeholderBitmap != null) {
				this.placeholderBitmap.recycle();
				this.placeholderBitmap = null;
			}
		}

		private class ViewHolder {
			RelativeLayout itemLayout;
			EffectView effectView;
			TextView nameText;
			ImageView badge;

			private ViewHolder() {
			}
		}
	}
}
