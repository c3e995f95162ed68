/*
 * Receives platform camera callbacks and passes each one to the wrapper callback stored for it,
 * replacing the platform camera argument with the Camera wrapper. Camera stores a callback here
 * through the setter methods just before it registers this object with the device, so each
 * platform event finds its target already in place. An event with no stored callback is dropped.
 */
package com.camera;

public class CameraListenerBase implements 
	android.hardware.Camera.AutoFocusCallback, 
	android.hardware.Camera.PreviewCallback, 
	android.hardware.Camera.ErrorCallback, 
	android.hardware.Camera.ShutterCallback, 
	android.hardware.Camera.PictureCallback {
	
	/**
	 * The wrapper handed to callbacks in place of the platform camera argument.
	 */
	protected Camera camera;
	
	protected Camera.AutoFocusCallback autoFocusCallback;
	protected Camera.PreviewCallback previewCallback;
	protected Camera.ErrorCallback errorCallback;
	protected Camera.ShutterCallback shutter;
	protected Camera.PictureCallback pictureCallback;
	
	public CameraListenerBase(Camera camera) {
		this.camera = camera;
	}
	
	public final void autoFocus(Camera.AutoFocusCallback cb) {
		this.autoFocusCallback = cb;
	}
	
	public final void setPreviewCallback(Camera.PreviewCallback cb) {
		this.previewCallback = cb;
	}
	
	public final void setErrorCallback(Camera.ErrorCallback cb) {
		this.errorCallback = cb;
	}
	
	/**
	 * Only one picture slot exists: raw wins when both are given, so raw and JPEG data then both
	 * arrive at raw; with raw null, jpg receives them.
	 */
	public final void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpg) {
		this.shutter = shutter;
		if (raw != null)
			pictureCallback = raw;
		else
			pictureCallback = jpg;
	}

	@Override
	public void onError(int error, android.hardware.Camera camera) {
		if (errorCallback != null) {
			errorCallback.onError(error, this.camera);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
		if (previewCallback != null) {
			previewCallback.onPreviewFrame(data, this.camera);
		}
	}

	@Override
	public void onAutoFocus(boolean success, android.hardware.Camera camera) {
		if (autoFocusCallback != null) {
			autoFocusCallback.onAutoFocus(success, this.camera);
		}
	}

	@Override
	public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
		if (pictureCallback != null) {
			pictureCallback.onPictureTaken(data, this.camera);
		}
	}

	@Override
	public void onShutter() {
		if (shutter != null) {
			shutter.onShutter();
		}
	}
}
