/*
 * Draws a full ring in the track colour, then an arc in the progress colour over it, clockwise
 * from the top. setProgress clamps to 0..100 and redraws.
 */
package com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A download progress ring: the track in one colour, the part done (0 to 100) in the other.
 */
public class ProcessView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int trackColor = 0x40000000;
	private int progressColor = 0xff33b5e5;
	private int progress;

	public ProcessView(Context context) {
		super(context);
	}

	public ProcessView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColors(int trackColor, int progressColor) {
		this.trackColor = trackColor;
		this.progressColor = progressColor;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is a tenth of the shorter side, at least 2 px: an 80×80 view gets 8 px.
		float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 10f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		// The oval is inset by the stroke width so the ring stays inside the view.
		oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		paint.setColor(trackColor);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(progressColor);
		// −90° is the top; progress 25 sweeps 360·25/100 = 90°, computed as a float.
		canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
	}
}
