/*
 * Draws a seek bar from three bitmaps (a background, a foreground fill and a thumb) at 0, 90, 180
 * or 270 degrees, and turns touches into progress. Call setAngle before warpContent or fillParent,
 * which call create to load the bitmaps once and size the layout params; release recycles them so
 * a later create can load them again. Each onDraw recomputes the view-space rects that setThumbPos
 * and inRect then read, so touch mapping uses the rects of the last draw. Dragging inside the
 * track sets progress directly, while holding a finger past either end steps it through handler
 * messages. Each progress change goes to the RotateSeekBar listener, if one is set, with the
 * class's own fromUser flag.
 */
package com.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.tools.WeakHandler;
import com.utils.BitmapHelper;

import milero.activity.R;

public class RotateSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener, Handler.Callback
{
	private Context context		= null;
	private Paint paint			= null;
	private Bitmap background	= null;
	private Bitmap foreground	= null;
	private Bitmap thumb		= null;
	/**
	 * back_rect, fore_rect and thumb_rect hold the bitmap sizes after create, and calcDrawRect
	 * overwrites them with view-space rects on each draw.
	 */
	private Rect back_rect		= null;
	private Rect fore_rect		= null;
	private Rect thumb_rect		= null;
	/**
	 * Scratch rects reused on each onDraw for the source and destination of every bitmap.
	 */
	private Rect src_rect		= null;
	private Rect dst_rect		= null;
	/**
	 * Compared against 0, 90, 180 and 270: 90 and 270 give a vertical track, and 180 and 270 a
	 * mirrored one.
	 */
	private int angle			= 0;
	/**
	 * Result of inRect for the latest touch: -1 or 1 when it lies past an end of the track, 0
	 * inside; handleMessage steps progress by twice this value.
	 */
	private int touchPos		= 0;
	/**
	 * 1 while a drag that began inside the track is in progress, so later events keep taking the
	 * drag path even after they leave the track.
	 */
	private int touchEvent		= 0;
	private boolean isCreated	= false;
	/**
	 * Set on touch and consumed by the next onProgressChanged, which reports it instead of the
	 * platform's own fromUser argument.
	 */
	private boolean fromUser	= false;
	private Handler handler		= null;
	private RotateSeekBar.OnSeekBarChangeListener listener = null;
	
	public RotateSeekBar(Context context)
	{
		super(context);
		this.context = context;
		this.paint = new Paint();
		this.back_rect = new Rect();
		this.fore_rect = new Rect();
		this.thumb_rect = new Rect();
		this.src_rect = new Rect();
		this.dst_rect = new Rect();
		this.paint.setAntiAlias(true);
		// This resolves to SeekBar's overload, because this class implements only the platform
		// listener, so platform callbacks arrive here and are forwarded to the listener stored by
		// the overload below.
		this.setOnSeekBarChangeListener(this);
		
		this.handler = new WeakHandler(this);
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case 0:
			// Auto-step tick: moves progress by -2 or +2 (touchPos times two), clamps it to
			// 0..max, and re-posts itself every 33 ms, about 30 ticks a second, until onTouchEvent
			// removes message 0.
			int value = this.touchPos * 2 + this.getProgress();
			if(value > this.getMax())
			{
				value = this.getMax();
			}
			
			if(value < 0)
			{
				value = 0;
			}
			
			this.setProgress(value);
			this.handler.sendEmptyMessageDelayed(0, 33);
			break;
		}
		return true;
	}
	
	protected void create(int angle)
	{
		// Runs only once until release clears isCreated, so the bitmaps keep the orientation of
		// the angle given here even if setAngle changes later.
		if(!isCreated)
		{
			release();
			
			thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.zoom_thumb);
			background = BitmapFactory.decodeResource(context.getResources(), R.drawable.zoom_bg);
			foreground = BitmapFactory.decodeResource(context.getResources(), R.drawable.zoom_fg);
			// For vertical angles each bitmap is passed through BitmapHelper.createBitmapRS with
			// 90; the source is recycled only when a different bitmap came back, since recycling
			// the same object would leave the kept bitmap unusable.
			if(angle == 270 || angle == 90)
			{
				Bitmap temp = thumb;
				thumb = BitmapHelper.createBitmapRS(temp, 90, 0);
				if(temp != thumb)
				{
					temp.recycle();
				}
				
				temp = foreground;
				foreground = BitmapHelper.createBitmapRS(temp, 90, 0);
				if(temp != foreground)
				{
					temp.recycle();
				}
				
				temp = background;
				background = BitmapHelper.createBitmapRS(temp, 90, 0);
				if(temp != background)
				{
					temp.recycle();
				}
			}
			
			if(background != null)
			{
				back_rect.set(0, 0, background.getWidth(), background.getHeight());
			}
			
			if(foreground != null)
			{
				fore_rect.set(0, 0, foreground.getWidth(), foreground.getHeight());
			}
			
			if(thumb != null)
			{
				thumb_rect.set(0, 0, thumb.getWidth(), thumb.getHeight());
			}
			isCreated = true;
		}
	}
	
	public void release()
	{
		BitmapHelper.recycle(thumb);
		BitmapHelper.recycle(background);
		BitmapHelper.recycle(foreground);
		isCreated = false;
	}
	
	public void setOnSeekBarChangeListener(RotateSeekBar.OnSeekBarChangeListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * (angle + 360) % 360 maps -90 to 270 and 450 to 90; it has no effect on bitmaps already
	 * loaded by create.
	 */
	public void setAngle(int angle)
	{
		this.angle = (angle + 360) % 360;
	}
	
	/**
	 * Calls create, then sizes the layout params from the bitmaps: along the track to the
	 * background length, across it to the larger of thumb and background; with no layout params
	 * set, the layout is left alone.
	 */
	public void warpContent()
	{
		this.create(angle);
		ViewGroup.LayoutParams params = this.getLayoutParams();
		if(params != null)
		{
			if(angle == 0 || angle == 180)
			{
				params.height = Math.max(thumb.getHeight(), background.getHeight());
				params.width = background.getWidth();
			}
			else
			{
				params.height = background.getHeight();
				params.width = Math.max(thumb.getWidth(), background.getWidth());
			}
			this.setLayoutParams(params);
		}
	}

	/**
	 * Like warpContent, except that the track axis fills the parent.
	 */
	public void fillParent()
	{
		this.create(angle);
		ViewGroup.LayoutParams params = this.getLayoutParams();
		if(params != null)
		{
			if(angle == 0 || angle == 180)
			{
				params.height = Math.max(thumb.getHeight(), background.getHeight());
				params.width = ViewGroup.LayoutParams.FILL_PARENT;
			}
			else
			{
				params.height = ViewGroup.LayoutParams.FILL_PARENT;
				params.width = Math.max(thumb.getWidth(), background.getWidth());
			}
			this.setLayoutParams(params);
		}
	}
	
	/**
	 * Maps a touch coordinate to progress: the coordinate is taken relative to the foreground
	 * start, half a thumb is removed so the thumb centre follows the finger, and the result is
	 * clamped to 0..range and scaled to 0..max. For example, back 300, fore 260, thumb 40, max 100
	 * and x 150 give limit 20, range 220, offset 130, pos 110 and progress 50.
	 */
	private void setThumbPos(float x, float y)
	{
		int value = 0;
		int max = this.getMax();
		if(angle == 180 || angle == 0)
		{
			float limit = (back_rect.width() - fore_rect.width()) / 2;
			float range = fore_rect.width() - thumb_rect.width();
			float offset = x - limit;
			float pos = offset - (thumb_rect.width() / 2);
			// The canvas is turned half a turn for this angle while touch coordinates are not, so
			// the position is mirrored within the foreground.
			if(angle == 180)
			{
				pos = fore_rect.width() - offset - thumb_rect.width() / 2;
			}
			
			if(pos < 0)
			{
				pos = 0;
			}
			else if(pos > range)
			{
				pos = range;
			}
			// setProgress is called only on a real change, so repeated moves held at a clamped end
			// do not call it again.
			value = (int)(max * pos / range);
			if(value != this.getProgress())
			{
				this.setProgress(value);
			}
		}
		else
		{
			float limit = (back_rect.height() - fore_rect.height()) / 2;
			float range = fore_rect.height() - thumb_rect.height();
			float offset = y - limit;
			float pos = offset - (thumb_rect.height() / 2);
			if(angle == 270)
			{
				pos = fore_rect.height() - offset - thumb_rect.height() / 2;
			}
			
			if(pos < 0)
			{
				pos = 0;
			}
			else if(pos > range)
			{
				pos = range;
			}
			
			value = (int)(max * pos / range);
			if(value != this.getProgress())
			{
				this.setProgress(value);
			}
		}
	}
	
	/**
	 * Fits the background to the view along the track axis, then scales foreground and thumb by
	 * the same ratio, rounding up with +0.99, each centred. For a 600x100 view at angle 0 with a
	 * 300x50 background, the ratio is 2 and the background fills 600x100; a 260x20 foreground
	 * becomes 520x40 starting at x 40.
	 */
	private void calcDrawRect()
	{
		int width = this.getWidth();
		int height = this.getHeight();
		// Before the first layout the size is zero and the rects keep their previous values.
		if(width > 0 && height > 0)
		{
			int w = 0;
			int h = 0;
			float ratio = 0.0f;
			back_rect.set(0, 0, width, height);
			fore_rect.set(0, 0, width, height);
			if(angle == 90 || angle == 270)
			{
				ratio = (float)height / (float)background.getHeight();
				w = background.getWidth() * height / background.getHeight();
				h = height;
			}
			else
			{
				ratio = (float)width / (float)background.getWidth();
				w = width;
				h = background.getHeight() * width / background.getWidth();
			}
			back_rect.left = (width - w) / 2;
			back_rect.right = (width + w) / 2;
			back_rect.top = (height - h) / 2;
			back_rect.bottom = (height + h) / 2;
			
			w = (int)(foreground.getWidth() * ratio + 0.99);
			h = (int)(foreground.getHeight() * ratio + 0.99);
			fore_rect.left = (width - w) / 2;
			fore_rect.right = (width + w) / 2;
			fore_rect.top = (height - h) / 2;
			fore_rect.bottom = (height + h) / 2;
			
			w = (int)(thumb.getWidth() * ratio + 0.99);
			h = (int)(thumb.getHeight() * ratio + 0.99);
			thumb_rect.left = (width - w) / 2;
			thumb_rect.right = (width + w) / 2;
			thumb_rect.top = (height - h) / 2;
			thumb_rect.bottom = (height + h) / 2;
		}
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		// Nothing is drawn until create has run.
		if(isCreated)
		{
			canvas.save();
			this.calcDrawRect();
			// Angles 180 and 270 draw the same picture as 0 and 90, turned half a turn about the
			// centre.
			if(angle == 180 || angle == 270)
			{
				canvas.rotate(180.0f, this.getWidth() / 2, this.getHeight() / 2);
			}

			int progress = this.getProgress();
			int max = this.getMax();
			if(background != null && !background.isRecycled())
			{
				int w = background.getWidth();
				int h = background.getHeight();
				src_rect.set(0, 0, w, h);
				dst_rect.set(back_rect);
				canvas.drawBitmap(background, src_rect, dst_rect, paint);
			}
			
			if(foreground != null && !foreground.isRecycled())
			{
				src_rect.set(0, 0, foreground.getWidth(), foreground.getHeight());
				dst_rect.set(fore_rect);
				// The foreground is cut off at the thumb centre: srcX and dstX are the thumb's
				// left edge for the current progress in bitmap and view space, plus half a thumb.
				// getMax is an integer divisor here and in the thumb step below, so it must be
				// above zero.
				if(angle == 0 || angle == 180)
				{
					int srcX = (foreground.getWidth() - thumb.getWidth()) * progress / max;
					int dstX = (fore_rect.width() - thumb_rect.width()) * progress / max;
					src_rect.right = srcX + thumb.getWidth() / 2;
					dst_rect.right = dst_rect.left + dstX + thumb_rect.width() / 2;
				}
				else
				{
					int srcY = (foreground.getHeight() - thumb.getHeight()) * progress / max;
					int dstY = (fore_rect.height() - thumb_rect.height()) * progress / max;
					src_rect.bottom = srcY + thumb.getHeight() / 2;
					dst_rect.bottom = dst_rect.top + dstY + thumb_rect.height() / 2;
				}
				canvas.drawBitmap(foreground, src_rect, dst_rect, paint);
			}
			
			if(thumb != null && !thumb.isRecycled())
			{
				src_rect.set(0, 0, thumb.getWidth(), thumb.getHeight());
				dst_rect.set(thumb_rect);
				if(angle == 0 || angle == 180)
				{
					// Along the track axis the background fills the view from 0, so half the width
					// difference is the foreground's start; the thumb then travels over the
					// foreground width minus the thumb width.
					int x = (back_rect.width() - fore_rect.width()) / 2 + (fore_rect.width() - thumb_rect.width()) * progress / max;
					dst_rect.left = x;
					dst_rect.right = x + thumb_rect.width();
				}
				else
				{
					int y = (back_rect.height() - fore_rect.height()) / 2 + (fore_rect.height() - thumb_rect.height()) * progress / max;
					dst_rect.top = y;
					dst_rect.bottom = y + thumb_rect.height();
				}
				canvas.drawBitmap(thumb, src_rect, dst_rect, paint);
			}
			canvas.restore();
		}
	}
	
	/**
	 * Returns -1 or 1 when the coordinate along the track lies before the foreground start plus
	 * half a thumb, or after its end minus half a thumb, else 0. The sign is flipped for the
	 * mirrored angles, so -1 always means the low-progress end.
	 */
	private int inRect(MotionEvent event)
	{
		int ret = 0;
		float x = 0;
		float left = 0;
		float right = 0;
		if(angle == 0 || angle == 180)
		{
			float limit = thumb_rect.width() / 2;
			x = event.getX();
			left = fore_rect.left + limit;
			right = fore_rect.right - limit;
		}
		else
		{
			float limit = thumb_rect.height() / 2;
			x = event.getY();
			left = fore_rect.top + limit;
			right = fore_rect.bottom - limit;
		}
		if(x < left)
		{
			ret = -1;
		}
		else if(x > right)
		{
			ret = 1;
		}
		if(angle == 180 || angle == 270)
		{
			ret = -ret;
		}
		return ret;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handle = false;
		if(this.isEnabled())
		{
			this.touchPos = this.inRect(event);
			// Touches inside the track, and every event of a drag that began there, take normal
			// tracking; pressing beyond an end starts the repeating step instead.
			if(this.touchPos == 0 || touchEvent == 1)
			{
				handler.removeMessages(0);
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					fromUser = true;
					this.setPressed(true);
					this.onStartTrackingTouch(this);
					touchEvent = 1;
					break;
				case MotionEvent.ACTION_UP:
					fromUser = false;
					this.onStopTrackingTouch(this);
					this.setPressed(false);
					touchEvent = 0;
					break;
				case MotionEvent.ACTION_MOVE:
					fromUser = true;
					setThumbPos(event.getX(), event.getY());
					touchEvent = 1;
					break;
				case MotionEvent.ACTION_CANCEL:
					touchEvent = 0;
					fromUser = false;
					this.onStopTrackingTouch(this);
					this.setPressed(false);
					break;
				}
			}
			else
			{
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					fromUser = true;
					// Starts the handleMessage loop; move events in this branch only update
					// touchPos, so stepping keeps running while the finger stays past the end.
					handler.sendEmptyMessage(0);
					break;
				case MotionEvent.ACTION_UP:
					fromUser = true;
					handler.removeMessages(0);
					break;
				case MotionEvent.ACTION_CANCEL:
					fromUser = false;
					handler.removeMessages(0);
					break;
				}
			}
			// Returning true for each event while enabled keeps the whole gesture coming to this
			// view.
			handle = true;
		}
		return handle;
	}
	
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser)
    {
		// The flag is read and cleared, so only the first progress change after a touch reports
		// true; the platform's fromuser argument is ignored.
		boolean user = fromUser;
		if(fromUser)
		{
			fromUser = false;
		}
    	if(listener != null)
    	{
    		listener.onProgressChanged(this, progress, user);
    	}
    }

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
    	if(listener != null)
    	{
    		listener.onStartTrackingTouch(this);
    	}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
    	if(listener != null)
    	{
    		listener.onStopTrackingTouch(this);
    	}
	}
	
	/**
	 * Mirrors the platform listener with RotateSeekBar as the source; set through the overload of
	 * setOnSeekBarChangeListener that takes this type.
	 */
	public interface OnSeekBarChangeListener
	{
		void onProgressChanged(RotateSeekBar seekBar, int progress, boolean fromUser);
		void onStartTrackingTouch(RotateSeekBar seekBar);
		void onStopTrackingTouch(RotateSeekBar seekBar);
	}
}
