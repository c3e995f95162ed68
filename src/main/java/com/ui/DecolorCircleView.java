/*
 * Draws one filled circle centred in the view, as wide as the shorter side; setColor changes the
 * paint and redraws. Until setColor is called, it draws in Paint's default colour.
 */
package com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle in the colour that the decolor mode keeps; setColor repaints it.
 */
public class DecolorCircleView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DecolorCircleView(Context context) {
		super(context);
	}

	public DecolorCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// In a 200×100 view the radius is 50.
		float r = Math.min(getWidth(), getHeight()) / 2f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
	}
}
