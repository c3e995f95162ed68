/*
 * Integer codes for image formats, with a lookup of bits per pixel.
 */
package com.camera;

public final class ImageFormat {
	public static final int		UNKNOWN		= 0;
	public static final int		RGB_565		= 4;
	public static final int		NV16		= 16;
	public static final int		NV21		= 17;
	public static final int		YUY2		= 20;
	public static final int		NV12		= 18;
	public static final int		YVYU		= 21;
	public static final int		JPEG		= 256;
	public static final int		YV12		= 842094169;
	public static final int		I420		= 842094176;
	public static final int		IMC2		= 842094177;
	public static final int		IMC4		= 842094178;
	public static final int		ARGB		= 5;

	/**
	 * Returns 12 or 16 for the listed YUV and RGB_565 codes, and -1 for JPEG, ARGB, UNKNOWN or any
	 * other value. Example: 640x480 NV21 gives 640*480*12/8 = 460800 bytes.
	 */
	public static int getBitsPerPixel(int format) {
		int r;
		switch (format) {
		case NV21:
		case NV12:
		case I420:
		case IMC2:
		case IMC4:
		case YV12:
			r = 12;
			break;
		case NV16:
		case YUY2:
		case YVYU:
		case RGB_565:
			r = 16;
			break;
		default:
			r = -1;
		}
		return r;
	}
}
