/*
 * On each key press, makes the voice-call stream the one its window's volume keys adjust, then
 * lets the default key handling run.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

public class VolumeKeyDialog  extends Dialog{

	public VolumeKeyDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		 return super.onKeyDown(keyCode, event);
	 }
}
