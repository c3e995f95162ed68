/*
 * Builds bitmaps for the puzzle screens from image files, assets or solid colors, sized from the
 * screen's short side, a density scale or sizes the caller passes in. Most file loaders read the
 * source size with BitmapHelper.getImageSize, pick a source Rect (often a centered strip for
 * images more than twice as long as wide) and let BitmapEngine.cropByFile scale that region into a
 * bitmap allocated beforehand. The public file loaders then apply the EXIF orientation and recycle
 * the unrotated bitmap whenever a new one comes back. Framing helpers draw a white border and a
 * two-sided drop shadow using the shared shadowColor and the density-based shadowRadius.
 */
package milero.activity.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import app.exif.ExifHelper;
import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.BitmapHelper.ImageSize;
import com.database.MediaStoreUtils;
import com.rensabex.BitmapEngine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Returns null when the size can't be read. Images more than twice as tall as wide keep a
     * centered strip whose height is twice its width: 1000x3000 gives skip 500 and Rect
     * (0,500,1000,2500), drawn into a 405x810 bitmap when the screen's short side is 1080.
     */
    public static Bitmap loadScaledBitmap(String path, int type) {
        int scale = 2;

        BitmapHelper.ImageSize sz = BitmapHelper.getImageSize(path);

        Bitmap result = null, rotatedBitmap = null;
        // RGB_565 stores two bytes per pixel against four for ARGB_8888 and has no alpha, so
        // lower-end devices get half the memory cost.
        Config newConfig = Config.RGB_565;
        if (ApplicationUtils.isHighEndDevice())
            newConfig = Config.ARGB_8888;

        if (sz != null) {
            // Both bounds come out equal, three quarters of the screen's short side, e.g. 1080
            // gives 810.
            int screenLongSide = (int) (ApplicationUtils.getScreenShortSide() * 1 * 3.0 / 4);
            int screenShortSide = (int) (ApplicationUtils.getScreenShortSide() * 1 * 3.0 / 4);

            int width = sz.width;
            int height = sz.height;
            if (height * 1.0f / width > 2) {
                int skip = (sz.height - sz.width * scale) / 2;
                Rect rect = new Rect(0, skip, sz.width, skip + sz.width * scale);

                result = Bitmap.createBitmap(screenShortSide / 2, screenShortSide / 2 * scale, newConfig);
                BitmapEngine.cropByFile(path, result, rect);
            } else if (width * 1.0f / height > 2) {
                // Wide images with type 2 keep the whole frame at width 810, height following the
                // aspect, so 3000x1000 becomes 810x270. Other types take a centered strip twice as
                // wide as tall: 3000x1000 gives Rect (500,0,2500,1000) into an 810x405 bitmap.
                if (type == 2) {
                    Rect rect = new Rect(0, 0, sz.width, sz.height);
                    result = Bitmap.createBitmap(screenLongSide, screenLongSide * sz.height / sz.width, newConfig);
                    BitmapEngine.cropByFile(path, result, rect);
                } else {
                    int skip = (sz.width - sz.height * scale) / 2;
                    Rect rect = new Rect(skip, 0, skip + sz.height * scale, sz.height);

                    result = Bitmap.createBitmap(screenShortSide / scale * scale, screenShortSide / scale, newConfig);
                    BitmapEngine.cropByFile(path, result, rect);
                }
            } else {
                // Images within a 2:1 ratio either way are scaled whole by decodeScaled, which
                // does no rotation of its own.
                result = decodeScaled(path, newConfig);
            }

        }

        // When applyExifOrientation hands back a different bitmap, the unrotated one is recycled
        // to free its pixel memory before the rotated copy is returned.
        if (result != null) {
            int orientation = ExifHelper.getOrientation(path);
            rotatedBitmap = BitmapHelper.applyExifOrientation(result, orientation);
            if (rotatedBitmap != result) {
                result.recycle();
                result = rotatedBitmap;
            }
        }

        return result;
    }

    /**
     * Prefers the MediaStore thumbnail for path. If none exists or it fails to decode, it samples
     * the original down to 100 density-scaled pixels wide. Returns null when neither source yields
     * a bitmap.
     */
    public static Bitmap loadBitmap(Context context, String path) {
        String thumbnail_path = MediaStoreUtils.getThumbnailPathByPath(context, path);
        Bitmap result = null;
        if (thumbnail_path != null && (new File(thumbnail_path)).exists()) {// 有缩略图直接获取缩略图
            Config newConfig = Config.ARGB_8888;
            result = BitmapHelper.decodeWithConfig(thumbnail_path, newConfig);
        }
        if (result == null && (new File(path)).exists()) {// 没有缩略图，从原始文件创建缩略图
            Config newConfig = Config.ARGB_8888;
            BitmapHelper.ImageSize sz = BitmapHelper.getImageSize(path);
            if (sz != null) {
                // Height keeps the source aspect: density 3 gives w 300, and a 4000x3000 source
                // then gives h 225.
                int w = (int) (100 * ApplicationUtils.getDensityScale());
                int h = sz.height * w / sz.width;
                Log.v("AutoReviewActivity", "size = " + w + "x" + h);
                result = Bitmap.createBitmap(w, h, newConfig);
                Rect rect = new Rect(0, 0, sz.width, sz.height);
                BitmapEngine.cropByFile(path, result, rect);
            }
        }
        if (result != null) {
            // Orientation is read from the original path even when the bitmap came from the
            // thumbnail.
            int orientation = ExifHelper.getOrientation(path);
            Bitmap rotatedBitmap = BitmapHelper.applyExifOrientation(result, orientation);
            if (rotatedBitmap != result) {
                result.recycle();
                result = rotatedBitmap;
            }
        }

        return result;
    }

    /**
     * Scales the whole image to three quarters of the screen's short side in width and never
     * upscales: with 810 as the target, 2000x1500 becomes 810x607 (integer division drops the .5)
     * while 600x500 stays 600x500. An OutOfMemoryError while allocating leaves null as the result.
     */
    private static Bitmap decodeScaled(String path, Config config) {
        Bitmap result = null;
        try {
            BitmapHelper.ImageSize sz = BitmapHelper.getImageSize(path); 
            if (sz != null) {
                int newWidth = (int) (ApplicationUtils.getScreenShortSide() * 1 * 3.0 / 4);

                if (sz.width < newWidth) {
                    newWidth = sz.width;
                }
                int newHeight = sz.height * newWidth / sz.width;
                result = Bitmap.createBitmap(newWidth, newHeight, config);
                Rect rect = new Rect(0, 0, sz.width, sz.height);
                BitmapEngine.cropByFile(path, result, rect);
            }
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        }

        return result;
    }
    
    /**
     * Color for every shadow layer drawn here; createShadowedBitmap can swap it for transparent.
     */
    private static int shadowColor = 0x88444343;
    /**
     * Twice the density scale in pixels, e.g. 6 at density 3, fixed once when the class
     * initializes. Shadows are offset by this value and images are inset by twice it.
     */
    private static int shadowRadius = (int)(2.0f * ApplicationUtils.getDensityScale());
    
    /**
     * Every mode allocates newWidth wide and twice that tall. sz must be non-null because its
     * fields are read directly. Type 2 crops only tall images; other types also crop wide ones,
     * and type 1 also gets a frame and a shadow. An OutOfMemoryError is caught, and whatever
     * bitmap was built so far is returned, possibly null.
     */
    public static Bitmap decodeForMode(int type, String path, BitmapHelper.ImageSize sz, int newWidth, int screenScale) {
        Bitmap result = null, rotatedBitmap = null;
        try {               

            if (type != 2) {
                int scale = 2;

                int width = sz.width;
                int height = sz.height;
                // More than twice as tall as wide: keep the centered 1:2 strip, e.g. 1000x3000
                // gives Rect (0,500,1000,2500).
                if (height * 1.0f / width > 2) {
                    int skip = (sz.height - sz.width * scale) / 2;
                    Rect rect = new Rect(0, skip, sz.width, skip + sz.width * scale);
                    result = ApplicationUtils.isHighEndDevice() ? 
                                Bitmap.createBitmap(newWidth, newWidth * scale, Config.ARGB_8888) : 
                                Bitmap.createBitmap(newWidth, newWidth * scale, Config.RGB_565);
                    BitmapEngine.cropByFile(path, result, rect);
                } else if (width * 1.0f / height > 2) {
                    // More than twice as wide as tall: keep the centered strip twice as wide as
                    // tall, e.g. 3000x1000 gives Rect (500,0,2500,1000), still drawn into the
                    // newWidth by 2*newWidth target.
                    int skip = (sz.width - sz.height * scale) / 2;
                    Rect rect = new Rect(skip, 0, skip + sz.height * scale, sz.height);
                    result = ApplicationUtils.isHighEndDevice() ? 
                            Bitmap.createBitmap(newWidth, newWidth * scale, Config.ARGB_8888) : 
                            Bitmap.createBitmap(newWidth, newWidth * scale, Config.RGB_565);
                    BitmapEngine.cropByFile(path, result, rect);
                } else {
                    // Moderate ratios pass the whole image as the source Rect.
                    Rect rect = new Rect(0, 0, sz.width, sz.height);
                    result = ApplicationUtils.isHighEndDevice() ? 
                            Bitmap.createBitmap(newWidth, newWidth * scale, Config.ARGB_8888) : 
                            Bitmap.createBitmap(newWidth, newWidth * scale, Config.RGB_565);
                    BitmapEngine.cropByFile(path, result, rect);
                }
            } else {
                int width = sz.width;
                int height = sz.height;
                if (height * 1.0f / width > 2) {
                    int skip = (sz.height - sz.width * 2) / 2;
                    Rect rect = new Rect(0, skip, sz.width, skip + sz.width * 2);

                    result = ApplicationUtils.isHighEndDevice() ? 
                            Bitmap.createBitmap(newWidth, newWidth * 2, Config.ARGB_8888) : 
                            Bitmap.createBitmap(newWidth, newWidth * 2, Config.RGB_565);
                    BitmapEngine.cropByFile(path, result, rect);
                } else {
                    // Type 2 passes the whole image for anything not more than twice as tall as
                    // wide, wide panoramas included.
                    Rect rect = new Rect(0, 0, sz.width, sz.height);
                    result = ApplicationUtils.isHighEndDevice() ? 
                            Bitmap.createBitmap(newWidth, newWidth * 2, Config.ARGB_8888) : 
                            Bitmap.createBitmap(newWidth, newWidth * 2, Config.RGB_565);
                    BitmapEngine.cropByFile(path, result, rect);
                }
            }

            if (result != null) {
                int orientation = ExifHelper.getOrientation(path);
                rotatedBitmap = BitmapHelper.applyExifOrientation(result, orientation);
                if (rotatedBitmap != result) {
                    result.recycle();
                    result = rotatedBitmap;
                }
            }
            if (type == 1) {
                // white frame plus drop shadow
                rotatedBitmap = withWhiteBackground(result);
                // The frame and the rotated bitmap are recycled only when addShadow returns a
                // distinct bitmap; otherwise result stays the unframed rotated image.
                if (rotatedBitmap != null) {
                    Bitmap shadowed = addShadow(rotatedBitmap, shadowRadius);
                    if (shadowed != null && shadowed != rotatedBitmap) {
                        rotatedBitmap.recycle();
                        result.recycle();
                        result = shadowed;
                    }
                }
            } 
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same size as the input, image inset by SizeUtils.TWO_DP on each side, e.g. 400x800 with
     * margin 10 draws it in 380x780 on white.
     */
    private static Bitmap withWhiteBackground(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The white fill shows only in the margin left around the inset image.
        canvas.drawColor(0xffffffff);
        int margin = SizeUtils.TWO_DP;
        canvas.drawBitmap(bitmap, null, new Rect(margin, margin, w - margin, h - margin), new Paint());
        canvas.save();
        
        return result;
    }

    /**
     * Returns a same-size ARGB_8888 copy with bitmap scaled into a rect inset by twice
     * shadowRadius, with one shadow cast down-right and one cast up-left. Null input gives null.
     * With radius 6, a 400x800 bitmap is drawn into (12,12)-(388,788).
     */
    protected static Bitmap addShadow(Bitmap bitmap, int shadowRadius) {
        Bitmap result = null;
        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            result = Bitmap.createBitmap(w, h, Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.save();

            canvas.restore();

            Rect rect = new Rect(shadowRadius * 2, shadowRadius * 2, w - shadowRadius * 2, h - shadowRadius * 2);

            Paint paint = new Paint();                
            paint.setAntiAlias(true);
            paint.setShadowLayer(shadowRadius, shadowRadius, shadowRadius, shadowColor);
            canvas.drawRect(rect, paint);
                
            // reset clears the first shadow layer so the second can be set with opposite offsets.
            paint.reset();
            paint.setShadowLayer(shadowRadius, -shadowRadius, -shadowRadius, shadowColor);
            canvas.drawRect(rect, paint);
            paint.reset();

            // The bitmap fills the same rect and covers the rectangle's own fill, leaving the
            // shadow edges around it.
            canvas.drawBitmap(bitmap, null, rect, new Paint());

            canvas.save();
        }
        return result;
    }
    
    /**
     * Exposes the inset basis: shadowed images sit twice this value inside each edge.
     */
    public static int getShadowRadius() {
        return shadowRadius;
    }


    /**
     * Draws into a new w by h bitmap: two offset shadows, then a white card inset by twice
     * shadowRadius, then src inset a further SizeUtils.TWO_DP inside the card. Returns null for a
     * missing or recycled source or a non-positive size. src itself is not recycled here. With
     * radius 6 and 400x800, the card spans (12,12)-(388,788).
     */
    public static Bitmap createShadowedBitmap(Bitmap src, int w, int h, boolean isTransparent) {
        if (src == null || src.isRecycled() || w <= 0 || h <= 0) return null;
        
        int shadowColor = BitmapUtils.shadowColor;
        // With a transparent shadow color, the white card and layout stay but no shadow is
        // visible.
        if (isTransparent) {
            shadowColor = Color.TRANSPARENT;
        }
        
        // all in one bitmap. no recycle issue
        
        int margin = SizeUtils.TWO_DP;
        // A width or height at or below four times the radius makes this rect empty or inverted.
        Rect rect = new Rect(shadowRadius * 2, shadowRadius * 2, w - shadowRadius * 2, h - shadowRadius * 2);
        Rect srcRect = new Rect(shadowRadius * 2 + margin, shadowRadius * 2 + margin, w - margin - shadowRadius * 2, h - margin - shadowRadius * 2);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        Paint paint = new Paint(); 
        Canvas canvas = new Canvas(bitmap);
        
        paint.setShadowLayer(shadowRadius, shadowRadius, shadowRadius, shadowColor);
        canvas.drawRect(rect, paint);
        paint.reset();
        
        paint.setShadowLayer(shadowRadius, -shadowRadius, -shadowRadius, shadowColor);
        canvas.drawRect(rect, paint);
        paint.reset();
      
        paint.setColor(Color.WHITE);
        canvas.drawRect(rect, paint);
        paint.reset();

        canvas.drawBitmap(src, null, srcRect, paint);      
        
        return bitmap;
    }
    
    /**
     * Decodes an asset through the app's AssetManager. Returns null when the asset can't be opened
     * or decoded, or when memory runs out.
     */
    public static Bitmap loadAsset(Context context, String filename) {
        Bitmap bitmap = null;
        try {
          InputStream ims = context.getAssets().open(filename);
          bitmap = BitmapFactory.decodeStream(ims);
          ims.close();
        }
        catch(IOException ex) {
          ex.printStackTrace();
        } catch (OutOfMemoryError er) {
            er.printStackTrace();
        }
        return bitmap;
    }
    
    /**
     * Center-crops the file to the aspect of width by height and scales it to exactly that size,
     * or decodes at full size when either is zero. Returns null if the file is missing or anything
     * throws, including an unreadable size.
     */
    public static Bitmap decodeFitted(String path, int width, int height) {
        
        File f = new File(path);
        if (!f.exists()) return null;
        
        Bitmap result = null;
        try {                    
            int orientation = ExifHelper.getOrientation(path);
            // For the four quarter-turn orientations the requested size is swapped so the crop is
            // done in the file's stored orientation, e.g. 600x800 becomes 800x600 before cropping.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    int t = width;
                    width = height;
                    height = t;
                    break;
            }                               
            
            ImageSize sz = BitmapHelper.getImageSize(path);
            
            Rect rect;
            
            int resultWidth = width, resultHeight = height;
            
            if (width*height == 0) {
                resultWidth = sz.width;
                resultHeight = sz.height;
                rect = new Rect(0, 0, sz.width, sz.height);
            } else {
                int targetWidth = 0, targetHeight = 0;
                
                // Cross-multiplying compares aspects without floats. A 4000x3000 file at 1000x1000
                // is relatively wider, so the crop keeps height 3000 and width 3000, giving left
                // 500 and top 0.
                if (sz.width*height > sz.height*width) {
                    targetHeight = sz.height;
                    targetWidth = targetHeight*width/height;
                } else {
                    targetWidth = sz.width;
                    targetHeight = targetWidth*height/width;
                }
                
                int left = (sz.width - targetWidth)/2;
                int top = (sz.height - targetHeight)/2;
                
                rect = new Rect(left, top, left + targetWidth, top + targetHeight);
            }
            
            result = Bitmap.createBitmap(resultWidth, resultHeight, Config.ARGB_8888);
            BitmapEngine.cropByFile(path, result, rect);
            
            if (result != null) {
                Bitmap rotatedBitmap = BitmapHelper.applyExifOrientation(result, orientation);
                if (rotatedBitmap != result) {
                    result.recycle();
                    result = rotatedBitmap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns an ARGB_8888 bitmap of the given size filled with color; the save and restore calls
     * leave the drawing unchanged.
     */
    public static Bitmap createSolidBitmap(int width, int height, int color) {
        Bitmap result = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.save();
        canvas.drawColor(color);
        canvas.restore();
        canvas.save();
        return result;
    }

    /**
     * Returns the size as displayed after EXIF orientation, swapping the dimensions for the same
     * four cases decodeFitted swaps, e.g. 4000x3000 with ROTATE_90 gives 3000x4000. A new
     * ImageSize comes back every time.
     */
    public static ImageSize rotatedSize(String path, ImageSize sz) {
        int orientation = ExifHelper.getOrientation(path);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return new ImageSize(sz.height, sz.width);
            default:
                return new ImageSize(sz.width, sz.height);
        }
    }
}
