/*
 * Reaches Camera.Parameters methods through reflection, so callers can use them only where the
 * running API level has them. The static initializer looks up each Method once. Every wrapper
 * checks its Method and invokes it through callMethod. It falls back to a fixed default (false, 1,
 * 0, or doing nothing for setters) when the Method is missing, the call fails or the result has
 * the wrong type.
 */
package com.camera.parameter;

import android.hardware.Camera;
import android.os.Build;

import java.lang.reflect.Method;

final class ParametersHelper {
	/**
	 * Each Method stays null unless initMethods finds it for the running API level; the wrappers
	 * treat null as unsupported.
	 */
	private static Method isAutoWhiteBalanceLockSupported;
	
	private static Method isAutoExposureLockSupported;
	
	private static Method getAutoWhiteBalanceLock;
	
	private static Method getAutoExposureLock;
	
	private static Method setAutoWhiteBalanceLock;
	
	private static Method setAutoExposureLock;
	
	/**
	 * The zoom lookups are filled in for API levels 8 through 17.
	 */
	private static Method isZoomSupported;
	
	private static Method getMaxZoom;
	
	private static Method getZoom;
	
	private static Method setZoom;
	

	static {
		initMethods();
	}

	protected static boolean isAutoWhiteBalanceLockSupported(Camera.Parameters parameters) {
		if (isAutoWhiteBalanceLockSupported != null) {
			// A null argument array invokes the no-argument method. A failed call yields null,
			// which fails the instanceof test, so the method returns false.
			final Object object = callMethod(isAutoWhiteBalanceLockSupported, parameters, null);
			if (object instanceof Boolean) {
				return ((Boolean) object).booleanValue();
			}
		}

		return false;
	}

	protected static boolean isAutoExposureLockSupported(Camera.Parameters parameters) {
		if (isAutoExposureLockSupported != null) {
			final Object object = callMethod(isAutoExposureLockSupported, parameters, null);
			if (object instanceof Boolean) {
				return ((Boolean) object).booleanValue();
			}
		}

		return false;
	}

	protected static boolean getAutoExposureLock(Camera.Parameters parameters) {
		if (getAutoExposureLock != null) {
			final Object object = callMethod(getAutoExposureLock, parameters, null);
			if (object instanceof Boolean) {
				return ((Boolean) object).booleanValue();
			}
		}

		return false;
	}

	protected static boolean getAutoWhiteBalanceLock(Camera.Parameters parameters) {
		if (getAutoWhiteBalanceLock != null) {
			final Object object = callMethod(getAutoWhiteBalanceLock, parameters, null);
			if (object instanceof Boolean) {
				return ((Boolean) object).booleanValue();
			}
		}

		return false;
	}

	protected static void setAutoExposureLock(Camera.Parameters parameters, boolean toggle) {
		if (setAutoExposureLock != null) {
			// The boolean is boxed because reflection takes its arguments as an Object array;
			// invoke unboxes it to match the boolean parameter.
			callMethod(setAutoExposureLock, parameters, new Object[] {Boolean.valueOf(toggle) });
		}
	}

	protected static void setAutoWhiteBalanceLock(Camera.Parameters parameters, boolean toggle) {
		if (setAutoWhiteBalanceLock != null) {
			callMethod(setAutoWhiteBalanceLock, parameters, new Object[] {Boolean.valueOf(toggle) });
		}
	}
	
	protected static void setZoom(Camera.Parameters parameters, int value) {
		if (setZoom != null) {
			// value is autoboxed to an Integer, which invoke unboxes for the int parameter.
			callMethod(setZoom, parameters, new Object[]{value});
		}
	}
	
	protected static boolean isZoomSupported(Camera.Parameters parameters) {
		if (isZoomSupported != null) {
			final Object object = callMethod(isZoomSupported, parameters, null);
			if (object instanceof Boolean) {
				return ((Boolean) object).booleanValue();
			}
		}
		return false;
	}
	
	protected static int getMaxZoom(Camera.Parameters parameters) {
		if (getMaxZoom != null) {
			final Object object = callMethod(getMaxZoom, parameters, null);
			if (object instanceof Integer) {
				return ((Integer) object).intValue();
			}
		}
		// The fallback maximum zoom is 1, while getZoom falls back to 0.
		return 1;
	}
	
	protected static int getZoom(Camera.Parameters parameters) {
		if (getZoom != null) {
			final Object object = callMethod(getZoom, parameters, null);
			if (object instanceof Integer) {
				return ((Integer) object).intValue();
			}
		}
		return 0;
	}

	private static void initMethods() {
		// Levels 14 to 17 look up both the lock and the zoom methods, and 8 to 13 look up only
		// zoom. Any other level, newer ones included, leaves every Method null, so the wrappers
		// return their defaults.
		switch (Build.VERSION.SDK_INT) {
		case 14:
		case 15:
		case 16:
		case 17:
			isAutoWhiteBalanceLockSupported = getMethod("isAutoWhiteBalanceLockSupported", null);
			isAutoExposureLockSupported = getMethod("isAutoExposureLockSupported", null);
			setAutoExposureLock = getMethod("setAutoExposureLock", new Class[] { Boolean.TYPE });
			setAutoWhiteBalanceLock = getMethod("setAutoWhiteBalanceLock", new Class[] { Boolean.TYPE });
			getAutoExposureLock = getMethod("getAutoExposureLock", null);
			getAutoWhiteBalanceLock = getMethod("getAutoWhiteBalanceLock", null);
			// falls through: zoom methods are looked up for these levels too
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			isZoomSupported = getMethod("isZoomSupported", null);
			getMaxZoom = getMethod("getMaxZoom", null);
			getZoom = getMethod("getZoom", null);
			setZoom = getMethod("setZoom", new Class[]{Integer.TYPE});

		default:
			break;
		}
	}

	/**
	 * Any exception from invoke, including one thrown inside the target method, is printed and
	 * turned into a null result.
	 */
	private static Object callMethod(Method method, Object receiver, Object[] args) {
		if (method != null) {
			try {
				return method.invoke(receiver, args);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	private static Method getMethod(String methodName, Class<?>[] parameterTypes) {
		Method method = null;

		try {
			// getMethod finds only public methods, inherited ones included. A missing name throws
			// NoSuchMethodException, which is printed and leaves the result null.
			method = Camera.Parameters.class.getMethod(methodName, parameterTypes);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return method;
	}
}
