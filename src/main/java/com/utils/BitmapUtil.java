package com.utils;

import android.graphics.Bitmap;

/**
 * Small bitmap helpers under the name the older screens use (the decoding ones are in
 * BitmapHelper).
 */
public class BitmapUtil {

	/**
	 * Makes a bitmap ready to be drawn many times in a list: null stays null, a bitmap in another
	 * format than ARGB_8888 is replaced by an ARGB_8888 copy (the original is recycled).
	 */
	public static Bitmap prepare(Bitmap bitmap) {
		if (bitmap == null || bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
			return bitmap;
		}
		Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
		if (copy == null) {
			return bitmap;
		}
		bitmap.recycle();
		return copy;
	}

	public static void recycle(Bitmap bitmap) {
		BitmapHelper.recycle(bitmap);
	}
}
