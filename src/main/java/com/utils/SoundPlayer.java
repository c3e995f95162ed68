/*
 * Plays one sound at a time, from a raw resource id or a URI string, through one MediaPlayer owned
 * by this object. open creates the player, playSound starts it, and completion or error releases
 * it, with the optional listener told on completion. Because playback ends in a release, open must
 * be called again before each new playSound.
 */
package com.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

public class SoundPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public interface PlayCompletionListener {
		public void playCompletion();
	}

	protected Context context = null;
	protected MediaPlayer mediaPlayer = null;
	protected int resid = 0;
	protected String path;
	private PlayCompletionListener playCompletionListener;
	
	public SoundPlayer(Context context) {
		this.context = context;
	}

	public void setPlayCompletionListener(
			PlayCompletionListener playCompletionListener) {
		this.playCompletionListener = playCompletionListener;
	}

	/**
	 * release() has already set this.resid to 0, so a player is created for any nonzero id,
	 * including the one just played; id 0 leaves no player.
	 */
	public void open(int resid) {
		release();
		if (this.resid != resid) {
			// MediaPlayer.create returns null on failure; the id is still recorded and playSound
			// then does nothing.
			mediaPlayer = MediaPlayer.create(context, resid);
			if (mediaPlayer != null) {
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnErrorListener(this);
			}

			this.resid = resid;
		}
	}

	public void open(String path) {
		release();
		// release() has just cleared this.path, so the comparison always passes and a new player
		// is built for every call.
		if (this.path == null || !this.path.equals(path)) {
			Uri playUri = Uri.parse(path);
			mediaPlayer = MediaPlayer.create(context, playUri);
			if (mediaPlayer != null) {
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnErrorListener(this);
			}
			
			this.path = path;
		}
	}

	public void release() {
		resid = 0;
		path = null;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		release();
		if (playCompletionListener != null) {
			playCompletionListener.playCompletion();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		release();
		return false;
	}

	public void playSound() {
		if (null != mediaPlayer) {
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				// create() returns an already prepared player, so this prepare can throw
				// IllegalStateException, swallowed here; it matters after stop, which leaves the
				// player needing prepare.
				mediaPlayer.prepare();
			} catch (Exception e) {
			}

			try {
				AudioManager audioManager = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);
				// Starts only in normal ringer mode; in silent or vibrate mode the sound is
				// skipped and the player stays open.
				if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
					mediaPlayer.start();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stops without releasing, so a later playSound re-prepares and restarts the same player.
	 */
	public void stopSound() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			try {
				mediaPlayer.stop();
			} catch (Exception e) {
			}
		}
	}
}
