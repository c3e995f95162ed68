/*
 * A TextView that paints all of its own layers instead of TextView's normal drawing. Content and
 * selected bitmaps fill the padded area, frame and select bitmaps overlay it, and a badge bitmap
 * sits near the top right. The text is drawn last. Every layer except the badge turns by
 * imageAngle, and the content and selected layers also add contentAngle. Bitmap setters redraw
 * only when the reference changes, and recycled bitmaps are skipped when drawing. Gravity and text
 * color are stored in fields and drive the custom text placement.
 */
package com.quavovel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class EffectView extends TextView
{
	
	/**
	 * Kept in [0, 360) by setImageAngle; applied to the text and to every layer except the badge.
	 */
	protected int imageAngle;
	/**
	 * Added to imageAngle only for the content and selected layers; its setter does not normalize
	 * it, but drawRotatedBitmap does.
	 */
	protected int contentAngle;
	protected int textColor;
	protected int effectId;
	protected int gravity;
	
	protected Bitmap contentBitmap;
	protected Bitmap frameBitmap;
	protected Bitmap selectBitmap;
	protected Bitmap selectedBitmap;
	protected Bitmap newBitmap;
	
	protected PaintFlagsDrawFilter drawFilter;
	
	protected Matrix matrix;
	protected Rect bounds;
	
	
	public EffectView(Context context)
	{
		super(context);
		init();
	}
	
	
	public EffectView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public EffectView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	
	
	
	private void init()
	{
		// Turns on anti-aliasing and bitmap filtering for everything drawn on the canvas, so
		// scaled bitmaps are smoothed.
		drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		matrix = new Matrix();
		bounds = new Rect();
		contentAngle = 0;
		imageAngle = 0;
	}
	
	
	
	
	/**
	 * Drops three of the bitmaps without requesting a redraw; selectedBitmap and newBitmap stay
	 * set.
	 */
	public void clearBitmaps()
	{
		contentBitmap = null;
		frameBitmap = null;
		selectBitmap = null;
	}
	
	
	

	@Override
	public void onDraw(Canvas canvas)
	{
		int width = getWidth();
		int height = getHeight();
		Paint paint = getPaint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		canvas.setDrawFilter(drawFilter);
		
		// Background content area.
		if ( contentBitmap != null && !contentBitmap.isRecycled() )
		{
			bounds.set( getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), width - getPaddingBottom() );
			// The angles add up; e.g. image 90 plus content 270 gives 360, which drawRotatedBitmap
			// reduces to 0.
			drawRotatedBitmap(canvas, contentBitmap, paint, bounds, imageAngle + contentAngle);
		}
		
		// Selected area.
		if ( selectedBitmap != null && !selectedBitmap.isRecycled() )
		{
			bounds.set( getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), width - getPaddingBottom() );
			drawRotatedBitmap(canvas, selectedBitmap, paint, bounds, imageAngle + contentAngle);
		}
		
		// Frame.
		if ( frameBitmap != null && !frameBitmap.isRecycled() )
		{
			bounds.set(0, 0, width, height);
			drawRotatedBitmap(canvas, frameBitmap, paint, bounds, imageAngle);
		}
		
		// Select.
		if ( selectBitmap != null && !selectBitmap.isRecycled() )
		{
			bounds.set(0, 0, width, width);
			drawRotatedBitmap(canvas, selectBitmap, paint, bounds, imageAngle);
		}
		
		// New.
		if ( newBitmap != null && !newBitmap.isRecycled() )
		{
			// Drawn unrotated and unscaled, with its right edge inset from the view's right side
			// by the left padding.
			canvas.drawBitmap(newBitmap, width - getPaddingLeft() - newBitmap.getWidth(), getPaddingTop(), paint);

		}
		
		// Text.
		if ( getText() != null )
		{
			paint.setColor(textColor);
			drawRotatedText(canvas, getText().toString(), paint, gravity, imageAngle);
		}
		
	}
	
	
	
	
	/**
	 * Draw rotated bitmap according to given params.
	 * @param canvas
	 * @param bitmap
	 * @param paint
	 * @param rect
	 * @param rotatedDegrees
	 */
	protected void drawRotatedBitmap(Canvas canvas, Bitmap bitmap, Paint paint, Rect rect, int rotatedDegrees)
	{
		float centerX = rect.exactCenterX();
		float centerY = rect.exactCenterY();
		float canvasWidth = rect.width();
		float canvasHeight = rect.height();
		float bitmapWidth = bitmap.getWidth();
		float bitmapHeight = bitmap.getHeight();
		// The bitmap is first placed centered in rect; it is then rotated and scaled about that
		// center.
		float dx = centerX - bitmapWidth / 2;
		float dy = centerY - bitmapHeight / 2;
		// The scale stretches the bitmap to fill rect without keeping its aspect ratio; e.g. a
		// 200x100 bitmap in a 100x100 rect scales 0.5 by 1.
		float scaleX = canvasWidth / bitmapWidth;
		float scaleY = canvasHeight / bitmapHeight;
		
		// Fix "rotatedDegrees" to [0, 360).
		rotatedDegrees = (rotatedDegrees + 360) % 360;
		// At quarter turns the bitmap's sides swap on screen; the same 200x100 bitmap at 90
		// degrees scales 100/100 = 1 by 100/200 = 0.5, again filling 100x100. An input of -90
		// becomes 270 and takes this branch.
		if ( rotatedDegrees == 270 || rotatedDegrees == 90 )
		{
			scaleX = canvasWidth / bitmapHeight;
			scaleY = canvasHeight / bitmapWidth;
		}
		
		// Draw.
		matrix.reset();
		// Order matters: translate to the center first, then rotate, then scale, with the last two
		// about the rect center.
		matrix.setTranslate(dx, dy);
		matrix.postRotate(rotatedDegrees, centerX, centerY);
		matrix.postScale(scaleX, scaleY, centerX, centerY);
		canvas.drawBitmap(bitmap, matrix, paint);
	}
	
	
	
	
	/**
	 * Draw rotated text according to given params.
	 * @param canvas
	 * @param text
	 * @param paint
	 * @param gravity
	 * @param rotatedDegrees
	 */
	protected void drawRotatedText(Canvas canvas, CharSequence text, Paint paint, int gravity, int rotatedDegrees)
	{
		if ( text != null && text.length() > 0 )
		{
			// save and restore bracket the rotation so later drawing is not turned.
			canvas.save();
			
			// Get canvas size.
			float width = getWidth();
			float height = getHeight();
			
			// Prepare to draw text.
			float textWidth = measureText2(text);
			float textHeight = getFontHeight();
			float centerX = width / 2;
			float centerY = height / 2;
			float offsetX = width / 10;
			float offsetY = height / 10;
			float x = 0;
			float y = 0;
			// The whole canvas turns about the view center, so x and y below are in rotated
			// coordinates.
			canvas.rotate(rotatedDegrees, centerX, centerY);
			
			// Draw text.
			if ( rotatedDegrees == 0 || rotatedDegrees == 180 )
			{
				
				// Text is too long to fit width.
				if ( textWidth > width )
				{
					// Rebuild string.
					int subLength = (int)(width * text.length() / textWidth);
					// Keeps characters in proportion to the width that fits, minus two for the
					// ellipsis; e.g. 20 characters measuring 300 px in 150 px keep 10 - 2 = 8
					// characters plus "...".
					text = text.subSequence(0, Math.max(0, subLength - 2)) + "...";
					textWidth = measureText2(text);
				}
				
				// Initialize x.
				if ( (gravity & Gravity.LEFT) == Gravity.LEFT )
				{
					// With CENTER alignment x is the text's middle, so left gravity puts the
					// text's left edge at 0.
					x = textWidth / 2;
				}
				else if ( (gravity & Gravity.RIGHT) == Gravity.RIGHT )
				{
					x = width - textWidth / 2;
				}
				else
				{
					x = centerX;
				}
				
				// Initialize y.
				y = centerY + textHeight / 4;
				// By default the baseline sits a quarter of the font height below center; bottom
				// gravity lifts it a tenth of the height off the bottom, and top gravity puts it
				// one font height down.
				if ( (gravity & Gravity.BOTTOM) == Gravity.BOTTOM )
				{
					y = height - offsetY;
				}
				else if ( (gravity & Gravity.TOP) == Gravity.TOP )
				{
					y = textHeight;
				}
				
			}
			else
			{
				// Difference between the rotated and the unrotated origin.
				float centerOffset = centerY - centerX;
				
				// Text is too long to fit width.
				if ( textWidth > height )
				{
					// Rebuild string.
					int subLength = (int)(height * text.length() / textWidth);
					// Turned sideways, the text runs along the view's height, so height is the
					// limit it must fit.
					text = text.subSequence(0, Math.max(0, subLength - 2)) + "...";
					textWidth = measureText2(text);
				}
				
				// Initialize x.
				if ( (gravity & Gravity.LEFT) == Gravity.LEFT )
				{
					// In the rotated frame the visible horizontal span runs from -centerOffset to
					// width + centerOffset; e.g. a 100x200 view gives an offset of 50 and a span
					// of -50 to 150.
					x = textWidth / 2 - centerOffset;
				}
				else if ( (gravity & Gravity.RIGHT) == Gravity.RIGHT )
				{
					x = width + centerOffset - textWidth / 2;
				}
				else
				{
					x = centerX;
				}
				
				// Initialize y.
				y = centerY + textHeight / 4;
				// The rotated frame's vertical span runs from centerOffset to centerY + centerX,
				// i.e. 50 to 150 for that view; bottom gravity puts the baseline a tenth of the
				// width above 150, giving 140.
				if ( (gravity & Gravity.BOTTOM) == Gravity.BOTTOM )
				{
					y = centerY + centerX - offsetX;
				}
				else if ( (gravity & Gravity.TOP) == Gravity.TOP )
				{
					y = centerOffset + textHeight;
				}
				
			}
			
			// x is the horizontal center of the text.
			paint.setTextAlign(Paint.Align.CENTER);
			
			
			// Draw text.
			canvas.drawText(text, 0, text.length(), x, y, paint);
			canvas.restore();
		}
	}
	
	
	
	
	public float getFontHeight()
	{
		Paint paint = getPaint();
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Height from top to descent, rounded up, plus 2 px; e.g. top -18.5 and descent 4.2 give
		// ceil(22.7) + 2 = 25.
		return (float)Math.ceil(fm.descent - fm.top) + 2;
	}
	
	
	
	public float measureText2(CharSequence cs)
	{
		Paint paint = getPaint();
		// Measures with the view's own paint, so text size and typeface match what onDraw uses.
		return paint.measureText(cs, 0, cs.length());
	}
	
	
	
	
	public int getEffectId()
	{
		return effectId;
	}
	
	
	@Override
	public int getGravity()
	{
		return gravity;
	}
	
	
	
	public float getStringWidth()
	{
		String text = (String)getText();
		if ( text != null )
		{
			return getPaint().measureText(text);
		}
		return 0;
	}
	


	
	/**
	 * Setters compare references, so passing the same bitmap after changing its pixels does not
	 * trigger a redraw.
	 */
	public void setContent(Bitmap contentBitmap)
	{
		if ( this.contentBitmap != contentBitmap )
		{
			this.contentBitmap = contentBitmap;
			invalidate();
		}
	}
	
	
	public void setContentAngle(int contentAngle)
	{
		if ( this.contentAngle != contentAngle )
		{
			this.contentAngle = contentAngle;
			invalidate();
		}
	}
	
	
	/**
	 * effectId is only stored and returned; no drawing uses it.
	 */
	public void setEffectId(int effectId)
	{
		this.effectId = effectId;
	}
	
	
	public void setFrame(Bitmap frameBitmap)
	{
		if ( this.frameBitmap != frameBitmap )
		{
			this.frameBitmap = frameBitmap;
			invalidate();
		}
	}
	
	
	/**
	 * Stores gravity for drawRotatedText without calling TextView's setGravity and without
	 * invalidating, so a change appears only on the next redraw.
	 */
	@Override
	public void setGravity(int gravity)
	{
		this.gravity = gravity;
	}
	
	
	
	public void setImageAngle(int imageAngle)
	{
		// Fix image angle to [0, 360).
		imageAngle = (imageAngle + 360) % 360;
		// Normalizing first means e.g. -90 and 270 compare equal, so no redundant invalidate
		// follows.
		if ( this.imageAngle != imageAngle )
		{
			this.imageAngle = imageAngle;
			invalidate();
		}
	}
	
	
	public void setNew(Bitmap newBitmap)
	{
		if ( this.newBitmap != newBitmap )
		{
			this.newBitmap = newBitmap;
			invalidate();
		}
	}
	
	
	
	public void setSelect(Bitmap selectBitmap)
	{
		if ( this.selectBitmap != selectBitmap )
		{
			this.selectBitmap = selectBitmap;
			invalidate();
		}
	}
	
	
	public void setSelected(Bitmap selectedBitmap)
	{
		if ( this.selectedBitmap != selectedBitmap )
		{
			this.selectedBitmap = selectedBitmap;
			invalidate();
		}
	}
	
	
	@Override
	public void setTextColor(int color)
	{
		// Also kept locally, because onDraw sets the paint color from this field rather than from
		// TextView's color state.
		super.setTextColor(color);
		textColor = color;
	}
	
	
	public void setViewPadding(int padding)
	{
	}
	
	
	
	
}
