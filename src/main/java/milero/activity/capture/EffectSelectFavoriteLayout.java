/*
 * Shows the user's favorite effects in a reorderable grid on a view pager page, and keeps the
 * favorites database and EffectHelper's type list in step with it. The constructor inflates the
 * layout and binds the views. It then builds a GalleryAdapter from DataBaseManager's favorite list
 * and wires the click, long-click, touch and drag listeners. A tap either selects the effect
 * through the base listener or, while paging is off, flips the item's favorite flag and queues it
 * for updateSelectedList to write out. A long press starts a drag, and lifting the finger saves
 * the order.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmetec.AnalyticsUtil;
import com.database.DataBaseHelper;
import com.database.DataBaseManager;
import com.evrilia.EffectHelper;
import com.evrilia.EffectItem;
import com.ui.MyViewPager;
import com.quavovel.EffectView;
import com.utils.BitmapHelper;
import com.utils.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import milero.activity.R;
import milero.activity.gallery.drag.BaseDynamicGridAdapter;
import milero.activity.gallery.drag.DynamicGridView;

/**
 * @Description:收藏布局
 */

public class EffectSelectFavoriteLayout extends EffectSelectLayoutBase
{
    private LinearLayout mLayoutNoData;
    private DynamicGridView mGridView;
    private Map<String, Bitmap> mBitmapMap;
    /**移动位置时候使用*/
    private int mNewPosition;
    private int mOldPosition;
    private List<EffectItem> mSelectedList;
    private MyViewPager mViewPager;

    /**
     * mViewPager, mBitmapMap and mSelectedList are assigned before init because init creates the
     * adapter whose rows read them. initViews must come before init, since init uses mGridView and
     * mLayoutNoData.
     */
    public EffectSelectFavoriteLayout(Context context, Map<String, Bitmap> bitmap, MyViewPager vp)
    {
        super(context);
        mViewPager = vp;
        mBitmapMap = bitmap;
        mSelectedList = new ArrayList<EffectItem>();
        mLayoutResID = R.layout.layout_favorite_effect;
        LayoutInflater inflater = LayoutInflater.from(context);
        mRootView = inflater.inflate(mLayoutResID, this);
        initViews();
        init();
    }

    /**
     * Only inflates resId through the base constructor. No views, adapter or listeners are set up,
     * and mSelectedList stays null, which updateSelectedList tolerates.
     */
    public EffectSelectFavoriteLayout(Context context, int resId)
    {
        super(context, resId);
    }

    @Override
    protected void initViews()
    {
        super.initViews();
        mGridView = ((DynamicGridView) mRootView.findViewById(R.id.grid_view));
        mLayoutNoData = (LinearLayout) mRootView.findViewById(R.id.layout_no_data);
    }

    /**
     * Ends any drag while mGridView is still set, then detaches the adapter. The adapter's bitmaps
     * are freed before super.destroy clears mListAdapter; in the other order there would be
     * nothing left to release.
     */
    @Override
    protected void destroy()
    {
        stopDrag();
        if (mGridView != null)
        {
            mGridView.setAdapter(null);
            mGridView = null;
        }
        mBitmapMap = null;

        if (mListAdapter != null)
        {
            ((GalleryAdapter) mListAdapter).release();
        }

        super.destroy();
    }

    public void stopDrag()
    {
        if (mGridView != null && mGridView.isEditMode())
        {
            mGridView.stopEditMode();
        }
    }

    /**
     * super.init must run first because it computes item_width, item_height, item_padding and
     * text_size, which getView uses for every cell.
     */
    @Override
    protected void init()
    {
        super.init();
        mListAdapter = new GalleryAdapter(mContext, DataBaseManager.getInstance
                ().getFavoriteList(), 4);
        mGridView.setAdapter(mListAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long
                    rowId)
            {
                ((GalleryAdapter) mListAdapter).itemClick(position);
            }
        });

        // A long press starts dragging at the pressed cell and stops the pager from paging, so
        // horizontal moves drag the cell instead of switching pages. The touch listener installed
        // here is removed in updateSelectedList.
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener
        ()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                mGridView.startEditMode(position);
                mViewPager.setScroll(false);
                mGridView.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        switch (event.getAction())
                        {
                            // When the finger lifts, this leaves edit mode, saves the order
                            // through dragitem and lets the pager scroll again.
                            case MotionEvent.ACTION_UP:
                                if (mGridView.isEditMode())
                                {
                                    mGridView.stopEditMode();
                                }
                                // 保存拖动后的顺序
                                ((GalleryAdapter) mListAdapter).dragitem(mOldPosition,
                                        mNewPosition);
                                mViewPager.setScroll(true);
                                break;
                            default:
                                break;
                        }
                        // Returning false leaves the event for the grid's own handling.
                        return false;
                    }
                });
                return true;
            }
        });

        // Only the latest step is kept, so after a multi-step drag these fields hold the last
        // step, not the overall start and end.
        mGridView.setOnDragListener(new DynamicGridView.OnDragListener()
        {
            @Override
            public void onDragStarted(int position)
            {
            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition)
            {
                mOldPosition = oldPosition;
                mNewPosition = newPosition;
            }
        });

        if (mListAdapter.getCount() == 0)
        {
            mLayoutNoData.setVisibility(VISIBLE);
        } else
        {
            mLayoutNoData.setVisibility(GONE);
        }
    }

    @Override
    protected void updateSelectedList()
    {
        // Queued toggles are applied in tap order. Favorites are updated and added to the type
        // list if not already there, and the rest are removed by id.
        if (mSelectedList != null && mSelectedList.size() > 0)
        {
            for (int i = 0; i < mSelectedList.size(); i++)
            {
                EffectItem item = mSelectedList.get(i);
                // Each entry is the toggled object itself, so an item tapped twice appears twice
                // with its final flag. For off-then-on, both passes see true and update it twice,
                // and the contains check stops a second add.
                if (item.isFavorite())
                {
                    DataBaseManager.getInstance().updateFavoriteItem(item);
                    if (!EffectHelper.mEffectListWithType.contains(item))
                    {
                        EffectHelper.mEffectListWithType.add(item);
                    }
                } else
                {
                    DataBaseManager.getInstance().removeFavoriteItem(item.getId());
                    EffectHelper.mEffectListWithType.remove(item);
                }
            }
            mSelectedList.clear();
        }
        // Drops the touch listener installed on long press.
        mGridView.setOnTouchListener(null);
    }

    /**
     * Reloads favorites from the database and then re-evaluates the empty panel before redrawing,
     * so removals made by updateSelectedList show up.
     */
    @Override
    protected void updateViews()
    {
        super.updateViews();
        if (mListAdapter != null)
        {
            ((GalleryAdapter) mListAdapter).refreshList();
            if (mListAdapter.getCount() == 0)
            {
                mLayoutNoData.setVisibility(VISIBLE);
            } else
            {
                mLayoutNoData.setVisibility(GONE);
            }
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter over the favorite EffectItem list held in the base class's mList. It decodes its
     * overlay bitmaps itself and frees them in release.
     */
    private class GalleryAdapter extends BaseDynamicGridAdapter
    {
        /**
         * Read once from preferences in the constructor, so the highlight reflects the stored
         * effect and group at adapter creation, not later selections.
         */
        private int currentEffectId;
        private int currentGroupId;
        private Context context;
        private Bitmap bitmap_touch;
        private Bitmap bitmap_selected;
        private Bitmap defaultIcon;
        private Bitmap mBitmapNew = null;
        private int mHidePosition = -1;

        public void release()
        {
            BitmapHelper.recycle(mBitmapNew);
            mBitmapNew = null;
            BitmapHelper.recycle(bitmap_touch);
            bitmap_touch = null;
            BitmapHelper.recycle(bitmap_selected);
            bitmap_selected = null;
            BitmapHelper.recycle(defaultIcon);
            defaultIcon = null;
            context = null;
            if (mList != null)
            {
                mList.clear();
            }
            mList = null;
        }

        class Holder
        {
            TextView iv_name;
            EffectView effect_view;
            ImageView iv_favorite;
            ImageView iv_filter_new;
            RelativeLayout layout_item;
        }

        /**
         * The last argument is the column count handed to the dynamic grid base. The touch frame,
         * new badge, selected overlay and fallback icon are decoded once for all cells.
         */
        protected GalleryAdapter(Context context, List<EffectItem> items, int columnNumber)
        {
            super(context, items, columnNumber);
            this.context = context;
            bitmap_touch = com.utils.Utils.getFrameBitmap("effect/effect_touch.png");
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable
                    .filter_new);
            bitmap_selected = BitmapFactory.decodeResource(context.getResources(), R.drawable
                    .filter_selected);
            defaultIcon = BitmapFactory.decodeResource(EffectSelectFavoriteLayout.this.getResources(),
                    R.drawable.filter_default);
            mBitmapNew = bitmap;
            currentEffectId = SharedPrefsUtil.getInt("effect_type_id", 0);
            currentGroupId = SharedPrefsUtil.getInt("effect_group_id", 10102);
        }

        @Override
        public int getCount()
        {
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int i)
        {
            return mList.get(i);
        }

        /**
         * Inflates a fresh cell on each call and sizes it from the base layout's computed metrics
         * before filling it from the item at position.
         */
        @Override
        public View getView(final int position, View contentView, ViewGroup parent)
        {
            Holder holder = new Holder();
            View view = LayoutInflater.from(context).inflate(R.layout.grid_item_effect, null);
            holder.effect_view = (EffectView) view.findViewById(R.id.iv_effect);
            holder.iv_name = (TextView) view.findViewById(R.id.iv_name);
            holder.iv_favorite = (ImageView) view.findViewById(R.id.iv_favorite);
            holder.layout_item = (RelativeLayout) view.findViewById(R.id.layout_item);
            holder.iv_filter_new = (ImageView) view.findViewById(R.id.iv_filter_new);
            holder.effect_view.setGravity(Gravity.BOTTOM);
            holder.effect_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
            holder.effect_view.setTextColor(Color.WHITE);
            view.setTag(holder);
            holder.effect_view.setWidth(item_width);
            holder.effect_view.setHeight(item_height);
            holder.effect_view.setPadding(item_padding, item_padding, item_padding, item_padding);

            EffectItem item = mList.get(position);
            {
                int effect_id = item.getId();
                //名称 取决于语言环境
                if (item.getNameId() == 0)
                {
                    holder.iv_name.setText(item.getChineseName());
                } else
                {
                    holder.iv_name.setText(item.getNameId());
                }
                // The touch frame marks the stored current effect only when the stored group is
                // 11000, the value itemClick sets when an effect is chosen here.
                if (effect_id == currentEffectId && currentGroupId == 11000)
                {
                    holder.effect_view.setSelect(bitmap_touch);
                } else
                {
                    holder.effect_view.setSelect(null);
                }
                holder.effect_view.setTag(effect_id);
                if (item.ismIsNew())
                {
                    holder.iv_filter_new.setVisibility(View.VISIBLE);
                } else
                {
                    holder.iv_filter_new.setVisibility(View.GONE);
                }

                // With no bitmap map the content is left unset. A missing thumbnail gets
                // defaultIcon and leaves the selected overlay untouched.
                if (mBitmapMap != null)
                {
                    if (mBitmapMap.get(item.getFileName()) == null)
                    {
                        holder.effect_view.setContent(defaultIcon);
                    } else
                    {
                        holder.effect_view.setContent(mBitmapMap.get(item.getFileName()));

                        // The selected overlay appears only in the pager's edit state and only for
                        // items currently flagged favorite, so un-favorited items lose it on the
                        // next redraw.
                        if (item.isFavorite() && mViewPager.isEdit())
                        {
                            holder.effect_view.setSelected(bitmap_selected);
                        } else
                        {
                            holder.effect_view.setSelected(null);
                        }
                    }
                }
                holder.layout_item.setTag(position);
                if (mHidePosition == position)
                {
                    view.setVisibility(View.INVISIBLE);
                }
            }


            return view;
        }

        /**
         * Replaces mList with a new query and rebuilds the base adapter's stable-id map from it,
         * so the grid's drag ids match the new items.
         */
        public void refreshList()
        {
            if (mList != null)
            {
                mList.clear();
                mList = null;
            }
            mList = DataBaseManager.getInstance().getFavoriteList();
            clearStableIdMap();
            addAllStableId(mList);
        }

        /**
         * While the pager can scroll, a tap selects the effect. Otherwise it toggles the favorite
         * flag locally and queues the item for updateSelectedList.
         */
        public void itemClick(int pos)
        {
            EffectItem item = mList.get(pos);
            if (mViewPager.isScroll())
            {
                // isChange tells the listener whether this tap switched the type to 11000; the tab
                // type is set either way.
                boolean isChange = EffectHelper.getCurType() != 11000;
                if (isChange){
                    EffectHelper.setCurType(11000);
                }
                EffectHelper.setEffectTabType(11000);
                String favorite = item.getId() + "";
                // The new badge is stored under the item id as key, for example "57". A missing
                // key defaults to true, so the first tap writes false and clears the flag on this
                // copy and on EffectHelper's copy.
                if (SharedPrefsUtil.getBoolean(favorite, true))
                {
                    SharedPrefsUtil.saveBoolean(favorite, false);
                    item.setmIsNew(false);
                    EffectHelper.getEffectItemById(item.getId()).setmIsNew(false);
                }
                AnalyticsUtil.logAnalyticsGroupEvent("HeartClick", "heart(common)");
                mOnEffectStateChangeListener.OnEffectSelected(item, isChange);
            } else
            {
                item.setIsFavorite(!item.isFavorite());
                mSelectedList.add(item);
                notifyDataSetChanged();
            }
        }

        /**
         * 调节位置
         *
         * @param oldPosition
         * @param newPositoin
         */
        public void dragitem(int oldPosition, int newPositoin)
        {
            // The two positions are not read; the whole current mList is handed to
            // orderFavoriteList to store its order.
            DataBaseHelper dataBaseHelper = new DataBaseHelper(mContext);
            dataBaseHelper.orderFavoriteList(mList);
        }
    }
}
