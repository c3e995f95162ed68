/*
 * Lets the user pick a watermark logo from three tabbed sets of drawables: common, color and city.
 * Each set is a three-column grid on one ViewPager page, and page index 0, 1 and 2 maps to common,
 * color and city throughout. The choice is stored through SharedPrefsUtil as a type string plus an
 * index into that set. prepareView reads it back to open the matching page and mark the stored
 * logo, and getCurrentGridRes reads it without opening the dialog. mCurPosSelected, set by tab
 * clicks or page swipes, decides which type a grid click saves.
 */
package milero.dialog;

import android.content.Context;
import android.graphics.Color;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.utils.SharedPrefsUtil;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import milero.activity.R;

public class WaterMarkGridDialog extends DialogBase implements View.OnClickListener{

	/**
	 * Logos for page 0. A stored position indexes whichever of the three arrays its stored type
	 * names, so it must be below that array's length (7, 4 or 8).
	 */
	public static int[] WATER_MARK_LOGO_COMMON = new int[] {
		R.drawable.water_mark_logo_1,
		R.drawable.water_mark_logo_2,
		R.drawable.water_mark_logo_3,
		R.drawable.water_mark_logo_4,
		R.drawable.water_mark_logo_5,
		R.drawable.water_mark_logo_6,
		R.drawable.water_mark_logo_7,
	};
	public static int[] WATER_MARK_LOGO_COLOR = new int[] {
		R.drawable.water_mark_logo_8,
		R.drawable.water_mark_logo_color_1,
		R.drawable.water_mark_logo_color_2,
		R.drawable.water_mark_logo_color_3,
	};
	public static int[] WATER_MARK_LOGO_CITY = new int[] {
		R.drawable.water_mark_logo_9,
		R.drawable.water_mark_logo_10,
		R.drawable.water_mark_logo_11,
		R.drawable.water_mark_logo_12,
		R.drawable.water_mark_logo_13,
		R.drawable.water_mark_logo_14,
		R.drawable.water_mark_logo_15,
		R.drawable.water_mark_logo_16,
	};
	
	private ViewPager viewpage_water_mark;
	private WaterMarkGridItemLayout waterMarkColorLayout;
	private WaterMarkGridItemLayout waterMarkCommonLayout;
	private WaterMarkGridItemLayout waterMarkCityLayout;
	private OnWaterMarkItemListener mListener;
	private WaterMarkPageAdapter waterMarkPagerAdapter;
	/**
	 * Current page: 0 common, 1 color, 2 city.
	 */
	private int mCurPosSelected = 0;
	/**
	 * Drawable id of the stored logo, compared against each grid cell to mark it selected.
	 */
	private int currentSelectedLogo = 0;
	private Context mContext;
	
	private RelativeLayout tv_city_layout;
	private RelativeLayout tv_common_layout;
	private RelativeLayout tv_color_layout;	
	private View city_select_view;
	private View color_select_view;
	private View common_select_view;
	
	public WaterMarkGridDialog(Context context, OnWaterMarkItemListener itemClickListener) {
		super(context, R.style.dialog);
		mContext = context;
		mListener = itemClickListener;
		prepareView();
	}
	
	public void setWaterMarkItemListener(OnWaterMarkItemListener listener){
		mListener = listener;
	}
	
	/**
	 * Any stored type other than common or color falls back to the city set; with nothing stored
	 * this returns the first common logo.
	 */
	public static int getCurrentGridRes(){
		String type = SharedPrefsUtil.getString("water_mark_photo_type", "common");
		int position = SharedPrefsUtil.getInt("water_mark_position", 0);
		if("common".equals(type)){
			return WATER_MARK_LOGO_COMMON[position];
		}else if("color".equals(type)){
			return WATER_MARK_LOGO_COLOR[position];
		}else{
			return WATER_MARK_LOGO_CITY[position];
		}
	}
	
	private void prepareView(){
		setContentView(R.layout.dialog_water_mark);
		viewpage_water_mark = (ViewPager) findViewById(R.id.view_pager_water_mark);
		
		tv_city_layout = (RelativeLayout) findViewById(R.id.tv_city_layout);
		tv_common_layout = (RelativeLayout) findViewById(R.id.tv_common_layout);
		tv_color_layout = (RelativeLayout) findViewById(R.id.tv_color_layout);
		
		tv_city_layout.setOnClickListener(this);
		tv_common_layout.setOnClickListener(this);
		tv_color_layout.setOnClickListener(this);
		
		city_select_view = findViewById(R.id.city_select_view);
		color_select_view = findViewById(R.id.color_select_view);
		common_select_view = findViewById(R.id.common_select_view);
		
		// Pages are added in the order common, color, city so that the page index matches
		// mCurPosSelected.
		List<View> list = new ArrayList<View>();
		waterMarkCommonLayout = new WaterMarkGridItemLayout(WATER_MARK_LOGO_COMMON);
		waterMarkColorLayout = new WaterMarkGridItemLayout(WATER_MARK_LOGO_COLOR);
		waterMarkCityLayout = new WaterMarkGridItemLayout(WATER_MARK_LOGO_CITY);
		list.add(waterMarkCommonLayout.getView());
		list.add(waterMarkColorLayout.getView());
		list.add(waterMarkCityLayout.getView());
		waterMarkPagerAdapter =  new WaterMarkPageAdapter(list);
		viewpage_water_mark.setAdapter(waterMarkPagerAdapter);
		
		// Both swiping and setCurrentItem arrive here, which keeps the tab indicator in step with
		// the page.
		viewpage_water_mark.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					
			@Override
			public void onPageSelected(int position) {
				mCurPosSelected = position;
				updateTabState();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		// Same lookup as getCurrentGridRes, which also chooses the starting page.
		String type = SharedPrefsUtil.getString("water_mark_photo_type", "common");
		int position = SharedPrefsUtil.getInt("water_mark_position", 0);
		if("common".equals(type)){
			mCurPosSelected = 0;
			currentSelectedLogo = WATER_MARK_LOGO_COMMON[position];
		} else if("color".equals(type)){
			mCurPosSelected = 1;
			currentSelectedLogo = WATER_MARK_LOGO_COLOR[position];
		}else {
			currentSelectedLogo = WATER_MARK_LOGO_CITY[position];
			mCurPosSelected = 2;
		}
		viewpage_water_mark.setCurrentItem(mCurPosSelected);
		// Called directly because opening on page 0 changes no page, so no onPageSelected fires.
		updateTabState();
		
	}
	
	@Override
	public void onClick(View v) {
		
		// Only moves the pager; the indicator updates through onPageSelected. An unknown id goes
		// to page 0.
		switch (v.getId()) {
		case R.id.tv_common_layout:
			mCurPosSelected = 0;
			break;
		case R.id.tv_color_layout:
			mCurPosSelected = 1;
			break;
		case R.id.tv_city_layout:
			mCurPosSelected = 2;
			break;
		default:
			mCurPosSelected = 0;
			break;
		}
		viewpage_water_mark.setCurrentItem(mCurPosSelected);
	}
	
	/**
	 * Exactly one indicator gets the selected colour; any value other than 0 or 1 counts as the
	 * city tab.
	 */
	private void updateTabState(){
		if(mCurPosSelected == 0){
			common_select_view.setBackgroundColor(mContext.getResources().getColor(R.color.effect_tab_selected_bg));
			city_select_view.setBackgroundColor(Color.TRANSPARENT);
			color_select_view.setBackgroundColor(Color.TRANSPARENT);
		}else if(mCurPosSelected == 1){
			color_select_view.setBackgroundColor(mContext.getResources().getColor(R.color.effect_tab_selected_bg));
			city_select_view.setBackgroundColor(Color.TRANSPARENT);
			common_select_view.setBackgroundColor(Color.TRANSPARENT);
		} else{
			city_select_view.setBackgroundColor(mContext.getResources().getColor(R.color.effect_tab_selected_bg));
			common_select_view.setBackgroundColor(Color.TRANSPARENT);
			color_select_view.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	/**
	 * Everything is built in prepareView, called from the constructor, so nothing is done here.
	 */
	@Override
	protected void initLayout() {
		
	}
	
	/**
	 * Builds one grid page for a logo array and handles its clicks; the position it receives
	 * indexes that array.
	 */
	private class WaterMarkGridItemLayout implements AdapterView.OnItemClickListener {
		
		private int[] array;
		private GridView gridView;
		
		public WaterMarkGridItemLayout(int[] array){
			this.array = array;
			initView();
		}
		
		private void initView(){
			gridView = new GridView(mContext);
			// Three stretched columns with 5dp padding and spacing. The selector is transparent,
			// so selection shows only through the image's selected state.
			gridView.setNumColumns(3);
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			gridView.setSelector(android.R.color.transparent);
			gridView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
			int padding = Utils.dpToPixel(5);
			gridView.setPadding(padding, padding, padding, padding);
			gridView.setHorizontalSpacing(padding);
			gridView.setVerticalSpacing(padding);
			gridView.setOnItemClickListener(this);
			gridView.setAdapter(new GridAdapter());
		}
		
		public View getView(){
			return gridView;
		}
		
		private class GridAdapter extends BaseAdapter{

			@Override
			public int getCount() {
				return array.length;
			}

			@Override
			public Object getItem(int position) {
				return array[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Cells are recycled through the Holder tag, so a layout is inflated only when no
				// view is offered for reuse.
				Holder holder = null;
				if(convertView == null){
					holder = new Holder();
					convertView = View.inflate(mContext, R.layout.capture_water_mark_grid_item, null);
					holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
					convertView.setTag(holder);
				}else{
					holder = (Holder) convertView.getTag();
				}
				// Resource ids are compared, so only the cell showing the stored logo is marked.
				if(currentSelectedLogo == array[position])
					holder.imageView.setSelected(true);
				holder.imageView.setImageResource(array[position]);
				return convertView;
			}
			
			class Holder{
				public ImageView imageView;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Without a listener, a click saves nothing and the dialog stays open.
			if(mListener != null){
				// The type comes from the current page, which holds the clicked grid, so type and
				// position are saved as a matching pair. For example, clicking the third color
				// logo stores color and 2.
				switch (mCurPosSelected) {
				case 0:
					SharedPrefsUtil.saveString("water_mark_photo_type", "common");
					break;
				case 1:
					SharedPrefsUtil.saveString("water_mark_photo_type", "color");
					break;
				case 2:
					SharedPrefsUtil.saveString("water_mark_photo_type", "city");
					break;
				}
				SharedPrefsUtil.saveInt("water_mark_position", position);
				// The listener receives the index within the current set, not a drawable id;
				// getCurrentGridRes resolves it after this save.
				mListener.onWaterMarkItemClick(position);
				dismiss();
			}
		}
	}
	
	public interface OnWaterMarkItemListener{
		public void onWaterMarkItemClick(int muPosSelected);
	}
	
	/**
	 * Serves the three prebuilt grid views as pages, so pages are attached and detached but never
	 * recreated.
	 */
	private class WaterMarkPageAdapter extends PagerAdapter{

		private List<View> list;
		
		public WaterMarkPageAdapter(List<View> list){
			this.list = list;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so an identity comparison
			// is enough.
			return view == object;
		}
		@Override
		public void destroyItem(android.view.ViewGroup container, int position, Object object) {
			container.removeView(list.get(position));
		}
		@Override
		public Object instantiateItem(android.view.ViewGroup container, int position) {
			container.addView(list.get(position));
			return list.get(position);
		}
	}
}
