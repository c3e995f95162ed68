/*
 * A meter view that draws a row of square bars. A white center bar is flanked by up to six colored
 * bars on each side, running green to red outward. onSizeChanged records the size that sets bar
 * side and spacing. updateLevel turns a float reading into a bar count and redraws. setFlag(false)
 * clears the colored bars, and at other times the flag is only stored and read back.
 */
package com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

/**
 * 手抖提示控件;
 */
public class SteadyGridView extends View {

    private Paint paint;
    /**
     * Indexed by bar number, so level must stay within 0..6, which updateLevel keeps.
     */
    private final int[] colors = new int[]{Color.GREEN, 0xFF80FF00, Color.YELLOW, 0xFFFFC000, 0xFFFF8000, Color.RED};
    private int viewWidth;
    private int viewHeight = 0;
    private int barHeight = 0;
    private int level = 6;
    private boolean flag = false;

    /**
     * 采用代码创建控件
     */
    public SteadyGridView(Context context) {
        super(context);
        initPaint();
    }

    /**
     * 布局文件方式创建控件
     */
    public SteadyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    /**
     * 初始化画笔;
     */
    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    public boolean getFlag() {
        return flag;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each bar is a square of side viewHeight, with a gap of viewHeight / 4. Example: width
        // 400, height 20 puts the center bar at 190..210, the first left bar at 165..185 and the
        // first right bar at 215..235.
        int xCenter = viewWidth / 2;
        int xBarStart = xCenter - viewHeight / 2;
        int yBarStart = 0;
        int yBarEnd = barHeight;
        // SRC replaces the underlying pixels instead of blending, so each bar's color is drawn
        // exactly.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        paint.setColor(Color.WHITE);
        canvas.drawRect(xBarStart, yBarStart, xBarStart + viewHeight, yBarEnd, paint);
        for (int i = 0; i < level; i++) {
            paint.setColor(colors[i]);
            // 向左拓展
            xBarStart = viewWidth / 2 - viewHeight / 2
                    - (viewHeight + viewHeight / 4) * (i + 1);
            canvas.drawRect(xBarStart, yBarStart, xBarStart + viewHeight,
                    yBarEnd, paint);
            // 向右拓展
            xBarStart = viewWidth / 2 + viewHeight / 2
                    + (viewHeight + viewHeight / 4) * i + viewHeight / 4;
            canvas.drawRect(xBarStart, yBarStart, xBarStart + viewHeight,
                    yBarEnd, paint);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        barHeight = h;
    }

    /**
     * 设置是否启用
     */
    public void setFlag(boolean flag) {
        this.flag = flag;
        // Only disabling resets the bars. Enabling keeps the current level until the next
        // updateLevel.
        if (!this.flag) {
            level = 0;
            invalidate();
        }
    }

    /**
     * 根据数值更新显示的格数;格数降为0时返回true
     */
    public boolean updateLevel(float value, boolean flag) {
        // Thresholds on value * 100 are: 155 or more gives 6, 135 gives 5, 125 gives 4, 105 gives
        // 3, 75 gives 2, 35 gives 1, and anything lower gives 0. Example: 1.3 becomes 130, which
        // gives 4 bars. This local shadows the field, which is set through this.level.
        float level = value * 100;
        int currentLeve;
        boolean shouldChange = false;
        if (level >= 155) {
            currentLeve = 6;
        } else if (level >= 135) {
            currentLeve = 5;
        } else if (level >= 155 - 1.5 * 20) {
            currentLeve = 4;
        } else if (level >= 155 - 2.5 * 20) {
            currentLeve = 3;
        } else if (level >= 75) {
            currentLeve = 2;
        } else if (level >= 35) {
            currentLeve = 1;
        } else {
            currentLeve = 0;
            shouldChange = true;
        }
        this.level = currentLeve;
        invalidate();
        return shouldChange;
    }

}
