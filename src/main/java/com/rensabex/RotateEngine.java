/*
 * Declares native scale, flip and rotate routines on int arrays and ByteBuffers. Each takes the
 * source size, and the scaling ones also take a destination size. An UnsatisfiedLinkError from the
 * library load is ignored, so a missing library surfaces only when one of these methods is first
 * called.
 */
package com.rensabex;

import app.util.ApplicationUtils;

import java.nio.ByteBuffer;

public class RotateEngine {
	
	static {
		try {
			System.loadLibrary("RotateEngine"+ApplicationUtils.getNeonSuffix());
		} catch (UnsatisfiedLinkError e) {
		}
	}
	
	public static native void scaleVFilpIIBuf(int[] src, int nSrcWidth, int nSrcHeight, int[] dst, int nDstWidth, int nDstHeight, boolean background);
	
    public static native void scaleBBBuf(ByteBuffer src,int nSrcWidth,int nSrcHeight,ByteBuffer dst,int nDstWidth,int nDstHeight);

    public static native void scaleHFilpBBBuf(ByteBuffer src, int nSrcWidth, int nSrcHeight, ByteBuffer dst, int nDstWidth, int nDstHeight);
	
	public static native void rotate270FlipRGBA(ByteBuffer yuvRGBA_src, ByteBuffer yuvRGBABuf, int nSrcWidth, int nSrcHeight);
    
    public static native void HFlipRGBA(ByteBuffer yuvRGBA_src, ByteBuffer yuvRGBABuf, int nSrcWidth, int nSrcHeight);
    
    public static native void ScaleRotate270FlipRGBA(ByteBuffer src, int nSrcWidth, int nSrcHeight, ByteBuffer dst, int nDstWidth, int nDstHeight);

}
