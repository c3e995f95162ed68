/*
 * Gives the app one shared access point to its SQLite tables for filter packages, per-thread
 * download logs and saved media items, plus an in-memory cache of media items kept newest first.
 * Read helpers open the helper's database, walk a cursor and close it, and multi-row writes run
 * inside one transaction. CopyTask copies database files on a background thread; while its copying
 * flag is set, new items are queued in pendingItems, and reloads and file checks return 0. When a
 * migration copy ends, a message to the main-looper handler reloads the cache and notifies the
 * listener. FileCheckTask checks item files off the main thread and posts the removal of missing
 * ones back to that handler.
 */
package com.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import app.effect.EffectInfo;
import app.handler.ActivityHandler;
import app.util.ApplicationUtils;
import app.util.FileUtils;
import app.util.MediaStorage;
import app.util.PrefsUtil;
import app.util.StorageVolumes;
import milero.mall.FilterPackageInfor;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterDbManager implements Handler.Callback {

    /**
     * Built by getInstance on its first call; later calls return the same object, and nothing in
     * this class resets it.
     */
    private static FilterDbManager instance; // singleton
    private ImageDataBaseHelper dbHelper;
    private OnCountChangedListener listener;
    /**
     * Name of the current database file, resolved under the app's database directory by
     * backupDatabase and migrateDatabase.
     */
    private static final String databaseName = AbstractDataBase.getDataBaseName();
    /**
     * Relative to MediaStorage's root dir; migrateDatabase uses it last, when neither the current
     * backup nor the app's Private.db exists.
     */
    private static final String legacyDbPath = ".db_backup"+File.separator+"Private.db";
    /**
     * Relative to MediaStorage's root dir; backupDatabase writes here, and migrateDatabase tries
     * it first as a source.
     */
    private static final String backupDbPath = ".db_backup"+File.separator+"Private4.db";
    /**
     * Set and cleared by CopyTask on its own thread; while true, addItem queues into pendingItems,
     * and reloadItems and validateItems return 0.
     */
    private boolean copying;// whether the db in being copied
    private Handler handler;

    /**
     * Newest item at index 0; reloadItems replaces it, addItem and CopyTask prepend to it, and
     * removeItem and removeItems trim it.
     */
    private ArrayList<GifContent> items = new ArrayList<>();// query return
    /**
     * Newest first; CopyTask inserts these into the database and the cache when the copy ends,
     * then clears the list.
     */
    private ArrayList<GifContent> pendingItems = new ArrayList<>();// items added while copying
    
    private FilterDbManager(){
    	dbHelper = new ImageDataBaseHelper(ApplicationUtils.getAppContext());
    	// Binds handleMessage to the main looper, so the post-migration reload, the listener call
    	// and FileCheckTask's posted removal all run on the main thread.
    	handler = new ActivityHandler(ApplicationUtils.getAppContext().getMainLooper(), this);
    }
    
    public static FilterDbManager getInstance(){
    	if(instance == null)
    		instance = new FilterDbManager();
    	return instance;
    }
    
    public synchronized List<EffectInfo> getDownloadTasks(){
    	return dbHelper.getFavorites();
    }
    
    public int getFileLength(String downpath) {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		// With several matching rows the loop leaves the last row's value; with none the result
		// stays 0.
		Cursor cursor = database.rawQuery("select filelength from filedownlog where downpath=?", new String[] { downpath });
		int filelength = 0;
		while (cursor.moveToNext())
			filelength = cursor.getInt(0);
		cursor.close();
    	return filelength;
	}
    
    public Map<Integer,String> getAvailablePackageTitles() {
		
		SQLiteDatabase database =dbHelper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select packageid,packagetitle from filterpackage", null);	
		// LinkedHashMap keeps the query's row order.
		Map<Integer, String> titles = new LinkedHashMap<Integer, String>();
		while (cursor.moveToNext()) {
			int packageid = cursor.getInt(0);
			String packagetitle = cursor.getString(1);
			String filename ="filter_"+packageid;
			// For example, packageid 3 is listed only if <filters dir>3/filter_3.zip passes
			// ApplicationUtils.verifyFileSize for the name filter_3.
			String filepath = MediaStorage.getFiltersDir()+packageid + File.separator + filename +".zip";
			if(ApplicationUtils.verifyFileSize(filename, filepath))
				titles.put(packageid, packagetitle);
		}
		cursor.close();
		return titles;
	}
	
	/**
	 * whether the db in being copied
	 */
	public boolean isCopying() {
		return copying;
	}
	/**
	 * getPackageFilterPicUrl filter-one picUrl
	 * @param packageId
	 * @return
	 */
	public String getPackageFilterPicUrl(int packageId) {
		// The id is bound as a string parameter; with no match the result stays null, and with
		// several rows the last one wins.
		String pId = Integer.toString(packageId);
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select packageFilterspicurl from filterpackage where packageid=?", new String[] {pId });
		String url = null;
		while (cursor.moveToNext()) {
			url = cursor.getString(0);
		}
		cursor.close();
		return url;
	}
	
    @Override
	public boolean handleMessage(Message msg) {
		// Only message 1 from migrateDatabase is acted on; the message 2 sent after a backup copy
		// falls through and is just consumed.
		switch (msg.what) {
		case 1: // database migration finished
			reloadItems(2);
			// The listener first gets reloadItems' own type 2 notice with the count, then this
			// type 1 notice with count 0.
			if (listener != null)
				listener.onCountChanged(this, 1, 0);
			break;
		}
		return true;
	}
	
	public GifContent getFirstItem(){
		// With an empty cache, for example before the first reload or during a copy, the helper's
		// latest image is returned instead.
		if (items.size() > 0) 
			return items.get(0);
		return dbHelper.getLatestImage();
	}
	
	/**
	 * load items from the database
	 * @param type item type passed to the query
	 * @return item count
	 */
	public int reloadItems(int type) {
		// Returns without notifying the listener and leaves the cache as it was; after a migration
		// copy, the finish message triggers the reload.
		if (isCopying())// pause load while migrating
			return 0;
		ArrayList<GifContent> temp = new ArrayList<GifContent>();
		// A negative result from queryAllImages keeps the old cache, but the listener is still
		// told its size, as type 2.
		if (dbHelper.queryAllImages(temp, type) >= 0) {
			items.clear();
			items.addAll(temp);
		}
		int size = items.size();
		if (listener != null)
			listener.onCountChanged(this, 2, size);
		return size;
	}
	
    /**
	 * purge the database record
	 * @param dbId
	 */
	public synchronized void cleanupDb(int dbId){
		dbHelper.deleteFavoriteById(dbId);
	}
    
    /**
	 * get a items
	 * @return
	 */
	public List<GifContent> getItems(){
		// An empty cache triggers a reload on every call, so an empty table costs one query each
		// time.
		if (items.size() == 0)
			reloadItems(2);
		// Callers get a copy, so changing it does not touch the cache.
		return new ArrayList<GifContent>(items);
	}
    
    /**
     * Exposes the helper so callers, initDatabase among them, can open transactions on the same
     * database.
     */
    public ImageDataBaseHelper getDbHelper(){
    	return dbHelper;
    }
    
	/**
	 * 返回指定FilterPackage的下载信息
	 * @param downname
	 * @return
	 */
	public Map<Integer, Integer> getDownloadProgressByName(String downname) {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select downlength, filelength from filedownlog where downname=?",
				new String[] { downname });
		// Keyed by downlength, so rows with equal downlength overwrite each other, e.g. rows (100,
		// 500) and (100, 800) leave {100=800}.
		Map<Integer, Integer> data = new HashMap<Integer, Integer>();
		while (cursor.moveToNext()) {
			data.put(cursor.getInt(0), cursor.getInt(1));
		}
		cursor.close();
		return data;
	}
	
	public String getPackageDescription(int packageId) {
		String pId = Integer.toString(packageId);
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select packageDetailDescript from filterpackage where packageid=?", new String[] {pId });
		String description = null;
		while (cursor.moveToNext()) {
			description = cursor.getString(0);
		}
		cursor.close();
		return description;
	}
    
    /**
	 * removeItem
	 * @param path
	 * @return item count has been removed
	 */
	public int removeItem(String path, boolean deleteFile) {
		if (path == null) 
			return 0;
		int preSize = items.size();
		// Only the first cached item with this path is removed, so the result is 0 or 1.
		for (int i = 0; i < preSize; i++) {
			GifContent content = items.get(i);
			if (content.path.equals(path)) {
				items.remove(i);
				break;
			}
		}
		// The database row is deleted by path whether or not the item was cached; without
		// deleteFile only the cache changes.
		if (deleteFile) 
			dbHelper.deleteImageByPath(path);
		
		return preSize - items.size();
	}
    
    public Map<Integer, Integer> getDownloadProgressByPath(String downpath) {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select threadid, downlength from filedownlog where downpath=?", new String[] { downpath });
		// One entry per download thread, mapping threadid to the length stored by
		// insertDownloadLogs or updateDownloadLength.
		Map<Integer, Integer> data = new HashMap<Integer, Integer>();
		while (cursor.moveToNext()) {
			data.put(cursor.getInt(0), cursor.getInt(1));
		}
		cursor.close();
		return data;
	}
    
    public String getPackageDetailPicUrl(int packageId) {
		String pId = Integer.toString(packageId);
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select packagedetailFiltersPicUrl from filterpackage where packageid=?", new String[] {pId });
		String url = null;
		while (cursor.moveToNext()) {
			url = cursor.getString(0);
		}
		cursor.close();
		return url;
	}
	
	public String getPackageTitle(int packageId) {
		
		String pId = Integer.toString(packageId);
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select packagetitle from filterpackage where packageid=?", new String[] { pId });
		String title = null;
		while (cursor.moveToNext()) {
			title = cursor.getString(0);
		}
		cursor.close();
		return title;
	}
	
	public void backupDatabase(Context context) {
		if (context == null)
			return;
		File dbfile = context.getDatabasePath(databaseName);

		if (!dbfile.exists()) 
			return;

		File backupFile = new File(MediaStorage.getRootDir() + backupDbPath);
		File parent = backupFile.getParentFile();
		// The backup directory is created even when the unchanged check below skips the copy.
		if (!parent.exists()) 
			parent.mkdirs();

		if (!AbstractDataBase.dbchanged) //db unchanged
			return;
		
		// The flag is cleared before the copy starts, so a change made during the copy marks the
		// database changed again for the next backup.
		AbstractDataBase.dbchanged = false;
		Message msg = handler.obtainMessage(2);
		// This copy raises the copying flag too, so adds are queued and reloads return 0 just as
		// during a migration.
		new Thread(new CopyTask(dbfile, backupFile, msg)).start();
	}
	
    /**
	 * 获取滤镜包列表，vip等级低的去掉vip商品
	 * @return
	 */
	public List<FilterPackageInfor> getMallPackages() {
		List<FilterPackageInfor> filterPackages = new ArrayList<FilterPackageInfor>();
		SQLiteDatabase database =dbHelper.getReadableDatabase();
		// Columns are read by position 1 to 7, skipping column 0, so the table's column order must
		// match these indexes.
		Cursor cursor = database.rawQuery("select * from filterpackage", null);
		while (cursor.moveToNext()) {
			int packageId = cursor.getInt(1);
			String packagePicUrl = cursor.getString(2);
			String packageFiltersPicUrl = cursor.getString(3);
			int type = cursor.getInt(4);
			int version = cursor.getInt(5);
			String packageTitle = cursor.getString(6);
			String packageDescribe = cursor.getString(7);
			FilterPackageInfor filterPackage = new FilterPackageInfor(packageId, packagePicUrl, packageFiltersPicUrl, type, version, packageTitle, packageDescribe);

			// Type 0 packages are listed only when the stored viplevel is above 1 (default 1);
			// every other type is always listed.
			if (type == 0) {// 免费或收费
				if(PrefsUtil.getInt("viplevel", 1)>1)
					filterPackages.add(filterPackage);
			} else
				filterPackages.add(filterPackage);
		}
		cursor.close();
		return filterPackages;
	}
	
    /**
	 * whether any downloaded zip file of package 1 is complete
	 * @return boolean
	 */
	public boolean hasDownloadedFilters() {
		String packageIdd = Integer.toString(1);
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select " + "filterfilename" + " from "+ "detailfilter"
				+ " where " + "packageid" + "=?", new String[] { packageIdd });
		boolean found = false;
		while (cursor.moveToNext()) {
			String fileName = cursor.getString(0);
			// Only package 1 is checked, and its zips are looked up at <filters
			// dir>1/filter_1/<filterfilename>.zip, a deeper layout than getAvailablePackageTitles
			// uses.
			String filename = MediaStorage.getFiltersDir()+"1" + File.separator + "filter_1" + File.separator + fileName +".zip";		 
			if(ApplicationUtils.verifyFileSize(fileName, filename)) {
				found = true;
				// The scan stops at the first zip that passes verifyFileSize.
				break;
			}
		}
		cursor.close();

		return found;		
	}
	
	public List<String> getFilterFileNames(int packageId) {
		List<String> filterfileNames = new ArrayList<String>();
		
		// getInstance returns this same singleton, so the lookup runs on this object.
		FilterDbManager fManager = FilterDbManager.getInstance();

		Map<String, String> detailFilters = fManager.getDetailFilters(packageId);

		if (detailFilters.size() > 0) {
			// Package 1 is capped at viplevel minus 1 entries, e.g. viplevel 3 gives the first 2
			// filters and the default 1 gives none; other packages return all, in detailfilter row
			// order.
			int num = packageId == 1 ? PrefsUtil.getInt("viplevel", 1) - 1 : detailFilters.size();
			int count = 0;
			for (Map.Entry<String, String> entry : detailFilters.entrySet()) {
				if (count < num) {
					count++;
					filterfileNames.add(entry.getKey());
				}
			}
		}
		return filterfileNames;
	}

	public int removeItems(List<GifContent> items2, boolean deleteFile){
		if(items2 == null || items2.isEmpty())
			return 0;
		int preSize = items.size();
		// removeAll matches by GifContent.equals, so the result counts cache entries removed, not
		// entries of the given list.
		items.removeAll(items2); // remove from local items
		if(deleteFile)
			dbHelper.deleteImages(items2);
		return preSize - items.size();
	}
    
    /**
	 * 根据PackageId删除指定的删除滤镜包（此处不在数据库删除表里的数据记录）
	 * @param packageId
	 */
	public void deletePackage(int packageId) {
		// The package's detailfilter rows are removed separately, by deleteDetailFilters.
		dbHelper.getWritableDatabase().execSQL("delete from filterpackage where packageid=?", new Object[] { packageId });
	}
    
	public List<String> getFilterTitles(int packageId) {
		List<String> filtertitles = new ArrayList<String>();
		
		FilterDbManager fManager = FilterDbManager.getInstance();
		Map<String, String> detailFilters = fManager.getDetailFilters(packageId);
		if (detailFilters.size() > 0) {
			// Same cap as getFilterFileNames, applied to titles, so for one package and viplevel
			// both lists line up entry by entry.
			int num = packageId == 1 ? PrefsUtil.getInt("viplevel", 1) - 1 : detailFilters.size();
			int count = 0;
			for (Map.Entry<String, String> entry : detailFilters.entrySet()) {
				if (count < num) {
					count++;
					filtertitles.add(entry.getValue());
				}
			}
		}
		return filtertitles;
	}
        
    public boolean addItem(String path, String title, long datetken, String mimeType, int id, Bitmap bitmap){
    	GifContent content = new GifContent();
    	content.path = path;
    	content.name = title;
    	content.time = datetken;
    	content.mimeType = mimeType;
    	content.mediaId = id;
    	content.thumb = bitmap;
    	// During a copy the item is queued without a database id and true is returned; CopyTask
    	// inserts it later.
    	if(isCopying()){
    		pendingItems.add(0, content);
    		return true;
    	} else {
    		// insertImage's long result is narrowed to int and used as the row id; a negative
    		// value means the insert failed, and nothing is cached.
    		int type = (int) dbHelper.insertImage(content);
    		if(type >= 0){
    			content.id = type;
    			items.add(0, content);
    			return true;
    		} else
    			return false;
    	}
    }
	
	/**
	 * delete download logs by downname.
	 * 
	 * @param downname
	 */
	public void deleteDownloadByName(String downname) {
		dbHelper.getWritableDatabase().execSQL("delete from filedownlog where downname=?", new Object[] { downname });
	}
	/**
	 * 根据PackageId删除清空指定的滤镜包的FilterFileName数据
	 * @param packageId
	 */
	public void deleteDetailFilters(int packageId) {
		dbHelper.getWritableDatabase().execSQL("delete from detailfilter where packageid=?", new Object[] { packageId });
	}
	
	/**
	 * get filefilters by packageId
	 * @param packageId
	 * @return
	 */
	public Map<String, String> getDetailFilters(int packageId) {
		String packageId2 = Integer.toString(packageId);
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select filterfilename, filtertitle from detailfilter where packageid=?", new String[] {packageId2 });
		// Keyed by filterfilename: a repeated name keeps its first position but takes the last
		// title.
		Map<String, String> filterFile = new LinkedHashMap<String, String>();
		while (cursor.moveToNext()) {
			 filterFile.put(cursor.getString(0),cursor.getString(1));
		}
		cursor.close();
		return filterFile;
	}
	
	/**
	 * Same flow as addItem, and also stores extra in the item's additional field.
	 */
	public boolean addItemWithExtra(String path, String title, long datetken, String mimeType, int id, Bitmap bitmap, String extra){
    	GifContent content = new GifContent();
    	content.path = path;
    	content.name = title;
    	content.time = datetken;
    	content.mimeType = mimeType;
    	content.mediaId = id;
    	content.thumb = bitmap;
    	content.additional = extra;
    	if(isCopying()){
    		pendingItems.add(0, content);
    		return true;
    	} else {
    		int type = (int) dbHelper.insertImage(content);
    		if(type >= 0){
    			content.id = type;
    			items.add(0, content);
    			return true;
    		} else
    			return false;
    	}
	}
	
	/**
	 * checks in the background whether the files of the items still exist
	 * @param fileCheckCallback
	 * @return item count
	 */
	public int validateItems(FileCheckCallback fileCheckCallback){
		// Returns 0 during a copy without starting a check or calling the callback.
		if(isCopying()) 
			return 0;
		// With an empty cache no thread starts and the callback is never called.
		if(items.size() > 0){
			new Thread(new FileCheckTask(fileCheckCallback)).start();
		}
		return items.size();
	}
	
	/**
	 * should migrate database if the database file is legacy
	 * @param context
	 */
	public void migrateDatabase(Context context){
		if(context == null) 
			return;
		// Message 1 goes out in both branches below, so handleMessage reloads the cache either
		// right away or after the copy.
		Message msg = handler.obtainMessage(1);
		File sourcefile = new File(MediaStorage.getRootDir() + backupDbPath); //  std backup db path
		if (!sourcefile.exists())
			sourcefile = context.getDatabasePath("Private.db");// legacy db path
		if (!sourcefile.exists())
			sourcefile = new File(MediaStorage.getRootDir() + legacyDbPath);// backup
																			// legacy
																			// db
																			// path
		File destfile = context.getDatabasePath(databaseName); // current db path
		// Copies only when there is a source and no current database yet; an existing database is
		// never overwritten here.
		if(sourcefile.exists() && !destfile.exists()){// need to migrate db, obtain
										// data from
										// sourcefile
			File destDir = destfile.getParentFile();// file parent dir
			if(!destDir.exists())
				destDir.mkdirs();
			new Thread(new CopyTask(sourcefile, destfile, msg)).start();
		} else { 
			msg.sendToTarget();
		}
	}
	
	/**
	 * insert a effectInfo to the database
	 * @param info
	 */
	public synchronized void saveDownloadTask(EffectInfo info){
		dbHelper.saveFavorite(info, false);
	}
	  
	/**
	 * initDatabase
	 */
	public synchronized void initDatabase(final Context context,int initVersion){//init database filters
		
		// Empties the image table first, so after the rescan it holds only the files found on disk
		// now.
		dbHelper.deleteAllImages();
		
		String folder = File.separator+"MileRo"+File.separator;
		String rootdir = MediaStorage.getRootDir();
        
		File rootfile = new File(rootdir);
		// The transaction groups the many addItem inserts into one commit.
		SQLiteDatabase db = FilterDbManager.getInstance().getDbHelper().getWritableDatabase();
		if(rootfile.exists()){
			File[] files = rootfile.listFiles( new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Plain suffix check without the dot; scanned files are stored with an empty
					// mime type and media id 0.
					return filename.endsWith("jpg")||filename.endsWith("png")||filename.endsWith("bmp")||filename.endsWith("mp4") || filename.endsWith("3gp");
				}
			});
			
			db.beginTransaction();
			for(int i = 0; files != null && i < files.length; i++){
				FilterDbManager.getInstance().addItem(files[i].getPath(),files[i].getName(),files[i].lastModified(),"",0,null);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}	
		
		// get the external storage directory
		String externalRoot = StorageVolumes.getInstance().getExternalVolumePath(context);
		if (externalRoot != null) {
			rootdir = externalRoot + folder;
			rootfile = new File(rootdir);
			if (rootfile.exists()) {
				File[] files = rootfile.listFiles( new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith("jpg") || filename.endsWith("png") || filename.endsWith("bmp") || filename.endsWith("mp4") || filename.endsWith("3gp");
					}
				});
				if (null != files) {
					db.beginTransaction();
					for (int i = 0; i < files.length; i++) {
						FilterDbManager.getInstance().addItem(files[i].getPath(), files[i].getName(), files[i].lastModified(), "", 0, null);
					}
					db.setTransactionSuccessful();
					db.endTransaction();
				}
			}

		}
		
		// reload my works
		reloadItems(2);
		PrefsUtil.putInt("load_version_db", initVersion);
	}
	
	/**
	 * lists the files of the Original folder, newest first
	 * @return
	 */
	public synchronized List<GifContent> loadOriginalItems(){
		
		String folder = File.separator+"MileRo"+File.separator+"Original"+File.separator;
		// Reads the primary external storage's MileRo/Original folder directly, not MediaStorage's
		// root, and touches neither the database nor the cache.
		String rootdir = Environment.getExternalStorageDirectory().getPath()+folder;
        File rootfile = new File(rootdir);
        // Stays null when the folder does not exist; an existing folder with no matching files
        // gives an empty list.
        List<GifContent> templist = null;
        if(rootfile.exists()){
        	File[] files = rootfile.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith("jpg")||filename.endsWith("png")||filename.endsWith("bmp")||filename.endsWith("mp4") || filename.endsWith("3gp");
				}
			});

        	templist = new ArrayList<GifContent>();
        	Comparator<GifContent> com = new Comparator<GifContent>() {
				@Override
				public int compare(GifContent o1, GifContent o2) {
					// A larger lastModified sorts first, so the newest file ends up at index 0.
					if(o1.time > o2.time) {
						return -1;
					}else if (o1.time == o2.time){
						return 0;
					} else {
						return 1;
					}
				}
			};

			for(int i = 0; files != null && i < files.length; i++){
				GifContent content = new GifContent();
				// Ids count from 100000 in listing order before the sort, e.g. the third listed
				// file gets 100002.
				content.id = 100000 + i;
				content.path = files[i].getPath();
				content.name = files[i].getName();
				content.time = files[i].lastModified();
				content.mimeType = "";
				content.mediaId = 0;
				templist.add(content);
			}
        	Collections.sort(templist, com);
        }
        return templist;
	}
	
	/**
	 * 保存/插入下载日志信息
	 * @param downpath
	 * @param map
	 */
	public void insertDownloadLogs(String downname,String downpath, Map<Integer, Integer> map,long filelength,long timetoken) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		database.beginTransaction();
		try {
			// One row per thread entry, all sharing the same name, path, total length and
			// timestamp; the finally block's endTransaction rolls back every row if any insert
			// throws.
			for (Map.Entry<Integer, Integer> entry : map.entrySet())
				database.execSQL("insert into filedownlog(downname,downpath,threadid, downlength,filelength,downfinishtime) values(?,?,?,?,?,?)", new Object[] { downname,downpath, entry.getKey(), entry.getValue(), filelength,timetoken });
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * 实时更新每条线程已经下载的文件长度
	 * @param downpath
	 * @param threadid
	 * @param pos
	 */
	public void updateDownloadLength(String downname,String downpath, int threadid, int pos) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// Matches on name, path and thread id, so only that one thread's row of that download
		// changes.
		database.execSQL("update filedownlog set downlength=? where downname=? and downpath=? and threadid=?", new Object[] { pos, downname,downpath, threadid });
	}
	
	/**
	 * 更新下载完的完成时间
	 * @param downpath
	 * @param pos
	 */
	public void updateFinishTime(String downname,String downpath, long pos) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// Sets the same time on every thread row of the download.
		database.execSQL("update filedownlog set downfinishtime=? where downname=? and downpath=?", new Object[] { pos, downname,downpath });
	}
	  
	/**
	 * clear the file download data of the given path
	 * @param downPath
	 */
	public void deleteDownloadByPath(String downPath) {
		dbHelper.getWritableDatabase().execSQL("delete from filedownlog where downpath=?", new Object[] { downPath });
	}
	
	/**
	 * insert a filter package to the filterpackage table
	 * @param packageId
	 */
	public void insertFilterPackage(int packageId, String packagePicUrl,String packageFiltersPicUrl, int type, int version,String packageTitle,String packageDescript, String packageDetailFiltersPicUrl, String packageDetailDescript) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();		
		database.beginTransaction();
		try {
				// A single insert, wrapped in a transaction that the finally block ends, rolling
				// back if the insert throws.
				database.execSQL("insert into filterpackage(packageid,packagepicurl,packageFilterspicurl, type,version,packagetitle,packagedescript,packagedetailFiltersPicUrl,packageDetailDescript) values(?,?,?,?,?,?,?,?,?)",
						new Object[] {packageId,packagePicUrl,packageFiltersPicUrl,type,version,packageTitle,packageDescript,packageDetailFiltersPicUrl,packageDetailDescript });
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	public void updatePackageDetails(int packageId, String packageDetailFiltersPicUrl, String packageDetailDescript) {
	
		SQLiteDatabase database = dbHelper.getWritableDatabase();		
		database.beginTransaction();
		try {	
			database.execSQL("update filterpackage set packagedetailFiltersPicUrl=?, packageDetailDescript=? where packageid=?", new Object[] {packageDetailFiltersPicUrl,packageDetailDescript,packageId});
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	/**
	 * 删除除了指定packageid以外的滤镜包的内容
	 * @param packageId
	 */
	public void deleteFilterPackagesExcept(int packageId) {
		// Keeps only the row for packageId; the detailfilter rows of removed packages are left in
		// place.
		dbHelper.getWritableDatabase().execSQL("delete from filterpackage where packageid!=?", new Object[] { packageId });
	}
	
	public void insertDetailFilters(int packageId, Map<String, String> filterfileNames) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();		
		database.beginTransaction();
		try {
			// Every name-title pair goes in one transaction, committed or rolled back together.
			for(Map.Entry<String, String> entry: filterfileNames.entrySet())	
				database.execSQL("insert into detailfilter(packageid,filterfilename,filtertitle) values(?,?,?)", new Object[] {packageId, entry.getKey(), entry.getValue() });
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
    
	/**
	 * CopyTask
	 *
	 */
	private final class CopyTask implements Runnable {
		private File sourcefile;
		private File destfile;
		private Message msg;

		CopyTask(File sourcefile, File destfile, Message msg) {
			this.sourcefile = sourcefile;
			this.destfile = destfile;
			this.msg = msg;
		}

		@Override
		public void run() {
			// The flag is raised once the thread runs and lowered only after pending items are
			// flushed, so adds made during the copy are queued.
			copying = true;
			FileUtils.copyFile(sourcefile, destfile);
			// Items queued during the copy are written into the database after either copy.
			for (int i = 0; i < pendingItems.size(); i++) {
				GifContent content = pendingItems.get(i);
				content.id = (int) dbHelper.insertImage(content);
				// pendingItems holds the newest item first, and keeps that order at the front of
				// the cache.
				items.add(i, content);
			}
			// Cleared before copying is lowered, so the list is empty by the time addItem inserts
			// directly again.
			pendingItems.clear();
			copying = false;
			// Sent after the flag is lowered, so the reload in handleMessage is not skipped as a
			// reload during a copy.
			msg.sendToTarget();
			// Dropping the reference keeps this task from touching the sent message again.
			msg = null;
		}
	}
	/**
	 * FileCheckTask
	 *
	 */
	private class FileCheckTask implements Runnable {
		private FileCheckCallback callback;
		private final List<GifContent> snapshot;

		protected FileCheckTask(FileCheckCallback callback) {
			this.callback = callback;
			// The snapshot is taken on the thread that calls validateItems, so later cache changes
			// do not alter what gets checked.
			this.snapshot = new ArrayList<GifContent>(items);
		}

		@Override
		public void run() {
			List<GifContent> temp = snapshot;
			final List<GifContent> invalidItems = new ArrayList<GifContent>();
			boolean isRunning = true;
			// A false return from the callback stops the scan; items left unchecked are neither
			// reported nor removed.
			while (!temp.isEmpty() && isRunning) {
				GifContent item = temp.remove(0);
				boolean valid = false;
				// A null entry is never checked and goes into the invalid list.
				if (null != item) {
					valid = FileUtils.exists2(item.path);
					if (null != callback)
						isRunning = callback.onCheckResult(item, valid, false);
				}

				if (!valid) 
					invalidItems.add(item);
			}
			// The finishing call, with null content and finished true, happens only when the
			// callback did not stop the scan.
			if (isRunning && null != callback)
				callback.onCheckResult(null, false, true);
			callback = null;
			// Removal runs on the main-looper handler, so the cache changes on the main thread;
			// deleteFile true also deletes the database rows.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeItems(invalidItems, true);
					invalidItems.clear();
				}
			});
		}
	}
	
	/**
	 * callback of the file check
	 *
	 */
	public interface FileCheckCallback {
		/**
		 * 
		 * @param content GifContent
		 * @param valid boolean
		 * @param finished boolean
		 * @return isRunning boolean
		 */
		public boolean onCheckResult(GifContent content, boolean valid, boolean finished);
	}

	/**
	 * on count changed listener
	 *
	 */
	public interface OnCountChangedListener {

		/**
		 * 
		 * @param type 1 after migration, 2 after reload
		 */
		public void onCountChanged(FilterDbManager dbManager, int type, int count);
	}
}
