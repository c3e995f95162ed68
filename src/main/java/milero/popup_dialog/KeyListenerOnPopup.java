/*
 * Callback that receives an int code together with its KeyEvent.
 */
package milero.popup_dialog;

import android.view.KeyEvent;

public interface KeyListenerOnPopup {
	public void onKeyEvent(int event, KeyEvent keyEvent);
}
