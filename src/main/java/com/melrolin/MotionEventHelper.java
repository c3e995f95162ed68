package com.melrolin;

import android.util.FloatMath;
import android.view.MotionEvent;

import java.lang.reflect.Method;

/*
 * see android.view.MotionEvent.java
 * 
 */

public final class MotionEventHelper {

	/**
	 * Looked up once at class load, using the int-index overloads for getX and getY; when a lookup
	 * yields null, the helpers use the fallbacks below.
	 */
	private static Method getPointerCount = ReflectHelper.getMethod(MotionEvent.class,
			"getPointerCount", null);

	private static Method getX = ReflectHelper.getMethod(MotionEvent.class, "getX", new Class[] {
			int.class });
	private static Method getY = ReflectHelper.getMethod(MotionEvent.class, "getY", new Class[] {
			int.class });

	public static final int ACTION_MASK = 0x000000ff;

	public static final int ACTION_DOWN = 0;
	public static final int ACTION_UP = 1;
	public static final int ACTION_MOVE = 2;
	public static final int ACTION_CANCEL = 3;
	public static final int ACTION_OUTSIDE = 4;
	public static final int ACTION_POINTER_DOWN = 5;
	public static final int ACTION_POINTER_UP = 6;
	public static final int ACTION_POINTER_1_DOWN = ACTION_POINTER_DOWN;
	/**
	 * The pointer index sits in bits 8 to 15: the second pointer's down action is 5 + (1 << 8) =
	 * 261, and the third's is 5 + (2 << 8) = 517.
	 */
	public static final int ACTION_POINTER_2_DOWN = ACTION_POINTER_DOWN + (1 << 8);
	public static final int ACTION_POINTER_3_DOWN = ACTION_POINTER_DOWN + (2 << 8);

	public static final int ACTION_POINTER_1_UP = ACTION_POINTER_UP;
	public static final int ACTION_POINTER_2_UP = ACTION_POINTER_UP + (1 << 8);
	public static final int ACTION_POINTER_3_UP = ACTION_POINTER_UP + (2 << 8);

	/**
	 * Mask and shift read that index back: (261 & 0xff00) >> 8 = 1.
	 */
	public static final int ACTION_POINTER_ID_MASK = 0x0000ff00;
	public static final int ACTION_POINTER_ID_SHIFT = 8;

	/**
	 * <pre>
	 * Return the number of pointers of data contained in this event. 
	 * Without the platform method, 1 for down and move events, otherwise 0.
	 * </pre>
	 */
	public static int getPointerCount(MotionEvent event) {
		if (getPointerCount != null) {
			Object object = invoke(getPointerCount, event, null);
			if (object != null) {
				return ((Integer) object).intValue();
			}
		}
		// The fallback compares the whole action value, so any action with pointer bits set counts
		// as 0 pointers.
		int action = event.getAction();
		if ((action == ACTION_DOWN) || (action == ACTION_MOVE)) {
			return 1;
		}
		return 0;
	}

	/**
	 * <pre>
	 * Returns the X coordinate of this event for the given pointer index (use 
	 * getPointerId(int) to find the pointer identifier for this index). 
	 * Whole numbers are pixels; the value may have a fraction for input devices 
	 * that are sub-pixel precise. 
	 * </pre>
	 */
	public static float getX(MotionEvent event, int index) {
		if (getX != null) {
			Object object = invoke(getX, event, new Object[] { Integer.valueOf(index) });
			if (object != null) {
				return ((Float) object).floatValue();
			}
		}
		// A missing method or failed call gives 0, the same as a real coordinate on the edge.
		return 0.0F;
	}

	/**
	 * <pre>
	 * Returns the Y coordinate of this event for the given pointer index (use 
	 * getPointerId(int) to find the pointer identifier for this index). 
	 * Whole numbers are pixels; the value may have a fraction for input devices 
	 * that are sub-pixel precise. 
	 * </pre>
	 */
	public static float getY(MotionEvent event, int index) {
		if (getY != null) {
			Object object = invoke(getY, event, new Object[] { Integer.valueOf(index) });
			if (object != null) {
				return ((Float) object).floatValue();
			}
		}
		return 0.0F;
	}

	/**
	 * Distance between the first two pointers, or 0 when fewer than two are reported. For example,
	 * points (0,0) and (3,4) give 5.
	 */
	public static float getDistance(MotionEvent event) {
		float distance = 0.0F;
		int pointerCount = getPointerCount(event);
		if (pointerCount > 1) {
			float x = getX(event, 0) - getX(event, 1);
			float y = getY(event, 0) - getY(event, 1);
			distance = FloatMath.sqrt(x * x + y * y);
		}
		return distance;
	}

	private static Object invoke(Method method, Object target, Object[] args) {
		Object object = null;
		try {
			object = ReflectHelper.invoke(method, target, args);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return object;
	}
}
