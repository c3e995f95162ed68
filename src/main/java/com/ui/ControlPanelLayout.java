/*
 * Sizes a panel along the width in landscape, or along the height otherwise, to whatever is left
 * after a 4:3 area built on the other dimension. That length is passed to LinearLayout as an exact
 * size. The context must be an Activity, because onMeasure casts it to read the requested
 * orientation.
 */
package com.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.utils.Log;

public class ControlPanelLayout extends LinearLayout {
	private static final String TAG = "ControlPanelLayout";

	public ControlPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int length = 0;
		boolean landScape = ((Activity) getContext())
				.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		int mode;
		int space;
		int panel;
		int specSize;
		if (landScape) {
			mode = MeasureSpec.getMode(widthMeasureSpec);
			space = width;
			panel = height;
			specSize = width;
		} else {
			mode = MeasureSpec.getMode(heightMeasureSpec);
			space = height;
			panel = width;
			specSize = height;
		}
		if (width > 0 && height > 0 && mode == MeasureSpec.AT_MOST) {
			// Portrait with width 480 and height 800 gives 800 - 480 / 3 * 4 = 160. A negative
			// result becomes 0.
			length = Math.max(0, (int) (space - panel / 3.0 * 4));
		} else {
			// Without AT_MOST on the main axis, or with a zero size, length stays 0 and the panel
			// is measured 0 along that axis.
			Log.e(TAG,
					"layout_xxx of ControlPanelLayout should be wrap_content");
		}
		if (mode == MeasureSpec.AT_MOST && length > specSize) {
			length = specSize;
		}

		// Only the main axis spec is replaced; the cross axis keeps the spec it was given.
		if (landScape) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(length,
					MeasureSpec.EXACTLY);
		} else {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(length,
					MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
