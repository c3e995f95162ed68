/*
 * Lets the capture code drive the camera without holding it. Every instance method fetches the
 * current platform camera from com.camera.Camera and does nothing, or returns false or null, when
 * none is open. Each manager owns one callbacks object that stores the listeners and is handed to
 * the platform camera in their place. A null listener passes null instead, which clears that
 * platform callback.
 */
package com.camera;

import android.os.Build;
import android.view.SurfaceHolder;

import com.camera.params.CameraSettings;

import java.io.IOException;

/**
 * The capture side's handle on the one process-wide camera that com.camera.Camera opens and holds.
 * Its callbacks reach the listeners through CameraCallbacks, with this manager in place of the
 * platform camera.
 */
public final class CameraManager
{
	public interface PreviewListener
	{
		void onPreviewFrame(byte[] data, CameraManager c);
	}

	public interface ErrorListener
	{
		void onError(int error, CameraManager c);
	}

	public interface AutoFocusListener
	{
		void onAutoFocus(boolean focused, CameraManager c);
	}

	public interface AutoFocusMoveListener
	{
		void onAutoFocusMoving(boolean focused, CameraManager c);
	}

	public interface ShutterListener
	{
		void onShutter();
	}

	public interface PictureListener
	{
		void onPictureTaken(byte[] data, CameraManager c);
	}

	public interface ZoomListener
	{
		void onZoomEvent(int value, int stopped);
	}

	private CameraCallbacks callbacks;
	private CameraSettings settings;

	private CameraManager()
	{
		// The choice is made once per manager from the running system level, and every listener
		// setter below stores into this one object.
		callbacks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? new CameraMoveCallbacks(this) : new CameraCallbacks(this);
	}

	private static CameraManager wrap(Camera opened)
	{
		// A manager is made only when the open call returned a camera. It keeps no reference to
		// that camera, so after a release it has nothing left to drive.
		return opened != null ? new CameraManager() : null;
	}

	public static CameraManager openFrontCamera() throws CameraException
	{
		return wrap(Camera.openFront());
	}

	public static CameraManager openBackCamera() throws CameraException
	{
		return wrap(Camera.openBack());
	}

	public static android.hardware.Camera getCamera()
	{
		return Camera.getCamera();
	}

	/** Releases whichever camera is open. */
	public static void release()
	{
		Camera.clearCamera();
	}

	public static boolean isFrontCamera()
	{
		return Camera.isFront();
	}

	public static boolean isFrontCameraOpened()
	{
		// Unlike isFrontCamera, this also requires that a camera is open now.
		return Camera.getCamera() != null && Camera.isFront();
	}

	public static boolean isFrontFacing()
	{
		return Camera.isFront();
	}

	/** The front camera's preview is shown mirrored. */
	public static boolean isMirrored()
	{
		return Camera.isFront();
	}

	/** The picture-size filter applies to the front camera, as in HTCParameters. */
	public static boolean isSizeFilterEnabled()
	{
		return Camera.isFront();
	}

	public static int getNumberOfCameras()
	{
		return Camera.getCameraCount();
	}

	public static int getCameraCount()
	{
		return Camera.getCameraCount();
	}

	public static boolean canSwitchCamera()
	{
		// Switching needs more than one camera, a front one, and at least one back one. Two back
		// cameras alone give false.
		return Camera.getCameraCount() > 1 && Camera.hasFront() && Camera.getBackCount() > 0;
	}

	public static boolean isSwitchSupported()
	{
		return canSwitchCamera();
	}

	public CameraSettings getSettings()
	{
		// Created on the first call made while a camera is open; until then it returns null.
		if (settings == null && Camera.getCamera() != null)
			settings = CameraSettings.create();
		return settings;
	}

	public CameraSettings getCameraSettings()
	{
		return getSettings();
	}

	/** Facing and sensor orientation of the open camera, or null when none is open. */
	public CameraFacingInfo getCameraInfo()
	{
		int id = Camera.getCameraId();
		// A negative id means com.camera.Camera holds no camera.
		if (id < 0)
			return null;
		CameraFacingInfo info = new CameraFacingInfo();
		CameraCompat.getCameraInfo(id, info);
		return info;
	}

	public boolean setPreviewDisplay(SurfaceHolder holder)
	{
		android.hardware.Camera camera = Camera.getCamera();
		if (camera == null)
			return false;
		try
		{
			camera.setPreviewDisplay(holder);
			return true;
		}
		catch (IOException e)
		{
			// An IOException from the platform is printed and reported as false, the same result
			// as having no camera.
			e.printStackTrace();
			return false;
		}
	}

	public void startPreview()
	{
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null) camera.startPreview();
	}

	public void stopPreview()
	{
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null) camera.stopPreview();
	}

	public void autoFocus(AutoFocusListener listener)
	{
		android.hardware.Camera camera = Camera.getCamera();
		if (camera == null) return;
		// The listener is stored before the platform call so that the callbacks object finds it
		// when focusing ends.
		callbacks.setAutoFocusListener(listener);
		camera.autoFocus(listener != null ? callbacks : null);
	}

	public void cancelAutoFocus()
	{
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null) camera.cancelAutoFocus();
	}

	public void setPreviewCallback(PreviewListener listener)
	{
		android.hardware.Camera camera = Camera.getCamera();
		if (camera == null) return;
		callbacks.setPreviewListener(listener);
		camera.setPreviewCallback(listener != null ? callbacks : null);
	}

	public void setPreviewCallbackWithBuffer(PreviewListener listener)
	{
		android.hardware.Camera camera = Camera.getCamera();
		if (camera == null) return;
		callbacks.setPreviewListener(listener);
		// In the buffer form, frames arrive only in buffers queued through addCallbackBuffer.
		CameraCompat.setPreviewCallbackWithBuffer(camera, listener != null ? callbacks : null);
	}

	public void addCallbackBuffer(byte[] buffer)
	{
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null) CameraCompat.addCallbackBuffer(camera, buffer);
	}

	public void setErrorCallback(ErrorListener listener)
	{
		android.hardware.Camera camera = Camera.getCamera();
		if (camera == null) return;
		callbacks.setErrorListener(listener);
		camera.setErrorCallback(listener != null ? callbacks : null);
	}

	public void takePicture(ShutterListener shutter, PictureListener raw, PictureListener jpeg)
	{
		android.hardware.Camera camera = Camera.getCamera();
		if (camera == null) return;
		// For each stage, a non-null listener makes the callbacks object stand in for it; a null
		// one passes null, so the platform skips that stage's callback.
		callbacks.setShutterAndPictureListeners(shutter, jpeg, raw);
		camera.takePicture(shutter != null ? callbacks : null, raw != null ? callbacks : null, jpeg != null ? callbacks : null);
	}

	public void setDisplayOrientation(int degrees)
	{
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null) camera.setDisplayOrientation(degrees);
	}
}
