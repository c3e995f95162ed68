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
	 * Muting zeroes the system, ring, music and notification streams. Unmuting restores the levels
	 * saved in setMuted for the same streams.
	 */
	private void applyVolumes(boolean mute) {
		if (mute) {
			this.audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			this.audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			this.audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		} else {
			this.audioManager.setStreamVolume(AudioManager.STREAM_RING, this.ringVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.musicVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			this.audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, this.notificationVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			this.audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, this.systemVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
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
			this.systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
			this.musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			this.ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			this.notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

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
