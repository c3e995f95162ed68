package app.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the date stamp (with an optional watermark above it) that review and save put on a photo.
 */
public class WatermarkSaver {

	/**
	 * A stamp side wide: the watermark, scaled to the full width, over a line with the date.
	 */
	public static Bitmap createStamp(int side, Bitmap watermark) {
		return createStamp(side, watermark, new Date());
	}

	private static Bitmap createStamp(int side, Bitmap watermark, Date date) {
		int textHeight = Math.max(side / 6, 12);
		Bitmap mark = null;
		if (watermark != null && watermark.getWidth() > 0) {
			float scale = (float) side / watermark.getWidth();
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			mark = Bitmap.createBitmap(watermark, 0, 0, watermark.getWidth(), watermark.getHeight(), matrix, true);
		}
		int markHeight = mark != null ? mark.getHeight() : 0;
		Bitmap stamp = Bitmap.createBitmap(side, markHeight + textHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(stamp);
		if (mark != null) {
			canvas.drawBitmap(mark, 0, 0, null);
			if (mark != watermark) {
				mark.recycle();
			}
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(255, 160, 40));
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setTextSize(textHeight * 0.8f);
		String text = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
		canvas.drawText(text, side, markHeight + textHeight * 0.8f, paint);
		return stamp;
	}

	/**
	 * Draws the stamp for the photo at path (its file time, or now) onto target. Positions as for
	 * watermarks: 0 bottom right, 1 bottom left, 2 top left, 3 top right, 4 center.
	 */
	public static void drawTimeStamp(String path, Bitmap target, Bitmap watermark, int position) {
		int width = target.getWidth();
		int height = target.getHeight();
		int side = (int) (((width + height) / 2) * 0.25 * 0.618);
		if (side < 80) side = 80;
		File file = path != null ? new File(path) : null;
		Date date = file != null && file.exists() ? new Date(file.lastModified()) : new Date();
		Bitmap stamp = createStamp(side, watermark, date);
		int margin = Math.max(Math.min(width, height) / 30, 5);
		float left, top;
		switch (position) {
		case 1:
			left = margin;
			top = height - stamp.getHeight() - margin;
			break;
		case 2:
			left = margin;
			top = margin;
			break;
		case 3:
			left = width - stamp.getWidth() - margin;
			top = margin;
			break;
		case 4:
			left = (width - stamp.getWidth()) / 2f;
			top = (height - stamp.getHeight()) / 2f;
			break;
		default:
			left = width - stamp.getWidth() - margin;
			top = height - stamp.getHeight() - margin;
			break;
		}
		new Canvas(target).drawBitmap(stamp, left, top, null);
		stamp.recycle();
	}
}
