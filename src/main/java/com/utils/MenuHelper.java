package com.utils;

import android.app.Activity;
import android.view.Menu;
import android.view.View;

import milero.activity.R;
import milero.popup_dialog.PopupMenu;

/**
 * Options menu of the older screens. createMenu gives the menu one entry so that the menu key
 * opens it; showMenu then shows the app's PopupMenu at the given view instead of the system panel.
 */
public class MenuHelper {

	private final Activity activity;
	private PopupMenu popupMenu;

	public MenuHelper(Activity activity) {
		this.activity = activity;
	}

	public void createMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.common_setting);
	}

	/** Returns false, so the system menu panel stays closed. */
	public boolean showMenu(int featureId, Menu menu, View anchor) {
		if (popupMenu == null) {
			popupMenu = new PopupMenu(anchor != null ? anchor : activity.getWindow().getDecorView());
		}
		popupMenu.show();
		return false;
	}
}
