/*
 * Creates and upgrades the MsgInfo table that MessageStore reads and writes. The database is
 * opened through DbContextWrapper, so the file lands in the files directory. Column names come
 * from MsgColumn, and _id is a local autoincrement key, separate from the server's msg_id.
 */
package com.baidu.android.feedback.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class FeedbackDbHelper extends SQLiteOpenHelper {

    public FeedbackDbHelper(Context context, String dbPath, int version) {
        super(new DbContextWrapper(context), dbPath, null, version);
    }

    private void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS MsgInfo");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE MsgInfo (" + MsgColumn._id.name()
                + " INTEGER PRIMARY KEY AUTOINCREMENT , " + MsgColumn.msg_id.name() + " INTEGER NOT NULL, "
                + MsgColumn.msg_from.name() + " INTEGER NOT NULL, " + MsgColumn.has_read.name() + " BOOLEAN NOT NULL, "
                + MsgColumn.msg_body.name() + " TEXT NOT NULL, " + MsgColumn.time.name() + " TEXT NOT NULL);";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades keep no data: moving to a higher version drops the table and recreates it
        // empty.
        dropTable(db);
        onCreate(db);
    }

}
