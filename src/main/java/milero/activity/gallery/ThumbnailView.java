/*
 * ImageView that draws selectedDrawable over its image while checked and reports its Integer tag
 * to the shared OnTouchPosition on each touch event before normal handling.
 */
package milero.activity.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ThumbnailView extends ImageView {
	private GalleryListAdapter.OnTouchPosition onTouchPostion;
	private Drawable selectedDrawable;
	private boolean checked;

	public ThumbnailView(Context context, GalleryListAdapter.OnTouchPosition thumbOnTouchPostion,
			Drawable selectedDrawable) {
		super(context);
		this.onTouchPostion = thumbOnTouchPostion;
		this.selectedDrawable = selectedDrawable;
	}

	/**
	 * Does not invalidate, so the mark changes on the next draw.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public void setImageBitmap(Bitmap bm) { 
		super.setImageBitmap(bm);	 
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (checked) {
			selectedDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tag must be an Integer; it is reported for every event, including moves and
		// releases.
		onTouchPostion.setValue(true, (Integer) getTag());
		return super.onTouchEvent(event);
	}
}
