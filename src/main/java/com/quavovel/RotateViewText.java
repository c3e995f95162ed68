/*
 * Draws one line of text on top of whatever RotateView paints, rotated about the view's centre by
 * the inherited imageAngle. onDraw hands the text, the paint and the locally stored gravity to
 * drawText. drawText rotates the canvas, shortens the text with an ellipsis when it is longer than
 * the axis it runs along, places it by the gravity bits, and then restores the canvas. Every width
 * and height helper measures with the Paint from getPaint, so size checks match what is drawn.
 */
package com.quavovel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.Gravity;

import com.ui.RotateView;

public class RotateViewText extends RotateView {
	/**
	 * Kept here rather than in the superclass, because setGravity and getGravity are overridden to
	 * use only this field. Its default of 0 matches none of the tested bits, so text is centred on
	 * both axes.
	 */
	private int gravity;

	public RotateViewText(Context context,AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();	
	}

	public RotateViewText(Context context,AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RotateViewText(Context context) {
		super(context);
		init();
	}

	private void init(){
		
	}

	@Override
	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	@Override
	public int getGravity() {
		return gravity;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		Paint paint = getPaint();
		if (getText() != null) {
			// getText() must hold a String here, since it is cast before drawing.
			drawText(canvas, (String) getText(), paint, gravity, imageAngle);
		}
	}

	/**
	 * 绘制旋转后的文字
	 * 
	 * @param canvas
	 *            Canvas对象
	 * @param text
	 *            要绘制的文字
	 * @param paint
	 *            Paint对象
	 * @param gravity
	 *            文字位置
	 * @param angle
	 *            旋转角度，不支持任意角度
	 */
	protected void drawText(Canvas canvas, CharSequence text, Paint paint,
			int gravity, int angle) {
		if (text == null || text.length() <= 0)
			return;
		canvas.save();
		float w = getWidth();
		float h = getHeight();
		float text_w = getStringWidth(text);
		float text_h = getFontHeight();

		float x, y;

		CharSequence text_c = text;

		// Rotation is about the view centre, so after a quarter turn the text runs along h and its
		// cross-axis spans w. Every angle other than 0 and 180 is laid out as a quarter turn in
		// the else branch.
		canvas.rotate(angle, w / 2, h / 2);

		if (angle == 0 || angle == 180) {

			final float padding = h / 16f;

			if (text_w > w) {
				// Estimates how many characters fit by assuming even character widths, then drops
				// 2 more to make room for the ellipsis. For example, 20 characters measuring 400
				// px in a 200 px view give 20*200/400-2 = 8 characters plus "...". The max keeps
				// the index from going negative in very narrow views.
				int index = Math.max(0, (int) (text.length() * w / text_w) - 2);
				text_c = text.subSequence(0, index) + "...";
				text_w = getStringWidth(text_c);
			}

			x = w / 2;
			// Align.CENTER is set before drawing, so x is the text's centre. y is a baseline,
			// which is why the default adds half the font height to the middle.
			y = h / 2 + text_h / 2;

			// 上下
			if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
				y = h - padding;
			} else if ((gravity & Gravity.TOP) == Gravity.TOP) {
				y = text_h;
			}

			// 左右
			if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
				// Half the text width puts the left edge of the text at x = 0.
				x = text_w / 2;
			} else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
				x = w - text_w / 2;
			}
		} 
		else {
			final float padding = w / 16f;
			
			// In the rotated frame the view covers x from -dw to w + dw and y from dh to h - dh.
			// For example, w = 100 and h = 300 give dw = dh = 100, so x spans -100..200 and y
			// spans 100..200.
			float dw = (h - w) / 2;
			float dh = (h - w) / 2;
			
			// The limit here is h because after a quarter turn the text runs along the view's
			// height.
			if (text_w > h) {
				int index = Math.max(0, (int) (text.length() * h / text_w) - 2);
				text_c = text.subSequence(0, index) + "...";
				text_w = getStringWidth(text_c);
			}

			x = w / 2;
			y = h / 2 + text_h / 2;

			// 上下
			if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
				// h/2 + w/2 is the lower edge of the rotated area; the baseline sits a padding of
				// w/16 above it.
				y = h / 2 + w/2 - padding;
			} else if ((gravity & Gravity.TOP) == Gravity.TOP) {
				y = dh + text_h;
			}

			// 左右
			if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
				// Starts the text at -dw, the left edge of the rotated area.
				x = text_w / 2 - dw;
			} else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
				x = w + dw - text_w/2;
			}
		}

		paint.setTextAlign(Align.CENTER);
		canvas.drawText(text_c, 0, text_c.length(), x, y, paint);
		// Pairs with the save above and undoes the rotation, so later drawing on this canvas is
		// not rotated.
		canvas.restore();
	}

	/**
	 * 返回文字高度
	 * 
	 * @return
	 */
	public float getFontHeight() {
		Paint paint = getPaint();
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Height from the font's top to its descent, rounded up to whole pixels, plus 2.
		return FloatMath.ceil(fm.descent - fm.top) + 2;
	}

	/**
	 * 计算字符串的长度
	 * 
	 * @param str
	 * @return
	 */
	public float getStringWidth(String str) {
		Paint paint = getPaint();
		return paint.measureText(str);
	}

	public float getStringWidth(CharSequence ccs) {
		Paint paint = getPaint();
		return paint.measureText(ccs, 0, ccs.length());
	}

	/**
	 * 返回字符串的长度
	 * 
	 * @return
	 */
	public float getStringWidth() {
		// Casts getText() to String and returns 0 when there is no text.
		String text_c = (String) getText();
		float f = 0;
		if (text_c != null) {
			Paint paint = getPaint();
			f = paint.measureText(text_c);
		}
		return f;
	}
}
