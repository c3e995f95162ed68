package com.tools;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * An Bitmap Cache Class used to keep a little Bitmap.<br>
 */
public final class BitmapCache {
	private long keep_size = 8 * 1024 * 1024; // 8M RAM

	private long curr_size = 0;
	private List<Bitmap> keep_thumbs;

	/**
	 * The cache size is limited to 8M or an eighth of the max heap, whichever is smaller.
	 */
	public BitmapCache() {
		this.keep_size = Math.min(keep_size, Runtime.getRuntime().maxMemory() / 8);
		keep_thumbs = new ArrayList<Bitmap>(40);
	}

	/**
	 * Adds a bitmap, dropping the oldest ones when the cache is too large.
	 * A bitmap already kept is moved to the end.
	 */
	public void add(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			if (!keep_thumbs.contains(bitmap)) {
				// Counted as height times row bytes, so a bitmap with 100 rows of 400 bytes adds
				// 40,000.
				int in_pixels = bitmap.getHeight() * bitmap.getRowBytes();
				// Evicts from the head, the oldest entry, while the total exceeds the limit plus
				// the incoming size; an empty list ends the loop.
				while (curr_size > keep_size + in_pixels && keep_thumbs.size() > 0) {
					Bitmap head = keep_thumbs.remove(0);
					if (head != null) {
						int out_pixels = head.getHeight() * head.getRowBytes();
						curr_size -= out_pixels;
					}
				}
				keep_thumbs.add(bitmap);
				curr_size += in_pixels;
			} else {
				// A repeat add only reorders the list; the size total is unchanged.
				keep_thumbs.remove(bitmap);
				keep_thumbs.add(bitmap);
			}
		}
	}
	
	/**
	 * Clear the cache
	 */
	public synchronized void clear() {
		if (keep_thumbs != null && keep_thumbs.size() > 0) {
			// Every live bitmap is recycled, so callers must not keep using bitmaps they added.
			for (int i = 0; i < keep_thumbs.size(); i++) {
				Bitmap bitmap = keep_thumbs.get(i);
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
					keep_thumbs.set(i, null);
				}
			}
		}
		keep_thumbs.clear();
		curr_size = 0;
	}
	
	public int getCount(){
		return keep_thumbs.size();
	}
}
