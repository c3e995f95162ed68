/*
 * A TextView that paints up to three bitmaps in layers: background, main image, then foreground.
 * All three are rotated by one shared angle and stretched to fill a target rect. Each setter
 * stores its value and invalidates only when the value actually changes, and onDraw then repaints
 * every non-null, non-recycled layer. onDraw never calls the TextView drawing, so only these
 * bitmaps appear.
 */
package com.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 能绘制旋转位图的View
 */
public class RotateView extends TextView {
    protected Bitmap imageBitmap;
    protected Bitmap foregroundBitmap;
    protected Bitmap backgroundBitmap;
    /**
     * Kept in 0..359 by setImageAngle and shared by all three layers.
     */
    protected int imageAngle;
    protected PaintFlagsDrawFilter drawFilter;
    /**
     * drawRect and matrix are reused for every layer on each draw, so onDraw allocates nothing.
     */
    protected Rect drawRect;
    protected Matrix matrix;

    /**
     * 采用代码创建控件
     */
    public RotateView(Context context) {
        super(context);
        initialize();
    }

    public RotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public RotateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * 初始化
     */
    private void initialize() {
        // Applies anti-aliasing and bitmap filtering to every canvas draw, which smooths the edges
        // of rotated and scaled bitmaps.
        drawFilter = new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        matrix = new Matrix();
        drawRect = new Rect();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();
        int width = getWidth();
        int height = getHeight();
        Paint paint = getPaint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        canvas.setDrawFilter(drawFilter);
        // 绘制背景
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            // Background and foreground fill the whole view, while the main image below is inset
            // by the padding.
            drawRect.set(0, 0, width, height);
            drawRotatedBitmap(canvas, backgroundBitmap, paint, drawRect,
                    imageAngle);
        }
        // 绘制主图
        if (imageBitmap != null && !imageBitmap.isRecycled()) {
            drawRect.set(getPaddingLeft(), getPaddingTop(),
                    width - getPaddingRight(), height - getPaddingBottom());
            drawRotatedBitmap(canvas, imageBitmap, paint, drawRect, imageAngle);
        }
        // 绘制前景
        if (foregroundBitmap != null && !foregroundBitmap.isRecycled()) {
            drawRect.set(0, 0, width, height);
            drawRotatedBitmap(canvas, foregroundBitmap, paint, drawRect,
                    imageAngle);
        }
        canvas.restore();
    }

    /**
     * 设置背景图;
     */
    public void setBackgroundBitmap(Bitmap bitmap) {
        // Compares references, so passing the same Bitmap again does not trigger a redraw even if
        // its pixels changed.
        if (backgroundBitmap != bitmap) {
            backgroundBitmap = bitmap;
            invalidate();
        }
    }

    /**
     * 设置图片的旋转角度;
     */
    public void setImageAngle(int angle) {
        // Maps -90 to 270 and 450 to 90. Inputs below -360 stay negative, for example -450 gives
        // -90.
        angle = (angle + 360) % 360;
        if (imageAngle != angle) {
            imageAngle = angle;
            invalidate();
        }
    }

    /**
     * 设置图片;
     */
    public void setImageBitmap(Bitmap bitmap) {
        if (imageBitmap != bitmap) {
            imageBitmap = bitmap;
            invalidate();
        }
    }

    /**
     * 设置前景图;
     */
    public void setforegroundBitmap(Bitmap bitmap) {
        if (foregroundBitmap != bitmap) {
            foregroundBitmap = bitmap;
            invalidate();
        }
    }

    /**
     * 绘制旋转后的位图;
     *
     * @param angle 图片的旋转角度
     */
    protected void drawRotatedBitmap(Canvas canvas, Bitmap bitmap, Paint paint,
                                     Rect rect, int angle) {
        float rectCenterX = rect.exactCenterX();
        float rectCenterY = rect.exactCenterY();
        float rectWidth = rect.width();
        float rectHeight = rect.height();
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        // Translating by left and top centers the unscaled bitmap on the rect's center. The
        // rotation and scale then pivot on that same center.
        float left = rectCenterX - bitmapWidth / 2;
        float top = rectCenterY - bitmapHeight / 2;
        float scaleX = rectWidth / bitmapWidth;
        float scaleY = rectHeight / bitmapHeight;
        // A quarter turn swaps the bitmap's width and height, so the scales swap too. Example: a
        // 200x100 rect with a 50x100 bitmap at 90 gives scaleX 200/100 = 2 and scaleY 100/50 = 2,
        // so the rotated 100x50 image fills 200x100. Other angles such as 45 keep the unswapped
        // scales. The x and y scales are independent, so the aspect ratio is not kept.
        if (angle == 270 || angle == 90) {
            scaleX = rectWidth / bitmapHeight;
            scaleY = rectHeight / bitmapWidth;
        }
        matrix.reset();
        matrix.setTranslate(left, top);
        matrix.postRotate(angle, rectCenterX, rectCenterY);
        matrix.postScale(scaleX, scaleY, rectCenterX, rectCenterY);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

}
