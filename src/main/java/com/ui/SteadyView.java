/*
 * Shows a coloured bar one third of the layout's width, centred, and slides the layout's content
 * sideways to show how large a reported acceleration is. notifySteadyView acts only while the bar
 * is visible: it turns the value into a red, yellow or green target offset and calls
 * startScrollView, which animates with the Scroller. computeScroll advances that animation on each
 * redraw and, when it ends, applies the target colour and calls startScrollView again. As a
 * result, a red or yellow target keeps swinging between its two mirrored offsets until a green
 * reading returns the content to 0.
 */
package com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import milero.activity.R;

public class SteadyView extends LinearLayout 
{
	
	/**
	 * True while a Scroller animation runs; startScrollView starts no other until computeScroll
	 * clears it.
	 */
	private boolean startScroll;
	private Scroller scroller;		
	private MyView view;
	private Context context;
	
	/**
	 * Offsets set in onMeasure: yellow is a quarter of the free width, red is twice that, the
	 * right variants are their negatives, and green is 0.
	 */
	private int yellowScrollLeftX, yellowScrollRightX,
				redScrollLeftX, redScrollRightX,
				greenScrollX, scrollDistanceX;
	
	/**
	 * notifySteadyView fills newScrollParam; scrollingParam is assigned that same object when a
	 * scroll starts, so later notify calls also change what the running scroll applies when it
	 * ends.
	 */
	private ScrollParam newScrollParam, scrollingParam;
	
	private class ScrollParam
	{
		private int scrollX, scrollOppositeX, color;
	}
		
	public SteadyView(Context context) 
	{
		super(context);
		startScroll = false;
		init(context);
	}

	public SteadyView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		startScroll = false;
		init(context);
	}

	private void init(Context context)
	{
		this.context = context;
		scroller = new Scroller(context);
		view = new MyView(context);
		// Hidden at first, so notifySteadyView does nothing until setInternalViewVisible(true).
		view.setVisibility(View.INVISIBLE);
		newScrollParam = new ScrollParam();
		scrollingParam = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int width = MeasureSpec.getSize(widthMeasureSpec) / 3;
		
		// The internal view takes exactly a third of the width.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		
		// Now the view will determine its size
		// based on the input widthMeasureSpec 
		// and heightMeasureSpec.
		view.measure(widthMeasureSpec, heightMeasureSpec);
		// For a 900-wide layout with a 300-wide bar, yellow is 150 and red 300; scrolling by 300
		// moves the bar, laid out at x 300, flush against an edge.
		yellowScrollLeftX = (getMeasuredWidth() - view.getMeasuredWidth()) / 4;
		yellowScrollRightX = 0 - yellowScrollLeftX;
		redScrollLeftX = 2 * yellowScrollLeftX;
		redScrollRightX = 0 - redScrollLeftX;
		greenScrollX = 0;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		
		// Layout the MyView
		int x = (getMeasuredWidth() - view.getMeasuredWidth()) / 2;
		view.layout(x, 0, x + view.getMeasuredWidth(), view.getMeasuredHeight());
		
		// Add the internal view only once
		if (getChildCount() < 1)
		{
			// The bar is added only when the layout has no children at all, so any other child
			// present keeps it out.
			addView(view);
		}
	}
	
	public void setInternalViewVisible(boolean visible)
	{
		// false gives GONE rather than INVISIBLE; either way notifySteadyView ignores input.
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public boolean notifySteadyView(float acceleration, boolean fromTheLeft)
	{
		boolean steady = false;
		if (view.getVisibility() == View.VISIBLE)
		{
			// Scaled by 100 before comparison: 0.9 and up is red, 0.35 and up is yellow, and
			// anything lower is green, the only case that returns true.
			acceleration *= 100;
			
			// fromTheLeft picks which sign of offset is the first target; the opposite one is kept
			// for the swing back.
			if(fromTheLeft)
			{
				if (acceleration >= 90)
				{
					newScrollParam.color = context.getResources().getColor(R.color.color_red);
					newScrollParam.scrollX = redScrollLeftX;
					newScrollParam.scrollOppositeX = redScrollRightX;
				}
			
				else if (acceleration >= 35)
				{
					newScrollParam.color = context.getResources().getColor(R.color.color_yellow);
					newScrollParam.scrollX = yellowScrollLeftX;
					newScrollParam.scrollOppositeX = yellowScrollRightX;	
				}
				else
				{
					steady = true;
					newScrollParam.color = context.getResources().getColor(R.color.color_green);
					newScrollParam.scrollX = greenScrollX;
					newScrollParam.scrollOppositeX = greenScrollX;
				}
			}
			else
			{	
				if (acceleration >= 90)
				{
					newScrollParam.color = context.getResources().getColor(R.color.color_red);
					newScrollParam.scrollX = redScrollRightX;
					newScrollParam.scrollOppositeX = redScrollLeftX;
				}
			
				else if (acceleration >= 35)
				{
					newScrollParam.color = context.getResources().getColor(R.color.color_yellow);
					newScrollParam.scrollX = yellowScrollRightX;
					newScrollParam.scrollOppositeX = yellowScrollLeftX;
				}
				else
				{
					steady = true;
					newScrollParam.color = context.getResources().getColor(R.color.color_green);
					newScrollParam.scrollX = greenScrollX;
					newScrollParam.scrollOppositeX = greenScrollX;
				}
			}
			
			startScrollView();
		}
		return steady;
	}
	
	private class MyView extends View
	{
		private PaintFlagsDrawFilter filter;
		private Paint paint;
		private int width, height;
		private Rect rect;
		
		public MyView(Context context)
		{
			super(context);
			init(context);
		}
		
		public MyView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			init(context);
		}
		
		private void init(Context context)
		{
			filter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
					| Paint.FILTER_BITMAP_FLAG);
			paint = new Paint();
			paint.setColor(context.getResources().getColor(R.color.color_green));
			paint.setAntiAlias(true);
			rect = new Rect();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			width = getMeasuredWidth();
			height = getMeasuredHeight();
			
			rect.set(0, 0, width, height);
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			canvas.setDrawFilter(filter);
			canvas.drawRect(rect, paint);
		}
		
		public void setColor(int color)
		{
			paint.setColor(color);
			invalidate();
		}
	}
	
	/**
	 * Starts a scroll towards scrollX, or towards scrollOppositeX when already at scrollX; for
	 * green both are 0, so a layout resting at 0 stays put.
	 */
	private boolean startScrollView()
	{
		boolean animationRunning = false;
		if(startScroll)
		{
			// A scroll animation is already in progress.
			// Let it finish first;
			animationRunning = true;
		}
		else
		{
			scrollingParam = newScrollParam;
			scrollDistanceX = scrollingParam.scrollX - getScrollX();
			if (scrollDistanceX == 0)
			{
				// Already at the target, try scrolling to the opposite side.
				scrollDistanceX = scrollingParam.scrollOppositeX - getScrollX();
				if (scrollDistanceX == 0)
				{
					// No move would have been needed, either direction.
					return animationRunning;
				}
			}
			// Leaving the green position shows the new colour at once; other colour changes wait
			// for computeScroll at the end of the scroll.
			if (getScrollX() == greenScrollX && scrollingParam.scrollX != greenScrollX)
			{
				if (view != null)
				{
					view.setColor(scrollingParam.color);
				}	
			}
			// The duration equals the distance in milliseconds, so a 150-pixel move takes 150 ms.
			scroller.startScroll(getScrollX(), 0, scrollDistanceX, 0,
					Math.abs(scrollDistanceX));
			invalidate(); // runs computeScroll()
			
			startScroll = true;
			animationRunning = true;
		}
		return animationRunning;
	}
	
	@Override
	public void computeScroll()
	{
		// Advances the scroller animation on each redraw.
		super.computeScroll();
		if (scroller.computeScrollOffset())
		{
			// scroll a little bit ... wait until the next computeScroll
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			invalidate();
		}
		else
		{
			// scroll is finished
			startScroll = false;
			if (view != null)
			{
				if (scrollingParam != null)
				{
					view.setColor(scrollingParam.color);
				}
			}
			// Restarts from the latest parameters; the layout now sits at scrollX, so a non-zero
			// target sends it on to scrollOppositeX, which gives the back-and-forth swing.
			startScrollView();
		}
	}
}
