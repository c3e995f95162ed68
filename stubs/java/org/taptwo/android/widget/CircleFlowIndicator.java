package org.taptwo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the view-flow library's page dots: one circle a page, the current one filled.
 */
public class CircleFlowIndicator extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int page;
	private int count;

	public CircleFlowIndicator(Context context) {
		super(context);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		// This stub ignores attrs; the view-flow library reads its dot colours and radius from
		// them.
		super(context, attrs);
	}

	void setPage(int page, int count) {
		this.page = page;
		this.count = count;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = 4 * getResources().getDisplayMetrics().density;
		float gap = radius * 4;
		float start = (getWidth() - gap * (count - 1)) / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(0xFF3A7BD5);
			paint.setStyle(i == page ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(start + i * gap, getHeight() / 2f, radius, paint);
		}
	}
}
