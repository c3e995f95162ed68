/*
 * Creates and opens the SQLite database that holds stored OAuth tokens, in one table whose name is
 * fixed by the first caller.
 */
package wshz.share.oauth;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DBHelper extends SQLiteOpenHelper {
	private static DBHelper dbHelper;
	private String tableName;
	private static final int DATABASE_VERSION = 1;

	private DBHelper(Context context, String databaseName, String tableName) {
		// Only the application context is held, so the cached instance does not keep the caller's
		// context alive.
		super(context.getApplicationContext(), databaseName, null,
				DATABASE_VERSION);
		this.tableName = tableName;
	}

	/**
	 * Only the first call's names are used. Later calls return the same instance and ignore databaseName
	 * and tableName. This method is not synchronized itself.
	 */
	public static DBHelper getDBHelperSinglton(Context ctx, String databaseName,
			String tableName) {
		if (dbHelper == null)
			dbHelper = new DBHelper(ctx, databaseName, tableName);
		return dbHelper;
	}

	public void onCreate(SQLiteDatabase db) {
		// The column order here must match the positional INSERT in DBManager.add; _id is filled
		// automatically when that insert passes null.
		String sql = new StringBuilder()
				.append("CREATE TABLE IF NOT EXISTS ").append(tableName)
				.append("(_id INTEGER PRIMARY KEY AUTOINCREMENT,shareId INTEGER,userName TEXT,")
				.append("appKey TEXT,appSecret TEXT,redirectUrl TEXT,canRefreshToken INTEGER,")
				.append("accessToken TEXT,accessTokenSecret TEXT,openId TEXT,")
				.append("refreshToken TEXT,tokenExpiredTime INTEGER)")
				.toString();
		db.execSQL(sql);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = new StringBuilder().append("ALTER TABLE ")
				.append("person").append(" ADD COLUMN other STRING").toString();
		db.execSQL(sql);
	}
}
