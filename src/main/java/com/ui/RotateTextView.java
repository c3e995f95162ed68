/*
 * A TextView that can draw its text turned by 90, 180 or 270 degrees. setAngle stores the angle,
 * onMeasure swaps the measure specs for quarter turns, and onDraw rotates and shifts the canvas
 * using the width and height saved by onMeasure.
 */
package com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class RotateTextView extends TextView {
    private int width;
    private int height;
    private int angle;

    public RotateTextView(Context context) {
        super(context);
    }

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotation alone would move the text outside the bounds, so each branch translates it
        // back; any other angle draws as a plain TextView.
        if (angle == 90) {
            canvas.rotate(-90f);
            canvas.translate(-height, 0);
        } else if (angle == 270) {
            canvas.rotate(90f);
            canvas.translate(0, -width);
        } else if (angle == 180) {
            canvas.rotate(180f);
            canvas.translate(-width, -height);
        }
        super.onDraw(canvas);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (angle == 90 || angle == 180 || angle == 270) {
            int maxWidth = 0;
            int maxHeight = 0;
            if (angle == 180) {
                maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
                maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            } else {
                // For quarter turns the available width comes from the height spec and the
                // available height from the width spec; resolveSize then fits each padded size
                // back to the original spec.
                maxWidth = View.MeasureSpec.getSize(heightMeasureSpec);
                maxHeight = View.MeasureSpec.getSize(widthMeasureSpec);
            }
            width = getPaddingLeft() + maxWidth + getPaddingRight();
            height = getPaddingTop() + maxHeight + getPaddingBottom();
            width = RotateTextView.resolveSize(width, widthMeasureSpec);
            height = RotateTextView.resolveSize(height, heightMeasureSpec);
            this.setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setAngle(int changeTo) {
        // Rounds toward zero to a multiple of 90: 135 gives 90 and -45 gives 0, while 360 matches
        // no branch and draws unrotated.
        int temp = (changeTo / 90) * 90;//角度要是90的倍数
        if (this.angle != temp) {
            this.angle = temp;
            invalidate();
            // Clearing and resetting the text makes TextView handle a text change, so it lays out
            // again for the new angle.
            CharSequence cs = this.getText();
            this.setText("");
            this.setText(cs);
        }
    }

    /**
     * 主动的修改布局参数
     */
    public void warpContent() {
        // Only quarter turns swap the layout params' width and height to the current size; nothing
        // happens while there are no params.
        if (angle == 90 || angle == 270) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                params.width = getHeight();
                params.height = getWidth();
                setLayoutParams(params);
            }
        }
    }
}
