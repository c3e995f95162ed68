/*
 * Holds raw bytes with a width, a height and a color value.
 */
package com.evrilia;

public class BitmapArray {

	public byte[] mData = null;
	public int mWidth = 0;
	public int mHeight = 0;
	public int mColor = 0;
}
