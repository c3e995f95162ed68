/*
 * Supplies the album grid: each cell shows an album's name with its item count, plus up to four
 * cover paths handed to an AlbumLayout sized as a square column. The keys come from setAlbumKeys,
 * but each key's items are read from the activity's albumGroups map at bind time, so the two must
 * agree. recycle frees the bitmaps and drops all references, after which the adapter must not be
 * bound again.
 */
package milero.activity.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.ApplicationUtils;
import app.util.BitmapHelper;

import java.util.ArrayList;
import java.util.List;

import milero.R;
import milero.activity.AlbumActivity;

public class AlbumAdapter extends BaseAdapter {
	
	private AlbumActivity activity;
	private LayoutInflater inflater;
	private List<String> albumKeys;
	
	private int thumbSize;
	private int columnWidth;
	
	public Bitmap placeholder;
	public Bitmap loadingBitmap;
	
	public AlbumAdapter(AlbumActivity activity) {
		this.activity = activity;
		this.albumKeys = new ArrayList<String>();
		inflater = LayoutInflater.from(activity);
		initSizes();
	}
	
	private void initSizes() {
		thumbSize = ApplicationUtils.dpToPx(10);
		// Splits the short screen side, less two 10dp gaps, into two columns; e.g. a 1080px short
		// side with dpToPx(10) returning 30 gives (1080 - 60) / 2 = 510.
		columnWidth = (ApplicationUtils.getScreenShortSide() - thumbSize * 2) / 2;
		placeholder = BitmapFactory.decodeResource(activity.getResources(), R.drawable.nolib_empty_folder_background);
	}
	
	public void setAlbumKeys(List<String> albumKeys) {
		// Keeps the caller's list by reference, so AlbumBrowserPage's later clears and removals on
		// its albumKeys show up here.
		this.albumKeys = albumKeys;
	}
	
	public List<String> getAlbumKeys() {
		return albumKeys;
	}

	@Override
	public int getCount() {
		return albumKeys.size();
	}

	@Override
	public Object getItem(int position) {
		return albumKeys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		
		ViewHolder viewHolder = null;
		// A recycled cell reuses the holder stored in its tag and skips the findViewById lookups.
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.album_grid_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) contentView.findViewById(R.id.bucket_name);
			viewHolder.layout = (AlbumLayout) contentView.findViewById(R.id.image_container);
			contentView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) contentView.getTag();
		}
		
		// Each bind forces the container to a columnWidth square, editing its params in place or
		// creating RelativeLayout params when it has none.
		ViewGroup.LayoutParams lp = viewHolder.layout.getLayoutParams();
		if (lp != null) {
			lp.width = lp.height = columnWidth;
			viewHolder.layout.setLayoutParams(lp);
		} else {
			viewHolder.layout.setLayoutParams(new RelativeLayout.LayoutParams(columnWidth, columnWidth));
		}
		
		List<GalleryItem> items = activity.albumGroups.get(albumKeys.get(position));
		// The album's list must be non-empty, since the name comes from its first item; e.g. 7
		// items named "Camera" give "Camera (7)".
		viewHolder.title.setText((items.get(0)).getAlbumName() + " (" + items.size() + ")");
		
		// Up to four cover images per album
		ArrayList<String> paths = new ArrayList<String>();
		// An album with fewer than four items gives a shorter list, e.g. 2 items give 2 paths.
		for (int i = 0; i < 4; i++) {
			if (i < items.size())
				paths.add((items.get(i)).getImagePath());
		}
		viewHolder.layout.setImages(paths, placeholder, columnWidth);
		
		return contentView;
	}
	
	protected class ViewHolder {
		public TextView title;
		public AlbumLayout layout;
	}
	
	public void recycle() {
		activity = null;
		inflater = null;
		BitmapHelper.recycleBitmap(placeholder);
		placeholder = null;
		BitmapHelper.recycleBitmap(loadingBitmap);
		loadingBitmap = null;
		albumKeys = null;
	}

}
