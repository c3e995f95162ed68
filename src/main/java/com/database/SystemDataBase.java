/*
 * Static helpers that keep Android's MediaStore image and video tables in step with files on disk,
 * keyed by the absolute file path held in the DATA column. The add and replace methods split the
 * path into display name, title, extension-based MIME type and folder-derived bucket values. The
 * replace methods look up an existing row by path and update it, or insert a new one if none
 * exists. Lookups chain from path to image _id to thumbnail row, and the notify methods hand paths
 * to the media scanner. Exceptions are caught and printed, so callers see null, false or 0
 * instead.
 */
package com.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.MediaStore.Video;

import com.utils.BitmapHelper;
import com.utils.BitmapHelper.Size;
import com.utils.MediaFile;

import java.io.File;
import java.io.FilenameFilter;

public final class SystemDataBase {

	/**
	 * Null-safe and skips cursors that are already closed, so getThumbnail can close its first
	 * cursor early and still close again in finally.
	 */
	private final static void close(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * Reads the DATA column of the first row the given content URI returns; gives null when the
	 * query yields no cursor or no rows, or throws.
	 */
	public static String getImagePath(Uri uri, Context context) {
		String path = null;
		Cursor cursor = null;
		try {
			String[] projection = new String[] { Media.DATA };
			cursor = context.getContentResolver().query(uri, projection, null,
					null, null);
			if (cursor == null || !cursor.moveToFirst()) {
				return path;
			}

			int data_index = cursor.getColumnIndex(Media.DATA);
			// 获取到文件的路径
			path = cursor.getString(data_index);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor);
		}

		return path;
	}

	/**
	 * Matches only the lowercase extensions listed, so "a.PNG" or "a.mov" gives null; with no dot,
	 * lastIndexOf gives -1, so the whole name is compared.
	 */
	private static String getFileMIME(String displayName) {
		String mineType = null;
		int i = displayName.lastIndexOf(".") + 1;
		String displayNameEnd = displayName.substring(i);
		if (displayNameEnd.equals("jpg") || displayNameEnd.equals("jpeg")) {
			mineType = "image/jpeg";
		} else if (displayNameEnd.equals("png")) {
			mineType = "image/png";
		} else if (displayNameEnd.equals("gif")) {
			mineType = "image/gif";
		} else if (displayNameEnd.equals("bmp")) {
			mineType = "image/bmp";
		} else if (displayNameEnd.equals("mp4")) {
			mineType = "video/mp4";
		} else if (displayNameEnd.equals("3gp")) {
			mineType = "video/3gp";
		}
		return mineType;
	}

	/**
	 * Returns the name of the file's immediate folder: for "/sdcard/DCIM/a.jpg" the first cut
	 * gives "/sdcard/DCIM", the second starts at index 8 and yields "DCIM"; a path with no
	 * separator makes substring throw.
	 */
	private static String getBucketDisplay(String path) {
		int folder = path.lastIndexOf(File.separator);
		String folder_path = path.substring(0, folder);
		int folder_name = folder_path.lastIndexOf(File.separator) + 1;
		return folder_path.substring(folder_name);
	}

	/**
	 * Inserts a new image row without checking for an existing one; the file must be readable by
	 * BitmapHelper.getImageSize or nothing is inserted. Returns the new row's URI, or null on any
	 * failure.
	 */
	public static Uri add(Context context, String path) {
		Uri newItem = null;
		BitmapHelper.Size size = BitmapHelper.getImageSize(path);
		if (size == null) {
			return newItem;
		}
		try {
			File file = new File(path);
			// 得到显示文件的地址
			int pos = path.lastIndexOf(File.separator) + 1;
			String display_name = path.substring(pos);
			// 得到文件的mime
			String mime_type = getFileMIME(display_name);

			int dot = display_name.lastIndexOf(".");
			// A file name with no dot gives -1 here and substring throws, which the catch turns
			// into a null result.
			String title = display_name.substring(0, dot);

			long nowTime = System.currentTimeMillis();
			// The bucket id is the hash of the lower-cased folder path.
			String bucket_id = String
					.valueOf(file.getParent().toLowerCase().hashCode());

			String bucket_display_name = getBucketDisplay(path);

			ContentValues values = new ContentValues();
			values.put(Media.DATA, path);
			values.put(Media.SIZE, file.length());
			values.put(Media.DISPLAY_NAME, display_name);
			values.put(Media.MIME_TYPE, mime_type);
			values.put(Media.TITLE, title);
			values.put(Media.DATE_ADDED, nowTime);
			values.put(Media.DATE_MODIFIED, file.lastModified());
			values.put(Media.DATE_TAKEN, file.lastModified());
			values.put(ImageColumns.ORIENTATION, 0);
			values.put(Media.BUCKET_ID, bucket_id);
			values.put(Media.BUCKET_DISPLAY_NAME, bucket_display_name);
			ContentResolver resolver = context.getContentResolver();
			newItem = resolver.insert(Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newItem;
	}

	/**
	 * Same find-then-update-or-insert flow as replace, but against the video table, with no
	 * image-size check and no orientation.
	 */
	public static boolean replaceVideo(Context context, String path) {
		boolean success = false;

		if (path == null) {
			return success;
		}
		try {
			File file = new File(path);
			// 得到显示文件的地址
			int pos = path.lastIndexOf(File.separator) + 1;
			String display_name = path.substring(pos);
			// 得到文件的mime
			String mime_type = getFileMIME(display_name);

			int dot = display_name.lastIndexOf(".");
			String title = display_name.substring(0, dot);

			long nowTime = System.currentTimeMillis();
			// Hashes the whole lowercased path, not the parent folder as add and replace do, so a
			// video gets its own bucket id rather than its folder's.
			String bucket_id = String
					.valueOf(path.toLowerCase().hashCode());

			String bucket_display_name = getBucketDisplay(path);

			ContentValues values = new ContentValues();
			values.put(Media.DATA, path);
			values.put(Media.SIZE, file.length());
			values.put(Media.DISPLAY_NAME, display_name);
			values.put(Media.MIME_TYPE, mime_type);
			values.put(Media.TITLE, title);
			values.put(Media.DATE_ADDED, nowTime);
			values.put(Media.DATE_MODIFIED, file.lastModified());
			values.put(Media.DATE_TAKEN, file.lastModified());
			values.put(Media.BUCKET_ID, bucket_id);
			values.put(Media.BUCKET_DISPLAY_NAME, bucket_display_name);
			// Stays -1 when no row has this path, which selects the insert branch below.
			int item_id = -1;

			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(Video.Media.EXTERNAL_CONTENT_URI,
					new String[] { Media._ID }, Media.DATA + "=?",
					new String[] { path }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					item_id = cursor.getInt(0);
				}
				cursor.close();
			}

			// Any found _id means update; success needs at least one changed row.
			if (item_id > -1) {
				if (resolver.update(Video.Media.EXTERNAL_CONTENT_URI, values,
						"_id=?", new String[] { String.valueOf(item_id) }) > 0) {
					success = true;
				}
			} else {
				// Overwrites the DATE_ADDED already put above with a fresh timestamp for the new
				// row.
				values.put(Media.DATE_ADDED, System.currentTimeMillis());
				if (resolver.insert(Video.Media.EXTERNAL_CONTENT_URI, values) != null) {
					success = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Removes the row whose DATA equals the path from either the video or the image table; null
	 * context, null path or a null resolver do nothing.
	 */
	public static void delete(Context context, String path) {
		if (path == null || context == null) {
			return;
		}
		ContentResolver resolver = context.getContentResolver();

		if(resolver == null){
			return;
		}
		
		try {
			String where = Media.DATA + " = ?";
			String[] selection_args = { path };

			// The test matches "mp4" or "3gp" anywhere in the path, including folder names, so
			// "/x/mp4s/a.jpg" is deleted from the video table.
			if (path.contains("mp4") || path.contains("3gp")) {
				resolver.delete(Video.Media.EXTERNAL_CONTENT_URI, where,
						selection_args);
			} else {
				resolver.delete(Media.EXTERNAL_CONTENT_URI, where,
						selection_args);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Image counterpart of replaceVideo: updates the row whose DATA equals the path, or inserts
	 * one; returns false if the image size can't be read or an error is thrown.
	 */
	public static boolean replace(Context context, String path) {
		boolean success = false;
		Size s = BitmapHelper.getImageSize(path);
		if (s == null) {
			return success;
		}
		try {
			File file = new File(path);
			// 得到显示文件的地址
			int pos = path.lastIndexOf(File.separator) + 1;
			String display_name = path.substring(pos);
			// 得到文件的mime
			String mime_type = getFileMIME(display_name);

			int dot = display_name.lastIndexOf(".");
			String title = display_name.substring(0, dot);

			String bucket_id = String
					.valueOf(file.getParent().toLowerCase().hashCode());

			String bucket_display_name = getBucketDisplay(path);
			int item_id = -1;

			// DATE_ADDED is left out here so an update keeps the row's original value; only the
			// insert branch adds it.
			ContentValues values = new ContentValues();
			values.put(Media.DATA, path);
			values.put(Media.SIZE, file.length());
			values.put(Media.DISPLAY_NAME, display_name);
			values.put(Media.MIME_TYPE, mime_type);
			values.put(Media.TITLE, title);
			values.put(Media.DATE_MODIFIED, file.lastModified());
			values.put(Media.DATE_TAKEN, file.lastModified());
			values.put(ImageColumns.ORIENTATION, 0);
			values.put(Media.BUCKET_ID, bucket_id);
			values.put(Media.BUCKET_DISPLAY_NAME, bucket_display_name);

			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(Media.EXTERNAL_CONTENT_URI,
					new String[] { Media._ID }, Media.DATA + "=?",
					new String[] { path }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					item_id = cursor.getInt(0);
				}
				cursor.close();
			}

			if (item_id > -1) {
				if (resolver.update(Media.EXTERNAL_CONTENT_URI, values,
						"_id=?", new String[] { String.valueOf(item_id) }) > 0) {
					success = true;
				}
			} else {
				values.put(Media.DATE_ADDED, System.currentTimeMillis());
				if (resolver.insert(Media.EXTERNAL_CONTENT_URI, values) != null) {
					success = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Returns the _id of the image row with this path, or 0 when none matches or the query fails,
	 * including a null cursor.
	 */
	public static int getImageID(Context context, String image_path) {
		int image_id = 0;
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			String[] columns = new String[] { Media.DATA, Media._ID,
					Media.SIZE };
			cursor = resolver.query(Media.EXTERNAL_CONTENT_URI, columns,
					Media.DATA + "=?", new String[] { image_path }, null);

			if (cursor.moveToFirst()) {
				int _idColumn = cursor.getColumnIndex(Media._ID);
				image_id = cursor.getInt(_idColumn);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor);
		}
		return image_id;
	}

	/**
	 * Returns the DATA path of the first thumbnail row for the image id, or null if the image has
	 * no thumbnail yet.
	 */
	public static String getThumbPath(Context context, int image_id) {
		String path = null;
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			String[] projection = { Thumbnails._ID, Thumbnails.DATA,
					Thumbnails.IMAGE_ID };
			cursor = resolver.query(Thumbnails.EXTERNAL_CONTENT_URI,
					projection, Thumbnails.IMAGE_ID + "=?",
					new String[] { image_id + "" }, null);
			if (cursor.moveToFirst()) {
				int _dataColumn = cursor.getColumnIndex(Thumbnails.DATA);
				path = cursor.getString(_dataColumn);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor);
		}
		return path;
	}

	/**
	 * When the path is unknown, getImageID yields 0 and the thumbnail lookup then searches for
	 * image id 0.
	 */
	public static String getThumbPath(Context context, String image_path) {
		int image_id = getImageID(context, image_path);
		return getThumbPath(context, image_id);
	}

	/**
	 * Result holder for getThumbnail, which fills image_id, thumb_path, thumb_width and
	 * thumb_height; image_path is not set there.
	 */
	public static class Thumbnail {
		public int image_id;
		public String image_path;
		public int thumb_height;
		public String thumb_path;
		public int thumb_width;
	}

	/**
	 * Two queries: path to image _id, then _id to thumbnail row with its size. Returns null when
	 * either step finds nothing or throws.
	 */
	public static Thumbnail getThumbnail(Context context, String image_path) {
		Thumbnail thumb = null;
		ContentResolver resolver = context.getContentResolver();
		int image_id = 0;
		Cursor cursor = null;
		try {
			String[] columns = new String[] { Media.DATA, Media._ID,
					Media.SIZE };
			cursor = resolver.query(Media.EXTERNAL_CONTENT_URI, columns,
					Media.DATA + "=?", new String[] { image_path }, null);

			if (cursor != null && cursor.moveToFirst()) {
				int _idColumn = cursor.getColumnIndex(Media._ID);
				image_id = cursor.getInt(_idColumn);
			}
			close(cursor);

			// 0 means no image row was found, so the thumbnail query is skipped.
			if (image_id == 0) {
				return thumb;
			}

			String[] projection = { Thumbnails._ID, Thumbnails.DATA,
					Thumbnails.IMAGE_ID, Thumbnails.WIDTH, Thumbnails.HEIGHT };

			cursor = resolver.query(Thumbnails.EXTERNAL_CONTENT_URI,
					projection, Thumbnails.IMAGE_ID + "=?",
					new String[] { image_id + "" }, null);
			if (cursor != null && cursor.moveToFirst()) {
				int _dataColumn = cursor.getColumnIndex(Thumbnails.DATA);
				int _widthColumn = cursor.getColumnIndex(Thumbnails.WIDTH);
				int _heightColumn = cursor.getColumnIndex(Thumbnails.HEIGHT);

				thumb = new Thumbnail();
				thumb.image_id = image_id;
				thumb.thumb_path = cursor.getString(_dataColumn);
				// Width and height are read as long and narrowed to int.
				thumb.thumb_width = (int) cursor.getLong(_widthColumn);
				thumb.thumb_height = (int) cursor.getLong(_heightColumn);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(cursor);
		}
		return thumb;
	}

	/**
	 * Passing null MIME types lets the scanner infer the type from the extension; the completion
	 * callback ignores its result.
	 */
	public static void notifyScanByFilePath(Context context, String path) {
		try {
			MediaScannerConnection.scanFile(context, new String[] { path },
					null, new OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path, Uri uri) {
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans only the direct entries of the media folder whose names contain type as a substring;
	 * subfolders are not walked.
	 */
	public static void notifyScanByType(Context context, final String type) {
		File mediaFile = new File(MediaFile.getMediaPath());
		String[] paths = mediaFile.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String path) {
				return path.contains(type);
			}
		});
		if (paths != null) {
			int size = paths.length;
			for (int i = 0; i < size; i++) {
				// Rewrites each bare name in place to a full path, because scanFile needs full
				// paths.
				paths[i] = mediaFile.getPath() + File.separator + paths[i];
			}
			MediaScannerConnection.scanFile(context, paths, null,
					new OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
						}
					});
		}
	}
	
	/**
	 * Scans every direct entry of dir, including subfolder names, without descending; a missing or
	 * unreadable dir lists null and nothing is scanned.
	 */
	public static void notifyScanByFileDir(Context context, String dir){
		File mediaFile = new File(dir);
		String[] paths = mediaFile.list();
		if (paths != null) {
			int size = paths.length;
			for (int i = 0; i < size; i++) {
				paths[i] = mediaFile.getPath() + File.separator + paths[i];
			}
			MediaScannerConnection.scanFile(context, paths, null,
					new OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
						}
					});
		}
	}
}
