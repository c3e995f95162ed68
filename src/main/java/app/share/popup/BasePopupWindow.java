/*
 * A PopupWindow subclass that adds only a no-argument constructor.
 */
package app.share.popup;

import android.widget.PopupWindow;

public class BasePopupWindow extends PopupWindow{
	
	public BasePopupWindow() {
		super();
	}

}
