/*
 * Static helpers that decode images from disk into bitmaps sized for collage cells, thumbnails and
 * previews, and that decorate them with white borders and drop shadows. Most loaders read the
 * image size first and pick a source rectangle and a target bitmap. They pass both to
 * BitmapEngine.crop, then apply the EXIF orientation, recycling the pre-rotation bitmap when a new
 * one comes back. Images more than twice as tall as wide, or twice as wide as tall, are mostly
 * center-cropped to a 1:2 or 2:1 region. Several methods print an OutOfMemoryError rather than
 * propagate it.
 */
package milero.activity.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import com.database.SystemDataBase;
import com.torvavio.ExifHelper;
import com.rensabex.BitmapEngine;
import com.utils.BitmapHelper;
import com.utils.BitmapHelper.Size;
import com.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PuzzleBitmapHelper {
	/**
	 * Shadow blur and offset in pixels, two density-independent units, shared by the freedom-mode
	 * shadow and getShadowBitmap.
	 */
	private static int shadow = (int) (2 * Utils.getPixelDensity());
	private static int shadowColor = 0x88444343;

	/**
	 * Prefers the cached thumbnail path from SystemDataBase. If that file is absent or decodes to
	 * null, it builds a thumbnail 100 dp wide from the full image, keeping its aspect: density 2
	 * and a 4000x3000 image give 200x150. Returns null when neither source exists.
	 */
	public static Bitmap getThumbBitmap(Context context, String imagePath) {
		Config config = Config.ARGB_8888;
		Bitmap bmp = null;
		String thumbPath = SystemDataBase.getThumbPath(context, imagePath);
		if(thumbPath != null && new File(thumbPath).exists()){
			bmp = BitmapHelper.decodeFile(thumbPath, config);
		}
		if (bmp == null) {
			File file = new File(imagePath);
			if(file != null && file.exists()){
				Size size = BitmapHelper.getImageSize(imagePath);
				if(size != null){
					int width = (int) (100 * Utils.getPixelDensity());
					int height = size.height * width / size.width;
					Log.v("AutoReviewActivity", "size = "+width +"x"+height);
					bmp = Bitmap.createBitmap(width, height, config);
					Rect rect = new Rect(0, 0, size.width, size.height);
					BitmapEngine.crop(imagePath, bmp, rect);
				}
			}
		}
		if (bmp != null) {
			int orientation = ExifHelper.getOrientation(imagePath);
			Bitmap tempBitmap = BitmapHelper.doOrientation(bmp, orientation);
			// doOrientation may return the same bitmap, so only a distinct result lets the
			// original be recycled.
			if (tempBitmap != bmp) {
				bmp.recycle();
				bmp = tempBitmap;
			}
		}
		return bmp;
	}
	
	/**
	 * Targets three quarters of the screen width. A tall image is center-cropped to a 1:2 region
	 * into a bitmap half that width and the full width tall: on a 1080-pixel screen, 1000x3000
	 * crops rows 500 to 2500 into 405x810. In erect mode a wide image keeps its whole frame at 810
	 * wide; other modes turn a centered 2:1 region into 810x405. Everything else goes to
	 * getPuzzleBitmap.
	 */
	public static Bitmap loadBitmap(String image_path,int puzzleMode) {
		Config config;
		// ARGB_8888 only where high resolution is supported, else the half-size RGB_565.
		if(Utils.isSupportHighResolution()){
			config = Bitmap.Config.ARGB_8888;
		}else{
			config = Bitmap.Config.RGB_565;
		}
		Bitmap bitmap = null;
		Size size = BitmapHelper.getImageSize(image_path);
		if(size != null){
			int width = Utils.getScreenWidth()*3/4;
			int height = Utils.getScreenWidth()*3/4;
			if(1.0f*size.height/size.width > 2.0f){
				int top =  (size.height - size.width*2)/2;
				Rect rect = new Rect(0, top, size.width, size.width*2 + top);
				width = width/2;
				height = height/2;
				bitmap = Bitmap.createBitmap(width,height*2,config);
				BitmapEngine.crop(image_path, bitmap, rect);
			}else if(1.0f*size.width/size.height > 2.0f){
				if(puzzleMode == PuzzleCommon.PUZZLE_MODE_ERECT){
					Rect rect = new Rect(0, 0, size.width, size.height);
					int thumbWidth = width;
					int thumbHeight = thumbWidth * size.height/size.width;
					bitmap = Bitmap.createBitmap(thumbWidth,thumbHeight,config);
					BitmapEngine.crop(image_path, bitmap, rect);
				}else{
					int left =  (size.width - size.height*2)/2;
					Rect rect = new Rect(left, 0, size.height*2 + left, size.height);
					width = width/2;
					height = height/2;
					bitmap = Bitmap.createBitmap(width * 2,height,config);
					BitmapEngine.crop(image_path, bitmap, rect);
				}
			}else{
				bitmap = getPuzzleBitmap(image_path, config);
			}
		}
		if (bitmap != null) {
			int orientation = ExifHelper.getOrientation(image_path);
			Bitmap tempBitmap = BitmapHelper.doOrientation(bitmap, orientation);
			if(tempBitmap != bitmap){
				bitmap.recycle();
				bitmap = tempBitmap;	
			}
		}
		return bitmap;
	}
	
	/**
	 * Fits the image to three quarters of the screen width without upscaling and keeps its aspect.
	 * On a 1080-pixel screen a 4000x3000 image becomes 810x607, while a 600x400 one stays 600x400.
	 * An OutOfMemoryError leaves the result null.
	 */
	private static Bitmap getPuzzleBitmap(String imgPath, Config config) {
		Bitmap bitmap = null;
		try {
			Size size = BitmapHelper.getImageSize(imgPath);
			if (size != null) {
				int width = Utils.getScreenWidth() * 3 / 4;
				if(size.width < width){
					width = size.width;
				}
				int height = size.height * width / size.width;
				bitmap = Bitmap.createBitmap(width, height, config);
				BitmapEngine.crop(imgPath, bitmap, new Rect(0, 0, size.width, size.height));
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Non-erect modes center-crop both tall and wide extremes to a 1:2 or 2:1 region. Erect mode
	 * crops only tall images and keeps wide ones whole. After orientation, freedom mode wraps the
	 * image in a white border and then a shadow. It recycles the intermediate and the pre-border
	 * bitmap once a distinct shadowed bitmap exists. An OutOfMemoryError is printed, and whatever
	 * bitmap was reached, possibly null, is returned.
	 */
	public static Bitmap getDrawBmp(int puzzleMode, String imagePath, Size size, int dstWidth, int dstHeight) {
		Bitmap src_bitmap = null;
		try{
			if(puzzleMode != PuzzleCommon.PUZZLE_MODE_ERECT){
				if(1.0f*size.height/size.width > 2.0f){
					int top =  (size.height - size.width*2)/2;
					Rect rect = new Rect(0, top, size.width, size.width*2 + top);
					if(Utils.isSupportHighResolution()){
						src_bitmap = Bitmap.createBitmap(dstWidth,dstWidth*2,Bitmap.Config.ARGB_8888);
					}else{
						src_bitmap = Bitmap.createBitmap(dstWidth,dstWidth*2,Bitmap.Config.RGB_565);
					}
					BitmapEngine.crop(imagePath, src_bitmap, rect);
				}
				else if(1.0f*size.width/size.height > 2.0f){
					int left =  (size.width - size.height*2)/2;
					Rect rect = new Rect(left, 0, size.height*2 + left, size.height);
					if(Utils.isSupportHighResolution()){
						src_bitmap = Bitmap.createBitmap(dstWidth,dstWidth*2,Bitmap.Config.ARGB_8888);
					}else{
						src_bitmap = Bitmap.createBitmap(dstWidth,dstWidth*2,Bitmap.Config.RGB_565);
					}
					BitmapEngine.crop(imagePath, src_bitmap, rect);
				}else{
					Rect rect = new Rect(0, 0, size.width, size.height);
					if(Utils.isSupportHighResolution()){
						src_bitmap = Bitmap.createBitmap(dstWidth,dstWidth*2,Bitmap.Config.ARGB_8888);
					}else{
						src_bitmap = Bitmap.createBitmap(dstWidth,dstWidth*2,Bitmap.Config.RGB_565);
					}
					BitmapEngine.crop(imagePath, src_bitmap, rect);
				}
		    }else{
		    	if(1.0f*size.height/size.width > 2.0f){
					int top =  (size.height - size.width*2)/2;
					Rect rect = new Rect(0, top, size.width, size.width*2 + top);
					if(Utils.isSupportHighResolution()){
						src_bitmap = Bitmap.createBitmap(dstWidth,dstWidth*2,Bitmap.Config.ARGB_8888);
					}else{
						src_bitmap = Bitmap.createBitmap(dstWidth,dstWidth*2,Bitmap.Config.RGB_565);
					}
					BitmapEngine.crop(imagePath, src_bitmap, rect);
				}else{
					Rect rect = new Rect(0, 0, size.width, size.height);
					if(Utils.isSupportHighResolution()){
						src_bitmap = Bitmap.createBitmap(dstWidth,dstWidth*2,Bitmap.Config.ARGB_8888);
					}else{
						src_bitmap =  Bitmap.createBitmap(dstWidth,dstWidth*2,Bitmap.Config.RGB_565);
					}
					BitmapEngine.crop(imagePath, src_bitmap, rect);
				}	
		    }	
			if (src_bitmap != null) {
				int orientation = ExifHelper.getOrientation(imagePath);
				Bitmap tempBitmap = BitmapHelper.doOrientation(src_bitmap, orientation);
				if(tempBitmap != src_bitmap){
					src_bitmap.recycle();
					src_bitmap=tempBitmap;
				}
			}
			if (puzzleMode == PuzzleCommon.PUZZLE_MODE_FREEDOM) {
				Bitmap bmp = getWhiteBorde(src_bitmap);
				if(bmp != null){
					Bitmap b = getFreedomShadow(bmp, shadow);
					if(b != null && b != bmp){
						bmp.recycle();
						src_bitmap.recycle();
						src_bitmap = b;
					}	
				}
			}
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}
		return src_bitmap;
	}
	
	/**
	 * Writes <name>.png directly under the MileRo folder on external storage. That folder must
	 * already exist.
	 */
	public static void saveMyBitmap(String bitName, Bitmap mBitmap) {
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		String path = sdcard + "/MileRo/";
		File f = new File(path + bitName + ".png");
		// A failure to create the file is swallowed; failures to open, flush and close are printed
		// rather than thrown.
		try {
			f.createNewFile();
		} catch (IOException e) {
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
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
	
	/**
	 * Output matches src's size. src is drawn scaled into a rectangle inset by FREEDOM_BORDER on
	 * every side over a white fill, so the frame eats into the image rather than enlarging it.
	 */
	private static Bitmap getWhiteBorde(Bitmap src){
		Bitmap bmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.WHITE);
		int padding = PuzzleCommon.FREEDOM_BORDER;
		Rect dstRect = new Rect(padding, padding, src.getWidth() - padding, src.getHeight() - padding);
		canvas.drawBitmap(src, null, dstRect, new Paint());
		canvas.save();
		return bmp;
	}

	/**
	 * Returns a bitmap the same size as src, or null for a null src. A rectangle inset by twice
	 * shadow is drawn twice, with the shadow offset down-right and then up-left so it shows on all
	 * four sides. src is then scaled into that rectangle over the fill.
	 */
	protected static Bitmap getFreedomShadow(Bitmap src,int shadow) {
		Bitmap bitmap = null;
		if(src != null){
			bitmap =  Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.save();
			canvas.restore();
			Rect rect = new Rect(shadow * 2, shadow * 2, src.getWidth() - shadow * 2, src.getHeight() - shadow * 2);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShadowLayer(shadow, shadow, shadow, shadowColor);
			canvas.drawRect(rect, paint);
			paint.reset();
			paint.setShadowLayer(shadow, -shadow, -shadow, shadowColor);
			canvas.drawRect(rect, paint);
			paint.reset();
			canvas.drawBitmap(src, null, rect, new Paint());
			canvas.save();
		}
		return bitmap;
	}
	
	public static int getShadow(){
		return shadow;
	}
	
	/**
	 * Builds a new dst_width x dst_height bitmap and leaves the input untouched. It draws shadows
	 * around a rectangle inset by twice shadow, fills that rectangle white, then draws the image
	 * inset by a further FREEDOM_BORDER so a white frame shows. Returns null for a null or
	 * recycled bitmap or a non-positive size.
	 */
	public static Bitmap getShadowBitmap(Bitmap bitmap, int dst_width, int dst_height, boolean alphaFlag) {
		Bitmap b = null;
		if (bitmap != null && !bitmap.isRecycled()) {
			if(dst_width > 0 && dst_height > 0) {
				int shadowAlpha = shadowColor;
				// A color of 0 has zero alpha, so this hides the shadow while the white frame
				// stays.
				if(alphaFlag){
					shadowAlpha = 0;
				}
				int padding = PuzzleCommon.FREEDOM_BORDER;
				Rect shadowRect = new Rect(shadow * 2, shadow * 2, dst_width - shadow * 2, dst_height - shadow * 2);
				Rect dst = new Rect(shadow * 2 + padding, shadow * 2 + padding, dst_width - padding - shadow * 2,
						dst_height - padding - shadow * 2);
				b = Bitmap.createBitmap(dst_width, dst_height, Bitmap.Config.ARGB_8888);
				Paint paint = new Paint();
				Canvas canvas = new Canvas(b);

				paint.setShadowLayer(shadow, shadow, shadow, shadowAlpha);
				canvas.drawRect(shadowRect, paint);
				paint.reset();
				paint.setShadowLayer(shadow, -shadow, -shadow, shadowAlpha);
				canvas.drawRect(shadowRect, paint);
				paint.reset();
				paint.setColor(Color.WHITE);
				canvas.drawRect(shadowRect, paint);
				paint.reset();
				canvas.drawBitmap(bitmap, null, dst, paint);
			}
		}
		return b;
	}

	/**
	 * Returns null when the asset cannot be opened or decoded, or memory runs out.
	 */
	public static Bitmap getAssetsBitmap(Context context, String path) {
		Bitmap bmp = null;
		try {
			InputStream sideIs = context.getAssets().open(path);
			bmp = BitmapFactory.decodeStream(sideIs);
			sideIs.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(OutOfMemoryError e){
			e.printStackTrace();
		}
		return bmp;
	}
	
	/**
	 * Produces an sw x sh bitmap center-cropped to that aspect. For quarter-turn orientations the
	 * target is swapped before cropping, so the rotated result comes out sw x sh. When either
	 * dimension is zero, the whole image is copied at native size. A missing file gives null;
	 * exceptions and OutOfMemoryError are printed, not thrown.
	 */
	public static Bitmap getSDCardBitmap(String path, int sw, int sh) {
		Bitmap b = null;
		if (new File(path).exists()) {
			try {
				int orientation = ExifHelper.getOrientation(path);
				int width, height;
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
				case ExifInterface.ORIENTATION_ROTATE_270:
				case ExifInterface.ORIENTATION_TRANSPOSE:
				case ExifInterface.ORIENTATION_TRANSVERSE:
					width = sh;
					height = sw;
					break;
				default:
					width = sw;
					height = sh;
					break;
				}

				Rect rect;
				Size size = BitmapHelper.getImageSize(path);
				if (width * height != 0) {
					int h, w;
					// Compares aspects by cross-multiplying: a wider source keeps full height and
					// trims width, otherwise width is kept and height trimmed. For sw 300, sh 200
					// and a 4000x3000 image, 800000 is not above 900000, so h becomes 2666 and
					// rows 167 to 2833 are cropped.
					if (size.width * height > size.height * width) {
						h = size.height;
						w = size.height * width / height;
					} else {
						w = size.width;
						h = size.width * height / width;
					}
					int deltaW = (size.width - w) / 2;
					int deltaH = (size.height - h) / 2;
					rect = new Rect(deltaW, deltaH, deltaW + w, deltaH + h);
				} else {
					width = size.width;
					height = size.height;
					rect = new Rect(0, 0, size.width, size.height);
				}
				b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				BitmapEngine.crop(path, b, rect);
				if (b != null) {
					Bitmap tempBitmap = BitmapHelper.doOrientation(b, orientation);
					if (tempBitmap != b) {
						b.recycle();
						b = tempBitmap;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch(OutOfMemoryError e){
				e.printStackTrace();
			}
		}
		return b;
	}
	
	public static Bitmap getColorBitmap(int width, int height, int color){
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.save();
		canvas.drawColor(color);
		canvas.restore();
		canvas.save();
		return bmp;
	}
	
	/**
	 * Returns a new Size with width and height swapped when the EXIF orientation turns the image a
	 * quarter turn, so it matches the displayed shape; the passed Size is not changed.
	 */
	public static Size getNewSize(String path, Size size){
		Size newSize;
		int orientation = ExifHelper.getOrientation(path);
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
		case ExifInterface.ORIENTATION_ROTATE_270:
		case ExifInterface.ORIENTATION_TRANSPOSE:
		case ExifInterface.ORIENTATION_TRANSVERSE:
			newSize = new Size(size.height, size.width);
			break;
		default:
			newSize = new Size(size.width, size.height);
			break;
		}
		return newSize;
	}
}
