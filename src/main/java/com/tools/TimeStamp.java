/*
 * Draws the current date, formatted as year-month-day, as white shadowed text sized to fill a
 * target width. create builds a new bitmap holding the text and optionally a watermark above it.
 * createTimeBitmap draws the date and an optional scaled watermark directly onto the passed image,
 * and recycles the watermark.
 */
package com.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.FloatMath;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeStamp {
	
	public static Bitmap create(int time_stamp_width,Bitmap water_bitmap) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
		Calendar mCalendar = Calendar.getInstance();    
		mCalendar.setTimeInMillis(System.currentTimeMillis());

		String my_time_str = sDateFormat.format(mCalendar.getTime());

		// init Paint
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setShadowLayer(3f, 0, 0, Color.BLACK);

		// auto story time text size
		int time_text_size = 1;
		float text_width;
		// Grows the text size one step at a time until the measured date reaches the target width;
		// the loop always runs at least once.
		do {
			paint.setTextSize(time_text_size);
			text_width = paint.measureText(my_time_str);
			time_text_size++;
		} while (text_width < time_stamp_width);
		// one step below the first size that reaches the width
		time_text_size -= 2;
		// Metrics are read before the size is reset, so the line height comes from the size that
		// first reached the width. If 20 first reaches it, the height comes from 20 and the text
		// is drawn at 19.
		Paint.FontMetrics fm = paint.getFontMetrics();  
		int height = (int)FloatMath.ceil(fm.descent - fm.ascent);
		
		paint.setTextSize(time_text_size);
		int bitmap_width = time_stamp_width;
		// create bitmap
		Bitmap bitmap;
		if (water_bitmap != null) {
			// Both the watermark and the text are right-aligned. For a stamp width of 200 and a
			// watermark width of 300, the bitmap is 300 wide, the watermark starts at 0 and the
			// text at 100.
			bitmap_width = time_stamp_width > water_bitmap.getWidth() ? time_stamp_width : water_bitmap.getWidth();
			bitmap = Bitmap.createBitmap(bitmap_width, water_bitmap.getHeight() + height, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(bitmap_width, height, Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		
		if (water_bitmap != null) {
			canvas.drawBitmap(water_bitmap, bitmap_width - water_bitmap.getWidth(), 0, paint);
			// The baseline sits 0.8 line heights below the watermark's bottom edge.
			canvas.drawText(my_time_str, bitmap_width - time_stamp_width, water_bitmap.getHeight() + height * 0.8f, paint);
		} else {
			canvas.drawText(my_time_str, bitmap_width - time_stamp_width, height * 0.8f, paint);
		}

		return bitmap;
	}
	
	
	/**
	 * create time_stamp
	 * @param img_org : image path
	 * @param originalBitmap : origin bitmap
	 * @param water_bitmap : water mask
	 * @param location : 0 - right-bottom; 1 - left-bottom; 2 - left-top; 3 - right-top; 4 - center.
	 * @return Bitmap(origin)
	 */
	public static Bitmap createTimeBitmap(String img_org,Bitmap originalBitmap, Bitmap water_bitmap,int location){
		int ori_width = originalBitmap.getWidth();
		int ori_height = originalBitmap.getHeight();
		// The stamp width is a quarter of the mean side times 0.618. For a 1000x600 bitmap:
		// 800*0.25*0.618=123.6, truncated to 123.
		int time_stamp_width = (ori_width + ori_height) / 2;
		time_stamp_width = (int) (time_stamp_width * 0.25 * 0.618);
		
		// 得到缩放率
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// Only the file's dimensions are read. The ratio maps file pixels to bitmap pixels: a
		// 1000-wide bitmap from a 4000-wide file gives 0.25, so the 80-pixel minimum below becomes
		// 20.
		BitmapFactory.decodeFile(img_org, opts);
		float result_width = ori_width / (float) opts.outWidth;
		
		// 时间戳的最小宽度
		if(time_stamp_width < 80 * result_width){
			time_stamp_width = (int) (80 * result_width);
		}
		
		// get current time
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
		Calendar mCalendar = Calendar.getInstance();    
		mCalendar.setTimeInMillis(System.currentTimeMillis());

		String my_time_str = sDateFormat.format(mCalendar.getTime());

		// init Paint
	    
		Paint paint = new Paint();   
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setShadowLayer(3f, 0, 0, Color.BLACK);
		
		// auto story time text size
		int time_text_size = 1;
		float text_width;
		do {
			paint.setTextSize(time_text_size);
			text_width = paint.measureText(my_time_str);
			time_text_size++;
		} while (text_width < time_stamp_width);
		// one step below the first size that reaches the width
		time_text_size -= 2;
		
		Paint.FontMetrics fm = paint.getFontMetrics();  
		int height = (int)FloatMath.ceil(fm.descent - fm.ascent);
		
		paint.setTextSize(time_text_size);
		// Drawing happens in place, so originalBitmap must be mutable; Canvas rejects immutable
		// bitmaps.
		Canvas canvas = new Canvas(originalBitmap);
		int interval = 5; //间隔

		// 设置一个动态的间隔
		if(ori_height < ori_width){
			// The margin is one thirtieth of the shorter side, e.g. 600/30=20, with a floor of 5.
			interval = ori_height / 30;
		}else{
			interval = ori_width / 30;
		}
		if(interval<5)
			interval = 5;
		
		// The date is right-aligned inside the margin, and its baseline sits 0.8 line heights
		// above the bottom edge.
		canvas.drawText(my_time_str, originalBitmap.getWidth() - time_stamp_width - interval, originalBitmap.getHeight() - height * 0.8f, paint);
		
		if(water_bitmap != null){			
			
			int w_width = water_bitmap.getWidth();
			int w_height = water_bitmap.getHeight();
			// 缩放图标
			Matrix matrix = new Matrix();
			float water_mark_width;
			// The watermark is scaled to a quarter of the shorter side: for 600 that is 150, so a
			// 300-wide watermark gets a scale of 0.5.
			if(ori_width > ori_height){
				water_mark_width = ori_height*0.25f;
			}else{
				water_mark_width = ori_width*0.25f;
			}
			float scale = water_mark_width / w_width;
			matrix.postScale(scale, scale); // 长和宽放大缩小的比例
			Bitmap newbmp = Bitmap.createBitmap(water_bitmap, 0, 0, w_width, w_height, matrix, true);
			// When scaling produced a new bitmap, the caller's watermark is recycled here, so it
			// cannot be reused afterwards.
			if(water_bitmap != newbmp){
				water_bitmap.recycle();	
				water_bitmap = newbmp;
			}

			float water_mark_x = 0;				// 绘图的x坐标
			float water_mark_y = 0;	
			
			switch(location)
			{
				case 0:
					// Bottom-right places the watermark 1.1 line heights above the bottom margin
					// so it stays above the date.
					water_mark_y = originalBitmap.getHeight() - water_bitmap.getHeight() - height*1.1f - interval;
					water_mark_x = originalBitmap.getWidth() - water_bitmap.getWidth() - interval;
					break;
				case 1:
					water_mark_y = originalBitmap.getHeight() - water_bitmap.getHeight() - interval;
					water_mark_x = interval;
					break;
				case 2:
					water_mark_y = interval;
					water_mark_x = interval;
					break;
				case 3:
					water_mark_y = interval;
					water_mark_x = originalBitmap.getWidth() - water_bitmap.getWidth() - interval;
					break;
				case 4:
					// The margin is subtracted before halving, so the centred position is shifted
					// by half a margin.
					water_mark_y = (originalBitmap.getHeight() - water_bitmap.getHeight() - interval) / 2.0f;
					water_mark_x = (originalBitmap.getWidth() - water_bitmap.getWidth() - interval) / 2.0f;
					break;
				// Unknown location values draw at 0,0 with no margin.
				default:
					break;
			}

			canvas.drawBitmap(water_bitmap, water_mark_x,water_mark_y, paint);  
		}
		// Whatever watermark is left, scaled copy or original, is recycled once drawing is done.
		if(water_bitmap!=null){
			water_bitmap.recycle();
		}
		return originalBitmap;
	}
}
