/*
 * Shows one progress value as two SeekBars of equal width side by side, with the right one drawn
 * rotated 180 degrees so that both fill from the outer edges toward the center. Attributes from
 * the comboseekbar styleable are read once in init and then applied through the public setters.
 * Each setter gives both bars the same value, which keeps them in step. Touch input reaches a bar
 * only while seekable is on.
 */
package com.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import milero.activity.R;

public class ComboProgressbar extends LinearLayout {
	private final static int DEFAULT_MAX = 100;
	private SeekableSeekBar mSeekbarLeft, mSeekbarRight;
	private Drawable background;
	private Drawable progressDrawable;
	private Drawable drawableRight;
	private int max = DEFAULT_MAX;
	private Drawable thumb;
	private int thumbOffset;
	/**
	 * Holds only the value read from the attribute; the live flag is kept by each SeekableSeekBar.
	 */
	private boolean isSeekable;
	
	public ComboProgressbar(Context context) {
		this(context,null);
	}

	public ComboProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		setOrientation(LinearLayout.HORIZONTAL);
		mSeekbarLeft = new SeekableSeekBar(context);
		mSeekbarRight = new SeekableSeekBar(context);
		drawableRight = context.getResources().getDrawable(R.drawable.combo_progress_drawable);
		final TypedArray a = context.obtainStyledAttributes(attrs, 
				R.styleable.comboseekbar, defStyle, 0);
		int ca = a.getIndexCount();
		for (int i = 0; i < ca; i++) {
			int attr = a.getIndex(i);
			switch(attr){
			case R.styleable.comboseekbar_background:
				background = a.getDrawable(attr);
				break;
			case R.styleable.comboseekbar_progressDrawable:
				progressDrawable = a.getDrawable(attr);
				break;
			case R.styleable.comboseekbar_thumb:
				thumb = a.getDrawable(attr);
				break;
			case R.styleable.comboseekbar_max:
				max = a.getInteger(attr, DEFAULT_MAX);
				break;
			case R.styleable.comboseekbar_thumbOffset:
				// The default is the thumb offset a fresh SeekBar already has, read from the left
				// bar.
				thumbOffset = a.getInt(attr, mSeekbarLeft.getThumbOffset());
				break;
			case R.styleable.comboseekbar_seekable:
				isSeekable = a.getBoolean(attr, false);
				break;
			}
		}
		a.recycle();
		// Zero padding removes the SeekBar's default padding, so the two halves meet with no gap
		// at the center.
		setSeekbarPadding(0,0,0,0);
		setMax(max);
		setThumb(thumb);
		setThumbOffset(thumbOffset);
		setSeekable(isSeekable);
		setProgressDrawable(progressDrawable);
		// Width 0 with weight 1 gives each bar exactly half of the row.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT,
				1);
		addView(mSeekbarLeft, p);
		addView(mSeekbarRight, p);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Set on every draw pass before the children draw, so the right bar is mirrored from its
		// first frame on.
		mSeekbarRight.setRotate(true);
		super.dispatchDraw(canvas);
	}
	
	private class SeekableSeekBar extends SeekBar{
		private boolean isSeekable;
		public SeekableSeekBar(Context context) {
			super(context);
		}

		public SeekableSeekBar(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public SeekableSeekBar(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
		
		public void setSeekable(boolean seekable){
			isSeekable = seekable;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// When not seekable, every touch is consumed and dropped, so the user cannot drag the
			// thumb.
			return isSeekable ? super.onTouchEvent(event) : true;
		}
		
		private boolean isRotate;
		public void setRotate(boolean isRotate){
			this.isRotate = isRotate;
		};
		
		@Override
		synchronized protected void onDraw(Canvas canvas) {
			if(isRotate){
				// Rotating 180 degrees about the view's center flips the bar both ways, so its
				// progress grows leftward from its right edge.
				canvas.rotate(180, getMeasuredWidth()/2, getMeasuredHeight()/2);
			}
			super.onDraw(canvas);
		}
	}
	
	public void setMax(int max){
		this.max = max;
		mSeekbarLeft.setMax(max);
		mSeekbarRight.setMax(max);
	}
	
	public void setProgress(int progress){
		// Only values above max are clamped. With max 100, setProgress(150) sets both bars to 100.
		if(progress > max){
			progress = max;
		}
		mSeekbarLeft.setProgress(progress);
		mSeekbarRight.setProgress(progress);
	}
	
	public void setThumb(Drawable thumb){
		mSeekbarLeft.setThumb(thumb);
		mSeekbarRight.setThumb(thumb);
	}
	
	public void setThumbOffset(int thumbOffset){
		mSeekbarLeft.setThumbOffset(thumbOffset);
		mSeekbarRight.setThumbOffset(thumbOffset);
	}
	
	public void setProgressDrawable(Drawable progress){
		mSeekbarLeft.setProgressDrawable(progress);
		// The right bar gets its own Drawable made from the constant state. A Drawable instance
		// keeps its bounds and level, so sharing one would let each bar overwrite the other's.
		mSeekbarRight.setProgressDrawable(progress == null ? null : progress.getConstantState().newDrawable());
	}
	
	public void setSeekbarPadding(int left, int top, int right, int bottom){
		mSeekbarLeft.setPadding(left, top, right, bottom);
		mSeekbarRight.setPadding(left, top, right, bottom);
	}
	
	public void setSeekable(boolean seekable){
		mSeekbarLeft.setSeekable(seekable);
		mSeekbarRight.setSeekable(seekable);
	}
}
