/*
 * ImageView that draws a supplied check-mark drawable over its image while checked.
 */
package milero.activity.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

@SuppressLint("ViewConstructor")
public class CheckableImageView extends ImageView {

	private boolean checked;
	private Drawable checkMark;

	public CheckableImageView(Context context, Drawable checkMark) {
		super(context);
		this.checkMark = checkMark;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.checked) {
			// Drawn after the image so it lies on top, using the drawable's own bounds, which the
			// caller must set.
			checkMark.draw(canvas);
		}
	}

	public void setChecked(boolean checked) {
		// Doesn't call invalidate, so the mark changes only at the next draw.
		this.checked = checked;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
	}
}
