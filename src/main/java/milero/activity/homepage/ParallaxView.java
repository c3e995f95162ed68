package milero.activity.homepage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Home screen backdrop that moves slower than the pages above it: its picture is wider than the
 * view (the view shows overlapPercentage of it) and slides across as the pager scrolls through
 * its count of pages.
 */
public class ParallaxView extends View {
	private Drawable picture;
	private float overlapPercentage = 1f;
	private int count = 1;
	private float progress;
	private boolean parallax;

	public ParallaxView(Context context) {
		super(context);
	}

	public ParallaxView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParallaxView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setBackgroundResource(int resid) {
		picture = resid == 0 ? null : getContext().getResources().getDrawable(resid);
		invalidate();
	}

	public void setOverlapPercentage(float percentage) {
		overlapPercentage = percentage;
		invalidate();
	}

	public void startParallax() {
		parallax = true;
		invalidate();
	}

	public void setCount(int count) {
		this.count = count;
		invalidate();
	}

	/** Position and offset as the pager's onPageScrolled gives them. */
	public void setScroll(int position, float offset) {
		progress = count > 1 ? (position + offset) / (count - 1) : 0f;
		invalidate();
	}

	public void release() {
		parallax = false;
		picture = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (picture == null) {
			return;
		}
		int width = getWidth();
		int pictureWidth = parallax && overlapPercentage > 0 ? (int) (width / overlapPercentage) : width;
		int left = -(int) ((pictureWidth - width) * Math.max(0f, Math.min(1f, progress)));
		picture.setBounds(left, 0, left + pictureWidth, getHeight());
		picture.draw(canvas);
	}
}
