/*
 * Shows the special-effect picker inside a capture layout as a grid of effect tiles, using either
 * a grouped grid with sticky section headers or a flat grid, chosen by isGroup in init. Both
 * adapters load their items from EffectSpecialHelper.getEffectSpecialList and draw each tile from
 * bitmapMap by file name, falling back to a default icon. The tile matching the stored
 * special_effect_decorate_id preference is marked with the bitmap_touch overlay. A click writes
 * the chosen group and effect ids to SharedPrefsUtil, clears the item's "new" flag the first time,
 * and notifies mOnEffectStateChangeListener. Calls run in the order constructor, initViews, init,
 * and at the end destroy, which detaches and releases the adapter and bitmaps.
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

import com.evrilia.EffectHelper;
import com.evrilia.EffectItem;
import com.evrilia.EffectSpecialHelper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.quavovel.EffectView;
import com.utils.BitmapHelper;
import com.utils.SharedPrefsUtil;
import com.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.activity.gallery.DragGridBaseAdapter;

@SuppressLint("NewApi")
public class EffectSelectSpecialLayout extends EffectSelectLayoutBase{
    private static final String TAG = "EffectSelectSpecialLayout";
    private StickyGridHeadersGridView mListView;
    private GridView mListViewDrag;
    private int mPositionSelect;
    /**
     * Overlay drawn on the selected tile, loaded once per layout and recycled in destroy.
     */
    private Bitmap bitmap_touch = null;
    private boolean isGroup=false;
    /**
     * Thumbnails keyed by EffectItem file name; a missing key makes a tile show the adapter's
     * defaultIcon.
     */
    private Map<String, Bitmap> bitmapMap;
    private LayoutInflater inflater;
    private int currentModel;

    public EffectSelectSpecialLayout(Context context, int layoutResID) {
        super(context, layoutResID);
        mLayoutResID = R.layout.layout_all_effect;
        inflater = LayoutInflater.from(context);
        // This constructor starts with an empty map, so tiles show defaultIcon unless entries are
        // added to bitmapMap later.
        bitmapMap = new HashMap<String, Bitmap>();
        bitmap_touch	=	Utils.getFrameBitmap("effect/effect_touch.png");
        // Inflating with this as root attaches the layout directly to this view, and initViews
        // needs mRootView set first to find the two grids.
        mRootView = inflater.inflate(mLayoutResID, this);
        initViews();
        init();
    }

    public EffectSelectSpecialLayout(Context context,Map<String, Bitmap> bitmapMap) {
       super(context);
        this.bitmapMap=bitmapMap;
        mLayoutResID = R.layout.layout_all_effect;
        inflater = LayoutInflater.from(context);
        mRootView = inflater.inflate(mLayoutResID, this);
        // currentModel is read from the capture_mode preference with 0 as the default and is only
        // stored here.
        currentModel = SharedPrefsUtil.getInt("capture_mode", 0);
        bitmap_touch	=	Utils.getFrameBitmap("effect/effect_touch.png");
        initViews();
        init();
    }

    @Override
    protected void initViews() {
        super.initViews();
        mListView = (StickyGridHeadersGridView) mRootView.findViewById(R.id.list_view);
        mListViewDrag = (GridView) mRootView.findViewById(R.id.list_view_drag);

        // From API 21 on, the grouped grid is drawn in a software layer instead of with hardware
        // acceleration.
        if (Build.VERSION.SDK_INT>=21){
            mListView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        }

        // Only inside a CaptureActivity is the grouped list given bottom padding from
        // getBottomDstPadding; in other contexts it keeps the layout's padding.
        if (mContext instanceof CaptureActivity){
            int paddingBottom = ((CaptureActivity) mContext).getBottomDstPadding();
            mListView.setPadding(0, 0, 0, paddingBottom);
        }
    }

    @Override
    protected void init() {
        super.init();
        // Selection resets to the first position each time init runs; setPositionSelect moves it
        // later.
        mPositionSelect = 0;
        // grouped list with sticky headers, otherwise a flat grid
        if (isGroup){
            mListViewDrag.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mListAdapter = new EffectGroupAdapter();
            mListView.setAdapter(mListAdapter);
        }else{
            mListView.setVisibility(View.GONE);
            mListViewDrag.setVisibility(View.VISIBLE);
            mListAdapter = new EffectAdapter();
            mListViewDrag.setAdapter(mListAdapter);
        }

    }

    @Override
    public void destroy() {
        // Both grids drop their adapters before release clears the adapter's list, so a grid
        // cannot call getView on a cleared or null list.
        mListView.setAdapter(null);
        mListViewDrag.setAdapter(null);
        mListView = null;
        // mListAdapter holds one of the two private adapters, so the cast in the else branch
        // always matches EffectAdapter.
        if (mListAdapter != null) {
            if (mListAdapter instanceof EffectGroupAdapter) {
                ((EffectGroupAdapter) mListAdapter).release();
            } else {
                ((EffectAdapter) mListAdapter).release();
            }
            mListAdapter = null;
        }
        BitmapHelper.recycle(bitmap_touch);
        bitmap_touch	=	null;
        bitmapMap=null;
        inflater=null;
        super.destroy();
    }

    @Override
    public void setPositionSelect(int type) {
        super.setPositionSelect(type);
        if (mListView != null) {
            // The scroll target comes from the type argument together with the stored decorate id;
            // for example, if the helper maps that pair to index 4, the grouped grid scrolls to
            // its fifth cell.
            int eid = SharedPrefsUtil.getInt("special_effect_decorate_id", 0);
            mPositionSelect = EffectSpecialHelper.getSpecialTypeIndex(type,eid);
            mListView.setSelection(mPositionSelect);
        }
    }

    @Override
    protected void updateViews() {
        super.updateViews();
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    private class EffectGroupAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
        private View.OnClickListener itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is the adapter position that getView last set on layout_item, so a
                // recycled tile reports the item it now shows.
                int pos = (Integer) v.getTag();
                if (effectLists != null) {
                    EffectItem item = effectLists.get(pos);
                    // The per-item flag is keyed by the id as a string and defaults to true. On
                    // the first click, for example of id 7, key "7" is saved as false and the
                    // item's new flag is cleared, so the badge is hidden on the next bind.
                    if (SharedPrefsUtil.getBoolean(item.getId()+"", true)) {
                        SharedPrefsUtil.saveBoolean(item.getId()+"",false);
                        item.setmIsNew(false);
                        EffectSpecialHelper.getEffectSpecialByEffectId(item.getId());
                    }
                    // Group and effect ids are written before the listener runs. The listener
                    // receives the item stored under effect_type_id, not the clicked item, so the
                    // clicked ids reach other code only through these preferences.
                    SharedPrefsUtil.saveInt("special_group_id",item.getBelongType());
                    SharedPrefsUtil.saveInt("special_effect_decorate_id", item.getId());
                    EffectHelper.setEffectTabType(11011);
                    EffectItem currentItem = EffectHelper.findItemById(SharedPrefsUtil
                            .getInt("effect_type_id", 0));
                    mOnEffectStateChangeListener.OnEffectSelected(currentItem, false);
                }
            }
        };

        private List<EffectItem> effectLists;
        private Bitmap defaultIcon;
        private int currentEffectId;

        public EffectGroupAdapter() {
            super();
            effectLists = EffectSpecialHelper.getEffectSpecialList();
            defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.effect_default);
            // The highlighted id is read once when the adapter is created; updateViews redraws
            // tiles but does not read this preference again.
            currentEffectId = SharedPrefsUtil.getInt("special_effect_decorate_id", 0);
        }

        @Override
        public int getCount() {
            return effectLists.size();
        }

        @Override
        public Object getItem(int position) {
            return effectLists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            if (convertView == null) {
                holder = new Holder();
                // Inflation, the click listener and the fixed text style are set up only when a
                // new view is made; recycled views reuse them through the Holder tag.
                convertView = inflater.inflate(R.layout.grid_item_effect, null);
                holder.effect_view = (EffectView) convertView.findViewById(R.id.iv_effect);
                holder.iv_name = (TextView) convertView.findViewById(R.id.iv_name);
                holder.iv_favorite = (ImageView) convertView.findViewById(R.id.iv_favorite);
                holder.layout_item = (RelativeLayout) convertView.findViewById(R.id.layout_item);
                holder.iv_filter_new = (ImageView) convertView.findViewById(R.id.iv_filter_new);
                holder.layout_item.setOnClickListener(itemClickListener);
                holder.iv_favorite.setVisibility(View.INVISIBLE);
                holder.effect_view.setGravity(Gravity.BOTTOM);
                holder.effect_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
                holder.effect_view.setTextColor(Color.WHITE);
                convertView.setTag(holder);

            } else {
                holder = (Holder) convertView.getTag();
            }
            // Size and padding are applied on each bind, not only at inflation, so a recycled view
            // takes the current item_width, item_height and item_padding.
            holder.effect_view.setWidth(item_width);
            holder.effect_view.setHeight(item_height);
            holder.effect_view.setPadding(item_padding, item_padding, item_padding, item_padding);
            if (effectLists != null) {
                EffectItem item = effectLists.get(position);
                int effect_id = item.getId();
                holder.iv_name.setText(item.getNameId());
                // Only the tile whose id equals currentEffectId gets bitmap_touch; passing null to
                // setSelect removes the overlay from a recycled view that showed the selection
                // before.
                if (effect_id == currentEffectId) {
                    holder.effect_view.setSelect(bitmap_touch);
                } else {
                    holder.effect_view.setSelect(null);
                }

                

                // effect_view's tag carries the effect id, while layout_item's tag carries the
                // position that the click listener reads.
                holder.effect_view.setTag(effect_id);
                // A file name missing from bitmapMap, or mapped to null, shows defaultIcon.
                if(bitmapMap.get(item.getFileName()) == null){	
                	holder.effect_view.setContent(defaultIcon);
                }else{
                	holder.effect_view.setContent(bitmapMap.get(item.getFileName()));
                }
                // Both branches set the visibility because a recycled view may still show the
                // badge of its earlier item.
                if(item.ismIsNew()){
                    holder.iv_filter_new.setVisibility(View.VISIBLE);
                }else{
                    holder.iv_filter_new.setVisibility(View.GONE);
                }
                holder.layout_item.setTag(position);

            }
            return convertView;
        }

        public void release() {
            // defaultIcon is decoded separately in each adapter, so each adapter recycles its own
            // copy. clear() empties the list object returned by getEffectSpecialList before the
            // reference is dropped.
            if (defaultIcon != null) {
                defaultIcon.recycle();
                defaultIcon = null;
            }
            if (effectLists != null) {
                effectLists.clear();
                effectLists = null;
            }
        }

        @Override
        public long getHeaderId(int position) {
            // The sticky grid puts consecutive items with the same header id under one header. For
            // example, belong_type values 3, 3, 5 give two sections, the first with two tiles. An
            // absent list yields id 0.
            return effectLists != null ? effectLists.get(position).belong_type : 0;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeadHolder holder = null;
            if (convertView == null) {
                holder = new HeadHolder();
                convertView = inflater.inflate(R.layout.effect_head_item, null);
                holder.tv_effect_name = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (HeadHolder) convertView.getTag();
            }
            if (effectLists != null) {
                // belong_type is turned into an index through mSpecialType2Index, and that index
                // picks the string resource for the header title from SPECIAL_TYPE_NAME_ID.
                int index = EffectSpecialHelper.mSpecialType2Index.get(effectLists.get(position).belong_type);
                holder.tv_effect_name.setText(mContext.getString(EffectSpecialHelper.SPECIAL_TYPE_NAME_ID[index]));
            }
            return convertView;
        }

        private class HeadHolder {
            public TextView tv_effect_name;
        }

        private class Holder {
            EffectView effect_view;
            TextView iv_name;
            ImageView iv_favorite;
            RelativeLayout layout_item;
            ImageView iv_filter_new;
        }

    }

    private class EffectAdapter extends BaseAdapter implements DragGridBaseAdapter {
        private View.OnClickListener itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the grouped adapter, this listener saves the group and effect ids before
                // checking the new flag; both listeners end in the same preference state.
                int pos = (Integer) v.getTag();
                if (effectLists != null) {
                    EffectItem item = effectLists.get(pos);
                    SharedPrefsUtil.saveInt("special_group_id",item.getBelongType());
                    SharedPrefsUtil.saveInt("special_effect_decorate_id", item.getId());
                    if (SharedPrefsUtil.getBoolean(item.getId()+"", true)) {
                        SharedPrefsUtil.saveBoolean(item.getId()+"",false);
                        item.setmIsNew(false);
                        EffectSpecialHelper.getEffectSpecialByEffectId(item.getId());
                    }
                    EffectHelper.setEffectTabType(11011);
                    EffectItem currentItem = EffectHelper.findItemById(SharedPrefsUtil
                            .getInt("effect_type_id", 0));
                    mOnEffectStateChangeListener.OnEffectSelected(currentItem, false);
                }
            }
        };

        private List<EffectItem> effectLists;
        private Bitmap defaultIcon;
        private int currentEffectId;

        public EffectAdapter() {
            super();
            // Takes the same list source, default icon and highlighted id as the grouped adapter,
            // but shows the items with no section headers.
            effectLists = EffectSpecialHelper.getEffectSpecialList();
            defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.effect_default);
            currentEffectId = SharedPrefsUtil.getInt("special_effect_decorate_id", 0);
        }

        @Override
        public int getCount() {
            return effectLists.size();
        }

        @Override
        public Object getItem(int position) {
            return effectLists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            if (convertView == null) {
                holder = new Holder();
                convertView = inflater.inflate(R.layout.grid_item_effect, null);
                holder.effect_view = (EffectView) convertView.findViewById(R.id.iv_effect);
                holder.iv_name = (TextView) convertView.findViewById(R.id.iv_name);
                holder.iv_favorite = (ImageView) convertView.findViewById(R.id.iv_favorite);
                holder.layout_item = (RelativeLayout) convertView.findViewById(R.id.layout_item);
                holder.iv_filter_new = (ImageView) convertView.findViewById(R.id.iv_filter_new);

                holder.layout_item.setOnClickListener(itemClickListener);
                holder.iv_favorite.setVisibility(View.INVISIBLE);
                holder.effect_view.setGravity(Gravity.BOTTOM);
                holder.effect_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
                holder.effect_view.setTextColor(Color.WHITE);
                convertView.setTag(holder);

            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.effect_view.setWidth(item_width);
            holder.effect_view.setHeight(item_height);
            holder.effect_view.setPadding(item_padding, item_padding, item_padding, item_padding);
            if (effectLists != null) {
                EffectItem item = effectLists.get(position);
                int effect_id = item.getId();
                // A name id of 0 means the item has no string resource, so the label falls back to
                // getChineseName; any other value is used as a resource id.
                if (item.getNameId() == 0){
                    holder.iv_name.setText(item.getChineseName());
                }else{
                    holder.iv_name.setText(item.getNameId());
                }
                
                // The selection overlay, tag, thumbnail fallback and new badge follow the same
                // rules as in the grouped adapter's getView.
                if (effect_id == currentEffectId) {
                    holder.effect_view.setSelect(bitmap_touch);
                } else {
                    holder.effect_view.setSelect(null);
                }
                holder.effect_view.setTag(effect_id);
                if(bitmapMap.get(item.getFileName()) == null){	
                	holder.effect_view.setContent(defaultIcon);
                }else{
                	holder.effect_view.setContent(bitmapMap.get(item.getFileName()));
                }
                
                if(item.ismIsNew()){
                    holder.iv_filter_new.setVisibility(View.VISIBLE);
                }else{
                    holder.iv_filter_new.setVisibility(View.GONE);
                }
                // This position tag is what itemClickListener reads, so it must be refreshed on
                // each bind of a recycled view.
                holder.layout_item.setTag(position);

            }
            return convertView;
        }

        public void release() {
            if (defaultIcon != null) {
                defaultIcon.recycle();
                defaultIcon = null;
            }
            if (effectLists != null) {
                effectLists.clear();
                effectLists = null;
            }
        }

        /**
         * These drag callbacks leave effectLists unchanged, so the tiles keep the order given by
         * getEffectSpecialList.
         */
        @Override
        public void reorderItems(int oldPosition, int newPosition) {

        }

        @Override
        public void setHideItem(int hidePosition) {

        }

        private class HeadHolder {
            public TextView tv_effect_name;
        }

        /**
         * Caches the child views found at inflation, so binding a recycled tile skips the
         * findViewById lookups.
         */
        private class Holder {
            EffectView effect_view;
            TextView iv_name;
            ImageView iv_favorite;
            ImageView iv_filter_new;
            RelativeLayout layout_item;
        }

    }

   
}
