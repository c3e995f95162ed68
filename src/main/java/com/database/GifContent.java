/*
 * Holds one stored image record as plain public fields, filled by the database helper from table
 * rows and passed back for inserts and deletes.
 */
package com.database;

import android.graphics.Bitmap;

public class GifContent implements DatabaseMarker{

	public String path;
	public String name;
	public long time;
	public int id;
	public int width;
	public int height;
	public String locale;
	public Bitmap thumb;
	public int rotate;
	public String additional;
	// Kept with the item only; the table has no columns for them.
	public String mimeType;
	public int mediaId;
	public GifContent() {
		path = null;
		name = null;
		time = 0;
		// -1 marks an item not read from the table; a delete by this id matches no row.
		id = -1;
		width = 0;
		height = 0;
		locale = null;
		thumb = null;
		additional="";
	}
	public String getPath() {
		return path;
	}
	/**
	 * Frees the bitmap's pixels and drops the reference, so a later insertImage stores no
	 * thumbnail.
	 */
	public void recycleThumb() {

		if (thumb != null && !thumb.isRecycled()) {
			thumb.recycle();
		}
		thumb = null;
	}
	
	@Override
	public String toString() {
		return "GifContent [path=" + path + ", name=" + name + ", time="
				+ time + ", thumb=" + thumb + ", width=" + width + ", height="
				+ height + additional + "]";
	}
	
}
