/*
 * A SeekBar that paints itself from bitmaps: a track (progress2 resource), a fill whose width
 * follows progress, and a thumb that is swapped for a pressed image while touched. Touches are
 * mapped from x to progress by setThumbPos, mirrored when angle is 180, and drawing is rotated by
 * angle about the view centre. The view registers itself as the platform listener and relays each
 * event to its own OnSeekBarChangeListener, passing the PuzzleSeekBar type. setThumb and
 * setProgress2Resource must be called before warpContent or fillParent, which read both bitmaps;
 * release recycles them.
 */
package milero.activity.collage;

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

import com.utils.BitmapHelper;

public class PuzzleSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
	/**
	 * A callback that notifies clients when the progress level has been updated.
	 */
	public interface OnSeekBarChangeListener
	{
		/**
		 * Notification that the progress level has changed.
		 *
		 * @param seekBar The SeekBar whose progress has changed
		 * @param progress The current progress level, in the range 0..max.
		 * @param fromUser True if the progress change was initiated by the user.
		 */
		public void onProgressChanged(PuzzleSeekBar seekBar, int progress, boolean fromUser);

		/**
		 * Notification that the user has started a touch gesture.
		 * @param seekBar The SeekBar in which the touch gesture began
		 */
		public void onStartTrackingTouch(PuzzleSeekBar seekBar);

		/**
		 * Notification that the user has finished a touch gesture.
		 * @param seekBar The SeekBar in which the touch gesture began
		 */
		public void onStopTrackingTouch(PuzzleSeekBar seekBar);
	}

	private Context context = null;
	private Paint paint = null;

	private Bitmap proBitmap=null;
	private Bitmap proBitmap2=null;

	private NinePatch ninePatch=null;
	private NinePatch ninePatch2=null;

	private Bitmap thumb_normal=null;
	private Bitmap thumb_touch=null;

	/**
	 * Horizontal space kept for the thumb: the track spans w - padding, starting padding/2 from
	 * the left.
	 */
	private int padding=0;
	private int angle=0;

	/**
	 * Set by the touch handler and read, then cleared, by onProgressChanged when angle is 180.
	 */
	private boolean fromUser=false;

	private OnSeekBarChangeListener listener = null;

	private Rect src=new Rect();
	private Rect dst=new Rect();

	private int thumbOffset;
	/**
	 * Widest width drawn so far; onDraw skips drawing whenever the view is narrower.
	 */
	private int final_width;


	public PuzzleSeekBar(Context context)
	{
		super(context);
		this.context = context;

		paint = new Paint();
		paint.setAntiAlias(true);

		// Resolves to the SeekBar overload because this class implements only
		// SeekBar.OnSeekBarChangeListener, not the nested interface taken by the overload below.
		this.setOnSeekBarChangeListener(this);
	}

	public void release()
	{
		if ( null != thumb_normal )
		{
			thumb_normal.recycle();
			thumb_normal = null;
		}

		if ( null != thumb_touch)
		{
			thumb_touch.recycle();
			thumb_touch = null;
		}

		if ( null != proBitmap)
		{
			proBitmap.recycle();
			proBitmap = null;
		}

		if(null != proBitmap2)
		{
			proBitmap2.recycle();
			proBitmap2 = null;
		}
	}



	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l)
	{
		this.listener = l;
	}

	public void setAngle(int n)
	{
		// Java's % keeps the sign, so 450 becomes 90 and -90 stays -90; only exactly 180 mirrors
		// the touch mapping.
		this.angle = n % 360;
	}

	public void setThumb(int resid)
	{
		BitmapHelper.recycle(thumb_normal);
		thumb_normal = BitmapFactory.decodeResource(context.getResources(), resid);
		// Resets padding to the thumb width, so setPadding must come after setThumb to keep a
		// custom value.
		padding = thumb_normal.getWidth();
	}

	public void setPadding(int p)
	{
		padding = p;
	}

	public void setTouchThumb(int resid)
	{
		BitmapHelper.recycle(thumb_touch);
		thumb_touch = BitmapFactory.decodeResource(context.getResources(), resid);
	}

	public void setProgressResource(int resid)
	{
		BitmapHelper.recycle(proBitmap);
		proBitmap = BitmapFactory.decodeResource(context.getResources(), resid);
		ninePatch = new NinePatch(proBitmap, proBitmap.getNinePatchChunk(), null);
	}

	public void setProgress2Resource(int resid)
	{
		BitmapHelper.recycle(proBitmap2);
		proBitmap2 = BitmapFactory.decodeResource(context.getResources(), resid);
		ninePatch2 = new NinePatch(proBitmap2, proBitmap2.getNinePatchChunk(), null);
	}

	public void warpContent()
	{
		ViewGroup.LayoutParams params = this.getLayoutParams();
		if ( params == null )
			return;
		int height = thumb_normal.getHeight();
		int thumb_h = proBitmap != null ? Math.max(proBitmap.getHeight(), proBitmap2.getHeight()) : proBitmap2.getHeight();
		height = Math.max(height, thumb_h);
		params.height = height;
		// One thumb width is added to the track width so the thumb fits at either end.
		params.width = proBitmap2.getWidth() + thumb_normal.getWidth();
		this.setLayoutParams(params);
	}

	public void fillParent()
	{
		ViewGroup.LayoutParams params = this.getLayoutParams();
		if ( params == null )
			return;
		int height = thumb_normal.getHeight();
		int thumb_h = proBitmap != null ? Math.max(proBitmap.getHeight(), proBitmap2.getHeight()) : proBitmap2.getHeight();
		height = Math.max(height, thumb_h);
		params.height = height;
		params.width = android.view.ViewGroup.LayoutParams.FILL_PARENT;
		this.setLayoutParams(params);
	}

	/**
	 * Example: width 300, padding 20, max 100, x 160: usable width 280, posX 150, progress
	 * 100*150/280 = 53; reversed, posX = 300-160-10 = 130, giving 46.
	 */
	private void setThumbPos(float xVal, float yVal, boolean reverse)
	{
		float width = this.getWidth();

		float thumbHalfWidth=padding/2;

		width=width-padding;
		float posX=xVal-thumbHalfWidth;

		if ( reverse )
			posX = this.getWidth() - xVal - thumbHalfWidth;

		if ( posX < 0 )
		{
			posX=0;
		}
		else
			if ( posX > width )
			{
				posX = width;
			}

		int value=(int)(getMax()*posX/width);
		// Setting progress only when it changes avoids redundant progress callbacks.
		if (value != getProgress())
		{
			this.setProgress(value);
		}
	}

	@Override
	public void setThumbOffset(int thumbOffset)
	{
		this.thumbOffset = thumbOffset;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		canvas.save();

		int w = getWidth();
		int h = getHeight();
		if ( w < final_width)
			return;
		final_width = w;

		// At 180 degrees the bar is drawn mirrored, matching the reversed touch mapping.
		canvas.rotate(angle, w/2, h/2);
		if ( proBitmap2 != null && !proBitmap2.isRecycled() )
		{
			int pw = proBitmap2.getWidth();
			int ph = proBitmap2.getHeight();

			if ( pw!=w-padding )
				pw=w-padding;

			src.top=0;
			src.left=0;
			src.bottom=ph;
			src.right=pw;

			// Track is centred vertically and inset by padding/2 on each side.
			dst.top=(h-ph)/2;
			dst.left=padding/2;
			dst.bottom=(h+ph)/2;
			dst.right=w-padding/2;

			canvas.drawBitmap(proBitmap2, src, dst, paint);
			ninePatch2.draw(canvas, dst);
		}

		if ( proBitmap!=null && !proBitmap.isRecycled() )
		{
			int pw = proBitmap.getWidth();
			int ph = proBitmap.getHeight();

			if ( pw!=w-padding )
				pw=w-padding;

			src.top=0;
			src.left=0;
			src.bottom=ph;
			// Source width scales with progress, e.g. progress 25 of 100 over pw 280 gives 70.
			src.right=getProgress()*pw/getMax();

			// dst still holds the track rectangle from the block above; the fill is centred
			// vertically inside it.
			dst.top += (proBitmap2.getHeight() - ph)/2;
			dst.left = padding / 2 + 2;
			dst.bottom -= (proBitmap2.getHeight() - ph)/2;
			// Example: w 300, padding 20, progress 50 of 100 gives 10 + 140 - 2 = 148, a 2-pixel
			// inset at each end.
			dst.right =  padding / 2 + (w - padding) * getProgress() / getMax() - 2;

			canvas.drawBitmap(proBitmap, src, dst, paint);
			if ( dst.right > proBitmap.getWidth() )
				ninePatch.draw(canvas, dst);
		}

		Bitmap thumb = thumb_normal;
		if ( this.isPressed() && thumb_touch!=null )
			thumb = thumb_touch;

		if ( thumb != null && !thumb.isRecycled() )
		{
			int tw = thumb.getWidth();
			int th = thumb.getHeight();

			// The centre moves from tw/2 to w - tw/2 over the range; tw 20, w 300, progress 50 of
			// 100 gives 10 + 140 = 150.
			int posX=tw/2+(w-tw)*getProgress()/getMax();

			if ( posX < tw/2+thumbOffset )
			{
				posX=tw/2+thumbOffset;
			}
			else
				if ( posX>w-tw-thumbOffset )
				{
					posX=w-tw/2-thumbOffset;
				}

			src.top = 0;
			src.left = 0;
			src.bottom = th;
			src.right = tw;

			dst.top = (h - th) / 2;
			dst.left = posX - tw / 2;
			dst.bottom = (h + th) / 2;
			dst.right = posX + tw / 2;

			canvas.drawBitmap(thumb, src, dst, paint);
		}

		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The base class handles the event first; setThumbPos then sets progress again from x
		// using this view's padding.
		super.onTouchEvent(event);

		if(isEnabled())
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				{
					fromUser = true;
					this.setPressed(true);
					onStartTrackingTouch(this);
					float x = event.getX();
					float y = event.getY();
					boolean reverse = (angle == 180) ? true : false;
					setThumbPos(x, y, reverse);
					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
					fromUser = true;
					float x = event.getX();
					float y = event.getY();
					boolean reverse = (angle == 180) ? true : false;
					setThumbPos(x, y, reverse);
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					fromUser = true;
					onStopTrackingTouch(this);
					this.setPressed(false);
					break;
				}

				case MotionEvent.ACTION_CANCEL:
				{
					// A cancelled gesture marks the next change as not from the user.
					fromUser = false;
					onStopTrackingTouch(this);
					this.setPressed(false);
					break;
				}
			};

			// A disabled bar returns false, so the touch goes to the parent.
			return true;
		}
		else
			return false;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// At 180 degrees the flag comes from the touch handler and is cleared after one report, so
		// only the first change after each touch event reports true.
		boolean reportedFromUser = fromUser;
		if ( angle==180 )
		{
			reportedFromUser = this.fromUser;
			if ( this.fromUser )
				this.fromUser = false;
		}

		if ( listener != null )
			listener.onProgressChanged(this, progress, reportedFromUser);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		if ( listener != null )
			listener.onStartTrackingTouch(this);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		if ( listener != null )
			listener.onStopTrackingTouch(this);
	}
}
