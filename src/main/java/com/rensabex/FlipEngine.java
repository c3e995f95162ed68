/*
 * Loads the C++ runtime and the FlipEngine native library, then exposes native in-place flips of
 * byte or int image buffers. Link errors are swallowed, so the class loads even without the
 * libraries, but calling FlipB or FlipI then throws UnsatisfiedLinkError.
 */
package com.rensabex;

import com.utils.FileHelper;

public class FlipEngine
{
    static {	
        try {
        	if (FileHelper.exists("/system/lib/libstdc++.so"))
        	{
        		// A library at the absolute system path is preferred; otherwise the runtime is
        		// loaded by name from the app's library path.
        		System.load("/system/lib/libstdc++.so");
        	}
            else
            {
            	System.loadLibrary("stdc++");
            }
        } catch (UnsatisfiedLinkError uloe){ }
        
        try {
        	System.loadLibrary("FlipEngine");
        }catch (UnsatisfiedLinkError uloe){ }
    }
    
	/**
	 * p_eType takes one of the KEY_FLIP_* values; p_nW and p_nH give the image size in pixels.
	 */
	public native static void FlipB(byte[] p_Image, int p_nW, int p_nH, int p_eType, int nChannelCount);

	public native static void FlipI(int[] p_Image, int p_nW, int p_nH, int p_eType, int nChannelCount);

	public static final int KEY_FLIP_N  = 0;			// 不翻转
	public static final int KEY_FLIP_X 	= 1;			// 将图像左右颠倒
	public static final int KEY_FLIP_Y 	= 2;			// 将图像上下颠倒
	public static final int KEY_FLIP_A 	= 3;			// 将图像左右上下翻转

}
