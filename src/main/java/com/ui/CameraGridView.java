/*
 * Draws a photo composition guide over its area: two vertical and two horizontal lines, or short
 * crosses at their four crossings plus one at the centre, placed at golden, narrower or
 * even-thirds positions. The ratio and style fields are plain state read on each onDraw, which
 * recomputes the line positions from the current size through calcFromRatio before drawing.
 */
package com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

public class CameraGridView extends View {
    public static final int KRatioGolden = 1;
    public static final int KRatioModern = 2;
    public static final int KRatioAverage = 3;

    /**
     * X positions of the two vertical lines and y positions of the two horizontal lines, rewritten
     * by calcFromRatio on each draw.
     */
    private float[] positionX = new float[2];
    private float[] positionY = new float[2];
    private Paint mPaint;
    private DrawFilter drawFilter;
    private int ratio;
    private int style;
    public static final int KStyleLine = 1;
    public static final int KStylePoint = 2;

    public CameraGridView(Context context) {
        super(context);
        init();
    }

    public CameraGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Fills positionX and positionY with two cut points per axis. Golden puts them near 0.382 and
     * 0.618 of the size, so w=1000 gives about 382 and 618; modern puts them near 0.276 and 0.724,
     * about 276 and 724. Any other ratio value falls to thirds, computed in integer math, so w=100
     * gives 33 and 66.
     */
    private void calcFromRatio(int ratio, int w, int h) {
        switch (ratio) {
            case CameraGridView.KRatioGolden:
                positionX[0] = w * 0.618f / 1.618f;
                positionX[1] = w * 1f / 1.618f;
                positionY[0] = h * 0.618f / 1.618f;
                positionY[1] = h * 1f / 1.618f;
                break;
            case CameraGridView.KRatioModern:
                positionX[0] = w * 0.382f / 1.382f;
                positionX[1] = w * 1f / 1.382f;
                positionY[0] = h * 0.382f / 1.382f;
                positionY[1] = h * 1f / 1.382f;
                break;
            case CameraGridView.KRatioAverage:
            default:
                positionX[0] = w / 3;
                positionX[1] = w * 2 / 3;
                positionY[0] = h / 3;
                positionY[1] = h * 2 / 3;
                break;
        }
    }

    private void init() {
        // Set on the canvas in onDraw so anti-aliasing and bitmap filtering are added to every
        // paint drawn there.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setColor(0x7FFFFFFF);
        mPaint.setStrokeWidth(0.5f);
        ratio = KRatioGolden;
        style = KStyleLine;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.setDrawFilter(drawFilter);

        int w = getWidth();
        int h = getHeight();
        calcFromRatio(ratio, w, h);
        // Stroke width scales with width and is clamped to 1..2: w=1080 gives 4.32 and then 2,
        // w=200 gives 0.8 and then 1.
        float f = w * 0.004f;
        f = Math.min(f, 2);
        f = Math.max(f, 1);
        mPaint.setStrokeWidth(f);

        // A style other than line or point draws nothing.
        if (style == KStyleLine) {
            for (int i = 0; i < 2; i++) {
                //画横线和竖线
                canvas.drawLine(positionX[i], 0, positionX[i], h, mPaint);//竖line
                canvas.drawLine(0, positionY[i], w, positionY[i], mPaint);//横line
            }
        } else if (style == KStylePoint) {
            // Half-length of each tick, 1.5% of width (16.2 at w=1080). For each i the loop draws
            // vertical ticks at (x0,yi) and (x1,yi) and horizontal ticks at (xi,y0) and (xi,y1),
            // so over both passes every crossing gets a full cross.
            float line = w * 0.015f;
            for (int i = 0; i < 2; i++) {
                //描点
                canvas.drawLine(positionX[0], positionY[i] - line, positionX[0], positionY[i] + line, mPaint);
                canvas.drawLine(positionX[1], positionY[i] - line, positionX[1], positionY[i] + line, mPaint);
                canvas.drawLine(positionX[i] - line, positionY[0], positionX[i] + line, positionY[0], mPaint);
                canvas.drawLine(positionX[i] - line, positionY[1], positionX[i] + line, positionY[1], mPaint);
            }
            //画中心点
            float centerX = w * 0.5f;
            float centerY = h * 0.5f;
            canvas.drawLine(centerX - line, centerY, centerX + line, centerY, mPaint);
            canvas.drawLine(centerX, centerY - line, centerX, centerY + line, mPaint);
        }
        canvas.restore();
    }

    /**
     * Neither setter redraws; the new value is used at the next onDraw.
     */
    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    public void setStyle(int style) {
        this.style = style;
    }

}
