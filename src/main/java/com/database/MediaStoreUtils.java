/*
 * Maps a file path to media store rows by matching the DATA column, then deletes, updates or reads
 * those rows through their item URIs. findId is the shared lookup: deleteFromMediaStore loops on
 * it, and insertOrUpdateImage uses it to choose between an update and insertImage. When
 * insertImage's insert is refused, it falls back to a media-scanner broadcast. refreshImageEntry
 * runs update-or-insert and then always broadcasts a scan. getDataPath and getThumbnailInfo turn
 * any exception into null, while findId lets resolver exceptions reach the caller.
 */
package com.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/** Keeps the system media store in step with the photos and videos the app writes and deletes. */
public class MediaStoreUtils {

    /**
     * The external images table, used by every image lookup, insert and update below.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * Filled by getThumbnailInfo from one thumbnail row: the thumbnail file's path and its pixel
     * size.
     */
    public static class ThumbnailInfo {
        public String path;
        public int width;
        public int height;
    }

    /** Removes the entries of path from the image and video tables, each by its item uri. */
    public static void deleteFromMediaStore(Context context, String path) {
        ContentResolver cr = context.getContentResolver();
        Uri[] tables = new Uri[] { IMAGES, MediaStore.Video.Media.EXTERNAL_CONTENT_URI };
        for (Uri table : tables) {
            long id;
            // Loops because several rows can share one DATA path; each pass finds the first row
            // still left.
            while ((id = findId(cr, table, path)) >= 0) {
                // Stopping when delete removes nothing keeps a row that findId keeps finding, but
                // that cannot be deleted, from spinning this loop forever.
                if (cr.delete(ContentUris.withAppendedId(table, id), null, null) <= 0) {
                    break;
                }
            }
        }
    }

    /**
     * Adds an entry for the image at path. A media store that doesn't take paths from apps refuses
     * the insert; the file is then handed to the media scanner instead and null is returned.
     */
    public static Uri insertImage(Context context, String path) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        // DATA holds the full path, which is also the key that findId matches on later.
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        // File.length gives 0 for a missing file, so a row can be inserted with size 0.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // The type comes from the extension alone: "A.PNG" lowercases to end in ".png" and gets
        // image/png, and every other name is labelled image/jpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, path.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
        // DATE_TAKEN stores milliseconds as lastModified gives them, unlike DATE_MODIFIED in
        // insertOrUpdateImage, which is divided down to seconds.
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, file.lastModified());
        try {
            // May return null from the resolver as well as from the refused-insert branch, so
            // callers must check.
            return context.getContentResolver().insert(IMAGES, values);
        } catch (IllegalArgumentException e) {
            scanMediaFile(context, path);
            return null;
        }
    }

    /** Updates the entry for path when there is one, else inserts it. */
    public static void insertOrUpdateImage(Context context, String path) {
        File file = new File(path);
        ContentResolver cr = context.getContentResolver();
        long id = findId(cr, IMAGES, path);
        if (id < 0) {
            // With no row, this inserts a full entry, and the returned URI is dropped.
            insertImage(context, path);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // DATE_MODIFIED is in seconds: 123456789 ms becomes 123456 s.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        cr.update(ContentUris.withAppendedId(IMAGES, id), values, null, null);
    }

    /** The _id of the entry of table whose file is path, or -1. */
    private static long findId(ContentResolver cr, Uri table, String path) {
        Cursor c = null;
        try {
            c = cr.query(table, new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.DATA + "=?",
                    new String[] { path }, null);
            // Takes only the first matching row's id, and -1 for a null or empty cursor; the
            // finally closes the cursor on every path.
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static void refreshImageEntry(Context context, String path) {
        // When insertImage's insert is refused, a scan was already sent, so two scan requests go
        // out for the same path.
        insertOrUpdateImage(context, path);
        scanMediaFile(context, path);
    }

    public static void scanMediaFile(Context context, String path) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

    /**
     * Reads the DATA column of a content URI's first row; returns null for no row, a null cursor
     * or any exception.
     */
    public static String getDataPath(Uri uri, Context context) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    public static String getThumbnailPathByPath(Context context, String path) {
        ThumbnailInfo info = getThumbnailInfo(context, path);
        // Null when either of getThumbnailInfo's two lookups finds nothing or throws.
        return info == null ? null : info.path;
    }

    /** The media store's mini thumbnail of the image at path, or null. */
    public static ThumbnailInfo getThumbnailInfo(Context context, String path) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(IMAGES, new String[] { MediaStore.MediaColumns._ID },
                    MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            long id = c.getLong(0);
            // The first cursor is closed before the variable is reused, because the finally only
            // sees the second one.
            c.close();
            c = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.WIDTH,
                            MediaStore.Images.Thumbnails.HEIGHT },
                    MediaStore.Images.Thumbnails.IMAGE_ID + "=?", new String[] { String.valueOf(id) }, null);
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            ThumbnailInfo info = new ThumbnailInfo();
            info.path = c.getString(0);
            info.width = c.getInt(1);
            info.height = c.getInt(2);
            return info;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
