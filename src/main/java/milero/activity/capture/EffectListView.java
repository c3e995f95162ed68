/*
 * Shows a grid of effect presets with thumbnails and lets the user pick one for capture. The
 * constructor inflates the layout, then findViews looks up both grids, and initSizes sizes the
 * cells and attaches an adapter to one grid. When showPrimary is true, DecorateAdapter goes on the
 * primary grid; otherwise EffectAdapter goes on the secondary grid. Both adapters draw rows from
 * EffectPresets.getAllEffects() and highlight the id stored under special_effect_decorate_id. On a
 * tap they write the chosen group and id to preferences, then call the inherited listener. release
 * tears down the grids, the adapter bitmaps and the selection bitmap before the base class drops
 * its references.
 */
package milero.activity.capture;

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

import app.effect.EffectInfo;
import app.effect.EffectManager;
import app.effect.EffectPresets;
import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.PrefsUtil;

import com.quavovel.EffectView;

import java.util.List;
import java.util.Map;

import milero.R;
import milero.activity.CaptureActivity;
import milero.activity.gallery.Marker;

public class EffectListView extends EffectPanelView {
	private GridView primaryGrid;
	private GridView secondaryGrid;
	/**
	 * Thumbnail bitmaps keyed by EffectInfo.getThumbnailFile(); a missing entry falls back to the
	 * adapter's placeholder.
	 */
	private Map<String, Bitmap> thumbnails;
	/**
	 * Grid position after the EffectPresets.computeFilterOffset conversion; initSizes resets it to
	 * 0.
	 */
	private int selectedPosition;
	/**
	 * Highlight overlay drawn on the cell whose id matches the stored decorate id; both adapters
	 * share it, and release recycles it.
	 */
	private Bitmap selectBitmap = null;
	/**
	 * Read by initSizes to choose the grid and adapter; with false, the secondary grid shows
	 * EffectAdapter and the primary grid stays hidden.
	 */
	private boolean showPrimary = false;
	private LayoutInflater inflater;

	public EffectListView(Context context, Map<String, Bitmap> thumbnails) {
		super(context);
		this.thumbnails = thumbnails;
		this.layoutResId = R.layout.filter_onekeyfilter;
		this.inflater = LayoutInflater.from(context);
		this.root = inflater.inflate(this.layoutResId, this);
		int mode = PrefsUtil.getInt("capture_mode", 0);
		this.selectBitmap = ApplicationUtils.loadAssetBitmap("effect/effect_touch.png");
		// findViews must run before initSizes, because initSizes shows or hides the grids and
		// attaches the adapter to one of them.
		findViews();
		initSizes();
	}

	@Override
	protected void refresh() {
		super.refresh();
		// notifyDataSetChanged re-runs getView for visible cells so thumbnails, highlight and
		// badges are rebound; the adapter still compares against the decorateId it read when it
		// was created.
		if (this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setPositionSelect(int position) {
		super.setPositionSelect(position);
		// Acts only while primaryGrid exists; release sets it to null, so later calls do nothing
		// here.
		if (this.primaryGrid != null) {
			// The incoming position is mapped through EffectPresets.computeFilterOffset, together
			// with the stored decorate id, before the grid scrolls to it.
			position = EffectPresets.computeFilterOffset(position, PrefsUtil.getInt("special_effect_decorate_id", 0));
			this.selectedPosition = position;
			primaryGrid.setSelection(this.selectedPosition);
		}
	}

	@Override
	public void release() {
		// Adapters are detached first so the grids stop requesting views while the data and
		// bitmaps are released.
		this.primaryGrid.setAdapter(null);
		this.primaryGrid = null;
		this.secondaryGrid.setAdapter(null);
		this.secondaryGrid = null;
		if (this.adapter != null) {
			// The concrete adapter type depends on the branch initSizes took; its release recycles
			// the placeholder and clears its item list.
			if (this.adapter instanceof DecorateAdapter) {
				((DecorateAdapter) this.adapter).release();
			} else {
				((EffectAdapter) this.adapter).release();
			}
			this.adapter = null;
		}
		BitmapHelper.recycleBitmap(this.selectBitmap);
		this.selectBitmap = null;
		this.thumbnails = null;
		this.inflater = null;
		// super.release runs last because it nulls adapter, which the steps above still use.
		super.release();
	}

	@Override
	protected void initSizes() {
		// super.initSizes computes itemWidth, itemHeight, itemPadding and textSize first, because
		// both adapters' getView reads them for every cell.
		super.initSizes();
		selectedPosition = 0;
		if (showPrimary) {
			secondaryGrid.setVisibility(View.GONE);
			primaryGrid.setVisibility(View.VISIBLE);
			adapter = new DecorateAdapter();
			primaryGrid.setAdapter(adapter);
		} else {
			primaryGrid.setVisibility(GONE);
			secondaryGrid.setVisibility(VISIBLE);
			adapter = new EffectAdapter();
			secondaryGrid.setAdapter(adapter);
		}
	}

	@Override
	protected void findViews() {
		super.findViews();
		this.primaryGrid = (GridView) root.findViewById(R.id.effect_primary);
		secondaryGrid = (GridView) root.findViewById(R.id.effect_secondary);
		// The software layer is applied on API 21 and above.
		if (Build.VERSION.SDK_INT >= 21) {
			this.primaryGrid.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// When hosted by CaptureActivity, the primary grid gets bottom padding equal to
		// getDefaultOffset(); other contexts keep the layout's padding.
		if (this.context instanceof CaptureActivity) {
			int defaultOffset = ((CaptureActivity) this.context).getDefaultOffset();
			this.primaryGrid.setPadding(0, 0, 0, defaultOffset);
		}
	}

	private class DecorateAdapter extends BaseAdapter {
		private List<EffectInfo> items = EffectPresets.getAllEffects();
		private Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumbnail_h);
		/**
		 * Read once when the adapter is built; later taps store a new id, but cells keep comparing
		 * against this value until a new adapter is created.
		 */
		private int decorateId = PrefsUtil.getInt("special_effect_decorate_id", 0);

		public DecorateAdapter() {
		}

		/**
		 * Recycles the placeholder, then clears and drops the item list; afterwards getCount and
		 * getItem can't be used, while the click listener and getView check items for null.
		 */
		public void release() {
			if (this.placeholder != null) {
				this.placeholder.recycle();
				this.placeholder = null;
			}
			if (this.items != null) {
				this.items.clear();
				this.items = null;
			}
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		private OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The container's tag holds the row position, which getView sets on each bind; the
				// null check covers taps that arrive after release.
				int position = (Integer) view.getTag();
				if (items == null) {
					return;
				}
				EffectInfo temp = items.get(position);
				// The preference keyed by the effect id as a string defaults to true, meaning the
				// item hasn't been tapped yet; the first tap stores false and clears the item's
				// selected flag, which hides its badge on the next bind.
				if (PrefsUtil.getBoolean(""+temp.getId(),true)) {
					PrefsUtil.putBoolean(""+temp.getId(), false);
					temp.setSelected(false);
					EffectPresets.getEffectById(temp.getId());
				}
				PrefsUtil.putInt("special_group_id", temp.getCategory());
				PrefsUtil.putInt("special_effect_decorate_id", temp.getId());
				EffectManager.setTabType(11011);
				// The listener receives the effect stored under effect_type_id, not the tapped
				// row, with groupChanged false; the tapped id reaches it only through the
				// preferences written above.
				EffectInfo filter = EffectManager.getEffectById(PrefsUtil.getInt("effect_type_id",0));
				listener.onEffectSelected(filter, false);
			}
		};

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DecorateItemHolder holder;
			// Cells are inflated once and then recycled; the holder caches the child views, and
			// the one-time setup (click listener, divider, text styling) happens only here.
			if (convertView == null) {
				holder = new DecorateItemHolder();
				convertView = inflater.inflate(R.layout.effect_item, null);
				holder.effectView = (EffectView) convertView.findViewById(R.id.floatbar_item_image);
				holder.label = (TextView) convertView.findViewById(R.id.floatbar_item_label);
				holder.hiddenImage = (ImageView) convertView.findViewById(R.id.floatbar_item_divider);
				holder.container = (RelativeLayout) convertView.findViewById(R.id.floatbar_item_layout);
				holder.badge = (ImageView) convertView.findViewById(R.id.selected_effect);
				holder.container.setOnClickListener(this.clickListener);
				// INVISIBLE hides the divider but keeps its space in the layout.
				holder.hiddenImage.setVisibility(INVISIBLE);
				holder.effectView.setGravity(Gravity.BOTTOM);
				holder.effectView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				holder.effectView.setTextColor(Color.WHITE);
				convertView.setTag(holder);
			} else {
				holder = (DecorateItemHolder) convertView.getTag();
			}
			// Size and padding are set on every bind, for new and recycled cells alike.
			holder.effectView.setWidth(itemWidth);
			holder.effectView.setHeight(itemHeight);
			holder.effectView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
			if (items != null) {
				EffectInfo filter = items.get(position);
				int filterId = filter.getId();
				// Labels come only from getNameResId here; EffectAdapter falls back to getName
				// when the resource id is 0.
				holder.label.setText(filter.getNameResId());
				// Only the cell whose id equals the decorateId snapshot gets the overlay; other
				// cells are cleared so a recycled cell doesn't keep an old highlight.
				if (filterId == decorateId) {
					holder.effectView.setSelect(selectBitmap);
				} else {
					holder.effectView.setSelect(null);
				}
				holder.effectView.setTag(filterId);
				// A thumbnail missing from the map shows the placeholder decoded from
				// default_thumbnail_h.
				if (thumbnails.get(filter.getThumbnailFile()) == null) {
					holder.effectView.setContent(placeholder);
				} else {
					holder.effectView.setContent(thumbnails.get(filter.getThumbnailFile()));
				}
				if(filter.isSelected()){
					holder.badge.setVisibility(VISIBLE);
				}else{
					holder.badge.setVisibility(GONE);
				}
				// The position tag is rebound on each call so a recycled cell's taps point at the
				// row it now shows.
				holder.container.setTag(position);
			}
			return convertView;
		}

		class DecorateItemHolder {
			EffectView effectView;
			TextView label;
			ImageView hiddenImage;
			RelativeLayout container;
			ImageView badge;
		}
	}

	/**
	 * Binds rows and handles taps like DecorateAdapter, and is the adapter used when showPrimary
	 * is false. It differs in two ways: the label falls back to the plain name, and the group and
	 * id preferences are written before the first-tap flag is cleared.
	 */
	private class EffectAdapter extends BaseAdapter implements Marker {
		private List<EffectInfo> items = EffectPresets.getAllEffects();
		private Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumbnail_h);
		private int decorateId = PrefsUtil.getInt("special_effect_decorate_id", 0);

		public EffectAdapter() {
		}

		public void release() {
			if (this.placeholder != null) {
				this.placeholder.recycle();
				this.placeholder = null;
			}
			if (this.items != null) {
				this.items.clear();
				this.items = null;
			}
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		private OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = (Integer) view.getTag();
				if (items == null) {
					return;
				}
				EffectInfo temp = items.get(position);
				PrefsUtil.putInt("special_group_id", temp.getCategory());
				PrefsUtil.putInt("special_effect_decorate_id", temp.getId());
				if (PrefsUtil.getBoolean(""+temp.getId(),true)) {
					PrefsUtil.putBoolean(""+temp.getId(), false);
					temp.setSelected(false);
					EffectPresets.getEffectById(temp.getId());
				}
				EffectManager.setTabType(11011);
				EffectInfo filter = EffectManager.getEffectById(PrefsUtil.getInt("effect_type_id",0));
				listener.onEffectSelected(filter, false);
			}
		};

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EffectItemHolder holder;
			if (convertView == null) {
				holder = new EffectItemHolder();
				convertView = inflater.inflate(R.layout.effect_item, null);
				holder.effectView = (EffectView) convertView.findViewById(R.id.floatbar_item_image);
				holder.label = (TextView) convertView.findViewById(R.id.floatbar_item_label);
				holder.hiddenImage = (ImageView) convertView.findViewById(R.id.floatbar_item_divider);
				holder.container = (RelativeLayout) convertView.findViewById(R.id.floatbar_item_layout);
				holder.badge = (ImageView) convertView.findViewById(R.id.selected_effect);
				holder.container.setOnClickListener(this.clickListener);
				holder.hiddenImage.setVisibility(INVISIBLE);
				holder.effectView.setGravity(Gravity.BOTTOM);
				holder.effectView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				holder.effectView.setTextColor(Color.WHITE);
				convertView.setTag(holder);
			} else {
				holder = (EffectItemHolder) convertView.getTag();
			}
			holder.effectView.setWidth(itemWidth);
			holder.effectView.setHeight(itemHeight);
			holder.effectView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
			if (items != null) {
				EffectInfo filter = items.get(position);
				int filterId = filter.getId();
				// A name resource id of 0 means the item has no string resource, so its plain name
				// is shown.
				if(filter.getNameResId() == 0){
					holder.label.setText(filter.getName());
				}else{
					holder.label.setText(filter.getNameResId());
				}
				if (filterId == decorateId) {
					holder.effectView.setSelect(selectBitmap);
				} else {
					holder.effectView.setSelect(null);
				}
				holder.effectView.setTag(filterId);
				if (thumbnails.get(filter.getThumbnailFile()) == null) {
					holder.effectView.setContent(placeholder);
				} else {
					holder.effectView.setContent(thumbnails.get(filter.getThumbnailFile()));
				}
				// The badge follows the item's selected flag, which the first tap on that item
				// clears.
				if(filter.isSelected()){
					holder.badge.setVisibility(VISIBLE);
				}else{
					holder.badge.setVisibility(GONE);
				}
				holder.container.setTag(position);
			}
			return convertView;
		}

		class EffectItemHolder {
			EffectView effectView;
			TextView label;
			ImageView hiddenImage;
			RelativeLayout container;
			ImageView badge;
		}
	}
}
