/*
 * Turns accelerometer readings into a measure of movement for focus decisions. start registers
 * this object for accelerometer events and resets the filter. Each event updates a low-pass
 * average per axis and measures the distance of the raw reading from that average. The result goes
 * to the listener, flagged true when all three axes are positive.
 */
package com.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.FloatMath;

public class CameraFocusSensorEvent implements SensorEventListener {
	public interface IFocusSensorListener {
		public void onSensorChanged(float differcence, boolean stop);
	}
	
	private static final String TAG = CameraFocusSensorEvent.class.getSimpleName();

	private SensorManager sensorManager;
	private IFocusSensorListener listener;

	/**
	 * Running low-pass averages of each axis; they are reset by start and seeded from the first
	 * event after it.
	 */
	private float lowX;
	private float lowY;
	private float lowZ;
	private boolean firstTime;
	
	/**
	 * Smoothing factor: each new reading contributes 10% to the average.
	 */
	private final float FILTERING_VALAUE = 0.1f;
	
	public CameraFocusSensorEvent(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setListener(IFocusSensorListener listener) {
		this.listener = listener;
	}
	
	public void release() {
		setListener(null);
		stop();
		sensorManager = null;
		listener = null;
	}
	
	/**
	 * Guards against registering or unregistering twice; start still resets the filter when
	 * already detecting.
	 */
	private boolean detecting;
	public void start() {
		if (!detecting) {
			detecting = true;
		    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	    }
	    // reset values
	    lowX = lowY = lowZ = 0;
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

        // Seeding from the first reading keeps the first difference at 0, instead of a jump
        // measured from 0.
        if (firstTime) {
        	lowX = x;
        	lowY = y;
        	lowZ = z;
        	firstTime = false;
        }
        
        // Example: the average is 9.8 and the new x is 10.8, so lowX = 9.8*0.9 + 10.8*0.1 = 9.9
        // and highX = 0.9.
        lowX = lowX * (1.0f - FILTERING_VALAUE) + x * FILTERING_VALAUE;
        lowY = lowY * (1.0f - FILTERING_VALAUE) + y * FILTERING_VALAUE;
        lowZ = lowZ * (1.0f - FILTERING_VALAUE) + z * FILTERING_VALAUE;

        float highX = x - lowX;
        float highY = y - lowY;
        float highZ = z - lowZ;
        
        // Euclidean size of the high-pass part, that is, of how far the reading departs from the
        // recent average.
        float difference = FloatMath.sqrt(highX * highX + highY * highY + highZ * highZ);
        
        if (listener != null) {
        	// The second argument is true only when x, y and z are all strictly positive.
        	if (x > 0 && y > 0 && z > 0)
        		listener.onSensorChanged(difference, true);
        	else
        		listener.onSensorChanged(difference, false);
        }
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
}
