/*
 * Shows a panel where the user picks a fragment type from a grid and sets a spacing option and a
 * spacing colour, saving each choice through SharedPrefsUtil. inflateView builds the views and
 * reads the saved strings to set which item in each three-item group is selected. It then wires
 * the click listeners, and onClick updates that selection and saves it at once. A tap on a grid
 * cell at position 0–2 saves position+1 as "fragment_type" and calls the listener, and every tap
 * then calls layoutControl.switchOnScreenLayout. show pauses OpenGL on the capture model's camera
 * before the panel appears, and dismiss resumes it.
 */
package milero.activity.capture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.SharedPrefsUtil;

import milero.activity.CaptureActivity;
import milero.activity.R;

public class FragmentListShowLayout extends AbstractScreenLayout implements
		View.OnClickListener {
	private static final String TAG = "FragmentListShowLayout";
	private ImageView mClose;
	private RelativeLayout mRootView;
	private LayoutInflater mInflater;
	private GridView mFragmentGrid;
	/**
	 * Holds one image per selectable type, indexed by grid position 0–2 only; position 3 never
	 * reads it.
	 */
	private int[] mFragmentDrawable;
	/**
	 * Has four entries, and its length sets the grid's item count; the fourth is a text-only item
	 * with no image.
	 */
	private int[] mFragmentText;
	private FragmentGridAdapter mFragmentGridAdapter;
	private FragmentItemClickListener mFragmentItemClickListener;

	private EffectCaptureModel mEffectCaptureModel;

	private RelativeLayout mNoneRl;
	private RelativeLayout mLightRl;
	private RelativeLayout mBoldRl;

	private RelativeLayout mBlackRl;
	private RelativeLayout mWhiteRl;
	private RelativeLayout mBlueRl;

	public FragmentListShowLayout(CaptureActivity activity, ViewGroup attachView, View switcher, int layoutResId,
			EffectCaptureModel effectCaptureModel, FragmentItemClickListener fragmentItemClickListener) {
		super(activity, attachView, switcher, layoutResId);
		this.mEffectCaptureModel = effectCaptureModel;
		this.mFragmentItemClickListener = fragmentItemClickListener;
	}

	@Override
	protected ViewGroup inflateView(CaptureActivity activity, int layoutResId) {
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With no parent, the root's XML layout_* attributes are not applied.
		mRootView = (RelativeLayout) mInflater.inflate(layoutResId, null,
				false);
		mFragmentGrid = (GridView) mRootView.findViewById(R.id.fragment_grid);
		mFragmentDrawable = new int[] { R.drawable.fragment_1,
				R.drawable.fragment_2, R.drawable.fragment_3 };
		mFragmentText = new int[] { R.string.front_back,
				R.string.head_body_foot, R.string.where_who,
				R.string.fragment_soon };

		mFragmentGridAdapter = new FragmentGridAdapter();
		mFragmentGrid.setAdapter(mFragmentGridAdapter);

		mRootView.findViewById(R.id.bottom_layout).setOnClickListener(this);

		mNoneRl = (RelativeLayout) mRootView.findViewById(R.id.none_rl);
		mLightRl = (RelativeLayout) mRootView.findViewById(R.id.light_rl);
		mBoldRl = (RelativeLayout) mRootView.findViewById(R.id.bold_rl);

		mWhiteRl = (RelativeLayout) mRootView.findViewById(R.id.white_rl);
		mBlackRl = (RelativeLayout) mRootView.findViewById(R.id.black_rl);
		mBlueRl = (RelativeLayout) mRootView.findViewById(R.id.blue_rl);

		mClose = (ImageView) mRootView.findViewById(R.id.close);

		// Defaults to "light" when nothing is saved; any value other than "light" or "bold",
		// including "none", selects the none option.
		String gridSpace = SharedPrefsUtil.getString("fragment_space", "light");
		if ("light".equals(gridSpace)) {
			mNoneRl.setSelected(false);
			mLightRl.setSelected(true);
			mBoldRl.setSelected(false);
		} else if ("bold".equals(gridSpace)) {
			mNoneRl.setSelected(false);
			mLightRl.setSelected(false);
			mBoldRl.setSelected(true);
		} else {
			mNoneRl.setSelected(true);
			mLightRl.setSelected(false);
			mBoldRl.setSelected(false);
		}

		// Defaults to "white"; any value other than "white" or "black" selects blue.
		String gridSpaceColor = SharedPrefsUtil.getString(
				"fragment_space_color", "white");
		if ("white".equals(gridSpaceColor)) {
			mWhiteRl.setSelected(true);
			mBlackRl.setSelected(false);
			mBlueRl.setSelected(false);
		} else if ("black".equals(gridSpaceColor)) {
			mWhiteRl.setSelected(false);
			mBlackRl.setSelected(true);
			mBlueRl.setSelected(false);
		} else {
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
		mFragmentGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 0, 1 and 2 are saved as types 1, 2 and 3. Position 3 saves nothing and
				// fires no callback.
				if (position < 3) {
					SharedPrefsUtil.saveInt("fragment_type", position + 1);
					if (mFragmentItemClickListener != null) {
						mFragmentItemClickListener
								.onFragmentItemClick(position);
					}
				}
				// Runs for every tapped cell, including the text-only one.
				layoutControl.switchOnScreenLayout(FragmentListShowLayout.this);
			}
		});
		return mRootView;
	}

	@Override
	public void onClick(View v) {
		// Each group keeps exactly one item selected. The strings saved here are the ones
		// inflateView reads back, and there is no separate confirm step.
		switch (v.getId()) {
		case R.id.none_rl:
			mNoneRl.setSelected(true);
			mLightRl.setSelected(false);
			mBoldRl.setSelected(false);
			SharedPrefsUtil.saveString("fragment_space", "none");
			break;
		case R.id.light_rl:
			mNoneRl.setSelected(false);
			mLightRl.setSelected(true);
			mBoldRl.setSelected(false);
			SharedPrefsUtil.saveString("fragment_space", "light");
			break;
		case R.id.bold_rl:
			mNoneRl.setSelected(false);
			mLightRl.setSelected(false);
			mBoldRl.setSelected(true);
			SharedPrefsUtil.saveString("fragment_space", "bold");
			break;
		case R.id.black_rl:
			mWhiteRl.setSelected(false);
			mBlackRl.setSelected(true);
			mBlueRl.setSelected(false);
			SharedPrefsUtil.saveString("fragment_space_color", "black");
			break;
		case R.id.white_rl:
			mWhiteRl.setSelected(true);
			mBlackRl.setSelected(false);
			mBlueRl.setSelected(false);
			SharedPrefsUtil.saveString("fragment_space_color", "white");
			break;
		case R.id.blue_rl:
			mWhiteRl.setSelected(false);
			mBlackRl.setSelected(false);
			mBlueRl.setSelected(true);
			SharedPrefsUtil.saveString("fragment_space_color", "blue");
			break;
		case R.id.close:
			// The close button takes the same switchOnScreenLayout path as a grid tap, with no
			// preference change.
			layoutControl.switchOnScreenLayout(this);
			break;
		}

	}

	@Override
	public void show() {
		// Both show and dismiss skip the camera call when the model or its camera is null.
		if (mEffectCaptureModel != null
				&& mEffectCaptureModel.mCameraCapture != null) {
			mEffectCaptureModel.mCameraCapture.setOpenglPaused(true);
		}
		super.show();
	}

	@Override
	public void dismiss() {
		if (mEffectCaptureModel != null
				&& mEffectCaptureModel.mCameraCapture != null) {
			mEffectCaptureModel.mCameraCapture.setOpenglPaused(false);
		}
		super.dismiss();
	}

	/**
	 * Is empty because selections are re-read from preferences each time the view is inflated.
	 */
	@Override
	protected void restoreState() {

	}

	class FragmentGridAdapter extends BaseAdapter {
		/**
		 * Holds the usable height. Each cell is height/2 tall and each image height*2/5, so height
		 * 1000 gives 500 px cells with 400 px images.
		 */
		private int height = 0;
		private int currentType;

		public FragmentGridAdapter() {
			height = Utils.getScreenHeight(activity) - Utils.dip2px(activity, 153.0f);
			// Is read once here. The grid's item click saves "fragment_type" but does not write
			// this field.
			currentType = SharedPrefsUtil.getInt("fragment_type", 1);
		}

		@Override
		public int getCount() {
			return mFragmentText.length;
		}

		@Override
		public Object getItem(int position) {
			return mFragmentText[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// The cell height is set only when a view is first created, since height never
			// changes.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.fragment_list_item_layout,
						null);
				holder = new Holder();
				holder.fragment_img = (ImageView) convertView
						.findViewById(R.id.fragment_img);
				holder.fragment_desc = (TextView) convertView
						.findViewById(R.id.fragment_desc);
				GridView.LayoutParams convertViewLp = new AbsListView.LayoutParams(
						GridView.LayoutParams.MATCH_PARENT, height / 2);
				convertView.setLayoutParams(convertViewLp);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			RelativeLayout.LayoutParams lp= (RelativeLayout.LayoutParams) holder.fragment_desc
			.getLayoutParams();
			
			// Positions 0–2 show the image with the text placed below it. Position 3 hides the
			// image and centres the text.
			if (position != 3) {
				// The text is highlighted when position+1 equals the saved type, so a saved 2
				// highlights position 1.
				if (currentType == position + 1) {
					holder.fragment_desc.setSelected(true);
				}else{
					holder.fragment_desc.setSelected(false);
				}
				
				RelativeLayout.LayoutParams lpImg = (RelativeLayout.LayoutParams) holder.fragment_img
						.getLayoutParams();
				lpImg.height = height * 2 / 5;
				holder.fragment_img.setLayoutParams(lpImg);
				holder.fragment_img.setImageResource(mFragmentDrawable[position]);
				
				lp.addRule(RelativeLayout.BELOW,holder.fragment_img.getId());
			} else {
				holder.fragment_img.setVisibility(View.GONE);
				
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			}

			holder.fragment_desc.setLayoutParams(lp);
			holder.fragment_desc.setText(mFragmentText[position]);

			return convertView;
		}

		class Holder {
			ImageView fragment_img;
			TextView fragment_desc;
		}
	}

	/**
	 * Receives the grid position 0–2, not the saved type value 1–3.
	 */
	public interface FragmentItemClickListener {
		public void onFragmentItemClick(int position);
	}
}
