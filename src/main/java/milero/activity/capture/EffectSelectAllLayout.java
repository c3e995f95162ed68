/*
 * Shows every effect in one grid with sticky section headers, one header per belong type, and lets
 * the user either apply an effect or toggle it as a favorite. Each constructor inflates the view
 * and reads the capture mode from shared preferences before building the inner adapter, which
 * loads the effect list for that mode and binds thumbnails from a bitmap map keyed by file name.
 * Taps while a supplied pager exists and is not scrolling only flip favorite flags and queue the
 * items, and updateSelectedList later writes that queue to the database. Other taps select the
 * effect and report it to the state listener.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmetec.AnalyticsUtil;
import com.database.DataBaseManager;
import com.evrilia.EffectHelper;
import com.evrilia.EffectItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.ui.MyViewPager;
import com.quavovel.EffectView;
import com.utils.BitmapHelper;
import com.utils.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import milero.activity.CaptureActivity;
import milero.activity.R;

/**
 * 包含滤镜、美化、美形、模板的全部效果容器
 *
 */
public class EffectSelectAllLayout extends EffectSelectLayoutBase {

    private static final String TAG = "EffectSelectAllLayout";
    private StickyGridHeadersGridView mListView;
    private Bitmap mBitmapTouch = null;  // 选中效果时小边框
    private Bitmap mBitmapSelected = null;  //收藏选择框
    /**
     * Items whose favorite flag was flipped in edit mode and not yet saved; an item tapped several
     * times appears several times.
     */
    private List<EffectItem> mSelectedList;
    /**
     * Grid position scrolled to by setPositionSelect; init resets it to 0.
     */
    private int mPositionSelect;
    private LayoutInflater mInflater;
    /**当前模式*/
    private int mCurrentModel;
    /**用于记录预览效果滑动状态*/
    private MyViewPager mViewPager;
    /**用于记录全部特效的bitmap*/
    private Map<String, Bitmap> mBitmapMap;

    /**
     * The layoutResID argument is overwritten with layout_all_effect, no frame bitmap is loaded
     * and no pager is set, so setSelect receives null frames and every item tap takes the select
     * branch.
     */
    public EffectSelectAllLayout(Context context, int layoutResID) {
        super(context, layoutResID);
        mLayoutResID = R.layout.layout_all_effect;
        mSelectedList = new ArrayList<EffectItem>();
        mBitmapMap = new HashMap<String, Bitmap>();

        mInflater = LayoutInflater.from(context);
        mRootView = mInflater.inflate(mLayoutResID, this);
        // The mode must be read before init(), because the adapter created there loads its effect
        // list from mCurrentModel in a field initializer.
        mCurrentModel = SharedPrefsUtil.getInt("capture_mode", 0);
        initViews();
        init();
    }

    /**
     * Shares the caller's thumbnail map and view pager; the pager's scroll state decides whether a
     * tap selects an effect or toggles a favorite.
     */
    public EffectSelectAllLayout(Context context,Map<String, Bitmap> bitmapMap,MyViewPager viewPager) {
        super(context);
        mViewPager = viewPager;
        mBitmapMap = bitmapMap;
        mSelectedList = new ArrayList<EffectItem>();
        mLayoutResID = R.layout.layout_all_effect;
        mInflater = LayoutInflater.from(context);
        mRootView = mInflater.inflate(mLayoutResID, this);

        mCurrentModel = SharedPrefsUtil.getInt("capture_mode", 0);
        // Frame drawn around the active effect and frame drawn on favorited items; destroy
        // recycles both.
        mBitmapTouch = com.utils.Utils.getFrameBitmap("effect/effect_touch.png");
        mBitmapSelected = BitmapFactory.decodeResource(context.getResources(), R.drawable.filter_selected);
        initViews();
        init();
    }


    @SuppressLint("NewApi")
    @Override
    protected void initViews() {
        super.initViews();

        mListView = (StickyGridHeadersGridView) mRootView.findViewById(R.id.list_view);
        // On API 21 and above the grid draws with a software layer.
        if (Build.VERSION.SDK_INT >= 21) {
            mListView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        }
    	// Only inside CaptureActivity does the grid get bottom padding equal to
    	// getBottomDstPadding; elsewhere the inflated padding stays.
    	if(mContext instanceof CaptureActivity){
			int cameraBottom = (((CaptureActivity) mContext).getBottomDstPadding());
			mListView.setPadding(0, 0, 0, cameraBottom);
		}
    }

    @Override
    protected void init() {
        super.init();

        // Each call builds a new adapter, so the effect list and the current-effect snapshot are
        // reloaded.
        mPositionSelect = 0;
        mListAdapter = new EffectAdapter();
        mListView.setAdapter(mListAdapter);
    }

    @Override
    public void destroy() {
        // Detaching the adapter first keeps the grid from calling it while its list and default
        // icon are released below.
        mListView.setAdapter(null);
        mListView = null;

        if (mListAdapter != null) {
            ((EffectAdapter) mListAdapter).release();
            mListAdapter = null;
        }

        if (mSelectedList != null) {
            mSelectedList.clear();
            mSelectedList = null;
        }

        BitmapHelper.recycle(mBitmapTouch);
        mBitmapTouch = null;
        BitmapHelper.recycle(mBitmapSelected);
        mBitmapSelected = null;
        // The map is only dereferenced, not recycled, since the second constructor receives it
        // from the caller.
        mBitmapMap = null;
        mInflater = null;
        super.destroy();
    }

    /**
     * 点击特效类型的顺序按钮时,设置item到对应的位置
     * @param type
     */

    @Override
    public void setPositionSelect(int type) {
        super.setPositionSelect(type);
        // A local shadows the field and re-reads the mode, so a mode change since construction is
        // used here. Mode 10 passes false to getTypeIndex, any other mode passes true, along with
        // the type and the saved effect id.
        int mCurrentModel = SharedPrefsUtil.getInt("capture_mode", 0);
        // Skipped after destroy, when the grid is null.
        if (mListView != null) {
            int effectID = SharedPrefsUtil.getInt("effect_type_id", 0);
            if (mCurrentModel == 10) {
                mPositionSelect = EffectHelper.getTypeIndex(false, type, effectID);
            } else {
                mPositionSelect = EffectHelper.getTypeIndex(true, type, effectID);
            }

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

    @Override
    protected void updateSelectedList() {
        // Nothing to save for a null queue (after destroy) or an empty one.
        if (mSelectedList == null || mSelectedList.size() <= 0) {
            return;
        }

        // Each entry writes the item's favorite state at flush time, not at tap time; an item
        // toggled on then off is queued twice and removeFavoriteItem runs twice for it.
        for (int i = 0; i < mSelectedList.size(); i++) {
            EffectItem item = mSelectedList.get(i);
            if (item.isFavorite()) {
                DataBaseManager.getInstance().updateFavoriteItem(item);
            } else {
                DataBaseManager.getInstance().removeFavoriteItem(item.getId());
            }
        }

        // Clearing makes later calls do nothing until new toggles are queued.
        mSelectedList.clear();
    }

    /**
     * Adapter for the sticky grid: rows come from effectLists and headers group rows by belong
     * type.
     */
    private class EffectAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

        /**
         * 滤镜成员
         */
        private List<EffectItem> effectLists = EffectHelper.getEffectList(
        		10000,
                mCurrentModel);
        /**
         * 默认没有滤镜的item
         */
        private Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.filter_default);
        /**
         * Active effect and group are read once when the adapter is built; notifyDataSetChanged
         * does not refresh them, so the selection frame follows these values until init runs
         * again.
         */
        private int currentEffectId = SharedPrefsUtil.getInt("effect_type_id", 0);
        private int currentGroupId = SharedPrefsUtil.getInt("effect_group_id", 10102);

        private OnClickListener itemClickListener = new OnClickListener() {
			@Override
            public void onClick(View v) {
                // Position comes from the tag set on layout_item in getView.
                int pos = (Integer) v.getTag();
                if(effectLists != null){
                    EffectItem item = effectLists.get(pos);
                    // With an idle pager the tap is an edit: flip favorite, queue, redraw. With no
                    // pager or a scrolling pager the tap applies the effect.
                    if (mViewPager != null && !mViewPager.isScroll()) {
                        item.setIsFavorite(!item.isFavorite());
                        mSelectedList.add(item);
                        notifyDataSetChanged();
                    } else {
                        boolean shouldSaveEffect = false;
                        // True only when the item belongs to a different type than the current
                        // one; the listener receives this flag.
                        if (EffectHelper.getCurType() != item.getBelongType()) {
                            shouldSaveEffect = true;
                        }
                        if (shouldSaveEffect) {
                            EffectHelper.setCurType(item.getBelongType());
                        }
                        // The new-badge flag is stored under the item's id as key and defaults to
                        // true, so an item counts as new until first selected; it is then cleared
                        // in prefs, on this item and on the item returned by getEffectItemById.
                        if(SharedPrefsUtil.getBoolean(item.getId()+"",true)){
                            SharedPrefsUtil.saveBoolean(item.getId()+"",false);
                            item.setmIsNew(false);
                            EffectHelper.getEffectItemById(item.getId()).setmIsNew(false);
                        }
                        EffectHelper.setEffectTabType(10000);
                        AnalyticsUtil.logAnalyticsGroupEvent("HeartClick","heart(all)");
                        mOnEffectStateChangeListener.OnEffectSelected(item, shouldSaveEffect);
                    }
                }
            }
        };

        /**
         * Unlike the item listener, this saves the toggle to the database at once, and passes the
         * view's screen coordinates for the animation only when favoriting.
         */
        private OnClickListener favoriteListener = new OnClickListener() {

			@Override
            public void onClick(View v) {
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                int x = location[0];
                int y = location[1];
                int pos = (Integer) v.getTag();
                if(effectLists != null){
                    EffectItem item = effectLists.get(pos);
                    item.setIsFavorite(!item.isFavorite());
                    if (item.isFavorite()) {
                        DataBaseManager.getInstance().updateFavoriteItem(item);
                        mOnEffectStateChangeListener.onEffectPositionForAnimation(x, y);
                    } else {
                        DataBaseManager.getInstance().removeFavoriteItem(item.getId());
                    }

                    mOnEffectStateChangeListener.onEffectFavoriteStateChanged();

                    notifyDataSetChanged();
                }
            }
        };

        public EffectAdapter() {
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
            // The position doubles as the id, so ids shift if the list changes.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            // Listener and text style are set once per inflated row; recycled rows get them back
            // through the Holder tag.
            if (convertView == null) {
                holder = new Holder();
                convertView = mInflater.inflate(R.layout.grid_item_effect, null);
                holder.effect_view = (EffectView) convertView.findViewById(R.id.iv_effect);
                holder.iv_name = (TextView) convertView.findViewById(R.id.iv_name);
                holder.iv_favorite = (ImageView) convertView.findViewById(R.id.iv_favorite);
                holder.layout_item = (RelativeLayout) convertView.findViewById(R.id.layout_item);
                holder.iv_filter_new = (ImageView) convertView.findViewById(R.id.iv_filter_new);
                holder.layout_item.setOnClickListener(itemClickListener);
                holder.effect_view.setGravity(Gravity.BOTTOM);
                holder.effect_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, text_size);
                holder.effect_view.setTextColor(Color.WHITE);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Size and padding are reapplied on every bind, recycled rows included.
            holder.effect_view.setWidth(item_width);
            holder.effect_view.setHeight(item_height);

            holder.effect_view.setPadding(item_padding, item_padding, item_padding, item_padding);

            if (effectLists != null) {
                EffectItem item = effectLists.get(position);
                int effect_id = item.getId();
                // nameId 0 means no string resource, so the Chinese name text is shown instead.
                if (item.getNameId() == 0) {
                    holder.iv_name.setText(item.getChineseName());
                } else {
                    holder.iv_name.setText(item.getNameId());
                }
                //选中效果
                if (effect_id == currentEffectId && currentGroupId != 11000) {
                    holder.effect_view.setSelect(mBitmapTouch);
                } else {
                    holder.effect_view.setSelect(null);
                }

                //滤镜或模板的收藏设置
                holder.effect_view.setTag(effect_id);
                // Items without a thumbnail in the map, keyed by file name, show the default icon.
                if (mBitmapMap.get(item.getFileName()) == null) {
                    holder.effect_view.setContent(defaultIcon);
                } else {
                    holder.effect_view.setContent(mBitmapMap.get(item.getFileName()));

                    /**设置滤镜收藏的状态*/
                    if (item.isFavorite()&&!mViewPager.isScroll()) {
                        holder.effect_view.setSelected(mBitmapSelected);
                    }else{
                        holder.effect_view.setSelected(null);
                    }
                }
                if(item.ismIsNew()){
                    holder.iv_filter_new.setVisibility(View.VISIBLE);
                }else{
                    holder.iv_filter_new.setVisibility(View.GONE);
                }
                // Read back by itemClickListener to find the tapped item.
                holder.layout_item.setTag(position);
            }
            return convertView;
        }

        /**
         * 释放内存
         */
        public void release() {
            // After release the list is null, which the listeners and header methods check for.
            if (effectLists != null) {
                effectLists.clear();
                effectLists = null;
            }
            if (defaultIcon != null) {
                defaultIcon.recycle();
                defaultIcon = null;
            }
        }

        @Override
        public long getHeaderId(int position) {
            // Consecutive items with equal belong_type get one shared sticky header; 0 once the
            // list is released.
            long positionType = effectLists != null ? effectLists.get(position).belong_type : 0;
            return positionType;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup arg2) {
            HeadHolder holder = null;
            if (convertView == null) {
                holder = new HeadHolder();
                convertView = mInflater.inflate(R.layout.effect_head_item, null);
                holder.tv_effect_name = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (HeadHolder) convertView.getTag();
            }

            if (effectLists != null) {
                // Walks group types in index order and stops at the first rule that matches: first
                // position in mode 10 once a type id above 12000 is reached, any item id above
                // 4296, or belong type equal to the type id. Download titles use belong type minus
                // 12000, e.g. 12003 gives package 3. If nothing matches, a recycled header keeps
                // its old text.
                int length=EffectHelper.mEffectGroupMap.size();
                for(int i=0;i<length;i++){
                    int typeid=EffectHelper.typeCountMap.get(i);
                    //下载的特效包
                    if (typeid>12000&&mCurrentModel==10&&position==0) {
                        int packageId = effectLists.get(position).getBelongType()-12000;
                        holder.tv_effect_name.setText(EffectHelper.getDownloadTitleById(packageId));
                        break;
                    } else if(effectLists.get(position).id>4296) {
                            int packageId = effectLists.get(position).getBelongType()-12000;
                            holder.tv_effect_name.setText(EffectHelper.getDownloadTitleById(packageId));
                            break;
                    } else if (effectLists.get(position).belong_type == typeid) {
                        holder.tv_effect_name.setText(mContext.getString(EffectHelper.mEffectGroupMap
                                .get(typeid).mGroupNameRes));
                        break;
                    }
                }
            }
            return convertView;
        }

        /**
         * Views of one grid row, cached in the row's tag.
         */
        private class Holder {
            EffectView effect_view;
            TextView iv_name;
            ImageView iv_favorite;
            RelativeLayout layout_item;
            ImageView iv_filter_new;
		}

		/**
		 * Header text view, cached in the header view's tag.
		 */
		private class HeadHolder {
			public TextView tv_effect_name;
        }
    }

}
