/*
 * Wraps one native effect instance identified by a long handle, where 0 means none. Static helpers
 * take a raw handle, pack their values into an int array and pass it to nativeSetParam under a
 * fixed parameter id; each returns -1 without a call when the handle is 0. BitmapEngine creates,
 * configures and releases handles this way. An instance instead owns a handle and effectType
 * through setEffectType and release, and renderBitmap draws a bitmap offscreen through a GPU
 * filter chain and writes the result back into it. A failed library load is only logged.
 */
package com.rensabex;

import android.graphics.Bitmap;
import android.util.Log;

import app.util.ApplicationUtils;

import com.alletro.gl.CameraRenderer;
import com.alletro.gl.OffscreenSurface;
import com.alletro.effect.AnimatedStickerFilter;
import com.alletro.effect.ColorEffectFilter;
import com.alletro.effect.GpuFilter;
import com.alletro.effect.ImageFilter;
import com.alletro.effect.LutOverlayFilter;
import com.alletro.gl.effect.PresetEffectFilter;
import com.alletro.gl.effect.EffectIdFilter;
import com.alletro.gl.effect.ProgramEffectFilter;

import java.nio.ByteBuffer;

public class EffectEngine {
	
	static {
		ApplicationUtils.loadStdCpp();
		
		try {
			System.loadLibrary("EffectEngine"+ApplicationUtils.getNeonSuffix());
		} catch (Throwable e) {
			Log.e("EffectEngine", "can't load:"+e);
			e.printStackTrace();
		}
	}
	
	protected static final native long nativeCreate(int nativeType);
	protected static final native int nativeRelease(long nativeHandle);
	
	protected static final native int nativeSetParam(long nativeHandle, int id, int[] params);
	protected static final native int nativeGetParam(long nativeHandle, int id, int[] params);
	
	protected static final native int nativeExecuteI(long nativeHandle, int[] inArray, int inWidth, int inHeight,
			int[] outArray, int outWidth, int outHeight);
	protected static final native int nativeExecuteIBuf(long nativeHandle, ByteBuffer inBuf, 
			int inWidth, int inHeight, int[] outArray, int outWidth, int outHeight);
	protected static final native int nativeSavePixelsToBitmap(Bitmap bm);
	public static final native void nativeSetMask(ByteBuffer maskBuffer, int pitch, int height,
			int left, int bottom, int right, int top, int mode);
	public static final native void nativeSetAnimSnowTable(ByteBuffer tableBuffer, int F, int coordPitch, int speedPitch,
			int coordLeft, int speedLeft, int mode);
	public static final native void nativeArrayCopy(byte[] src, int recvBufferSize, ByteBuffer dstBuf, int offset, int pixelStride);
	
	/**
	 * True for types 4096 and above, or for any type one of the four filter classes claims.
	 * renderBitmap checks the same classes in the same order to pick its filter.
	 */
	public static boolean needsJavaPath(int type)
	{
		return (type >= 4096) || ColorEffectFilter.usesExtraFunctions(type)
				|| EffectIdFilter.usesExtraFunctions(type) || PresetEffectFilter.usesExtraFunctions(type)
				|| ProgramEffectFilter.usesExtraFunctions(type);
	}
	
	public static final int setMode(long nativeHandle, int mode)
	{
		int result = -1;
		if (nativeHandle != 0L)
		{
			int[] params = new int[1];
			params[0] = mode;
			
			result = EffectEngine.nativeSetParam(nativeHandle, 0x01, params);
		}
		return result;
	}
	
	public static final int setPointParam(long nativeHandle, float x, float y)
	{
		int result = -1;
		if (nativeHandle != 0L)
		{
			// Each coordinate is split into a truncated integer part and its fraction scaled by
			// 1e8. For example, x = 12.375 gives 12 and 37500000, and x = -1.5 gives -1 and
			// -50000000.
			int[] params = new int[4];
			params[0] = (int)x;
			x -= params[0];
			params[1] = (int)(x*1.0e8f);
			
			params[2] = (int)y;
			y -= params[2];
			params[3] = (int)(y*1.0e8f);
			
			result = EffectEngine.nativeSetParam(nativeHandle, 0x40, params);
		}
		return result;
	}
	
	public static final int setRectParam(long nativeHandle, int left, int top, int right, int bottom)
	{
		int result = -1;
		if (nativeHandle != 0L)
		{
			int[] params = new int[4];
			params[0] = left;
			params[1] = top;
			params[2] = right;
			params[3] = bottom;
			
			result = EffectEngine.nativeSetParam(nativeHandle, 0x80, params);
		}
		return result;
	}
	
	public static final int setScaleParam(long nativeHandle, float scale)
	{
		int result = -1;
		if (nativeHandle != 0L)
		{
			// Uses the same split as setPointParam, so a scale of 2.5 gives {2, 50000000}.
			int[] params = new int[2];
			params[0] = (int)scale;
			scale -= params[0];
			params[1] = (int)(scale*1.0e8f);
			
			result = EffectEngine.nativeSetParam(nativeHandle, 0x8000, params);
		}
		return result;
	}
	
	public static final int setPairParam(long nativeHandle, int x, int y)
	{
		int result = -1;
		if (nativeHandle != 0L)
		{
			int[] params = new int[2];
			params[0] = x;
			params[1] = y;
			
			result = EffectEngine.nativeSetParam(nativeHandle, 0x100, params);
		}
		return result;
	}
	
	public static final int getParams(long nativeHandle, int[] params)
	{
		int result = -1;
		if (nativeHandle != 0L)
		{	
			// Reads from id 0x80, the same id that setRectParam writes. The caller sizes params;
			// applyMaskPoint passes at least four entries.
			result = EffectEngine.nativeGetParam(nativeHandle, 0x80, params);
		}
		return result;
	}
	
	public static final int setParam512(long nativeHandle, int value)
	{
		int result = -1;
		if (nativeHandle != 0L)
		{
			int[] params = new int[1];
			params[0] = value;
			
			result = EffectEngine.nativeSetParam(nativeHandle, 0x200, params);
		}
		return result;
	}
	
	public static final int setParam2048(long nativeHandle, int value)
	{
		int result = -1;
		if (nativeHandle != 0L)
		{
			int[] params = new int[1];
			params[0] = value;
			
			result = EffectEngine.nativeSetParam(nativeHandle, 0x0800, params);
		}
		return result;
	}
	
	public static final int setAuxParam(long nativeHandle, int value)
	{
		int result = -1;
		if (nativeHandle != 0L)
		{
			int[] params = new int[1];
			params[0] = value;
			
			result = EffectEngine.nativeSetParam(nativeHandle, 0x0400, params);
		}
		return result;
	}
	
	/* non-static */
	protected long nativeHandle;
	/**
	 * Together with nativeHandle, names the effect this instance owns; release resets both to 0.
	 */
	protected int effectType;
	
	/**
	 * A different type releases the old handle first. A handle is then created only if none
	 * exists, so repeating the same type reuses it. Returns 0 when a handle is held and -1
	 * otherwise.
	 */
	public int setEffectType(int newType)
	{
		if (effectType != newType)
		{
			release();
			effectType = newType;	
		}
		
		if (nativeHandle == 0L)
		{
			nativeHandle = EffectEngine.nativeCreate(newType);
		}
		return (nativeHandle != 0L) ? 0 : -1;
	}
	
	/**
	 * A second call finds handle 0 and only clears effectType again.
	 */
	public void release()
	{
		if (nativeHandle != 0L)
		{
			EffectEngine.nativeRelease(nativeHandle);
			nativeHandle = 0L;
		}
		effectType = 0;
	}
	
	public int setModeValue(int mode)
	{
		return setMode(nativeHandle, mode);
	} 
	
	/**
	 * The filter choice follows needsJavaPath's order and falls back to a LutOverlayFilter given
	 * the type. Types outside the Java path use a plain GpuFilter.
	 */
	public void renderBitmap(Bitmap bm, int level, ImageFilter img)
	{
		GpuFilter filter;
		if (needsJavaPath(effectType))
		{
			if (ColorEffectFilter.usesExtraFunctions(effectType))
			{
				filter = new ColorEffectFilter(8209, effectType);
			}
			else if (EffectIdFilter.usesExtraFunctions(effectType))
			{
				filter = new EffectIdFilter(effectType, 8209);
			}
			else if (PresetEffectFilter.usesExtraFunctions(effectType))
			{
				filter = new PresetEffectFilter(8209);
			}
			else if (ProgramEffectFilter.usesExtraFunctions(effectType))
			{
				filter = new ProgramEffectFilter(8209);
			}
			else
			{
				LutOverlayFilter lut = new LutOverlayFilter(8209);
				filter = lut;
				
				lut.setEffectType(effectType);
			}
		}
		else
		{
			filter = new GpuFilter(8209);
		}
		// Rotation 0 with no flips and zoom 1 map the bitmap onto an offscreen surface of the same
		// size.
		CameraRenderer renderer = new CameraRenderer(filter);
		renderer.setRotation(0, false, false);
		renderer.setZoom(1);
		
		OffscreenSurface rt = new OffscreenSurface(bm.getWidth(), bm.getHeight());
		// An extra filter img is prepared and chained after the effect filter, and its isFlipped
		// value becomes the first flip flag of the rotation.
		if (null != img)
		{
			img.prepare();
			
			if (img instanceof AnimatedStickerFilter)
			{
				((AnimatedStickerFilter)img).setOffscreenMode(true);
			}
			
			filter.setNextFilter(img);
			renderer.setRotation(0, img.isFlipped(), false);
		}
		
		rt.setRenderer(renderer);
		renderer.setOverlayBitmap(bm, false);
		
		// One frame is drawn and its pixels are copied back into bm, so the bitmap is overwritten
		// in place.
		rt.drawFrame();
		nativeSavePixelsToBitmap(bm);
		
		// Animated stickers are switched back out of offscreen mode before the renderer and
		// surface are torn down.
		if (null != img)
		{
			if (img instanceof AnimatedStickerFilter)
			{
				((AnimatedStickerFilter)img).setOffscreenMode(false);
			}
		}
		
		renderer.destroy();
		rt.release();
		renderer.release();
	}
	
	public int getEffectType()
	{
		return effectType;
	}
	
	public int executeBuffer(ByteBuffer inBuffer, int inWidth, int inHeight)
	{
		int result = -1;
		if (nativeHandle != 0L)
		{
			// Passes no output array and a 0x0 output size; executeBufferWithOutput supplies both.
			result = EffectEngine.nativeExecuteIBuf(nativeHandle, 
					inBuffer, inWidth, inHeight, null, 0, 0);
		}
		return result;
	}
	
	public int executeArray(int[] inArray, int inWidth, int inHeight)
	{
		int result = -1;
		if (nativeHandle != 0L)
		{
			result = EffectEngine.nativeExecuteI(nativeHandle, 
					inArray, inWidth, inHeight, null, 0, 0);
		}
		return result;
	}
	
	public int executeBufferWithOutput(ByteBuffer inBuffer, int inWidth, int inHeight,
			int[] outArray, int outWidth, int outHeight)
	{
		int result = -1;
		if (nativeHandle != 0L && inBuffer != null && outArray != null)
		{
			result = EffectEngine.nativeExecuteIBuf(nativeHandle, 
					inBuffer, inWidth, inHeight, outArray, outWidth, outHeight);
		}
		return result;
	}
	
	public int setPointValue(float x, float y)
	{
		return setPointParam(nativeHandle, x, y);
	}
	
	public int setRectValue(int l, int t, int r, int b)
	{
		return setRectParam(nativeHandle, l, t, r, b);
	}
	
	public int getParamArray(int[] params)
	{
		return getParams(nativeHandle, params);
	}
}
