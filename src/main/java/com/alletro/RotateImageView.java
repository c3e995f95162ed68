package com.alletro;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture turns with the device: setDegree sets the angle it is drawn at, around
 * its centre.
 */
public class RotateImageView extends ImageView {
	private int degree;

	public RotateImageView(Context context) {
		super(context);
	}

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDegree(int degree) {
		int d = ((degree % 360) + 360) % 360;
		if (d != this.degree) {
			this.degree = d;
			invalidate();
		}
	}


	@Override
	protected void onDraw(Canvas canvas) {
		if (degree == 0) {
			super.onDraw(canvas);
			return;
		}
		int save = canvas.save();
		canvas.rotate(-degree, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
