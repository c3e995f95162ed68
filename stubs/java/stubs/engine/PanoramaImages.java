package stubs.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the panorama stitcher of the missing native PanoramaEngine library:
 * stubs/native/panorama.c forwards create, preProcessB, wholeProcessS, setFlip, getDirection,
 * setSkipFrame and release here. Each NV21 preview frame handed in (after the frames asked to be
 * skipped) is kept, mirrored when flip is set; the result places the frames side by side, or top to
 * bottom when the preview stands at 90 or 270 degrees, and writes it as a JPEG. No alignment or
 * blending: the pixels pass through.
 */
public final class PanoramaImages {

	/** preProcessB's answer for an accepted frame. */
	private static final int ACCEPTED = 4097;

	private static final class Session {
		int width, height, skip;
		boolean vertical, flip;
		final List<int[]> frames = new ArrayList<int[]>();
	}

	private static final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	private static int lastHandle = 0;

	private PanoramaImages() {
	}

	/** A new session for frames of width x height in NV21; 0 when the size is unusable. */
	public static synchronized int create(int width, int height, int orientation, int format) {
		if (width <= 0 || height <= 0) return 0;
		Session s = new Session();
		s.width = width;
		s.height = height;
		s.vertical = orientation == 90 || orientation == 270;
		sessions.put(++lastHandle, s);
		return lastHandle;
	}

	public static synchronized int setFlip(int handle, int flip) {
		Session s = sessions.get(handle);
		if (s == null) return -1;
		s.flip = flip != 0;
		return 0;
	}

	public static synchronized int skipFrames(int handle, int count) {
		Session s = sessions.get(handle);
		if (s == null) return -1;
		s.skip = Math.max(0, count);
		return 0;
	}

	/** 3 (a sweep under way) once a frame is kept, 0 before. */
	public static synchronized int direction(int handle) {
		Session s = sessions.get(handle);
		return s != null && !s.frames.isEmpty() ? 3 : 0;
	}

	public static synchronized int addFrame(int handle, byte[] nv21) {
		Session s = sessions.get(handle);
		int w = s == null ? 0 : s.width, h = s == null ? 0 : s.height;
		if (s == null || nv21 == null || nv21.length < w * h * 3 / 2) return -1;
		if (s.skip > 0) {
			s.skip--;
			return 0;
		}
		int[] px = new int[w * h];
		for (int r = 0; r < h; r++) {
			for (int x = 0; x < w; x++) {
				int uv = w * h + (r / 2) * w + (x & ~1);
				int y = nv21[r * w + x] & 0xff, v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
				int red = clamp(y + 1403 * v / 1000), green = clamp(y - (344 * u + 714 * v) / 1000),
						blue = clamp(y + 1770 * u / 1000);
				px[r * w + (s.flip ? w - 1 - x : x)] = 0xff000000 | red << 16 | green << 8 | blue;
			}
		}
		s.frames.add(px);
		return ACCEPTED;
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : c > 255 ? 255 : c;
	}

	/** Writes the kept frames as one JPEG at path; 0 when written. */
	public static synchronized int compose(int handle, String path, int quality) {
		Session s = sessions.get(handle);
		if (s == null || s.frames.isEmpty() || path == null) return -1;
		int n = s.frames.size();
		Bitmap out = Bitmap.createBitmap(s.vertical ? s.width : s.width * n, s.vertical ? s.height * n : s.height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		for (int i = 0; i < n; i++) {
			Bitmap frame = Bitmap.createBitmap(s.frames.get(i), s.width, s.height, Bitmap.Config.ARGB_8888);
			canvas.drawBitmap(frame, s.vertical ? 0 : i * s.width, s.vertical ? i * s.height : 0, null);
			frame.recycle();
		}
		File parent = new File(path).getParentFile();
		if (parent != null) parent.mkdirs();
		try (FileOutputStream stream = new FileOutputStream(path)) {
			return out.compress(Bitmap.CompressFormat.JPEG, quality, stream) ? 0 : -1;
		} catch (IOException e) {
			return -1;
		} finally {
			out.recycle();
		}
	}

	public static synchronized int release(int handle) {
		sessions.remove(handle);
		return 0;
	}
}
