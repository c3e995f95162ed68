/*
 * Shows a white frame along the view's edges whose stroke grows by dpToPx(2) per frame up to
 * dpToPx(10). show() resets the width and makes the view visible, and onDraw grows the width,
 * draws the four edges and then calls invalidate() to request the next frame.
 */
package com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import app.util.ApplicationUtils;

public class CameraSnapshotView extends View {

    private int strokeWidth;
    private Paint paint;
    private DrawFilter drawFilter;


    public CameraSnapshotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public CameraSnapshotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();

    }

    public CameraSnapshotView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(0.5f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * Resetting the width here makes each show restart the growth from dpToPx(2).
     */
    public void show() {
        strokeWidth = ApplicationUtils.dpToPx(2);
        paint.setStrokeWidth(strokeWidth);
        setVisibility(VISIBLE);
    }


    public void hide() {
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.setDrawFilter(drawFilter);
        Log.d("draw snapshot", "size:" + strokeWidth);
        int maxBorderWidth = ApplicationUtils.dpToPx(10);
        // The increment comes before drawing, so with a step of 2 and a limit of 10 the frames
        // draw at 4, 6, 8 and then 10 for good.
        if (maxBorderWidth > strokeWidth)
            strokeWidth += ApplicationUtils.dpToPx(2);
        paint.setStrokeWidth(strokeWidth);
        // Each line runs along a border, so only the inner half of the centred stroke lands inside
        // the view.
        canvas.drawLine(0, 0, 1, getHeight(), paint);
        canvas.drawLine(0, 0, getWidth(), 1, paint);
        canvas.drawLine(getWidth() - 1, 0, getWidth(), getHeight(), paint);
        canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight(), paint);
        canvas.restore();
        // Requests another draw on every frame, so the view keeps redrawing for as long as it is
        // drawn.
        invalidate();

    }
}
