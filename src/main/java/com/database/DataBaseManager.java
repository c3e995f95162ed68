/*
 * Keeps a lazily filled, newest-first in-memory cache of media records that mirrors the table
 * behind DataBaseHelper, and runs direct SQL on the same database for download progress, filter
 * packages, detail filters and tips. Callers get records through getContent, which loads the cache
 * with query when it is empty, and change them through insert and deleteContent/deleteID, which
 * update the cache and, on request, the database. checkDB restores a backup into the live database
 * file, and saveDB copies the live file to the backup, each on a worker thread. While either copy
 * runs, the shared checking flag makes insert queue records in newlist and makes query and
 * checkContents return 0. A WeakHandler on the main looper delivers the message sent after a copy
 * to handleMessage, which reloads the cache and notifies the listener.
 */
package com.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.evrilia.EffectItem;
import com.tools.WeakHandler;
import com.utils.Dev_MountInfo;
import com.utils.FileHelper;
import com.utils.MediaFile;
import com.utils.SharedPrefsUtil;
import com.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import milero.mall.FilterPackageInfor;

/**
 * The class serves as the Handler.Callback for its own WeakHandler, so messages sent by checkDB
 * and saveDB are handled on the main looper by handleMessage.
 */
public class DataBaseManager implements Handler.Callback {
    private static DataBaseManager instance = null;

    /**
     * The single instance is built on first use. Building it needs Utils.getApplictionContext()
     * for both the helper and the handler's main looper.
     */
    public static DataBaseManager getInstance() {
        if (instance == null) {
            instance = new DataBaseManager();
        }

        return instance;
    }

    /**
     * Clears the cache, drops the listener and closes the helper, then forgets the instance. The
     * next getInstance call therefore builds a new manager with a new helper and an empty cache.
     */
    public static void release() {
        if (instance != null) {
            instance.contents.clear();
            instance.listener = null;
            instance.dataBaseHelper.close();
            instance = null;
        }
    }

    /**
     * Interface for check the database if it's no
     * existing , if is not existing, delete the record
     * in the database
     */
    public interface OnCheckListener {
        /**
         * Called once per cached record with whether its path exists and finished false. Returning
         * false stops the scan. The closing call, with a null content and finished true, happens
         * only if the scan was never stopped.
         */
        boolean onChecking(DBContent content, boolean exists, boolean finished);
    }

    public interface DataBaseListener {
        /**
         * event is KDataBaseQuery with the cache size after a query, or KDataBaseReady with size 0
         * after a restore check.
         */
        void onChange(DataBaseManager manager, int event, int size);
    }

    /**
     * KDataBaseReady has the same value as KMessageChecked, so the message sent by checkDB is
     * handled by the KDataBaseReady case of handleMessage. KDataBaseQuery has the same value as
     * KMessageSaved, and no case handles that value.
     */
    public static final int KDataBaseReady = 1;
    public static final int KDataBaseQuery = 2;
    private final static String DATABASE_NAME = DataBaseHelper.getDataBaseName();
    /**
     * Both backup paths are relative to MediaFile.getMediaPath(). checkDB tries the new name
     * first, then the app's internal "Private.db", then this old name.
     */
    private final static String DB_BACKUPFILE_OLD = ".db_backup" + File.separator + "Private.db";
    private final static String DB_BACKUPFILE_NEW = ".db_backup" + File.separator + "Private4.db";

    /**
     * In-memory copy of the media records. Inserts go to index 0, so the newest inserted record is
     * first, which queryLatest relies on.
     */
    private ArrayList<DBContent> contents = new ArrayList<DBContent>();
    private DataBaseHelper dataBaseHelper = null;
    private DataBaseListener listener = null;
    private Handler handler = null;
    /**
     * Records inserted while checking is true, newest first. CopyRunnable writes them to the
     * database and clears the list.
     */
    private ArrayList<DBContent> newlist = new ArrayList<DBContent>();
    /**
     * Set to true by CopyRunnable for the whole copy. insert, query and checkContents read it to
     * defer or skip work.
     */
    private boolean checking = false;

    private DataBaseManager() {
        this.dataBaseHelper = new DataBaseHelper(Utils.getApplictionContext());
        this.handler = new WeakHandler(Utils.getApplictionContext().getMainLooper(), this);
    }

    public DataBaseHelper getDataBaseHelper() {
        return dataBaseHelper;
    }

    public void setListener(DataBaseListener listener) {
        this.listener = listener;
    }

    /**
     * Appends the cache to the caller's list and returns that list's total size, including
     * anything already in it. For example, a list that already holds 2 items, with 5 cached
     * records, returns 7. An empty cache is reloaded first, but during a copy query returns 0 and
     * nothing is added.
     */
    public int getContent(List<DBContent> contents) {
        if (contents != null) {
            if (this.contents.size() == 0) {
                query(KDataBaseQuery);
            }
            contents.addAll(this.contents);
            return contents.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns a new list, so callers can change it without affecting the cache.
     */
    public List<DBContent> getContent() {
        if (this.contents.size() == 0) {
            query(KDataBaseQuery);
        }
        return new ArrayList<DBContent>(this.contents);
    }

    /**
     * Returns 1 if an equal record was removed from the cache and 0 otherwise. The database delete
     * runs whenever updateDB is set, even if the record was not cached.
     */
    public int deleteContent(DBContent content, boolean updateDB) {
        if (content == null) {
            return 0;
        }
        int size = this.contents.size();
        this.contents.remove(content);
        if (updateDB) {
            this.dataBaseHelper.delete(content);
        }
        return size - this.contents.size();
    }

    /**
     * Removes only the first cached record whose path equals filepath. The database delete by path
     * is independent of whether a cached record matched.
     */
    public int deleteContent(String filepath, boolean updateDB) {
        if (filepath != null) {
            int size = this.contents.size();
            for (int i = 0; i < size; i++) {
                DBContent dbContent = this.contents.get(i);
                if (dbContent.path.equals(filepath)) {
                    this.contents.remove(i);
                    break;
                }
            }
            if (updateDB) {
                this.dataBaseHelper.delete(filepath);
            }
            return size - this.contents.size();
        }
        return 0;
    }

    /**
     * removeAll drops every cached record equal to any element of list. The return value counts
     * only removals from the cache.
     */
    public int deleteContent(List<DBContent> list, boolean updateDB) {
        if (list == null || list.isEmpty()) {
            return 0;
        }

        int size = this.contents.size();

        this.contents.removeAll(list);

        if (updateDB) {
            this.dataBaseHelper.delete(list);
        }

        return size - this.contents.size();
    }

    /**
     * Finds the cached record for each id. Each search resumes just after the previous match, so
     * ids given in cache order are each found on the first step. For example, with cache ids
     * [9,7,5] and ids [7,5], 7 is found at index 1 and start becomes 2, then 5 is found at
     * (0+2)%3=2 right away. An empty cache skips the inner loop, so the modulo never divides by
     * zero. Ids with no cached record are neither removed nor deleted from the database.
     */
    public int deleteID(List<Integer> ids, boolean updateDB) {

        if (ids == null) {
            return 0;
        }

        int size = this.contents.size();
        int start = 0;
        ArrayList<DBContent> tempList = new ArrayList<DBContent>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(i);
            for (int j = 0; j < size; j++) {
                final int n = (j + start) % size;
                DBContent content = this.contents.get(n);
                if (content.id == id) {
                    start = (j + start + 1) % size;
                    tempList.add(content);
                    break;
                }
            }
        }

        this.contents.removeAll(tempList);

        if (updateDB) {
            this.dataBaseHelper.delete(tempList);
        }

        return size - this.contents.size();
    }

    /**
     * insert the data to database
     *
     * @param path         :the data path
     * @param name         :data name
     * @param date         :data time
     * @param locale       :data locale
     * @param orientation  :data orientation
     * @param thumb_bitmap :data thumb bitmap
     * @return the result of inserting result
     */
    public boolean insert(String path, String name, long date, String locale, int orientation,
                          Bitmap thumb_bitmap) {
        // The result is false only when the helper returns a negative row id. In that case the
        // record is not cached.
        boolean rst = true;
        DBContent content = new DBContent();
        content.path = path;
        content.name = name;
        content.time = date;
        content.locale = locale;
        content.orietation = orientation;
        content.thumb = thumb_bitmap;

        // While a copy is running, the record is only queued in newlist with no id and is not
        // written. The method still returns true. After a copy finishes, CopyRunnable writes the
        // queue into the database.
        if (isChecking()) {
            this.newlist.add(0, content);
        } else {
            // The helper's row id, a long, is narrowed to int and becomes the record's id.
            int id = (int) this.dataBaseHelper.insert(content);
            if (id < 0) {
                rst = false;
            } else {
                content.id = id;
                this.contents.add(0, content);
            }
        }

        return rst;
    }

    /**
     * insert the data with additional info to database
     *
     * @param additionalinfo :data additional info
     * @return the result of inserting result
     */
    public boolean insert(String path, String name, long date, String locale, int orientation,
                          Bitmap thumb_bitmap, String additionalinfo) {
        // Works like the other insert, and also stores additionalinfo in the record's additional
        // field, including the queuing in newlist while a copy runs.
        boolean rst = true;
        DBContent content = new DBContent();
        content.path = path;
        content.name = name;
        content.time = date;
        content.locale = locale;
        content.orietation = orientation;
        content.thumb = thumb_bitmap;
        content.additional = additionalinfo;

        if (isChecking()) {
            this.newlist.add(0, content);
        } else {
            int id = (int) this.dataBaseHelper.insert(content);
            if (id < 0) {
                rst = false;
            } else {
                content.id = id;
                this.contents.add(0, content);
            }
        }

        return rst;
    }

    /**
     * Returns the first cached record when the cache has entries. Otherwise it asks the helper
     * directly, and the result is not added to the cache.
     */
    public DBContent queryLatest() {
        DBContent content = null;
        if (this.contents.size() > 0) {
            content = this.contents.get(0);
        } else {
            content = this.dataBaseHelper.queryLatest();
        }
        return content;
    }

    /**
     * Query data info
     *
     * @param order :the type of query data
     * @return :the number of contents
     */
    public int query(int order) {
        // During a copy this returns 0 without touching the cache or calling the listener.
        if (isChecking()) return 0;
        int size = 0;
        ArrayList<DBContent> contents = new ArrayList<DBContent>();
        // A negative helper result keeps the old cache, but its size is still reported to the
        // listener and returned.
        int rst = this.dataBaseHelper.query(contents, order);

        if (rst >= 0) {
            this.contents.clear();
            this.contents.addAll(contents);
        }
        size = this.contents.size();
        if (listener != null) {
            listener.onChange(this, KDataBaseQuery, size);
        }

        return size;
    }

    /**
     * @return :the number of contents to check
     */
    public int checkContents(OnCheckListener listener) {
        // Returns the cache size at once while the scan runs on a new thread. With an empty cache
        // no thread starts and the listener is never called.
        if (isChecking()) return 0;
        if (this.contents.size() > 0) {
            new Thread(new CheckRunnable(listener)).start();
        }
        return this.contents.size();
    }

    private class CheckRunnable implements Runnable {

        private OnCheckListener onCheckListener = null;

        protected CheckRunnable(OnCheckListener onCheckListener) {
            this.onCheckListener = onCheckListener;
        }

        @Override
        public void run() {
            ArrayList<DBContent> deleteList = new ArrayList<DBContent>();
            boolean isRun = true;
            // The scan walks a copy of the cache taken when the thread starts.
            ArrayList<DBContent> list = new ArrayList<DBContent>(contents);

            while (list.isEmpty() == false && isRun) {
                boolean isExist = false;
                DBContent content = list.remove(0);
                if (content != null) {
                    isExist = FileHelper.exists(content.path);
                    if (this.onCheckListener != null) {
                        isRun = this.onCheckListener.onChecking(content, isExist, false);
                    }
                }
                // A missing record is queued for deletion even on the step where the listener
                // stops the scan. Records already found missing are still deleted after a stop.
                if (!isExist) {
                    deleteList.add(content);
                }
            }

            if (isRun && this.onCheckListener != null) {
                this.onCheckListener.onChecking(null, false, true);
            }
            this.onCheckListener = null;

            // Removes the missing records from memory and from the database on the main thread.
            final ArrayList<DBContent> missingList = deleteList;
            // The deletion is posted to the main-looper handler, so the cache and database are
            // changed on that thread and not on the scan thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deleteContent(missingList, true);
                    missingList.clear();
                }
            });
        }
    }

    /**
     * Restores from a backup only when one of the three candidates exists and the live database
     * file does not. Otherwise the message is sent at once. Either way handleMessage receives what
     * 1, so the cache is reloaded and the listener gets KDataBaseReady. A null context sends
     * nothing.
     */
    public void checkDB(Context context) {
        if (context != null) {
            Message message = this.handler.obtainMessage(KMessageChecked);
            String sdCardRoot = MediaFile.getMediaPath();
            File backup_file = new File(sdCardRoot + DB_BACKUPFILE_NEW);
            if (!backup_file.exists()) {
                backup_file = context.getDatabasePath("Private.db");
            }
            if (!backup_file.exists()) {
                backup_file = new File(sdCardRoot + DB_BACKUPFILE_OLD);
            }
            File database_File = context.getDatabasePath(DATABASE_NAME);
            if (backup_file.exists() && !database_File.exists()) {
                // The database directory is created before the copy thread starts, so the copy has
                // a place to write.
                File parentFile = database_File.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                new Thread(new CopyRunnable(backup_file, database_File, message)).start();
            } else {
                message.sendToTarget();
            }
        }
    }

    /**
     * Copies the live database to the backup only when the file exists and
     * DataBaseHelper.dbchanged is set. The flag is cleared before the copy starts, so a second
     * call without new changes returns early. The backup directory is created even when no copy
     * follows.
     */
    public void saveDB(Context context) {
        if (context != null) {
            File database_File = context.getDatabasePath(DATABASE_NAME);
            if (database_File.exists()) {
                File backup_file = new File(MediaFile.getMediaPath() + DB_BACKUPFILE_NEW);
                File parentFile = backup_file.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }

                if (DataBaseHelper.dbchanged) {
                    DataBaseHelper.dbchanged = false;
                } else {
                    return;
                }

                Message message = this.handler.obtainMessage(KMessageSaved);
                // The KMessageSaved message reaches handleMessage, which has no case for it, so
                // finishing a save triggers no reload.
                new Thread(new CopyRunnable(database_File, backup_file, message)).start();
            }
        }
    }

    /**
     * Sets checking, copies the file, flushes newlist into the database and cache, clears checking
     * and then sends the message. checking is cleared before the send, so the query that
     * handleMessage runs is not skipped.
     */
    private final class CopyRunnable implements Runnable {
        private File fromFile = null;
        private File toFile = null;
        private Message message = null;

        CopyRunnable(File from, File to, Message message) {
            this.fromFile = from;
            this.toFile = to;
            this.message = message;
        }

        @Override
        public void run() {

            checking = true;

            FileHelper.copyFileTo(fromFile, toFile);

            // records inserted while the copy was running are written into the database
            for (int i = 0; i < newlist.size(); i++) {
                DBContent content = newlist.get(i);
                content.id = (int) dataBaseHelper.insert(content);
                contents.add(i, content);
            }

            newlist.clear();

            checking = false;

            this.message.sendToTarget();
            this.message = null;
        }
    }

    /**
     * Only what 1, sent by checkDB, is acted on. Every message returns true, so the handler treats
     * it as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case KDataBaseReady:
                query(KDataBaseQuery);
                if (this.listener != null) {
                    this.listener.onChange(this, KDataBaseReady, 0);
                }
                break;
        }

        return true;
    }

    public boolean isChecking() {
        return this.checking;
    }

    private static final int KMessageChecked = 0x01;
    private static final int KMessageSaved = 0x02;

    /**
     * The four favorite operations share this manager's monitor, so they do not overlap one
     * another or findFileToDB, and each one delegates to the helper.
     */
    public synchronized void updateFavoriteItem(EffectItem item) {
        dataBaseHelper.updateFavoriteItem(item, false);
    }

    public synchronized void removeFavoriteItem(int effect_id) {
        dataBaseHelper.removeFavoriteItem(effect_id);
    }

    public synchronized List<EffectItem> getFavoriteList() {
        return dataBaseHelper.getFavoriteList();
    }

    public synchronized boolean isItemFavorite(int effec_id) {
        return dataBaseHelper.isItemFavorite(effec_id);
    }

    /**
     * Rebuilds the media records after dropping the helper's thumbnails. It scans the media path,
     * then the external SD card's MileRo folder. It then reloads the cache and stores the
     * version under "load_version_db".
     */
    public synchronized void findFileToDB(Context context, int version) {

        dataBaseHelper.deleteThumbnail();

        String imagePath = File.separator + "MileRo" + File.separator;
        String inmPath = MediaFile.getMediaPath();
        File inmDirFile = new File(inmPath);

        // Each directory's inserts run inside one transaction on the helper's writable database,
        // so each directory is committed once. Because insert goes through the manager, files
        // found while a copy runs are only queued in newlist.
        SQLiteDatabase mSQLdb = DataBaseManager.getInstance()
                .getDataBaseHelper().getWritableDatabase();

        if (inmDirFile != null && inmDirFile.exists()) {
            File[] innerPictrues = inmDirFile.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    // The match is a case-sensitive suffix test without the dot. "a.JPG" is
                    // skipped, and any name ending in "jpg" is accepted.
                    return filename.endsWith("jpg") || filename.endsWith("png")
                            || filename.endsWith("bmp") || filename.endsWith("mp4")
                            || filename.endsWith("3gp");
                }
            });

            if (innerPictrues != null) {
            mSQLdb.beginTransaction();
            for (int i = 0; i < innerPictrues.length; i++) {
                // Each file is stored with its path, name and lastModified time, an empty locale,
                // orientation 0 and no thumbnail.
                DataBaseManager
                        .getInstance()
                        .insert(innerPictrues[i].getPath(), innerPictrues[i].getName(),
                                innerPictrues[i].lastModified(), "", 0, null);
            }
            mSQLdb.setTransactionSuccessful();
            mSQLdb.endTransaction();
            }
        }


        // When there is no external SD path, only the media path is scanned.
        String exm =  Dev_MountInfo.getInstance().getExternalSDPath(context);
        if (exm != null){
        	String exmPath = exm + imagePath;
        	File exmDirFile = new File(exmPath);
        	
        	if (exmDirFile != null && exmDirFile.exists()) {
        		File[] externalPictrues = exmDirFile.listFiles(new FilenameFilter() {
        			
        			@Override
        			public boolean accept(File dir, String filename) {
        				return filename.endsWith("jpg") || filename.endsWith("png")
        						|| filename.endsWith("bmp") || filename.endsWith("mp4")
        						|| filename.endsWith("3gp");
        			}
        		});
        		
        		if(externalPictrues != null){
                    mSQLdb.beginTransaction();
                    for (int j = 0; j < externalPictrues.length; j++) {
                        DataBaseManager
                                .getInstance()
                                .insert(externalPictrues[j].getPath(), externalPictrues[j]
                                                .getName(), externalPictrues[j].lastModified(), "",
                                        0, null);
                    }
                    mSQLdb.setTransactionSuccessful();
                    mSQLdb.endTransaction();
        		}
        	}
        }
        
        // Replaces the cache with the rows now in the database and notifies the listener. During a
        // copy this returns 0 and the cache is left as it was.
        query(KDataBaseQuery);

        // The version is stored only after both scans and the reload have run.
        SharedPrefsUtil.saveInt("load_version_db", version);

    }

    /**
     * Builds records from the "MileRo/Original" folder on external storage without touching the
     * database or the cache. It returns null when the folder is missing and an empty list when
     * listing fails. Ids are 100000 plus the listing index, so files a(time 5) and b(time 9) get
     * ids 100000 and 100001 and are returned as [b, a].
     */
    public synchronized List<DBContent> findOriginalFileToDB() {

        String imagePath = File.separator + "MileRo" + File.separator;
        String original = imagePath + "Original" + File.separator;
        String inmPath = Environment.getExternalStorageDirectory().getPath()
                + original;
        File inmDirFile = new File(inmPath);

        List<DBContent> contentslist = null;

        if (inmDirFile != null && inmDirFile.exists()) {

            File[] innerPictrues = inmDirFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith("jpg") || filename.endsWith("png")
                            || filename.endsWith("bmp") || filename.endsWith("mp4")
                            || filename.endsWith("3gp");
                }
            });

            contentslist = new ArrayList<DBContent>();

            // newest first
            Comparator<DBContent> cont = new Comparator<DBContent>() {
                @Override
                public int compare(DBContent datamap1, DBContent datamap2) {

                    // The order is descending by time. Collections.sort is stable, so files with
                    // equal times keep their listing order.
                    if (datamap1.time > datamap2.time) {
                        return -1;
                    } else if (datamap1.time == datamap2.time) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            };

            if (innerPictrues != null) {
            for (int i = 0; i < innerPictrues.length; i++) {
                DBContent contents = new DBContent();
                contents.id = 100000 + i;
                contents.path = innerPictrues[i].getPath();
                contents.name = innerPictrues[i].getName();
                contents.time = innerPictrues[i].lastModified();
                contents.locale = "";
                contents.orietation = 0;
                contentslist.add(contents);
            }
            }
            Collections.sort(contentslist, cont);
        }
        return contentslist;
    }

    /**
     * Writes one filedownlog row per map entry, mapping thread id to downloaded length, with the
     * shared name, path, file length and finish time. If any insert throws, endTransaction in
     * finally runs before setTransactionSuccessful, so none of the rows are committed.
     */
    public void saveDowninfor(String downname, String downpath, Map<Integer, Integer> map, long filelen, long downfinishtime) {
        SQLiteDatabase mSQLdb = this.dataBaseHelper.getWritableDatabase();

        mSQLdb.beginTransaction();

        try {
            for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                mSQLdb.execSQL(
                        "insert into filedownlog(downname,downpath,threadid, downlength,filelength,downfinishtime) values(?,?,?,?,?,?)",
                        new Object[]{downname, downpath, entry.getKey(), entry.getValue(), filelen, downfinishtime});
            }
            mSQLdb.setTransactionSuccessful();
        } finally {
            mSQLdb.endTransaction();
        }

    }

    /**
     * Maps thread id to downloaded length for the path. If two rows share a thread id, the later
     * row wins.
     */
    public Map<Integer, Integer> getData(String downpath) {
        SQLiteDatabase mSQLdb = this.dataBaseHelper.getReadableDatabase();
        Cursor cursor = mSQLdb
                .rawQuery(
                        "select threadid, downlength from filedownlog where downpath=?",
                        new String[]{downpath});

        Map<Integer, Integer> data = new HashMap<Integer, Integer>();
        while (cursor.moveToNext()) {
            data.put(cursor.getInt(0), cursor.getInt(1));
        }
        cursor.close();
        return data;
    }

    /**
     * Returns the file length of the last matching row, read as an int, or 0 when no row matches.
     */
    public int getFileLen(String downpath) {
        SQLiteDatabase mSQLdb = this.dataBaseHelper.getReadableDatabase();
        Cursor cursor = mSQLdb
                .rawQuery(
                        "select filelength from filedownlog where downpath=?",
                        new String[]{downpath});

        int fileLen = 0;

        while (cursor.moveToNext()) {
            fileLen = cursor.getInt(0);
        }
        cursor.close();
        return fileLen;
    }

    /**
     * The map is keyed by downloaded length, so rows with equal downlength collapse into one
     * entry, and the later row's file length wins.
     */
    public Map<Integer, Integer> getDownLen_Filelen(String downname) {
        SQLiteDatabase mSQLdb = this.dataBaseHelper.getReadableDatabase();
        Cursor cursor = mSQLdb
                .rawQuery(
                        "select downlength, filelength from filedownlog where downname=?",
                        new String[]{downname});

        Map<Integer, Integer> data = new HashMap<Integer, Integer>();
        while (cursor.moveToNext()) {
            data.put(cursor.getInt(0), cursor.getInt(1));
        }
        cursor.close();
        return data;
    }

    /**
     * Changes downlength only on the row that matches all of name, path and thread id.
     */
    public void updateDowninfor(String downname, String downpath, int threadid, int pos) {
        SQLiteDatabase mSQLdb = this.dataBaseHelper.getWritableDatabase();

        mSQLdb.execSQL(
                "update filedownlog set downlength=? where downname=? and downpath=? and threadid=?",
                new Object[]{pos, downname, downpath, threadid});


    }

    /**
     * Sets the finish time on every row for that name and path.
     */
    public void updateDowninfor(String downname, String downpath, long downfinishtime) {
        SQLiteDatabase mSQLdb = this.dataBaseHelper.getWritableDatabase();

        mSQLdb.execSQL(
                "update filedownlog set downfinishtime=? where downname=? and downpath=?",
                new Object[]{downfinishtime, downname, downpath});
    }

    /**
     * Removes every progress row for the path, whatever its name or thread.
     */
    public void deleteDowninfor(String downpath) {
        SQLiteDatabase mSQLdb = this.dataBaseHelper.getWritableDatabase();
        mSQLdb.execSQL("delete from filedownlog where downpath=?",
                new Object[]{downpath});

    }

    /**
     * Removes every progress row with that name.
     */
    public void deleteDowninforByName(String downname) {
        SQLiteDatabase mSQLdb = this.dataBaseHelper.getWritableDatabase();
        mSQLdb.execSQL("delete from filedownlog where downname=?",
                new Object[]{downname});

    }

    /**
     * Inserts one filterpackage row in its own transaction. If the insert throws, nothing is
     * committed.
     */
    public void saveFilterpackage(int packageid, String packagepicurl, String packageFilterspicurl, int type, int version, String packagetitle, String packagedescript, String packagedetailFiltersPicUrl, String packageDetailDescript) {
        SQLiteDatabase mSQLdb = this.dataBaseHelper.getWritableDatabase();
        mSQLdb.beginTransaction();
        try {
            mSQLdb.execSQL("insert into filterpackage(packageid,packagepicurl,packageFilterspicurl, type,version,packagetitle,packagedescript,packagedetailFiltersPicUrl,packageDetailDescript) values(?,?,?,?,?,?,?,?,?)",
                    new Object[]{packageid, packagepicurl, packageFilterspicurl, type, version, packagetitle, packagedescript, packagedetailFiltersPicUrl, packageDetailDescript});
            mSQLdb.setTransactionSuccessful();
        } finally {
            mSQLdb.endTransaction();
        }
    }

    /**
     * Reads columns 1 to 7 of "select *" by position, skipping column 0. This needs the table's
     * column order to match the insert order in saveFilterpackage. The detail URL and detail
     * description are not read here.
     */
    public List<FilterPackageInfor> getFilterpackages() {

        List<FilterPackageInfor> fpilist = new ArrayList<FilterPackageInfor>();

        SQLiteDatabase mSQLdb = this.dataBaseHelper.getReadableDatabase();
        Cursor cursor = mSQLdb.rawQuery("select * from filterpackage", null);

        FilterPackageInfor fpi;

        while (cursor.moveToNext()) {
            int packageid = cursor.getInt(1);
            String packagepicurl = cursor.getString(2);
            String packageFilterspicurl = cursor.getString(3);
            int type = cursor.getInt(4);
            int version = cursor.getInt(5);
            String packagetitle = cursor.getString(6);
            String packagedescript = cursor.getString(7);

            fpi = new FilterPackageInfor(packageid, packagepicurl, packageFilterspicurl, type, version, packagetitle, packagedescript);
            if (type == 0) {//VIP包裹
                // Packages of type 0 are listed only when the "viplevel" preference, default 1, is
                // above 1.
                int viplevel = SharedPrefsUtil.getInt("viplevel", 1);
                if (viplevel > 1) {
                    fpilist.add(fpi);
                }
            } else {
                fpilist.add(fpi);
            }
        }
        cursor.close();
        return fpilist;
    }

    /**
     * Updates the two detail fields of the matching package. An unknown packageid changes nothing.
     */
    public void updateFilterpackage(int packageid, String packagedetailFiltersPicUrl, String packageDetailDescript) {
        SQLiteDatabase mSQLdb = this.dataBaseHelper.getWritableDatabase();
        mSQLdb.beginTransaction();
        try {
            mSQLdb.execSQL("update filterpackage set packagedetailFiltersPicUrl=?, packageDetailDescript=? where packageid=?",
                    new Object[]{packagedetailFiltersPicUrl, packageDetailDescript, packageid});
            mSQLdb.setTransactionSuccessful();
        } finally {
            mSQLdb.endTransaction();
        }
    }

    public void deleteFilterpackage(int packageid) {
        SQLiteDatabase mSQLdb = this.dataBaseHelper.getWritableDatabase();
        mSQLdb.execSQL("delete from filterpackage where packageid=?", new Object[]{packageid});

    }

    /**
     * This getter and the three that follow pass the id as a string argument and return the column
     * from the last matching row, or null when none match.
     */
    public String getpackageDetailDescript(int packageid) {

        String _packageid = Integer.toString(packageid);

        SQLiteDatabase mSQLdb = this.dataBaseHelper.getReadableDatabase();
        Cursor cursor = mSQLdb.rawQuery("select packageDetailDescript from filterpackage where packageid=?", new String[]{_packageid});
        String packageDetailDescript = null;
        while (cursor.moveToNext()) {
            packageDetailDescript = cursor.getString(0);
        }
        cursor.close();

        return packageDetailDescript;
    }

    public String getpackageFilterspicurl(int packageid) {

        String _packageid = Integer.toString(packageid);

        SQLiteDatabase mSQLdb = this.dataBaseHelper.getReadableDatabase();
        Cursor cursor = mSQLdb.rawQuery("select packageFilterspicurl from filterpackage where packageid=?", new String[]{_packageid});
        String packageFilterspicurl = null;
        while (cursor.moveToNext()) {
            packageFilterspicurl = cursor.getString(0);
        }
        cursor.close();

        return packageFilterspicurl;
    }

    public String getpackagedetailFiltersPicUrl(int packageid) {

        String _packageid = Integer.toString(packageid);

        SQLiteDatabase mSQLdb = this.dataBaseHelper.getReadableDatabase();
        Cursor cursor = mSQLdb.rawQuery("select packagedetailFiltersPicUrl from filterpackage where packageid=?", new String[]{_packageid});
        String packageDetailFiltersPicUrl = null;
        while (cursor.moveToNext()) {
            packageDetailFiltersPicUrl = cursor.getString(0);
        }
        cursor.close();

        return packageDetailFiltersPicUrl;
    }

    public String getpackagedetailtitle(int packageid) {

        String _packageid = Integer.toString(packageid);

        SQLiteDatabase mSQLdb = this.dataBaseHelper.getReadableDatabase();
        Cursor cursor = mSQLdb.rawQuery("select packagetitle from filterpackage where packageid=?", new String[]{_packageid});
        String packagetitle = null;
        while (cursor.moveToNext()) {
            packagetitle = cursor.getString(0);
        }
        cursor.close();

        return packagetitle;
    }

    /**
     * Deletes every package row except the one with the given id.
     */
    public void deleteAllfilterPackageExcept(int specilpackageid) {
        SQLiteDatabase mSQLdb = this.dataBaseHelper.getWritableDatabase();
        mSQLdb.execSQL("delete from filterpackage where packageid!=?", new Object[]{specilpackageid});
    }

    /**
     * Lists id and title in cursor order, which the LinkedHashMap keeps. Only packages that
     * Utils.filterPackageIsInstalled accepts are included. For id 3 the check uses the name
     * "filter_3" and the path MediaFile.getFiltersPath() + "3/filter_3.zip".
     */
    public Map<Integer, String> getfilterpackageID_tilte() {

        Map<Integer, String> packageid_tilte = new LinkedHashMap<Integer, String>();

        SQLiteDatabase mSQLdb = this.dataBaseHelper.getReadableDatabase();
        Cursor cursor = mSQLdb.rawQuery("select packageid,packagetitle from filterpackage", null);

        while (cursor.moveToNext()) {

            int packageid = cursor.getInt(0);
            String packagetitle = cursor.getString(1);

            String name = "filter_" + packageid;

            String path = MediaFile.getFiltersPath() + packageid
                    + File.separator + name + ".zip";

            if (Utils.filterPackageIsInstalled(name, path)) {
                packageid_tilte.put(packageid, packagetitle);
            }

        }
        cursor.close();
        return packageid_tilte;
    }

    /**
     * Stores one detailfilter row per file-name/title pair, all in one transaction.
     */
    public void saveDetailfilter(int packageid, Map<String, String> filenames_filtertitles) {
        SQLiteDatabase mSQLdb = this.dataBaseHelper.getWritableDatabase();
        mSQLdb.beginTransaction();
        try {
            for (Map.Entry<String, String> entry : filenames_filtertitles.entrySet()) {
                mSQLdb.execSQL("insert into detailfilter(packageid,filterfilename,filtertitle) values(?,?,?)",
                        new Object[]{packageid, entry.getKey(), entry.getValue()});
            }
            mSQLdb.setTransactionSuccessful();
        } finally {
            mSQLdb.endTransaction();
        }
    }

    public void deleteDetailfilter(int packageid) {
        SQLiteDatabase mSQLdb = this.dataBaseHelper.getWritableDatabase();
        // Removes every detail filter row of the package.
        mSQLdb.execSQL("delete from detailfilter where packageid=?", new Object[]{packageid});
    }

    //内置滤镜包1是否已安装
    public boolean isSpecialPackageInstalled() {

        boolean isInstalled = false;

        // The check stops at the first filter file of package 1 that counts as installed. Its path
        // has an extra "filter_1" folder and uses the filter's own file name. For the file "f2",
        // the path is MediaFile.getFiltersPath() + "1/filter_1/f2.zip".
        String strpackageid = Integer.toString(1);

        SQLiteDatabase mSQLdb = this.dataBaseHelper.getReadableDatabase();
        Cursor cursor = mSQLdb.rawQuery("select filterfilename from detailfilter where packageid=?", new String[]{strpackageid});

        while (cursor.moveToNext()) {

            String filterfilename = cursor.getString(0);
            String path = MediaFile.getFiltersPath() + "1" + File.separator + "filter_1" + File.separator + filterfilename + ".zip";

            if (Utils.filterPackageIsInstalled(filterfilename, path)) {
                isInstalled = true;
                break;
            }
        }

        cursor.close();

        return isInstalled;
    }

    public Map<String, String> getPackageFilter_FileNames_FilterNames(int packageid) {

        String strpackageid = Integer.toString(packageid);

        SQLiteDatabase mSQLdb = this.dataBaseHelper.getReadableDatabase();
        Cursor cursor = mSQLdb.rawQuery("select filterfilename, filtertitle from detailfilter where packageid=?", new String[]{strpackageid});

        // Keeps row order. If a file name appears twice, the later title replaces the earlier one
        // and the entry keeps its first position.
        Map<String, String> filenames_filterTitles = new LinkedHashMap<String, String>();

        while (cursor.moveToNext()) {
            filenames_filterTitles.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();

        return filenames_filterTitles;

    }

    //注意packageid=1为内置滤镜包，根据VIP_Level设置显示图标
    public List<String> getPackageFilter_FileNames(int packageid) {

        List<String> filternames = new ArrayList<String>();

        Map<String, String> filenames_filtertitles = DataBaseManager.getInstance().getPackageFilter_FileNames_FilterNames(packageid);

        if (filenames_filtertitles.size() > 0) {

            int i = 0;
            int size = 0;

            if (packageid == 1) {
                int viplevel = SharedPrefsUtil.getInt("viplevel", 1);
                size = viplevel - 1;
            } else {
                size = filenames_filtertitles.size();
            }

            for (Map.Entry<String, String> entry : filenames_filtertitles.entrySet()) {
                if (i < size) {
                    String filtername = entry.getKey();
                    filternames.add(filtername);
                    i++;
                }
            }

        }
        return filternames;
    }

    /**
     * Uses the same cap as getPackageFilter_FileNames but returns the filter titles instead of the
     * file names, in the same row order.
     */
    public List<String> getPackageFilter_FilterNames(int packageid) {

        List<String> filternames = new ArrayList<String>();

        Map<String, String> filenames_filtertitles = DataBaseManager.getInstance().getPackageFilter_FileNames_FilterNames(packageid);

        if (filenames_filtertitles.size() > 0) {

            int i = 0;
            int size = 0;


            if (packageid == 1) {
                int viplevel = SharedPrefsUtil.getInt("viplevel", 1);
                size = viplevel - 1;
            } else {
                size = filenames_filtertitles.size();
            }


            for (Map.Entry<String, String> entry : filenames_filtertitles.entrySet()) {
                if (i < size) {
                    String filtername = entry.getValue();
                    filternames.add(filtername);
                    i++;
                }
            }
        }

        return filternames;
    }

    /**
     * Inserts one tips row in its own transaction. If the insert throws, nothing is committed.
     */
    public void saveTips(int tipsid, int type, String content) {
        SQLiteDatabase mSQLdb = this.dataBaseHelper.getWritableDatabase();
        mSQLdb.beginTransaction();
        try {
            mSQLdb.execSQL("insert into tips(tipid,type,content) values(?,?,?)",
                    new Object[]{tipsid, type, content});
            mSQLdb.setTransactionSuccessful();
        } finally {
            mSQLdb.endTransaction();
        }
    }

    /**
     * Returns the content of every tip of the given type in cursor order, or an empty list when
     * there are none.
     */
    public List<String> getTips(int type) {

        List<String> tips = new ArrayList<>();

        String strtype = Integer.toString(type);

        SQLiteDatabase mSQLdb = this.dataBaseHelper.getReadableDatabase();
        Cursor cursor = mSQLdb.rawQuery("select content from tips where type=?",
                new String[]{strtype});

        while (cursor.moveToNext()) {
            String tip = cursor.getString(0);
            tips.add(tip);
        }
        cursor.close();

        return tips;
    }
}
