/*
 * Draws a collage inside this view. When both the inner and side bitmaps are usable, drawing goes
 * to the shared CollageBuilder along with the view size. With only inner present, inner is
 * stretched to fill the view. setFrame stores the bitmaps, records inner's full bounds as the
 * source rect, and requests a redraw.
 */
package com.ui.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 根据帧图层来绘制拼图;
 */
public class CollageImageView extends View {

    private CollageBuilder collageBuilder = CollageBuilder.getInstance();
    private Bitmap inner;
    private Bitmap side;
    private Paint paint = new Paint();
    private Rect innerRect;
    private Rect srcRect = new Rect();

    public CollageImageView(Context context) {
        super(context);
    }

    public CollageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int save = canvas.save();
        int width = getWidth();
        int height = getHeight();
        // 整个区域的大小
        srcRect.right = width;
        srcRect.bottom = height;
        // A zero-size view restores the canvas and draws nothing.
        if (srcRect == null || srcRect.width() * srcRect.height() == 0) {
            canvas.restoreToCount(save);
            return;
        }
        if (inner != null && !inner.isRecycled() && side != null
                && !side.isRecycled()) {
            collageBuilder.drawCollage(canvas, srcRect.width(), srcRect.height());
        } else if (inner != null && !inner.isRecycled()) {
            canvas.save();
            // innerRect covers all of inner, which is stretched to the view without keeping its
            // aspect ratio.
            canvas.drawBitmap(inner, innerRect, srcRect, paint);
            canvas.restore();
        }
        canvas.restoreToCount(save);
    }

    /**
     * 设置将用来拼图的图片和其对应的支持数据
     */
    public void setFrame(Bitmap inner, Bitmap side) {
        this.inner = inner;
        this.side = side;
        // If inner is null, innerRect keeps its previous value. onDraw does not use it in that
        // case.
        if (inner != null) {
            int width = inner.getWidth();
            int height = inner.getHeight();
            innerRect = new Rect(0, 0, width, height);
        }
        invalidate();
    }

}
