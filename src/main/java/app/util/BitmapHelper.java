/*
 * Decodes images from files, streams and byte arrays into Bitmaps sized for a target box, and also
 * scales, crops, rotates, flips or rounds existing bitmaps. The size probes read only the image
 * header, and the options builders turn that size into an inSampleSize. decodePathMode and
 * decodeStreamMode decode with those options and finish with one of three fit modes, recycling the
 * intermediate bitmap whenever a new one was produced. loadScaledBitmap chains a native crop, a
 * MediaStore thumbnail, a sampled decode, a center crop and the EXIF orientation. Decode failures,
 * including OutOfMemoryError, are printed and returned as null.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import app.exif.ExifHelper;

import com.database.MediaStoreUtils;
import com.rensabex.BitmapEngine;
import com.rensabex.EditEngine;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BitmapHelper {

	/**
	 * Weak references to bitmaps keyed by string; in this class only recycleCache reads it, and it
	 * recycles whatever is still reachable.
	 */
	public static Map<String, WeakReference<Bitmap>> bitmapCache = new HashMap<String, WeakReference<Bitmap>>();

	/**
	 * Width and height pair returned by the header-only size probes; isSameSize compares both
	 * fields.
	 */
	public static class ImageSize {
		public int width;
		public int height;

		public ImageSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public boolean isSameSize(ImageSize other) {
			return this.width == other.width && this.height == other.height;
		}

		@Override
		public String toString() {
			return String.valueOf(width) + ", " + String.valueOf(height);
		}

	}

	/**
	 * Null-safe recycle that skips bitmaps already recycled, so it may be called more than once on
	 * the same instance.
	 */
	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * 获取图片的宽高
	 * 
	 * @return 返回宽高，无法解析时返回null
	 */
	public static ImageSize getImageSize(String path) {
		Options opts = new Options();
		// inJustDecodeBounds makes the decoder fill outWidth and outHeight without allocating
		// pixels; for a missing or non-image file both stay non-positive and null is returned.
		opts.inJustDecodeBounds = true;
		decodeFile(path, opts);
		if (opts.outWidth > 0 && opts.outHeight > 0)
			return new ImageSize(opts.outWidth, opts.outHeight);
		return null;
	}

	public static boolean isValidImage(String path) {
		ImageSize size = getImageSize(path);
		if (size != null && size.width > 0 && size.height > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Decodes with sampling, then scales so the bitmap covers width x height with its aspect kept;
	 * one side may end up larger than the box.
	 */
	public static Bitmap decodeFill(String path, int width, int height, Bitmap.Config config) {
		return decodePathMode(path, width, height, config, MODE_OUTSIDE);
	}

	public static Bitmap scaleInside(Bitmap bitmap, int width, int height) {
		if (bitmap == null || height <= 0 || width <= 0)
			return null;
		int origWidth = bitmap.getWidth();
		int origHeight = bitmap.getHeight();
		int scaleWidth = width;
		int scaleHeight = height;
		// Compares aspect ratios by cross multiplication instead of division: for 400x300 into
		// 200x200, 400*200 is not below 200*300, so the height becomes 200*300/400 = 150 and the
		// result is 200x150, fitting inside the box.
		if (origWidth * height < width * origHeight) {
			scaleWidth = origWidth * height / origHeight;
		} else {
			scaleHeight = width * origHeight / origWidth;
		}
		Bitmap result = null;
		// When no resize is needed the same instance is returned, so callers compare references
		// before recycling the source; a failed resize returns null.
		if (scaleHeight != origHeight || scaleWidth != origWidth) {
			try {
				result = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			result = bitmap;
		}
		return result;
	}

	public static Bitmap scaleOutside(Bitmap bitmap, int width, int height) {
		if (bitmap == null || height <= 0 || width <= 0)
			return null;
		int origWidth = bitmap.getWidth();
		int origHeight = bitmap.getHeight();
		int scaleWidth = width;
		int scaleHeight = height;
		// Takes the larger scale so both sides reach the box: 400x300 into 200x200 gives width
		// 400*200/300 = 266 and a 266x200 result.
		if (origWidth * height > width * origHeight) {
			scaleWidth = origWidth * height / origHeight;
		} else {
			scaleHeight = width * origHeight / origWidth;
		}

		Bitmap result = null;
		// A new bitmap is requested even when the size is unchanged; OutOfMemoryError yields null
		// after asking the VM to collect garbage.
		try {
			result = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * mBitmap比例可以随意 裁减成width,height比例的图像
	 */
	public static Bitmap centerCropScaled(Bitmap mBitmap, int width, int height) {
		if (mBitmap == null || height <= 0 || width <= 0)
			return null;
		int origWidth = mBitmap.getWidth();
		int origHeight = mBitmap.getHeight();
		int cutWidth = origWidth;
		int cutHeight = origHeight;

		// For 400x300 into 200x200 the source is too wide, so cutWidth = 300*200/200 = 300, startX
		// = 50 and startY = 0, and that 300x300 center is scaled by 200/300 on both axes to give
		// 200x200.
		if (origWidth * height > origHeight * width) {
			// 宽度过长
			cutWidth = origHeight * width / height;

		} else {
			// 高度过长
			cutHeight = origWidth * height / width;
		}
		// Halving the leftover centers the window; with an odd leftover the extra pixel is dropped
		// on the right or bottom side.
		int startX = (origWidth - cutWidth) / 2;
		int startY = (origHeight - cutHeight) / 2;

		Matrix m = new Matrix();
		float scalex = (1.0f * width) / cutWidth;
		float scaley = (1.0f * height) / cutHeight;
		m.setScale(scalex, scaley);
		return Bitmap.createBitmap(mBitmap, startX, startY, cutWidth, cutHeight, m, true);
	}

	/**
	 * Reads bytes from the stream to get the header; decodeStreamMode marks the stream first so it
	 * can be rewound for the real decode.
	 */
	public static ImageSize getImageSize(InputStream inputStream) {
		if (inputStream != null) {
			Options opts = new Options();
			opts.inJustDecodeBounds = true;
			decodeStream(inputStream, opts);
			if (opts.outWidth > 0 && opts.outHeight > 0)
				return new ImageSize(opts.outWidth, opts.outHeight);
		}
		return null;
	}

	public static Bitmap decodeFit(String path, int width, int height, Bitmap.Config config) {
		return decodePathMode(path, width, height, config, MODE_INSIDE);
	}

	/**
	 * Same centered window as centerCropScaled but without scaling, so 400x300 for a 200x200
	 * target yields the 300x300 center at source resolution.
	 */
	public static Bitmap centerCrop(Bitmap mBitmap, int width, int height) {
		if (mBitmap == null || height <= 0 || width <= 0)
			return null;
		int origWidth = mBitmap.getWidth();
		int origHeight = mBitmap.getHeight();
		int cutWidth = origWidth;
		int cutHeight = origHeight;

		if (origWidth * height > origHeight * width) {
			// 宽度过长
			cutWidth = origHeight * width / height;

		} else {
			// 高度过长
			cutHeight = origWidth * height / width;
		}
		int startX = (origWidth - cutWidth) / 2;
		int startY = (origHeight - cutHeight) / 2;
		return Bitmap.createBitmap(mBitmap, startX, startY, cutWidth, cutHeight);
	}

	/**
	 * 裁减中心部分比例(width, height)，并缩放到该尺寸
	 */
	public static Bitmap decodeCenterCrop(String path, int width, int height, Bitmap.Config config) {
		return decodePathMode(path, width, height, config, MODE_CENTER);
	}

	/**
	 * round rect
	 */
	public static Bitmap roundCorners(Bitmap source, int radius) {
		// The output is ARGB_8888 so the cut corners can be transparent; the source bitmap is only
		// read.
		Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = (float) radius;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// The opaque rounded rectangle drawn first acts as a mask: with SRC_IN the source pixels
		// survive only where that shape was painted.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, rect, rect, paint);
		return bitmap;
	}

	public static ImageSize getImageSize(byte[] bytes) {
		if (bytes != null) {
			Options opts = new Options();
			opts.inJustDecodeBounds = true;
			decodeBytes(bytes, opts);
			if (opts.outWidth > 0 && opts.outHeight > 0)
				return new ImageSize(opts.outWidth, opts.outHeight);
		}
		return null;
	}

	/**
	 * 获取图片像素数
	 */
	public static long getImagePixelCount(String path) {
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		decodeFile(path, opts);
		// Reads only the header; an undecodable path gives 0.
		if (opts.outWidth > 0 && opts.outHeight > 0)
			return opts.outWidth * opts.outHeight;
		return 0;
	}

	/**
	 * Stream counterpart of decodeFit: the stream is read twice, once for the bounds and once for
	 * the pixels.
	 */
	public static Bitmap decodeStreamFit(InputStream inputStream, int outWidth, int outHeight, Bitmap.Config config) {
		return decodeStreamMode(inputStream, outWidth, outHeight, config, MODE_INSIDE);
	}

	public static final BitmapFactory.Options createDecodeOptions(String path, long maxPixel, int bytesPerPix) {
		ImageSize size = getImageSize(path);
		// Null when the header can't be read, so callers must check before decoding.
		if (size == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();

		/****************************
		 * 调用方法之后调用BitmapFactory.decodeFile(String path, Options options);
		 ******************************/

		options.inPurgeable = true;

		// Estimates decoded bytes as width*height*bytesPerPix: 4000x3000 at 4 bytes is 48,000,000,
		// and with a limit of 12,000,000 the ratio 4 gives sqrt 2, which +0.9999 keeps at
		// inSampleSize 2; a ratio of 5 gives 2.236 and is rounded up to 3.
		long bitmapMem = (size.width * size.height) * bytesPerPix;

		if (bitmapMem > maxPixel) {
			double sampleSize = Math.sqrt((double) bitmapMem / maxPixel);
			options.inSampleSize = (int) (sampleSize + 0.9999f);
		}

		return options;
	}

	/**
	 * flip: -1水平翻转，-2垂直翻转，-3水平垂直翻转
	 */
	public static Bitmap flipAndRotate(Bitmap b, int flip, int degrees) {
		// Flip codes -1, -2 and -3 mirror horizontally, vertically or on both axes; any other
		// value leaves only the rotation.
		if (b == null) {
			return b;
		}

		Matrix m = new Matrix();
		if (flip == -1) {
			m.setScale(-1, 1);
		} else if (flip == -2) {
			m.setScale(1, -1);
		} else if (flip == -3) {
			m.setScale(-1, -1);
		}

		// postRotate is applied after the scale, so the mirror happens first and the rotation
		// second, the reverse of rotateAndFlip.
		if (degrees != 0) {
			m.postRotate(degrees);
		}
		try {
			// An identity matrix returns the same instance, and an OutOfMemoryError during the
			// copy also returns the input unchanged.
			if (!m.isIdentity()) {
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return b;
	}

	public static final BitmapFactory.Options createSampleOptions(String path, int outWidth, int outHeight) {
		ImageSize size = getImageSize(path);
		if (size == null) {
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();

		/****************************
		 * 调用方法之后调用BitmapFactory.decodeFile(String path, Options options);
		 ******************************/

		options.inPurgeable = true;

		// A zero target side leaves inSampleSize at its default, so the full image is decoded.
		// Otherwise the smaller side ratio is used so the decoded image still covers the target:
		// 4000x3000 for 400x400 takes 3000/400 = 7 by integer division.
		if (outWidth * outHeight != 0) {
			if (size.width * outHeight < size.height * outWidth) {
				options.inSampleSize = size.width / outWidth;
			} else {
				options.inSampleSize = size.height / outHeight;
			}
		}
		return options;
	}

	/**
	 * Same sampling rule as createSampleOptions, but the header is read from the stream, which
	 * leaves it advanced; the caller must reset it before decoding.
	 */
	private static final BitmapFactory.Options createStreamOptions(InputStream is, int outWidth, int outHeight) {
		ImageSize size = getImageSize(is);
		if (size == null) {
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();

		/****************************
		 * 调用方法之后调用BitmapFactory.decodeStream(InputStream is, Rect outPadding, Options options);
		 ******************************/

		options.inPurgeable = true;

		if (outWidth * outHeight != 0) {
			if (size.width * outHeight < size.height * outWidth) {
				options.inSampleSize = size.width / outWidth;
			} else {
				options.inSampleSize = size.height / outHeight;
			}
		}
		return options;
	}

	/**
	 * width与height的比例保持不变，并且调整过宽和过高问题
	 */
	public static Bitmap loadScaledBitmap(String sourcePath, int width, int height) {
		// A zero target side returns null at once; files longer than half the maximum heap, or
		// with a length below 1, are rejected before any decode.
		if (width * height == 0)
			return null;
		long maxFileState = Runtime.getRuntime().maxMemory() / 2;
		long fileLength = FileUtils.getFileLength(sourcePath);
		if (fileLength > maxFileState || fileLength < 1) {
			Logger.debug("BitmapHelper", sourcePath + " size is not support : " + fileLength);
			return null;
		}
		// 1.最大像素数限制
		ImageSize realSize = getImageSize(sourcePath);
		if (realSize == null) {
			return null;
		}
		// Images with more pixels than a quarter of the maximum heap in bytes, with a floor of 5 *
		// 1024 * 1024, are cropped by the native engine straight into a width x height ARGB bitmap
		// from the centered window of the target aspect; a nonzero error code recycles that bitmap
		// and falls back to the branch below.
		long maxPixelCount = Math.max(Runtime.getRuntime().maxMemory() / 4, 5 * 1024 * 1024);
		Bitmap ret = null;
		// 大于极限尺寸，才进行裁剪处理
		if (realSize.width * realSize.height > maxPixelCount) {
			Rect cropRect = new Rect();
			int croppedWidth = realSize.width;
			int croppedHeight = realSize.height;
			if (croppedWidth * height > width * croppedHeight) {
				croppedWidth = croppedHeight * width / height;
			} else {
				croppedHeight = croppedWidth * height / width;
			}
			cropRect.left = (realSize.width - croppedWidth) / 2;
			cropRect.top = (realSize.height - croppedHeight) / 2;
			cropRect.right = cropRect.left + croppedWidth;
			cropRect.bottom = cropRect.top + croppedHeight;
			Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			int error = BitmapEngine.cropByFile(sourcePath, bitmap, cropRect);
			if (error != 0) {
				bitmap.recycle();
			} else {
				ret = bitmap;
			}
		}
		// A successful native crop is returned as is, because the EXIF orientation step lives
		// inside this fallback branch.
		if (ret == null) {
			// 2.从缩略图中选择
			Config config = Config.ARGB_8888;
			// Type 1 from the native engine switches decoding to RGB_565, which uses half the
			// memory per pixel; any other type decodes as ARGB_8888.
			int type = EditEngine.nativeGetType(sourcePath);
			// 类型1使用RGB_565解码
			if (type == 1) {
				config = Config.RGB_565;
			}
			Bitmap bitmap = null;
			// Above 1024*1024 pixels a MediaStore thumbnail is used when it has at least as many
			// pixels as the target; it is decoded at full size with no sampling.
			if (realSize.width * realSize.height > 1024 * 1024) {
				// 大于1M时，判断thumbsize
				MediaStoreUtils.ThumbnailInfo thumbnail = MediaStoreUtils.getThumbnailInfo(ApplicationUtils.getAppContext(), sourcePath);
				if (thumbnail != null && thumbnail.path != null && thumbnail.width * thumbnail.height >= width * height) {
					bitmap = decodeWithConfig(thumbnail.path, config);
				}
			}
			if (bitmap == null) {
				// 3.从原图中进行裁剪
				Options options = new Options();
				options.inPurgeable = true;
				// The sample size uses the smaller side ratio rounded up by +0.9999: 4000x3000 for
				// 1000x1000 gives 3000/1000 + 0.9999 = 3.9999, cast to 3. Rounding up can leave a
				// side below the target, which the crop branch below handles.
				if (realSize.width * height < realSize.height * width) {
					options.inSampleSize = (int) (realSize.width * 1.0f / width + 0.9999f);
				} else {
					options.inSampleSize = (int) (realSize.height * 1.0f / height + 0.9999f);
				}
				options.inPreferredConfig = config;
				bitmap = decodeFile(sourcePath, options);
			}
			if (bitmap != null) {
				Bitmap cropped = null;
				// Only when both sides exceed the target is the crop scaled to exactly width x
				// height; otherwise the centered crop keeps source resolution and may be smaller
				// than requested. The intermediate is recycled only when a new bitmap was made.
				if (bitmap.getWidth() > width && bitmap.getHeight() > height) {
					cropped = BitmapHelper.centerCropScaled(bitmap, width, height);
					if (cropped != bitmap) {
						bitmap.recycle();
					}
				} else {
					cropped = BitmapHelper.centerCrop(bitmap, width, height);
					if (cropped != bitmap) {
						bitmap.recycle();
					}
				}
				ret = cropped;
			}
			// 4.修改解析到的jpeg的orientation
			Bitmap ret2 = null;
			if (ret != null) {
				// The orientation from the file's EXIF data is applied last, and the untransformed
				// bitmap is recycled when a transformed copy replaces it.
				int orientation = ExifHelper.getOrientation(sourcePath);
				ret2 = BitmapHelper.applyExifOrientation(ret, orientation);
				if (ret2 != ret) {
					ret.recycle();
					ret = ret2;
				}
			}
		}
		return ret;
	}

	// 对应的centerCropScaled
	private static final int MODE_CENTER = 0;
	// 对应的scaleInside
	private static final int MODE_INSIDE = 1;
	// 对应的scaleOutside
	private static final int MODE_OUTSIDE = 2;

	private static Bitmap decodeStreamMode(InputStream stream, int outWidth, int outHeight, Bitmap.Config config, int mode) {
		// BufferedInputStream adds mark/reset support, and marking with Integer.MAX_VALUE lets the
		// header probe read any amount before reset rewinds to the start.
		if (stream != null && !stream.markSupported()) {
			stream = new BufferedInputStream(stream);
		}
		if (stream != null) {
			stream.mark(Integer.MAX_VALUE);
		}
		// A null stream, or one whose header can't be read, returns null here, so reset below
		// never runs on null.
		Options options = createStreamOptions(stream, outWidth, outHeight);
		if (options == null) {
			return null;
		}
		Bitmap b0 = null;
		options.inPreferredConfig = config;
		options.inPurgeable = true;
		options.inInputShareable = true;

		// An IOException from reset is only printed, and decoding continues from the stream's
		// current position.
		try {
			stream.reset();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitmap b = decodeStream(stream, options);
		if (b != null) {
			// The mode picks the fit applied after decoding; an unknown mode leaves b0 null, so
			// the decoded bitmap is recycled and null is returned.
			if (mode == MODE_INSIDE) {
				b0 = scaleInside(b, outWidth, outHeight);
			} else if (mode == MODE_OUTSIDE) {
				b0 = scaleOutside(b, outWidth, outHeight);
			} else if (mode == MODE_CENTER) {
				b0 = centerCropScaled(b, outWidth, outHeight);
			}
			if (b != b0) {
				b.recycle();
			}
		}
		return b0;
	}

	/**
	 * File counterpart of decodeStreamMode: a sampled decode, then the fit chosen by mode; the
	 * decoded bitmap is recycled unless the fit returned that same instance.
	 */
	private static Bitmap decodePathMode(String path, int width, int height, Bitmap.Config config, int mode) {
		Options options = createSampleOptions(path, width, height);
		if (options == null) {
			return null;
		}
		Bitmap b0 = null;
		options.inPreferredConfig = config;
		options.inPurgeable = true;
		options.inInputShareable = true;

		Bitmap b = decodeFile(path, options);
		if (b != null) {
			if (mode == MODE_INSIDE) {
				b0 = scaleInside(b, width, height);
			} else if (mode == MODE_OUTSIDE) {
				b0 = scaleOutside(b, width, height);
			} else if (mode == MODE_CENTER) {
				b0 = centerCropScaled(b, width, height);
			}
			if (b != b0) {
				b.recycle();
			}
		}
		return b0;
	}

	/**
	 * 限定解码大小内解码，超出大小会按比例压缩
	 */
	public static Bitmap decodeWithMemoryLimit(String path, long decodeSizeLimit, Bitmap.Config config) {
		// Bytes per pixel follow the config: 4 for ARGB_8888, 2 for RGB_565 and 1 for any other
		// config, including null. decodeSizeLimit is therefore compared against an estimated byte
		// count.
		int byteCount = 0;
		if (config == Bitmap.Config.ARGB_8888) {
			byteCount = 4;
		} else if (config == Bitmap.Config.RGB_565) {
			byteCount = 2;
		} else {
			byteCount = 1;
		}
		Options options = createDecodeOptions(path, decodeSizeLimit, byteCount);
		if (options == null) {
			return null;
		}
		options.inPreferredConfig = config;
		return decodeFile(path, options);
	}

	/**
	 * 文件存在则进行解析，否则返回空
	 */
	public static Bitmap decodeIfExists(String path, int width, int height, Config config) {
		// A sampled decode with no scaling afterward, so the result only approximates width x
		// height and keeps the source aspect.
		if (!FileUtils.exists2(path)) {
			return null;
		}
		Options options = createSampleOptions(path, width, height);
		if (options == null) {
			return null;
		}
		options.inPreferredConfig = config;
		return decodeFile(path, options);
	}

	/**
	 * Full-resolution decode with no sampling; returns null when FileUtils.exists2 rejects the
	 * path or decoding fails.
	 */
	public static Bitmap decodeWithConfig(String path, Bitmap.Config config) {
		Bitmap bitmap = null;
		if (FileUtils.exists2(path)) {
			Options options = new Options();
			options.inPurgeable = true;
			options.inPreferredConfig = config;
			bitmap = decodeFile(path, options);
		}
		return bitmap;
	}

	/**
	 * All file decodes in this class go through here; OutOfMemoryError and other exceptions are
	 * printed and reported as null, as are paths that FileUtils.exists2 rejects. With
	 * inJustDecodeBounds set the result is null, but options still receive the bounds.
	 */
	public static Bitmap decodeFile(String filePath, Options options) {
		Bitmap bitmap = null;
		if (FileUtils.exists2(filePath)) {
			try {
				bitmap = BitmapFactory.decodeFile(filePath, options);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Passes a null padding rect; the stream is read but not closed here.
	 */
	public static Bitmap decodeStream(InputStream inputStream, Options options) {
		Bitmap bitmap = null;
		if (inputStream != null) {
			try {
				bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Decodes the whole array from offset 0; null input or a failed decode gives null.
	 */
	public static Bitmap decodeBytes(byte[] data, Options options) {
		if (data != null) {
			try {
				return BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 先旋转degrees，再按flip翻转（-1水平，-2垂直，-3水平垂直）
	 */
	public static Bitmap rotateAndFlip(Bitmap srcBitmap, int degrees, int flip) {
		if (srcBitmap == null) {
			return srcBitmap;
		}
		// setRotate comes first and postScale after it, so the rotation is applied before the
		// mirror.
		Matrix matrix = new Matrix();
		if (degrees != 0) {
			matrix.setRotate(degrees);
		}
		if (flip == -1) {
			matrix.postScale(-1, 1);
		} else if (flip == -2) {
			matrix.postScale(1, -1);
		} else if (flip == -3) {
			matrix.postScale(-1, -1);
		}

		Bitmap newBitmap = null;
		// 宽度高度设置了比例缩放，则产生的位图的宽高可能会相应发生变化
		try {
			// An identity matrix, or an OutOfMemoryError during the copy, returns the source
			// instance itself; callers compare references before recycling.
			if (!matrix.isIdentity()) {
				newBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
			} else {
				newBitmap = srcBitmap;
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			newBitmap = srcBitmap;
		}
		return newBitmap;
	}

	/**
	 * 如果传入的orientation为{@link ExifInterface#ORIENTATION_UNDEFINED}，则不对图片进行变换
	 * 
	 * @param orientation
	 *            jpeg的exif变换
	 * @return 返回经过exif的jepg变换的图像
	 */
	public static Bitmap applyExifOrientation(Bitmap srcBitmap, int orientation) {
		int degrees = 0;
		int flip = 0;
		// Each EXIF code maps to a rotation followed by a flip: ROTATE_180 becomes a mirror on
		// both axes, which equals a half turn, and TRANSPOSE becomes 90 degrees then a horizontal
		// mirror. NORMAL, UNDEFINED and any unlisted value give an identity transform and the same
		// bitmap back.
		switch (orientation) {
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			flip = -1;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			flip = -3;
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			flip = -2;
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			degrees = 90;
			flip = -1;
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			degrees = 90;
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			degrees = 90;
			flip = -2;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degrees = 270;
			break;
		}
		return rotateAndFlip(srcBitmap, degrees, flip);
	}

	/**
	 * 将裁剪区域限制在位图范围内后进行裁剪
	 */
	public static Bitmap cropToRect(Bitmap bitmap, Rect cropRect) {
		// The caller's Rect is clamped in place to the bitmap bounds, so this call changes it. For
		// a 100x100 bitmap, (-10, 20, 150, 60) becomes (0, 20, 100, 60) and a 100x40 copy is
		// returned; a null or empty rect, or one lying wholly outside the bitmap, returns the
		// input bitmap.
		if (cropRect != null && !cropRect.isEmpty() && bitmap != null) {
			Rect rect = cropRect;
			rect.left = Math.max(0, rect.left);
			rect.top = Math.max(0, rect.top);
			rect.right = Math.min(bitmap.getWidth(), rect.right);
			rect.bottom = Math.min(bitmap.getHeight(), rect.bottom);

			if (rect.height() > 0 && rect.width() > 0) {
				return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height(), null, true);
			}
		}
		return bitmap;
	}

	/**
	 * 裁剪图片
	 * 
	 * @param original
	 *            原始位图
	 * @param rect
	 *            相对于原始位图的裁减区域，如果为空或者original 为空返回原始位图
	 */
	public static Bitmap cropRect(Bitmap original, Rect rect) {
		if (rect == null || rect.isEmpty() || original == null) {
			return original;
		}

		// Copies the rect's region of original through a Canvas into a new ARGB_8888 bitmap of the
		// rect's size; the original bitmap is only read.
		Bitmap canvasBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Config.ARGB_8888);

		Rect dest = new Rect(0, 0, rect.width(), rect.height());
		Canvas canvas = new Canvas(canvasBitmap);
		canvas.save();
		canvas.restore();
		canvas.drawBitmap(original, rect, dest, new Paint());
		canvas.save();
		return canvasBitmap;
	}

	/**
	 * Iterates exactly the map's size entries and recycles each bitmap whose weak reference is
	 * still live and not yet recycled; the entries stay in the map, and a garbage collection is
	 * requested at the end.
	 */
	public static void recycleCache() {
		int size = bitmapCache.size();
		Iterator iter = bitmapCache.entrySet().iterator();
		for (int i = 0; i < size; i++) {
			Map.Entry entry = (Map.Entry) iter.next();
			entry.getKey();
			WeakReference<Bitmap> weakReference = (WeakReference<Bitmap>) entry.getValue();

			if (weakReference != null && weakReference.get() != null && !weakReference.get().isRecycled()) {
				weakReference.get().recycle();
			}
		}
		System.gc();
	}
}
