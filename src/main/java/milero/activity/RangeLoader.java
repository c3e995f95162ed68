package milero.activity;

import android.graphics.Bitmap;

import com.database.GifContent;
import com.utils.BitmapHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the thumbnails of BrowserActivity's rows start (inclusive) to end (exclusive) off the
 * main thread, then asks the screen (message 1202) to redraw the list.
 */
class RangeLoader extends Thread {

	private final BrowserActivity activity;
	private final List<GifContent> items = new ArrayList<GifContent>();

	RangeLoader(BrowserActivity activity, int start, int end) {
		this.activity = activity;
		List<?> all = activity.existingItems;
		for (int i = Math.max(0, start); i < Math.min(end, all.size()); i++) {
			items.add((GifContent) all.get(i));
		}
	}

	@Override
	public void run() {
		boolean loaded = false;
		for (GifContent item : items) {
			if (item.thumb == null) {
				Bitmap thumb = BitmapHelper.getFitCropBitmap(activity.basePath + item.name, 128, 128,
						Bitmap.Config.RGB_565);
				if (thumb != null) {
					item.thumb = thumb;
					loaded = true;
				}
			}
		}
		if (loaded) {
			activity.handler.sendEmptyMessage(1202);
		}
	}
}
