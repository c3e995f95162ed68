/*
 * Listens to the default accelerometer and, for each sample, tells a single listener how far the
 * acceleration has moved from a slowly following baseline. start registers with the sensor service
 * and resets the baseline; stop unregisters. The detecting flag keeps repeated start or stop calls
 * from registering or unregistering twice. The baseline fields persist across samples and are
 * seeded by the first sample after each start.
 */
package com.tools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.FloatMath;

/**
 * <pre>
 * a new offer for detect whether is motion. detect it when Motion Start You can detect coordinate 
 * motion when real time use onSensorChanged method
 * 
 */

public class MotionDetect implements SensorEventListener {
	
	public static interface Listener{
		public void onSensorChanged(float value, boolean isMotion);
	}

	/**
	 * Weight of each new sample in the baseline: 0.1 new, 0.9 old.
	 */
	final private float FILTERING_VALAUE = 0.1f;
	
	private Listener listener;
	private SensorManager sensorManager;
	private boolean detecting;
	private boolean firstTime;
	private float lowX, lowY, lowZ;

	public MotionDetect(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}
	
	public void setListener(Listener listener){
		this.listener = listener;
	}

	public void start() {
		if (!detecting) {
			detecting = true;
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
		}
		// Runs even when already detecting, so calling start again restarts the baseline.
		lowX = 0.0F;
		lowY = 0.0F;
		lowZ = 0.0F;
		firstTime = true;
	}

	public void stop() {
		if (detecting) {
			detecting = false;
			sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// Seeding with the first sample makes its reported value 0. With x=10 first, lowX is 10; a
		// next x of 12 gives lowX 9+1.2=10.2 and highX 1.8.
		if (firstTime) {
			lowX = x;
			lowY = y;
			lowZ = z;
			firstTime = false;
		}
		// low-pass filter; the high-pass part is what remains of the raw value
		lowX = lowX * (1.0F - FILTERING_VALAUE) + x * FILTERING_VALAUE;
		lowY = lowY * (1.0F - FILTERING_VALAUE) + y * FILTERING_VALAUE;
		lowZ = lowZ * (1.0F - FILTERING_VALAUE) + z * FILTERING_VALAUE;
		float highX = x - lowX;
		float highY = y - lowY;
		float highZ = z - lowZ;
		float diff = FloatMath.sqrt(highX * highX + highY * highY + highZ * highZ);
		
		if (listener != null) {
			// The flag is true only when all three raw components are positive; the magnitude
			// itself does not affect it.
			if (x > 0 && y > 0 && z > 0) {
				listener.onSensorChanged(diff,true);
			} else {
				listener.onSensorChanged(diff,false);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// do nothing
	}

}
