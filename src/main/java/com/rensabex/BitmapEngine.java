/*
 * Java front end for native bitmap operations: flipping, colour combining, cropping from an image
 * file and applying numbered effects. Every public entry returns -1 for a null or recycled bitmap
 * without calling native code. Effect methods follow one sequence: create a native handle with
 * EffectEngine.nativeCreate, optionally set parameters on it, build a {left, top, right, bottom}
 * array, call nativeDoEffect with a FrameBuffer as the mask, then release the handle. Types that
 * EffectEngine.needsJavaPath accepts skip that sequence and render through an EffectEngine
 * instance, using the shared static effectLevel.
 */
package com.rensabex;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.effect.EffectManager;
import app.effect.FrameBuffer;
import app.util.ApplicationUtils;

import com.alletro.effect.ImageFilter;

public class BitmapEngine {
	
	static {
		// The runtime and graphics libraries load outside the try block, so only the engine
		// library loads below have their UnsatisfiedLinkError ignored.
		ApplicationUtils.loadStdCpp();
		
		ApplicationUtils.loadJniGraphics();
		try {
			// If a load fails partway, the libraries loaded before it stay loaded and the rest are
			// skipped. A native method from a missing library then throws UnsatisfiedLinkError
			// when it is called.
			loadLibraries();
		} catch (UnsatisfiedLinkError e) {}
	}
	
	private static void loadLibraries()
	{
		System.loadLibrary("CSConvEngine"+ApplicationUtils.getNeonSuffix());
		System.loadLibrary("EffectEngine"+ApplicationUtils.getNeonSuffix());
		System.loadLibrary("FlipEngine");
		System.loadLibrary("RotateEngine"+ApplicationUtils.getNeonSuffix());
		System.loadLibrary("JpegEngine"+ApplicationUtils.getNeonSuffix());
		System.loadLibrary("PngEngine");
		System.loadLibrary("BmpEngine");
		System.loadLibrary("EditEngine"+ApplicationUtils.getNeonSuffix());
		System.loadLibrary("BitmapEngine"+ApplicationUtils.getNeonSuffix());
	}
	
	public native static int nativeBlur(Bitmap bm, int radius);
	protected final native static int nativeFlip(Bitmap bm, int fliptype);
	protected final native static int nativeCombineColor(Bitmap bm, int color);
	
	protected final native static int nativeCropBS(Bitmap bm, String fileName, int[] rect);
	
	/**
	 * binMask, with its width, height and stride, comes from a FrameBuffer. nativeHandle comes
	 * from EffectEngine.nativeCreate, and rect holds left, top, right and bottom.
	 */
	protected final native static int nativeDoEffect(Bitmap bm, byte[] binMask, 
			int maskWidth, int maskHeight, int maskStride, long nativeHandle, int[] rect);

	public final static int flip(Bitmap bm, int fliptype) {
		if (null == bm || bm.isRecycled()) return -1;
		return nativeFlip(bm, fliptype);
	}
	
	public final static int combineColor(Bitmap bm, int color) {
		if (null == bm || bm.isRecycled()) return -1;
		return nativeCombineColor(bm, color);
	}

	/** Decodes the rect of the image file into bm, scaled to bm's size; 0 on success. */
	public final static int crop(String fileName, Bitmap bm, Rect rect) {
		if (null == bm || bm.isRecycled()) return -1;
		return nativeCropBS(bm, fileName, new int[] { rect.left, rect.top, rect.right, rect.bottom });
	}
	
	/**
	 * Shared by every Java-path render below and passed to EffectEngine.renderBitmap as its level.
	 */
	private static int effectLevel = 0;
	public static final void setEffectLevel(int level) { effectLevel = level; }
	
	public final static int applyEffect(ImageFilter img, Bitmap bm, Rect rect, int type) {
		if (null == bm || bm.isRecycled()) return -1;
		
		int result = -1;
		if (!EffectEngine.needsJavaPath(type))
		{
			long handle = EffectEngine.nativeCreate(type);
			if (handle != 0L)
			{
				// A null rect covers the whole bitmap, so a 640x480 bitmap gives {0, 0, 640, 480}.
				int ints[] = toRectArray(rect, bm.getWidth(), bm.getHeight());
				
				FrameBuffer fb = new FrameBuffer();
				try
				{
					// Types above 2048 replace the fresh FrameBuffer with pixels from
					// EffectManager.loadRawPixels; lower types pass the fresh FrameBuffer's fields
					// as the mask.
					if (type > 2048)
					{
						fb = EffectManager.loadRawPixels(type);
					}
					
					result = nativeDoEffect(bm, fb.data, fb.width, fb.height, 
							fb.stride, handle, ints);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				EffectEngine.nativeRelease(handle);
			}
			
		}
		
		// Also taken when a filter img is supplied, even after the native path has run; the bitmap
		// is then rendered again through the GPU filter chain and result becomes 0.
		if (EffectEngine.needsJavaPath(type) || null != img)
		{
			EffectEngine engine = new EffectEngine();
			engine.setEffectType(type);
			engine.renderBitmap(bm, effectLevel, img);
			engine.release();
			result = 0;
		}
		return result;
	}
	
	public final static int applyEffectParams(Bitmap bm, Rect rect,
			int type, int params[]) {
		// NaN means no scale, so applyEffectParamsFloat skips setScaleParam.
		return applyEffectParamsFloat(bm, rect, type, params, Float.NaN);
	}
	
	public final static int applyEffectParamsFloat(Bitmap bm, Rect rect,
			int type, int params[], float scale) {
		if (null == bm || bm.isRecycled()) return -1;
		
		// Stays 0 on the Java path, becomes -1 if nativeCreate fails, and otherwise takes
		// nativeDoEffect's return value.
		int result = 0;
		
		if (!EffectEngine.needsJavaPath(type))
		{
			long handle = EffectEngine.nativeCreate(type);
			if (handle != 0L)
			{
				// Type 1041 reads params[0] to params[4], so params must hold at least five
				// entries: 0 and 1 go as the pair, 2 through setParam512, 4 through setParam2048
				// and 3 as the aux value.
				if (type == 1041) 
				{
					EffectEngine.setPairParam(handle, 
							params[0], params[1]);
					EffectEngine.setParam512(handle, params[2]);
					EffectEngine.setParam2048(handle, params[4]);
					EffectEngine.setAuxParam(handle, params[3]);
					if (!Float.isNaN(scale))
					{
						EffectEngine.setScaleParam(handle, scale);
					}
				}

				int ints[] = toRectArray(rect, bm.getWidth(), bm.getHeight());
				
				FrameBuffer fb = new FrameBuffer();
				if (type > 2048)
				{
					fb = EffectManager.loadRawPixels(type);
				}
				
				result = nativeDoEffect(bm, fb.data, fb.width, fb.height, 
						fb.stride, handle, ints);
				
				EffectEngine.nativeRelease(handle);
			}
			else
			{
				result = -1;
			}
		}
		else
		{
			EffectEngine engine = new EffectEngine();
			engine.setEffectType(type);
			engine.renderBitmap(bm, effectLevel, null);
			engine.release();
		}
		return result;
	}
	
	public final static int applyEffectArrays(Bitmap bm, Rect rect,
			int type, int rect_params[], int point_params[]) {
		if (null == bm || bm.isRecycled()) return -1;
		
		int result = 0;
		
		if (!EffectEngine.needsJavaPath(type))
		{
			long handle = EffectEngine.nativeCreate(type);
			if (handle != 0L)
			{
				// Types 75 and 63 take rect_params when it is non-null. Otherwise point_params
				// must hold two entries, which reach setPointParam as whole-number floats with a
				// zero fraction.
				if (type == 75 || type == 63) 
				{
					if (null != rect_params)
					{
						EffectEngine.setRectParam(handle, rect_params[0], rect_params[1],
								rect_params[2], rect_params[3]);
					}
					else
					{
						EffectEngine.setPointParam(handle, 
								point_params[0], point_params[1]);
					}
				}

				int ints[] = toRectArray(rect, bm.getWidth(), bm.getHeight());
				
				FrameBuffer fb = new FrameBuffer();
				if (type > 2048)
				{
					fb = EffectManager.loadRawPixels(type);
				}
				
				result = nativeDoEffect(bm, fb.data, fb.width, fb.height, 
						fb.stride, handle, ints);
				
				EffectEngine.nativeRelease(handle);
			}
			else
			{
				result = -1;
			}
		}
		else
		{
			EffectEngine engine = new EffectEngine();
			engine.setEffectType(type);
			engine.renderBitmap(bm, effectLevel, null);
			engine.release();
		}
		return result;
	}
	
	public final static int applyEffectValue(Bitmap bm, Rect rect,
			int type, int param1) {
		if (null == bm || bm.isRecycled()) return -1;
		
		// Stays -1 if nativeCreate returns 0; the Java path sets it to 0.
		int result = -1;
		
		if (!EffectEngine.needsJavaPath(type))
		{
			long handle = EffectEngine.nativeCreate(type);
			if (handle != 0L)
			{
				int ints[] = toRectArray(rect, bm.getWidth(), bm.getHeight());
				// param1 is sent as parameter id 0x01 before the effect runs.
				EffectEngine.setMode(handle, param1);
				
				FrameBuffer fb = new FrameBuffer();
				if (type > 2048)
				{
					fb = EffectManager.loadRawPixels(type);
				}
				
				result = nativeDoEffect(bm, fb.data, fb.width, fb.height, 
						fb.stride, handle, ints);
				
				EffectEngine.nativeRelease(handle);
			}
		}
		else
		{
			EffectEngine engine = new EffectEngine();
			engine.setEffectType(type);
			engine.renderBitmap(bm, effectLevel, null);
			engine.release();
			result = 0;
		}
		return result;
	}
	
	public final static int cropByFile(String fileName, Bitmap bm, Rect rect) {
		if (null == fileName || null == bm || bm.isRecycled()) return -1;
		
		int ints[] = toRectArray(rect, bm.getWidth(), bm.getHeight());
		return nativeCropBS(bm, fileName, ints);
	}
	
	/**
	 * Runs effect type 63 at point (x, y) over the whole bitmap with no mask. It then copies the
	 * values stored under parameter id 0x80 into outParams, which must have room for four.
	 */
	public final static int applyMaskPoint(Bitmap bm, float x, float y, int[] outParams)
	{
		if (null == bm || bm.isRecycled() || null == outParams || outParams.length < 4) return -1;
		
		int result = -1;
		long handle = EffectEngine.nativeCreate(63);
		if (0L != handle)
		{
			EffectEngine.setPointParam(handle, x, y);
			result = nativeDoEffect(bm, null, 0, 0, 0, handle, 
					toRectArray(null, bm.getWidth(), bm.getHeight()));
			EffectEngine.getParams(handle, outParams);
			EffectEngine.nativeRelease(handle);
		}
		return result;
	}
	
	/**
	 * Builds the {left, top, right, bottom} array the natives take, defaulting to {0, 0, defW,
	 * defH} when rect is null.
	 */
	private static int[] toRectArray(Rect rect, int defW, int defH)
	{
		int[] ret = new int[4];
		if (null != rect)
		{
			ret[0] = rect.left;
			ret[1] = rect.top;
			ret[2] = rect.right;
			ret[3] = rect.bottom;
		}
		else
		{
			ret[0] = 0;
			ret[1] = 0;
			ret[2] = defW;
			ret[3] = defH;
		}
		return ret;
	}
}
