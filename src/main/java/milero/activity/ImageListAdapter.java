package milero.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.database.GifContent;

/**
 * BrowserActivity's rows: the saved photo's thumbnail (the app icon until RangeLoader has decoded
 * it) and, in the detailed mode, its file name. A tap opens the photo in PlaybackActivity, or hands
 * its path back when the browser was opened for a result by the share screen.
 */
class ImageListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private final BrowserActivity activity;
	private final Context context;
	private boolean detailed = true;

	ImageListAdapter(BrowserActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	/** Switches between detailed rows and thumbnails only, keeping the given row in view. */
	void setMode(int position) {
		detailed = !detailed;
		notifyDataSetChanged();
		activity.listView.setSelection(position);
	}

	@Override
	public int getCount() {
		return activity.existingItems.size();
	}

	@Override
	public Object getItem(int position) {
		return activity.existingItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			int size = (int) (72 * context.getResources().getDisplayMetrics().density);
			row = new LinearLayout(context);
			row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
			ImageView thumb = new ImageView(context);
			thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			row.addView(thumb, new LinearLayout.LayoutParams(size, size));
			TextView name = new TextView(context);
			name.setTextColor(0xFFFFFFFF);
			name.setPadding(size / 4, size / 3, 0, 0);
			row.addView(name);
		}
		GifContent item = (GifContent) getItem(position);
		Bitmap bitmap = item.thumb != null && !item.thumb.isRecycled() ? item.thumb : activity.defaultBitmap;
		((ImageView) row.getChildAt(0)).setImageBitmap(bitmap);
		TextView name = (TextView) row.getChildAt(1);
		name.setText(item.name);
		name.setVisibility(detailed ? View.VISIBLE : View.GONE);
		return row;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GifContent item = (GifContent) getItem(position);
		String path = activity.basePath + item.name;
		activity.currentPosition = position;
		if (activity.fromShare) {
			activity.setResult(Activity.RESULT_OK, new Intent().putExtra("image_path", path));
			activity.finish();
		} else {
			Intent intent = new Intent(activity, PlaybackActivity.class);
			intent.putExtra("image_path", path);
			activity.startActivity(intent);
		}
	}
}
