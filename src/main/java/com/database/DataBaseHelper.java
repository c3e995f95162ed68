/*
 * Stores captured-image records in table_image and favourite effects in table_favorite, on top of
 * the AbstractDataBase helper. Image rows are written with an optional 80 by 80 JPEG thumbnail and
 * read back page by page in time order. The query loop can be cut short from another caller
 * through the shared stop flag. Every method that writes image rows sets the inherited dbchanged
 * flag. Favourite rows are keyed by the effect id, and reads turn each id back into an EffectItem
 * through EffectHelper.
 */
package com.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;

import com.evrilia.EffectHelper;
import com.evrilia.EffectItem;
import com.utils.BitmapHelper;
import com.utils.Log;
import com.utils.MediaFile;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DataBaseHelper extends AbstractDataBase {
	/**
	 * Values for the order argument of query. Any other value leaves the rows unordered.
	 */
	public static final int KOrderByTimeUp = 1; // time按升序排列
	public static final int KOrderByTimeDown = 2; // time按降序排列

	/**
	 * Action code passed to UpdateListener.notify after deleteAll has cleared every table.
	 */
	public static final int DATABASE_DELETE_ALL = 1;

	/** 查询的缩略图属性 */
	protected final static int thumb_width = 80;
	protected final static int thumb_height = 80;
	/**
	 * JPEG quality on Bitmap.compress's 0 to 100 scale, used for every stored thumbnail.
	 */
	protected final static int thumb_quality = 50;

	private final static String TAG = "DataBaseHelper";

	/**
	 * Only one listener is held; each setUpdateListener call replaces the previous one.
	 */
	private UpdateListener mListener;
	/**
	 * Read by the query loop on every row. query resets it to false on entry, so stopQuery only
	 * has an effect while a query is running.
	 */
	private boolean stop = false;

	public DataBaseHelper(Context context) {
		super(context);
	}

	/**
	 * 
	 * @ClassName: UpdateListener
	 * @Description:更新数据库内容监听器
	 */
	public interface UpdateListener {
		void notify(int action);
	}

	/**
	 * 
	 * @Title: setUpdateListener
	 * @Description: 设置更新监听器
	 * @param listener
	 * @return void
	 */
	public void setUpdateListener(UpdateListener listener) {
		mListener = listener;
	}

	/**
	 * The empty body means a downgrade request makes no schema change.
	 */
	@Override
	@SuppressLint("Override")
	public void onDowngrade(SQLiteDatabase Db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns the new row id, or -1 if content is null or the insert fails. A thumbnail that fails
	 * to compress is left out, and the row is still inserted without thumbdata.
	 */
	public long insert(DBContent content) {
		if (content == null)
			return -1;
		ContentValues values = new ContentValues();
		values.put("path", content.path);
		values.put("name", content.name);
		values.put("time", content.time);
		values.put("locale", content.locale);
		values.put("rotate", content.orietation);
		values.put("additional", content.additional);
		if (content.thumb != null && !content.thumb.isRecycled()) {
			Bitmap bitmap = null;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try {
				// A thumbnail that is already exactly 80 by 80 is compressed as is, with no
				// temporary copy.
				if (content.thumb.getWidth() == thumb_width
						&& content.thumb.getHeight() == thumb_height) {
					content.thumb.compress(Bitmap.CompressFormat.JPEG, thumb_quality,
							os);
				} else {
					// Any other size goes through BitmapHelper.resizeCrop with the 80 by 80
					// target. Only that temporary bitmap is recycled; the caller's content.thumb
					// stays usable.
					bitmap = BitmapHelper.resizeCrop(content.thumb, thumb_width,
							thumb_height);
					bitmap.compress(Bitmap.CompressFormat.JPEG, thumb_quality, os);
					bitmap.recycle();
				}
				values.put("thumbdata", os.toByteArray());
				os.close();
			} catch (Exception e) {
			}
		}
		return insert(values);
	}

	/**
	 * Same thumbnail handling as insert(DBContent), but the additional column is never set.
	 */
	public long insert(String path, String name, long time, String locale,
			int orientation, Bitmap thumb) {
		ContentValues values = new ContentValues();
		values.put("path", path);
		values.put("name", name);
		values.put("time", time);
		values.put("locale", locale);
		values.put("rotate", orientation);
		if (thumb != null && !thumb.isRecycled()) {
			Bitmap bitmap = null;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try {
				if (thumb.getWidth() == thumb_width
						&& thumb.getHeight() == thumb_height) {
					thumb.compress(Bitmap.CompressFormat.JPEG, thumb_quality, os);
				} else {
					bitmap = BitmapHelper.resizeCrop(thumb, thumb_width,
							thumb_height);
					bitmap.compress(Bitmap.CompressFormat.JPEG, thumb_quality, os);
					bitmap.recycle();
				}
				values.put("thumbdata", os.toByteArray());
				os.close();
			} catch (Exception e) {
			}
		}
		return insert(values);
	}

	/**
	 * Shared by both public inserts. On an exception, row stays -1 and only a log line is written,
	 * so dbchanged is set only when SQLite returned a real row id.
	 */
	protected long insert(ContentValues values) {
		long row = -1;
		try {
			SQLiteDatabase db = getWritableDatabase();
			row = db.insert("table_image", null, values);
		} catch (Exception e) {
			Log.i(TAG, "insert row-->" + row);
		}
		if (row >= 0) {
			dbchanged = true;
		}
		return row;
	}

	/**
	 * 
	 * @Title: deleteAll
	 * @Description: 删除所以数据
	 * @return void
	 */
	public void deleteAll() {
		// Clears the image, favourite, download-log, detailfilter and tips tables. The call to
		// DataBaseManager sits between these deletes, so an exception there skips the later
		// deletes and the listener.
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.delete("table_image", null, null);
			db.delete("table_favorite", null, null);
			db.delete("filedownlog", null, null);
			DataBaseManager.getInstance().deleteAllfilterPackageExcept(1);
			db.delete("detailfilter", null, null);
			db.delete("tips", null, null);
			// The listener is reached only when every delete above finished without throwing.
			// dbchanged is set afterwards in every case.
			if (mListener != null) {
				mListener.notify(DATABASE_DELETE_ALL);
			}
		} catch (Exception e) {
			Log.i(TAG, "deleteAll-->" + e);
		}
		dbchanged = true;
	}

	/**
	 * 
	 * @Title: deleteThumbnail
	 * @Description: 只删除图片缓存
	 * @return void
	 */
	public void deleteThumbnail() {
		// Removes whole rows from table_image, not only their thumbdata, and leaves all other
		// tables untouched.
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.delete("table_image", null, null);
		} catch (Exception e) {
			Log.i(TAG, "deleteAll-->" + e);
		}
		dbchanged = true;
	}

	public boolean delete(int id) {
		// Returns true only when at least one row matched. dbchanged is set even when nothing was
		// deleted or the delete failed.
		String selections = "_id" + "=" + id;
		long row = -1;
		try {
			SQLiteDatabase db = getWritableDatabase();
			row = db.delete("table_image", selections, null);
		} catch (Exception e) {
			Log.i(TAG, "delete id-->" + id);
		}
		dbchanged = true;
		return row > 0;
	}

	public boolean delete(String path) {
		if (path != null) {
			// The path is passed as a bound argument rather than joined into the clause.
			String selections = "path" + "=?";
			long row = -1;
			try {
				SQLiteDatabase db = getWritableDatabase();
				row = db.delete("table_image", selections,
						new String[] { path });
			} catch (Exception e) {
				Log.i(TAG, "delete-->" + path);
			}
			dbchanged = true;
			// The result is true whenever the delete ran, including when no row matched. It is
			// false only after an exception.
			return row >= 0;
		}
		// A null path counts as success without opening the database.
		return true;
	}

	public boolean delete(DBContent content) {
		if (content != null) {
			// Removes the row with the content's id through delete(int).
			return delete(content.id);
		}
		return true;
	}

	/**
	 * Builds one OR clause over the ids of the non-null entries and deletes them in a single call.
	 * Returns the number of rows removed, 0 for an empty input, or -1 on failure.
	 */
	public long delete(List<DBContent> contents) {
		if (contents != null && contents.size() > 0) {
			String selections = null;
			StringBuilder stringBuffer = new StringBuilder();
			for (int i = 0; i < contents.size(); i++) {
				DBContent content = contents.get(i);
				if (content != null) {
					if (stringBuffer.length() != 0) {
						stringBuffer.append(" or ");
					}
					stringBuffer.append("_id");
					stringBuffer.append("=");
					stringBuffer.append(content.id);
				}
			}
			// If every entry was null, no clause exists, so the method returns 0 before touching
			// the database.
			if (stringBuffer.length() == 0) {
				return 0;
			}
			selections = stringBuffer.toString();
			long row = -1;
			try {
				SQLiteDatabase db = getWritableDatabase();
				row = db.delete("table_image", selections, null);
			} catch (Exception e) {
			}
			dbchanged = true;
			return row;
		}
		return 0;
	}

	/**
	 * For ids {3, 7}, the clause becomes "_id=3 or _id=7". A null or empty array returns 0 without
	 * opening the database.
	 */
	public long delete(int[] ids) {
		if (ids != null && ids.length != 0) {
			String selections = null;
			StringBuilder stringBuffer = new StringBuilder();
			for (int i = 0; i < ids.length; i++) {
				if (stringBuffer.length() != 0) {
					stringBuffer.append(" or ");
				}
				stringBuffer.append("_id");
				stringBuffer.append("=");
				stringBuffer.append(ids[i]);
			}
			selections = stringBuffer.toString();
			long row = -1;
			try {
				SQLiteDatabase db = getWritableDatabase();
				row = db.delete("table_image", selections, null);
			} catch (Exception e) {
				Log.i(TAG, "delete ids-->" + ids.toString());
			}
			dbchanged = true;
			return row;
		}
		return 0;
	}

	public long deleteByIds(Collection<Integer> ids) {
		if (ids != null && ids.size() != 0) {
			String selections = null;
			Iterator<Integer> it = ids.iterator();
			StringBuilder stringBuffer = new StringBuilder();
			// The iterator advances once per counted element, which produces the same OR clause as
			// delete(int[]). For example, {5, 9} becomes "_id=5 or _id=9".
			for (int i = 0; i < ids.size(); i++) {
				if (stringBuffer.length() != 0) {
					stringBuffer.append(" or ");
				}
				stringBuffer.append("_id");
				stringBuffer.append("=");
				stringBuffer.append(it.next());
			}
			selections = stringBuffer.toString();
			long row = -1;
			try {
				SQLiteDatabase db = getWritableDatabase();
				row = db.delete("table_image", selections, null);
			} catch (Exception e) {
				Log.i(TAG, "delete ids-->" + ids.toString());
			}
			dbchanged = true;
			return row;
		}
		return 0;
	}

	/**
	 * Makes a running query loop stop before its next row. Rows added so far stay in the caller's
	 * list.
	 */
	public void stopQuery() {
		stop = true;
	}

	public boolean isStopQuery() {
		return stop;
	}

	/**
	 * Null-safe: it skips a cursor that is already closed and ignores any error from close.
	 */
	protected static void close(Cursor c) {
		if (c != null && !c.isClosed()) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns 0 if the query throws.
	 */
	public long queryCount() {
		Cursor c = null;
		long count = 0;
		try {
			SQLiteDatabase db = getReadableDatabase();
			StringBuilder sql = new StringBuilder();

			sql.append("select count(*) from ");
			sql.append("table_image");

			c = db.rawQuery(sql.toString(), null);
			c.moveToFirst();
			count = c.getLong(0);
		} catch (Exception e) {
			Log.i(TAG, "queryCount-->" + e);
		}

		close(c);
		return count;
	}

	/**
	 * 
	 * @Title: query(查询所有缓存条目)
	 * @Description:
	 * @param contents
	 *            缓存内容链表
	 * @param order
	 *            时序 1正序2逆序
	 * @return int 查询条目
	 */
	public int query(List<DBContent> contents, int order) {
		// Integer.MAX_VALUE as the count means no LIMIT clause, so every row is read.
		return query(contents, 0, Integer.MAX_VALUE, order);
	}

	/**
	 * 
	 * @Title: query
	 * @Description:
	 * @param contents
	 *            缓存内容链表
	 * @param start
	 *            起始条目
	 * @param number
	 *            请求条目数
	 * @param order
	 *            时序 1正序2逆序
	 * @return int 查询条目
	 */
	public int query(List<DBContent> contents, int start, int number, int order) {
		if (contents == null)
			return 0;

		// Clears a stop request left over from an earlier query.
		stop = false;

		String default_path = com.utils.MediaFile.getMediaPath();

		int count = -1;
		final String[] columns = { "_id", "path",
				"name", "time", "locale",
				"rotate" };

		Cursor c = null;
		String limit = null;
		String orderBy = null;

		// SQLite reads "start, number" as offset then count. For example, start 20 and number 10
		// give "20, 10", which skips 20 rows and returns the next 10.
		if (number != Integer.MAX_VALUE) {
			limit = String.format(Locale.US, "%d, %d", start, number);
		}

		try {
			String selection = null;
			if (order == KOrderByTimeUp)
				orderBy = "time" + " asc";
			else if (order == KOrderByTimeDown)
				orderBy = "time" + " desc";
			SQLiteDatabase db = getReadableDatabase();
			c = db.query("table_image", columns, selection, null, null, null,
					orderBy, limit);
			// The return value is this cursor count, even when stop ends the loop early and fewer
			// rows were added. It stays -1 if the query throws before this point.
			count = c.getCount();
			// 得到列索引值
			int id_i = c.getColumnIndex("_id");
			int path_i = c.getColumnIndex("path");
			int name_i = c.getColumnIndex("name");
			int time_i = c.getColumnIndex("time");
			int locale_i = c.getColumnIndex("locale");
			int rotate_i = c.getColumnIndex("rotate");
			c.moveToFirst();
			for (int i = 0; i < count && !stop; i++) {
				// 填充内容
				DBContent content = new DBContent();
				content.id = c.getInt(id_i);
				content.path = c.getString(path_i);
				content.name = c.getString(name_i);
				content.time = c.getLong(time_i);
				content.locale = c.getString(locale_i);
				content.orietation = c.getInt(rotate_i);
				// A row with no stored path gets MediaFile.getMediaPath() followed by its name.
				if (content.path == null) {
					content.path = default_path + content.name;
				}
				contents.add(content);
				c.moveToNext();
			}

		} catch (Exception e) {
			Log.i(TAG, "query all-->" + e);
		}
		close(c);
		return count;
	}

	/**
	 * Reads the single row with the largest _id. Returns null when the table is empty or the query
	 * fails.
	 */
	public DBContent queryLatest() {
		String default_path = MediaFile.getMediaPath();
		final String[] columns = { "_id", "path",
				"name", "time", "locale",
				"rotate" };
		DBContent content = null;
		Cursor c = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String selection = "_id" + "=(select max("
					+ "_id" + ") from " + "table_image" + ")";
			c = db.query("table_image", columns, selection, null, null,
					null, null, null);
			int count = c.getCount();
			if (count > 0) {
				int id_i = c.getColumnIndex("_id");
				int path_i = c.getColumnIndex("path");
				int name_i = c.getColumnIndex("name");
				int time_i = c.getColumnIndex("time");
				int locale_i = c.getColumnIndex("locale");
				int rotate_i = c.getColumnIndex("rotate");
				c.moveToFirst();
				// 填充内容
				content = new DBContent();
				content.id = c.getInt(id_i);
				content.path = c.getString(path_i);
				content.name = c.getString(name_i);
				content.time = c.getLong(time_i);
				content.locale = c.getString(locale_i);
				content.orietation = c.getInt(rotate_i);
				if (content.path == null) {
					content.path = default_path + content.name;
				}
			}
		} catch (Exception e) {
			Log.i(TAG, "query index-->" + e);
		}
		close(c);
		return content;
	}
	
	@Override
	protected synchronized void initDefaultFavoriteItem(SQLiteDatabase db) {
		Log.d(TAG, "init default favorite effect!!!!");
	}

	/**
	 * Replaces any existing row for this effect id by deleting it and then inserting fresh values.
	 * If no row exists, it just inserts.
	 */
	public synchronized void updateFavoriteItem(EffectItem item,
			boolean isFavorite) {

		SQLiteDatabase datadb = getWritableDatabase();

		Cursor cs = datadb.query("table_favorite", null, "fav_tab_id="
				+ item.getId(), null, null, null, null);
		ContentValues values = getValuesFromItem(item, isFavorite);

		// 已存在则先删除再重新插入
		if (cs.moveToFirst()) {
			datadb.delete("table_favorite", "fav_tab_id=" + item.getId(), null);
		}
		datadb.insert("table_favorite", null, values);
		cs.close();
	}

	/**
	 * Works on the database passed in instead of opening one. An existing row for the id is
	 * updated in place rather than deleted and inserted again.
	 */
	public synchronized void initFavoriteItem(SQLiteDatabase db,
			EffectItem item, boolean isFavorite) {
		Cursor cs = db.query("table_favorite", null, "fav_tab_id="
				+ item.getId(), null, null, null, null);
		ContentValues values = getValuesFromItem(item, isFavorite);

		if (!cs.moveToFirst()) {
			db.insert("table_favorite", null, values);
		} else {
			db.update("table_favorite", values, "fav_tab_id="
					+ Integer.toString(item.getId()), null);
		}
		cs.close();
	}

	/**
	 * Deletes every favourite row whose fav_tab_id equals effect_id. Nothing is changed if none
	 * match.
	 */
	public synchronized void removeFavoriteItem(int effect_id) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("table_favorite", "fav_tab_id=" + Integer.toString(effect_id),
				null);
	}

	/**
	 * Only fav_tab_id is read from each row. Ids that EffectHelper cannot resolve are skipped, and
	 * each resolved item is marked as a favourite before it is returned.
	 */
	public synchronized List<EffectItem> getFavoriteList() {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("table_favorite");
		List<EffectItem> list = new ArrayList<EffectItem>();
		Cursor cursor = qb.query(db, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				int maxid = cursor.getInt(cursor
						.getColumnIndex("fav_tab_id"));
				EffectItem item = EffectHelper.findItemById(maxid);
				if (item != null) {
					item.setIsFavorite(true);
					list.add(item);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	public synchronized void deleteDownFavoriteList() {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("table_favorite");
		List<EffectItem> list = new ArrayList<EffectItem>();
		Cursor cursor = qb.query(db, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				int maxid = cursor.getInt(cursor
						.getColumnIndex("fav_tab_id"));
				EffectItem faItem = EffectHelper.findItemById(maxid);
				// Matching items are collected first and removed only after the cursor is closed,
				// so no rows are deleted while the cursor is still being walked.
				if (faItem != null && faItem.getId() > 4296 && faItem.getId() < 8192) {
					list.add(faItem);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		for (EffectItem item : list) {
			removeFavoriteItem(item.getId());
		}
	}

	/**
	 * Clears the table and reinserts the list in its given order. Every entry is stored as a
	 * favourite, because getValuesFromItem is called with true.
	 */
	public synchronized void orderFavoriteList(List<EffectItem> newList) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("table_favorite", null, null);
		for (int i = 0; i < newList.size(); i++) {
			ContentValues values = getValuesFromItem(newList.get(i), true);
			db.insert("table_favorite", null, values);
		}
	}

	/**
	 * True when at least one row has this effect id.
	 */
	public synchronized boolean isItemFavorite(int effec_id) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cs = db.query("table_favorite", null, "fav_tab_id=" + effec_id,
				null, null, null, null);

		boolean found = cs.moveToFirst();
		cs.close();
		return found;
	}

	/**
	 * Maps an EffectItem to the table_favorite columns. getEffectItemFromCursor reads the same
	 * columns back.
	 */
	private ContentValues getValuesFromItem(EffectItem item, boolean isFvorite) {
		ContentValues values = new ContentValues();
		values.put("fav_tab_id", item.getId());
		values.put("fav_tab_name_id", item.getNameId());
		values.put("fav_tab_icon_id", item.getIconId());
		values.put("fav_tab_name", item.getName());
		values.put("fav_tab_file_name", item.getFileName());
		values.put("fav_tab_chinese_name", item.getChineseName());
		values.put("fav_tab_belong_type", item.getBelongType());
		// A true argument forces the flag on. A false argument keeps the item's own flag instead
		// of clearing it.
		values.put("fav_tab_is_favorite",
				isFvorite ? true : item.isFavorite());
		return values;
	}

	private void getEffectItemFromCursor(Cursor cs, EffectItem item) {
		int index = 0;
		index = cs.getColumnIndex("fav_tab_id");
		item.setId(cs.getInt(index));

		index = cs.getColumnIndex("fav_tab_name_id");
		item.setNameId(cs.getInt(index));

		index = cs.getColumnIndex("fav_tab_icon_id");
		item.setIconId(cs.getInt(index));

		index = cs.getColumnIndex("fav_tab_name");
		item.setName(cs.getString(index));

		index = cs.getColumnIndex("fav_tab_file_name");
		item.setFileName(cs.getString(index));

		index = cs.getColumnIndex("fav_tab_chinese_name");
		item.setChineseName(cs.getString(index));

		index = cs.getColumnIndex("fav_tab_belong_type");
		item.setBelongType(cs.getInt(index));

		index = cs.getColumnIndex("fav_tab_is_favorite");
		// SQLite stores the boolean written by getValuesFromItem as 1 or 0, so it is read back as
		// an int and compared with zero.
		item.setIsFavorite(cs.getInt(index) > 0);
	}
}
