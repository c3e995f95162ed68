/*
 * Wraps one platform camera device that is held in static fields and shared by every wrapper
 * instance. openCamera, openFront and openBack release any device already open, open a new one,
 * and return a fresh wrapper. Instance methods forward to whichever device is currently open, and
 * do nothing when none is. Callbacks go through a relay listener that the platform calls, and it
 * hands each result to the caller's callback together with this wrapper. The list of cameras is
 * read once when the class loads. release drops the relay callbacks and the parameters, then
 * closes the shared device.
 */
package com.camera;

import android.os.Build;
import android.view.SurfaceHolder;

import com.camera.parameter.CameraParameters;

import java.io.IOException;
import java.util.ArrayList;

public final class Camera {
	public static final int CAMERA_ERROR_UNKNOWN = 1;
	public static final int CAMERA_ERROR_SERVER_DIED = 100;

	public interface AutoFocusCallback {
		void onAutoFocus(boolean success, Camera camera);
	}
	public interface AutoFocusMoveCallback {
		void onAutoFocusMoving(boolean start, Camera camera);
	}
	public interface PreviewCallback {
		void onPreviewFrame(byte[] data, Camera camera);
	}
	public interface ErrorCallback {
		void onError(int error, Camera camera);
	}
	public interface OnZoomChangeListener {
		void onZoomChange(int zoomValue, boolean stopped, Camera camera);
	}
	public interface ShutterCallback {
		void onShutter();
	}
	public interface PictureCallback {
		void onPictureTaken(byte[] data, Camera camera);
	}
	
	/**
	 * Built once during class initialisation through CameraHelper; a camera's position in this
	 * list is the id passed to open, so the list does not change after startup.
	 */
	private static ArrayList<CameraFacingInfo> cameras = getCameras();
	/**
	 * Set to -1 by clearCamera and by a failed open; before the first open it holds the default 0.
	 */
	private static int sIndex;
	/**
	 * The single open device; every Camera instance reads this field, so opening or releasing
	 * through one instance affects all of them.
	 */
	private static android.hardware.Camera sCamera;
	
	// proxy camera listener
	private CameraListenerBase cameraListener;
	// camera parameters
	private CameraParameters cameraParameters;
	
	public final CameraParameters getParameters() {
		return cameraParameters;
	}
	/**
	 * Applies the parameters to the shared device, and is skipped silently when no device is open.
	 */
	public void setParameters(CameraParameters parameters) {
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null) {
			camera.setParameters(parameters.getParameters());
		}
	}

	/**
	 * The relay callbacks are cleared first so that later platform calls reach nothing, then the
	 * shared device is released, which also closes it for any other wrapper instance.
	 */
	public final void release() {
		if (cameraListener != null) {
			// clear callback binding
			cameraListener.setErrorCallback(null);
			cameraListener.setPreviewCallback(null);
			cameraListener = null;
		}
		if (cameraParameters != null) {
			cameraParameters.release();
			cameraParameters = null;
		}
		Camera.clearCamera();
	}
	
	/**
	 * Protected, so instances come from the static open methods. The move-callback relay is chosen
	 * only from JELLY_BEAN, the level where the platform offers AutoFocusMoveCallback.
	 */
	protected Camera() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			cameraListener = new CameraListenerHigher(this);
		}
		else {
			cameraListener = new CameraListenerBase(this);
		}
		cameraParameters = CameraParameters.CreateParameters();
	}

	/**
	 * Returns false both when no device is open and when the platform throws IOException.
	 */
	public final boolean setPreviewDisplay(SurfaceHolder holder) {
		try {
			android.hardware.Camera camera = Camera.getCamera();
			if (camera != null) {
				camera.setPreviewDisplay(holder);
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public final void startPreview() {
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null) camera.startPreview();
	}
	
	public final void stopPreview() {
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null) camera.stopPreview();
	}
	
	public final void autoFocus(AutoFocusCallback cb) {
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null && cameraListener != null) {
			try {
				// The caller's callback is stored in the relay before the relay is registered, so
				// the result reaches the new callback; a null callback unregisters the relay on
				// the device.
				cameraListener.autoFocus(cb);
				camera.autoFocus(cb != null ? cameraListener : null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void autoFocusMove(AutoFocusMoveCallback cbm) {
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null && cameraListener != null) {
			try {
				((CameraListenerHigher)cameraListener).autoFocusMove(cbm);
				camera.setAutoFocusMoveCallback(cbm != null ? (CameraListenerHigher)cameraListener : null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void setPreviewCallback(PreviewCallback cb) {
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null && cameraListener != null) {
			// All three preview setters share one slot in the relay, so whichever was called last
			// decides where frames go.
			cameraListener.setPreviewCallback(cb);
			camera.setPreviewCallback(cb != null ? cameraListener : null);
		}
	}

	public final void setPreviewCallbackWithBuffer(PreviewCallback cb) {
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null && cameraListener != null) {
			cameraListener.setPreviewCallback(cb);
			// Registered through reflection in CameraHelper, which does nothing when that method
			// could not be found; buffers come in through addCallbackBuffer.
			CameraHelper.setPreviewCallbackWithBuffer(camera, cb != null ? cameraListener : null);
		}
	}
	
	public final void setOneShotPreviewCallback(PreviewCallback cb) {
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null && cameraListener != null) {
			cameraListener.setPreviewCallback(cb);
			camera.setOneShotPreviewCallback(cb != null ? cameraListener : null);
		}
	}
	
	public final void addCallbackBuffer(byte[] callbackBuffer) {
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null) CameraHelper.addCallbackBuffer(camera, callbackBuffer);
	}

	public final void setErrorCallback(ErrorCallback cb) {
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null && cameraListener != null) {
			cameraListener.setErrorCallback(cb);
			camera.setErrorCallback(cb != null ? cameraListener : null);
		}
	}
	
	public final void setZoomChangeListener(Camera.OnZoomChangeListener listener) {}
	
	public final void takePicture(ShutterCallback shutter, PictureCallback raw, PictureCallback jpg) {
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null && cameraListener != null) {
			// The relay is passed for each callback that is not null; it keeps only one picture
			// slot, so raw and JPEG data both reach the callback it chose.
			cameraListener.takePicture(shutter, raw, jpg);
			camera.takePicture(shutter != null ? cameraListener : null, raw != null ? cameraListener : null, jpg != null ? cameraListener : null);
		}
	}
	
	public final void cancelAutoFocus() {
		android.hardware.Camera camera = Camera.getCamera();
		// This check excludes DONUT itself; the checks at 232, 237 and 242 likewise exclude
		// ECLAIR_MR1.
		if (camera != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) camera.cancelAutoFocus();
	}
	
	public final void unlock() {
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) camera.unlock();
	}
	
	public final void lock() {
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) camera.lock();
	}
	
	public final void reconnect() {
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			try {
				camera.reconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void setDisplayOrientation(int degrees) {
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) camera.setDisplayOrientation(degrees);
	}
	
	public void startSmoothZoom(int value) {
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) camera.startSmoothZoom(value);
	}
	
	public void stopSmoothZoom() {
		android.hardware.Camera camera = Camera.getCamera();
		if (camera != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) camera.stopSmoothZoom();
	}
	
	public final CameraFacingInfo getCameraInfo() {
		// Builds a new CameraFacingInfo from the cached entry for the open index, and returns null
		// while the index is -1.
		return sIndex >= 0 && sIndex < cameras.size() ? new CameraFacingInfo(cameras.get(sIndex)) : null;
	}
	
	public static int getCameraId() {
		return sIndex;
	}
	
	private static ArrayList<CameraFacingInfo> getCameras() {
		// CameraHelper reports 1 when multi-camera lookup is unavailable, so older devices list a
		// single entry with unfilled facing data.
		int c = CameraHelper.getNumberOfCameras();
		ArrayList<CameraFacingInfo> cs = new ArrayList<CameraFacingInfo>();
		for (int i = 0; i < c; i++) {
			CameraFacingInfo cameraInfo = new CameraFacingInfo();
			CameraHelper.getCameraInfo(i, cameraInfo);
			cs.add(cameraInfo);
		}
		return cs;
	}
	
	/**
	 * Example: with 2 cameras, id 5 skips the by-id open, the default open runs, and sIndex
	 * becomes 0; at FROYO or below the default open is always used.
	 */
	public static final Camera openCamera(int id) throws CameraException {
		// Clears any earlier device first, so the null checks below test only this attempt.
		clearCamera();

		try {
			if (id < cameras.size() && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				sCamera = CameraHelper.open(id);
				sIndex = id;
			}
			if (sCamera == null) {
				sCamera = android.hardware.Camera.open();
				sIndex = 0;
			}
			if (sCamera == null) sIndex = -1;
		}
		catch (Exception e) {
			e.printStackTrace();
			// Resets the shared state before rethrowing, so getCamera returns null after a failed
			// open.
			sCamera = null;
			sIndex = -1;
			throw new CameraException(e);
		}
		// Null only when neither open call produced a device without throwing.
		return sCamera != null ? new Camera() : null;
	}
	
	public static final void clearCamera() {
		if (sCamera != null) {
			sCamera.release();
			sCamera = null;
		}
		sIndex = -1;
	}
	
	public static final android.hardware.Camera getCamera() {
		return sCamera;
	}
	
	public static final Camera openFront() throws CameraException {
		int id = getFirstFrontCamera();
		// Falls back to id 0 when the list has no front-facing camera; openBack does the same for
		// back-facing.
		return id > -1 ? openCamera(id) : openCamera(0);
	}
	
	public static final Camera openBack() throws CameraException {
		int id = getFirstBackCamera();
		return id > -1 ? openCamera(id) : openCamera(0);
	}
	
	public static final int getCameraCount() {
		return cameras.size();
	}
	
	public static final int getBackCount() {
		int count = 0;
		for (int i = 0; i < cameras.size(); i++) {
			CameraFacingInfo cameraInfo = cameras.get(i);
			// 0: back-facing
			if (cameraInfo.facing == 0) {
				count++;
			}
		}
		return count;
	}

	public static final boolean hasFront() {
		boolean has = false;
		for (int i = 0; i < cameras.size(); i++) {
			CameraFacingInfo cameraInfo = cameras.get(i);
			// 1: front-facing
			if (cameraInfo.facing == 1) {
				has = true; break;
			}
		}
		return has;
	}
	
	public static final int getFirstFrontCamera() {
		// Returns the first list index whose facing is 1, or -1 when there is none;
		// getFirstBackCamera does the same for facing 0.
		int id = -1;
		for (int i = 0; i < cameras.size(); i++) {
			CameraFacingInfo cameraInfo = cameras.get(i);
			if (cameraInfo.facing == 1) {
				id = i; break;
			}
		}
		return id;
	}
	
	public static final int getFirstBackCamera() {
		int id = -1;
		for (int i = 0; i < cameras.size(); i++) {
			CameraFacingInfo cameraInfo = cameras.get(i);
			if (cameraInfo.facing == 0) {
				id = i; break;
			}
		}
		return id;
	}
	
	public static final boolean isFront() {
		// Uses the open index, so it returns false while no camera is open.
		if (sIndex >= 0 && sIndex < cameras.size()) {
			CameraFacingInfo cameraInfo = cameras.get(sIndex);
			if (cameraInfo != null) {
				return cameraInfo.facing == 1;
			}
		}
		return false;
	}
}
