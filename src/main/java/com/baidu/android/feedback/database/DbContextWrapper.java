/*
 * Redirects database file lookups. getDatabasePath ignores the requested name and returns
 * baidu_feedback.db under the files directory, creating missing parent directories.
 * openOrCreateDatabase opens that same file, ignoring the mode and factory arguments.
 */
package com.baidu.android.feedback.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Places the feedback database in the app's files directory instead of the default database path.
 */
class DbContextWrapper extends ContextWrapper {

    public DbContextWrapper(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        File filesDir = new File(getFilesDir().toString());
        String dbPath = filesDir.getAbsolutePath() + "/baidu_feedback.db";
        if (!dbPath.endsWith(".db")) {
            dbPath += ".db";
        }
        File result = new File(dbPath);

        if (!result.getParentFile().exists()) {
            result.getParentFile().mkdirs();
        }
        return result;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // Both overrides resolve to the same file, so whichever one the helper calls, it opens
        // baidu_feedback.db in the files directory.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }
}
