/*
 * Shows the capture screen's effect picker as a ViewPager with an "all" page, an optional
 * "favorite" page and a "special" page. Tapping a tab header or swiping updates the header
 * highlight and the selection marks on each page; picking an effect saves its id, applies it to
 * the camera and reports it to the EffectCaptureModel. A BitmapWorker thread decodes every effect
 * thumbnail into mBitmapMap, which all pages share, and posts refresh messages on mHandler;
 * handleMessage then notifies each page's adapter. An edit mode, entered with the edit button and
 * left with OK or by switching tabs, stops swiping while favorites are rearranged. dismiss tears
 * all of this down in a set order: it resumes OpenGL, destroys the pages, stops the worker and
 * recycles the bitmaps.
 */
package milero.activity.capture;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrilia.EffectHelper;
import com.evrilia.EffectItem;
import com.evrilia.EffectSpecialHelper;
import com.ui.MyViewPager;
import com.ui.TabLinePageIndicator;
import com.utils.SharedPrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.activity.WSApplication;

public class EffectListShowLayout extends AbstractScreenLayout implements
        View.OnClickListener, EffectSelectLayoutBase.OnEffectStateListener {

    /**
     * Tab header containers; their click handlers in onClick switch the pager page.
     */
    private LinearLayout mLayoutAllEffect, mLayoutSpecialEffect;
    private LinearLayout mLayoutFavoriteEffect;

    private MyViewPager mViewPager;
    private LayoutInflater mInflater;
    private TabLinePageIndicator mIndicator;
    private MyPagerAdapter mPagerAdapter;
    private RelativeLayout mRootView;

    private ImageView mAllEffectView;
    private ImageView mFavoriteEffectView;
    private ImageView mSpecialEffectView;

    private TextView mAllEffectViewText;
    private TextView mFavoriteEffectViewText;
    private TextView mSpecialEffectViewText;

    /**
     * Pager pages, created in initPagerViews; dismiss sets each to null, and mViewAll == null is
     * what the worker and other methods test to know the layout is torn down.
     */
    private EffectSelectLayoutBase mViewAll;
    private EffectSelectFavoriteLayout mViewFavorite;
    private EffectSelectLayoutBase mViewSpecial;
    /**
     * Thumbnails keyed by effect file name; filled by BitmapWorker and shared with all three
     * pages.
     */
    private Map<String, Bitmap> mBitmapMap;
    private BitmapWorker mBitmapWorker;

    private static final String TAG = "EffectListShowLayout";
    /**
     * Capture mode read once at inflate time; it decides whether the favorite page exists, which
     * shifts the special page from index 2 to index 1.
     */
    private int mCurrentModel = 0;
    public static final int IMAGE_NUM_PER_LINE = 4;

    private EffectCaptureModel mEffectCaptureModel;

    private View mCloseBtn;
    private View mEditBtn, mOkBtn;

    private View mEditLayout;

    /**
     * Looked up by the same id as mFavoriteEffectView, so it is the same view; it serves as the
     * target of the favorite animation.
     */
    private ImageView mIvTabFavorite;

    public EffectListShowLayout(CaptureActivity activity,
            ViewGroup parentViewGroup, View preView, int resource,
            EffectCaptureModel model) {
        super(activity, parentViewGroup, preView, resource);

        mEffectCaptureModel = model;
    }

    @Override
    protected ViewGroup inflateView(CaptureActivity activity, int resource) {
        // The saved capture mode has to be read before initPagerViews, and mBitmapMap created
        // before it, because the page list depends on the mode and each page gets the map.
        mInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mRootView = (RelativeLayout) mInflater.inflate(resource, null, false);

        mBitmapMap = new HashMap<String, Bitmap>();

        mViewPager = (MyViewPager) mRootView.findViewById(R.id.view_pager);
        mCurrentModel = SharedPrefsUtil.getInt("capture_mode", 0);

        mLayoutAllEffect = (LinearLayout) mRootView
                .findViewById(R.id.layout_all_effect);
        mLayoutSpecialEffect = (LinearLayout) mRootView
                .findViewById(R.id.layout_special);
        mLayoutFavoriteEffect = (LinearLayout) mRootView
                .findViewById(R.id.layout_favorite_effect);

        mAllEffectView = (ImageView) mRootView.findViewById(R.id.iv_tab_effect);
        mFavoriteEffectView = (ImageView) mRootView
                .findViewById(R.id.iv_tab_favorite);
        mSpecialEffectView = (ImageView) mRootView
                .findViewById(R.id.iv_tab_special);

        mAllEffectViewText = (TextView) mRootView
                .findViewById(R.id.iv_tab_effect_text);

        mFavoriteEffectViewText = (TextView) mRootView
                .findViewById(R.id.iv_tab_favorite_text);

        mSpecialEffectViewText = (TextView) mRootView
                .findViewById(R.id.iv_tab_special_text);

        // capture mode 10 has no favorite tab
        if (mCurrentModel == 10) {
            mLayoutFavoriteEffect.setVisibility(View.GONE);
        }

        mEditBtn = mRootView.findViewById(R.id.edit_btn);
        mCloseBtn = mRootView.findViewById(R.id.close_btn);
        mOkBtn = mRootView.findViewById(R.id.ok_btn);

        mEditLayout = mRootView.findViewById(R.id.edit_layout);

        mEditBtn.setOnClickListener(this);
        mCloseBtn.setOnClickListener(this);
        mOkBtn.setOnClickListener(this);

        mLayoutAllEffect.setOnClickListener(this);
        mLayoutSpecialEffect.setOnClickListener(this);
        mLayoutFavoriteEffect.setOnClickListener(this);

        mIvTabFavorite = (ImageView) mRootView.findViewById(R.id.iv_tab_favorite);

        // The pager gets its adapter here, before the indicator below is bound to it.
        initPagerViews(mInflater);

        mIndicator = (TabLinePageIndicator) mRootView
                .findViewById(R.id.indicator);

        mIndicator.setViewPager(mViewPager);

        // The listener is registered on the indicator, not the pager, so a swipe still updates the
        // header highlight and the per-page selection.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                setTitleSelected(arg0);
                setViewAllSelectPos();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        return mRootView;
    }

    /**
     * Highlights the tab header for pager index pos and shows or hides the edit button. Index 1
     * means the special page when the favorite tab is hidden, so the favorite-hidden branch
     * highlights special. Any index other than 1 ends a drag on the favorite page. Nothing happens
     * when activity is null.
     */
    public void setTitleSelected(int pos) {
        if (activity != null) {
            if(pos != 1){
                mViewFavorite.stopDrag();
            }
            Resources res = activity.getResources();
            switch (pos) {
            case 0:
                mAllEffectView.setSelected(true);
                mFavoriteEffectView.setSelected(false);
                mSpecialEffectView.setSelected(false);

                mAllEffectViewText.setTextColor(res
                        .getColor(R.color.color_sky_blue));
                mFavoriteEffectViewText.setTextColor(res
                        .getColor(R.color.effect_list_show_title_text_color));
                mSpecialEffectViewText.setTextColor(res
                        .getColor(R.color.effect_list_show_title_text_color));
                break;
            case 1:
                if (mLayoutFavoriteEffect.getVisibility() == View.GONE) {
                    mAllEffectView.setSelected(false);
                    mFavoriteEffectView.setSelected(false);
                    mSpecialEffectView.setSelected(true);

                    mAllEffectViewText.setTextColor(res
                            .getColor(R.color.effect_list_show_title_text_color));
                    mFavoriteEffectViewText
                            .setTextColor(res
                                    .getColor(R.color.effect_list_show_title_text_color));
                    mSpecialEffectViewText.setTextColor(res
                            .getColor(R.color.color_sky_blue));
                } else {
                    mAllEffectView.setSelected(false);
                    mFavoriteEffectView.setSelected(true);
                    mSpecialEffectView.setSelected(false);

                    mAllEffectViewText.setTextColor(res
                            .getColor(R.color.effect_list_show_title_text_color));
                    mFavoriteEffectViewText.setTextColor(res
                            .getColor(R.color.color_sky_blue));
                    mSpecialEffectViewText.setTextColor(res
                            .getColor(R.color.effect_list_show_title_text_color));
                }
                break;
            case 2:
                mAllEffectView.setSelected(false);
                mFavoriteEffectView.setSelected(false);
                mSpecialEffectView.setSelected(true);

                mAllEffectViewText.setTextColor(res
                        .getColor(R.color.effect_list_show_title_text_color));
                mFavoriteEffectViewText
                        .setTextColor(res
                                .getColor(R.color.effect_list_show_title_text_color));
                mSpecialEffectViewText.setTextColor(res
                        .getColor(R.color.color_sky_blue));
                break;
            default:
                break;
            }
            // The special page never offers editing, and capture mode 10 hides the edit button on
            // every page.
            if (pos == 2) {
                mRootView.findViewById(R.id.edit_btn).setVisibility(View.GONE);
                mRootView.findViewById(R.id.edit_split_v).setVisibility(
                        View.GONE);
            } else {
                if (10 == SharedPrefsUtil.getInt("capture_mode", 0)) {
                    mEditBtn.setVisibility(View.GONE);
                    mRootView.findViewById(R.id.edit_split_v).setVisibility(
                            View.GONE);
                } else {
                    mRootView.findViewById(R.id.edit_btn).setVisibility(
                            View.VISIBLE);
                    mRootView.findViewById(R.id.edit_split_v).setVisibility(
                            View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds the page list in order all, favorite, special, leaving out favorite in capture mode
     * 10. It then starts the thumbnail worker, so loading begins as soon as the view is inflated.
     */
    private void initPagerViews(LayoutInflater infalter) {
        mViewAll = new EffectSelectAllLayout(activity, mBitmapMap, mViewPager);
        mViewFavorite = new EffectSelectFavoriteLayout(activity, mBitmapMap,
                mViewPager);
        mViewSpecial = new EffectSelectSpecialLayout(activity, mBitmapMap);

        mViewAll.setOnEffectSelectedListener(this);
        mViewFavorite.setOnEffectSelectedListener(this);
        mViewSpecial.setOnEffectSelectedListener(this);
        List<View> list = new ArrayList<View>();
        list.add(mViewAll);
        if (mCurrentModel != 10) {
            list.add(mViewFavorite);
        }
        list.add(mViewSpecial);
        mPagerAdapter = new MyPagerAdapter(list);

        mViewPager.setAdapter(mPagerAdapter);
        mBitmapWorker = new BitmapWorker();
        mBitmapWorker.start();
    }

    /**
     * An id of -1 is replaced by EffectHelper.random() before it is saved under "effect_type_id"
     * and passed to the camera.
     */
    private void setEffect(int newid) {
        if (newid == -1)
            newid = EffectHelper.random();
        SharedPrefsUtil.saveInt("effect_type_id", newid);
        activity.getCameraCapture().setEffectID(newid);
    }

    /**
     * Set through setFromMore before restoreState runs. It makes restoreState choose the page from
     * EffectHelper.getCurType() rather than the tab type.
     */
    public boolean isMore = false;

    public void setFromMore(boolean fromMore) {
        isMore = fromMore;
    }

    /**
     * Picks the start page and then highlights its header. Example: tab type 11011 in a mode other
     * than 10 opens page 2 and shows the favorite tab. In mode 10 the same type opens page 1,
     * which is the special page there, and hides the favorite tab. Type 11000 opens the favorite
     * page, or page 0 when mode 10 has no favorite page.
     */
    @Override
    protected void restoreState() {
        int mPos = 0;
        if (isMore) {
            if (EffectHelper.getCurType() == 11000) {
                mViewPager.setCurrentItem(1);
                mPos = 1;
            } else {
                mViewPager.setCurrentItem(0);
                mPos = 0;
            }

        } else {
            if (EffectHelper.getEffectTabType() == 11000) {
                if (SharedPrefsUtil.getInt("capture_mode", 0) != 10) {
                    mViewPager.setCurrentItem(1);
                    mPos = 1;
                } else {
                    mViewPager.setCurrentItem(0);
                    mPos = 0;
                }
            } else if( EffectHelper.getEffectTabType() == 11011){
                if (SharedPrefsUtil.getInt("capture_mode", 0) != 10) {
                    mViewPager.setCurrentItem(2);
                    mPos = 2;
                    mLayoutFavoriteEffect.setVisibility(View.VISIBLE);
                }else{
                    mViewPager.setCurrentItem(1);
                    mPos = 1;
                    mLayoutFavoriteEffect.setVisibility(View.GONE);
                }

            } else {
                mViewPager.setCurrentItem(0);
                mPos = 0;
            }
        }
        setTitleSelected(mPos);
    }

    @Override
    public void onClick(View v) {
        // Each tab click also calls recoverNormalState, so changing tabs always leaves edit mode.
        switch (v.getId()) {
        case R.id.layout_all_effect:
            mViewPager.setCurrentItem(0);
            setTitleSelected(0);
            recoverNormalState();
            break;
        case R.id.layout_favorite_effect:
            mViewPager.setCurrentItem(1);
            setTitleSelected(1);
            recoverNormalState();
            break;
        case R.id.layout_special:
            mViewPager.setCurrentItem(2);
            setTitleSelected(2);
            recoverNormalState();
            break;
        // Entering edit mode turns off swiping and swaps the edit bar for the OK button. Both
        // selection lists are refreshed so the pages pick up the current favorites.
        case R.id.edit_btn:
            mViewPager.setScroll(false);
            mViewPager.setEdit(true);
            mViewPager.setBackgroundColor(WSApplication.getInstance()
                    .getResources().getColor(R.color.color_black));

            if (mViewAll != null) {
                mViewAll.updateSelectedList();
            }
            if (mViewFavorite != null) {
                mViewFavorite.updateSelectedList();
            }
            onEffectFavoriteStateChanged();
            mEditLayout.setVisibility(View.GONE);
            mOkBtn.setVisibility(View.VISIBLE);
            break;
        // Close asks the model to dismiss this layout; the teardown itself happens in dismiss.
        case R.id.close_btn:
            if (mEffectCaptureModel != null) {
                mEffectCaptureModel.dismissAbstractLayout();
            }
            break;
        // Undoes what edit_btn set up: it turns swiping back on, restores the normal background
        // and brings the edit bar back.
        case R.id.ok_btn:
            mViewPager.setScroll(true);
            mViewPager.setEdit(false);
            mViewPager.setBackgroundColor(WSApplication.getInstance()
                    .getResources().getColor(R.color.effect_all_content_bg));
            if (mViewAll != null) {
                mViewAll.updateSelectedList();
            }
            if (mViewFavorite != null) {
                mViewFavorite.updateSelectedList();
            }
            onEffectFavoriteStateChanged();
            mOkBtn.setVisibility(View.GONE);
            mEditLayout.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * The visible OK button is the only sign of edit mode, so this does the same work as ok_btn,
     * and only while edit mode is on.
     */
    public void recoverNormalState(){
        if(mOkBtn.getVisibility() == View.VISIBLE){
            mViewPager.setEdit(false);
            mViewPager.setScroll(true);
            mViewPager.setBackgroundColor(WSApplication.getInstance()
                    .getResources().getColor(R.color.effect_all_content_bg));
            if (mViewAll != null) {
                mViewAll.updateSelectedList();
            }
            if (mViewFavorite != null) {
                mViewFavorite.updateSelectedList();
            }
            onEffectFavoriteStateChanged();
            mOkBtn.setVisibility(View.GONE);
            mEditLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Serves a fixed list of page views that are kept alive for the whole life of the layout.
     * instantiateItem returns the view itself as the key, so isViewFromObject can compare by
     * identity. destroyItem only detaches the view from the container.
     */
    private class MyPagerAdapter extends PagerAdapter {

        private List<View> mViewList;

        public MyPagerAdapter(List<View> list) {
            mViewList = list;
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            view.removeView(mViewList.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewGroup) container).addView(mViewList.get(position));
            return mViewList.get(position);
        }

    }

    // Loads effect thumbnails in the background and refreshes the pages every 30 items.
    private class BitmapWorker extends Thread {
        private boolean isStop = false;

        @Override
        public void run() {
            // With tab type 11011 the special effects are queued first, so the thumbnails for the
            // tab likely to open first are decoded first.
            List<EffectItem> effectLists = new ArrayList<EffectItem>();
            if (EffectHelper.getEffectTabType() == 11011) {
                effectLists.addAll(EffectSpecialHelper.getEffectSpecialList());
                effectLists.addAll(EffectHelper
                        .getEffectListByTypeIncludeNone(10000));
            } else {
                effectLists.addAll(EffectHelper
                        .getEffectListByTypeIncludeNone(10000));
                effectLists.addAll(EffectSpecialHelper.getEffectSpecialList());
            }

            String path;
            // isStop is checked before each item, so after dismiss sets it the thread stops within
            // one decode.
            for (int i = 0; i < effectLists.size(); ++i) {
                if (isStop) {
                    effectLists.clear();
                    return;
                }
                // A name containing a path separator is decoded straight from the file system. Any
                // other name is looked up as "effect/<name>" through Utils.getFrameBitmap. Either
                // way the map key is the raw file name.
                if (effectLists.get(i).getFileName().contains(File.separator)) {
                    if (mBitmapMap != null)
                        mBitmapMap.put(effectLists.get(i).getFileName(), BitmapFactory.decodeFile(effectLists.get(i).getFileName()));
                } else {
                    path = "effect" + File.separator
                            + effectLists.get(i).getFileName();
                    if (mBitmapMap != null)
                        mBitmapMap.put(effectLists.get(i).getFileName(), com.utils.Utils.getFrameBitmap(path));
                }
                // Refreshes after items 0, 30, 60 and so on. With 75 items that means three
                // messages, at i = 0, 30 and 60, plus the final delayed one below. The first
                // thumbnail therefore appears early and the rest arrive in batches.
                if (i % 30 == 0) {
                    if (mHandler != null) {
                        boolean bIsOnDestory = (mViewAll == null);
                        if (!bIsOnDestory) {
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                }

            }
            // A last refresh 50 ms after the loop covers the items after the last multiple of 30.
            // It is skipped if dismiss has already run (mViewAll null).
            if (mHandler != null) {
                boolean bIsOnDestory = (mViewAll == null);
                if (!bIsOnDestory) {
                    mHandler.sendEmptyMessageDelayed(0, 50);
                }
            }
            effectLists.clear();
        }
    }

    @Override
    public void OnEffectSelected(EffectItem item, boolean changetype) {
        setEffect(item.getId());
        mEffectCaptureModel.showEffect(item.getId(), changetype);
        layoutControl.switchOnScreenLayout(this);
    }

    @Override
    public void onEffectFavoriteStateChanged() {
        if (mViewAll != null && mViewFavorite != null) {
            if (EffectHelper.getCurType() == 11000) {
                EffectHelper.setCurType(11000);
                mEffectCaptureModel.changeFavoriteGallery();
            }
            mViewFavorite.updateViews();
            mViewAll.updateViews();
        }
    }

    /**
     * The all page marks the current effect type. The special page marks the saved
     * "special_group_id", which defaults to 11012.
     */
    public void setViewAllSelectPos() {
        if (mViewAll != null) {
            mViewAll.setPositionSelect(EffectHelper.getCurType());
        }
        if (mViewSpecial != null) {
            mViewSpecial
                    .setPositionSelect(SharedPrefsUtil.getInt(
                            "special_group_id", 11012));
        }
    }

    @Override
    public void onEffectPositionForAnimation(int xLocation,int yLocation) {
        startFavoriteAnim( xLocation, yLocation);
    }

    /**
     * Moves iv_fav_move toward the favorite tab icon over 500 ms, and the view is visible only
     * while the animation runs. TranslateAnimation takes these four values as pixel offsets from
     * iv_fav_move's own laid-out position. The end point is the tab icon's on-screen coordinates.
     */
    private void startFavoriteAnim(int xLocation,int yLocation){
        int[] location = new int[2];
        mIvTabFavorite.getLocationOnScreen(location);

        final int tab_x = location[0];
        final int tab_y = location[1];

        final ImageView iv_fav_move = (ImageView) mRootView.findViewById(R.id.iv_fav_move);

        TranslateAnimation anim = new TranslateAnimation(xLocation, tab_x, yLocation, tab_y);

        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                iv_fav_move.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                iv_fav_move.setVisibility(View.INVISIBLE);
            }
        });

        iv_fav_move.startAnimation(anim);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (mViewAll != null) {
            if (mViewAll.getAdapter() != null)
                mViewAll.getAdapter().notifyDataSetChanged();
        }
        if (mViewFavorite != null) {
            if (mViewFavorite.getAdapter() != null)
                mViewFavorite.getAdapter().notifyDataSetChanged();
        }
        if (mViewSpecial != null) {
            if (mViewSpecial.getAdapter() != null)
                mViewSpecial.getAdapter().notifyDataSetChanged();
        }
        return true;
    }

    @Override
    public void show() {
        if (mEffectCaptureModel != null
                && mEffectCaptureModel.mCameraCapture != null)
            mEffectCaptureModel.mCameraCapture.setOpenglPaused(true);
        super.show();
    }

    @Override
    public void dismiss() {
        if (mEffectCaptureModel != null
                && mEffectCaptureModel.mCameraCapture != null)
            mEffectCaptureModel.mCameraCapture.setOpenglPaused(false);

        super.dismiss();
        if (mViewFavorite != null) {
            mViewFavorite.setOnEffectSelectedListener(null);
            mViewFavorite.destroy();
            mViewFavorite = null;
        }
        if (mViewSpecial != null) {
            mViewSpecial.setOnEffectSelectedListener(null);
            mViewSpecial.destroy();
            mViewSpecial = null;
        }
        if (mHandler != null) {
            mHandler.removeMessages(0);
            mHandler = null;
        }

        if (mBitmapWorker != null) {
            mBitmapWorker.isStop = true;
            try {
                mBitmapWorker.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mBitmapWorker = null;
        }

        if (mViewAll != null) {
            mViewAll.setOnEffectSelectedListener(null);
            mViewAll.destroy();
            mViewAll = null;
        }

        // Every decoded thumbnail is recycled explicitly, and null entries from failed decodes are
        // skipped. The map is then cleared and set to null so the worker's null check stops any
        // further puts.
        if (mBitmapMap != null) {
            Iterator<Entry<String, Bitmap>> it = mBitmapMap.entrySet()
                    .iterator();

            while (it.hasNext()) {
                Entry<String, Bitmap> entry = it.next();
                Bitmap bitmap = entry.getValue();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            mBitmapMap.clear();
            mBitmapMap = null;
        }

        mViewPager.setAdapter(null);
        mPagerAdapter = null;
        mEffectCaptureModel = null;

        destroy();
    }

}
