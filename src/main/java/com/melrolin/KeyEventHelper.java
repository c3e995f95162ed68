package com.melrolin;

import android.view.KeyEvent;

import java.lang.reflect.Method;

/*
 * see android.view.KeyEvent.java
 */
public final class KeyEventHelper {

	public static final int KEYCODE_ZOOM_IN = 168;
	public static final int KEYCODE_ZOOM_OUT = 169;

	/**
	 * Each lookup runs once at class load; a null Method makes the matching helper do nothing or
	 * return false.
	 */
	private static Method startTracking = ReflectHelper.getMethod(KeyEvent.class, "startTracking",
			null);
	private static Method isCanceled = ReflectHelper.getMethod(KeyEvent.class, "isCanceled", null);
	private static Method isTracking = ReflectHelper.getMethod(KeyEvent.class, "isTracking", null);

	/**
	 * <pre>
	 * A call to startTracking() causes the framework to decide when
	 * isTracking() returns true. 
	 * </pre>
	 */
	public static void startTracking(KeyEvent event) {
		if (startTracking != null) {
			invoke(startTracking, event, null);
		}
	}

	/**
	 * <pre>
	 * Indicates whether this key event is being tracked by a key event dispatcher. 
	 * If true, this event was dispatched to a call to startTracking(). 
	 * Only relevant when getRepeatCount() > 0.
	 * </pre>
	 */
	public static boolean isTracking(KeyEvent event) {
		if (isTracking != null) {
			Object object = invoke(isTracking, event, null);
			if (object != null) {
				return (Boolean) object;
			}
		}
		return false;
	}

	/**
	 * <pre>
	 * Checks whether the specified KeyEvent is canceled.
	 * </pre>
	 */
	public static boolean isCanceled(KeyEvent keyEvent) {
		if (isCanceled != null) {
			Object object = invoke(isCanceled, keyEvent, null);
			if (object != null) {
				return (Boolean) object;
			}
		}
		return false;
	}

	/**
	 * Any exception from the reflective call is printed and turned into a null result, which the
	 * helpers above read as false.
	 */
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
