/*
 * Builds and creates the app's folders on external storage, makes unused file names for captured
 * images and videos, and saves bitmaps and video thumbnails. Every folder getter except the camera
 * and filters ones starts from getRootDir, which reads the storage preferences through PrefsUtil
 * and creates the folder on each call. File types are small ints from extensionHash, compared
 * against the jpg, png, 3gp and other constants. Numbered names share one captureNumber counter,
 * loaded from preferences before each search and stored only by saveCaptureNumber.
 */
package app.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaStorage {

	private static MediaStorage instance = null;
	/**
	 * Packs up to the first six characters as 5-bit digits, so the result fits in 30 bits. Tracing
	 * "jpg": j is 106-97=9, p is 15, g is 6, giving (9*32+15)*32+6 = 9702. Uppercase letters map
	 * the same way, so "JPG" also gives 9702.
	 */
	private static final int extensionHash(String key) {
		int result = 0;
		int size = key.length() > 6 ? 6 : key.length();
		for (int i = 0; i < size; ++i) {
			int c = key.charAt(i);
			// 转换为int类型0-31(a-z)
			if (c > 'A' && c < 'Z')
				c = c - 'A';
			else if (c > 'a' && c < 'z')
				c = c - 'a';
			else if (c > '0' && c < '9')
				c = c - '0';
			else
				c = c & 0x1F;

			// hash计算，编码为一个int数值
			result = result << 5;
			result = result + c;
		}
		return result;
	}

	public static final int jpgType = extensionHash("jpg");
	public static final int jpegType = extensionHash("jpeg");
	public static final int pngType = extensionHash("png");
	public static final int bmpType = extensionHash("bmp");

	static {
		extensionHash("gif");
	}

	public static final int threeGpType = extensionHash("3gp");
	public static final int mp4Type = extensionHash("mp4");

	private static String imageDir = null;
	private static String rootDir = null;
	private static String originalDir = null;
	private static String shareDir = null;
	private static String thumbDir = null;
	private static String logDir = null;
	private static String cameraDir = null;
	private static String filtersDir = null;
	private static int captureNumber = 0;

	private MediaStorage() {
	}

	public static int getFileType(String fileName) {
		int idx = 0;
		idx = fileName != null ? fileName.lastIndexOf('.') : idx;
		// idx > 0 excludes null names, names with no dot and names that start with a dot, all of
		// which return 0. "photo.JPG" hashes "JPG" and equals jpgType.
		if (idx > 0) {
			String ext = fileName.substring(idx + 1);
			return extensionHash(ext);
		}
		return 0;
	}

	public static MediaStorage getInstance() {
		if (instance == null) {
			instance = new MediaStorage();
		}

		return instance;
	}

	public static String getLogDir() {
		logDir = getRootDir() + "Log" + File.separator;
		ensureDir(logDir);
		return logDir;
	}

	/**
	 * Every directory getter goes through here. A custom root that cannot be created falls back to
	 * the default and clears the preference.
	 */
	public static String getRootDir() {
		String externalSd = android.os.Environment.getExternalStorageDirectory().getPath();
		boolean use_ex_path = PrefsUtil.getBoolean("extenrnal_sdcard", false);
		if (use_ex_path) {
			// The custom path is used as a raw prefix for the subfolders, so it must end with a
			// separator.
			rootDir = PrefsUtil.getString("extenrnal_sdcard_path", "");
		} else {
			rootDir = externalSd + File.separator + "MileRo" + File.separator;
		}
		// If the chosen folder cannot be created, the default is used and the custom-path flag is
		// stored as false, so later calls skip the custom path.
		if (!ensureDir(rootDir)) {
			rootDir = externalSd + File.separator + "MileRo" + File.separator;
			use_ex_path = false;
			PrefsUtil.putBoolean("extenrnal_sdcard", use_ex_path);
		}
		return rootDir;
	}

	public static String getOriginalDir() {
		originalDir = getRootDir() + "Original" + File.separator;
		ensureDir(originalDir);
		return originalDir;
	}

	public static String getShareDir() {
		shareDir = getRootDir() + ".Share" + File.separator;
		ensureDir(shareDir);
		return shareDir;
	}

	public static String getImageDir() {
		imageDir = getRootDir() + "Image" + File.separator;
		ensureDir(imageDir);
		return imageDir;
	}

	public static String getThumbDir() {
		thumbDir = getRootDir() + ".thumb" + File.separator;
		ensureDir(thumbDir);
		return thumbDir;
	}

	public static void saveCaptureNumber() {
		PrefsUtil.putInt("CaptureNumber", captureNumber);
	}

	private static boolean ensureDir(String path) {
		File file = new File(path);
		file.mkdirs();
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	public static String getCameraDir() {
		// Camera and filters folders ignore the custom root and always sit under the default
		// MileRo folder.
		cameraDir = android.os.Environment.getExternalStorageDirectory().getPath() + File.separator
				+ "MileRo" + File.separator + ".Cameras" + File.separator;
		ensureDir(cameraDir);
		return cameraDir;
	}

	public static String getFiltersDir() {
		filtersDir = android.os.Environment.getExternalStorageDirectory().getPath() + File.separator
				+ "MileRo" + File.separator + ".Filters" + File.separator;
		ensureDir(filtersDir);
		return filtersDir;
	}

	/** Downloaded camera filters (zips and their unpacked folders). */
	public static String getCameraFilterPath() {
		return getCameraDir();
	}

	/** Filter packages bought in the mall, a folder per package id. */
	public static String getPersonalFilterPath() {
		return getFiltersDir();
	}

	/** Makes sure the thumbnail folder exists before thumbnails are written to it. */
	public static void prepareThumbnails() {
		getThumbDir();
	}

	public static void savePhotoPath(String path) {
		if (new File(path).exists()) {
			PrefsUtil.putString("photo_path", path);
		}
	}

	public static String getPhotoPath() {
		return PrefsUtil.getString("photo_path", getRootDir());
	}

	public static String createImagePath(int type) {
		String dir = getImageDir();
		String ext = ".png";
		if (type == MediaStorage.jpgType) {
			ext = ".jpg";
		} else if (type == MediaStorage.jpegType) {
			ext = ".jpeg";
		} else if (type == MediaStorage.pngType) {
			ext = ".png";
		} else if (type == MediaStorage.bmpType) {
			ext = ".bmp";
		}
		// The counter is reloaded from preferences, then advanced past existing files; the new
		// value is not stored until saveCaptureNumber runs. With 7 stored, IMG_0007.png present
		// and IMG_0008.png absent, this returns IMG_0008.png and leaves captureNumber at 9.
		captureNumber = PrefsUtil.getInt("CaptureNumber", captureNumber);
		while (true) {
			// %04d pads to four digits; larger numbers simply grow, as in IMG_12345.
			String path = String.format("%s%s%04d%s", dir, "IMG_", captureNumber++, ext);
			if (!FileUtils.exists2(path)) {
				return path;
			}
		}
	}
	
	public static String buildMediaName(String baseName, int type) {
		// A type that matches none of the checks gets no extension.
		String name = baseName + System.currentTimeMillis();
		if (type == MediaStorage.jpgType) {
			name += ".jpg";
		}
		else if(type == MediaStorage.jpegType){
			name += ".jpeg";
		}
		else if(type == MediaStorage.pngType){
			name += ".png";
		}
		else if(type == MediaStorage.bmpType){
			name += ".bmp";
		}
		
		return name;
	}

	public static String createVideoPath(int type) {
		String dir = getRootDir();
		// Videos go straight into the root folder, and any type other than mp4 gets .3gp.
		String ext = ".3gp";
		if (type == MediaStorage.threeGpType) {
			ext = ".3gp";
		} else if (type == MediaStorage.mp4Type) {
			ext = ".mp4";
		}
		captureNumber = PrefsUtil.getInt("CaptureNumber", captureNumber);
		while (true) {
			String path = String.format("%s%s%04d%s", dir, "VID_", captureNumber++, ext);
			if (!FileUtils.exists2(path)) {
				return path;
			}
		}
	}

	public static String appendFileName(String path, String file) {
		// For file "/a/b/pic.jpg" and path "/out/" this gives "/out/pic.jpg"; a file with no
		// separator gives null.
		int idx = file.lastIndexOf(File.separator);
		if (idx > -1) {
			return path + file.substring(idx + 1);
		}
		return null;
	}

	/**
	 * A new file name of the given type in path, stepped past existing files.
	 */
	public static String appendFileName(String path, int type) {
		String name;
		int n = 0;
		do {
			// Both the counter and the clock change between attempts, e.g. IMG_0_<millis>.jpg then
			// IMG_1_<millis>.jpg.
			name = buildMediaName(path + "IMG_" + (n++) + "_", type);
		} while (FileUtils.exists2(name));
		return name;
	}

	public static String createPhotoPath(int type) {
		// The saved photo path, or the root folder when none is saved, is used as a raw prefix.
		String dir = getPhotoPath();
		String ext = ".png";
		if (type == MediaStorage.jpgType) {
			ext = ".jpg";
		} else if (type == MediaStorage.jpegType) {
			ext = ".jpeg";
		} else if (type == MediaStorage.pngType) {
			ext = ".png";
		} else if (type == MediaStorage.bmpType) {
			ext = ".bmp";
		}
		captureNumber = PrefsUtil.getInt("CaptureNumber", captureNumber);
		while (true) {
			String path = String.format("%s%s%04d%s", dir, "IMG_", captureNumber++, ext);
			if (!FileUtils.exists2(path)) {
				return path;
			}
		}
	}

	public static boolean saveBitmap(Bitmap bitmap, String path, int type) {
		if (bitmap == null) {
			return false;
		}
		FileOutputStream stream;
		try {
			stream = new FileOutputStream(path);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Only JPEG and PNG are chosen; bmp and unknown types are written as PNG, at quality 100.
		Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
		if (type == MediaStorage.jpgType || type == MediaStorage.jpegType) {
			format = Bitmap.CompressFormat.JPEG;
		} else if (type == MediaStorage.pngType) {
			format = Bitmap.CompressFormat.PNG;
		}
		if (bitmap.compress(format, 100, stream)) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			// True only after both compress and close succeed.
			return true;
		}
		return false;
	}

	public static Bitmap createVideoThumbnail(String filePath, int width, int height, int kind,
			boolean crop) {
		Bitmap bitmap = null;
		bitmap = ThumbnailUtils.createVideoThumbnail(filePath, kind);
		if (null != bitmap) {
			// With both sizes nonzero the frame is scaled and cropped to them; otherwise it is
			// copied at its own size, and OPTIONS_RECYCLE_INPUT recycles the source bitmap.
			if(width != 0 && height != 0)
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			else
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth(), bitmap.getHeight(),
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		return bitmap;
	}

}
