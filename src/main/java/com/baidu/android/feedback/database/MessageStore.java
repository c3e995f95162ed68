/*
 * Stores feedback messages in the MsgInfo SQLite table through static methods that are
 * synchronized on the class. Each public method gets a writable database from a lazily created
 * shared FeedbackDbHelper, runs one insert, update or query, then closes the database. If the
 * database cannot be opened, the method returns -1 or null instead of throwing. Rows map to
 * FeedbackMessage fields, with msg_from holding the message type; listMessages also fills the
 * queue id from _id.
 */
package com.baidu.android.feedback.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.android.feedback.message.FeedbackMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MessageStore {

    /**
     * Rewrites every column of the row whose local _id equals queueId. Returns the number of rows
     * changed, which is 0 when no row matches.
     */
    public synchronized static int updateMessage(Context context, long queueId, FeedbackMessage msg) {
        SQLiteDatabase db = getDatabase(context);
        if (db == null) {
            return -1;
        }
        String whereClause = MsgColumn._id.name() + "=?";
        String[] whereArgs = { "" + queueId };
        ContentValues values = new ContentValues();
        values.put(MsgColumn.msg_id.name(), msg.getMsgId());
        values.put(MsgColumn.msg_from.name(), msg.getMsgType());
        values.put(MsgColumn.has_read.name(), msg.isHasRead());
        values.put(MsgColumn.msg_body.name(), msg.getMsgBody());
        values.put(MsgColumn.time.name(), msg.getTime());
        int row = db.update("MsgInfo", values, whereClause, whereArgs);
        db.close();
        return row;
    }

    public synchronized static long insertMessage(Context context, FeedbackMessage msg) {
        SQLiteDatabase db = getDatabase(context);
        if (db == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(MsgColumn.msg_id.name(), msg.getMsgId());
        values.put(MsgColumn.msg_from.name(), msg.getMsgType());
        values.put(MsgColumn.has_read.name(), msg.isHasRead());
        values.put(MsgColumn.msg_body.name(), msg.getMsgBody());
        values.put(MsgColumn.time.name(), msg.getTime());
        // No _id is supplied, so replace always adds a new row. It returns the new _id, or -1 if
        // the write fails.
        long id = db.replace("MsgInfo", null, values);
        db.close();
        return id;
    }

    /**
     * Any exception from opening the database, such as an unwritable file, is printed and turned
     * into a null return that callers check.
     */
    private static SQLiteDatabase getDatabase(Context context) {
        SQLiteOpenHelper helper = getDbHelper(context);
        if (helper == null) {
            return null;
        }
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return db;
    }

    /**
     * Looks up a message by server msg_id. The selection string carries its own limit clause, so
     * at most one row is read. If nothing matches, an empty FeedbackMessage is still returned
     * rather than null. has_read and the queue id are not loaded.
     */
    public synchronized static FeedbackMessage getMessage(Context context, long messageId) {
        SQLiteDatabase db = getDatabase(context);
        if (db == null) {
            return null;
        }

        String where = MsgColumn.msg_id.name() + " = " + messageId;

        String sql = where + " limit 1";
        sql = sql + ";";
        Cursor c = db.query("MsgInfo", null, sql, null, null, null, null);

        int typeColumn = c.getColumnIndex(MsgColumn.msg_from.name());
        int textColumn = c.getColumnIndex(MsgColumn.msg_body.name());
        int msgIdColumn = c.getColumnIndex(MsgColumn.msg_id.name());
        int timeColumn = c.getColumnIndex(MsgColumn.time.name());
        c.getColumnIndex(MsgColumn._id.name());

        FeedbackMessage msg = new FeedbackMessage();

        while (c.moveToNext()) {
            msg.setMsgType(c.getInt(typeColumn));
            msg.setMsgBody(c.getString(textColumn));
            msg.setMsgId(c.getLong(msgIdColumn));
            msg.setTime(c.getLong(timeColumn));
        }
        c.close();
        db.close();
        return msg;
    }

    /**
     * Pages messages by server msg_id. toBefore picks ids below beginId, newest first; otherwise
     * ids above beginId, oldest first. A beginId of 0 or less adds no bound. Example: beginId 50,
     * count 10 and toBefore true give the ten highest ids under 50, in descending order.
     */
    public synchronized static List listMessages(Context context, long beginId, int count, boolean toBefore) {
        SQLiteDatabase db = getDatabase(context);
        if (db == null) {
            return null;
        }
        List msgList = new ArrayList();

        String where = MsgColumn.msg_id.name();
        if (toBefore) {
            // get the msg which're message id less than begin id.
            if (beginId > 0) {
                where += (" < " + beginId);
            }
        }
        else {
            // get the msg which're message id greater than begin id.
            if (beginId > 0) {
                where += ((" > " + beginId));
            }
        }
        // Ordering and limit are appended to the selection text itself, because query is called
        // with null orderBy and null limit.
        if (toBefore) {
            where += " order by msg_id DESC";
        }
        else {
            where += " order by msg_id ASC";
        }
        where = where + " limit " + count;
        where = where + ";";
        Cursor c = db.query("MsgInfo", null, where, null, null, null, null);
        int typeColumn = c.getColumnIndex(MsgColumn.msg_from.name());
        int textColumn = c.getColumnIndex(MsgColumn.msg_body.name());
        int msgIdColumn = c.getColumnIndex(MsgColumn.msg_id.name());
        int timeColumn = c.getColumnIndex(MsgColumn.time.name());
        int queueIdColumn = c.getColumnIndex(MsgColumn._id.name());

        while (c.moveToNext()) {
            FeedbackMessage feedbackMsg = new FeedbackMessage();
            feedbackMsg.setMsgType(c.getInt(typeColumn));
            feedbackMsg.setMsgBody(c.getString(textColumn));
            feedbackMsg.setMsgId(c.getLong(msgIdColumn));
            feedbackMsg.setTime(c.getLong(timeColumn));
            feedbackMsg.setQueueId(c.getLong(queueIdColumn));
            msgList.add(feedbackMsg);
        }
        c.close();
        db.close();
        return msgList;
    }

    /**
     * One helper is shared by the whole process, built on first use from whichever context arrives
     * first.
     */
    private static FeedbackDbHelper dbHelper;

    private synchronized static FeedbackDbHelper getDbHelper(Context context) {
        if (dbHelper == null) {
            // Creates the files directory if it is missing, before the path is handed to the
            // helper.
            File filesDir = new File(context.getFilesDir().toString());
            if (!filesDir.exists()) {
                filesDir.mkdirs();
            }
            String dbPath = filesDir.getAbsolutePath() + "/baidu_feedback.db";
            dbHelper = new FeedbackDbHelper(context, dbPath, 1);
        }
        return dbHelper;
    }

}
