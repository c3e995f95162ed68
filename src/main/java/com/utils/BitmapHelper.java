/*
 * Decodes images from file paths, streams, byte arrays and URLs into Android bitmaps sized for a
 * target box, then reshapes them by center crop, fit inside, fit outside, rounded-corner or circle
 * masks, a drop shadow, and rotation or flips from an EXIF orientation. Sized decoding first reads
 * only the bounds (inJustDecodeBounds) to pick an inSampleSize, then decodes at reduced size and
 * hands the result to a resize or mask helper, recycling the intermediate bitmap when a different
 * one came back. Decode errors, including OutOfMemoryError, are caught and printed, so callers get
 * null instead of an exception. setImg downloads remote images on a worker thread, delivers them
 * to an ImageCallback through a Handler, and caches them as weak references in the shared
 * advImageCacheMap, whose live bitmaps recycleCacheImage recycles.
 */
package com.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.database.SystemDataBase;
import com.torvavio.ExifHelper;
import com.rensabex.BitmapEngine;
import com.rensabex.EditEngine;
import com.melrolin.BitmapFactoryOptionsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BitmapHelper {
	/**
	 * 1024 * 1024 = 1,048,576 pixels, the same value as KImageMaxPixels.
	 */
	public static final int MaxMakePixels = 1024 * 1024;
	/**
	 * decodeThumb only looks for a stored thumbnail when the source has more pixels than this.
	 */
	public static final int KImageMaxPixels = 1048576;

	/**
	 * Fit modes passed to decodeBitmap: crop fills the box exactly and cuts the overflow, in keeps
	 * the whole image inside the box, and out scales until the box is covered.
	 */
	private static final int KFitCrop = 0;
	private static final int KFitIn = 1;
	private static final int KFitOut = 2;

	/**
	 * Null-safe and idempotent, so it can be called on any result of this class, including null.
	 */
	public static void recycle(Bitmap b) {
		if (b == null || b.isRecycled())
			return;
		b.recycle();
	}

	/**
	 * Only the bounds are decoded, so this is cheap; it is false whenever the decoder cannot
	 * report positive dimensions.
	 */
	public static boolean isDecodeImage(String path) {
		Size size = getImageSize(path);
		if (size == null || size.width <= 0 || size.height <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Mutable width/height pair; the getImageSize methods return null rather than a Size with a
	 * non-positive side.
	 */
	public static class Size {
		public int width;
		public int height;

		public Size(int w, int h) {
			width = w;
			height = h;
		}

		public boolean equals(Size ori) {
			if (width != ori.width || height != ori.height) {
				return false;
			}
			return true;
		}

		public String toString() {
			return width + ", " + height;
		}
	}

	/**
	 * The bounds-only decode reads from the stream, so a caller that wants to decode the pixels
	 * afterwards has to rewind it, as decodeBitmap(InputStream, ...) does with reset().
	 */
	public static Size getImageSize(InputStream is) {
		if (is != null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			decodeStream(is, opts);
			if (opts.outWidth > 0 && opts.outHeight > 0) {
				return new Size(opts.outWidth, opts.outHeight);
			}
		}
		return null;
	}

	public static Size getImageSize(byte[] pixels) {
		if (pixels != null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			decodeByteArray(pixels, opts);
			if (opts.outWidth > 0 && opts.outHeight > 0) {
				return new Size(opts.outWidth, opts.outHeight);
			}
		}
		return null;
	}

	public static Size getImageSize(String imgPath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		decodeFile(imgPath, opts);
		if (opts.outWidth > 0 && opts.outHeight > 0) {
			return new Size(opts.outWidth, opts.outHeight);
		}
		return null;
	}

	/**
	 * Returns 0 when the bounds cannot be read; a 4000x3000 file gives 12,000,000.
	 */
	public static long getImagePixels(String imgPath) {
		long pixels = 0;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		decodeFile(imgPath, opts);
		if (opts.outWidth > 0 && opts.outHeight > 0) {
			pixels = opts.outWidth * opts.outHeight;
		}
		return pixels;
	}

	/**
	 * Center-crops to exactly dst_width x dst_height in ARGB_4444, half the memory of ARGB_8888.
	 */
	public static Bitmap getLogoBitmap(String imgPath, int dst_width, int dst_height) {
		return decodeBitmap(imgPath, dst_width, dst_height, Bitmap.Config.ARGB_4444, KFitCrop);
	}

	public static Bitmap getFitCropBitmap(String imgPath, int dst_width, int dst_height, Bitmap.Config config) {
		return decodeBitmap(imgPath, dst_width, dst_height, config, KFitCrop);
	}

	public static Bitmap getFitInBitmap(String imgPath, int dst_width, int dst_height, Bitmap.Config config) {
		return decodeBitmap(imgPath, dst_width, dst_height, config, KFitIn);
	}

	public static Bitmap getFitOutBitmap(String imgPath, int dst_width, int dst_height, Bitmap.Config config) {
		return decodeBitmap(imgPath, dst_width, dst_height, config, KFitOut);
	}

	public static Bitmap getFitCropBitmap(InputStream is, int dst_width, int dst_height, Bitmap.Config config) {
		return decodeBitmap(is, dst_width, dst_height, config, KFitCrop);
	}

	public static Bitmap getFitInBitmap(InputStream is, int dst_width, int dst_height, Bitmap.Config config) {
		return decodeBitmap(is, dst_width, dst_height, config, KFitIn);
	}

	public static Bitmap getFitOutBitmap(InputStream is, int dst_width, int dst_height, Bitmap.Config config) {
		return decodeBitmap(is, dst_width, dst_height, config, KFitOut);
	}

	/**
	 * Picks the smaller of the two rounded ratios, so the decoded image stays at least about as
	 * large as the request on one side. Example: 4000x3000 for 1000x1000 gives heightRatio 3 and
	 * widthRatio 4, so 3 is chosen, decoding to about 1333x1000. If neither side exceeds the
	 * request the result is 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// 源图片的宽高
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// 计算出实际宽高和目标宽高的比率
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			if (heightRatio < widthRatio) {
				inSampleSize = heightRatio;
			} else {
				inSampleSize = widthRatio;
			}
		}
		return inSampleSize;
	}

	/**
	 * Cuts the largest centered region with the target aspect ratio, without scaling. Example: a
	 * 400x300 source for 100x100 takes the first branch, so width = 100*300/100 = 300, height 300,
	 * x = 50, y = 0. Bitmap.createBitmap can hand back the source itself, so callers compare
	 * references before recycling it.
	 */
	public static Bitmap cropFit(Bitmap src_bitmap, int dst_width, int dst_height) {
		Bitmap bitmap = null;
		if (src_bitmap != null && dst_height > 0 && dst_width > 0) {
			int src_width = src_bitmap.getWidth();
			int src_height = src_bitmap.getHeight();
			int width, height;
			if (src_width * dst_height > dst_width * src_height) {
				width = (dst_width * src_height) / dst_height;
				height = src_height;
			} else {
				width = src_width;
				height = (src_width * dst_height) / dst_width;
			}
			final int x = (src_width - width) / 2;
			final int y = (src_height - height) / 2;
			bitmap = Bitmap.createBitmap(src_bitmap, x, y, width, height);
		}
		return bitmap;
	}

	/**
	 * Same centered region as cropFit, then scaled by the matrix to exactly dst_width x
	 * dst_height; with 400x300 to 100x100 the 300x300 region is scaled by 1/3 on each axis.
	 */
	public static Bitmap resizeCrop(Bitmap src_bitmap, int dst_width, int dst_height) {
		Bitmap bitmap = null;
		if (src_bitmap != null && dst_height > 0 && dst_width > 0) {
			int src_width = src_bitmap.getWidth();
			int src_height = src_bitmap.getHeight();
			int width, height;
			if (src_width * dst_height > dst_width * src_height) {
				width = (dst_width * src_height) / dst_height;
				height = src_height;
			} else {
				width = src_width;
				height = (src_width * dst_height) / dst_width;
			}
			final int x = (src_width - width) / 2;
			final int y = (src_height - height) / 2;
			float xx = 1.0f * dst_width / width;
			float yy = 1.0f * dst_height / height;
			Matrix m = new Matrix();
			m.setScale(xx, yy);
			bitmap = Bitmap.createBitmap(src_bitmap, x, y, width, height, m, true);
		}
		return bitmap;
	}

	/**
	 * Scales so the whole image fits inside the box. Example: 400x300 into 200x200 takes the else
	 * branch, giving 200x150. When the size is already right the source itself is returned, which
	 * is why decodeBitmap recycles the source only if the result is a different object; on
	 * OutOfMemoryError the result is null.
	 */
	public static Bitmap resizeFitIn(Bitmap src_bitmap, int dst_width, int dst_height) {
		Bitmap bitmap = null;
		if (src_bitmap != null && dst_height > 0 && dst_width > 0) {
			int src_width = src_bitmap.getWidth();
			int src_height = src_bitmap.getHeight();
			int width, height;
			if (src_width * dst_height < dst_width * src_height) {
				width = (dst_height * src_width) / src_height;
				height = dst_height;
			} else {
				width = dst_width;
				height = (dst_width * src_height) / src_width;
			}
			if (width == src_width && height == src_height) {
				bitmap = src_bitmap;
			} else {
				try {
					bitmap = Bitmap.createScaledBitmap(src_bitmap, width, height, true);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Scales so the image covers the box, with one side equal to the target. Example: 400x300 into
	 * 200x200 gives width 200*400/300 = 266 and height 200. A new bitmap is always requested, and
	 * null is returned after a GC request if memory runs out.
	 */
	public static Bitmap resizeFitOut(Bitmap src_bitmap, int dst_width, int dst_height) {
		Bitmap bitmap = null;
		if (src_bitmap != null && dst_height > 0 && dst_width > 0) {
			int src_width = src_bitmap.getWidth();
			int src_height = src_bitmap.getHeight();
			int width, height;
			if (src_width * dst_height > dst_width * src_height) {
				width = (dst_height * src_width) / src_height;
				height = dst_height;
			} else {
				width = dst_width;
				height = (dst_width * src_height) / src_width;
			}
			try {
				bitmap = Bitmap.createScaledBitmap(src_bitmap, width, height, true);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * 根据具体规格创建BitmapFactory.Options
	 */
	public static final BitmapFactory.Options createOptions(String imgPath, long maxPixels, int size) {
		// Sample size from a memory budget: pixels here is width*height times bytes per pixel, and
		// since sampling shrinks both sides the square root of the overshoot is rounded up.
		// Example: 4000x3000 at 4 bytes is 48,000,000; divided by 1,048,576 in long arithmetic
		// that is 45, sqrt 6.7 + 0.9999 gives 7. maxPixels must be positive or the division
		// throws. Returns null when the bounds cannot be read.
		BitmapFactory.Options opts = null;
		Size src_size = getImageSize(imgPath);
		if (src_size != null) {
			long pixels = src_size.width * src_size.height * size;
			opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			if (pixels > maxPixels) {
				opts.inSampleSize = (int) (Math.sqrt(pixels / maxPixels) + 0.9999f);
			}
		}
		return opts;
	}

	/**
	 * Divides by the smaller of the two ratios so the decoded image still covers the box. Example:
	 * 4000x3000 for 1000x1000 takes the else branch, giving 3000/1000 = 3. Integer division makes
	 * it 0 when the source is smaller than the box, and a zero dst side leaves sampling off.
	 */
	public static final BitmapFactory.Options createOptions(String imgPath, int dst_width, int dst_height) {
		BitmapFactory.Options opts = null;
		Size src_size = getImageSize(imgPath);
		if (src_size != null) {
			opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			if (dst_width * dst_height != 0) {
				if (src_size.width * dst_height < src_size.height * dst_width) {
					opts.inSampleSize = src_size.width / dst_width;
				} else {
					opts.inSampleSize = src_size.height / dst_height;
				}
			}
		}
		return opts;
	}

	/**
	 * Chooses from the file's byte length rather than its dimensions: 300,000 bytes against
	 * dst_length 100,000 gives 3.0, so the sample size is 2. A missing file has length 0 and gets
	 * 1; dst_length must not be 0.
	 */
	public static final BitmapFactory.Options createOptions(String imgPath, int dst_length) {
		BitmapFactory.Options opts = null;
		opts = new BitmapFactory.Options();
		opts.inPurgeable = true;
		File file = new File(imgPath);
		float bySize = (float) file.length() / dst_length;
		if (bySize < 1) {
			opts.inSampleSize = 1;
		} else if (bySize < 4) {
			opts.inSampleSize = 2;
		} else {
			opts.inSampleSize = 3;
		}
		return opts;
	}

	/**
	 * 根据具体规格创建BitmapFactory.Options
	 */
	private static final BitmapFactory.Options createOptions(InputStream is, int dst_width, int dst_height) {
		// The bounds read consumes the stream, so decodeBitmap(InputStream, ...) must reset it
		// before decoding the pixels.
		BitmapFactory.Options opts = null;
		Size src_size = getImageSize(is);
		if (src_size != null) {
			opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			if (dst_width * dst_height != 0) {
				if (src_size.width * dst_height < src_size.height * dst_width) {
					opts.inSampleSize = src_size.width / dst_width;
				} else {
					opts.inSampleSize = src_size.height / dst_height;
				}
			}
		}
		return opts;
	}

	/**
	 * A byte array can be read twice, so unlike the stream version no rewinding is needed between
	 * the bounds pass and the real decode.
	 */
	private static final BitmapFactory.Options createOptions(byte[] pixels, int dst_width, int dst_height) {
		BitmapFactory.Options opts = null;
		Size src_size = getImageSize(pixels);
		if (src_size != null) {
			opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			if (dst_width * dst_height != 0) {
				if (src_size.width * dst_height < src_size.height * dst_width) {
					opts.inSampleSize = src_size.width / dst_width;
				} else {
					opts.inSampleSize = src_size.height / dst_height;
				}
			}
		}
		return opts;
	}

	private static Bitmap decodeBitmap(InputStream is, int dst_width, int dst_height, Bitmap.Config config, int fitType) {
		Bitmap bitmap = null;
		// Sampling, then an exact resize by fitType; an unknown fitType leaves the result null and
		// the source recycled.
		BitmapFactory.Options opts = createOptions(is, dst_width, dst_height);
		if (opts != null) {
			opts.inPreferredConfig = config;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			try {
				// The bounds pass already read the stream; if reset() fails the exception is only
				// printed and decoding continues from wherever the stream stands.
				is.reset();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Bitmap src_bitmap = decodeStream(is, opts);
			if (src_bitmap != null) {
				if (fitType == KFitIn) {
					bitmap = resizeFitIn(src_bitmap, dst_width, dst_height);
				} else if (fitType == KFitOut) {
					bitmap = resizeFitOut(src_bitmap, dst_width, dst_height);
				} else if (fitType == KFitCrop) {
					bitmap = resizeCrop(src_bitmap, dst_width, dst_height);
				}
				// resizeFitIn can return the source itself, which must not be recycled; a null
				// result from an out-of-memory resize still recycles the source and returns null.
				if (src_bitmap != bitmap) {
					src_bitmap.recycle();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Reads the stream to its end in 1 KB chunks and closes the caller's stream, so it cannot be
	 * reused afterwards.
	 */
	private static byte[] getBytes(InputStream is) {
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		try {
			while ((len = is.read(buffer)) != -1) {
				outstream.write(buffer, 0, len);
			}
			outstream.flush();
			outstream.close();
			is.close();
			buffer = outstream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * Path-based counterpart of the stream version; no rewinding is needed because each decode
	 * reopens the file.
	 */
	private static Bitmap decodeBitmap(String imgPath, int dst_width, int dst_height, Bitmap.Config config, int fitType) {
		Bitmap bitmap = null;
		BitmapFactory.Options opts = createOptions(imgPath, dst_width, dst_height);
		if (opts != null) {
			opts.inPreferredConfig = config;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			Bitmap src_bitmap = decodeFile(imgPath, opts);
			if (src_bitmap != null) {
				if (fitType == KFitIn) {
					bitmap = resizeFitIn(src_bitmap, dst_width, dst_height);
				} else if (fitType == KFitOut) {
					bitmap = resizeFitOut(src_bitmap, dst_width, dst_height);
				} else if (fitType == KFitCrop) {
					bitmap = resizeCrop(src_bitmap, dst_width, dst_height);
				}
				if (src_bitmap != bitmap) {
					src_bitmap.recycle();
				}
			}
		}
		return bitmap;
	}

	public static Bitmap decodeFile(String imgPath, long maxPixels, Bitmap.Config config) {
		Bitmap bitmap = null;
		// Bytes per pixel for the budget: 4 for ARGB_8888, 2 for RGB_565, and 1 for any other
		// config, including ARGB_4444 and null.
		int size = 1;
		if (config == Bitmap.Config.ARGB_8888) {
			size = 4;
		} else if (config == Bitmap.Config.RGB_565) {
			size = 2;
		}
		BitmapFactory.Options opts = createOptions(imgPath, maxPixels, size);
		if (opts != null) {
			opts.inPreferredConfig = config;
			bitmap = decodeFile(imgPath, opts);
		}
		return bitmap;
	}

	/**
	 * Returns null for a missing path; sampling alone decides the size, with no exact resize
	 * afterwards.
	 */
	public static Bitmap decodeFile(String path, int dst_width, int dst_height, Bitmap.Config config) {
		Bitmap bitmap = null;
		if (FileHelper.exists(path)) {
			BitmapFactory.Options opts = createOptions(path, dst_width, dst_height);
			if (opts != null) {
				opts.inPreferredConfig = config;
				bitmap = decodeFile(path, opts);
			}
		}
		return bitmap;
	}

	/**
	 * Decodes at full resolution; only the config is chosen.
	 */
	public static Bitmap decodeFile(String path, Bitmap.Config config) {
		Bitmap bitmap = null;
		if (FileHelper.exists(path)) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inPreferredConfig = config;
			bitmap = decodeFile(path, opts);
		}
		return bitmap;
	}

	public static Bitmap decodeFile(String path, Bitmap.Config config, boolean nativeAlloc) {
		Bitmap bitmap = null;
		if (FileHelper.exists(path)) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inPreferredConfig = config;
			BitmapFactoryOptionsHelper.setNativeAlloc(opts, nativeAlloc);
			bitmap = decodeFile(path, opts);
		}
		return bitmap;
	}

	/**
	 * All file decodes in this class end here: null for a missing file, an undecodable file, or an
	 * OutOfMemoryError.
	 */
	public static Bitmap decodeFile(String path, BitmapFactory.Options opts) {
		Bitmap bitmap = null;
		if (FileHelper.exists(path)) {
			try {
				bitmap = BitmapFactory.decodeFile(path, opts);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Buffers the whole stream so that the bounds pass and the real decode can both read the same
	 * bytes.
	 */
	public static Bitmap decodeStream(InputStream is, int dst_width, int dst_height) {
		Bitmap bitmap = null;
		if (is != null) {
			byte[] pixels = getBytes(is);
			BitmapFactory.Options opts = createOptions(pixels, dst_width, dst_height);
			if (opts != null) {
				bitmap = decodeByteArray(pixels, opts);
			}
		}
		return bitmap;
	}

	public static Bitmap decodeStream(InputStream is, BitmapFactory.Options opts) {
		Bitmap bitmap = null;
		if (is != null) {
			try {
				bitmap = BitmapFactory.decodeStream(is, null, opts);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	public static Bitmap decodeByteArray(byte[] pixels, BitmapFactory.Options opts) {
		Bitmap bitmap = null;
		if (pixels != null) {
			try {
				bitmap = BitmapFactory.decodeByteArray(pixels, 0, pixels.length, opts);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	public static InputStream getInputStream(String path) {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	/**
	 * dst_width and dst_height are ints, so this calls the int overload of getRoundedCornerBitmap,
	 * which center-crops to that box with rounded corners, not the float overload that treats its
	 * arguments as radii.
	 */
	public static Bitmap getLogoBitmapRC(String imgPath, int dst_width, int dst_height) {
		Bitmap bitmap = null;
		BitmapFactory.Options opts = createOptions(imgPath, dst_width, dst_height);
		if (opts != null) {
			opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
			Bitmap src_bitmap = decodeFile(imgPath, opts);
			if (src_bitmap != null) {
				bitmap = getRoundedCornerBitmap(src_bitmap, dst_width, dst_height);
				recycle(src_bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * Paints an opaque rounded rectangle as a mask, then draws the source with SRC_IN, which keeps
	 * source pixels only where the mask has coverage, so the corners end up transparent. The
	 * output is always a new ARGB_8888 bitmap of the source's size; the source is left to the
	 * caller.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap src_bitmap, float roundPx, float roundPy) {
		Bitmap bitmap = null;
		if (src_bitmap == null) {
			return null;
		}
		bitmap = Bitmap.createBitmap(src_bitmap.getWidth(), src_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, src_bitmap.getWidth(), src_bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPy, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src_bitmap, rect, rect, paint);
		return bitmap;
	}

	/**
	 * The mask covers the whole bitmap, so the result is a full copy of the source converted to
	 * ARGB_8888.
	 */
	public static Bitmap getRectBitmap(Bitmap src_bitmap) {
		Bitmap bitmap = null;
		if (src_bitmap == null) {
			return null;
		}
		bitmap = Bitmap.createBitmap(src_bitmap.getWidth(), src_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, src_bitmap.getWidth(), src_bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRect(rect, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src_bitmap, rect, rect, paint);
		return bitmap;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap src_bitmap) {
		Bitmap bitmap = null;
		if (src_bitmap == null) {
			return null;
		}
		int width = src_bitmap.getWidth();
		int height = src_bitmap.getHeight();
		// Each radius is 0.25 * 0.382 of its side: a 200x100 bitmap gets radii 19.1 and 9.55.
		float roundPx = width * 0.25f * 0.382f;
		float roundPy = height * 0.25f * 0.382f;
		bitmap = getRoundedCornerBitmap(src_bitmap, roundPx, roundPy);
		return bitmap;
	}

	/**
	 * Stretches src_rect of the source into a dst_width x dst_height box with rounded corners; a
	 * null src_rect makes Canvas draw the whole source.
	 */
	public static Bitmap createRoundedCornerBitmap(Bitmap src_bitmap, Rect src_rect, int dst_width, int dst_height) {
		Bitmap bitmap = null;
		if (src_bitmap == null) {
			return null;
		}
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, dst_width, dst_height);
		final RectF rectF = new RectF(rect);
		final float roundPx = dst_width * 0.25f * 0.382f;
		final float roundPy = dst_height * 0.25f * 0.382f;
		bitmap = Bitmap.createBitmap(dst_width, dst_height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPy, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src_bitmap, src_rect, rect, paint);
		return bitmap;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap src_bitmap, int dst_width, int dst_height) {
		Bitmap bitmap = null;
		if (src_bitmap == null) {
			return null;
		}
		int src_width = src_bitmap.getWidth();
		int src_height = src_bitmap.getHeight();
		int width, height;
		// Same centered region as cropFit, drawn scaled into the box under the mask. Example:
		// 400x300 to 100x100 takes region (50, 0, 350, 300), scaled by 1/3, with radii 9.55 on
		// both axes.
		if (src_width * dst_height > dst_width * src_height) {
			width = (dst_width * src_height) / dst_height;
			height = src_height;
		} else {
			width = src_width;
			height = (src_width * dst_height) / dst_width;
		}
		final int x = (src_width - width) / 2;
		final int y = (src_height - height) / 2;
		final Paint paint = new Paint();
		final Rect src_rect = new Rect(x, y, x + width, y + height);
		final Rect dst_rect = new Rect(0, 0, dst_width, dst_height);
		final RectF rectF = new RectF(dst_rect);
		final float roundPx = dst_width * 0.25f * 0.382f;
		final float roundPy = dst_height * 0.25f * 0.382f;
		bitmap = Bitmap.createBitmap(dst_width, dst_height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPy, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src_bitmap, src_rect, dst_rect, paint);
		return bitmap;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap src_bitmap, int pixels) {
		// src_bitmap must not be null here, as this overload dereferences it without a check;
		// pixels is used as both radii.
		Bitmap output = Bitmap.createBitmap(src_bitmap.getWidth(), src_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, src_bitmap.getWidth(), src_bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src_bitmap, rect, rect, paint);
		return output;
	}

	public static Bitmap getRoundedCornerBitmap(String path, int dst_width, int dst_height) {
		Bitmap bitmap = null;
		// The decoded source is always recycled after masking; an OutOfMemoryError while masking
		// leaves the result null.
		BitmapFactory.Options opts = createOptions(path, dst_width, dst_height);
		if (opts != null) {
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap src_bitmap = decodeFile(path, opts);
			if (src_bitmap != null) {
				try {
					bitmap = getRoundedCornerBitmap(src_bitmap, dst_width, dst_height);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				recycle(src_bitmap);
			}
		}
		return bitmap;
	}

	public static Bitmap getRoundedCornerBitmap(byte[] pixels, int dst_width, int dst_height) {
		Bitmap bitmap = null;
		// A null or undecodable array makes createOptions return null, so the result is null.
		BitmapFactory.Options opts = createOptions(pixels, dst_width, dst_height);
		if (opts != null) {
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap src_bitmap = decodeByteArray(pixels, opts);
			if (src_bitmap != null) {
				try {
					bitmap = getRoundedCornerBitmap(src_bitmap, dst_width, dst_height);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				recycle(src_bitmap);
			}
		}
		return bitmap;
	}

	public static Bitmap getRoundedCornerBitmap(InputStream is, int dst_width, int dst_height) {
		Bitmap bitmap = null;
		// The stream is read fully and closed; a null stream yields null pixels and therefore a
		// null result.
		byte[] pixels = is != null ? getBytes(is) : null;
		BitmapFactory.Options opts = createOptions(pixels, dst_width, dst_height);
		if (opts != null) {
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap src_bitmap = decodeByteArray(pixels, opts);
			if (src_bitmap != null) {
				try {
					bitmap = getRoundedCornerBitmap(src_bitmap, dst_width, dst_height);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				recycle(src_bitmap);
			}
		}
		return bitmap;
	}

	public static Bitmap getCircleBitmap(InputStream is, int dst_width, int dst_height) {
		Bitmap bitmap = null;
		byte[] pixels = is != null ? getBytes(is) : null;
		BitmapFactory.Options opts = createOptions(pixels, dst_width, dst_height);
		if (opts != null) {
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap src_bitmap = decodeByteArray(pixels, opts);
			if (src_bitmap != null) {
				try {
					// Same decode, mask and recycle sequence as the rounded-corner stream version,
					// with a circular mask instead.
					bitmap = getCircleBitmap(src_bitmap, dst_width, dst_height);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				recycle(src_bitmap);
			}
		}
		return bitmap;
	}

	public static Bitmap getCircleBitmap(Bitmap src_bitmap, int dst_width, int dst_height) {
		Bitmap bitmap = null;
		if (src_bitmap == null) {
			return null;
		}
		int src_width = src_bitmap.getWidth();
		int src_height = src_bitmap.getHeight();
		int width, height;
		if (src_width * dst_height > dst_width * src_height) {
			width = (dst_width * src_height) / dst_height;
			height = src_height;
		} else {
			width = src_width;
			height = (src_width * dst_height) / dst_width;
		}
		final int x = (src_width - width) / 2;
		final int y = (src_height - height) / 2;
		final Paint paint = new Paint();
		final Rect src_rect = new Rect(x, y, x + width, y + height);
		final Rect dst_rect = new Rect(0, 0, dst_width, dst_height);
		bitmap = Bitmap.createBitmap(dst_width, dst_height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		// The circle is centered in the box with radius dst_width / 2 in integer division (101
		// gives 50), so a box shorter than it is wide clips the circle at top and bottom.
		canvas.drawCircle(dst_width / 2, dst_height / 2, dst_width / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src_bitmap, src_rect, dst_rect, paint);
		return bitmap;
	}

	/**
	 * Flip codes for createBitmapRS and createBitmapSR: none, horizontal, vertical, and both axes,
	 * which equals a 180 degree turn.
	 */
	public static final int SCALE_N = 0;
	public static final int SCALE_H = -1;
	public static final int SCALE_V = -2;
	public static final int SCALE_A = -3;

	/**
	 * The rotation is set first and the flip is post-applied, so the image is rotated and then
	 * mirrored. When the matrix stays identity, or memory runs out, the input itself is returned,
	 * so callers compare references before recycling.
	 */
	public static Bitmap createBitmapRS(Bitmap bitmap, int rotate, int flip) {
		Bitmap result = bitmap;
		if (bitmap != null) {
			Matrix m = new Matrix();
			if (rotate != 0) {
				m.setRotate(rotate);
			}
			if (flip == SCALE_H) {
				m.postScale(-1, 1);
			} else if (flip == SCALE_V) {
				m.postScale(1, -1);
			} else if (flip == SCALE_A) {
				m.postScale(-1, -1);
			}
			try {
				if (!m.isIdentity()) {
					result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				}
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * The reverse order of createBitmapRS: mirrored first, then rotated. The two differ whenever
	 * both are non-trivial, for example a horizontal flip with a 90 degree turn.
	 */
	public static Bitmap createBitmapSR(Bitmap bitmap, int flip, int rotate) {
		Bitmap result = bitmap;
		if (bitmap != null) {
			Matrix m = new Matrix();
			if (flip == SCALE_H) {
				m.setScale(-1, 1);
			} else if (flip == SCALE_V) {
				m.setScale(1, -1);
			} else if (flip == SCALE_A) {
				m.setScale(-1, -1);
			}
			if (rotate != 0) {
				m.postRotate(rotate);
			}
			try {
				if (!m.isIdentity()) {
					result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				}
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	// orientation is the EXIF orientation value (1-8)
	public static Bitmap doOrientation(Bitmap bitmap, int orientation) {
		int scale = SCALE_N;
		int rotate = 0;
		// Values not listed, such as normal orientation, leave an identity matrix, so
		// createBitmapRS returns the bitmap unchanged.
		switch (orientation) {
		case ExifHelper.ORIENTATION_FLIP_HORIZONTAL:
			scale = SCALE_H;
			break;
		case ExifHelper.ORIENTATION_ROTATE_180:
			scale = SCALE_A;
			break;
		case ExifHelper.ORIENTATION_FLIP_VERTICAL:
			scale = SCALE_V;
			break;
		// Transpose and transverse are each built as a 90 degree turn followed by a mirror, since
		// createBitmapRS rotates before it flips.
		case ExifHelper.ORIENTATION_TRANSPOSE:
			rotate = 90;
			scale = SCALE_H;
			break;
		case ExifHelper.ORIENTATION_ROTATE_90:
			rotate = 90;
			break;
		case ExifHelper.ORIENTATION_TRANSVERSE:
			rotate = 90;
			scale = SCALE_V;
			break;
		case ExifHelper.ORIENTATION_ROTATE_270:
			rotate = 270;
			break;
		}
		return createBitmapRS(bitmap, rotate, scale);
	}

	public static Bitmap crop(Bitmap bitmap, Rect cropRect) {
		if (cropRect == null || cropRect.isEmpty() || bitmap == null) {
			return bitmap;
		}
		// The caller's Rect is clamped in place to the bitmap's bounds, so the caller sees the
		// changed values; if nothing of the rectangle remains, the original bitmap is returned.
		cropRect.left = Math.max(0, cropRect.left);
		cropRect.top = Math.max(0, cropRect.top);
		cropRect.right = Math.min(bitmap.getWidth(), cropRect.right);
		cropRect.bottom = Math.min(bitmap.getHeight(), cropRect.bottom);
		Matrix m = null;
		if (cropRect.height() > 0 && cropRect.width() > 0) {
			Bitmap tempBmp = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(),
					cropRect.height(), m, true);
			return tempBmp;
		}
		return bitmap;
	}

	public static Bitmap cropBitmap(Bitmap bitmap, Rect cropRect) {
		if (cropRect == null || cropRect.isEmpty() || bitmap == null) {
			return bitmap;
		}
		// No clamping: any part of cropRect outside the source stays transparent in the new
		// ARGB_8888 bitmap.
		Bitmap bmp = Bitmap.createBitmap(cropRect.width(), cropRect.height(), Bitmap.Config.ARGB_8888);
		Rect dst = new Rect(0, 0, cropRect.width(), cropRect.height());
		Canvas canvas = new Canvas(bmp);
		canvas.save();
		canvas.restore();
		canvas.drawBitmap(bitmap, cropRect, dst, new Paint());
		canvas.save();
		return bmp;
	}

	/**
	 * 产生阴影效果,留有一个阴影边界
	 * 
	 * @param src
	 *            原图像
	 * @param corner
	 *            圆角度数
	 * @param shadowWidth
	 *            阴影宽度
	 * @param shadowColor
	 *            阴影颜色
	 */
	public static final Bitmap getShadowRound(Bitmap src, float corner, int shadowWidth, int shadowColor) {
		// The output grows by shadowWidth to the right and bottom. The shadow rounded rectangle
		// fills it from (1, 1), then the source is masked into the top-left area of the source's
		// size, so the shadow shows only in the extra strip and around the rounded corners.
		Bitmap bitmap = src;
		float roundPx = corner;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth() + shadowWidth, bitmap.getHeight() + shadowWidth,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect borderRect = new Rect(1, 1, bitmap.getWidth() + shadowWidth, bitmap.getHeight() + shadowWidth);
		final RectF boderRectF = new RectF(borderRect);
		Paint shadowPaint = new Paint();
		shadowPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setColor(shadowColor);
		canvas.drawRoundRect(boderRectF, roundPx, roundPx, shadowPaint);
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static void saveMyBitmap(String saveFolder, String bitName, Bitmap mBitmap) {
		// Creates missing folders; a failed createNewFile is ignored, because opening the
		// FileOutputStream decides whether saving can go ahead.
		File file = new File(saveFolder);
		if (!file.exists())
			file.mkdirs();
		File f = new File(saveFolder + "/" + bitName);
		try {
			f.createNewFile();
		} catch (IOException e) {
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void setImg(Context context, final String path, final ImageView imageview,
			final ImageCallback imageCallback) {
		// The Handler binds to the calling thread's Looper, so setImg must run on a thread that
		// has one; both a cache hit and a download are delivered through it, after setImg has
		// returned.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				super.handleMessage(message);
				Bitmap bitmap = (Bitmap) message.obj;
				imageCallback.imageLoaded(bitmap, imageview);
			}
		};

		// A cached entry counts only while its weak reference still holds a bitmap that has not
		// been recycled, for example by recycleCacheImage.
		if (advImageCacheMap.containsKey(path) && advImageCacheMap.get(path).get() != null
				&& !advImageCacheMap.get(path).get().isRecycled()) {
			WeakReference<Bitmap> softReference = advImageCacheMap.get(path);
			Bitmap tempBitmap = softReference.get();
			Message message = handler.obtainMessage(0, tempBitmap);
			handler.sendMessage(message);
		} else {
			// Cache miss: path is fetched as a URL on a new thread. A failed or empty download
			// sends no message at all, so the callback is never called for it.
			new Thread() {
				public void run() {
					Bitmap tempBitmap;
					byte[] data = null;
					try {
						data = getImage(path);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (data == null || data.length == 0) {
					} else {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// An undecodable body gives a null bitmap, which is still sent to the
						// callback and stored in the cache.
						tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
						Message message = handler.obtainMessage(0, tempBitmap);
						handler.sendMessage(message);
						advImageCacheMap.put(path, new WeakReference<Bitmap>(tempBitmap));
					}
				};
			}.start();
		}
	}

	/**
	 * Shared by setImg's worker threads and recycleCacheImage; the weak references let the garbage
	 * collector drop bitmaps that nothing else holds.
	 */
	public static Map<String, WeakReference<Bitmap>> advImageCacheMap = Collections
			.synchronizedMap(new HashMap<String, WeakReference<Bitmap>>());

	public static void recycleCacheImage() {
		// Iterating a synchronizedMap requires holding its lock by hand; entries stay in the map,
		// and setImg reloads them because their bitmaps now report isRecycled.
		synchronized (advImageCacheMap) {
			int mapsize = advImageCacheMap.size();
			Iterator<Map.Entry<String, WeakReference<Bitmap>>> entries = advImageCacheMap.entrySet().iterator();
			for (int i = 0; i < mapsize; i++) {
				Map.Entry<String, WeakReference<Bitmap>> entry = entries.next();
				String key = entry.getKey();
				WeakReference<Bitmap> value = entry.getValue();
				if (value != null && value.get() != null && !value.get().isRecycled()) {
					value.get().recycle();
				}
			}
		}
		System.gc();
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap, ImageView imageview);
	}

	/**
	 * Plain GET with a 5 second connect timeout and no read timeout; the whole body is buffered in
	 * memory, and any network or HTTP error surfaces as the thrown exception.
	 */
	public static byte[] getImage(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5 * 1000);
		InputStream inStream = conn.getInputStream();
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024 * 6];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		inStream.close();
		return outStream.toByteArray();
	}

	/**
	 * Produces an exactly dst_width x dst_height center crop, oriented by EXIF. Very large images
	 * are cropped natively, large ones may use a stored thumbnail, and the rest are sample-decoded
	 * and then cropped or scaled.
	 */
	public static Bitmap decodeThumb(String path, int dst_width, int dst_height) {
		// A zero side returns null at once, which also keeps the later divisions by dst_width and
		// dst_height from dividing by zero.
		if (dst_width * dst_height == 0) {
			return null;
		}
		Bitmap bitmap = null;
		long match = Runtime.getRuntime().maxMemory() / 2;
		final long fileSize = FileHelper.getSize(path);
		// Files larger than half the maximum heap are refused, as are empty or unreadable ones,
		// where the size is below 1.
		if (fileSize > match || fileSize < 1) {
			Log.v("BitmapHelper", path + " size is not support : " + fileSize);
			return null;
		}
		Size src_size = getImageSize(path);
		if (src_size == null) {
			return null;
		}
		// The threshold is a quarter of the maximum heap, at least 5 * 1024 * 1024 = 5,242,880; a
		// 256 MB heap gives 67,108,864.
		long maxPixels = Math.max(Runtime.getRuntime().maxMemory() / 4, 5 * 1024 * 1024);
		if (src_size.width * src_size.height > maxPixels) {
			Rect from = new Rect();
			int src_width, src_height;
			// Centered source region in the target aspect: 8000x6000 for 200x200 takes the first
			// branch, giving a 6000x6000 region at (1000, 0, 7000, 6000). BitmapEngine.crop fills
			// the target bitmap; only a result of 0 is accepted, otherwise the bitmap is recycled
			// and the normal decode follows.
			if (src_size.width * dst_height > src_size.height * dst_width) {
				src_width = (src_size.height * dst_width) / dst_height;
				src_height = src_size.height;
			} else {
				src_width = src_size.width;
				src_height = (src_size.width * dst_height) / dst_width;
			}
			from.left = (src_size.width - src_width) / 2;
			from.top = (src_size.height - src_height) / 2;
			from.right = from.left + src_width;
			from.bottom = from.top + src_height;
			bitmap = Bitmap.createBitmap(dst_width, dst_height, Bitmap.Config.ARGB_8888);
			int result = BitmapEngine.crop(path, bitmap, from);
			if (result == 0) {
				return bitmap;
			}
			bitmap.recycle();
		}
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		int type = EditEngine.nativeGetType(path);
		// Type 1 decodes in RGB_565, half the memory of the default ARGB_8888.
		if (type == 1) {
			config = Bitmap.Config.RGB_565;
		}
		Bitmap src_bitmap = null;
		bitmap = null;
		if (src_size.width * src_size.height > KImageMaxPixels) {
			Context context = Utils.getApplictionContext();
			SystemDataBase.Thumbnail thumbnail = SystemDataBase.getThumbnail(context, path);
			// A stored thumbnail is used only if its area is at least the requested area.
			if (thumbnail != null && thumbnail.thumb_path != null
					&& thumbnail.thumb_width * thumbnail.thumb_height >= dst_width * dst_height) {
				src_bitmap = decodeFile(thumbnail.thumb_path, config);
			}
		}
		if (src_bitmap == null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			// The sample size is rounded up: 3000/200 = 15.0 gives 15, while 3001/200 gives 16, so
			// the decoded image can come out smaller than the box on one side.
			if (src_size.width * dst_height < src_size.height * dst_width) {
				opts.inSampleSize = (int) (1.0f * src_size.width / dst_width + 0.9999f);
			} else {
				opts.inSampleSize = (int) (1.0f * src_size.height / dst_height + 0.9999f);
			}
			opts.inPreferredConfig = config;
			src_bitmap = decodeFile(path, opts);
		}
		if (src_bitmap != null) {
			// If either side is already at or below the target, cropFit only cuts without
			// enlarging, so the result can be smaller than requested; otherwise resizeCrop scales
			// down to the exact size.
			if (src_bitmap.getWidth() <= dst_width || src_bitmap.getHeight() <= dst_height) {
				bitmap = cropFit(src_bitmap, dst_width, dst_height);
				if (bitmap != src_bitmap) {
					src_bitmap.recycle();
				}
			} else {
				bitmap = resizeCrop(src_bitmap, dst_width, dst_height);
				if (bitmap != src_bitmap) {
					src_bitmap.recycle();
				}
			}
		}
		if (bitmap != null) {
			// Orientation is applied after cropping, so a 90 or 270 degree turn swaps the final
			// width and height for non-square targets.
			int orientation = ExifHelper.getOrientation(path);
			Bitmap tempBitmap = doOrientation(bitmap, orientation);
			if (tempBitmap != bitmap) {
				bitmap.recycle();
				bitmap = tempBitmap;
			}
		}
		return bitmap;
	}
}
