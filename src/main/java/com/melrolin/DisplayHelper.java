/*
 * Reads a display's rotation through a Display method looked up by reflection once, at class load,
 * and converts that rotation constant to degrees. Both public methods share the cached Method;
 * when it is null or the call fails, rotation 0 is reported.
 */
package com.melrolin;

import android.os.Build;
import android.view.Display;
import android.view.Surface;

import java.lang.reflect.Method;

public final class DisplayHelper {

	private static Method getRotation;

	static {
		initMethods();
	}

	/**
	 * Screen rotation.
	 * 
	 * @param display
	 *            the display
	 * @return the rotation
	 */
	public static int getRotation(Display display) {
		// Stays ROTATION_0 when the method is absent, the call throws, or the result is not an
		// Integer.
		int r = Surface.ROTATION_0;
		if (getRotation != null) {
			try {
				Object rotationObject = ReflectHelper.invoke(getRotation, display, null);
				if (rotationObject instanceof Integer) {
					r = (Integer) rotationObject;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return r;
	}

	/**
	 * Screen orientation.
	 * 
	 * @param display
	 *            the display
	 * @return the orientation
	 */
	public static int getOrientation(Display display) {
		int orientation = 0;
		final int r = getRotation(display);
		// Each rotation constant maps to its angle, e.g. ROTATION_270 gives 270; any other value
		// leaves 0.
		switch (r) {
		case Surface.ROTATION_0:
			orientation = 0;
			break;
		case Surface.ROTATION_90:
			orientation = 90;
			break;
		case Surface.ROTATION_180:
			orientation = 180;
			break;
		case Surface.ROTATION_270:
			orientation = 270;
			break;
		}
		return orientation;
	}

	private static void initMethods() {
		// On SDK level 7 or lower the field stays null, so getRotation always returns ROTATION_0.
		if (Build.VERSION.SDK_INT > 7) {
			getRotation = ReflectHelper.getMethod(Display.class, "getRotation", null);
		}
	}
}
