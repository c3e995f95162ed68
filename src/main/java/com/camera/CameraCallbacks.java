/*
 * Adapts the android.hardware.Camera callback interfaces to the CameraManager listener interfaces,
 * so a single object can be registered for autofocus, preview, error, shutter and picture events.
 * Each callback passes its event on to the matching listener, if one is set, together with the
 * owning CameraManager in place of the raw Camera. Listeners can be replaced through the setters
 * at any time, and a null listener simply drops its events.
 */
package com.camera;

import android.hardware.Camera;

public class CameraCallbacks implements Camera.AutoFocusCallback, Camera.PreviewCallback, Camera.ErrorCallback,
		Camera.ShutterCallback, Camera.PictureCallback
{
	protected CameraManager.PreviewListener previewListener;
	protected CameraManager.AutoFocusListener autoFocusListener;
	protected CameraManager.ShutterListener shutterListener;
	protected CameraManager.PictureListener pictureListener;
	protected CameraManager.ErrorListener errorListener;
	
	/**
	 * Handed to every listener as the event source, in place of the Camera argument the platform
	 * supplies.
	 */
	protected CameraManager controller;
	
	public CameraCallbacks(CameraManager ctrl)
	{
		this.controller = ctrl;
	}
	
	public final void setAutoFocusListener(CameraManager.AutoFocusListener af)
	{
		autoFocusListener = af;
	}
	
	@Override
	public void onAutoFocus(boolean focused, Camera camera)
	{
		if (autoFocusListener != null)
			autoFocusListener.onAutoFocus(focused, controller);
	}
	
	@Override
	public void onError(int error, Camera camera)
	{
		if (errorListener != null)
			errorListener.onError(error, controller);
	}
	
	@Override
	public void onPictureTaken(byte[] data, Camera camera)
	{
		if (pictureListener != null)
			pictureListener.onPictureTaken(data, controller);
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		if (previewListener != null)
			previewListener.onPreviewFrame(data, controller);
	}
	
	@Override
	public void onShutter()
	{
		if (shutterListener != null)
			shutterListener.onShutter();
	}
	
	public final void setPreviewListener(CameraManager.PreviewListener listener)
	{
		previewListener = listener;
	}
	
	public final void setErrorListener(CameraManager.ErrorListener listener)
	{
		errorListener = listener;
	}
	
	/**
	 * Only one picture listener is stored: the processed picture listener is used when given, and
	 * rawPicture only when picture is null.
	 */
	public final void setShutterAndPictureListeners(CameraManager.ShutterListener shutter, CameraManager.PictureListener picture, CameraManager.PictureListener rawPicture)
	{
		shutterListener = shutter;
		if (picture != null)
			pictureListener = picture;
		else
			pictureListener = rawPicture;
	}
}
