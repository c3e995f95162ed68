/*
 * Shows the user's favorite effects, loaded from FilterDbManager, in a drag-to-reorder grid inside
 * a view pager. A tap applies the effect through the inherited listener, unless pager scrolling is
 * off. In that case the tap flips the effect's enabled flag and queues it in pendingItems until
 * commitPending writes the queue to the database and to EffectManager.currentEffects. A long press
 * starts a drag, turns pager scrolling off and installs a touch listener; on finger-up that
 * listener stops the drag, saves the list order and turns scrolling back on. refresh and initSizes
 * show the empty view when the adapter has no rows.
 */
package milero.activity.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.effect.EffectInfo;
import app.effect.EffectManager;
import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.PrefsUtil;

import com.talmetec.AnalyticsUtil;
import com.database.FilterDbManager;
import com.database.ImageDataBaseHelper;
import com.ui.MyViewPager;
import com.quavovel.EffectView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import milero.R;
import milero.activity.gallery.drag.DynamicGridView;
import milero.activity.gallery.drag.ReorderableAdapter;

public class FavoriteEffectView extends EffectPanelView {
	private DynamicGridView effectGrid;
	private LinearLayout emptyView;
	/**
	 * Effects toggled while editing, in tap order and possibly repeated; commitPending empties it.
	 */
	private List<EffectInfo> pendingItems;
	private Map<String, Bitmap> thumbnails;
	/**
	 * Latest positions reported by the drag listener, handed to persistOrder on finger-up.
	 */
	private int dragFromPosition;
	private int dragToPosition;
	private MyViewPager viewPager;

	public FavoriteEffectView(Context context, Map<String, Bitmap> thumbs, MyViewPager vp) {
		super(context);
		viewPager = vp;
		thumbnails = thumbs;
		pendingItems = new ArrayList<>();
		layoutResId = R.layout.filter_favorite;
		root = LayoutInflater.from(context).inflate(layoutResId, this);
		findViews();
		initSizes();
	}

	@Override
	protected void findViews() {
		super.findViews();
		effectGrid = (DynamicGridView) root.findViewById(R.id.favorite_effect_grid_view);
		emptyView = (LinearLayout) root.findViewById(R.id.empty_view);
	}

	// Applies the favorite toggles collected while editing
	@Override
	protected void commitPending() {
		// The same EffectInfo can be queued more than once. Each entry reads isEnabled at commit
		// time, so every copy applies the item's final state; an enabled one is added only once.
		if (pendingItems != null && pendingItems.size() > 0) {
			for (int i = 0; i < pendingItems.size(); i++) {
				EffectInfo temp = pendingItems.get(i);
				if (temp.isEnabled()) {
					FilterDbManager.getInstance().saveDownloadTask(temp);
					if (!EffectManager.currentEffects.contains(temp)) {
						EffectManager.currentEffects.add(temp);
					}
				} else {
					FilterDbManager.getInstance().cleanupDb(temp.getId());
					EffectManager.currentEffects.remove(temp);
				}
			}
			pendingItems.clear();
		}
		// Removes the finger-up listener a long press installed, so later touches stop saving the
		// order and re-enabling pager scrolling.
		effectGrid.setOnTouchListener(null);
	}

	@Override
	protected void refresh() {
		super.refresh();
		if (adapter != null) {
			((FavoriteAdapter) adapter).reload();
			if (adapter.getCount() == 0) {
				emptyView.setVisibility(VISIBLE);
			} else {
				emptyView.setVisibility(GONE);
			}
			adapter.notifyDataSetChanged();
		}
	}

	public void cancelDrag() {
		if (effectGrid != null) {
			// stopDrag is only called while a drag is active.
			if (effectGrid.isDragging()) {
				effectGrid.stopDrag();
			}
		}
	}

	@Override
	protected void release() {
		// Any running drag is ended before the grid loses its adapter.
		cancelDrag();
		if (effectGrid != null) {
			effectGrid.setAdapter(null);
			effectGrid = null;
		}
		this.thumbnails = null;
		// The adapter recycles its bitmaps here, before super.release nulls the adapter field.
		if (adapter != null) {
			((FavoriteAdapter) adapter).release();
		}
		super.release();
	}

	@Override
	protected void initSizes() {
		super.initSizes();
		// Cell sizes from super.initSizes are ready before this 4-column adapter binds any row.
		adapter = new FavoriteAdapter(context, FilterDbManager.getInstance().getDownloadTasks(), 4);
		effectGrid.setAdapter(adapter);
		effectGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((FavoriteAdapter) adapter).handleItemClick(position);
			}
		});
		effectGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Turning pager scrolling off also switches handleItemClick into toggle mode; the
				// touch listener below turns scrolling back on at finger-up.
				effectGrid.startDrag(position);
				viewPager.setScroll(false);
				// This listener stays on the grid after the gesture until commitPending removes
				// it, so each later finger-up also saves the order and re-enables scrolling.
				effectGrid.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							break;
						case MotionEvent.ACTION_UP:
							if (effectGrid.isDragging()) {
								effectGrid.stopDrag();
							}
							((FavoriteAdapter) adapter).persistOrder(dragFromPosition, dragToPosition);
							viewPager.setScroll(true);
							break;
						}
						// Returning false leaves the event to the grid, so its own drag and click
						// handling still run.
						return false;
					}
				});
				return true;
			}
		});
		// Only the most recent from and to positions are kept; each report overwrites the last
		// one.
		effectGrid.setOnDragListener(new DynamicGridView.DragListener() {
			@Override
			public void onDragPositionsChanged(int fromPosition, int toPosition) {
				dragFromPosition = fromPosition;
				dragToPosition = toPosition;
			}

			@Override
			public void onDragStarted(int position) {
			}
		});
		if (adapter.getCount() == 0) {
			emptyView.setVisibility(VISIBLE);
		} else {
			emptyView.setVisibility(GONE);
		}
	}

	private class FavoriteAdapter extends ReorderableAdapter {
		private Bitmap selectedBitmap;
		private Context context2;
		/**
		 * The type id and group id are read from preferences once, at construction, and decide
		 * which cell gets the touch overlay; 10102 is the group id used when none is stored.
		 */
		private int effectTypeId;
		private int effectGroupId;
		private Bitmap touchBitmap;
		private Bitmap frameBitmap = null;
		private Bitmap defaultBitmap;
		private int hiddenIndex = -1;

		protected FavoriteAdapter(Context context, List<EffectInfo> effectList, int column) {
			super(context, effectList, column);
			context2 = context;
			this.touchBitmap = ApplicationUtils.loadAssetBitmap("effect/effect_touch.png");
			Bitmap fb = BitmapFactory.decodeResource(context.getResources(), R.drawable.effect_frame);
			this.selectedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_delect);
			this.defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumbnail_v);
			frameBitmap = fb;
			effectTypeId = PrefsUtil.getInt("effect_type_id", 0);
			effectGroupId = PrefsUtil.getInt("effect_group_id", 10102);
		}

		/**
		 * Clears the old list, reads a new one from FilterDbManager and passes it to the base
		 * class through reset and setItems.
		 */
		public void reload() {
			if (items != null) {
				items.clear();
				items = null;
			}
			items = FilterDbManager.getInstance().getDownloadTasks();
			reset();
			setItems(items);
		}

		/**
		 * Recycles all four bitmaps and drops the list; getCount then reports 0 because it checks
		 * items for null.
		 */
		public void release() {
			BitmapHelper.recycleBitmap(frameBitmap);
			frameBitmap = null;
			BitmapHelper.recycleBitmap(touchBitmap);
			touchBitmap = null;
			BitmapHelper.recycleBitmap(selectedBitmap);
			selectedBitmap = null;
			BitmapHelper.recycleBitmap(defaultBitmap);
			defaultBitmap = null;
			context2 = null;
			if (items != null) {
				items.clear();
			}
			items = null;
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row and ignores convertView, so no bound state carries over
			// between rows.
			FavoriteItemHolder holder = new FavoriteItemHolder();
			convertView = LayoutInflater.from(context2).inflate(R.layout.effect_item, null);
			holder.effectView = (EffectView) convertView.findViewById(R.id.floatbar_item_image);
			holder.label = (TextView) convertView.findViewById(R.id.floatbar_item_label);
			ImageView divider = (ImageView) convertView.findViewById(R.id.floatbar_item_divider);
			holder.container = (RelativeLayout) convertView.findViewById(R.id.floatbar_item_layout);
			holder.badge = (ImageView) convertView.findViewById(R.id.selected_effect);
			holder.effectView.setGravity(Gravity.BOTTOM);
			holder.effectView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			holder.effectView.setTextColor(Color.WHITE);
			convertView.setTag(holder);
			holder.effectView.setWidth(itemWidth);
			holder.effectView.setHeight(itemHeight);
			holder.effectView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
			EffectInfo effect = items.get(position);
			int effectId = effect.getId();
			if (effect.getNameResId() == 0) {
				holder.label.setText(effect.getName());
			} else {
				holder.label.setText(effect.getNameResId());
			}
			// The touch overlay marks the effect whose id matches the stored type id, and only
			// when the stored group is 11000.
			if (effectId == effectTypeId && effectGroupId == 11000) {
				holder.effectView.setSelect(this.touchBitmap);
			} else {
				holder.effectView.setSelect(null);
			}
			holder.effectView.setTag(effectId);
			if (effect.isSelected()) {
				holder.badge.setVisibility(VISIBLE);
			} else {
				holder.badge.setVisibility(GONE);
			}
			// With a null thumbnails map no content is set. A missing entry shows defaultBitmap,
			// and the edit-mode overlay is decided only when a thumbnail is found.
			if (thumbnails != null) {
				if (thumbnails.get(effect.getThumbnailFile()) == null) {
					holder.effectView.setContent(this.defaultBitmap);
				} else {
					holder.effectView.setContent(thumbnails.get(effect.getThumbnailFile()));
					if (effect.isEnabled() && viewPager.isEditMode()) {
						holder.effectView.setSelected(this.selectedBitmap);
					} else {
						holder.effectView.setSelected(null);
					}
				}
			}
			holder.container.setTag(position);
			// The row at hiddenIndex is drawn invisible but still takes up its slot.
			if (hiddenIndex == position) {
				convertView.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		public void handleItemClick(int position) {
			EffectInfo effectInfo = items.get(position);
			// Pager scrolling doubles as the mode switch: when enabled, the tap applies the
			// effect; when disabled (editing or dragging), the tap toggles its favorite state.
			if(viewPager.isScrollEnabled()){
				// groupChanged is true when the default group isn't 11000; the group is switched
				// first, and the flag is passed to the listener.
				boolean groupChanged = EffectManager.getDefaultGroupId() != 11000;
				if(groupChanged){
					EffectManager.setCurrentGroup(11000);
				}
				EffectManager.setTabType(11000);
				// The first tap on an effect stores false under its id and clears the selected
				// flag on both this entry and the preset from EffectManager, so the badge stays
				// off.
				if(PrefsUtil.getBoolean(""+effectInfo.getId(),true)){
					PrefsUtil.putBoolean(""+effectInfo.getId(), false);
					effectInfo.setSelected(false);
					EffectManager.getPresetById(effectInfo.getId()).setSelected(false);
				}
				AnalyticsUtil.logAnalyticsGroupEvent("HeartClick", "heart(common)");
				listener.onEffectSelected(effectInfo, groupChanged);
			}else{
				// The toggle is only queued; nothing is saved until commitPending runs.
				// notifyDataSetChanged redraws the edit-mode overlay.
				effectInfo.setEnabled(!effectInfo.isEnabled());
				pendingItems.add(effectInfo);
				notifyDataSetChanged();
			}
		}

		/**
		 * Saves the whole current list through ImageDataBaseHelper, so the stored order follows
		 * whatever the drag left in items.
		 */
		public void persistOrder(int oldPosition, int newPosition) {
			new ImageDataBaseHelper(context).saveFavorites(items);
		}

		class FavoriteItemHolder {
			EffectView effectView;
			TextView label;
			RelativeLayout container;
			ImageView badge;
		}
	}
}
