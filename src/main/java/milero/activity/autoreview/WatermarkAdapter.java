/*
 * Backs the watermark picker with one item per drawable in watermarkResIds, marking as selected
 * the item that matches the stored preference index. The constructor starts a thread that decodes
 * small thumbnails in array order; after each one, the handler calls notifyDataSetChanged so the
 * items fill in as they arrive. The static getSelectedRes lets ProcessingController load the
 * chosen drawable without an adapter instance.
 */
package milero.activity.autoreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.util.PrefsUtil;

import milero.R;

import java.util.ArrayList;

public class WatermarkAdapter extends BaseAdapter {
	
	/**
	 * The value stored under water_mark_position indexes this array directly, so it must stay
	 * between 0 and 20; index 0 is the default when nothing is stored.
	 */
	public static int[] watermarkResIds = new int[] { R.drawable.water_free_none, 
		R.drawable.water_label_logo, R.drawable.water_beidou, R.drawable.water_border,
		R.drawable.water_paper, R.drawable.water_paper2, R.drawable.water_paper3,
		R.drawable.water_paper4, R.drawable.water_paper5, R.drawable.water_paper6, 
		R.drawable.water_center_1, R.drawable.water_center_2, R.drawable.water_center_2_b, 
		R.drawable.water_center_2_white, R.drawable.water_center_3, R.drawable.water_center_4,
		R.drawable.water_center_5, R.drawable.water_center_6, R.drawable.water_center_7,
		R.drawable.water_center_8, R.drawable.water_center_9};
	private int selectedRes = 0;
	private Context context;
	private ArrayList<Bitmap> thumbnails;

	public WatermarkAdapter(Context context) {
		super();
		this.context = context;
		thumbnails = new ArrayList<Bitmap>();
		int position = PrefsUtil.getInt("water_mark_position", 0);
		selectedRes = watermarkResIds[position];
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < watermarkResIds.length; i++) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeResource(WatermarkAdapter.this.context.getResources(), watermarkResIds[i], opts);
					// The subsample factor aims at about 145 px wide: a 600 px drawable gives 4,
					// about 150 px. Anything narrower than 290 px gives 0 or 1 and decodes at full
					// size.
					int times = opts.outWidth / 145;
					opts.inJustDecodeBounds = false;
					opts.inSampleSize = times;
					
					Bitmap thumbnail = BitmapFactory.decodeResource(WatermarkAdapter.this.context.getResources(), watermarkResIds[i], opts);
					// Thumbnails are appended in array order, so thumbnail i belongs to position
					// i.
					thumbnails.add(thumbnail);
					refreshHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * get count
	 */
	@Override
	public int getCount() {
		return WatermarkAdapter.watermarkResIds.length;
	}

	/**
	 * get item
	 */
	@Override
	public Object getItem(int position) {
		return WatermarkAdapter.watermarkResIds[position];
	}

	/**
	 * get item id
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * get view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_water_mark_list, null);
			holder.image = (ImageView) convertView
					.findViewById(R.id.item_water_mark_image);
			convertView.setTag(holder);
		} 
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		if (selectedRes == watermarkResIds[position]) {
			holder.image.setSelected(true);
		} else {
			holder.image.setSelected(false);
		}
		// Until its thumbnail is decoded, a row keeps whatever image its view already showed.
		if(thumbnails.size() > position && thumbnails.get(position) != null) {
			holder.image.setImageBitmap(thumbnails.get(position));
		}
		return convertView;
	}
	
	/**
	 * Created during construction with no looper argument, so it uses the constructing thread's
	 * looper and refreshes there.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			notifyDataSetChanged();
		}
	};
	
	public static int getSelectedRes() {
		int position = PrefsUtil.getInt("water_mark_position", 0);
		return watermarkResIds[position];
	}
	
	/**
	 * Only updates the field that getView compares against; it does not notify the adapter itself.
	 */
	public void refreshSelection() {
		int position = PrefsUtil.getInt("water_mark_position", 0);
		selectedRes = watermarkResIds[position];
	}

	class ViewHolder {
		public ImageView image;
	}
}
