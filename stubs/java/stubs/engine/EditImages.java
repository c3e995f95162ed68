package stubs.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the image side of the missing native EditEngine and BitmapEngine libraries:
 * stubs/native/edit_engine.c forwards those natives here. A handle is a small id for one decoded
 * photo. Loading, rotating, flipping, cropping, stamping and the JPEG save do the real work through
 * android.graphics; effect algorithms pass the pixels through.
 */
public final class EditImages {

	private static final Map<Integer, Bitmap> images = new HashMap<Integer, Bitmap>();
	private static int nextHandle = 1;

	private EditImages() {
	}

	public static synchronized int create() {
		images.put(nextHandle, null);
		return nextHandle++;
	}

	public static synchronized int release(int handle) {
		CollageImages.release(handle);
		clear(handle);
		images.remove(handle);
		return 0;
	}

	/** The photo loaded on a handle, for the collage stand-in. */
	static synchronized Bitmap image(int handle) {
		return images.get(handle);
	}

	public static synchronized int clear(int handle) {
		Bitmap old = images.put(handle, null);
		if (old != null) old.recycle();
		return 0;
	}

	/** mode is the sample size the photo is decoded at (0 or 1: full size). */
	public static synchronized int load(int handle, String path, int mode) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = Math.max(1, mode);
		opts.inMutable = true;
		Bitmap bm = path == null ? null : BitmapFactory.decodeFile(path, opts);
		if (bm == null) return -1;
		clear(handle);
		images.put(handle, bm);
		return 0;
	}

	private static int transform(int handle, Matrix m) {
		Bitmap bm = images.get(handle);
		if (bm == null) return -1;
		replace(handle, bm, Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true));
		return 0;
	}

	private static void replace(int handle, Bitmap old, Bitmap now) {
		images.put(handle, now);
		if (now != old) old.recycle();
	}

	public static synchronized int rotate(int handle, int angle) {
		Matrix m = new Matrix();
		m.postRotate(angle);
		return transform(handle, m);
	}

	/** Bit 1 mirrors left to right, bit 2 top to bottom. */
	public static synchronized int flip(int handle, int direction) {
		Matrix m = new Matrix();
		m.postScale((direction & 1) != 0 ? -1 : 1, (direction & 2) != 0 ? -1 : 1);
		return transform(handle, m);
	}

	/** The editors pass the crop as left, top, right, bottom. */
	public static synchronized int crop(int handle, int left, int top, int right, int bottom) {
		Bitmap bm = images.get(handle);
		if (bm == null) return -1;
		left = Math.max(0, left);
		top = Math.max(0, top);
		right = Math.min(bm.getWidth(), right);
		bottom = Math.min(bm.getHeight(), bottom);
		if (right <= left || bottom <= top) return -1;
		replace(handle, bm, Bitmap.createBitmap(bm, left, top, right - left, bottom - top));
		return 0;
	}

	/**
	 * Draws the stamp pixels onto the photo: 0 bottom right, 1 bottom left, 2 top left, 3 top
	 * right, 4 center, each a thirtieth of the short side from the edges.
	 */
	public static synchronized int drawStamp(int handle, int[] pixels, int w, int h, int position) {
		Bitmap bm = images.get(handle);
		if (bm == null || pixels == null) return -1;
		Bitmap stamp = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		int margin = Math.max(Math.min(bm.getWidth(), bm.getHeight()) / 30, 5);
		boolean left = position == 1 || position == 2;
		boolean top = position == 2 || position == 3;
		float x = left ? margin : bm.getWidth() - w - margin;
		float y = top ? margin : bm.getHeight() - h - margin;
		if (position == 4) {
			x = (bm.getWidth() - w) / 2f;
			y = (bm.getHeight() - h) / 2f;
		}
		new Canvas(bm).drawBitmap(stamp, x, y, null);
		stamp.recycle();
		return 0;
	}

	public static synchronized int save(int handle, String path, int quality) {
		Bitmap bm = images.get(handle);
		if (bm == null || path == null) return -1;
		try (FileOutputStream out = new FileOutputStream(path)) {
			return bm.compress(Bitmap.CompressFormat.JPEG, quality, out) ? 0 : -1;
		} catch (IOException e) {
			return -1;
		}
	}

	/** BitmapEngine's flip of a bitmap in place, with the same direction bits. */
	public static int flipBitmap(Bitmap bm, int direction) {
		if (bm == null || bm.isRecycled() || !bm.isMutable()) return -1;
		int w = bm.getWidth(), h = bm.getHeight();
		int[] src = new int[w * h];
		int[] dst = new int[w * h];
		bm.getPixels(src, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			int sy = (direction & 2) != 0 ? h - 1 - y : y;
			for (int x = 0; x < w; x++) {
				int sx = (direction & 1) != 0 ? w - 1 - x : x;
				dst[y * w + x] = src[sy * w + sx];
			}
		}
		bm.setPixels(dst, 0, w, 0, 0, w, h);
		return 0;
	}
}
