package com.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/** Keeps the system media store in step with the photos and videos the app writes and deletes. */
public class MediaStoreUtils {

    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    public static class ThumbnailInfo {
        public String path;
        public int width;
        public int height;
    }

    public static void deleteFromMediaStore(Context context, String path) {
        ContentResolver cr = context.getContentResolver();
        String[] args = new String[] { path };
        cr.delete(IMAGES, MediaStore.MediaColumns.DATA + "=?", args);
        cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", args);
    }

    public static Uri insertImage(Context context, String path) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, path.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, file.lastModified());
        return context.getContentResolver().insert(IMAGES, values);
    }

    /** Updates the entry for path when there is one, else inserts it. */
    public static void insertOrUpdateImage(Context context, String path) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        int n = context.getContentResolver().update(IMAGES, values, MediaStore.MediaColumns.DATA + "=?",
                new String[] { path });
        if (n <= 0) {
            insertImage(context, path);
        }
    }

    public static void refreshImageEntry(Context context, String path) {
        insertOrUpdateImage(context, path);
        scanMediaFile(context, path);
    }

    public static void scanMediaFile(Context context, String path) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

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
