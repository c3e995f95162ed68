/*
 * Adds the auto-focus-move relay, used from JELLY_BEAN; it stores the caller's move callback and
 * forwards platform move events with the wrapper Camera.
 */
package com.camera;

public class CameraListenerHigher extends CameraListenerBase implements 
android.hardware.Camera.AutoFocusMoveCallback {
	
	private Camera.AutoFocusMoveCallback autoFocusMoveCallback;
	
	public CameraListenerHigher(Camera camera) {
		super(camera);
	}
	
	public final void autoFocusMove(Camera.AutoFocusMoveCallback cbm) {
		autoFocusMoveCallback = cbm;
	}

	@Override
	public void onAutoFocusMoving(boolean start, android.hardware.Camera camera) {
		if (autoFocusMoveCallback != null) {
			autoFocusMoveCallback.onAutoFocusMoving(start, this.camera);
		}
	}
}
