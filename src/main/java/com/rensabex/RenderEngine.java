/*
 * Static JNI bridge to a set of native libraries, which are loaded when the class initializes.
 * deliver packs width, height and format into a shared three-slot array and passes it with the
 * frame bytes to the native deliver. The public constants are mapping modes and parameter keys for
 * setParameter and getParameter.
 */
package com.rensabex;

public class RenderEngine {
	public final static int MAPPING_FITXY = 0;
	public final static int MAPPING_FITIN = 1;
	public final static int MAPPING_FITOUT = 2;
	public final static int MAPPING_FITCROP = 3;
	
	public final static int KEY_FRAME_ROTATE = 1;
	public final static int KEY_FRAME_FLIP = 2;
	public final static int KEY_FRAME_MAPPING = 3;
	
	/**
	 * Slot indices into params for the native deliver call.
	 */
	private static final int KParamWidth = 0;
	private static final int KParamHeight = 1;
	private static final int KParamFormat = 2;

	static {
		// The C++ runtime is loaded before the engine libraries so they can resolve against it.
		System.loadLibrary("stdc++"); //load c++ first.
		System.loadLibrary("FlipEngine");
		System.loadLibrary("CSConvEngine");
		System.loadLibrary("EffectEngine");
		System.loadLibrary("RenderEngine");
	}

	/**
	 * One array shared by every caller; each deliver call overwrites its three slots.
	 */
	private static int [] params = new int[3];
	
	public interface OnFrameCallback
	{
		void onCallback(byte[] data, int format);
	}	

	
	/**
	 * For a 640x480 frame it sets params to 640, 480 and the format, then calls the native
	 * overload with the same data.
	 */
	public static final int deliver(byte [] data, int w, int h, int format)
	{
		params[KParamWidth] = w;
		params[KParamHeight] = h;
		params[KParamFormat] = format;
		
		return deliver(data, params);
	}
	
	static {
		System.loadLibrary("stdc++"); //load c++ first.
		System.loadLibrary("FlipEngine");
		System.loadLibrary("CSConvEngine");
		System.loadLibrary("EffectEngine");
		System.loadLibrary("RenderEngine");
	}
	
	public static final native int create();

	public static final native int resize(int w , int h);
	
	public static final native int release();
	
	public static final native int render(byte[] data, int w, int h, int format);
	
	public static final native int deliver(byte[] data, int [] params);
	
	public static final native int setParameter(int key, int[] values);

	public static final native int getParameter(int key, int[] values);

	public static final native int getEffect(int index);
	
	public static final native void setOnFrameCallback(OnFrameCallback call);
}
