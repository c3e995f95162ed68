package com.database;

import android.content.Context;
import android.net.Uri;

/**
 * The MediaStore helpers under the names their callers use; each one is the matching
 * {@link SystemDataBase} call.
 */
public final class MediaStoreUtils {

	/** A thumbnail row of MediaStore: its file and size. */
	public static class ThumbnailInfo {
		public String path;
		public int width;
		public int height;
	}

	public static String getDataPath(Uri uri, Context context) {
		return SystemDataBase.getImagePath(uri, context);
	}

	public static Uri insertImage(Context context, String path) {
		return SystemDataBase.add(context, path);
	}

	public static boolean insertOrUpdateImage(Context context, String path) {
		return SystemDataBase.replaceVideo(context, path);
	}

	public static boolean refreshImageEntry(Context context, String path) {
		return SystemDataBase.replace(context, path);
	}

	public static void deleteFromMediaStore(Context context, String path) {
		SystemDataBase.delete(context, path);
	}

	public static void scanMediaFile(Context context, String path) {
		SystemDataBase.notifyScanByFilePath(context, path);
	}

	public static String getThumbnailPathByPath(Context context, String path) {
		return SystemDataBase.getThumbPath(context, path);
	}

	public static ThumbnailInfo getThumbnailInfo(Context context, String path) {
		SystemDataBase.Thumbnail thumb = SystemDataBase.getThumbnail(context, path);
		if (thumb == null) {
			return null;
		}
		ThumbnailInfo info = new ThumbnailInfo();
		info.path = thumb.thumb_path;
		info.width = thumb.thumb_width;
		info.height = thumb.thumb_height;
		return info;
	}
}
