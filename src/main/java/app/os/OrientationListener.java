/*
 * Turns raw sensor angles into a quarter-turn orientation and notifies three kinds of observers,
 * each kept in its own list, but only when that orientation changes. The stored orientation starts
 * at 0, and setOrientation overwrites it without notifying anyone, which sets the baseline the
 * next reading is compared with. The three interfaces receive the same change with different
 * argument orders, so check which one a caller implements. Adding an observer that is already
 * registered does nothing.
 */
package app.os;

import android.content.Context;
import android.view.OrientationEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The device orientation, snapped to 0, 90, 180 or 270 degrees, handed to the capture screen and
 * its views whenever it changes. rate is the sensor rate (SensorManager.SENSOR_DELAY_*).
 */
public class OrientationListener extends OrientationEventListener {

	public interface Callback {
		void onOrientationChange(int degrees, int orientation);
	}

	public interface Listener {
		void onOrientationChanged(int oldOrientation, int newOrientation);
	}

	public interface OrientationCallback {
		void onOrientationChanged(int newOrientation, int oldOrientation);
	}

	private final List<Callback> callbacks = new ArrayList<Callback>();
	private final List<Listener> listeners = new ArrayList<Listener>();
	private final List<OrientationCallback> orientationCallbacks = new ArrayList<OrientationCallback>();
	private int orientation;

	public OrientationListener(Context context, int rate) {
		super(context, rate);
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void addCallback(Callback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(Callback callback) {
		callbacks.remove(callback);
	}

	public void addListener(Listener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public void register(OrientationCallback callback) {
		if (!orientationCallbacks.contains(callback)) {
			orientationCallbacks.add(callback);
		}
	}

	public void unregister(OrientationCallback callback) {
		orientationCallbacks.remove(callback);
	}

	@Override
	public void onOrientationChanged(int degrees) {
		// Readings with no usable angle, reported for example when the device lies flat, keep the
		// last orientation.
		if (degrees == ORIENTATION_UNKNOWN) {
			return;
		}
		// Rounds to the nearest multiple of 90 and wraps 360 to 0: 44 gives 0, 45 gives 90, 314
		// gives 270, and 350 gives (395 / 90) * 90 = 360, then 0.
		int newOrientation = (degrees + 45) / 90 * 90 % 360;
		if (newOrientation == orientation) {
			return;
		}
		int oldOrientation = orientation;
		orientation = newOrientation;
		// Each loop walks a copy, so an observer may add or remove itself during its call without
		// a ConcurrentModificationException.
		for (Callback callback : new ArrayList<Callback>(callbacks)) {
			// Only Callback receives the raw angle as well as the snapped one.
			callback.onOrientationChange(degrees, newOrientation);
		}
		for (Listener listener : new ArrayList<Listener>(listeners)) {
			listener.onOrientationChanged(oldOrientation, newOrientation);
		}
		for (OrientationCallback callback : new ArrayList<OrientationCallback>(orientationCallbacks)) {
			callback.onOrientationChanged(newOrientation, oldOrientation);
		}
	}
}
