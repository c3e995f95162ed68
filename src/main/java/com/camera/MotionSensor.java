package com.camera;

import android.content.Context;

/**
 * The accelerometer's high-pass force (CameraFocusSensorEvent's reading) handed to a Listener as
 * motion: force, and whether the device rests.
 */
public class MotionSensor extends CameraFocusSensorEvent {
	public interface Listener {
		void onMotion(float force, boolean resting);
	}

	public MotionSensor(Context context) {
		super(context);
	}

	public void setListener(final Listener listener) {
		setListener(listener == null ? null : new IFocusSensorListener() {
			@Override
			public void onSensorChanged(float difference, boolean stop) {
				listener.onMotion(difference, stop);
			}
		});
	}
}
