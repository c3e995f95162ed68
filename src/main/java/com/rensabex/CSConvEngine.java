/*
 * Declares native conversion routines between byte arrays, ByteBuffers and int arrays, each taking
 * width, height and separate source and destination strides. The library load in the static block
 * is not caught, so a load failure stops the class from initialising.
 */
package com.rensabex;

import app.util.ApplicationUtils;

import java.nio.ByteBuffer;

public class CSConvEngine {
	
	static
	{
		ApplicationUtils.loadStdCpp();
		
		System.loadLibrary("CSConvEngine" + ApplicationUtils.getNeonSuffix());
	}
	
	public final static native void convertBB(byte[] src, byte[] dst, 
			int width, int height, int srcStride, int dstStride);
	public final static native void convertBBufB(ByteBuffer src, byte[] dst, 
			int width, int height, int srcStride, int dstStride);
	
	public final static native void convertBArrayBBuf(byte[] src, ByteBuffer dst, 
			int width, int height, int srcStride, int dstStride);
	
	public final static native void convertBI(byte[] src, int[] dst, 
			int width, int height, int srcStride, int dstStride);
	
}
