/*
 * Sets the brightness of a single activity's window through its layout parameters, not the system
 * setting. The static setBrightness raises values in [0, 0.05) to 0.05 before delegating, while
 * setBrightnessF writes the value unchanged.
 */
package com.utils;

import android.app.Activity;
import android.view.WindowManager;

public final class ScreenBrightness {
	private Activity context;
	public static final float suitBrightness = 0.9f;

	public ScreenBrightness(Activity context) {
		this.context = context;
	}

	public void setBrightness(float f) {
		WindowManager.LayoutParams lp = context.getWindow().getAttributes();
		lp.screenBrightness = f;
		context.getWindow().setAttributes(lp);
	}

	public static void setBrightness(Activity context, float f) {
		// Keeps a near-zero value from blacking out the screen, e.g. 0.01 becomes 0.05; negative
		// values pass through, which LayoutParams treats as "use the user's preference".
		if (f < 0.05 && f>=0) {
			f = 0.05f;
		}
		ScreenBrightness screenBrightness = new ScreenBrightness(context);
		screenBrightness.setBrightness(f);
	}
	
	public static void setBrightnessF(Activity activity, float f){
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = f;
		activity.getWindow().setAttributes(lp);
	}
}
