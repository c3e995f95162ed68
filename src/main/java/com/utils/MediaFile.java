/*
 * Builds and creates the app's storage directories, either under primary external storage or under
 * a card path stored in preferences, and generates numbered or time-stamped file names inside
 * them. The directory getters derive their paths from getMediaPath, except the Cameras and Filters
 * getters, call createPath, and store the result in a static field. MediaType turns extension
 * strings into integer format codes, and those codes pick the extension or compression format when
 * naming and saving files. The name generators share a capture counter that is read from
 * preferences on each call and written back only by saveFileCount.
 */
package com.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MediaFile {
    public static final String KCameras = ".Cameras";
    public static final String KMediaPath = "MileRo";
    public static final String KOrgPath = "Original";
    public static final String KTempPath = "Image";
    public static final String KSharePath = ".Share";
    public static final String KThumbnailPath = ".thumb";
    public static final String KFillters = ".Filters";
    private static final String KLogPath = "Log";
    public static final String KImagePre = "IMG_";
    public static final String KVideoPre = "VID_";

    private static MediaFile instance = null;
    public static final int KFormatNone = 0;
    /**
     * Each directory getter overwrites its field on every call, except taskPath, which is computed
     * once and then reused.
     */
    private static String tempPath = null;
    private static String mediaPath = null;
    private static String orgPath = null;
    private static String sharePath = null;
    private static String taskPath = null;
    private static String thumbnailPath = null;
    private static String logPath=null;
    private static String libPath = null;
    private static String filtersPath = null;
    /**
     * Next capture number. It is incremented past each generated name and persisted under
     * "CaptureNumber" by saveFileCount.
     */
    private static int mediaFileCount = 0;
    public static final String KOrginalSuffix = "_ORG";
    public static int frameCount = 0;

    /**
     * These codes are computed from the extension text, so they can be compared directly with
     * getMediaType's result for any file path.
     */
    public static final int KImageFormatJPG = MediaType("jpg");
    public static final int KImageFormatJPEG = MediaType("jpeg");
    public static final int KImageFormatPNG = MediaType("png");
    public static final int KImageFormatBMP = MediaType("bmp");
    public static final int KImageFormatGIF = MediaType("gif");
    public static final int KVideoFormat3GP = MediaType("3gp");
    public static final int KVideoFormatMP4 = MediaType("mp4");

    private ArrayList<String> imageSelect = new ArrayList<String>();

    private String videoThumbPath = null;

    public static MediaFile getInstance() {
        if (instance == null) {
            instance = new MediaFile();
        }
        return instance;
    }

    private MediaFile() {

    }

    /**
     * Packs up to six characters into an int at five bits each, so at most 30 bits are used and
     * the value stays positive. Letters map to their offset from 'A' or 'a', digits to their
     * offset from '0', and other characters to their low five bits; case does not change the
     * result. Example "jpg": j=9, p=15, g=6, giving (9×32+15)×32+6 = 9,702. Characters after the
     * sixth are ignored.
     */
    private static int MediaType(String ext) {
        int format = 0;
        int length = 6;
        if (ext.length() <= length) {
            length = ext.length();
        }
        for (int i = 0; i < length; i++) {
            int value = ext.charAt(i);
            if (value > 'A' && value < 'Z') {
                value = value - 'A';
            } else if (value > 'a' && value < 'z') {
                value = value - 'a';
            } else if (value > '0' && value < '9') {
                value = value - '0';
            } else {
                value = value & 0x1F;
            }
            format = (format << 5) + value;
        }
        return format;
    }

    /**
     * Returns the code of the text after the last dot. It returns KFormatNone (0) when the path is
     * null, has no dot, or has its last dot at index 0, as in ".jpg".
     */
    public static int getMediaType(String filePath) {
        int idex = 0;
        if (filePath != null) {
            idex = filePath.lastIndexOf('.');
        }
        if (idex > 0) {
            String mediaType = filePath.substring(idex + 1);
            return MediaType(mediaType);
        }
        return KFormatNone;
    }

    /**
     * Prefers the stored external-card path when its flag is set. If that directory can't be
     * created, it falls back to MileRo on primary storage and clears the flag.
     */
    public static String getMediaPath() {
        String sdPath = Environment.getExternalStorageDirectory().getPath();
        if (SharedPrefsUtil.getBoolean("extenrnal_sdcard",false)) {
            mediaPath = SharedPrefsUtil.getString("extenrnal_sdcard_path", "");
        } else {
            mediaPath = sdPath + File.separator + KMediaPath + File.separator;
        }
        if (!createPath(mediaPath)) {
            mediaPath = sdPath + File.separator + KMediaPath + File.separator;
            SharedPrefsUtil.saveBoolean("extenrnal_sdcard", false);
        }
        return mediaPath;
    }

    /**
     * Recomputes mediaPath the same way as getMediaPath but only checks that it exists. It creates
     * nothing and leaves the preference flag unchanged.
     */
    public static boolean isMediaPathExist() {
        boolean exist = false;
        String sdPath = Environment.getExternalStorageDirectory().getPath();
        if (!SharedPrefsUtil.getBoolean("extenrnal_sdcard",false)) {
            mediaPath = sdPath + File.separator + KMediaPath + File.separator;
        } else {
            mediaPath = SharedPrefsUtil.getString("extenrnal_sdcard_path", "");
        }
        File file = new File(mediaPath);
        if ((file != null) && file.exists()) {
            exist = true;
        }
        return exist;
    }
    
    /**
     * The default argument is evaluated eagerly, so getMediaPath runs, creating directories,
     * even when "photo_path" is already stored.
     */
    public static String getCurrentPhotoPath() {
        String photopath = SharedPrefsUtil.getString("photo_path", getMediaPath());
        return photopath;
    }

    /**
     * Stores the path only if it already exists. A missing path is ignored and the previous value
     * stays in effect.
     */
    public static void setCurrentPhotoPath(String path) {
        File file = new File(path);
        if (file.exists()) {
            SharedPrefsUtil.saveString("photo_path", path);
        }
    }
    
    public static String getLogPath(){
    	logPath = getMediaPath()+KLogPath+File.separator;
        createPath(logPath);
        return logPath;
    }
    
    /**
     * Unlike the other getters, the ".task" path is fixed on the first call, so a later switch of
     * storage location does not move it. createPath still runs on each call.
     */
    public static String getLastShareTaskFile(){
    	if(taskPath == null){
    		taskPath = getMediaPath()+".task"+File.separator;
    	}
    	createPath(taskPath);
    	return taskPath;
    }
    
    public static String getTempPath() {
        tempPath = getMediaPath() + KTempPath + File.separator;
        createPath(tempPath);
        return tempPath;
    }

    public static String getOriginalPath() {
        orgPath = getMediaPath() + KOrgPath + File.separator;
        createPath(orgPath);
        return orgPath;
    }
    
    public static String getSharePath() {
        sharePath = getMediaPath() + KSharePath + File.separator;
        createPath(sharePath);
        return sharePath;
    }
    
    public static String getThumbnailPath() {
        thumbnailPath = getMediaPath() + KThumbnailPath + File.separator;
        createPath(thumbnailPath);
        return thumbnailPath;
    }
    
    /**
     * Built from primary storage only, ignoring the external-card setting that getMediaPath
     * honours. getFiltersPath does the same.
     */
    public static String getCamerasPath() {
        String sdPath = Environment.getExternalStorageDirectory().getPath();
        libPath = sdPath + File.separator + KMediaPath + File.separator + KCameras + File.separator;
        createPath(libPath);
        return libPath;
    }
    
    public static String getFiltersPath() {
        String sdPath = Environment.getExternalStorageDirectory().getPath();
        filtersPath = sdPath + File.separator + KMediaPath + File.separator + KFillters + File.separator;
        createPath(filtersPath);
        return filtersPath;
    }
    
    /**
     * Returns true when the directory exists after the attempt, including when it already existed.
     * The return value of mkdirs is not used because mkdirs returns false in that case.
     */
    private static boolean createPath(String path) {
        File file = new File(path);
        file.mkdirs();
        return file.exists();
    }

    public ArrayList<String> getImageList() {
        return imageSelect;
    }

    /**
     * Copies and clears the shared list first, so the caller can fill imageSelect again at once. A
     * background thread then deletes the copied files without blocking the caller.
     */
    public void recycle() {
        final ArrayList<String> tempSelect = new ArrayList<String>(imageSelect);
        imageSelect.clear();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < tempSelect.size(); i++) {
                    File file = new File(tempSelect.get(i));
                    if (file.exists()) {
                        file.delete();
                    }
                }
                tempSelect.clear();
            }
        });
        thread.start();
    }

    /**
     * Call this after generating names so the next read of "CaptureNumber" continues from the
     * advanced counter. If it is skipped, later calls start again from the stored value and rely
     * on the existence check to step past used names.
     */
    public static void saveFileCount() {
        SharedPrefsUtil.saveInt("CaptureNumber", mediaFileCount);
    }

    /**
     * Names a file in the temp directory by the current time in milliseconds plus the extension,
     * such as ".jpg" for KImageFormatJPG. Codes other than the four image formats get no
     * extension, and two calls in the same millisecond get the same name.
     */
    public static String getImageTempName(int format) {
        String fileName = getTempPath() + System.currentTimeMillis();
        if (format == KImageFormatJPG) {
            fileName += ".jpg";
        } else if (format == KImageFormatJPEG) {
            fileName += ".jpeg";
        } else if (format == KImageFormatPNG) {
            fileName += ".png";
        } else if (format == KImageFormatBMP) {
            fileName += ".bmp";
        }
        return fileName;
    }
    
    /**
     * Uses the same naming with pre as the prefix. pre must carry any directory, and no directory
     * is created.
     */
    public static String getImageTempName(String pre, int format) {
        String fileName = pre + System.currentTimeMillis();
        if (format == KImageFormatJPG) {
            fileName += ".jpg";
        } else if (format == KImageFormatJPEG) {
            fileName += ".jpeg";
        } else if (format == KImageFormatPNG) {
            fileName += ".png";
        } else if (format == KImageFormatBMP) {
            fileName += ".bmp";
        }
        return fileName;
    }

    /**
     * Returns the text after the last separator, e.g. "a/b/IMG_0001.jpg" gives "IMG_0001.jpg".
     * Returns null when the path has no separator.
     */
    public static String getImageName(String imagePath) {
        int idx = imagePath.lastIndexOf(File.separator);
        if (idx > -1) {
            return imagePath.substring(idx + 1);
        }
        return null;
    }
    
    /**
     * Splits the path the same way as getImageName and prepends prefixPath to the name. Returns
     * null when there is no separator.
     */
    public static String getImageOrginalName(String prefixPath, String imagePath) {
        int idx = imagePath.lastIndexOf(File.separator);
        if (idx > -1) {
            return prefixPath + imagePath.substring(idx + 1);
        }
        return null;
    }

    /**
     * Re-reads the counter from preferences, then formats a name and increments the counter until
     * no file has that name. Example: counter 7 gives "<media>VID_0007.mp4"; if that file exists,
     * "VID_0008.mp4" is returned and the counter is left at 9. Codes other than MP4 get ".3gp".
     */
    public static String getVideoName(int fmt) {
        String path = getMediaPath();
        String ext = ".3gp";
        if (fmt == KVideoFormat3GP) {
            ext = ".3gp";
        } else if (fmt == KVideoFormatMP4) {
            ext = ".mp4";
        }

        mediaFileCount = SharedPrefsUtil.getInt("CaptureNumber", mediaFileCount);
        String fileName;
        do {
            fileName = String.format("%s%s%04d%s", path, KVideoPre, mediaFileCount++, ext);
        } while (FileHelper.exists(fileName));
        return fileName;
    }
    
    /**
     * Uses the same counter scheme with the "IMG_" prefix in the current photo directory. Unknown
     * codes, including GIF, get ".png".
     */
    public static String getImageName(int fmt) {
        String path = getCurrentPhotoPath();
        String ext = ".png";
        if (fmt == KImageFormatJPG) {
            ext = ".jpg";
        } else if (fmt == KImageFormatJPEG) {
            ext = ".jpeg";
        } else if (fmt == KImageFormatPNG) {
            ext = ".png";
        } else if (fmt == KImageFormatBMP) {
            ext = ".bmp";
        }
        mediaFileCount = SharedPrefsUtil.getInt("CaptureNumber", mediaFileCount);
        String fileName;
        do {
            fileName = String.format("%s%s%04d%s", path, KImagePre, mediaFileCount++, ext);
        } while (FileHelper.exists(fileName));
        return fileName;
    }

    /**
     * Works like getImageName(int) but in the temp directory, sharing the same counter.
     */
    public static String getTempImageName(int fmt) {
        String path = getTempPath();
        String ext = ".png";
        if (fmt == KImageFormatJPG) {
            ext = ".jpg";
        } else if (fmt == KImageFormatJPEG) {
            ext = ".jpeg";
        } else if (fmt == KImageFormatPNG) {
            ext = ".png";
        } else if (fmt == KImageFormatBMP) {
            ext = ".bmp";
        }
        mediaFileCount = SharedPrefsUtil.getInt("CaptureNumber", mediaFileCount);
        String fileName;
        do {
            fileName = String.format("%s%s%04d%s", path, KImagePre, mediaFileCount++, ext);
        } while (FileHelper.exists(fileName));
        return fileName;
    }

    /**
     * Compresses at quality 100, as JPEG for the JPG and JPEG codes and as PNG for every other
     * code. Returns true only when compression and closing both succeed; a null bitmap or a file
     * that cannot be opened gives false.
     */
    public static boolean saveImage(Bitmap bitmap, String fileName, int format) {
        boolean bRet = false;
        if (bitmap != null) {
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            Bitmap.CompressFormat cFormat = Bitmap.CompressFormat.PNG;
            if (format == KImageFormatJPG || format == KImageFormatJPEG) {
                cFormat = Bitmap.CompressFormat.JPEG;
            } else if (format == KImageFormatPNG) {
                cFormat = Bitmap.CompressFormat.PNG;
            }
            if (bitmap.compress(cFormat, 100, fout)) {
                try {
                    fout.close();
                    bRet = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bRet;
    }
    
    /**
     * Writes the bytes unchanged, replacing any existing file, and returns true on success.
     */
    public static boolean saveOrginalImageData(byte[] data, String newPicFile) {
        boolean bRet = false;
        try {
            FileOutputStream fout = new FileOutputStream(newPicFile);
            fout.write(data);
            fout.close();
            bRet = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bRet;
    }
    
    /**
     * Names the file in the media directory from its dimensions and camera id, e.g. 640, 480, 1
     * gives "<media>640_480_1.raw". Errors are printed and not reported to the caller.
     */
    public static void saveOrignalPreivewData(int width, int height, int cameraId, byte[] images) {
        String fileName = getMediaPath();
        fileName = String.format("%s%d_%d_%d.raw", fileName, width, height, cameraId);
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(fileName);
            fout.write(images);
            fout.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built once per instance, on first use, under the DCIM hidden thumbnails folder of primary
     * storage.
     */
    public String getLastVideoThumbPath() {
        if (videoThumbPath == null) {
            videoThumbPath = Environment.getExternalStorageDirectory().getPath() 
                    + File.separator + "DCIM/.thumbnails/video_last_thumb";
        }
        return videoThumbPath;
    }
    
    /**
     * Returns null when the file is missing or BitmapFactory cannot decode it.
     */
    public Bitmap getLastVideoThumb() {
        Bitmap defaultThumb = null;
        String defaultThumbPath = getLastVideoThumbPath();
        if (defaultThumbPath != null) {
            File file = new File(defaultThumbPath);
            if (file.exists()) {
                defaultThumb = BitmapFactory.decodeFile(defaultThumbPath);
            }
        }
        return defaultThumb;
    }
    /**
     * A width or height of 0 keeps the thumbnail's own size. OPTIONS_RECYCLE_INPUT lets
     * ThumbnailUtils recycle the frame from createVideoThumbnail. Returns null when no frame could
     * be read.
     */
    public static Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind, boolean isplayDrawble) {
        Bitmap bitmap = null;
        bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
        if (bitmap != null) {
            if(width == 0 || height == 0){
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth(), bitmap.getHeight(),
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }else{
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
        }
        return bitmap;
    }
}
