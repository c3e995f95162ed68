package com.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * On/off switch of the settings screens.
 */
public class CheckButton extends CheckBox {

	public CheckButton(Context context) {
		super(context);
	}

	public CheckButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Drops the listener when the screen goes away. */
	public void release() {
		setOnCheckedChangeListener(null);
	}
}
