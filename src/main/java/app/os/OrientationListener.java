package app.os;

import android.content.Context;

import com.tools.OrientationEx;

import java.util.ArrayList;

/**
 * The camera screen's device orientation: OrientationEx's angle rounded to 90 degrees, kept as the
 * current orientation and handed to each Callback with the raw degrees when it changes.
 */
public class OrientationListener extends OrientationEx {
	public interface Callback {
		void onOrientationChange(int degrees, int orientation);
	}

	private final ArrayList<Callback> callbacks = new ArrayList<Callback>();
	private int orientation;

	public OrientationListener(Context context, int rate) {
		super(context, rate);
	}

	public void addCallback(Callback callback) {
		if (!callbacks.contains(callback))
			callbacks.add(callback);
	}

	public void removeCallback(Callback callback) {
		callbacks.remove(callback);
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	@Override
	public void onOrientationChanged(int degrees) {
		super.onOrientationChanged(degrees);
		int angle = getAngle();
		if (degrees == ORIENTATION_UNKNOWN || angle == orientation)
			return;
		orientation = angle;
		for (Callback callback : new ArrayList<Callback>(callbacks))
			callback.onOrientationChange(degrees, angle);
	}
}
