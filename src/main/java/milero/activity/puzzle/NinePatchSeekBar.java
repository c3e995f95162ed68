/*
 * Draws a seek bar from bitmaps in place of the platform drawables: a background track, a fill
 * whose width follows progress over max, and a thumb that switches to a pressed image while
 * pressed. All three are rotated by angle about the centre. The bar registers itself as the
 * platform change listener and relays tracking and progress events to one ThumbListener. Touches
 * go first to SeekBar.onTouchEvent; then updateProgressFromTouch sets progress from the touch x,
 * mirrored when angle is 180. The resource setters decode bitmaps and recycle the ones they
 * replace, and onDraw skips any bitmap that is null or recycled.
 */
package milero.activity.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import app.util.BitmapHelper;

public class NinePatchSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
	private Context context = null;
	private Paint paint = null;
	private Bitmap progressBitmap = null;
	private Bitmap progress2Bitmap = null;
	private NinePatch progressPatch = null;
	private NinePatch progress2Patch = null;
	private Bitmap thumbBitmap = null;
	private Bitmap touchThumbBitmap = null;
	/**
	 * Horizontal space kept out of the track, split evenly between both sides; setThumb sets it to
	 * the thumb width, so a later setPadding overrides that.
	 */
	private int padding = 0;
	/**
	 * Only 180 changes touch handling; any other value only rotates the drawing.
	 */
	private int angle = 0;
	/**
	 * Set by touch events and read by onProgressChanged when angle is 180.
	 */
	private boolean touching = false;
	private ThumbListener listener = null;
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	/**
	 * Largest width drawn so far; onDraw draws nothing while the view is narrower.
	 */
	private int maxWidth;
	/**
	 * Extra inset that keeps the thumb away from both ends.
	 */
	private int thumbOffset;

	public NinePatchSeekBar(Context context) {
		super(context);
		this.context = context;
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		setOnSeekBarChangeListener(this);
	}

	/**
	 * Sizes the view to the tallest of the thumb and track bitmaps at full parent width; it
	 * expects setThumb and setProgress2Resource to have run, since it reads both bitmaps.
	 */
	public void adjustLayoutHeight() {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null)
			return;

		int height = thumbBitmap.getHeight();
		if (this.progressBitmap != null) {
			height = Math.max(height, this.progressBitmap.getHeight());
			height = Math.max(height, this.progress2Bitmap.getHeight());
		} else {
			height = Math.max(height, this.progress2Bitmap.getHeight());
		}

		params.height = height;
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		setLayoutParams(params);
	}

	public void recycleBitmaps() {
		if (this.thumbBitmap != null) {
			this.thumbBitmap.recycle();
			this.thumbBitmap = null;
		}
		if (this.touchThumbBitmap != null) {
			this.touchThumbBitmap.recycle();
			this.touchThumbBitmap = null;
		}
		if (this.progressBitmap != null) {
			this.progressBitmap.recycle();
			this.progressBitmap = null;
		}
		if (this.progress2Bitmap != null) {
			this.progress2Bitmap.recycle();
			this.progress2Bitmap = null;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.save();
		int w = getWidth();
		int h = getHeight();
		if (w < maxWidth)
			return;
		maxWidth = w;
		// Rotation is about the centre, so 180 turns the bar end to end in place.
		canvas.rotate(this.angle, w / 2, h / 2);

		if (this.progress2Bitmap != null && !this.progress2Bitmap.isRecycled()) {
			int bmpW = this.progress2Bitmap.getWidth();
			int bmpH = this.progress2Bitmap.getHeight();
			// The source width follows the track width, not the bitmap's own width.
			if (bmpW != w - this.padding)
				bmpW = w - this.padding;
			this.srcRect.top = 0;
			this.srcRect.left = 0;
			this.srcRect.bottom = bmpH;
			this.srcRect.right = bmpW;

			// The track is centred vertically and inset by half the padding on each side: w 300
			// with padding 40 spans x 20 to 280.
			this.dstRect.top = (h - bmpH) / 2;
			this.dstRect.left = (this.padding / 2);
			this.dstRect.bottom = (bmpH + h) / 2;
			this.dstRect.right = (w - this.padding / 2);
			canvas.drawBitmap(this.progress2Bitmap, this.srcRect,
					this.dstRect, this.paint);
			// The nine-patch is then drawn over the same rectangle so its stretchable areas fill
			// the track.
			this.progress2Patch.draw(canvas, this.dstRect);
		}

		if (this.progressBitmap != null && !this.progressBitmap.isRecycled()) {
			int bmpW = this.progressBitmap.getWidth();
			int bmpH = this.progressBitmap.getHeight();
			if (bmpW != w - this.padding)
				bmpW = w - this.padding;
			this.srcRect.top = 0;
			this.srcRect.left = 0;
			this.srcRect.bottom = bmpH;
			this.srcRect.right = bmpW * getProgress() / getMax();

			// Builds on the track rectangle from the block above, shrinking it by half the height
			// difference at top and bottom, so this step must follow the track step.
			this.dstRect.top += (this.progress2Bitmap.getHeight() - bmpH) / 2;
			this.dstRect.left = this.padding / 2 + 2;
			this.dstRect.bottom -= (this.progress2Bitmap.getHeight() - bmpH) / 2;
			// The fill ends at the progress fraction of the track, inset 2 px at each end: w 300,
			// padding 40, progress 50 of 100 gives left 22 and right 260*50/100 + 20 - 2 = 148.
			this.dstRect.right = (w - this.padding) * getProgress()
					/ getMax() + this.padding / 2 - 2;
			canvas.drawBitmap(this.progressBitmap, this.srcRect, this.dstRect,
					this.paint);
			// The nine-patch is drawn only once the fill reaches past the bitmap's own width.
			if (this.dstRect.right > this.progressBitmap.getWidth()) {
				this.progressPatch.draw(canvas, this.dstRect);
			}
		}

		Bitmap thumb = this.thumbBitmap;
		if (isPressed()) {
			if (this.touchThumbBitmap != null) {
				thumb = this.touchThumbBitmap;
			}
		}
		if (thumb != null && !thumb.isRecycled()) {
			int bmpW = thumb.getWidth();
			int bmpH = thumb.getHeight();

			int halfThumbW = bmpW / 2;
			int rangeW = w - bmpW;
			// The thumb centre moves across w minus the thumb width: w 300, thumb 40, progress 50
			// of 100 gives 130 + 20 = 150.
			int left = rangeW * getProgress() / getMax() + halfThumbW;
			// Clamps the centre so the thumb keeps thumbOffset from each edge; past the top end
			// the centre becomes w - half thumb - thumbOffset.
			if (left < halfThumbW + thumbOffset)
				left = thumbOffset + halfThumbW;
			else if (left > rangeW - thumbOffset)
				left = w - halfThumbW - thumbOffset;
			this.srcRect.top = 0;
			this.srcRect.left = 0;
			this.srcRect.bottom = bmpH;
			this.srcRect.right = bmpW;

			this.dstRect.top = (h - bmpH) / 2;
			this.dstRect.left = left - halfThumbW;
			this.dstRect.bottom = (h + bmpH) / 2;
			this.dstRect.right = left + halfThumbW;
			canvas.drawBitmap(thumb, this.srcRect, this.dstRect, this.paint);
		}
		canvas.restore();
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// when rotated, a change counts as from the user only once per touch
		if (this.angle == 180) {
			// Down, move and up events set touching to true; it is cleared here after the first
			// change it marks.
			fromUser = this.touching;
			if (fromUser)
				this.touching = false;
		}
		if (this.listener != null)
			this.listener.onProgressChanged2(this, progress, fromUser);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		if (this.listener != null)
			this.listener.onTrackingStarted(this);
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		if (this.listener != null)
			this.listener.onTrackingStopped(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The platform handler runs first; the progress set below then comes from this bar's own
		// mapping.
		super.onTouchEvent(event);

		if (!isEnabled())
			return false;

		// Only an angle of 180 makes the mapping mirrored.
		boolean inverted = false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.touching = true;
			setPressed(true);
			onStartTrackingTouch(this);
			updateProgressFromTouch(event.getX(), event.getY(),
					this.angle == 180 ? true : inverted);
			break;
		case MotionEvent.ACTION_MOVE:
			this.touching = true;
			updateProgressFromTouch(event.getX(), event.getY(),
					this.angle == 180 ? true : inverted);
			break;

		case MotionEvent.ACTION_UP:
			// Up sets touching while cancel clears it, so at 180 the next change after an up still
			// counts as from the user.
			this.touching = true;
			onStopTrackingTouch(this);
			setPressed(false);
			break;

		case MotionEvent.ACTION_CANCEL:
			this.touching = false;
			onStopTrackingTouch(this);
			setPressed(false);
			break;
		default:
			break;
		}
		// Every event is consumed while the bar is enabled, so the bar keeps the whole gesture.
		return true;
	}

	public void setAngle(int angle) {
		// 540 becomes 180; a negative angle keeps its sign, so -180 does not turn on mirrored
		// touch.
		this.angle = (angle % 360);
	}

	/**
	 * This overload takes a ThumbListener; it stores the relay target and leaves the bar itself as
	 * the platform listener.
	 */
	public void setOnSeekBarChangeListener(ThumbListener listener) {
		this.listener = listener;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public void setProgress2Resource(int resId) {
		BitmapHelper.recycleBitmap(this.progress2Bitmap);
		this.progress2Bitmap = BitmapFactory.decodeResource(
				this.context.getResources(), resId);
		// The decoded bitmap must carry a nine-patch chunk for the NinePatch built from it.
		this.progress2Patch = new NinePatch(this.progress2Bitmap,
				this.progress2Bitmap.getNinePatchChunk(), null);
	}

	public void setProgressResource(int resId) {
		BitmapHelper.recycleBitmap(this.progressBitmap);
		this.progressBitmap = BitmapFactory.decodeResource(
				this.context.getResources(), resId);
		this.progressPatch = new NinePatch(this.progressBitmap,
				this.progressBitmap.getNinePatchChunk(), null);
	}

	public void setThumb(int resId) {
		BitmapHelper.recycleBitmap(this.thumbBitmap);
		this.thumbBitmap = BitmapFactory.decodeResource(
				this.context.getResources(), resId);
		// With thumbOffset 0, matching padding to the thumb width puts the thumb centre over the
		// track ends at progress 0 and max.
		this.padding = this.thumbBitmap.getWidth();
	}

	public void setThumbOffset(int thumbOffset) {
		this.thumbOffset = thumbOffset;
	}

	public void setTouchThumb(int resId) {
		BitmapHelper.recycleBitmap(this.touchThumbBitmap);
		this.touchThumbBitmap = BitmapFactory.decodeResource(
				this.context.getResources(), resId);
	}

	private void updateProgressFromTouch(float touchX, float touchY,
			boolean inverted) {
		// Maps touch x into the track: w 300, padding 40, touch 150 gives thumbX 130 of 260, so
		// progress 50 with max 100; inverted, touch 100 gives 300 - 100 - 20 = 180, so progress 69
		// after truncation.
		float width = getWidth() - this.padding;
		float thumbX = (touchX - this.padding / 2);
		if (inverted)
			thumbX = getWidth() - touchX - this.padding / 2;
		// Touches beyond either end clamp to 0 or max.
		if (thumbX < 0)
			thumbX = 0;
		else if (thumbX > width)
			thumbX = width;
		int progress = (int) (thumbX * getMax() / width);
		// Progress is set only when it differs from the current value.
		if (progress != getProgress())
			setProgress(progress);
	}

	/**
	 * Receives the events relayed from the platform listener methods; onProgressChanged2 gets the
	 * adjusted fromUser flag.
	 */
	public static abstract interface ThumbListener {
		public abstract void onTrackingStarted(NinePatchSeekBar seekBar);

		public abstract void onProgressChanged2(NinePatchSeekBar seekBar,
				int progress, boolean fromUser);

		public abstract void onTrackingStopped(NinePatchSeekBar seekBar);
	}
}
