/*
 * Stores and reads OAuthInfo rows in the oauth_info table through one process-wide instance. The
 * constructor opens a writable database once, and every method reuses that handle. closeDB closes
 * the handle while the cached instance remains, so no method should be called after it. update
 * falls back to add when no row matches.
 */
package wshz.share.oauth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

class DBManager {
	private static final String DATABASE_NAME = "sns_infos.db";
	private static DBManager dbManager;

	private static final String TABLE_NAME = "oauth_info";
	private DBHelper dbHelper;
	private SQLiteDatabase db;

	private DBManager(Context context) {
		dbHelper = DBHelper.getDBHelperSinglton(context, DATABASE_NAME,
				TABLE_NAME);
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * Synchronized so that concurrent first calls build only one manager; the context is used only
	 * on that first call.
	 */
	public static synchronized DBManager getDBManagerSinglton(Context ctx) {
		if (dbManager == null)
			dbManager = new DBManager(ctx);
		return dbManager;
	}

	/**
	 * Values are positional and follow the table's column order, and the leading null lets SQLite
	 * assign _id. The insert commits only if execSQL returns normally; otherwise endTransaction
	 * rolls it back.
	 */
	public void add(OAuthInfo info) {
		db.beginTransaction();
		try {
			db.execSQL(
					"INSERT INTO oauth_info VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] { Integer.valueOf(info.shareId),
							info.userName, info.appKey,
							info.appSecret, info.redirectUrl,
							Boolean.valueOf(info.canRefreshToken),
							info.accessToken,
							info.accessTokenSecret, info.openId,
							info.refreshToken,
							Long.valueOf(info.tokenExpiredTime) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void closeDB() {
		db.close();
	}

	/**
	 * Removes every account stored for the network.
	 */
	public void delete(int shareId) {
		db.delete("oauth_info", "shareId = ?",
				new String[] { String.valueOf(shareId) });
	}

	public ArrayList<OAuthInfo> query(int shareId) {
		ArrayList<OAuthInfo> list = new ArrayList<OAuthInfo>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(
					"SELECT * FROM oauth_info WHERE shareId = ?",
					new String[] { String.valueOf(shareId) });
			// A row whose canRefreshToken or tokenExpiredTime cannot be parsed as a number throws
			// and ends the loop; the catch prints the error and returns the rows read so far.
			while (cursor.moveToNext()) {
				String userName = cursor.getString(cursor
						.getColumnIndex("userName"));
				String appKey = cursor.getString(cursor
						.getColumnIndex("appKey"));
				String appSecret = cursor.getString(cursor
						.getColumnIndex("appSecret"));
				String redirectUrl = cursor.getString(cursor
						.getColumnIndex("redirectUrl"));
				// Stored as a number, with non-zero meaning true.
				boolean canRefreshToken = Integer.parseInt(cursor.getString(cursor
						.getColumnIndex("canRefreshToken"))) != 0;
				String accessToken = cursor.getString(cursor
						.getColumnIndex("accessToken"));
				String accessTokenSecret = cursor.getString(cursor
						.getColumnIndex("accessTokenSecret"));
				String openId = cursor.getString(cursor
						.getColumnIndex("openId"));
				String refreshToken = cursor.getString(cursor
						.getColumnIndex("refreshToken"));
				long tokenExpiredTime = Long.parseLong(cursor
						.getString(cursor.getColumnIndex("tokenExpiredTime")));

				OAuthInfo info = new OAuthInfo(shareId, appKey,
						appSecret, redirectUrl, canRefreshToken);
				info.userName = userName;
				info.accessToken = accessToken;
				info.accessTokenSecret = accessTokenSecret;
				info.openId = openId;
				info.refreshToken = refreshToken;
				info.tokenExpiredTime = tokenExpiredTime;
				list.add(info);
			}

			return list;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}

	/**
	 * Only the token fields change, and rows are matched by shareId and userName. With no match,
	 * the whole info is inserted as a new row.
	 */
	public void update(OAuthInfo info) {
		int shareId = info.shareId;
		String userName = info.userName;
		ContentValues newUpdate = new ContentValues();
		newUpdate.put("accessToken", info.accessToken);
		newUpdate.put("accessTokenSecret", info.accessTokenSecret);
		newUpdate.put("openId", info.openId);
		newUpdate.put("refreshToken", info.refreshToken);
		newUpdate.put("tokenExpiredTime",
				Long.valueOf(info.tokenExpiredTime));
		int updateRow = db.update("oauth_info", newUpdate,
				"shareId = ? and userName = ?",
				new String[] { String.valueOf(shareId), userName });
		if (updateRow == 0)
			add(info);
	}
	public void delete(int shareId, String userName) {
		db.delete("oauth_info", "shareId = ? and userName = ?",
				new String[] { String.valueOf(shareId), userName });
	}
}
