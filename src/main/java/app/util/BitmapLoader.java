/*
 * Creates, stores and reads JPEG thumbnails for image files, each keyed by a hash of the source
 * path. makeThumbnail decodes the image at the current thumbnail size, writes it through
 * saveBitmap to the path from getThumbnailPath, and then recycles the bitmap. loadThumbnail reads
 * the thumbnail back and can discard one that is older than its source. The static thumbWidth and
 * thumbHeight are shared by every caller and changed by updateThumbSize, so thumbnails decoded
 * before that call use the 108 px default.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import wshz.share.utils.CommonUtil;

public class BitmapLoader {
    public static int thumbWidth = 108;
    public static int thumbHeight = 108;

    /**
     * Sets the size to a third of the screen's short side, minus a 3 dp margin on each side,
     * floored to a multiple of 10. For a 1080 px side and a 9 px margin, 360 - 18 = 342 becomes
     * 340. Width and height are always set equal.
     */
    public static void updateThumbSize() {
        int screenShortSide = ApplicationUtils.getScreenShortSide() - ApplicationUtils.dpToPx(0) * 2;
        int width = ((screenShortSide / 3) - (ApplicationUtils.dpToPx(3) * 2));
        int actualWidth = width / 10 * 10;
        thumbHeight = thumbWidth = actualWidth;
    }

    public static boolean deleteThumbnail(String path) {
        String thumbPath = getThumbnailPath(path);
        if (thumbPath != null) {
            File file = new File(thumbPath);
            return file.delete();
        }
        return false;
    }

    public static String getThumbnailPath(String path) {
        if (path == null) {
            return null;
        }
        String thumbDir = MediaStorage.getThumbDir();
        String md5 = CommonUtil.getMd5(path);
        // A 32-character hash is cut to its first 16 characters, and a hash of any other length is
        // used whole. The name is appended to the thumb directory with no separator added.
        String fileName = md5 == null ? null : ((md5.length() != 32)
                ? md5
                : md5.substring(0,16));

        return thumbDir.concat(fileName);
    }

    public static boolean makeThumbnail(String path) {
        Bitmap bitmap = decodeThumbnail(path);
        boolean result = saveBitmap(bitmap, path);
        // The bitmap is recycled only after saveBitmap has finished compressing it.
        BitmapHelper.recycleBitmap(bitmap);

        return result;
    }

    public static Bitmap loadThumbnail(String path, boolean checkDate) {
        String thumbPath = getThumbnailPath(path);
        File thumbFile = new File(thumbPath);
        if (thumbFile.exists()) {
            // 考虑到主动或手动修改文件的时间戳，容许60秒内的差距
            if (checkDate) {
                File fi = new File(path);
                if (fi.exists()) {
                    long offset = fi.lastModified() - thumbFile.lastModified();
                    if(offset > 60000) {
                        Log.w("ThumbnailManager", "getThumbnailBitmap : thumbnail out of date ! detete it !");
                        thumbFile.delete();
                        return null;
                    }
                }
            }

            return BitmapFactory.decodeFile(thumbPath);
        }
        return null;
    }

    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }

        String thumbPath = getThumbnailPath(path);
        File file = new File(thumbPath);
        boolean ret = false;
        // Writing goes ahead only when createNewFile reports that it made the file here.
        if (!file.exists()) {
            try {
                ret = file.createNewFile();
            } catch (IOException ex) {
                Log.w("ThumbnailHelper", "cannot createNewFile: " + file.getAbsolutePath() + ", e: " + ex.getMessage());
                ret = false;
            }
        }
        if(!ret) {
            return false;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = false;
        }

        if(ret && fos != null) {
            boolean compressed = false;
            try {
                // JPEG at quality 90 keeps no alpha channel.
                compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed close turns the result into false even if compression succeeded.
                    compressed = false;
                }
            }
            return compressed;
        }

        return false;
    }
    public static Bitmap decodeThumbnail(String path) {
        Bitmap bitmap = null;

        int fileType = MediaStorage.getFileType(path);
        // PNG sources keep their alpha with ARGB_8888. All other sources decode as RGB_565, which
        // uses half the memory per pixel.
        Bitmap.Config config = (fileType == MediaStorage.pngType ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        bitmap = BitmapHelper.decodeFill(path, thumbWidth, thumbHeight, config);

        return bitmap;
    }
}
