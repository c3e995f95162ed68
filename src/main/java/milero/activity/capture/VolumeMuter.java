package milero.activity.capture;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

/**
 * 所有音量的静音
 */
public class VolumeMuter implements Handler.Callback {
	/**
	 * A mute message is posted, not applied inline, so volumes change on the handler's thread,
	 * after the levels are saved.
	 */
	private static final int MSG_MUTE_VOLUME = 1;
	private static final int MSG_UNMUTE_DELAYED = 3;
	private int systemVolume = 0;
	private int ringVolume = 0;
	private int musicVolume = 0;
	private int notificationVolume = 0;
	private AudioManager audioManager;
	private boolean muted = false;
	/**
	 * Created with no Looper argument, so it binds to the constructing thread's Looper. That
	 * thread must have one.
	 */
	private Handler handler = new Handler(this);

	VolumeMuter(AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	/**
	 * Muting zeroes streams 1, 2, 3 and 5. Unmuting restores the levels saved in setMuted for the
	 * same streams.
	 */
	private void applyVolumes(boolean mute) {
		if (mute) {
			this.audioManager.setStreamVolume(1, 0, 8);
			this.audioManager.setStreamVolume(2, 0, 8);
			this.audioManager.setStreamVolume(3, 0, 8);
			this.audioManager.setStreamVolume(5, 0, 8);
		} else {
			this.audioManager.setStreamVolume(2, this.ringVolume, 8);
			this.audioManager.setStreamVolume(3, this.musicVolume, 8);
			this.audioManager.setStreamVolume(5, this.notificationVolume, 8);
			this.audioManager.setStreamVolume(1, this.systemVolume, 8);
		}
	}

	/**
	 * @param mute
	 *            This sets mute immediately and saves volumes for
	 *            restoreVolumesDelayed.
	 */
	public void setMuted(boolean mute) {
		// Passing false does nothing. A repeat true while still muted keeps the first saved levels
		// instead of saving zeros.
		if (mute && !this.muted) {
			this.systemVolume = audioManager.getStreamVolume(1);
			this.musicVolume = audioManager.getStreamVolume(3);
			this.ringVolume = audioManager.getStreamVolume(2);
			this.notificationVolume = audioManager.getStreamVolume(5);

			this.muted = true;
			handler.sendEmptyMessage(MSG_MUTE_VOLUME);
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
		case MSG_UNMUTE_DELAYED:
			// If nothing is muted, there are no saved levels to restore.
			if (muted) {
				applyVolumes(false);
				muted = false;
			}
			break;
		case MSG_MUTE_VOLUME:
			applyVolumes(true);
			break;
		}
		return true;
	}

	public void restoreVolumesDelayed() {
		// Restores after 400 ms, as long as volumes are still muted then.
		handler.sendEmptyMessageDelayed(MSG_UNMUTE_DELAYED, 400);
	}
}
