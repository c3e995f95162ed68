/*
 * Looks up camera methods by reflection once, when the class loads, choosing them by API level,
 * and exposes static wrappers that call them on a given device. A wrapper does nothing, or returns
 * a default, when its lookup failed or the level is too low. Exceptions are printed and never
 * rethrown. Camera uses it to count cameras, read their facing, open by id and set buffered
 * preview callbacks.
 */
package com.camera;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class CameraHelper {
	
	/**
	 * The platform's nested CameraInfo class; it is null below GINGERBREAD or when the class
	 * cannot be found.
	 */
	@SuppressWarnings("rawtypes")
	private static Class cameraCameraInfo;
	
	/**
	 * Each field stays null when the level skips its lookup or the method is missing, and every
	 * caller checks for that.
	 */
	private static Method addCallbackBuffer;
	private static Method cancelAutoFocus;
	private static Method getCameraInfo;
	private static Method getNumberOfCameras;
	private static Method open;
	private static Method setDisplayOrientation;
	private static Method setPreviewCallbackWithBuffer;
	private static Method startSmoothZoom;
	private static Method stopSmoothZoom;
	private static Method enableShutterSound;
	private static Method lock;
	private static Method unlock;
	private static Method reconnect;
	
	static {
		int d = Build.VERSION.SDK_INT;
		// Levels above JELLY_BEAN_MR1 are clamped so that they enter the top case and get every
		// lookup.
		if (d > Build.VERSION_CODES.JELLY_BEAN_MR1) d = Build.VERSION_CODES.JELLY_BEAN_MR1;

		// The cases fall through, so each level collects its own lookups plus all older ones.
		// GINGERBREAD gets the multi-camera, FROYO and ECLAIR groups, while FROYO gets only the
		// last two. Levels below ECLAIR match no case and leave everything null.
		switch (d) {
		case Build.VERSION_CODES.JELLY_BEAN_MR1:
			enableShutterSound = getMethod("enableShutterSound", new Class[] { Boolean.TYPE });
			// fall through

		case Build.VERSION_CODES.GINGERBREAD:
		case Build.VERSION_CODES.GINGERBREAD_MR1:
		case Build.VERSION_CODES.HONEYCOMB:
		case Build.VERSION_CODES.HONEYCOMB_MR1:
		case Build.VERSION_CODES.HONEYCOMB_MR2:
		case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
		case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
		case Build.VERSION_CODES.JELLY_BEAN:

			try {
				// If the class is missing, only getCameraInfo stays null; getNumberOfCameras and
				// open are still looked up below.
				cameraCameraInfo = Class.forName("android.hardware.Camera$CameraInfo");
				getCameraInfo = getMethod("getCameraInfo", new Class[] { Integer.TYPE, cameraCameraInfo });
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			
			getNumberOfCameras = getMethod("getNumberOfCameras", null);
			open = getMethod("open", new Class[] { Integer.TYPE });
			// fall through

		case Build.VERSION_CODES.FROYO:
			setDisplayOrientation = getMethod("setDisplayOrientation", new Class[] { Integer.TYPE });
			stopSmoothZoom = getMethod("stopSmoothZoom", null);
			startSmoothZoom = getMethod("startSmoothZoom", new Class[] { Integer.TYPE });
			addCallbackBuffer = getMethod("addCallbackBuffer", new Class[] { byte[].class });
			setPreviewCallbackWithBuffer = getMethod("setPreviewCallbackWithBuffer", new Class[] { android.hardware.Camera.PreviewCallback.class });
			// fall through

		case Build.VERSION_CODES.ECLAIR_MR1:
		case Build.VERSION_CODES.ECLAIR_0_1: 
		case Build.VERSION_CODES.ECLAIR:
			cancelAutoFocus = getMethod("cancelAutoFocus", null);
			lock = getMethod("lock", null);
			unlock = getMethod("unlock", null);
			reconnect = getMethod("reconnect", null);
			break;
		}
	}
	
	/**
	 * Creates a platform CameraInfo, fills it through the static lookup, and copies facing and
	 * orientation into the target; on any failure the target keeps its previous values.
	 */
	protected static void getCameraInfo(int cameraId, CameraFacingInfo cameraInfo) {
		if (cameraCameraInfo != null) {
			try {
				Object o = cameraCameraInfo.newInstance();
				getCameraInfo.invoke(null, Integer.valueOf(cameraId), o);
				Field facing = cameraCameraInfo.getField("facing");
				Field orientation = cameraCameraInfo.getField("orientation");
				cameraInfo.facing = facing.getInt(o);
				cameraInfo.orientation = orientation.getInt(o);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected static int getNumberOfCameras() {
		if (getNumberOfCameras != null) {
			try {
				// Invoked with a null receiver because the looked-up method is static.
				Object o = getNumberOfCameras.invoke(null, (Object[])null);
				if (o instanceof Integer) {
					return (Integer) o;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// One camera is assumed when the count is unavailable or the call fails.
		return 1;
	}
	
	/**
	 * Returns null when the by-id open is unavailable or throws; Camera then falls back to the
	 * default open.
	 */
	protected static android.hardware.Camera open(int id) {
		android.hardware.Camera camera = null;
		
		if (open != null) {
			try {
				Object o = open.invoke(null, id);
				if (o instanceof android.hardware.Camera) camera = (android.hardware.Camera) o;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return camera;
	}

	protected static void setPreviewCallbackWithBuffer(android.hardware.Camera camera, android.hardware.Camera.PreviewCallback cb) {
		callMethod(setPreviewCallbackWithBuffer, camera, new Object[] { cb });
	}
	
	protected static void addCallbackBuffer(android.hardware.Camera camera, byte[] callbackBuffer) {
		callMethod(addCallbackBuffer, camera, new Object[] { callbackBuffer });
	}
	
	protected static void cancelAutoFocus(android.hardware.Camera camera) {
		callMethod(cancelAutoFocus, camera, null);
	}
	
	protected static void lock(android.hardware.Camera camera) {
		callMethod(lock, camera, null);
	}
	
	protected static void unlock(android.hardware.Camera camera) {
		callMethod(unlock, camera, null);
	}
	
	protected static void reconnect(android.hardware.Camera camera) {
		callMethod(reconnect, camera, null);
	}
	
	protected static void setDisplayOrientation(android.hardware.Camera camera, int degrees) {
		callMethod(setDisplayOrientation, camera, new Object[] { degrees });
	}
	
	protected static void startSmoothZoom(android.hardware.Camera camera, int value) {
		callMethod(startSmoothZoom, camera, new Object[] { value });
	}
	
	protected static void stopSmoothZoom(android.hardware.Camera camera) {
		callMethod(stopSmoothZoom, camera, null);
	}
	
	protected static void enableShutterSound(android.hardware.Camera camera, boolean enabled) {
		callMethod(enableShutterSound, camera, new Object[] { enabled });
	}
	
	/**
	 * Calls the method on the given device and returns its result, or null when the method is
	 * absent or the call throws.
	 */
	private static Object callMethod(Method method, Object camera, Object[] parameters) {
		Object o = null;
		if (method != null) {
			try {
				o = method.invoke(camera, parameters);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return o;
	}

	/**
	 * Searches the platform Camera class's public methods only, and returns null when no method
	 * matches the name and parameter types.
	 */
	private static Method getMethod(String name, Class<?>[] parameterTypes) {
		Method method = null;
		try {
			method = android.hardware.Camera.class.getMethod(name, parameterTypes);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return method;
	}
}
