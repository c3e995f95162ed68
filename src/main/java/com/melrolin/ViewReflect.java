/*
 * Rotates a view by calling View's setRotation through reflection. The static block decides once,
 * at class load, whether the method is looked up, and setRotation then forwards the angle through
 * the private invoke wrapper.
 */
package com.melrolin;

import android.os.Build;
import android.view.View;

import java.lang.reflect.Method;

/*
 * 原生方法必须API11以上，使用反射的方式加载
 * 
 */
public final class ViewReflect {
	private static Method setRotation;
	
	static{
		// The lookup happens only for API level 11 and above. On any lower level the method
		// stays null, and setRotation below does nothing.
		switch (Build.VERSION.SDK_INT) {
		case Build.VERSION_CODES.HONEYCOMB:
		case Build.VERSION_CODES.HONEYCOMB_MR1:
		case Build.VERSION_CODES.HONEYCOMB_MR2:
		case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
		case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
		case Build.VERSION_CODES.JELLY_BEAN:
		case Build.VERSION_CODES.JELLY_BEAN_MR1:
			setRotation = ReflectHelper.getMethod(View.class, "setRotation", new Class[] { float.class });
			break;
		default:
			// The default branch covers levels newer than those listed, so both branches together
			// perform the same lookup for every level from HONEYCOMB upward.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
				setRotation = ReflectHelper.getMethod(View.class, "setRotation", new Class[] { float.class });
			}
			break;

		}
	}

	/**
	 * The angle is boxed into a one-element argument array; a failing call is printed and
	 * swallowed, so the caller gets no sign that the rotation was not applied.
	 */
	public static void setRotation(View view, float rotation) {
		if (setRotation != null) {
			invoke(setRotation, view, new Object[] { Float.valueOf(rotation) });
		}
	}

	/**
	 * Any exception from the reflective call is printed and turned into a null result.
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
