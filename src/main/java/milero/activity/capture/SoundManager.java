/*
 * Saves the system, ring, music and notification stream volumes, mutes those streams, and later
 * restores them. Both steps run as messages on a Handler bound to the constructing thread.
 * muteVolume saves the volumes and sets audioFlag before posting the mute. recoverVolume posts a
 * restore that only acts while audioFlag is set.
 */
package milero.activity.capture;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

public class SoundManager implements Handler.Callback
{

	private int ringVolumeSys = 0;

	private int ringVolumeRing = 0;

	private int ringVolumeMusic = 0;

	private int ringVolumeNotify = 0;

	/**
	 * Set when volumes are saved and cleared once they are restored, so a second mute cannot save
	 * zeros and a restore cannot run without a save.
	 */
	private boolean audioFlag = false;

	private Handler muteHandler;

	private AudioManager audioManager;

	private static final int MESSAGE_MUTE = 1;

	private static final int MESSAGE_RECOVER = 3;
	
	SoundManager(AudioManager audioManager)
	{
		// The Handler uses the constructing thread's Looper, so mute and restore messages run on
		// that thread in the order they are posted.
		muteHandler = new Handler(this);
		this.audioManager = audioManager;
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case MESSAGE_MUTE:
			setMute(true);
			break;
		case MESSAGE_RECOVER:
			// If nothing is muted, there are no saved volumes to bring back.
			if (audioFlag)
			{
				setMute(false);
				audioFlag = false;
			}
		}
		return true;
	}
	
	private void setMute(boolean mute)
	{
		if (mute)
		{
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0,
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			audioManager.setStreamVolume(AudioManager.STREAM_RING, 0,
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0,
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0,
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
		else
		{
			audioManager.setStreamVolume(AudioManager.STREAM_RING,
					ringVolumeRing, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					ringVolumeMusic, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
					ringVolumeNotify, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
					ringVolumeSys, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
	}

	public void muteVolume(boolean mute)
	{
		// A call while already muted is skipped, because reading the volumes then would save the
		// muted zeros over the real levels.
		if (mute && audioFlag == false)
		{
			ringVolumeSys = audioManager
					.getStreamVolume(AudioManager.STREAM_SYSTEM);
			ringVolumeMusic = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			ringVolumeRing = audioManager
					.getStreamVolume(AudioManager.STREAM_RING);
			ringVolumeNotify = audioManager
					.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			audioFlag = true;
			muteHandler.sendEmptyMessage(MESSAGE_MUTE);
		}
	}
	
	public void recoverVolume()
	{
		// Restores 400 ms after the call.
		muteHandler.sendEmptyMessageDelayed(MESSAGE_RECOVER, 400L);
	}
}
