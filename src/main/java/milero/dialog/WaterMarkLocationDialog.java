/*
 * Lets the user choose where a watermark is placed from five positions, each listed with an image,
 * a label and a radio button. The index stored under water_mark_location_position marks the
 * checked row. Tapping a row stores the new index when a listener is set, reports it, and
 * dismisses the dialog. The window is sized to the measured layout once it gains focus, and a
 * static helper formats the screen's aspect ratio into a string resource.
 */
package milero.dialog;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.utils.SharedPrefsUtil;
import com.utils.Utils;

import milero.activity.R;

public class WaterMarkLocationDialog extends DialogBase implements AdapterView.OnItemClickListener {
	
	/**
	 * Parallel to photoText: the same index gives a position's image and its label, so both arrays
	 * must keep the same order and length.
	 */
	public static int[] WATER_MARK_LOCATION = new int[] { 
		R.drawable.water_mark_right_bottom,
		R.drawable.water_mark_left_bottom,
		R.drawable.water_mark_left_top,
		R.drawable.water_mark_right_top,
		R.drawable.water_mark_center
	};
	
	private int[] photoText = new int[] { 
		R.string.location_right_bottom, 
		R.string.location_left_bottom,
		R.string.location_left_top, 
		R.string.location_right_top,
		R.string.location_center
	};

	private ListView waterMarkList;
	private Context context;
	private int currentPosition;
	private TextView title;
	private OnItemClickListener itemClickListener;
	private int[] photoRes;

	public WaterMarkLocationDialog(Context context,OnItemClickListener itemClickListener) {
		super(context, R.style.DialogStyle);
		this.context = context;
		// Index into WATER_MARK_LOCATION; it is 0, the right-bottom entry, when nothing is stored.
		currentPosition = SharedPrefsUtil.getInt("water_mark_location_position", 0);
		photoRes = WATER_MARK_LOCATION;
		// title and waterMarkList are assigned only in initLayout, so this relies on initLayout
		// having run during the super call.
		title.setText(R.string.location_water_mark);
		this.itemClickListener = itemClickListener;
		setCanceledOnTouchOutside(true);
		waterMarkList.setAdapter(new WaterMarkAdapter());
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.dialog_water_mark_location);
		waterMarkList = (ListView)findViewById(R.id.water_mark_list);
		title = (TextView)findViewById(R.id.title);
		waterMarkList.setOnItemClickListener(this);
	}
	
	private class WaterMarkAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return photoRes.length;
		}

		@Override
		public Object getItem(int position) {
			return photoRes[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row is inflated and its three views cached in the tag; recycled rows reuse the
			// cached views.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.dialog_water_mark_item, null);
				viewHolder.currentChecked = (RadioButton) convertView
						.findViewById(R.id.current_checked);
				viewHolder.currentPhotoImg = (ImageView) convertView
						.findViewById(R.id.current_photo_img);
				viewHolder.textDesc = (TextView) convertView
						.findViewById(R.id.text_desc);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Both branches set the state because a recycled row may still carry the previous
			// row's check.
			if (currentPosition == position)
				viewHolder.currentChecked.setChecked(true);
			else
				viewHolder.currentChecked.setChecked(false);

			viewHolder.currentPhotoImg
					.setImageResource(photoRes[position]);
			viewHolder.textDesc.setText(photoText[position]);
			return convertView;
		}

		class ViewHolder {
			public RadioButton currentChecked;
			public ImageView currentPhotoImg;
			public TextView textDesc;
		}
	}

	/**
	 * Position must be 0 to 4; it maps a saved index back to its image.
	 */
	public int getPhotoRes(int position) {
		return photoRes[position];
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus == true)
			resizeWindow();

		super.onWindowFocusChanged(hasFocus);
	}

	private void resizeWindow() {
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();

		int otherSpaceHeight = findViewById(R.id.layout_root).getHeight();
		int w = display.getWidth();
		int h = display.getHeight();

		// Landscape uses 60% of the width and portrait 80%, so a 1080x1920 portrait screen gives
		// 864. The height is the root layout's measured height, so the window wraps its content.
		if (w > h) {
			lp.width = (int) (display.getWidth() * 0.6);
		} else {
			lp.width = (int) (display.getWidth() * 0.8);
		}
		lp.gravity = Gravity.CENTER;
		lp.height = otherSpaceHeight;
		window.setAttributes(lp);
	}

	/**
	 * Orders the sides long first so either orientation gives the same text, divides both by
	 * Utils.calcGCD, and passes the results as two arguments to the string resource used as a
	 * format. If calcGCD yields the greatest common divisor, 1920x1080 becomes 16 and 9.
	 */
	public static String getFullScreenRatioString(Context context,int res){
		String fullScreenText = context.getString(res);
		Point screenResolution = Utils.getScreenResolution(context);
		int display_w = Math.max(screenResolution.x, screenResolution.y);
		int display_h = Math.min(screenResolution.x, screenResolution.y);
		int gcd = Utils.calcGCD(display_w, display_h);	
		return String.format(fullScreenText, display_w / gcd, display_h / gcd);
	}
	
	public interface OnItemClickListener {
		void onItemClick(View view,int position);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The index is saved only when a listener is set, but the dialog is dismissed in either
		// case.
		if(itemClickListener!=null){
			currentPosition = position;
			SharedPrefsUtil.saveInt("water_mark_location_position", position);
			itemClickListener.onItemClick(view,position);
		}
		dismiss();
	}

}
