/*
 * Builds one page of grid-layout choices for a given aspect model ("1:1", "4:3", or anything else,
 * which gets the strip set) and saves the user's pick. The constructor inflates the page, and the
 * inner adapter fills the shared label and drawable arrays. The adapter also reads the saved type
 * and model to decide which cell shows as selected. A cell tap goes through onItemClick, which
 * calls the owning screen layout's layoutControl, stores the pick under "multi_grid_type" and
 * "multi_grid_model", then notifies the optional listener.
 */
package milero.activity.capture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.utils.SharedPrefsUtil;

import milero.activity.CaptureActivity;
import milero.activity.R;

public class MultiGridItemViewLayout implements View.OnClickListener, AdapterView.OnItemClickListener{
	private static final String TAG = "MultiGridListShowLayout";
	private GridView multi_grid;
	private View multi_view;
	private MultiGridAdapter multiGridAdapter;
	private LayoutInflater mInflater;
	
	private LinearLayout rootView;
	private AbstractScreenLayout layout;
	/**
	 * Model this page was built for. onItemClick saves it, so a later adapter can tell whether the
	 * saved pick belongs to its own page.
	 */
	private String currentMultiModel ;
	/**
	 * Parallel arrays: the label at index i names the cell drawn with the drawable at index i. The
	 * adapter's constructor fills both, so they stay null until the adapter exists.
	 */
	private String[] multi_String;
	private int[] multi_drawable;
	private OnMultiGridClickListener listener;
	
	public void setOnMultiGridClickListener(OnMultiGridClickListener listener){
		this.listener = listener;
	}
	
	
	
	public MultiGridItemViewLayout(CaptureActivity activity,AbstractScreenLayout layout,String currentPicSize) {
		this.currentMultiModel = currentPicSize;
		this.layout = layout; 
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = (LinearLayout) mInflater.inflate(R.layout.capture_multi_list_item_layout, null,false);
		multi_grid = (GridView) rootView.findViewById(R.id.multi_grid);
		multi_grid.setOnItemClickListener(this);
		multi_view = rootView.findViewById(R.id.multi_view);
		multi_view.setOnClickListener(this);
		// Must run before setAdapter and before any cell is drawn, because the adapter constructor
		// is what fills multi_String and multi_drawable.
		multiGridAdapter = new MultiGridAdapter(currentPicSize);
		multi_grid.setAdapter(multiGridAdapter);
	}
	
	
	
	public View getView(){
		return rootView;
	}
	
	private class MultiGridAdapter extends BaseAdapter{
		String currentType;
		String currentMultiModel;
		String saveMultiModel;
		
		public MultiGridAdapter(String currentMultiModel) {
			this.currentMultiModel = currentMultiModel;
			// Any value that is not "1:1" or "4:3" (case-insensitive), such as "strip", gets the
			// 20-entry list. The other two get 8 entries each.
			if("1:1".equalsIgnoreCase(currentMultiModel)){
				multi_String = new String[]{"1x2","2x1","1x3","3x1","2x2","4x1","1x4","3x3"};
				multi_drawable = new int[]{R.drawable.multi_grid_item_1_1x2_selecter,R.drawable.multi_grid_item_1_2x1_selecter,R.drawable.multi_grid_item_1_1x3_selecter,
						R.drawable.multi_grid_item_1_3x1_selecter,R.drawable.multi_grid_item_1_2x2_selecter,R.drawable.multi_grid_item_1_4x1_selecter,
						R.drawable.multi_grid_item_1_1x4_selecter,R.drawable.multi_grid_item_1_3x3_selecter};
			}else if("4:3".equalsIgnoreCase(currentMultiModel)){
				multi_String = new String[]{"1x2","2x1","1x3","3x1","2x2","4x1","1x4","3x3"};
				multi_drawable = new int[]{R.drawable.multi_grid_item_1x2_selecter,R.drawable.multi_grid_item_2x1_selecter,R.drawable.multi_grid_item_1x3_selecter,
						R.drawable.multi_grid_item_3x1_selecter,R.drawable.multi_grid_item_2x2_selecter,R.drawable.multi_grid_item_4x1_selecter,
						R.drawable.multi_grid_item_1x4_selecter,R.drawable.multi_grid_item_3x3_selecter};
			}else{
				multi_String = new String[]{"1x2","2x1","1x3","3x1","art_8","art_14","art_13","1x4","4x1","art_1","art_2","art_9","art_11","art_4","art_5","art_7","art_10","art_12","art_3","art_6"};
				multi_drawable = new int[]{R.drawable.strip_double_hori_selecter,R.drawable.strip_double_vert_selecter,R.drawable.strip_triple_hori_selecter,R.drawable.strip_triple_vert_selecter,R.drawable.art_8_selecter,R.drawable.art_14_selecter
						,R.drawable.art_13_selecter,R.drawable.strip_quad_hori_selecter,R.drawable.strip_quad_vert_selecter,R.drawable.art_1_selecter,R.drawable.art_2_selecter,R.drawable.art_9_selecter,R.drawable.art_11_selecter,R.drawable.art_4_selecter,R.drawable.art_5_selecter,
						R.drawable.art_7_selecter,R.drawable.art_10_selecter,R.drawable.art_12_selecter,R.drawable.art_3_selecter,R.drawable.art_6_selecter};
			}
			
			// Saved state is read only once, here. The default label is index 4 of the chosen
			// list: "2x2" for 1:1 and 4:3, "art_8" for the rest. The model defaults to "4:3".
			currentType = SharedPrefsUtil.getString("multi_grid_type", multi_String[4]);  
			saveMultiModel = SharedPrefsUtil.getString("multi_grid_model", "4:3");  
		}
		
		@Override
		public int getCount() {
			return multi_drawable.length;
		}

		@Override
		public Object getItem(int position) {
			return multi_drawable[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// A recycled cell keeps its Holder in the tag, so findViewById runs only when a cell
			// is first inflated.
			if(convertView == null){
				holder = new Holder();
				convertView = mInflater.inflate(R.layout.capture_grid_item, null);
				holder.multi_image = (ImageView) convertView.findViewById(R.id.image_view);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			holder.multi_image.setBackgroundResource(multi_drawable[position]);
			// Both label and model must match. With "2x2" saved under "4:3", cell 4 lights on the
			// 4:3 page, while the 1:1 page, which also has "2x2", lights nothing.
			if(multi_String[position].equals(currentType) && saveMultiModel.equals(currentMultiModel))
				holder.multi_image.setSelected(true);
			else
				holder.multi_image.setSelected(false);
				
			return convertView;
		}
		
	}
	
	class Holder{
		public ImageView multi_image;
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(layout.layoutControl != null){
			layout.layoutControl.switchOnScreenLayout(layout);
		}
		
		// Prefs are written before the listener runs, so a listener that reads "multi_grid_type"
		// or "multi_grid_model" sees the new pick.
		SharedPrefsUtil.saveString("multi_grid_type", multi_String[position]);
		SharedPrefsUtil.saveString("multi_grid_model", currentMultiModel);
		if(listener != null)
			listener.multiGridClick(parent, view, position, id);
	}
	
	public interface OnMultiGridClickListener{
		public void multiGridClick(AdapterView<?> parent, View view, int position,
				long id);
	}



	@Override
	public void onClick(View v) {
		// A tap on multi_view also goes to layoutControl with the owning layout, but leaves the
		// saved pick unchanged.
		layout.layoutControl.switchOnScreenLayout(layout);
	}

}
