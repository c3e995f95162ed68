/*
 * Builds a grid-picking panel for multi-shot capture. The constructor inflates the panel, wires
 * the close button and the grid, and installs an adapter whose constructor fills the shared
 * gridTypes and gridResIds arrays for the given ratio. Tapping a cell switches the parent panel
 * away through its captureConfig, saves the chosen type and ratio under "multi_grid_type" and
 * "multi_grid_model", and then notifies the optional listener. The adapter reads those same
 * preferences to highlight the saved choice, so the highlight follows what the last click stored.
 * Callers attach getRootView() themselves, because the panel is inflated without a parent.
 */
package milero.activity.capture;

import milero.activity.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.util.PrefsUtil;

import milero.activity.CaptureActivity;

public class GridLayoutSelector implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private LayoutInflater inflater;
	private LinearLayout rootView;
	private PanelCaptureModel parentLayout;
	private View closeView;
	/**
	 * Filled by the adapter's constructor. Index i of gridTypes names the layout whose icon is
	 * gridResIds[i], so the two arrays must keep the same order and length.
	 */
	private String[] gridTypes;
	private int[] gridResIds;
	/**
	 * Aspect-ratio string ("1:1", "4:3" or anything else) that picks the icon set and is saved
	 * with each choice.
	 */
	private String model;
	private OnGridSelectedListener listener;
	private GridView gridView;
	private GridTypeAdapter adapter;

	public GridLayoutSelector(CaptureActivity activity,
			PanelCaptureModel parentLayout, String model) {
		this.model = model;
		this.parentLayout = parentLayout;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = (LinearLayout) inflater.inflate(
				R.layout.layout_selectable_grids, null, false);
		gridView = (GridView) rootView.findViewById(R.id.grids_gridview);
		gridView.setOnItemClickListener(this);
		closeView = rootView.findViewById(R.id.back_button);
		closeView.setOnClickListener(this);

		adapter = new GridTypeAdapter(model);
		gridView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		// The back button only hands control to captureConfig to switch this panel out, without
		// saving any choice.
		this.parentLayout.captureConfig.switchPanel(this.parentLayout);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parentLayout.captureConfig != null) {
			this.parentLayout.captureConfig.switchPanel(this.parentLayout);
		}
		// position indexes gridTypes directly. This works because the adapter's count is
		// gridResIds.length and both arrays have equal length; the listener is told last, after
		// the panel switch and both saves.
		PrefsUtil.putString("multi_grid_type", gridTypes[position]);
		PrefsUtil.putString("multi_grid_model", model);
		if (listener != null) {
			listener.onGridSelected(parent, view, position, id);
		}
	}

	public void setListener(OnGridSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Cached on each cell with setTag, so recycled cells skip findViewById.
	 */
	class GridViewHolder {
		public ImageView iconView;

	}

	private class GridTypeAdapter extends BaseAdapter {
		private String ratio;
		private String selectedType;
		private String selectedRatio;

		public GridTypeAdapter(String ratio) {
			this.ratio = ratio;
			// The 1:1 and 4:3 sets offer the same eight layout names with different icons; any
			// other ratio gets a twenty-entry set mixing plain splits with art_ layouts.
			if ("1:1".equalsIgnoreCase(ratio)) {
				gridTypes = new String[] { "1x2", "2x1", "1x3", "3x1", "2x2",
						"4x1","1x4" , "3x3" };
				gridResIds = new int[] { R.drawable.photo_mulshot1x2_cie,
						R.drawable.photo_mulshot2x1_cie,
						R.drawable.photo_mulshot1x3_cie,
						R.drawable.photo_mulshot3x1_cie,
						R.drawable.photo_mulshot2x2_cie,
						R.drawable.photo_mulshot4x1_cie,
						R.drawable.photo_mulshot1x4_cie,
						R.drawable.photo_mulshot3x3_cie };
			} else if ("4:3".equalsIgnoreCase(ratio)) {
				gridTypes = new String[] { "1x2", "2x1", "1x3", "3x1", "2x2",
						"4x1","1x4", "3x3" };
				gridResIds = new int[] { R.drawable.photo_mulshot1x2_mie,
						R.drawable.photo_mulshot2x1_mie,
						R.drawable.photo_mulshot1x3_mie,
						R.drawable.photo_mulshot3x1_mie,
						R.drawable.photo_mulshot2x2_mie,
						R.drawable.photo_mulshot4x1_mie,
						R.drawable.photo_mulshot1x4_mie,
						R.drawable.photo_mulshot3x3_mie };
			} else {
				gridTypes = new String[] { "1x2", "2x1", "1x3", "3x1", 
						"art_8",
						"art_14",
						"art_13",
						"1x4",
						"4x1",
						"art_1",
						"art_2",
						"art_9",
						"art_11",
						"art_4",
						"art_5",
						"art_7",
						"art_10",
						"art_12",
						"art_3",
						"art_6"
						};
				gridResIds = new int[] { R.drawable.photo_mulshot1x2_16,
						R.drawable.photo_mulshot2x1_16,
						R.drawable.photo_mulshot1x3_16,
						R.drawable.photo_mulshot3x1_16, 
						R.drawable.art_7_16,
						R.drawable.art_13_16,
						R.drawable.art_10_16,
						R.drawable.photo_mulshot1x4_16,
						R.drawable.photo_mulshot4x1_16,
						R.drawable.art_2_16,
						R.drawable.art_3_16,
						R.drawable.art_8_16,
						R.drawable.art_12_16,
						R.drawable.art_15_16,
						R.drawable.art_4_16,
						R.drawable.art_6_16,
						R.drawable.art_9_16,
						R.drawable.art_11_16,
						R.drawable.art_14_16,
						R.drawable.art_5_16
						};
			}
			// Defaults to gridTypes[4], which is "2x2" for 1:1 and 4:3 and "art_8" for other
			// ratios; the saved ratio defaults to "4:3".
			selectedType = PrefsUtil.getString("multi_grid_type", gridTypes[4]);
			selectedRatio = PrefsUtil.getString("multi_grid_model", "4:3");

		}

		@Override
		public int getCount() {
			return gridResIds.length;
		}

		@Override
		public Object getItem(int position) {
			return gridResIds[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridViewHolder holder;
			View itemView;
			if (convertView == null) {
				holder = new GridViewHolder();
				itemView = inflater.inflate(R.layout.layout_selectable_grid_item,
						null);
				holder.iconView = (ImageView) itemView
						.findViewById(R.id.grid_icon_imageview);
				itemView.setTag(holder);
			} else {
				holder = (GridViewHolder) convertView.getTag();
				itemView = convertView;
			}

			holder.iconView.setBackgroundResource(gridResIds[position]);
			// A cell is highlighted only when both the saved type and the saved ratio match. For
			// example, a saved "2x2" at "4:3" lights no cell in the 1:1 set, even though that set
			// also has "2x2".
			if (gridTypes[position].equals(selectedType)
					&& selectedRatio.equals(ratio)) {
				holder.iconView.setSelected(true);
			} else {
				holder.iconView.setSelected(false);
			}
			return itemView;
		}
	}

	public View getRootView() {
		return rootView;
	}

	public interface OnGridSelectedListener {
		void onGridSelected(AdapterView<?> parent, View view, int position,
				long id);
	}
}
