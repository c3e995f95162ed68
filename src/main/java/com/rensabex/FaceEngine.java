/*
 * Keeps one native face-detection handle keyed by model type, scale level and detect mode, and
 * recreates it only when one of these changes. detect packs the image layout into an array for the
 * native detector. The library comes from FileUtils.loadFaceLibrary unless the ABI is
 * "armeabi-v7a-neon", and a link failure is ignored.
 */
package com.rensabex;

import app.util.ApplicationUtils;
import app.util.FileUtils;

public class FaceEngine {
	static {
		ApplicationUtils.loadStdCpp();
		try {
			String abi = CpuInfo.getAbiName();
			if (!abi.equals("armeabi-v7a-neon")) {
				FileUtils.loadFaceLibrary();
			}else {
				System.loadLibrary("FaceEngine"+ApplicationUtils.getNeonSuffix());
			}
		} catch (UnsatisfiedLinkError e) {}
	}
	
	private long nativeHandle;
	private int modelType;
	private int scaleLevel;
	private int detectLevel;
	
	public long create(int type, int level, int detect)
	{
		// Rejected only when type and level are both negative and detect is neither 0x01 nor 0x03.
		if ((type < 0 && level < 0) && (detect != 0x01
				&& detect != 0x03))
		{
			return 0L;
		}
		
		if (modelType != type || scaleLevel != level || detectLevel != detect)
		{
			release();
			
			nativeHandle = nativeCreate(type, level, detect);
		}
		// The key is recorded only for a non-zero handle; after a failed create, release has
		// already reset it to 0.
		if (nativeHandle != 0L) {
			modelType = type;
			scaleLevel = level;
			detectLevel = detect;
		}
		return nativeHandle;
	}
	
	public void release()
	{
		if (nativeHandle != 0L)
		{
			nativeRelease(nativeHandle);
			nativeHandle = 0L;
		}
		
		modelType = 0;
		scaleLevel = 0;
		detectLevel = 0 ;
	}
	
	public int detect(byte[] data, int width, int height, int stride,
			int format, int[] results)
	{
		if (nativeHandle != 0L)
		{
			int[] imageInfo = new int[4];
			
			imageInfo[0] = width;
			imageInfo[1] = height;
			imageInfo[2] = stride;
			imageInfo[3] = format;
			
			if (results != null)
				return nativeDetect(nativeHandle, data, imageInfo, results);
		}
		// Returns 0 when there is no handle or when results is null.
		return 0;
	}
	
	private final static native long nativeCreate(int model, int scale, int detect);
	private final static native int nativeDetect(long nativeHandle, byte[] data, int[] imageInfo, int[] results);
	private final static native int nativeRelease(long nativeHandle);
}
