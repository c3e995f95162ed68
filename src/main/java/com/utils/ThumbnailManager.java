/*
 * Creates, caches, reads and deletes JPEG thumbnails for image files. Each source path maps to a
 * file in the thumbnail directory named after the CommonUtil.getMd5 string of the path, cut to 16
 * characters when 32 long. createThumbnailBitmap decodes a scaled bitmap, saveOrUpdateThumbnail
 * writes it only when no thumbnail file exists yet, and getThumbnailBitmap reads it back,
 * optionally deleting it once the source is newer. initThumbnailSize should run before thumbnails
 * are created, since it replaces the shared width and height that createThumbnailBitmap uses.
 */
package com.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import wshz.share.utils.CommonUtil;

public class ThumbnailManager {

    private static final String TAG = "ThumbnailHelper";
    
    /**
     * 108 px square until initThumbnailSize overwrites both fields with the computed width.
     */
    public static int THUMBNAIL_DEFALUT_WIDTH = 108;
    public static int THUMBNAIL_DEFALUT_HEIGHT = 108;
    
    /**
     * JPEG quality for Bitmap.compress on its 0–100 scale.
     */
    private static final int THUMBNAIL_QUALITY = 90;
    
    //thumb width/height  
    public static void initThumbnailSize(){
    	// Column gap is zero, so the size is a third of the screen width minus 3 dp on each side,
    	// floored to a multiple of 10; e.g. width 1080 with dpToPixel(3) = 9 gives 360 − 18 = 342,
    	// then 340.
    	int imageSpace = Utils.dpToPixel(0);
    	int imageViewWidth = (Utils.getScreenWidth() - 2 * imageSpace) / 3;
    	int thumbnailSpace = Utils.dpToPixel(3) * 2;
    	int suggestThmbnailWidth = imageViewWidth - thumbnailSpace;
    	//微调, 除于10	
    	suggestThmbnailWidth = suggestThmbnailWidth / 10 * 10;

    	THUMBNAIL_DEFALUT_WIDTH = suggestThmbnailWidth;
    	THUMBNAIL_DEFALUT_HEIGHT = suggestThmbnailWidth;
    }
    
    /**
     * 获取缩略图存放路径，并且不保证存在。
     * @param srcPath 原文件路径。
     * @return
     */
    public static String getThumbnailFilePath(String srcPath) {
    	if (srcPath == null) {
    		return null;
    	}
    	
    	// The directory is joined by plain concatenation, so its value must already end with a
    	// separator.
    	String thumbPath = MediaFile.getThumbnailPath();
    	String md5Str = CommonUtil.getMd5(srcPath);
    	// A 32-character result keeps only its first 16 characters; any other length is appended
    	// whole.
    	if(md5Str != null && md5Str.length() == 32){
    		md5Str = md5Str.substring(0, 16);
    	}
    	thumbPath = thumbPath.concat(md5Str);
    	
    	return thumbPath;
    }
    
    /**
     * 获取指定文件的缩略图，不存在或已过期时返回null。
     * @param imgPath
     * @return
     */
    public static Bitmap getThumbnailBitmap(String imgPath, boolean isCheckLifeTime) {
    	Bitmap bmp = null;
    	String thumbPath = getThumbnailFilePath(imgPath);
    	// getThumbnailFilePath gives null for a null imgPath, and new File(null) throws
    	// NullPointerException, so callers must pass a path.
    	File thumbFile = new File(thumbPath);
    	if (thumbFile.exists()) {
    		if (isCheckLifeTime) {
    		    File imageFile = new File(imgPath);
    		    if(imageFile.exists()){
    		        long tFileModifiedDate = imageFile.lastModified();
    	            // The thumbnail is stale when the source was modified more than 60,000 ms
    	            // after the thumbnail. A stale file is deleted and null
    	            // returned. A missing source skips the check.
    	            if(tFileModifiedDate - thumbFile.lastModified() > 1 * 60 * 1000){//1min
    	                android.util.Log.w("ThumbnailManager", "getThumbnailBitmap : thumbnail out of date ! detete it !");
    	                thumbFile.delete();
    	                return bmp;
    	            }
    		    }
    	    }
    		// decodeFile yields null for an unreadable file, so a corrupt thumbnail also returns
    		// null.
    		bmp = BitmapFactory.decodeFile(thumbPath);
    	}
    	
    	return bmp;
    }
    
    
    /**
     * 保存指定路径的缩略图，缩略图已存在时不覆盖。
     * @param image 将生成缩略图的原始图片路径。
     * @return 是否成功。
     */
    public static boolean saveOrUpdateThumbnail(String image) {
    	// The temporary bitmap is recycled whatever the save result; a null bitmap makes the save
    	// return false.
    	Bitmap bmp = createThumbnailBitmap(image);
    	boolean rc = saveOrUpdateThumbnail(bmp, image);
        BitmapHelper.recycle(bmp);
        return rc;
    }

    public static boolean saveOrUpdateThumbnail(Bitmap thumb, String image) {
    	if (thumb == null || image == null) {
    		return false;
    	}
    	
    	boolean rc = false;
		File thumbFile = new File(getThumbnailFilePath(image));
    	// rc becomes true only when this call creates the file, so an existing thumbnail is left
    	// as is and the method returns false for it.
    	if (!thumbFile.exists()) {
    		try {
				rc = thumbFile.createNewFile();
			} catch (IOException e) {
				android.util.Log.w(TAG, "cannot createNewFile: " + thumbFile.getAbsolutePath() + ", e: " + e.getMessage());
				rc = false;
			}
    	}
    	
    	if (rc) {
    		FileOutputStream os = null;
    		try {
				os = new FileOutputStream(thumbFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				rc = false;
			}
    		
    		if (rc && os != null) {
        		// rc now reports whether the JPEG encode into the new file succeeded.
        		rc = thumb.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, os);
    		} else {
    			rc = false;
    		}
    		// The stream is closed whether or not compression succeeded.
    		if (os != null) {
    			try {
    				os.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	
    	return rc;
    }
    
    /**
     * 删除指定路径的缩略图
     * @param imgPath
     * @return
     */
    public static boolean deleteThumbnail(String imgPath) {
    	// Returns false for a null imgPath or when no thumbnail file exists, since File.delete
    	// reports false for a missing file.
    	String thumbPath = getThumbnailFilePath(imgPath);
		boolean rc = false;
		if (thumbPath != null) {
			File thumbFile = new File(thumbPath);
			rc = thumbFile.delete();
		}
		return rc;
    }
    
    /**
     * 对原始图片截取缩略图。
     * @param strPath 原始图片路径。
     * @return 缩略图Bitmap。
     */
    public static Bitmap createThumbnailBitmap (String strPath){
    	int kind = MediaFile.getMediaType(strPath);
    	
		//图片格式判断，与解码配置项一致
		Bitmap.Config pixelConfig = Bitmap.Config.RGB_565;
    	// PNGs decode as ARGB_8888 to keep alpha; every other type uses RGB_565, at 2 bytes per
    	// pixel instead of 4.
    	if (MediaFile.KImageFormatPNG == kind) {
			pixelConfig = Bitmap.Config.ARGB_8888;
		}
    	
		Bitmap bmp = BitmapHelper.getFitOutBitmap(strPath, THUMBNAIL_DEFALUT_WIDTH,
						THUMBNAIL_DEFALUT_HEIGHT, pixelConfig);
		return bmp;
    }
}
