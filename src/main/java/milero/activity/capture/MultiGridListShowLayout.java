/*
 * Shows a picker for multi-grid shooting: a ViewPager holds three MultiGridItemViewLayout pages in
 * the fixed order 4:3, 1:1, strip, with a tab indicator and three header buttons that jump to
 * them. One position index, mCurPosSelected, is kept in step by page swipes, header taps and
 * restoreState, which maps the saved "multi_grid_model" back to a page. The spacing rows
 * ("none"/"light"/"bold") and spacing-colour rows ("white"/"black"/"blue") toggle selected state
 * and save it through SharedPrefsUtil. show and dismiss pause and resume OpenGL on the camera
 * capture around the base class calls.
 */
package milero.activity.capture;

import android.content.Context;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ui.TabLinePageIndicator;
import com.utils.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.List;

import milero.activity.CaptureActivity;
import milero.activity.R;

public class MultiGridListShowLayout extends AbstractScreenLayout implements View.OnClickListener {
	private static final String TAG = "MultiGridListShowLayout";
	

	private LayoutInflater mInflater;
	private RelativeLayout mRootView;
	/**
	 * Page index: 0 = 4:3, 1 = 1:1, 2 = strip. The page listener, onClick and restoreState all
	 * read or write it.
	 */
	private int mCurPosSelected = 0;
	private ViewPager mViewPager;
	private TabLinePageIndicator mIndicator;
	private View layout_4x3, layout_1x1, mLayoutStrip, mStripTitle;
	private View mNotice;
	private MultiPageAdapter mPagerAdapter;
	private View mView1x1, mView4x3, mViewStrip;
	private RelativeLayout mNoneRl,mLightRl,mBoldRl,mWhiteRl,mBlackRl,mBlueRl;
	private ImageView mClose;

	/**
	 * Public, so code outside this class can reach each of the three pages.
	 */
	public MultiGridItemViewLayout multiGrid_4x3_layout,multiGrid_1x1_layout,multiGrid_strip_layout;
	private EffectCaptureModel mEffectCaptureModel;

	public MultiGridListShowLayout(CaptureActivity activity,ViewGroup attachView, View switcher, int layoutResId,EffectCaptureModel mEffectCaptureModel) {
		super(activity, attachView, switcher, layoutResId);
		this.mEffectCaptureModel = mEffectCaptureModel;
		
	}

	@Override
	protected ViewGroup inflateView(CaptureActivity activity, int layoutResId) {
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootView = (RelativeLayout) mInflater.inflate(layoutResId, null,false);
		
		mViewPager = (ViewPager) mRootView.findViewById(R.id.view_pager);
		mIndicator = (TabLinePageIndicator) mRootView.findViewById(R.id.indicator);
		
		layout_4x3 = mRootView.findViewById(R.id.layout_4x3);
		layout_1x1 = mRootView.findViewById(R.id.layout_1x1);
		mLayoutStrip = mRootView.findViewById(R.id.layout_strip);
		mStripTitle = mRootView.findViewById(R.id.strip_title);
		
		mNotice = mRootView.findViewById(R.id.notice);
		
		mRootView.findViewById(R.id.bottom_layout).setOnClickListener(this);
		layout_4x3.setOnClickListener(this);
		layout_1x1.setOnClickListener(this);
		mLayoutStrip.setOnClickListener(this);
		
		// The order of the adds fixes the page positions that onPageSelected, onClick and
		// restoreState assume. Reordering them breaks all three.
		List<View>list = new ArrayList<View>();
		// Each page gets this layout as its owner, so taps on a page call this layout's
		// layoutControl.
		multiGrid_4x3_layout = new MultiGridItemViewLayout(activity, this, "4:3");
		mView4x3 = multiGrid_4x3_layout.getView();
		multiGrid_1x1_layout = new MultiGridItemViewLayout(activity, this, "1:1");
		mView1x1 = multiGrid_1x1_layout.getView();
		multiGrid_strip_layout = new MultiGridItemViewLayout(activity, this, "strip");
		mViewStrip = multiGrid_strip_layout.getView();
		
		list.add(mView4x3);
		list.add(mView1x1);
		list.add(mViewStrip);
		mPagerAdapter = new MultiPageAdapter(list);
		
		mViewPager.setAdapter(mPagerAdapter);
    	mIndicator.setViewPager(mViewPager);
    	// Highlights the header of the newly selected page. For page 2, mStripTitle gets the
    	// selected state, not the clickable mLayoutStrip.
    	mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				mCurPosSelected = position;
				switch (position) {
				case 0:
					layout_4x3.setSelected(true);
					layout_1x1.setSelected(false);
					mStripTitle.setSelected(false);
					break;
				case 1:
					layout_4x3.setSelected(false);
					layout_1x1.setSelected(true);
					mStripTitle.setSelected(false);
					break;
				case 2:
					layout_4x3.setSelected(false);
					layout_1x1.setSelected(false);
					mStripTitle.setSelected(true);
					break;

				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
    	
    	mNoneRl = (RelativeLayout)mRootView.findViewById(R.id.none_rl);
    	mLightRl = (RelativeLayout)mRootView.findViewById(R.id.light_rl);
    	mBoldRl = (RelativeLayout)mRootView.findViewById(R.id.bold_rl);
    	mWhiteRl = (RelativeLayout)mRootView.findViewById(R.id.white_rl);
    	mBlackRl = (RelativeLayout)mRootView.findViewById(R.id.black_rl);
    	mBlueRl = (RelativeLayout)mRootView.findViewById(R.id.blue_rl);
    	
    	mClose =(ImageView) mRootView.findViewById(R.id.close);
    	
    	// Defaults to "light" when nothing is saved. Any value other than "light" or "bold",
    	// including "none", selects the none row.
    	String space = SharedPrefsUtil.getString("multi_grid_space", "light");
    	
    	if("light".equals(space)){
    		mNoneRl.setSelected(false);
    		mLightRl.setSelected(true);
    		mBoldRl.setSelected(false);
    	}else if("bold".equals(space)){
    		mNoneRl.setSelected(false);
    		mLightRl.setSelected(false);
    		mBoldRl.setSelected(true);
    	}else{
    		mNoneRl.setSelected(true);
    		mLightRl.setSelected(false);
    		mBoldRl.setSelected(false);
    	}
    	
    	// Defaults to "white" when nothing is saved. Any value other than "white" or "black"
    	// selects the blue row.
    	String spaceColor = SharedPrefsUtil.getString("multi_grid_space_color", "white");
    	if("white".equals(spaceColor)){
    		mWhiteRl.setSelected(true);
    		mBlackRl.setSelected(false);
    		mBlueRl.setSelected(false);
    	}else if("black".equals(spaceColor)){
    		mWhiteRl.setSelected(false);
    		mBlackRl.setSelected(true);
    		mBlueRl.setSelected(false);
    	}else{
    		mWhiteRl.setSelected(false);
    		mBlackRl.setSelected(false);
    		mBlueRl.setSelected(true);
    	}
    	
    	mNoneRl.setOnClickListener(this);
    	mLightRl.setOnClickListener(this);
    	mBoldRl.setOnClickListener(this);
    	mWhiteRl.setOnClickListener(this);
    	mBlackRl.setOnClickListener(this);
    	mBlueRl.setOnClickListener(this);
    	mClose.setOnClickListener(this);
    	
		return mRootView;
	}
	
	public void setNotice(boolean isShow){
		if(isShow){
			// GONE also frees the notice's space in the layout, unlike INVISIBLE.
			mNotice.setVisibility(View.VISIBLE);
		}else{
			mNotice.setVisibility(View.GONE);
		}
	}
	

	@Override
	public void destroy() {
		super.destroy();

	}

	/**
	 * Pages are built once and kept in the list, so this adapter only attaches and detaches the
	 * same view objects.
	 */
	private class MultiPageAdapter extends PagerAdapter{
		private List<View> list;
		
		
		public MultiPageAdapter(List<View> list) {
			this.list = list;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return arg0 == arg1;
		}
		
		@Override
        public void destroyItem(ViewGroup container, int position,
                Object object) {
            container.removeView(list.get(position));
        }
		
		@Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(list.get(position));
            return list.get(position);
        }
	
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Returns early, so the setCurrentItem at the end of the method is skipped for this view.
		case R.id.bottom_layout:
			return;
		case R.id.none_rl:
			mNoneRl.setSelected(true);
			mLightRl.setSelected(false);
			mBoldRl.setSelected(false);
			
			// Only the selected state and the saved value change here. This class reads
			// "multi_grid_space" again only in inflateView.
			SharedPrefsUtil.saveString("multi_grid_space", "none");
			break;
		case R.id.light_rl:
			mNoneRl.setSelected(false);
			mLightRl.setSelected(true);
			mBoldRl.setSelected(false);
			
			SharedPrefsUtil.saveString("multi_grid_space", "light");
			break;
		case R.id.bold_rl:
			mNoneRl.setSelected(false);
			mLightRl.setSelected(false);
			mBoldRl.setSelected(true);
			
			SharedPrefsUtil.saveString("multi_grid_space", "bold");
			break;
		case R.id.black_rl:
			mWhiteRl.setSelected(false);
			mBlackRl.setSelected(true);
			mBlueRl.setSelected(false);
			
			SharedPrefsUtil.saveString("multi_grid_space_color", "black");
			break;
		case R.id.white_rl:
			mWhiteRl.setSelected(true);
			mBlackRl.setSelected(false);
			mBlueRl.setSelected(false);
			
			SharedPrefsUtil.saveString("multi_grid_space_color", "white");
			break;
		case R.id.blue_rl:
			mWhiteRl.setSelected(false);
			mBlackRl.setSelected(false);
			mBlueRl.setSelected(true);
			
			SharedPrefsUtil.saveString("multi_grid_space_color", "blue");
			break;
		case R.id.close:
			// Breaks rather than returns, so it still reaches setCurrentItem below with the
			// position unchanged.
			layoutControl.switchOnScreenLayout(MultiGridListShowLayout.this);
			break;
		case R.id.layout_4x3:
			mCurPosSelected = 0;
			break;
		case R.id.layout_1x1:
			mCurPosSelected = 1;
			break;
		case R.id.layout_strip:
			mCurPosSelected = 2;
			break;
		}
		// For spacing, colour and close taps, mCurPosSelected is unchanged, so this re-selects the
		// page already shown. For the three header buttons, it moves the pager.
		mViewPager.setCurrentItem(mCurPosSelected);
	}

	@Override
	protected void restoreState() {
		// Example: a saved "strip" matches neither branch and gives page 2. With nothing saved,
		// the "4:3" default gives page 0.
		String multiModel = SharedPrefsUtil.getString("multi_grid_model", "4:3");
		if("1:1".equals(multiModel)){
			mCurPosSelected = 1;
		}else if("4:3".equals(multiModel)){
			mCurPosSelected = 0;
		}else{
			mCurPosSelected = 2;
		}
		mViewPager.setCurrentItem(mCurPosSelected);
	}
	
	@Override
	public void show(){
		// Pausing is requested before super.show runs and only when both the model and its camera
		// capture are present.
		if(mEffectCaptureModel!=null&&mEffectCaptureModel.mCameraCapture!=null){
			mEffectCaptureModel.mCameraCapture.setOpenglPaused(true);
		}
		super.show();
	}
	
	@Override
	public void dismiss(){
		// Resumes rendering before super.dismiss, mirroring show. It is skipped when no camera
		// capture is attached.
		if(mEffectCaptureModel!=null&&mEffectCaptureModel.mCameraCapture!=null){
			mEffectCaptureModel.mCameraCapture.setOpenglPaused(false);
		}
		super.dismiss();
	}

}
