/*
 * Defines the app's SQLite schema and open-helper lifecycle: an image table plus favorite,
 * download-log, filter-package, filter-detail and tips tables. It also keeps the last database
 * handed to its callbacks. Constructing it opens the database at once, so the framework runs
 * onCreate or onUpgrade and then onOpen before the constructor returns. onOpen uses a stored
 * preference flag to run the default-favorites hook only while the flag is 0, and onUpgrade sets
 * the flag back to 0 after rebuilding the image and favorite tables. The static helpers wrap
 * schema statements and report failure as false instead of throwing.
 */
package com.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.PrefsUtil;

public abstract class AbstractDataBase extends SQLiteOpenHelper {

	 protected final static String KEY_ROWID = "_id";
	    protected final static String KEY_NAME = "name";
	    protected final static String KEY_LOCALE = "locale";
	    protected final static String KEY_TIME = "time";
	    protected final static String KEY_EFFECT = "effect";
	    protected final static String KEY_ADDITIONAL = "additional";
	    protected final static String KEY_THUMB_DATA = "thumbdata";
	    protected final static String KEY_ROTATE = "rotate";
	    protected final static String KEY_PATH = "path";

	    protected final static String TABLE_NAME = "table_image";
	    /**
	     * Raising this number makes the framework call onUpgrade on existing installs, which drops
	     * and recreates the image and favorite tables and loses their rows.
	     */
	    protected static final int DATABASE_VERSION = 9;
	    protected static final String DATABASE_NAME = "Private4." + "db";
	    /**
	     * Unlike the other table statements this one has no IF NOT EXISTS, so it fails while the
	     * image table still exists; onUpgrade drops it first for that reason. The time column is
	     * declared float, and the helper reads it back with getLong.
	     */
	    protected static final String CREATE_TBL = " " +
	    		"create table " + TABLE_NAME + "(" +
	            KEY_ROWID + " integer primary key autoincrement, " +
	            KEY_NAME + " text, " +
	            KEY_TIME + " float, " +
	            KEY_EFFECT + " text, " +
	            KEY_LOCALE + " text, " +
	            KEY_ADDITIONAL + " text, " +
	            KEY_THUMB_DATA + " image, " +
	            KEY_ROTATE + " integer, " +
	            KEY_PATH + " text" +
	            ")";
	    
	    /**
	     * Static, so shared by every helper instance in the process; subclass write paths set it
	     * to true to signal that stored images changed.
	     */
	    protected static boolean dbchanged = false;
	
	/**
	 * Returns true when the ALTER statement ran and false on any exception, such as a column that
	 * already exists, without rethrowing.
	 */
	protected static boolean addColumn(SQLiteDatabase db, String table, String columnName, String columnType){
        try{
            db.execSQL("ALTER TABLE "+table+" ADD COLUMN "+columnName+" "+columnType);
            return true;
        }catch(Exception ex){
        }
        return false;
    }

	/**
	 * Same contract as addColumn: any SQLite error, such as a missing column, comes back as false.
	 */
	protected static boolean dropColumn(SQLiteDatabase db, String table, String columnName){
		try{
			db.execSQL("ALTER TABLE "+table+" DROP COLUMN "+columnName);
			return true;
		}catch(Exception ex){
		}
		return false;
	}
	
	/**
	 * Swallows the error when the table does not exist, which lets onUpgrade call it on databases
	 * that never had that table.
	 */
	protected static boolean dropTable(SQLiteDatabase db, String table){
		try {
			db.execSQL("DROP TABLE " + table);
			return true;
		} catch (Exception ex) {
		}
		return false;
	}
	
	/**
	 * Last database passed to onCreate or onOpen; close() closes and forgets it, and isReadOnly
	 * reports on it.
	 */
	private SQLiteDatabase db = null;
	
	protected static void close(SQLiteDatabase db) {
		if (db != null && db.isOpen()) {
			try {
				db.close();
			} catch (Exception ignore) {}
		}
	}
	
	public void close() {
		close(db);
		db = null;
	}
	
	protected static String getDataBaseName() {
		return DATABASE_NAME;
	}
	
	/**
	 * Reports false when no open database is held, so false does not prove the database is
	 * writable.
	 */
	protected boolean isReadOnly() {
		if (db != null && db.isOpen()) {
			return db.isReadOnly();
		}
		return false;
	}
	
	/**
	 * Opening the database here forces creation, upgrade and onOpen to run during construction; a
	 * failure is only printed, and later getWritableDatabase calls open it again.
	 */
	public AbstractDataBase(Context context) {
		super(context, getDataBaseName(), null, DATABASE_VERSION);
		try {
			getWritableDatabase();
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		this.db = db;
		db.execSQL(CREATE_TBL);
		db.execSQL(CREATE_FAVORITE_TABLE);
		db.execSQL(CREATE_FILEDOWNLOG_TABLE);
		db.execSQL(CREATE_FILTERPACKAGE_TABLE);
		db.execSQL(CREATE_DETAILFILTE_TABLE);
		db.execSQL(CREATE_TIPS_TABLE);
	}
	
	 /**
	  * Left empty so that opening with a lower version keeps the existing schema instead of
	  * hitting the framework's default downgrade error.
	  */
	 @SuppressLint("Override")
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	 
	/**
	 * The framework calls this after onCreate or onUpgrade on every open; the preference flag
	 * limits the default-favorites hook to opens where the flag is still 0, such as the first one
	 * after install or after onUpgrade.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		this.db = db;
		super.onOpen(db);
		int dbLaunchOnce = PrefsUtil.getInt("program_launch_once", 0);
		// 第一次执行数据库打开操作
		if(dbLaunchOnce == 0) {
			initDefaultFavoriteItem(db);
			PrefsUtil.putInt("program_launch_once", 1);
		}
	}
	
	/**
	 * Only the image and favorite tables are dropped; the other tables survive because onCreate
	 * recreates them with IF NOT EXISTS. Resetting the flag makes the onOpen that follows run the
	 * favorites hook again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropTable(db, TABLE_NAME);
		dropTable(db, "table_favorite");
		PrefsUtil.putInt("program_launch_once", 0);
		onCreate(db);
	}

	/**
	 * Hook for subclasses to seed default favorites; it receives the open database because it runs
	 * inside onOpen, before getWritableDatabase has returned.
	 */
	protected synchronized void initDefaultFavoriteItem(SQLiteDatabase db) {
		
	}
	
	 protected static final String CREATE_FAVORITE_TABLE = "CREATE TABLE IF NOT EXISTS table_favorite ("  
	            + "_id INTEGER PRIMARY KEY autoincrement , "  
	            + "fav_tab_id INTEGER , "  
	            + "fav_tab_name_id INTEGER, "
	            + "fav_tab_icon_id INTEGER, "
	            + "fav_tab_name TEXT, "  
	            + "fav_tab_file_name TEXT, "  
	            + "fav_tab_chinese_name TEXT, "
	            + "fav_tab_belong_type INTEGER, "
	            + "fav_tab_is_favorite BOOLEAN)"; 
	 
	 protected static final String CREATE_FILEDOWNLOG_TABLE = "CREATE TABLE IF NOT EXISTS filedownlog("  
	            + "_id INTEGER PRIMARY KEY autoincrement , "  
	            + " downname varchar(200), "  
	            + " downpath varchar(200), "  
	            + " threadid INTEGER, "  //下载线程号
	            + "downlength INTEGER, "
	            + "filelength INTEGER, "
	            +"downfinishtime INTEGER)";
	 
	 /**
	  * packageid is UNIQUE, so inserting a second package with the same id fails; tipid in the
	  * tips table follows the same rule.
	  */
	 protected static final String CREATE_FILTERPACKAGE_TABLE = "CREATE TABLE IF NOT EXISTS filterpackage("  
	            + "_id INTEGER PRIMARY KEY autoincrement , "  
	            + " packageid INTEGER NOT NULL UNIQUE, "  
	            + " packagepicurl varchar(200), "  
	            + " packageFilterspicurl varchar(200), "  
	            + "type INTEGER, "  
	            + "version INTEGER, "
	            + "packagetitle varchar(200), "  
	            + "packagedescript varchar(512), "  
	            + "packagedetailFiltersPicUrl varchar(512), "  
	            + "packageDetailDescript varchar(512))";
	 protected static final String CREATE_DETAILFILTE_TABLE = "CREATE TABLE IF NOT EXISTS detailfilter("  
	            + "_id INTEGER PRIMARY KEY autoincrement , "  
	            + " packageid INTEGER, "  
	            + " filterfilename varchar(200), "  
	            + "filtertitle varchar(200))";
	 
	 protected static final String CREATE_TIPS_TABLE = "CREATE TABLE IF NOT EXISTS tips("  
	            + "_id INTEGER PRIMARY KEY autoincrement , "  
	            + " tipid INTEGER NOT NULL UNIQUE, "  
	            + " type INTEGER, "
	            + "content varchar(512))";
	 
}
