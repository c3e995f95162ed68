package stubs.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the regular-grid collage of the missing native EditEngine library:
 * stubs/native/collage.c forwards nativeSetCollageFiles, nativeSetSpaceRGB, nativeSetSpaceWidth and
 * nativeCollageFileofIndex here. A sheet of columns x rows cells, each of the size the caller
 * names, is filled with the space colour; each placement draws the photo loaded on the same handle
 * (EditImages) centre-cropped into its cell, inset by the space width, and writes the sheet as a
 * JPEG to the sheet's path.
 */
public final class CollageImages {

	private static final class Sheet {
		int columns, rows, cellWidth, cellHeight, space;
		int color = Color.WHITE;
		String path;
		Bitmap canvas;
	}

	private static final Map<Integer, Sheet> sheets = new HashMap<Integer, Sheet>();

	private CollageImages() {
	}

	private static Sheet sheet(int handle) {
		Sheet s = sheets.get(handle);
		if (s == null) {
			s = new Sheet();
			sheets.put(handle, s);
		}
		return s;
	}

	public static synchronized int setFiles(int handle, int columns, int rows, int cellWidth, int cellHeight,
			String path) {
		Sheet s = sheet(handle);
		if (s.canvas != null) s.canvas.recycle();
		s.canvas = null;
		s.columns = columns;
		s.rows = rows;
		s.cellWidth = cellWidth;
		s.cellHeight = cellHeight;
		s.path = path;
		return 0;
	}

	public static synchronized int setSpaceRGB(int handle, int r, int g, int b) {
		sheet(handle).color = Color.rgb(r, g, b);
		return 0;
	}

	public static synchronized int setSpaceWidth(int handle, int width) {
		sheet(handle).space = Math.max(0, width);
		return 0;
	}

	/** Places the handle's photo in cell (column, row); 0 when the sheet was written. */
	public static synchronized int placeCell(int handle, int column, int row) {
		Sheet s = sheets.get(handle);
		Bitmap photo = EditImages.image(handle);
		if (s == null || s.path == null || photo == null || column < 0 || row < 0 || column >= s.columns
				|| row >= s.rows || s.cellWidth <= 0 || s.cellHeight <= 0) {
			return -1;
		}
		if (s.canvas == null) {
			s.canvas = Bitmap.createBitmap(s.columns * s.cellWidth, s.rows * s.cellHeight, Bitmap.Config.ARGB_8888);
			s.canvas.eraseColor(s.color);
		}
		Rect dst = new Rect(column * s.cellWidth + s.space, row * s.cellHeight + s.space,
				(column + 1) * s.cellWidth - s.space, (row + 1) * s.cellHeight - s.space);
		if (dst.width() <= 0 || dst.height() <= 0) return -1;
		// Centre crop: the largest part of the photo with the cell's aspect.
		int pw = photo.getWidth(), ph = photo.getHeight();
		Rect src;
		if ((long) pw * dst.height() > (long) ph * dst.width()) {
			int w = (int) ((long) ph * dst.width() / dst.height());
			src = new Rect((pw - w) / 2, 0, (pw + w) / 2, ph);
		} else {
			int h = (int) ((long) pw * dst.height() / dst.width());
			src = new Rect(0, (ph - h) / 2, pw, (ph + h) / 2);
		}
		new Canvas(s.canvas).drawBitmap(photo, src, dst, null);
		File parent = new File(s.path).getParentFile();
		if (parent != null) parent.mkdirs();
		try (FileOutputStream out = new FileOutputStream(s.path)) {
			return s.canvas.compress(Bitmap.CompressFormat.JPEG, 95, out) ? 0 : -1;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Drops the sheet of a released handle. */
	public static synchronized int release(int handle) {
		Sheet s = sheets.remove(handle);
		if (s != null && s.canvas != null) s.canvas.recycle();
		return 0;
	}
}
