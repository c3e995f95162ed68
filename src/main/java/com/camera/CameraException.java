/*
 * Checked exception that wraps whatever failed while opening a camera.
 */
package com.camera;

public class CameraException extends Exception {
	private static final long serialVersionUID = 1716698696129757019L;
	
	public CameraException(Throwable t) {
		super(t);
	}
}
