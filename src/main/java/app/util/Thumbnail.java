package app.util;

import android.graphics.Bitmap;

import com.utils.ThumbnailManager;

/**
 * The app's thumbnail files under the names their callers use; each one is the matching
 * {@link ThumbnailManager} call.
 */
public final class Thumbnail {

    public static boolean makeThumbnail(String path) {
        return ThumbnailManager.saveOrUpdateThumbnail(path);
    }

    public static Bitmap loadThumbnail(String path, boolean checkLifeTime) {
        return ThumbnailManager.getThumbnailBitmap(path, checkLifeTime);
    }

    public static boolean deleteThumbnail(String path) {
        return ThumbnailManager.deleteThumbnail(path);
    }
}
