/*
 * Calls Camera methods that exist only from certain API levels by reflection, instead of by direct
 * reference. The static initializer resolves the Method handles once, and the static wrappers
 * invoke them. When a handle is null or a call throws, each wrapper falls back to a harmless
 * result: one camera, a null Camera, an unchanged info object or a skipped call. Exceptions are
 * printed and swallowed, never passed to the caller.
 */
package com.camera;

import android.hardware.Camera;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class CameraCompat
{
	private static Method getCameraInfoMethod, openMethod;
	private static Method numberOfCamerasMethod, setPreviewCallbackWithBufferMethod,
	                      addCallbackBufferMethod;
	
	private static Class<?> cameraInfoClass;

	// Looks up the Camera methods of the running API level; the cases fall through to the older levels.
	static
	{
		// Levels above 17 are clamped, so newer devices take case 17 and fall through every case
		// below it; levels under 5 match no case and resolve nothing.
		int v = Build.VERSION.SDK_INT;
		if (v > 17)
			v = 17;

		switch (v)
		{
			case 17:
				findMethod("enableShutterSound", new Class<?>[] { boolean.class });

			case 16:
			case 15:
			case 14:
			case 13:
			case 12:
			case 11:
			case 10:
			case 9:
				try
				{
					// If CameraInfo can't be found, cameraInfoClass stays null and getCameraInfo
					// does nothing.
					cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
					getCameraInfoMethod = findMethod("getCameraInfo", new Class<?>[] { int.class, cameraInfoClass });
				}
				catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				}

				numberOfCamerasMethod = findMethod("getNumberOfCameras", null);
				openMethod = findMethod("open", new Class<?>[] { int.class });

			case 8:
				findMethod("setDisplayOrientation", new Class<?>[] { int.class });

				findMethod("stopSmoothZoom", null);
				findMethod("startSmoothZoom", new Class<?>[] { int.class });

				addCallbackBufferMethod = findMethod("addCallbackBuffer", new Class<?>[] { byte[].class });
				setPreviewCallbackWithBufferMethod = findMethod("setPreviewCallbackWithBuffer",
				                                                new Class<?>[] { Camera.PreviewCallback.class });

			case 7:
			case 6:
			case 5:
				findMethod("cancelAutoFocus", null);

				findMethod("lock", null);
				findMethod("unlock", null);

				findMethod("reconnect", null);

			default:

		}
	}

	/**
	 * Creates a fresh CameraInfo, lets getCameraInfo fill it, then copies its public facing and
	 * orientation fields into info; a failure before the copy leaves info with its previous
	 * values.
	 */
	protected static void getCameraInfo(int id, CameraFacingInfo info)
	{
		if (cameraInfoClass != null)
			try
			{
				Object obj = cameraInfoClass.newInstance();
				getCameraInfoMethod.invoke(null, id, obj);

				Field facingField = cameraInfoClass.getField("facing");
				Field orientationField = cameraInfoClass.getField("orientation");

				info.facing = facingField.getInt(obj);
				info.orientation = orientationField.getInt(obj);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	protected static int getNumberOfCameras()
	{
		// Defaults to one camera when the method is unavailable, the call throws or the result is
		// not an Integer.
		int count = 1;
		if (numberOfCamerasMethod != null)
		{
			try
			{
				Object obj = numberOfCamerasMethod.invoke(null, (Object[])null);

				if (obj instanceof Integer)
					count = ((Integer)obj).intValue();

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return count;
	}

	protected static Camera openCamera(int id)
	{
		// Stays null when open(int) is unavailable or fails, so callers must check the result.
		Camera camera = null;
		if (openMethod != null)
		{
			try
			{
				Object obj = openMethod.invoke(null, id);

				if (obj instanceof Camera)
					camera = (Camera)obj;

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return camera;
	}

	protected static void setPreviewCallbackWithBuffer(Camera camera, Camera.PreviewCallback cb)
	{
		invokeMethod(setPreviewCallbackWithBufferMethod, camera, new Object[] { cb });
	}

	protected static void addCallbackBuffer(Camera camera, byte[] buffer)
	{
		invokeMethod(addCallbackBufferMethod, camera, new Object[] { buffer });
	}

	/**
	 * Returns the call's result, or null both when method is null and when the invocation throws.
	 */
	private static Object invokeMethod(Method method, Object object, Object[] args)
	{
		if (method != null)
			try
			{
				return method.invoke(object, args);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		return null;
	}

	/**
	 * A null cls means a no-argument method; a missing method is logged and yields null instead of
	 * throwing.
	 */
	private static Method findMethod(String name, Class<?>[] cls)
	{
		try
		{
			return Camera.class.getMethod(name, cls);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}
}
