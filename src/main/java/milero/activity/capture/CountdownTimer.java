/*
 * Self-timer control: it cycles a timer length through 1, 2, 3, 5 and 10 and shows the value on a
 * label beside an icon. The value -1 means off. The chosen length is stored in PrefsUtil under
 * "CameraTimgLength", and each change also adjusts the "time_smile_steady" state. The owner's
 * effect visibility is updated to match that state on refresh and on every setTimer.
 */
package milero.activity.capture;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alletro.RotateImageView;

import app.handler.ActivityHandler;
import app.util.PrefsUtil;
import milero.R;
import milero.activity.CaptureActivity;

/**
 * 倒计时
 */
public final class CountdownTimer implements Handler.Callback {
	private TextView label;
	private EffectCaptureLayout owner;
	private int currentTimer;
	private ImageView icon;
	private int[] timerValues;

	protected CountdownTimer(EffectCaptureLayout EffectLayout,
			CaptureActivity activity, RotateImageView rotateImageView,
			TextView textView) {
		this.timerValues = new int[5];
		this.currentTimer = -1;

		this.owner = EffectLayout;
		this.icon = rotateImageView;
		this.label = textView;
		this.timerValues[0] = 1;
		this.timerValues[1] = 2;
		this.timerValues[2] = 3;
		this.timerValues[3] = 5;
		this.timerValues[4] = 10;
		new ActivityHandler(this);
	}

	protected void refresh() {
		// When nothing is stored, -1 is read, which shows the stopped icon.
		this.currentTimer = PrefsUtil.getInt("CameraTimgLength", -1);
		updateIcon(this.currentTimer);
		int i = applyTimerState();
		this.owner.setEffectVisibility(i);
	}

	/**
	 * 笑容和手持
	 * 
	 * @return
	 */
	protected int applyTimerState() {
		// State 3 disables the icon. Otherwise the icon is enabled, except for owner types 1 and
		// 7, which leave it as it is. The state is returned in every case.
		int timerState = PrefsUtil.getInt("time_smile_steady", -1);
		if (timerState == 3) {
			this.icon.setEnabled(false);
			return timerState;
		}else if ((this.owner != null) && (this.owner.getType() != 1)
				&& (this.owner.getType() != 7)) {
			this.icon.setEnabled(true);
			return timerState;
		}
		return timerState;
	}

	protected void nextTimerValue() {
		// From off, the first step selects 1.
		if (this.currentTimer == -1) {
			setTimer(this.timerValues[0]);
			PrefsUtil.putInt("TimgLength", this.timerValues[0]);
			return;
		}

		for (int i = 0; i < 5; i++)
			if (this.currentTimer == this.timerValues[i]) {
				// The index wraps, so 10 (index 4) is followed by 1; this method never returns to
				// off, and a value that is not in the table changes nothing.
				int j = (i + 1) % 5;
				setTimer(this.timerValues[j]);
				PrefsUtil.putInt("TimgLength", this.timerValues[j]);
				return;
			}
	}

	/**
	 * UI
	 * 
	 * @param timer
	 */
	private void updateIcon(int timer) {
		// Any value other than -1 shows the timer icon with its number; -1 hides the label.
		if (timer != -1) {
			this.icon.setImageResource(R.drawable.icc_shoot_time);
			this.label.setVisibility(View.VISIBLE);
			this.label.setText(timer + "");
		} else {
			this.icon.setImageResource(R.drawable.icc_shoot_time_stop);
			this.label.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置不同的定时器来处理笑容快门状态
	 * 
	 * @param timer
	 */
	protected void setTimer(int timer) {
		updateIcon(timer);
		PrefsUtil.putInt("CameraTimgLength", timer);

		// An active timer forces state 2. With the timer off, state 3 is kept and any other state
		// is reset to -1; for example, setTimer(-1) with state 2 stores -1.
		if (timer != -1) {
			PrefsUtil.putInt("time_smile_steady", 2);
		}
		int state = PrefsUtil.getInt("time_smile_steady", -1);
		if ((state == 3) || (timer != -1)) {
		} else {
			PrefsUtil.putInt("time_smile_steady",-1);
			state = -1;
		}
		this.owner.setEffectVisibility(state);
		// currentTimer is updated last, after the preferences and the owner's visibility.
		this.currentTimer = timer;
	}

	protected void setIconEnabled(boolean enable) {
		this.icon.setEnabled(enable);
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	public void release() {
	}
}
