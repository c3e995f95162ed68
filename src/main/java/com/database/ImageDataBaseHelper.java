/*
 * Reads and writes image records and effect favorites on top of the base schema. Image queries map
 * rows into GifContent objects, falling back to the media root directory plus the name when a row
 * has no path, and image writes set the shared dbchanged flag. Favorites are stored as rows keyed
 * by effect id and turned back into EffectInfo objects through EffectManager, so rows whose id no
 * longer resolves are skipped. Favorite methods are synchronized on the helper; image methods are
 * not.
 */
package com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;

import app.effect.EffectInfo;
import app.effect.EffectManager;
import app.util.BitmapHelper;
import app.util.Logger;
import app.util.MediaStorage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImageDataBaseHelper extends AbstractDataBase {

	/**
	 * Stops the row loop in queryImagesRange when true; each call to that method resets it to
	 * false first.
	 */
	private boolean cancelled = false;	
	/**
	 * Notified by deleteAll with a count of 1 after its deletes succeed.
	 */
	private OnClearListener listener;
	
	public ImageDataBaseHelper(Context context) {
		super(context);
	}

	public interface OnClearListener {
		
		public void onClear(int clearCount);
		
	}
	/**
	 * Clears only the image table; errors are logged, and dbchanged is set even when the delete
	 * failed.
	 */
	public void deleteAllImages() {

		try {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(TABLE_NAME, null, null);
		} catch (Exception e) {
			Logger.info( "DataBaseHelper",
					"deleteAll-->" + e);
		}
		dbchanged = true;
	}
	
	/**
	 * Filter packages are cleared through FilterDbManager with the argument 1 rather than by a
	 * direct delete. A failure at any step skips the remaining deletes and the listener call, but
	 * dbchanged is still set.
	 */
	public void deleteAll() {
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(TABLE_NAME, null, null);
			db.delete("table_favorite", null, null);
			db.delete("filedownlog", null, null);
			FilterDbManager.getInstance().deleteFilterPackagesExcept(1);
			db.delete("detailfilter", null, null);
			db.delete("tips", null, null);
			if(listener != null) {
				listener.onClear(1);
			}
		} catch (Exception e) {
			Logger.info("DataBaseHelper", "deleteAll-->" + e);
		}
		dbchanged = true;
	}
	
	public void setOnClearListener(OnClearListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Effect ids are collected first and the cursor is closed before deleting, so rows are not
	 * removed while the cursor walks them. Only effects whose id lies strictly between 4296 and
	 * 8192 are deleted: 4300 goes, 4296 and 8192 stay, and rows EffectManager cannot resolve are
	 * kept.
	 */
	public synchronized void deleteCustomFavorites() {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("table_favorite");
		List<EffectInfo> favoriteEffects = new ArrayList<EffectInfo>();
		Cursor cur = qb.query(db, null, null, null, null, null, null);
		if(cur.moveToFirst()) {
			do {
				EffectInfo info = EffectManager.getEffectById(cur.getInt(cur.getColumnIndex("fav_tab_id")));
				if(info != null && info.getId() >4096 + 200 && info.getId() < 8192) {
					favoriteEffects.add(info);
				}
			} while(cur.moveToNext());
		}
		cur.close();
		for(EffectInfo info : favoriteEffects) {
			deleteFavoriteById(info.getId());
		}
	}
	
	/**
	 * Each resolved effect is marked enabled whatever the stored favorite flag says; no sort order
	 * is given, so the list follows SQLite's row order.
	 */
	public synchronized List<EffectInfo> getFavorites() {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("table_favorite");
		List<EffectInfo> favoriteEffects = new ArrayList<EffectInfo>();
		Cursor cur = qb.query(db, null, null, null, null, null, null);
		if(cur.moveToFirst()) {
			do {
				EffectInfo info = EffectManager.getEffectById(cur.getInt(cur.getColumnIndex("fav_tab_id")));
				if(info != null) {
					info.setEnabled(true);
					favoriteEffects.add(info);
				}
			} while(cur.moveToNext());
		}
		cur.close();
		return favoriteEffects;
	}
	
	/**
	 * Returns the new row id, or -1 for a null item or a failed insert. Thumbnails are stored as
	 * 80x80 JPEG at quality 50; one of any other size goes through BitmapHelper.centerCropScaled,
	 * and that result is recycled after compression. If compression throws, the row is still
	 * inserted without thumbnail data.
	 */
	public long insertImage(GifContent item) {
		if (item == null) {
			return -1;
		}
		
		ContentValues cv = new ContentValues();
		cv.put(KEY_PATH, item.path);
		cv.put(KEY_NAME, item.name);
		cv.put(KEY_TIME, item.time);
		cv.put(KEY_LOCALE, item.locale);
		cv.put(KEY_ROTATE, item.rotate);
		cv.put(KEY_ADDITIONAL, item.additional);
		if (item.thumb != null && !item.thumb.isRecycled()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				if (item.thumb.getWidth() == 80 && item.thumb.getHeight() == 80) {
					item.thumb.compress(Bitmap.CompressFormat.JPEG, 50, baos);
				} else {
					Bitmap bitmap = BitmapHelper.centerCropScaled(item.thumb, 80, 80);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
					bitmap.recycle();
				}
				cv.put(KEY_THUMB_DATA, baos.toByteArray());
				baos.close();
			} catch (Exception ignore) {}
		}
		return insertRow(cv);
	}

	/**
	 * Maps effect fields onto the favorite columns as written here, e.g. the sort order goes into
	 * fav_tab_icon_id. With select true the favorite flag is stored as true; otherwise it copies
	 * isEnabled().
	 */
	private ContentValues favoriteValues(EffectInfo item, boolean select) {
	    ContentValues cv = new ContentValues();
	    cv.put("fav_tab_id", item.getId());
	    cv.put("fav_tab_name_id", item.getNameResId());
	    cv.put("fav_tab_icon_id", item.getSortOrder());
	    cv.put("fav_tab_name", item.getDescription());
	    cv.put("fav_tab_file_name", item.getThumbnailFile());
	    cv.put("fav_tab_chinese_name", item.getName());
	    cv.put("fav_tab_belong_type", item.getCategory());
	    boolean fav = select ?  true : item.isEnabled();
	    cv.put("fav_tab_is_favorite", fav);
	    return cv;
	}
	
	/**
	 * Replaces any row for this effect id by a delete and then an insert, so calling it twice
	 * leaves one row; enable true forces the favorite flag on.
	 */
	public synchronized void saveFavorite(EffectInfo info, boolean enable) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.query("table_favorite", null, "fav_tab_id=" + info.getId(), null, null, null, null);
		ContentValues cv = favoriteValues(info,enable);
		if(c.moveToFirst()) {
			db.delete("table_favorite", "fav_tab_id=" + info.getId(), null);
		}
		db.insert("table_favorite", null, cv);
		c.close();
	}
	
	/**
	 * Rewrites the whole favorite table from the list, in list order, with every row flagged as
	 * favorite; an empty list leaves the table empty.
	 */
	public synchronized void saveFavorites(List<EffectInfo> list) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("table_favorite", null, null);
		for(int i = 0; i < list.size(); ++i) {
			ContentValues cv = favoriteValues(list.get(i),true);
			db.insert("table_favorite", null, cv);
		}
	}
	
	
	
	/**
	 * dbchanged is raised only when insert returns a row id; db.insert itself returns -1 on a
	 * constraint error, so that failure does not reach the catch.
	 */
	protected long insertRow(ContentValues cvs) {
		long result = -1;
		try {
			SQLiteDatabase db = getWritableDatabase();
			result = db.insert(TABLE_NAME, null, cvs);
		} catch (Exception e) {
			Logger.info( "DataBaseHelper",
					"insert row-->" + result);
		}
		if (result >= 0) {
			dbchanged = true;
		}
		return result;
	}

	/**
	 * A null path counts as nothing to delete and reports true. The path is bound as an argument.
	 * Any completed delete returns true, even when no row matched; only an exception gives false.
	 */
	public boolean deleteImageByPath(String path) {
		if (path == null) {
			return true;
		}
		long result = -1;
		try {
			SQLiteDatabase db = getWritableDatabase();
			result = db.delete(TABLE_NAME, KEY_PATH + "=?", new String[] { path });
		} catch (Exception e) {
			Logger.info( "DataBaseHelper", "delete-->" + path);
		}
		dbchanged = true;
		return result >= 0 ? true : false;
	}

	/**
	 * Builds one WHERE clause of row ids, e.g. items with ids 3 and 7 give "_id=3 or _id=7". Null
	 * entries are skipped, and a null, empty or all-null list returns 0 without touching the
	 * database. Otherwise returns the deleted row count, or -1 if the delete threw.
	 */
	public long deleteImages(List<GifContent> list) {
		if (list != null && list.size() > 0) {
			StringBuilder ids = new StringBuilder();
			for (int i = 0; i < list.size(); i++) {
				GifContent g = list.get(i);
				if (g == null) {
					continue;
				}
				if (ids.length() != 0) {
					ids.append(" or ");
				}
				ids.append(KEY_ROWID);
				ids.append("=");
				ids.append(g.id);
			}
			if (ids.length() == 0) {
				return 0;
			}
			long result = -1;
			String where = ids.toString();
			try {
				SQLiteDatabase db = getWritableDatabase();
				result = db.delete(TABLE_NAME, where, null);
			} catch (Exception e) {}
			dbchanged = true;
			return result;
		} else {
			return 0;
		}
	}

	protected static void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			try {
				cursor.close();
			} catch (Exception ignored) {}
		}
	}
	
	/**
	 * Integer.MAX_VALUE makes queryImagesRange add no LIMIT clause, so all rows are read.
	 */
	public int queryAllImages(List<GifContent> list, int sort) {
		return queryImagesRange(list, 0, Integer.MAX_VALUE, sort);
	}
	
	/**
	 * Appends to the list rather than replacing its contents, and returns the cursor's row count,
	 * or -1 if the query failed; when cancelled, the list gains fewer items than that count.
	 */
	public int queryImagesRange(List<GifContent> list, int offset, int limit, int sort) {
		if (list == null) {
			return 0;
		}
		cancelled = false;
		String tmpdir = MediaStorage.getRootDir();
		Cursor cursor = null;
		int count = -1;
		String[] columns = new String[] { AbstractDataBase.KEY_ROWID, AbstractDataBase.KEY_PATH,
				AbstractDataBase.KEY_NAME, AbstractDataBase.KEY_TIME, AbstractDataBase.KEY_LOCALE,
				AbstractDataBase.KEY_ROTATE };
		String sortOrder = null;
		String limitOrder = null;
		// SQLite reads "offset, limit" as skip then take: offset 20 and limit 10 give "20, 10",
		// rows 21 to 30 in the chosen order. Locale.US keeps the digits ASCII.
		if (limit != Integer.MAX_VALUE) {
			limitOrder = String.format(Locale.US, "%d, %d", offset, limit);
		}
		try {
			SQLiteDatabase db = getReadableDatabase();
			// 1 sorts by time ascending, 2 by time descending
			if (sort == 1) {
				sortOrder = AbstractDataBase.KEY_TIME + " asc";
			} else if (sort == 2) {
				sortOrder = AbstractDataBase.KEY_TIME + " desc";
			}
			// Any sort value other than 1 or 2 leaves sortOrder null, so rows come back in
			// SQLite's default order.
			cursor = db.query(AbstractDataBase.TABLE_NAME, columns, null, null, null, null, sortOrder, limitOrder);
			count = cursor.getCount();
			GifContent g;
			int columnIndexId = cursor.getColumnIndex(AbstractDataBase.KEY_ROWID);
			int columnIndexPath = cursor.getColumnIndex(AbstractDataBase.KEY_PATH);
			int columnIndexName = cursor.getColumnIndex(AbstractDataBase.KEY_NAME);
			int columnIndexTime = cursor.getColumnIndex(AbstractDataBase.KEY_TIME);
			int columnIndexLocal = cursor.getColumnIndex(AbstractDataBase.KEY_LOCALE);
			int columnIndexRotate = cursor.getColumnIndex(AbstractDataBase.KEY_ROTATE);
			cursor.moveToFirst();
			for (int i = 0; i < count && !cancelled; i++) {
				g = new GifContent();
				g.id = cursor.getInt(columnIndexId);
				g.path = cursor.getString(columnIndexPath);
				g.name = cursor.getString(columnIndexName);
				g.time = cursor.getLong(columnIndexTime);
				g.locale = cursor.getString(columnIndexLocal);
				g.rotate = cursor.getInt(columnIndexRotate);
				
				// Rows without a stored path get the media root directory joined to the name, with
				// no separator added here.
				if(g.path == null){
					g.path = tmpdir + g.name;
				}
				list.add(g);
				
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Logger.info( "DataBaseHelper", "query all-->" + e);
		}
		closeCursor(cursor);
		return count;
	}

	/**
	 * The subquery picks the highest _id, which with autoincrement is the most recently inserted
	 * row. Returns null when the table is empty or the query fails.
	 */
	public GifContent getLatestImage() {

		String tmpdir = MediaStorage.getRootDir();
		Cursor cursor = null;
		int count = -1;
		String[] columns = new String[] { AbstractDataBase.KEY_ROWID, AbstractDataBase.KEY_PATH,
				AbstractDataBase.KEY_NAME, AbstractDataBase.KEY_TIME, AbstractDataBase.KEY_LOCALE,
				AbstractDataBase.KEY_ROTATE };
		GifContent g = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String condition = AbstractDataBase.KEY_ROWID + "=(select max(" + AbstractDataBase.KEY_ROWID + ") from "
					+ AbstractDataBase.TABLE_NAME + ")";
			cursor = db.query(AbstractDataBase.TABLE_NAME, columns, condition, null, null, null, null, null);
			count = cursor.getCount();
			if (count > 0) {
				int columnIndexId = cursor.getColumnIndex(AbstractDataBase.KEY_ROWID);
				int columnIndexPath = cursor.getColumnIndex(AbstractDataBase.KEY_PATH);
				int columnIndexName = cursor.getColumnIndex(AbstractDataBase.KEY_NAME);
				int columnIndexTime = cursor.getColumnIndex(AbstractDataBase.KEY_TIME);
				int columnIndexLocal = cursor.getColumnIndex(AbstractDataBase.KEY_LOCALE);
				int columnIndexRotate = cursor.getColumnIndex(AbstractDataBase.KEY_ROTATE);
				cursor.moveToFirst();
				g = new GifContent();
				g.id = cursor.getInt(columnIndexId);
				g.path = cursor.getString(columnIndexPath);
				g.name = cursor.getString(columnIndexName);
				g.time = cursor.getLong(columnIndexTime);
				g.locale = cursor.getString(columnIndexLocal);
				g.rotate = cursor.getInt(columnIndexRotate);
				
				if(g.path == null){
					g.path = tmpdir + g.name;
				}
			}

		} catch (Exception e) {
			Logger.info( "DataBaseHelper", "query index-->" + e);
		}
		closeCursor(cursor);
		return g;
	}
	
	/**
	 * Removes every favorite row with this effect id.
	 */
	public synchronized void deleteFavoriteById(int id) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("table_favorite", "fav_tab_id="+Integer.toString(id), null);
	}
	
	/**
	 * Runs from the base constructor's database open, before this class's fields are initialized,
	 * so it must not rely on listener or cancelled. It only logs, so no default favorites are
	 * inserted.
	 */
	@Override
	protected synchronized void initDefaultFavoriteItem(SQLiteDatabase db) {
		Logger.debug("DataBaseHelper", "init default favorite effect!!!!");
	}
	
	
}
