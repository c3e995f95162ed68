package milero.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Turns the home page's icon wheel: 1001 turns to targetAngle (a tapped icon, or the first-run
 * hint), 1002 turns on to the next sector start, 1004 is a fling that slows down and then settles
 * like 1002, 1003 ends the back-to-exit wait.
 */
final class HomeHandler extends Handler {
	private static final int STEP_DELAY = 15;
	private final HomePageActivity activity;

	HomeHandler(HomePageActivity activity, Looper looper) {
		super(looper);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		HomePageActivity a = activity;
		switch (msg.what) {
		case 1001:
			step(a, a.targetAngle, msg.what);
			break;
		case 1002:
			step(a, a.clampAngle(a.currentAngle, a.scrollSpeed), msg.what);
			break;
		case 1003:
			a.exitPending = false;
			break;
		case 1004:
			a.rotating = true;
			a.currentAngle = (a.currentAngle + a.scrollSpeed + 360) % 360;
			a.rotateTo(a.currentAngle);
			int minSpeed = a.screenLayout.minSpeed;
			if (Math.abs(a.scrollSpeed) > minSpeed) {
				a.scrollSpeed -= Integer.signum(a.scrollSpeed);
				sendEmptyMessageDelayed(1004, STEP_DELAY);
			} else {
				sendEmptyMessageDelayed(1002, STEP_DELAY);
			}
			break;
		}
	}

	// Moves currentAngle one scrollSpeed step towards target, landing on it exactly.
	private void step(HomePageActivity a, int target, int what) {
		int speed = a.scrollSpeed;
		if (speed == 0 || a.currentAngle == target) {
			a.rotating = false;
			return;
		}
		int remaining = speed > 0 ? (target - a.currentAngle + 360) % 360
				: (a.currentAngle - target + 360) % 360;
		a.rotating = true;
		if (remaining <= Math.abs(speed)) {
			a.currentAngle = target;
			a.rotateTo(target);
			return;
		}
		a.currentAngle = (a.currentAngle + speed + 360) % 360;
		a.rotateTo(a.currentAngle);
		sendEmptyMessageDelayed(what, STEP_DELAY);
	}
}
