/*
 * Extends the callback adapter with the autofocus-moving callback, forwarding it with the manager
 * to moveListener when set.
 */
package com.camera;

import android.hardware.Camera;

public class CameraMoveCallbacks extends CameraCallbacks implements Camera.AutoFocusMoveCallback
{
	private CameraManager.AutoFocusMoveListener moveListener;

	public CameraMoveCallbacks(CameraManager ctrl)
	{
		super(ctrl);
	}

	@Override
	public void onAutoFocusMoving(boolean focused, Camera camera)
	{
		if (moveListener != null)
			moveListener.onAutoFocusMoving(focused, controller);
	}
}
